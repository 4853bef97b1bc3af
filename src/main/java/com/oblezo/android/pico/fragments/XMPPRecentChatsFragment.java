/*
 * Lists chat contacts returned by the roster's getContactsByLastMessage, optionally narrowed by a
 * search filter. It shows a placeholder image when the list is empty and offers a floating button
 * that starts a new conversation. onCreateView builds the adapter and registers four listeners,
 * for message list, roster, social and synced-contact changes, and onDestroy unregisters the same
 * four. Each listener posts updateList to handler, which re-queries the roster with the current
 * filter, scrolls to the top and switches between the list and the placeholder. onPause and
 * onResume pause and resume the adapter's photo loader, and onDestroy stops it.
 */
package com.oblezo.android.pico.fragments;

import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.Bundle;
import android.support.design.widget.CoordinatorLayout;
import android.support.design.widget.FloatingActionButton;
import android.support.design.widget.TabLayout;
import android.text.Editable;
import android.text.TextWatcher;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.oblezo.android.engine.xmpp.XMPPAdapter;
import com.oblezo.android.engine.xmpp.contact.XMPPContact;
import com.oblezo.android.engine.xmpp.contact.XMPPContactRoster;
import com.oblezo.android.engine.xmpp.messages.XMPPMessageList;
import com.oblezo.android.notification.NotificationUtils;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.keypad.BaseSyncContacts;
import com.oblezo.android.pico.social.SocialManager;
import com.oblezo.android.pico.xmpp.XMPPConversationActivity;
import com.oblezo.android.pico.xmpp.XMPPCreateRoomActivity;
import com.oblezo.android.pico.xmpp.XMPPGeneralMessageListAdapter;
import com.oblezo.android.pico.xmpp.XmppNewMessageActivity;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;

import java.util.List;

public class XMPPRecentChatsFragment extends BaseFragment {

	private final static String TAG = "XMPPRecentChatsFragment";

	public static int RESOURCE_ID = R.layout.xmpp_messages_list;
	private View fragmentXmppRecentChatView;

	private XMPPGeneralMessageListAdapter gml;
	/**
	 * Flipped by showHideSearchBar. It starts as the inverse of the wanted state because
	 * onCreateView calls that method once.
	 */
	private boolean showSearchBar = true;
	/**
	 * Search text passed to the roster query. showHideSearchBar resets it to an empty string,
	 * including on its first call in onCreateView.
	 */
	private String filter;
	private ListView lv;
	private ImageView iv;
	/**
	 * Menu item ids added in onMyPrepareOptionsMenu and matched in onMyOptionsItemSelected.
	 */
	private static final int MENU_COMPOSE = 1062;
	private static final int MENU_MUC = 1063;
	private static final int MENU_SHOW_HIDE_SEARCH_BAR  = 1064;

	/**
	 * Compose button tint, shared by every instance and computed on the first onCreateView. A
	 * value of 0 means not yet computed, so a sampled pixel equal to 0 is recomputed on each
	 * creation.
	 */
	public static int floatingButtonColor = 0;

	/**
	 * Each listener here only posts updateList to handler. This one passes its fromQueueLayout
	 * through, while the other three use the default of true.
	 */
	private final XMPPMessageList.MessageListChangedListener messageListChangedListener = new XMPPMessageList.MessageListChangedListener() {

		@Override
		public void messageListChanged(String jid, final boolean fromQueueLayout) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					updateList(fromQueueLayout);
				}
			});
		}
	};

	private final XMPPContactRoster.ContactChangedListener contactChangedListener = new XMPPContactRoster.ContactChangedListener() {
		@Override
		public void contactsChanged(List<String> identifiers) {
			handler.post(new Runnable() {

				@Override
				public void run() {
					updateList();
				}
			});
		}
	};

	SocialManager.SocialChangedListener socialChangedListener = new SocialManager.SocialChangedListener() {

		@Override
		public void socialChanged() {
			handler.post(new Runnable() {

				@Override
				public void run() {
					updateList();
				}
			});
		}
	};

	BaseSyncContacts.SyncContactsChangedListener contactChangedNaiveListener = new BaseSyncContacts.SyncContactsChangedListener() {

		@Override
		public void contactsChanged() {

			handler.post(new Runnable() {

				@Override
				public void run() {
					updateList();
				}
			});

		}
	};


	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		fragmentXmppRecentChatView = initFragment(inflater, container, savedInstanceState, RESOURCE_ID);
		XMPPGeneralMessageListAdapter.resetListPosition();
		// The value is inverted here because showHideSearchBar flips it back. If
		// show_contact_list_search_bar_xmpp is true, this yields false, the toggle makes it true
		// and the bar shows. That call runs before gml exists, so its updateList returns at once.
		showSearchBar = !PicoUtils.getStringBoolean(R.string.show_contact_list_search_bar_xmpp);
		showHideSearchBar();
		lv = ((ListView) fragmentXmppRecentChatView.findViewById(R.id.messages_lv));
		List<XMPPContact> list = XMPPAdapter.getInstance().getContactRoster().getContactsByLastMessage(null);
		gml = new XMPPGeneralMessageListAdapter(getMVActivity(), list , lv);
		lv.setAdapter(gml);

		iv = (ImageView)fragmentXmppRecentChatView.findViewById(R.id.iv_no_list);
		// An empty roster result shows the placeholder image in place of the list.
		if (list.isEmpty()) {
			iv.setVisibility(View.VISIBLE);
			lv.setVisibility(View.GONE);
		}
		else {
			lv.setVisibility(View.VISIBLE);
			iv.setVisibility(View.GONE);
		}


		final EditText searchEditText = (EditText) fragmentXmppRecentChatView.findViewById(R.id.contact_list_search_et);
		searchEditText.addTextChangedListener(new TextWatcher() {

			@Override
			public void onTextChanged(CharSequence s, int start, int before, int count) {

			}

			@Override
			public void beforeTextChanged(CharSequence s, int start, int count,
										  int after) {

			}

			@Override
			public void afterTextChanged(Editable s) {
				XMPPGeneralMessageListAdapter.resetListPosition();
				filter = searchEditText.getText().toString();
				updateList();
			}
		});
		FloatingActionButton composeMessage = ((FloatingActionButton) fragmentXmppRecentChatView.findViewById(R.id.message_float_btn));

			composeMessage.setBackgroundTintList(ColorStateList.valueOf(Color.rgb(0, 0, 0)));
			String c = getString(R.color.float_icon);
			if (floatingButtonColor == 0) {
				Log.d("aaa","c = " + c);
				//when getting #FFFFFFFF color we should get the background pixel color from our tab background
				if (c.equals("#ffffffff")) {
					Bitmap background = BitmapFactory.decodeResource(getResources(), R.drawable.tab_background);
					floatingButtonColor = background.getPixel(0, 0);
					Log.d("aaa","tab_background color = " + floatingButtonColor);
				}
				else
					floatingButtonColor = Color.parseColor(c);
			}
			composeMessage.setBackgroundTintList(ColorStateList.valueOf(floatingButtonColor));

			composeMessage.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {

					// While the first contact sync runs, a toast is shown and no activity starts.
					if (BaseSyncContacts.inFirstSync) {
						GUIUtils.createToast(getMVActivity(), getString(R.string.syncing_contacts_message));
						return;
					}
					// xmpp_phone_style opens the new-message screen instead of going straight to a
					// conversation screen.
					if(PicoUtils.getStringBoolean(R.string.xmpp_phone_style))
						startActivity(new Intent(getMVActivity(), XmppNewMessageActivity.class));
					else
						startActivity(new Intent(getMVActivity(), XMPPConversationActivity.class));
				}
			});

		// Under the old chat flow the floating button is hidden, the coordinator shrinks to its
		// content and the placeholder gets weight 1 to take the remaining space. Compose is then
		// offered through the options menu.
		if (!PicoUtils.getStringBoolean(R.string.use_new_chat_flow)){
			composeMessage.setVisibility(View.GONE);
			((CoordinatorLayout)fragmentXmppRecentChatView.findViewById(R.id.main_content)).getLayoutParams().height = ViewGroup.LayoutParams.WRAP_CONTENT;
			LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, 1);
			iv.setLayoutParams(params);
		}


		// Registered here and removed in onDestroy. Every callback ends in updateList, which
		// ignores calls while gml is null.
		BaseSyncContacts.registerContactsChangedListener(contactChangedNaiveListener);
        XMPPAdapter.getInstance().getMessageList().registerMessageListChangedListener(messageListChangedListener);
		XMPPAdapter.getInstance().getContactRoster().registerOnContactChangedListener(contactChangedListener);
		SocialManager.getInstance().registerSocialChangedListener(socialChangedListener);
		return fragmentXmppRecentChatView;
	}

	private void updateList() {
		updateList(true);
	}

	/**
	 * Each call re-queries the roster rather than filtering the adapter's current items, so roster
	 * changes and filter edits share one path. Every call ends at the first row through
	 * setListPosition. fromQueueLayout only decides whether the adapter's stored position is also
	 * reset.
	 */
	private void updateList(final boolean fromQueueLayout) {
		if (gml == null)
			return;
		List<XMPPContact> list = XMPPAdapter.getInstance().getContactRoster().getContactsByLastMessage(filter);
		gml.setListItems(list, filter);
		if (fromQueueLayout)
			XMPPGeneralMessageListAdapter.resetListPosition();
		setListPosition();
		if (list.isEmpty()) {
			lv.setVisibility(View.GONE);
			iv.setVisibility(View.VISIBLE);
		}
		else {
			lv.setVisibility(View.VISIBLE);
			iv.setVisibility(View.GONE);
		}
	}
	
	@Override
	public void onDestroy() {
		// Stops the photo loader and unregisters all four listeners before the superclass
		// teardown.
		if (gml != null)
			gml.getPhotoLoader().stop();
		BaseSyncContacts.unregisterContactsChangedListener(contactChangedNaiveListener);
        XMPPAdapter.getInstance().getMessageList().unregisterMessageListChangedListener(messageListChangedListener);
		XMPPAdapter.getInstance().getContactRoster().unregisterOnContactChangedListener(contactChangedListener);
		SocialManager.getInstance().unregisterSocialChangedListener(socialChangedListener);
		super.onDestroy();
	}

	@Override
	public Menu onMyPrepareOptionsMenu(Menu menu) {
		Log.d(TAG, this.getClass().getSimpleName() + "onPrepareOptionsMenu menu for:");
		// The menu is rebuilt from scratch on each prepare, so items are never duplicated and
		// config flags are read fresh every time.
		menu.clear();
		menu.add(0, MENU_SHOW_HIDE_SEARCH_BAR, 0, R.string.contact_list_search).setIcon(R.drawable.ic_action_search);
		// Compose appears here exactly when onCreateView has hidden the floating button.
		if (!PicoUtils.getStringBoolean(R.string.use_new_chat_flow))
			menu.add(0, MENU_COMPOSE, 0, R.string.compose_message).setIcon(R.drawable.ic_action_chat);
		// Room creation is offered only when MUC is enabled and the phone style is off.
		if (PicoUtils.getStringBoolean(R.string.xmpp_muc) && !PicoUtils.getStringBoolean(R.string.xmpp_phone_style))
			menu.add(0, MENU_MUC, 0, R.string.create_room).setIcon(R.drawable.ic_action_group);	
		return menu;
	}

	@Override
	public boolean onMyOptionsItemSelected(MenuItem item) {
		Log.d(TAG, "item.getItemId()" + item.getItemId());
		switch (item.getItemId()) {
		case MENU_SHOW_HIDE_SEARCH_BAR:
			showHideSearchBar();
			break;
		case MENU_COMPOSE:
			startActivity(new Intent(getMVActivity(), XMPPConversationActivity.class));
			break;
		case MENU_MUC:
			if (BaseSyncContacts.inFirstSync)
				GUIUtils.createToast(getMVActivity(), getString(R.string.syncing_contacts_message));
			else
				startActivity(new Intent(getMVActivity(), XMPPCreateRoomActivity.class));
			break;
		default:
			break;
		}
		// The result comes from the superclass whichever item matched, including the three handled
		// above.
		return super.onOptionsItemSelected(item);
	}

	@Override
	public void onPause() {
		if (gml != null)
			gml.getPhotoLoader().pause();
		super.onPause();
	}

    @Override
    public void onResume() {
        // Returns the list to its top row and restarts the photo loading paused in onPause.
        if (gml != null) {
			setListPosition();
            gml.getPhotoLoader().resume();
        }
        super.onResume();
    }

	private void showHideSearchBar() {
		// Each call reverses visibility. The search icon is clickable only while the bar shows and
		// search_action_button_enable is set. Clearing the filter and calling updateList then
		// shows the unfiltered list.
		showSearchBar = !showSearchBar;
		int visibility = showSearchBar ? View.VISIBLE : View.GONE;
		fragmentXmppRecentChatView.findViewById(R.id.linearLayout_search).setVisibility(visibility);
		if (showSearchBar && PicoUtils.getStringBoolean(R.string.search_action_button_enable))
			fragmentXmppRecentChatView.findViewById(R.id.search_icon_layout).setClickable(true);
		else
			fragmentXmppRecentChatView.findViewById(R.id.search_icon_layout).setClickable(false);
		filter = "";
		updateList();
	}

	/**
	 * Selecting position 0 moves the list to its first row, and invalidate requests a redraw.
	 */
	private void setListPosition() {
		lv.setSelection(0);
		lv.invalidate();
	}

	public static View getTabView(TabLayout tabLayout) {
		return getTabView(tabLayout, R.string.tab_chat, R.drawable.tab_icon_chat_xml);
	}

	@Override
	public void onForeground() {
		// Coming to the foreground removes the new-joiner notification.
		NotificationUtils.getInstance().removeNotificationXMPPNewJoiner();
	}

	@Override 
	public void onBackground() {
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		return false;
	}
}
