/*
 * Shows the roster's pending subscription list with a checkbox per entry and lets the user select
 * all, skip, accept or reject. initGui builds the layout and an adapter over the roster's
 * subscription list. It runs again whenever a roster change reports a subscription change, so the
 * screen follows the roster while open. The contact-changed listener is registered in onCreate and
 * removed in onDestroy, and its callbacks go through the handler before touching views. Accept and
 * reject both hand the selected entries to a background thread and close the screen at once.
 */
package com.oblezo.android.pico.xmpp;

import android.os.Bundle;
import android.view.View;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ListView;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContactRoster;
import com.oblezo.android.engine.xmpp.contact.XMPPSubscriptionContact;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.R;

import java.util.ArrayList;
import java.util.List;

public class XMPPSubscriptionsActivity extends BaseToolbarActivity {

	protected static final String TAG = "SubscAct";
	/**
	 * Set from the roster in initGui and from the adapter in subscribe; the change listener reads
	 * it to decide whether to close the screen.
	 */
	private List<XMPPSubscriptionContact> subscriptionsList = new ArrayList<>();
	private XMPPSubscriptionsListAdapter sla;

	@Override
	protected void onCreate(Bundle savedInstanceState) {

		super.onCreate(savedInstanceState);

		initGui();
		XMPPAdapter.getInstance().getContactRoster().registerOnContactChangedListener(contactsChangedCall);

	}

	/**
	 * Also called from the change listener, so it resets the content view and rebuilds the adapter
	 * and every click handler from the current roster list instead of updating the old views.
	 */
	protected void initGui() {

		setContentView(R.layout.xmpp_subscription);

		subscriptionsList = XMPPAdapter.getInstance().getContactRoster().getSubscriptionList();

		sla = new XMPPSubscriptionsListAdapter(this, subscriptionsList);

		ListView lv = (ListView)findViewById(R.id.subscriptions_listview);

		lv.setAdapter(sla);

		Button btn = (Button)findViewById(R.id.subscriptions_skip_btn);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				finish();

			}

		});

		ImageButton selectAllBtn = (ImageButton)findViewById(R.id.subscriptions_select_all_btn);
		selectAllBtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				sla.setAllItemsSelected();

			}

		});


		btn = (Button)findViewById(R.id.subscriptions_reject_btn);
		btn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				subscribe(false);
			}
		});

		btn = (Button)findViewById(R.id.subscriptions_accept_btn);
		btn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				subscribe(true);
			}
		});
	}

	/**
	 * The roster work runs on a new thread to keep network calls off the UI thread, but finish()
	 * runs right after start() without waiting, so the screen closes before the removals or the
	 * error report happen.
	 */
	private void subscribe(final boolean accept) {
		new Thread(new Runnable() {
			@Override
			public void run() {

				boolean ok = XMPPAdapter.getInstance().isConnected();

				// When not connected nothing is removed, and ok=false is passed to showXmppError
				// with the connection error message.
				if (ok) {
					subscriptionsList = sla.getList();
					// Only checked entries are removed, by jid; unchecked entries stay in the
					// roster's subscription list.
					for (XMPPSubscriptionContact contact : subscriptionsList) {
						if (contact.isSelected()) {
							XMPPAdapter.getInstance().getContactRoster().removeSubscribeContact(contact.getJid());
						}
					}
				}

				showXmppError(ok, R.string.connection_error_message);
			}
		}).start();
		finish();

	}


	private final XMPPContactRoster.ContactChangedListener contactsChangedCall = new XMPPContactRoster.ContactChangedListener() {

		@Override
		public void contactsChanged(List<String> jids) {

			// Posting through the handler moves the check and any view rebuild onto the handler's
			// thread instead of running them inside the roster's callback.
			handler.post(new Runnable() {

				@Override
				public void run() {

					if (XMPPAdapter.getInstance().getContactRoster().isSubscribtionChanged()) {
						// The emptiness check reads the field as last set by initGui or subscribe:
						// an empty list closes the screen, otherwise the whole screen is rebuilt
						// from the roster.
						if (subscriptionsList.isEmpty()) {
							finish();
						} else {
							initGui();
						}

					}

				}

			});

		}
	};

	@Override
	protected void onDestroy() {

		super.onDestroy();

		// Pairs with the registration in onCreate so the roster stops calling into this finished
		// activity.
		XMPPAdapter.getInstance().getContactRoster().unregisterOnContactChangedListener(contactsChangedCall);

	}


}
