/*
 * Runs contact synchronization on background threads, once on start and again whenever the native
 * contact observer reports a change, until stop unregisters the listener. Each run syncs either
 * through the CMMS address book records or through the inherited syncContacts and resetContacts,
 * depending on a resource flag and a preference.
 */
package com.oblezo.android.pico.keypad;

import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.addressbook.ContactContentObserver;
import com.oblezo.android.pico.paltel.CMMSAdderessBookRecords;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.resource.ResourceManager;
import com.oblezo.mvutil.Log;

public class SyncContactManager extends BaseSyncContacts {
	private static final String TAG = "SyncContactManager";

	private static SyncContactManager instance;

	private boolean started = false;

	private ContactContentObserver.ContactsChangedListener contactsListener = new ContactContentObserver.ContactsChangedListener() {

		@Override
		public void contactsChanged() {
			Log.d(TAG, "update contacts from native");
			startSyncContacts();
		}
	};

	private SyncContactManager() {

	}

	public static SyncContactManager getInstance() {
		if (instance == null) {
			instance = new SyncContactManager();
		}
		return instance;
	}
	
	public String getStringFromNumber(int number) {
		String lang = ResourceManager.getLocalLanguage();
		return CharacterConvertor.getInstance().getAbcByLangAndNumber(lang, number);
	}

	/**
	 * The started flag makes repeated calls harmless; the listener is registered only after the
	 * first sync thread is launched.
	 */
	public synchronized void start() {
		if (started)
			return;
		started = true;
		startSyncContacts();
		ContactContentObserver.registerContactsChangedListener(contactsListener );
	}

	public void stop() {
		if (!started)
			return;
		ContactContentObserver.unregisterContactsChangedListener(contactsListener );		
		started = false;
	}

	/**
	 * Each call starts a new thread; the lock covers only starting it, so runs can overlap.
	 */
	private synchronized void startSyncContacts() {
		Log.d(TAG, "sync contacts");
		new Thread(new Runnable() {
					
					@Override
					public void run() {
						syncContactsThread();					
					}
				}).start();
	}
	
	private void syncContactsThread() {
		try {
			// The CMMS path needs both the cmms_enable resource and the PALTEL_ALLOW_ADDRESSBOOK
			// preference to be true.
			if (PicoUtils.getStringBoolean(R.string.cmms_enable) && Prefs2.getBoolean(Prefs2.PF.PALTEL_ALLOW_ADDRESSBOOK)) {
				CMMSAdderessBookRecords.getInstance().syncAddressBookRecords();
			} else {
				syncContacts();				
				resetContacts();
			}
		} catch (Throwable e) {
			Log.e(TAG, "sync problem", e);
		}		
	}
}
