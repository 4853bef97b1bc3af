/*
 * Runs the shared part of the call screens: the connected, outgoing and incoming screens extend
 * it, and it works out which one it is from the runtime subclass. Session ids from MVPhoneCommands
 * are resolved to names and photos through the address book or the social contacts table, then
 * shown as the header contact and as rows in an ActiveCallListAdapter. The contacts list, the cla
 * adapter and currentScreenType are shared by setList, setDetails and setContacts. Duration-timer
 * ticks and SIP dialog-state changes are posted to handler and refresh the rows and the enabled
 * state of the buttons. initCallButtons must look up the buttons before setScreenTypeGUI or the
 * SIP callback touches them, and onDestroy unregisters the listeners and clears every view field.
 */
package com.oblezo.android.pico;

import android.app.Dialog;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.view.View;
import android.view.WindowManager;
import android.widget.AdapterView;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.engine.SessionCallInfo;
import com.oblezo.android.engine.SessionCallInfo.CallState;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.RingManager;
import com.oblezo.android.infra.photoloader.ContactPhotoLoaderICS;
import com.oblezo.android.media.AcAudioManager;
import com.oblezo.android.media.AcAudioManager.AudioRoute;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.data.DurationTimer;
import com.oblezo.android.pico.data.SipContact;
import com.oblezo.android.pico.fragments.PicoStartTabFragment;
import com.oblezo.android.pico.keypad.SyncContact;
import com.oblezo.android.pico.listadapter.ActiveCallListAdapter;
import com.oblezo.android.pico.listadapter.ActiveCallListAdapter.CallContact;
import com.oblezo.android.pico.login.PicoStartTab;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.android.pico.social.SocialContactDB;
import com.oblezo.android.pico.social.SocialContactsTable;
import com.oblezo.android.pico.ui.IACPopupMenu;
import com.oblezo.android.pico.ui.IACPopupMenu.ACMenuItem;
import com.oblezo.android.pico.ui.IACPopupMenu.ACOnMenuClickListener;
import com.oblezo.android.pico.uicallbacks.CallBackHandler;
import com.oblezo.miniphone.Session;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.sip.stack.dialog.DialogState;
import com.oblezo.ws.manager.CmsAttributeWrapper;

import java.util.ArrayList;
import java.util.List;

/**
 * Base for the call screens; subclasses add their layout, call initCallButtons, and can return
 * true from isIncomingSlideMode to skip the list and listener work.
 */
public class BaseCallActivity extends BaseCallDTMFActivity {

	/**
	 * getScreenType only ever returns CONNECTED, OUTGOING, INCOMING or ENDED; PUSH_CONNECTING is
	 * reached only through setCallState.
	 */
	public enum ScreenType {
		CONNECTED, OUTGOING, INCOMING, ENDED, PUSH_CONNECTING
	}

	/**
	 * What the add-call button does right now, as picked by getOptionIcon and carried out by
	 * onClickOption.
	 */
	protected enum OptionIcon {
		ADD_CONTACT, MERGE, SPLIT, OPTIONS
	}

	private static final String TAG = "BaseCallButtonsActivity";
	/**
	 * Both end-call listeners clear this flag before hanging up; of the listeners set up here,
	 * only the DTMF listener checks it.
	 */
	protected boolean buttonClickEnalbed = true; // used to disable all the click buttons after hangup was executed to
													// prevent double events.
	protected SyncContact currentcContact;
	/**
	 * Set in initCallButtons and cleared in onDestroy; the SIP state callback checks muteButton
	 * for null before it touches any of them.
	 */
	protected ImageButton holdButton, muteButton, swapButton, dtmfButton, endButton_image, addCallButton, speakerButton;
	protected Button endButton_text;
	/**
	 * Starts from getScreenType in onCreate and can be changed by setCallState, for example to
	 * ENDED when end is pressed. It drives setCurrectLayout, the header name and setScreenTypeGUI,
	 * while setDetails always goes by the subclass through getScreenType.
	 */
	private ScreenType currentScreenType;
	ImageView contactImage;
	TextView contactName;
	private ListView listView;

	/**
	 * Session count at the last full rebuild in setContacts; it starts at -1 so the first call
	 * always rebuilds the rows.
	 */
	private int numberOfSessions = -1;

	public Dialog popupDialog = null;
	private LinearLayout callListLayout;

	/**
	 * When true, showMultipleCallView hides the call list whatever value it is given.
	 */
	protected boolean useVideoView = false;

	/**
	 * Backing list of cla; setContacts rebuilds or reuses it, the outgoing branch of setDetails
	 * replaces it with one row, and onDestroy sets it to null.
	 */
	private List<CallContact> contacts = new ArrayList<CallContact>();

	/**
	 * Flipped on each speaker press; the actual route is always read back from AcAudioManager, not
	 * from this flag.
	 */
	protected boolean speakerOn;

	/**
	 * Built by initContactInfo from the header contact; it is the single row the outgoing screen
	 * shows.
	 */
	protected CallContact currentCallContact;
	/**
	 * A new adapter is made on every setList call, so it is null until setContentView(View) or
	 * onResume has run.
	 */
	public ActiveCallListAdapter cla;

	/**
	 * The timer may call back off the UI thread, so the work is posted to handler. While at least
	 * one session exists and the adapter is built, the active and passive time strings are stored
	 * on the adapter and setDetails rebuilds the row statuses, which refreshes the shown durations
	 * on every tick.
	 */
	private DurationTimer.DurationTimerListener durationTimerListener = new DurationTimer.DurationTimerListener() {
		@Override
		public void onTime(final String timeStrActive, final String timeStrPassive) {
			handler.post(new Runnable() {
				@Override
				public void run() {
					if (MVPhoneCommands.getSessions().size() >= 1 && cla != null) {
						cla.timeStrActive = timeStrActive;
						cla.timeStrPassive = timeStrPassive;
						setDetails();
					}
				}
			});
		}
	};
	/**
	 * Session id the hold button last acted on; used when getCurrentSessionID returns null, so a
	 * second press still targets the same session.
	 */
	private String lastHoldSession;

	private TextView qualityTV;
	
	/**
	 * Ids of the audio-route popup items and of the options popup items; values overlap (1 is both
	 * speaker and merge, 2 both bluetooth and split, 0 both headset and add call), but each set is
	 * used only in its own menu.
	 */
	private static int SPEAKER_MENU_ID = 1;
	private static int BLUETOOTH_MENU_ID = 2;
	private static int HEAD_SET_MENU_ID = 0;
	private static int MERGE = 1;
	private static int SPLIT = 2;
	private static int TRANSFER = 3;
	private static int ADD_CALL = 0;

	/**
	 * Clears any pending transfer target, records this subclass as the active call screen
	 * (onDestroy clears it), and registers the timer and SIP-state listeners that onDestroy
	 * removes.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		Log.i(TAG, "onCreate");
		MVPhoneCommands.transferModeNumber = null;

		currentScreenType = getScreenType();

		PhoneIntentActivity.callScreenClass = getClass();

		DurationTimer.registerDurationTimerListener(durationTimerListener);
		CallBackHandler.registerSipStateChangeCallBack(sipStateChangeCallBack);

	}

	/**
	 * Only this overload builds the call list; in slide mode the list setup is skipped but the
	 * lock-screen flag is not applied either.
	 */
	@Override
	public void setContentView(View view) {
		super.setContentView(view);
		if (isIncomingSlideMode()) {
			return;
		}
		setList();
		moveScreenLockToBackground();
	}
	
	/**
	 * The resource-id overload only adds the lock-screen flag; the list is then built by onResume
	 * through setList.
	 */
	@Override
	public void setContentView(int layoutResID) {
		super.setContentView(layoutResID);
		moveScreenLockToBackground();
	}
	
	/**
	 * FLAG_SHOW_WHEN_LOCKED lets this window show over the keyguard, so a call screen is visible
	 * without unlocking.
	 */
	private void moveScreenLockToBackground() {
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_SHOW_WHEN_LOCKED);
	}

	/**
	 * Checked in this order and the first match wins; any subclass that is none of the three
	 * counts as ENDED.
	 */
	private ScreenType getScreenType() {
		if (this instanceof ConnectedActivity) {
			return ScreenType.CONNECTED;
		} else if (this instanceof CallingActivity) {
			return ScreenType.OUTGOING;
		} else if (this instanceof IncomingCallActivity) {
			return ScreenType.INCOMING;
		} else {
			return ScreenType.ENDED;
		}
	}

	/**
	 * Looks up the list views, hides the list on the incoming screen and, on the connected screen
	 * with two or more sessions at this moment, makes tapping a row switch to that call. Ends by
	 * building a fresh adapter and choosing which layout is visible.
	 */
	protected void setList() {

		this.callListLayout = (LinearLayout) findViewById(R.id.linearlayout_call_list);

		listView = (ListView) findViewById(R.id.call_top_lv);
		if (getScreenType() == ScreenType.INCOMING) {
			listView.setVisibility(View.GONE);
		}
		callingLayout = (LinearLayout) findViewById(R.id.calling_layout);
		if (MVPhoneCommands.getSessions().size() > 1 && this instanceof ConnectedActivity) {
			listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

				@Override
				public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

					// position indexes straight into getSessions, which works because setContacts
					// adds one row per session in that same order. Taps are ignored with a single
					// session, during a transfer, or on a session with no call info or one in a
					// conference.
					List<String> sessions = MVPhoneCommands.getSessions();

					if (sessions.size() == 1) {

						return;
					}

					if (MVPhoneCommands.isInTransferCallState()) {
						return;
					}

					String currentSessionID;

					currentSessionID = MVPhoneCommands.getSessionDialogId(MVPhoneCommands.getCurrentSession());


					String newSessionId = sessions.get(position);

					SessionCallInfo info = MVPhoneCommands
							.getSessionCallInfo(newSessionId);

					if (info == null || info.isInConference()) {
						return;
					}

					// The tapped session is about to be the one left off hold, so the hold button
					// is shown as not held.
					holdButton.setSelected(false);

					if (MVPhoneCommands.getSessionDialogId(MVPhoneCommands.getCurrentSession()) == newSessionId) {
						return;
					}

					// For a different session, the header is switched to the tapped contact first,
					// then every other session is put on hold so that only the tapped one stays
					// active.
					if (!newSessionId.equals(MVPhoneCommands.getCurrentSessionID())) {
						Session newSession = MVPhoneCommands.getSession(newSessionId);
						
						updateContactInfo(newSessionId);
						MVPhoneCommands.setAllSessionsOnHoldExcept(newSession);
					}
					setDetails();
				}
			});
		}
		// Only the connected screen's adapter is given the call-quality drawable.
		if (this instanceof ConnectedActivity) {
			cla = new ActiveCallListAdapter(this, listView, contacts, R.drawable.call_quality_4);
		} else {
			cla = new ActiveCallListAdapter(this, listView, contacts);
		}

		setCurrectLayout();

	}

	/**
	 * Outside the DTMF view: the incoming screen shows the calling layout; the outgoing and ended
	 * screens show the list; the connected screen shows the list unless it is a video call that is
	 * not a conference, in which case both are hidden.
	 */
	protected void setCurrectLayout() {
		// handle switching views while the dtmf view is on. in this case,
		// there's no importance to the current state. the dtmf view will be
		// shown.
		if (dtmfVisible) {
			showMultipleCallView(null);
			return;
		}

		switch (currentScreenType) {

			case CONNECTED:
				if (MVPhoneCommands.isInConference()) {
					showMultipleCallView(true);
				} else if (useVideoView) {
					showMultipleCallView(null);
				} else {
					showMultipleCallView(true);
				}
				break;
			case INCOMING:
				showMultipleCallView(false);
				break;
			case OUTGOING:
				showMultipleCallView(true);
				break;
			case ENDED:
				showMultipleCallView(true);
		}
	}

	/**
	 * Three-way switch: null hides both the calling layout and the call list, true shows only the
	 * list, false shows only the calling layout. In video mode only the list is hidden and the
	 * calling layout is left as it is; callListLayout is null-checked because a layout may not
	 * contain it.
	 */
	private void showMultipleCallView(Boolean visibleCallList) {

		if (useVideoView) {
			callListLayout.setVisibility(View.GONE);
		}
		else if (visibleCallList == null) {
			callingLayout.setVisibility(View.GONE);
			if (callListLayout != null) {
				callListLayout.setVisibility(View.GONE);
			}
		} else if (visibleCallList) {
			this.callingLayout.setVisibility(View.GONE);
			if (callListLayout != null) {
				callListLayout.setVisibility(View.VISIBLE);
			}

		}
		else {
			this.callingLayout.setVisibility(View.VISIBLE);
			if (callListLayout != null) {
				callListLayout.setVisibility(View.GONE);
			}
		}
	}

	/**
	 * Slide mode returns before any view work. Otherwise it refreshes the add-call icon, drops any
	 * pending transfer target and, on the connected screen, re-registers the timer and reapplies
	 * button states, which needs initCallButtons to have run already. setList then rebuilds the
	 * adapter, and the header follows the active session except on the incoming screen.
	 */
	@Override
	public void onResume() {
		super.onResume();
		
		if (isIncomingSlideMode()) {
			return;
		}

		getOptionIcon();

		MVPhoneCommands.transferModeNumber = null;

		if (this instanceof ConnectedActivity) {
			DurationTimer.registerDurationTimerListener(durationTimerListener);

			setScreenTypeGUI();
		}

		setList();
		String activeSessionID = MVPhoneCommands.getActiveSessionID();
		if (null != activeSessionID && !(this instanceof IncomingCallActivity)) {
			updateContactInfo(activeSessionID);
		}
		Log.i(TAG, "onResume");
	}

	/**
	 * Prefers the SIP contact's original phone number and falls back to the engine's user id; if
	 * both are null an empty string is passed, so initContactInfo still fills the header.
	 */
	protected void updateContactInfo(String sessionId) {
		String phoneNr;

		SipContact sipCont = MVPhoneCommands.getUserName(MVPhoneCommands.getSession(sessionId));

		if (sipCont == null) {
			phoneNr = MVPhoneCommands.getUserId(sessionId);
		} else {
			phoneNr = sipCont.getOriginalPhoneNumber();
		}

		if (phoneNr == null) {
			phoneNr = "";
		}

		initContactInfo(phoneNr);
	}

	/**
	 * The INCOMING label is always written. For the other states the label changes only while
	 * fewer than two sessions exist, since with several calls each row shows its own status. The
	 * state is also kept as currentScreenType; for example, pressing end on a single call shows
	 * the ended text and makes later layout and button updates treat the screen as ENDED.
	 */
	protected void setCallState(ScreenType state) {
		String getStateText = "";

		switch (state) {
			case CONNECTED:
				getStateText = getString(R.string.call_state_connected);
				break;
			case OUTGOING:
				getStateText = getString(R.string.call_state_outgoing);
				break;
			case INCOMING:
				getStateText = getString(R.string.call_state_incoming);
				TextView tempTv = (TextView) findViewById(R.id.call_state_tv);
				tempTv.setText(getStateText);
				break;
			case ENDED:
				getStateText = getString(R.string.call_state_ended);
				break;
			case PUSH_CONNECTING:
				getStateText = getString(R.string.call_state_connecting);
				break;
		}

		if (MVPhoneCommands.getSessions().size() < 2) {
			TextView tempTv = (TextView) findViewById(R.id.call_state_tv);
			tempTv.setText(getStateText);
		}
		currentScreenType = state;
	}

	/**
	 * Uses the round image view when the resource flag is on and the layout has that view,
	 * cropping the drawable to it. Otherwise the round view is hidden and the drawable becomes the
	 * background of the square image and of the call list layout.
	 */
	private void showContactImage(Drawable drawable) {
		boolean isUseRoundImages = PicoUtils.getStringBoolean(R.string.enable_round_contact_images);
		ImageView roundImageView = (ImageView) findViewById(R.id.round_contact_image_iv);
		if (isUseRoundImages && roundImageView != null) {
			Log.d(TAG, "showContactImage: use round contact image");
			Drawable contactImage = drawable;
			if (PicoUtils.getStringBoolean(R.string.enable_round_contact_images)) {
				contactImage = GUIUtils.convertBitmapToDrawable(this, GUIUtils.getCroppedDrawable(drawable));
			}

			roundImageView.setVisibility(View.VISIBLE);
			if (roundImageView != null) {
				roundImageView.setImageDrawable(contactImage);
			}
		} else {
			Log.d(TAG, "showContactImage: use square contact image");
			roundImageView.setVisibility(View.INVISIBLE);

			contactImage.setBackgroundDrawable(drawable);
			if (this.callListLayout != null) {
				this.callListLayout.setBackgroundDrawable(drawable);
			}
		}

	}

	/**
	 * Lookup order is the address book, then the social contacts table (name plus photo), then a
	 * dummy contact that uses the number as its name; the result is also kept in currentcContact.
	 */
	protected SyncContact getContact(String rawUserName) {
		Log.d(TAG, "getContact: " + rawUserName);

		currentcContact = AddressBookUtils.getContactsByPhoneNumber(rawUserName);
		if (currentcContact == null) {
			SocialContactDB social = SocialContactsTable.getInstance().getContactByPhoneNumber(rawUserName);
			if (social != null) {
				currentcContact = PicoUtils.getDummyNativeContact(social.getName(), rawUserName);
				currentcContact.setPhoto(social.getPhoto());
			} else {
				currentcContact = PicoUtils.getDummyNativeContact(rawUserName, rawUserName);
			}
		}
		return currentcContact;
	}

	/**
	 * A null number leaves the header untouched. Otherwise the stored photo is used when it has
	 * more than one byte; on Ice Cream Sandwich and later the larger photo for the same contact id
	 * replaces it if one exists, and the result is scaled to the image view's measured size. With
	 * no usable photo the default active-call picture is shown.
	 */
	protected void initContactInfo(String rawUserName) {
		if (rawUserName == null) {
			return;
		}

		currentcContact = getContact(rawUserName);
		Log.d(TAG, "initContactInfo: " + currentcContact.getDisplayName());

		contactImage = (ImageView) findViewById(R.id.contact_image_iv);

		if (currentcContact.getPhoto() != null && currentcContact.getPhoto().length > 1) {
			byte[] photo = currentcContact.getPhoto();
			if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
				byte[] largePhoto = ContactPhotoLoaderICS.getLargePhoto(currentcContact.id);
				if (largePhoto != null) {
					photo = largePhoto;
				}
			}
			showContactImage(GUIUtils.optimaizeImageSize(this,
					GUIUtils.resizeBitmapFromByte(photo, contactImage.getMeasuredWidth(),
							contactImage.getMeasuredHeight())));
		} else {
			showContactImage(getResources().getDrawable(R.drawable.default_contact_active_call));
		}

		contactName = (TextView) findViewById(R.id.contact_name_tv);

		// The connected and incoming screens prefer the SIP user name of their session over the
		// address-book name. An unknown number always shows the anonymous label, and a null name
		// falls back to the raw number.
		String name;
		switch (currentScreenType) {
			case CONNECTED: {
				SipContact sipContact = MVPhoneCommands.getUserName(MVPhoneCommands.getCurrentSession());
				if (sipContact != null) {
					name = sipContact.getUserName();
				} else {
					name = currentcContact.displayName;
				}
				break;
			}
			case INCOMING: {
				String sessionId = MVPhoneCommands.getIncomingSessionId();
				SipContact sipContact = MVPhoneCommands.getUserName(MVPhoneCommands.getSession(sessionId));
				if (sipContact != null) {
					name = sipContact.getUserName();
				} else {
					name = currentcContact.displayName;
				}
				break;
			}
			default:
				name = currentcContact.displayName;
		}

		if (AddressBookUtils.isUnknownNumber(rawUserName)) {
			name = AndroidAdapter.getContext().getString(R.string.contact__name_anonymous);
		}

		if (name == null) {
			name = rawUserName;
		}
		contactName.setText(name);

		// Captures the resolved contact as a row so that the outgoing branch of setDetails can
		// show it.
		currentCallContact = new CallContact(currentcContact.displayName, rawUserName,
				currentcContact.getPhoto());
		setDetails();
	}

	/**
	 * 1 maps to poor, 2 to average and 3 to excellent, and any other value is shown as poor. Only
	 * the quality word is coloured: the span starts after the title and its space and ends at the
	 * full length, so a 7-character title with a 4-character word colours characters 8 to 12.
	 */
	public void setQuality(int quality) {

		int qualityText;
		int qualityColor;
		switch (quality) {
			case 1:
				qualityText = R.string.call_quality_poor;
				qualityColor = R.color.call_quality_poor;
				break;
			case 2:
				qualityText = R.string.call_quality_average;
				qualityColor = R.color.call_quality_average;
				break;
			case 3:
				qualityText = R.string.call_quality_excellent;
				qualityColor = R.color.call_quality_excellent;
				break;
			default:
				qualityText = R.string.call_quality_poor;
				qualityColor = R.color.call_quality_poor;
		}
		qualityTV.setVisibility(View.VISIBLE);
		String val = getString(R.string.call_quality_title) + " " + getString(qualityText);
		Spannable spannable = new SpannableString(val);
		spannable.setSpan(new ForegroundColorSpan(Color.parseColor(getString(qualityColor))),
				(getString(R.string.call_quality_title) + " ").length(),
				(getString(R.string.call_quality_title) + " " + getString(qualityText)).length(),
				Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
		qualityTV.setText(spannable, BufferType.SPANNABLE);

	}
	
	

	/**
	 * Looks up every button, starts the connected screen at the best quality, and marks hold from
	 * the engine's hold state for the current session. Exactly one of the image and text end
	 * buttons is shown, depending on a resource flag. After the listeners are attached, the
	 * screen-type states are applied, the active dialog state (MODIFYING when there is no active
	 * session) is passed through CallBackHandler.sipStateChange, and the resource-disabled buttons
	 * are turned off last.
	 */
	protected void initCallButtons() {
		holdButton = (ImageButton) findViewById(R.id.call_buttons_hold);
		muteButton = (ImageButton) findViewById(R.id.call_buttons_mute);
		speakerButton = (ImageButton) findViewById(R.id.call_buttons_speaker);
		dtmfButton = (ImageButton) findViewById(R.id.call_buttons_dtmf);
		endButton_image = (ImageButton) findViewById(R.id.call_buttons_end_call);
		endButton_text = (Button) findViewById(R.id.call_buttons_end_call_with_text);
		addCallButton = (ImageButton) findViewById(R.id.call_buttons_add_call);
		swapButton = (ImageButton) findViewById(R.id.call_buttons_swap);
		
		qualityTV = (TextView) findViewById(R.id.call_quality_tv);
		if (this instanceof ConnectedActivity) {
			setQuality(3);
		}
		
		String sessionId = MVPhoneCommands.getCurrentSessionID();
		if (sessionId != null) {
			holdButton.setSelected(MVPhoneCommands.isIMakeSessionOnHold(sessionId));
		}

		if (PicoUtils.getStringBoolean(R.string.text_button_enabled)) {
			endButton_image.setVisibility(View.GONE);
			endButton_text.setVisibility(View.VISIBLE);
		} else {
			endButton_image.setVisibility(View.VISIBLE);
			endButton_text.setVisibility(View.GONE);
		}

		// Swaps only when the maximum number of sessions is reached, taking the other of the first
		// two ids. For sessions [A, B] with A active, B is taken off hold and A is held; if the
		// active id is neither, the first id is chosen.
		swapButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!MVPhoneCommands.isReachedMaxSessions()) {
					return;
				}
				String activeSessionID = MVPhoneCommands.getActiveSessionID();
				List<String> sessionIds = MVPhoneCommands.getSessions();
				String dialogId;
				if (sessionIds.get(0).equals(activeSessionID)) {
					dialogId = sessionIds.get(1);
				} else {
					dialogId = sessionIds.get(0);
				}
				Session newSession = MVPhoneCommands.getSession(dialogId);
				MVPhoneCommands.setAllSessionsOnHoldExcept(newSession);
				setDetails();
			}
		});

		// Dtmf button Listener
		dtmfButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (!buttonClickEnalbed) {
					return;
				}
				ImageButton button = (ImageButton) v;
				button.setSelected(!button.isSelected());

				LinearLayout videoLayout = (LinearLayout) findViewById(R.id.video_layout);

				try {
					if (!dtmfVisible) {
						if (useVideoView)
							videoLayout.setVisibility(View.GONE);
						createDtmfView();
						setCurrectLayout();
					} else {
						if (useVideoView)
							videoLayout.setVisibility(View.VISIBLE);
						closeDtmfView();
						setCurrectLayout();
					}
				} catch (Throwable e) {
					Log.e(TAG, "dtmfButton error", e);
				}
			}
		});

		// Only the connected screen reacts; what the press does depends on the option icon
		// evaluated at click time.
		addCallButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View paramView) {
				if (!(BaseCallActivity.this instanceof ConnectedActivity)) {
					return;
				}
				onClickOption(addCallButton);
			}
		});
		getOptionIcon();

		// End call button Listener
		endButton_image.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				ImageButton button = (ImageButton) v;

				button.setSelected(!button.isSelected());

				try {
					setCallState(ScreenType.ENDED);
					dialNumbersLayoutEnable = false;
					buttonClickEnalbed = false;

					if (MVPhoneCommands.getSessions().size() > 1) {
						((ImageButton) v).setSelected(false);
					}

					hangup();
					RingManager.restoreMusic();
				} catch (Throwable e) {
					Log.e(TAG, "hangup error", e);
				}
			}
		});

		// Same steps as the image end button; the resource flag decides which of the two is
		// visible.
		endButton_text.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				Button button = (Button) v;
				button.setSelected(!button.isSelected());

				try {
					setCallState(ScreenType.ENDED);
					dialNumbersLayoutEnable = false;
					buttonClickEnalbed = false;

					if (MVPhoneCommands.getSessions().size() > 1) {
						((Button) v).setSelected(false);
					}

					hangup();
					RingManager.restoreMusic();

				} catch (Throwable e) {
					Log.e(TAG, "hangup error", e);
				}
			}
		});

		// Selection mirrors the mute state: the engine gets the opposite of the old selection, so
		// a selected button means muted.
		muteButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				try {
					boolean isSelected = ((ImageButton) v).isSelected();
					((ImageButton) v).setSelected(!isSelected);
					MVPhoneCommands.setMute(!isSelected);

				} catch (Throwable e) {
					Log.e(TAG, "muteButton error", e);
				}
			}
		});
		
		// With Bluetooth available, a popup lets the user pick headset, speaker or Bluetooth.
		// Otherwise each press toggles between speaker and headset based on the current route. The
		// button's icon and selection are set by updateAudioRoutes, not here.
		speakerButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {

				speakerOn = !speakerOn;
				Log.d("aaa", "onClick speakerOn " + speakerOn);
				
				if (AcAudioManager.getInstance().isBluetoothAvailable()) {
					IACPopupMenu popupMenu = IACPopupMenu.createPopMenu(BaseCallActivity.this, v);
					popupMenu.setOnMenuItemClickListener(new ACOnMenuClickListener() {

						@Override
						public boolean onMenuItemClick(ACMenuItem item) {
							if (item.getItemId() == BLUETOOTH_MENU_ID) {
								AcAudioManager.getInstance().setAudioRoute(AudioRoute.BLUETOOTH);
								return true;
							}
							if (item.getItemId() == SPEAKER_MENU_ID) {
								AcAudioManager.getInstance().setAudioRoute(AudioRoute.SPEAKER);
								return true;
							}
							if (item.getItemId() == HEAD_SET_MENU_ID) {
								AcAudioManager.getInstance().setAudioRoute(AudioRoute.HEADSET);
								return true;
							}
							return false;
						}
					});
					popupMenu.addMenu(0, HEAD_SET_MENU_ID, 0, getString(R.string.audio_route_headset));
					popupMenu.addMenu(0, SPEAKER_MENU_ID, 0, getString(R.string.audio_route_speaker));
					popupMenu.addMenu(0, BLUETOOTH_MENU_ID, 0, getString(R.string.audio_route_bluetooth));
					popupMenu.show();
				}
				else {
					if (AcAudioManager.getInstance().getCurrentAudioRoute() == AudioRoute.SPEAKER)
						AcAudioManager.getInstance().setAudioRoute(AudioRoute.HEADSET);
					else
						AcAudioManager.getInstance().setAudioRoute(AudioRoute.SPEAKER);
				}
			}
		});

		// The button's selection is flipped, but the engine's own hold state for the session
		// decides the request, so the engine always gets the opposite of what it reports. When no
		// current session exists, lastHoldSession is used; otherwise it is updated.
		holdButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {

				try {
					boolean isSelected = ((ImageButton) v).isSelected();

					((ImageButton) v).setSelected(!isSelected);

					String sessionId = MVPhoneCommands.getCurrentSessionID();
					Log.d("aaa", "sessionId " + sessionId);
					if (sessionId == null) {
						sessionId = lastHoldSession;
						Log.d("aaa", "lastHoldSession " + lastHoldSession);

					} else {
						lastHoldSession = sessionId;
					}
					boolean currentholdState = MVPhoneCommands.isIMakeSessionOnHold(sessionId);
					Log.d("aaa", "is hold " + currentholdState);

					if (currentholdState) {
						MVPhoneCommands.setHold(false, sessionId, null);
					} else {
						MVPhoneCommands.setHold(true, sessionId, null);
					}

				} catch (Throwable e) {
					Log.e(TAG, "infoButton error", e);
				}
			}
		});

		Log.d(TAG, "setScreenTypeGUI");
		setScreenTypeGUI();
		if (currentScreenType == ScreenType.CONNECTED) {
			Session session = MVPhoneCommands.getActiveSession(true);
			if (session == null) {
				CallBackHandler.sipStateChange(DialogState.MODIFYING);
			}
			else {
				CallBackHandler.sipStateChange(session.getState());
			}
		}
		setDisabledIcons();
	}

	/**
	 * Reapplies the engine's stored mute state to the call and brings the mute button in line with
	 * it, so a newly opened screen keeps an earlier mute.
	 */
	protected void updateButtonsState() {
		updateAudioRoutes();
		MVPhoneCommands.setMute(MVPhoneCommands.muteState);
		if (MVPhoneCommands.muteState != muteButton.isSelected()) {
			try {
				muteButton.setSelected(MVPhoneCommands.muteState);
			} catch (Throwable e) {
				Log.e(TAG, "speakerButton error", e);
			}
		}
	}

	/**
	 * Connected enables every button except add call while push mode is on. Outgoing leaves only
	 * speaker and end enabled. Ended disables all but end only once no session remains, and leaves
	 * them as they were otherwise. Incoming and push-connecting change nothing here. Swap is
	 * enabled only at the session limit, and setDisabledIcons runs last so resource flags win.
	 */
	protected void setScreenTypeGUI() {
		Log.d(TAG, "setScreenTypeGUI: " + currentScreenType);

			switch (currentScreenType) {
				case CONNECTED:
					muteButton.setEnabled(true);
					speakerButton.setEnabled(true);
					dtmfButton.setEnabled(true);
					endButton_text.setEnabled(true);
					endButton_image.setEnabled(true);

					boolean pushModeCallState = Prefs.getPushModeCallState();
					Log.d(TAG, "Push state: " + pushModeCallState);

					addCallButton.setEnabled(!pushModeCallState);

					holdButton.setEnabled(true);

					break;
				case OUTGOING:
					muteButton.setEnabled(false);
					speakerButton.setEnabled(true);
					dtmfButton.setEnabled(false);
					endButton_text.setEnabled(true);
					endButton_image.setEnabled(true);
					addCallButton.setEnabled(false);
					holdButton.setEnabled(false);

					break;
				case ENDED:
					if (MVPhoneCommands.getSessions().isEmpty()) {
						muteButton.setEnabled(false);
						speakerButton.setEnabled(false);
						dtmfButton.setEnabled(false);
						endButton_text.setEnabled(true);
						endButton_image.setEnabled(true);
						addCallButton.setEnabled(false);
						holdButton.setEnabled(false);
					}
					break;
			}
		

		int numberOfActiveSessions = MVPhoneCommands.getSessions().size();
		swapButton.setEnabled(MVPhoneCommands.isReachedMaxSessions());

		updateButtonsText();
		updateButtonsState();
		setDisabledIcons();
	}

	private void updateButtonsText() {
	}

	@Override
	public void finish() {
		Log.d(TAG, "close " + currentScreenType);
		super.finish();
	}

	/**
	 * With no sessions the screen just finishes. One session or a conference hangs up everything.
	 * With separate calls only the active one is hung up, falling back to the current session's
	 * dialog id; for A active and B held, only A ends.
	 */
	public void hangup() {
		if (MVPhoneCommands.getSessions().isEmpty()) {
			finish();
			return;
		}
		if (MVPhoneCommands.getSessions().size() == 1) {
			MVPhoneCommands.hangupAll();
		} else {
			if (MVPhoneCommands.isInConference()) {
				MVPhoneCommands.hangupAll();
			} else {
				String sessionDialogId = MVPhoneCommands.getActiveSessionID();
				if (sessionDialogId == null) {
					sessionDialogId = MVPhoneCommands.getSessionDialogId(MVPhoneCommands.getCurrentSession());
				}
				MVPhoneCommands.hangupCall(sessionDialogId);
			}
		}
	}

	/**
	 * Rows are rebuilt from scratch when the list is empty or the session count changed since the
	 * last rebuild; otherwise the existing row at the same index is reused and its active flag
	 * reset. Names are resolved from the address book, then the social table, then the SIP user
	 * name or the number, and an unknown number becomes the anonymous label.
	 */
	private void setContacts() {
		List<String> sessions = MVPhoneCommands.getSessions();
		int numberOfCurrentSessions = sessions.size();
		boolean createNewItems = false;

		if (contacts.isEmpty() || numberOfSessions != numberOfCurrentSessions) {
			contacts.clear();
			numberOfSessions = numberOfCurrentSessions;
			createNewItems = true;
		}

		int index = 0;
		String activeSessionID = MVPhoneCommands.getActiveSessionID();
		for (String sessionId : sessions) {
			CallContact item;
			if (createNewItems) {
				String userName;
				SipContact sipContact = MVPhoneCommands.getUserName(MVPhoneCommands.getSession(sessionId));

				if (sipContact == null) {
					userName = MVPhoneCommands.getUserId(sessionId);
				} else {
					userName = sipContact.getOriginalPhoneNumber();
				}

				if (userName == null) {
					userName = "";
				}

				SyncContact syncContact = AddressBookUtils.getContactsByPhoneNumber(userName);

				if (syncContact == null) {
					syncContact = new SyncContact();
					SocialContactDB social = SocialContactsTable.getInstance().getContactByPhoneNumber(userName);
					if (social != null) {
						syncContact.displayName = social.getName();
						syncContact.setPhoto(social.getPhoto());
					} else {
						syncContact.displayName = sipContact != null ? sipContact.getUserName() : userName;
					}
				}

				if (AddressBookUtils.isUnknownNumber(syncContact.displayName)) {
					syncContact.displayName = AndroidAdapter.getContext().getString(R.string.contact__name_anonymous);
				}

				item = new CallContact(syncContact.displayName, userName, syncContact.getPhoto());
			} else {
				item = contacts.get(index);
				item.isActiveCall = false;
			}

			// Status rules: every row starts as a connected call. A session in a conference is
			// marked conference, a session in transfer gets the transfer label, and a ringing
			// incoming session is marked incoming. The active session is the connected, active
			// row, and the others show outgoing while ringing out and held otherwise. For sessions
			// [A, B] with A active and B held, row 0 is active and connected and row 1 is held.
			item.callStateEnum = CallContact.CallStateEnum.CONNECTED_CALL;

			SessionCallInfo sessionCallInfo = MVPhoneCommands.getSessionCallInfo(sessionId);
			// With no call info yet, the row stays a connected call and keeps whatever callStatus
			// it already had.
			if (sessionCallInfo == null) {
				// nothing
			} else if (sessionCallInfo.isInConference()) {
				item.callStatus = R.string.conference_title;
				item.callStateEnum = CallContact.CallStateEnum.CONFERENCE_CALL;
			} else if (sessionCallInfo.getCallState() == CallState.TRANSFER) {
				item.callStatus = R.string.transfer_title;
			} else if (sessionCallInfo.getCallState() == CallState.INCOMING_RING) {
				item.callStateEnum = CallContact.CallStateEnum.INCOMING_CALL;
				item.callStatus = R.string.call_state_incoming;
			} else {
				if (null != activeSessionID && activeSessionID.equals(sessionId)) {
					item.isActiveCall = true;
					item.callStatus = R.string.call_state_connected;
					DurationTimer.setCurrentSession(activeSessionID);
					if (!sessionCallInfo.isiMakeTheCall()) {
						sessions.size();
					}
				} else {
					if (sessionCallInfo.getCallState() == CallState.OUTGOING_RING) {
						item.callStateEnum = CallContact.CallStateEnum.OUTGOING_CALL;
						item.callStatus = R.string.call_state_outgoing;
					} else {
						item.callStatus = R.string.call_hold;
					}
				}
			}

			// A new item is added for every session, so the items keep the session order even
			// when the engine has no call info for a session yet.
			if (createNewItems) {
				contacts.add(item);
			}
			index++;
		}

		// refresh the list view. this refresh will update the timer durations as well.
		cla.setListItems(contacts);

	}

	/**
	 * Works from the subclass type, not currentScreenType. Outgoing shows the single header
	 * contact, incoming rebuilds the rows, connected also re-chooses the layout, and ended or
	 * push-connecting does nothing. Any throwable is logged and swallowed, so a failed timer tick
	 * leaves the screen as it was.
	 */
	public void setDetails() {
		try {
			switch (getScreenType()) {
				case OUTGOING:
					if (currentCallContact != null) {
						currentCallContact.callStatus = R.string.call_state_outgoing;
						currentCallContact.callStateEnum = CallContact.CallStateEnum.OUTGOING_CALL;
						contacts.clear();
						contacts.add(currentCallContact);
						if (cla != null) {
							cla.setListItems(contacts);
						}
					}
					break;

				case INCOMING:
					setContacts();
					break;

				case CONNECTED:
					setCurrectLayout();
					setContacts();
					break;
			}
		} catch (Throwable e) {
			Log.e(TAG, "setDetails", e);
		}
	}

	/**
	 * With exactly one session that session is used, otherwise the active one. This returns the
	 * SIP contact's phone number, not its original number, and falls back to the user id.
	 */
	protected String getCurrentPhoneNumber() {

		String sessionId;

		List<String> sessions = MVPhoneCommands.getSessions();
		if (sessions.size() == 1) {
			sessionId = sessions.get(0);
		} else {
			sessionId = MVPhoneCommands.getActiveSessionID();
		}

		SipContact sipContact = MVPhoneCommands.getUserName(MVPhoneCommands.getSession(sessionId));
		if (sipContact == null) {
			return MVPhoneCommands.getUserId(sessionId);
		} else {
			return sipContact.getPhoneNumber();
		}

	}

	/**
	 * Either the resource flag or the CMS attribute is enough to allow conference calls.
	 */
	protected boolean isConferenceEnable() {
		return PicoUtils.getStringBoolean(R.string.enable_conference_call)
				|| CmsAttributeWrapper.getInstance().getBoolean(CmsCmmsAttribute.CONFERENCE_ENABLED);
	}

	protected boolean isTransferEnable() {
		return PicoUtils.getStringBoolean(R.string.enable_transfer_call);
	}

	/**
	 * The session limit comes from a string resource; below 2 the add-call button is disabled and
	 * null is returned. With conference allowed and two or more sessions, the choice is split
	 * while merged, otherwise options if transfer is allowed or merge if not. Otherwise, options
	 * are offered when transfer is allowed and either this side placed the active call (assumed
	 * when it has no call info) or fewer than two sessions exist. The fallback is add contact. For
	 * example, conference on, transfer off and two separate calls gives MERGE.
	 */
	protected OptionIcon getOptionIcon() {
		int replaceIcon;
		int maxSessions = Integer.valueOf(getString(R.string.nr_of_sip_sessions));
		if (maxSessions < 2) {
			if (addCallButton != null) {
				addCallButton.setEnabled(false);
			}
			return null;
		}

		OptionIcon optionIcon;

		boolean isMine = true;
		SessionCallInfo sessionCallInfo = MVPhoneCommands.getSessionCallInfo(MVPhoneCommands.getActiveSessionID());
		if (sessionCallInfo == null) {
			isMine = true;
		} else {
			isMine = sessionCallInfo.isiMakeTheCall();
		}

		int numberOfActiveSessions = MVPhoneCommands.getSessions().size();
		if (isConferenceEnable() && numberOfActiveSessions > 1) {
			if (MVPhoneCommands.isInConference()) {
				replaceIcon = R.drawable.call_button_split_xml;
				optionIcon = OptionIcon.SPLIT;
			} else {
				if (isTransferEnable()) {
					replaceIcon = R.drawable.call_button_more_xml;
					optionIcon = OptionIcon.OPTIONS;
				} else {
					replaceIcon = R.drawable.call_button_merge_xml;
					optionIcon = OptionIcon.MERGE;
				}
			}
		} else if (isTransferEnable() && (isMine || MVPhoneCommands.getSessions().size() < 2)) {
			replaceIcon = R.drawable.call_button_more_xml;
			optionIcon = OptionIcon.OPTIONS;
		} else {
			replaceIcon = R.drawable.call_button_addcall_xml;
			optionIcon = OptionIcon.ADD_CONTACT;
		}
		if (addCallButton != null) {
			addCallButton.setImageResource(replaceIcon);
		}
		return optionIcon;
	}

	/**
	 * Re-evaluates the icon at click time and acts on it; split separates the first session. The
	 * icon is refreshed afterwards, since merging or splitting changes the result.
	 */
	private void onClickOption(View v) {
		OptionIcon optionIcon = getOptionIcon();
		switch (optionIcon) {
			case ADD_CONTACT:
				openContacts();
				break;
			case MERGE:
				MVPhoneCommands.mergeSessions();
				break;
			case SPLIT:
				addCallButton.setImageResource(R.drawable.call_button_more_xml);
				MVPhoneCommands.splitSessions(MVPhoneCommands.getSessions().get(0));
				break;
			case OPTIONS:
				showPopup(v);
				break;
		}

		getOptionIcon();
	}

	/**
	 * Items are added under the same rules as getOptionIcon: split or merge with two or more
	 * sessions, transfer outside a conference under the ownership rule, and add call below the
	 * session limit. Transfer with one session stores the active id as transferModeNumber and
	 * opens the contacts; with two sessions it runs an attended transfer from the active session
	 * to the other.
	 */
	private void showPopup(View v) {

		IACPopupMenu popupMenu = IACPopupMenu.createPopMenu(this, v);
		popupMenu.setOnMenuItemClickListener(new ACOnMenuClickListener() {
			@Override
			public boolean onMenuItemClick(ACMenuItem item) {
				if (item.getItemId() == ADD_CALL) {
					openContacts();
				} else if (item.getItemId() == MERGE) {
					MVPhoneCommands.mergeSessions();
					getOptionIcon();
				} else if (item.getItemId() == SPLIT) {
					MVPhoneCommands.splitSessions(MVPhoneCommands.getSessions().get(0));
				} else if (item.getItemId() == TRANSFER) {
					if (MVPhoneCommands.getSessions().size() == 1) {
						MVPhoneCommands.transferModeNumber = MVPhoneCommands.getActiveSessionID();
						openContacts();
					} else {
						List<String> sessions = MVPhoneCommands.getSessions();
						String session1 = sessions.get(0);
						String session2 = sessions.get(1);
						if (session1.equals(MVPhoneCommands.getActiveSessionID())) {
							MVPhoneCommands.attendedTransfer(session1, session2);
						} else {
							MVPhoneCommands.attendedTransfer(session2, session1);
						}
					}
				}
				return false;
			}
		});

		if (isConferenceEnable() && MVPhoneCommands.getSessions().size() > 1) {
			if (MVPhoneCommands.isInConference()) {
				popupMenu.addMenu(0, SPLIT, 0, getString(R.string.split));
			} else {
				popupMenu.addMenu(0, MERGE, 0, getString(R.string.conference_title));
			}
		}

		boolean isMine = true;
		SessionCallInfo sessionCallInfo = MVPhoneCommands.getSessionCallInfo(MVPhoneCommands.getActiveSessionID());
		if (sessionCallInfo == null) {
			isMine = true;
		} else {
			isMine = sessionCallInfo.isiMakeTheCall();
		}
		if (isTransferEnable() && (!MVPhoneCommands.isInConference()) && (isMine || MVPhoneCommands.getSessions().size() < 2)) {
			popupMenu.addMenu(0, TRANSFER, 0, getString(R.string.transfer_title));
		}

		if (!MVPhoneCommands.isReachedMaxSessions()) {
			popupMenu.addMenu(0, ADD_CALL, 0, getString(R.string.add_call));
		}
		popupMenu.show();

	}

	/**
	 * Resource flags override every other enable decision, which is why this runs last in
	 * initCallButtons, setScreenTypeGUI and the SIP callback.
	 */
	private void setDisabledIcons() {
		if (!PicoUtils.getStringBoolean(R.string.enable_call_hold_button)) {
			holdButton.setEnabled(false);
		}
		if (!PicoUtils.getStringBoolean(R.string.enable_call_mute_button)) {
			muteButton.setEnabled(false);
		}
		if (!PicoUtils.getStringBoolean(R.string.enable_call_speaker_button)) {
			speakerButton.setEnabled(false);
		}
		if (!PicoUtils.getStringBoolean(R.string.enable_call_dtmf_button)) {
			dtmfButton.setEnabled(false);
		}
		int maxSessions = Integer.valueOf(getString(R.string.nr_of_sip_sessions));
		if (maxSessions < 2) {
			addCallButton.setEnabled(false);
		}
	}

	/**
	 * With Bluetooth available, the button is never shown selected and its icon names the current
	 * route, with headset as the default. Without Bluetooth the plain speaker icon is used and it
	 * is selected only on the speaker route.
	 */
	public void updateAudioRoutes() {
		boolean isBluetoothAvailable = AcAudioManager.getInstance().isBluetoothAvailable();
		AudioRoute currentRoute = AcAudioManager.getInstance().getCurrentAudioRoute();
		
		Log.d(TAG, "currentRoute in basecall  = " +  currentRoute);
		if (isBluetoothAvailable){
			speakerButton.setSelected(false);
			switch (currentRoute) {
				case BLUETOOTH:
					speakerButton.setImageDrawable(AndroidAdapter.getContext().getResources().getDrawable(R.drawable.call_button_audio_route_bluetooth_xml));
					break;
				case HEADSET:
					speakerButton.setImageDrawable(AndroidAdapter.getContext().getResources().getDrawable(R.drawable.call_button_audio_route_headset_xml));
					break;
				case SPEAKER:
					speakerButton.setImageDrawable(AndroidAdapter.getContext().getResources().getDrawable(R.drawable.call_button_audio_route_speaker_xml));
					break;
				default:
					speakerButton.setImageDrawable(AndroidAdapter.getContext().getResources().getDrawable(R.drawable.call_button_audio_route_headset_xml));
					break;
			}
			
		}
		else{
			switch (currentRoute) {
				case HEADSET:
					speakerButton.setSelected(false);
					speakerButton.setImageDrawable(AndroidAdapter.getContext().getResources().getDrawable(R.drawable.call_button_speaker_xml));
					break;
				case SPEAKER:
					speakerButton.setSelected(true);
					speakerButton.setImageDrawable(AndroidAdapter.getContext().getResources().getDrawable(R.drawable.call_button_speaker_xml));
					break;
				default:
					speakerButton.setSelected(false);
					speakerButton.setImageDrawable(AndroidAdapter.getContext().getResources().getDrawable(R.drawable.call_button_speaker_xml));
					break;
			}
		}
	}

	private void openContacts() {
		PicoStartTab.startTabWithBundle(PicoStartTabFragment.TabItem.CONTACT_LIST, null);
	}

	/**
	 * Posted to handler so updateAudioRoutes runs on its thread; ignored when there is no handler.
	 */
	AcAudioManager.AvailableAudioRoutesChanged availableAudioRoutesChanged = new AcAudioManager.AvailableAudioRoutesChanged() {

		@Override
		public void availableRoutesChanged() {
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "availableAudioRoutesChanged");
						updateAudioRoutes();
					}
				});
			}

		}
	};

	/**
	 * Same handling as the available-routes callback: it repaints the speaker button for the new
	 * current route.
	 */
	AcAudioManager.CurrentAudioRouteChanged currentAudioRouteChanged = new AcAudioManager.CurrentAudioRouteChanged() {

		@Override
		public void currentAudioRouteChanged() {
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						Log.d(TAG, "currentAudioRouteChanged");
						updateAudioRoutes();
					}
				});
			}

		}
	};

	/**
	 * callScreenClass is cleared only when no session remains and it still names this class, so a
	 * call screen registered later is not cleared by accident. In slide mode the teardown stops
	 * there. Otherwise the listeners are removed and every view and callback field is cleared;
	 * posted callbacks check muteButton or cla for null first.
	 */
	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (MVPhoneCommands.getSessions().isEmpty()
				&& (PhoneIntentActivity.callScreenClass != null)
				&& PhoneIntentActivity.callScreenClass.equals(this.getClass())) {
			PhoneIntentActivity.callScreenClass = null;
		}
		if (isIncomingSlideMode()) {
			return;
		}
		DurationTimer.unregisterDurationTimerListener(durationTimerListener);
		CallBackHandler.unregisterSipStateChangeCallBack(sipStateChangeCallBack);
		if (contacts != null) {
			contacts.clear();
		}

		currentcContact = null;
		holdButton = null;
		muteButton = null;
		swapButton = null;
		dtmfButton = null;
		endButton_text = null;
		endButton_image = null;
		addCallButton = null;
		contactImage = null;
		contactName = null;
		listView = null;
		callListLayout = null;

		currentScreenType = null;
		popupDialog = null;
		contacts = null;
		currentCallContact = null;
		cla = null;
		durationTimerListener = null;
		transferCallBack = null;
		activeCallsChangeCallBack = null;
		sipStateChangeCallBack = null;
	}

	CallBackHandler.ActiveCallsChangeCallBack activeCallsChangeCallBack = new CallBackHandler.ActiveCallsChangeCallBack() {
		@Override
		public void activeCallsChange() {
			Log.i(TAG, "activeCallsChange ");

			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
					}
				});
			}
		}
	};

	private CallBackHandler.TransferCallBack transferCallBack = new CallBackHandler.TransferCallBack() {

		@Override
		public void onTransferEvent(String sessionId, CallBackHandler.TransferState state) {
			if (handler != null) {
				handler.post(new Runnable() {

					@Override
					public void run() {
					}
				});
			}

		}
	};

	/**
	 * MODIFYING disables mute, speaker, hold and add call, and OPEN enables them again; other
	 * states change nothing. setDisabledIcons then reapplies the resource flags. The null check on
	 * muteButton makes a callback posted after onDestroy do nothing.
	 */
	CallBackHandler.SipStateChangeCallBack sipStateChangeCallBack = new CallBackHandler.SipStateChangeCallBack() {
		@Override
		public void sipStateChange(final DialogState state) {
			Log.i(TAG, "sipStateChange: " + state);
			if (handler != null) {
				handler.post(new Runnable() {
					@Override
					public void run() {
						try {
							if (muteButton != null) {
								switch (state) {
									case MODIFYING:
										muteButton.setEnabled(false);
										speakerButton.setEnabled(false);
										holdButton.setEnabled(false);
										addCallButton.setEnabled(false);
										break;
									case OPEN:
										muteButton.setEnabled(true);
										speakerButton.setEnabled(true);
										holdButton.setEnabled(true);

										Log.d(TAG, "Push state: " + Prefs.getPushModeCallState());

										addCallButton.setEnabled(true);

										break;
									default:
										break;

								}
								setDisabledIcons();
							}
						} catch (Exception e) {
							e.printStackTrace();
						}
					}
				});
			}
		}
	};
	
	/**
	 * Subclasses that return true skip the list setup, the onResume work and the listener removal
	 * in onDestroy.
	 */
	protected boolean isIncomingSlideMode() {
		return false;
	}

}
