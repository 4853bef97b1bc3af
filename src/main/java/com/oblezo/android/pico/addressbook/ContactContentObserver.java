/*
 * Keeps one observer for the whole process on the native contacts URI and passes each change on to
 * statically registered listeners. getInstance creates the observer and its Handler on the first
 * call, and onChange callbacks are delivered through that Handler's thread. start registers for
 * the URI and its descendants, and stop unregisters. Listeners can be added or removed
 * independently of either call.
 */
package com.oblezo.android.pico.addressbook;

import android.database.ContentObserver;
import android.os.Handler;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.nativecontacts.NativeContactAdapter;
import com.oblezo.mvutil.Log;

import java.util.ArrayList;

public class ContactContentObserver extends ContentObserver{
    private static final String TAG = "ContactContentObserver";

	public interface ContactsChangedListener {
		void contactsChanged();
	}
    private static Handler handler;
    private static ContactContentObserver instance = null;

	/**
	 * A plain ArrayList, so duplicate registrations are kept and each copy is notified; each
	 * unregister call removes one occurrence.
	 */
	private static ArrayList<ContactsChangedListener> contactsChangedListeners = new ArrayList<ContactsChangedListener>();

	private ContactContentObserver(Handler handler) {
		super(handler);
	}

	public void start() {
        // With no contacts URI from the native adapter, nothing is registered and listeners never
        // fire.
        if (NativeContactAdapter.getInstance().CONTACTS_CONTENT_URI == null){
            Log.e(TAG, "contacts uri is null don't start content observer");
            return ;
        }
		AndroidAdapter.getContext().getContentResolver().registerContentObserver(NativeContactAdapter.getInstance().CONTACTS_CONTENT_URI, true, this);
	}

	public void stop() {
		AndroidAdapter.getContext().getContentResolver().unregisterContentObserver(this);
	}

	public static synchronized ContactContentObserver getInstance() {
		if (instance == null) {
			handler = new Handler();
			instance = new ContactContentObserver(handler);
		}

		return instance;
	}

	@Override
	public void onChange(boolean selfChange) {
		super.onChange(selfChange);

		Log.d(TAG, "contacts changed " + selfChange);

		for (ContactsChangedListener listener : contactsChangedListeners) {
			listener.contactsChanged();
		}
	}

	public static void registerContactsChangedListener(ContactsChangedListener listener) {
		contactsChangedListeners.add(listener);
	}

	public static void unregisterContactsChangedListener(ContactsChangedListener listener) {
		contactsChangedListeners.remove(listener);
	}
}
