/*
 * Runs the phone dial pad screen. Key presses put characters into the number field through
 * editTextAppend and give DTMF and vibration feedback when no call session exists. The call and
 * video buttons dial the field through PicoUtils.startCalling and clear it on success; with an
 * empty field they recall the last called number instead. onCreateView calls updateFloatingButtons
 * before handleBundle, because the first picks the call-row views and stores them in fields that
 * the second then wires. Each onResume runs a throttled MCC check, which can start GetINStatusTask
 * and open PelephoneInActivity.
 */
package com.oblezo.android.pico.fragments;

import android.app.AlertDialog;
import android.content.ClipData;
import android.content.ClipboardManager;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Vibrator;
import android.support.design.widget.TabLayout;
import android.text.Editable;
import android.text.Layout;
import android.text.TextWatcher;
import android.util.DisplayMetrics;
import android.util.SparseArray;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.ixlator.android.cmmsclient.data.CmmsApi;
import com.ixlator.android.cmmsclient.data.JsonManagerException;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.infra.RingManager;
import com.oblezo.android.media.AudioEngineConnection;
import com.oblezo.android.media.service.IAudioEngineService;
import com.oblezo.android.pico.BaseToolbarActivity;
import com.oblezo.android.pico.ConnectedActivity;
import com.oblezo.android.pico.ContactListStandAloneActivity;
import com.oblezo.android.pico.PelephoneInActivity;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.addressbook.AddressBookUtils;
import com.oblezo.android.pico.data.Enums;
import com.oblezo.android.pico.keypad.CallsTable;
import com.oblezo.android.pico.login.ConnectionManager;
import com.oblezo.android.pico.paltel.CmsCmmsAttribute;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.pico.ui.ErrorHandler;
import com.oblezo.android.pico.ui.VideoCallbacks;
import com.oblezo.android.pico.voca.VocaFragment;
import com.oblezo.mvutil.GeneralUtils;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.manager.CmsAttributeWrapper;

public class DialPadFragment extends BaseDialPadHeaderFragment implements View.OnClickListener{
    /**
     * Layout that onCreateView passes to initFragment, which inflates it into fragmentDialPadView
     * for every later findViewById.
     */
    public static int RESOURCE_ID = R.layout.dialnumber;

    /**
     * Argument key; when it is true, handleBundle starts a video call to the number placed in the
     * field.
     */
    public static final String START_VIDEO_CALL = "StartVideoCall";
    static final String TAG = "DialPad";
    static final int MENU_SEND = 1011;
    static final int MENU_RECENTS = 1012;

    static final int VOLUME_STEPS = 10;

    private ImageButton button1;
    private ImageButton button2;
    private ImageButton button3;
    private ImageButton button4;
    private ImageButton button5;
    private ImageButton button6;
    private ImageButton button7;
    private ImageButton button8;
    private ImageButton button9;
    private ImageButton button0;
    private ImageButton buttonAsterisk;
    private ImageButton buttonPound;
    private ImageView callImageView;
    private ImageView videoCallImageView;
    private ImageView backButton;
    private ImageButton addContact;
    private Button callButton;
    /**
     * Baseline size for shrinking the number text. It is the EditText size in pixels divided by
     * display density, so that it suits setTextSize(float). For example, 48 px at density 2.0
     * gives 24.
     */
    private float originalTextSize;
    /**
     * Set in handleBundle and used only by the vibration thread in playTone.
     */
    private Vibrator vibrator;
    /**
     * Built once in handleBundle; updateFloatingButtons attaches it again to whichever video view
     * it adds, so later row rebuilds keep video dialing working.
     */
    private View.OnClickListener videoCallClickListener;

    private final String SECONDERY_DIALPAD_IMAGE_BASE_NAME = "dialpad_button_";

    /**
     * Holds the "RemoteUID" argument; handleBundle copies it into the field with the cursor at its
     * end. It stays "" when there are no arguments and becomes null when the key is absent, and
     * null skips the prefill.
     */
    private String callToContacts = "";


    @Override
    public void onCreate(Bundle savedInstanceState) {
        Log.d(TAG, "onCreate begin");
        super.onCreate(savedInstanceState);

        Log.d(TAG, "onCreate");

        // Lets ErrorHandler show its startup popups each time the fragment is created, before any
        // view exists.
        checkPopupForMessages();

        // Registered here and removed in onDestroy, so the listener lives exactly as long as the
        // fragment instance.
        VideoCallbacks.registerVideoChangedListener(videoStateListener);

    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        fragmentDialPadView = initFragment(inflater, container, savedInstanceState, RESOURCE_ID);

        Bundle args = getArguments();


        // Must run before handleBundle: it assigns callImageView, callButton, backButton,
        // addContact and videoCallImageView. handleBundle sets listeners on those fields and skips
        // any that are still null.
        updateFloatingButtons();


        handleBundle(args);

        // Turns on the toolbar's IN checkbox and hot forwarding controls, which onBackground turns
        // off again.
        onForeground();

        return fragmentDialPadView;
    }

    private void checkPopupForMessages() {

        ErrorHandler.showWifiDisclaimerMessage(getMVActivity());

        ErrorHandler.checkAppRatingMessage(getMVActivity());
        ErrorHandler.check3GWarningMessage(getMVActivity());

        // Check if we need to display Pelephone IN popup
        ErrorHandler.showPelephoneInMessage(getMVActivity());
        ErrorHandler.handlePeerlessLoginError(getMVActivity());

    }

    /**
     * Wires every listener of the screen and applies the arguments. It reads fragmentDialPadView,
     * so it depends on initFragment having run first. It ends by dialing when "StartCall" or
     * START_VIDEO_CALL is set.
     */
    @Override
    public void handleBundle(Bundle args) {
        ImageView vocaView = (ImageView) fragmentDialPadView.findViewById(R.id.vocaview);
        vocaView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Saves VOCA as the start state, then swaps frame_layout for a VocaFragment with
                // AUTO_START. The transaction goes on the back stack so Back returns to the dial
                // pad.
                Prefs2.setEnum(Prefs2.PEF.START_FRAGMENT_STATE, StartFragment.StartFragmentState.VOCA);
                VocaFragment voca = new VocaFragment();
                Bundle args = new Bundle();
                args.putBoolean("AUTO_START", true);
                voca.setArguments(args);
                getMVActivity().getSupportFragmentManager()
                        .beginTransaction()
                        .replace(R.id.frame_layout, voca, null)
                        .addToBackStack(null)
                        .commit();
            }
        });
        if (CmsAttributeWrapper.getInstance().isVocanomEnabled()) {
            // INVISIBLE rather than GONE, so the icon keeps its space and the layout does not
            // shift with the attribute.
            vocaView.setVisibility(View.VISIBLE);
        } else {
            vocaView.setVisibility(View.INVISIBLE);
        }
        callTo = (EditText) fragmentDialPadView.findViewById(R.id.dialnumber_number_et);
        originalTextSize = callTo.getTextSize();
        DisplayMetrics metrics = getMVActivity().getApplicationContext().getResources().getDisplayMetrics();
        originalTextSize = originalTextSize / metrics.density;
        Log.d(TAG, "original text size : " + originalTextSize);
        callTo.setHint("");

        // On finger lift, turns the touch point plus scroll offsets into a character offset and
        // stores it as textCorsorPosition. Later appends and deletes act there. Returning false
        // lets the EditText still handle the touch itself.
        callTo.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {

                if (event.getAction() == MotionEvent.ACTION_UP) {
                    EditText editText = (EditText) v;
                    Layout layout = editText.getLayout();
                    float x = event.getX() + callTo.getScrollX();
                    int line = layout.getLineForVertical((int) (event.getY() + callTo.getScrollY()));
                    textCorsorPosition = layout.getOffsetForHorizontal(line, x);
                    callTo.setSelection(textCorsorPosition);
                }
                return false;
            }
        });

        // Replaces the usual text selection with the copy/paste dialog; returning true consumes
        // the long press.
        callTo.setOnLongClickListener(new View.OnLongClickListener() {
            @Override
            public boolean onLongClick(View arg0) {
                copyPaste();
                return true;
            }
        });

        callTo.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            @Override
            public void afterTextChanged(Editable s) {
                // Beyond 12 characters the size becomes originalTextSize minus (length − 10). With
                // a baseline of 30 and 15 characters it is 25; at 13 characters it drops straight
                // to 27. A result under 16 returns early and keeps the last size. At 12 characters
                // or fewer the baseline returns.
                if (true == callTo.getText().length() > 12) {
                    float newTextSize = originalTextSize - (callTo.getText().length() - 10);
                    if (newTextSize < 16)
                        return;
                    callTo.setTextSize(newTextSize);
                } else {
                    callTo.setTextSize(originalTextSize);
                }
            }
        });


        // Shared by both call views. An empty field is filled with the last called number, with
        // the cursor at its end and the smart dialer refreshed. A non-empty field dials a voice
        // call. With the transfer popup enabled, the text button first gets the plain call icon
        // back.
        View.OnClickListener onClickListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (true == callTo.getText().toString().equals("")) {
                    String number = CallsTable.getInstance().getLastCallPhoneNumber();
                    callTo.setText(number);
                    if (number != null) {
                        textCorsorPosition = number.length();
                    }
                    updateSmartDialer(number);
                } else {
                    if (PicoUtils.getStringBoolean(R.string.enable_transfer_popup)) {
                        callButton.setBackgroundResource(R.drawable.dialpad_call_icon);
                    }
                    callButtonClicked();
                }
            }
        };


        if (callImageView != null)
            callImageView.setOnClickListener(onClickListener);

        if (callButton != null)
            callButton.setOnClickListener(onClickListener);

        // Same empty-field recall as the voice call listener. Otherwise it calls startCalling with
        // the flags the START_VIDEO_CALL path uses, and clears the field and cursor only when the
        // call starts.
        videoCallClickListener = new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (true == callTo.getText().toString().equals("")) {

                        String number = CallsTable.getInstance().getLastCallPhoneNumber();
                        callTo.setText(number);
                        if (number != null) {
                            textCorsorPosition = number.length();
                        }
                        updateSmartDialer(number);
                    } else {
                        if (PicoUtils.startCalling(getMVActivity(), callTo.getText().toString(), null, true, false, true)){

                            textCorsorPosition=0;
                            callTo.setText("");
                        }


                    }
                }
            };
        if (videoCallImageView != null)
            videoCallImageView.setOnClickListener(videoCallClickListener);

        // Only set when updateFloatingButtons placed the contact button in the row.
        if (addContact != null) {
            addContact.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    String phoneNumber = callTo.getText().toString();
                    // The flag picks the system contact editor or the app's own addEditContact,
                    // both given the current field text.
                    if (PicoUtils.getStringBoolean(R.string.enable_native_add_caontact)) {
                        AddressBookUtils.addContactToContactList(getMVActivity(), phoneNumber);
                    } else {
                        addEditContact(phoneNumber);
                    }
                }
            });
        }

        // With this flag, the add-contact label and icon are hidden and the layout background made
        // transparent.
        if (PicoUtils.getStringBoolean(R.string.tda_ui_flag)) {
            TextView addContactTextView = (TextView) fragmentDialPadView.findViewById(R.id.add_contact_tv);
            addContactTextView.setVisibility(View.GONE);
            ImageView addContactImageView = (ImageView) fragmentDialPadView.findViewById(R.id.add_contact_imageView);
            addContactImageView.setVisibility(View.GONE);
            LinearLayout addContactLayout = (LinearLayout) fragmentDialPadView.findViewById(R.id.add_contact_linearLayout);
            addContactLayout.setBackgroundResource(R.drawable.transparent);
        }

        if (args != null) {
            callToContacts = args.getString("RemoteUID");
        }
        if (callToContacts != null) {
            callTo.setText(callToContacts);
            textCorsorPosition = callToContacts.length();
        }

        // backButton is the up or down view, depending on the row state that updateFloatingButtons
        // chose.
        if (backButton != null) {
            backButton.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Long press clears the whole field; editTextAppend("") then runs its usual
                    // follow-up on the empty text.
                    callTo.setText("");
                    editTextAppend("");
                    return false;
                }
            });
            backButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Log.d(TAG, "back clicked");
                    String num = callTo.getText().toString();
                    // Removes the character just before the cursor. With "12345" and the cursor at
                    // 3, this keeps "12" and "45", giving "1245" with the cursor at 2. At position
                    // 0 nothing is removed, but the prefix and smart dialer are still refreshed.
                    if (textCorsorPosition > 0) {
                        String str1 = num.substring(0, textCorsorPosition - 1);
                        String str2 = num.substring(textCorsorPosition);
                        num = str1 + str2;
                        textCorsorPosition--;
                    }

                    callTo.setText(num);

                    showCountriesPrefix(num);

                    updateSmartDialer(num);
                }
            });
        }

        // Only keys 1 and 0 get the long-press listener: 1 dials voicemail and 0 enters "+".
        button1 = (ImageButton) fragmentDialPadView.findViewById(R.id.dialnumber_1_number_ib);
        button1.setOnClickListener(dtmfListener);
        button1.setOnLongClickListener(dtmfLongListener);

        button2 = (ImageButton) fragmentDialPadView.findViewById(R.id.dialnumber_2_number_ib);
        button2.setOnClickListener(dtmfListener);
        button3 = (ImageButton) fragmentDialPadView.findViewById(R.id.dialnumber_3_number_ib);
        button3.setOnClickListener(dtmfListener);
        button4 = (ImageButton) fragmentDialPadView.findViewById(R.id.dialnumber_4_number_ib);
        button4.setOnClickListener(dtmfListener);
        button5 = (ImageButton) fragmentDialPadView.findViewById(R.id.dialnumber_5_number_ib);
        button5.setOnClickListener(dtmfListener);
        button6 = (ImageButton) fragmentDialPadView.findViewById(R.id.dialnumber_6_number_ib);
        button6.setOnClickListener(dtmfListener);
        button7 = (ImageButton) fragmentDialPadView.findViewById(R.id.dialnumber_7_number_ib);
        button7.setOnClickListener(dtmfListener);
        button8 = (ImageButton) fragmentDialPadView.findViewById(R.id.dialnumber_8_number_ib);
        button8.setOnClickListener(dtmfListener);
        button9 = (ImageButton) fragmentDialPadView.findViewById(R.id.dialnumber_9_number_ib);
        button9.setOnClickListener(dtmfListener);
        buttonAsterisk = (ImageButton) fragmentDialPadView.findViewById(R.id.dialnumber_asterix_number_ib);
        buttonAsterisk.setOnClickListener(dtmfListener);
        button0 = (ImageButton) fragmentDialPadView.findViewById(R.id.dialnumber_0_number_ib);
        button0.setOnClickListener(dtmfListener);
        button0.setOnLongClickListener(dtmfLongListener);
        buttonPound = (ImageButton) fragmentDialPadView.findViewById(R.id.dialnumber_hash_number_ib);
        buttonPound.setOnClickListener(dtmfListener);

        // Button click sounds are off because playTone gives its own DTMF and vibration feedback.
        button1.setSoundEffectsEnabled(false);
        button2.setSoundEffectsEnabled(false);
        button3.setSoundEffectsEnabled(false);
        button4.setSoundEffectsEnabled(false);
        button5.setSoundEffectsEnabled(false);
        button6.setSoundEffectsEnabled(false);
        button7.setSoundEffectsEnabled(false);
        button8.setSoundEffectsEnabled(false);
        button9.setSoundEffectsEnabled(false);
        button0.setSoundEffectsEnabled(false);
        buttonAsterisk.setSoundEffectsEnabled(false);
        buttonPound.setSoundEffectsEnabled(false);

        initGUI();

        Context appContext = getMVActivity().getApplicationContext();
        appContext = getMVActivity().getApplicationContext();
        vibrator = (Vibrator) appContext.getSystemService(Context.VIBRATOR_SERVICE);

        // StartCall dials whatever number was placed in the field above. START_VIDEO_CALL returns
        // early, so vibrator is assigned before it.
        if (args != null && args.getBoolean("StartCall", false)) {
            callButtonClicked();
        }
        if (args != null && args.getBoolean(START_VIDEO_CALL, false)) {
            // Unlike callButtonClicked, this path leaves the number in the field after the video
            // call starts.
            PicoUtils.startCalling(getMVActivity(), callTo.getText().toString(), null, true, false, true);

            return;
        }
    }

    /**
     * Dials a voice call to the field text. Only a successful start clears the field and resets
     * the cursor, so a failed attempt leaves the number in place for a retry.
     */
    private void callButtonClicked() {
        if (PicoUtils.startCalling(getMVActivity(), callTo.getText().toString(), null)) {
            textCorsorPosition=0;
            callTo.setText("");

        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Log.d(TAG, "onActivityResult: requestCode =  " + requestCode);
        Log.d(TAG, "onActivityResult: resultCode =  " + resultCode);

        // A result with code PHONE_NR_SELECTION carries the chosen number in "phone_number" and dials it straight
        // away. A null intent means nothing was chosen.
        if (requestCode == ContactListStandAloneActivity.PHONE_NR_SELECTION) {
            if(data == null)
                return;
            String phoneNumber = data.getStringExtra("phone_number");
            Log.d(TAG, "phone number selected = " + phoneNumber);
            // An empty selection leaves the field untouched; otherwise the field is filled and
            // dialed at once, and cleared if the call starts.
            if (!phoneNumber.equals("")) {
                callTo.setText(phoneNumber);
                callButtonClicked();
            }
        }
    }

    @Override
    public void onResume() {
        callTo.setHint("");

        // While MVPhoneCommands holds a transfer target, both call views show the transfer icon so
        // a press reads as a transfer; otherwise they show the normal call icon.
        if (PicoUtils.getStringBoolean(R.string.enable_transfer_popup)) {
            if (MVPhoneCommands.transferModeNumber != null) {
                callImageView.setImageResource(R.drawable.icon_call_transfer);
                callButton.setBackgroundResource(R.drawable.icon_call_transfer);
            } else {
                callImageView.setImageResource(R.drawable.dialpad_call_icon);
                callButton.setBackgroundResource(R.drawable.dialpad_call_icon);

            }
        }
        super.onResume();

        checkForINPopupScreen();
    }

    /**
     * Runs the IN check at most once per interval. The first run only stores the current time.
     * Later runs go on only when the stored MCC differs from ConnectionManager.getMCC() and VoIP
     * policy is ALLOWED; then GetINStatusTask queries the server.
     */
    private void checkForINPopupScreen() {

        Log.d(TAG, "checkForINPopupScreen");

        if (!PicoUtils.getStringBoolean(R.string.enable_mcc_message_on_tab_screen)) {
            return;
        }

        long now = System.currentTimeMillis();

        long lastCheck = Prefs2.getLong(Prefs2.PF.LAST_MCC_CHECK);
        // A stored value of 0 means no check has run yet, so the first visit just starts the
        // clock.
        if (lastCheck == 0) {
            Prefs2.setLong(Prefs2.PF.LAST_MCC_CHECK, now);
            return;
        }
        // The resource holds seconds. With "3600" the interval is 3,600,000 ms, so a check stored
        // at 1,000,000 ms runs again only once now passes 4,600,000.
        long interval = Long.parseLong(AndroidAdapter.getContext().getString(R.string.last_mcc_check_interval)) * 1000;
        if (lastCheck + interval < now) {
            Log.d(TAG, "interval for MCC check has expired");
            // The timestamp is updated before the MCC comparison, so an unchanged MCC still starts
            // a new waiting period.
            Prefs2.setLong(Prefs2.PF.LAST_MCC_CHECK, now);
            String oldMcc = Prefs2.getString(Prefs2.PF.MCC_CHECK_SAVED_MCC);
            String newMcc = ConnectionManager.getMCC();
            if ((oldMcc == null) && (newMcc == null)) {
                Log.d(TAG, "both old + new mcc are null, no change");
                return;
            }
            // A null saved MCC with a non-null new one goes on, as does the reverse; in that case
            // null is saved.
            if ((oldMcc != null) && oldMcc.equals(newMcc)) {
                Log.d(TAG, "both old + new mcc are the same, no change");
                return;
            }
            // Saved before the policy check, so a disallowed MCC is not checked again until the
            // MCC changes once more.
            Prefs2.setString(Prefs2.PF.MCC_CHECK_SAVED_MCC, newMcc);
            ConnectionManager.VoipPolicyResult voipPolicyResult = ConnectionManager.checkVoipPolicy();
            if (voipPolicyResult != ConnectionManager.VoipPolicyResult.ALLOWED) {
                Log.d(TAG, "mcc is not allowed, don't continue MCC check");
                return;
            }
            new GetINStatusTask().execute();
        } else {
            Log.d(TAG, "MCC check was perforemed within " + interval + " miliseconds");
            return;
        }
    }

    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {


        // Back is always consumed. With a call session open it brings back ConnectedActivity;
        // otherwise it does nothing, so Back never leaves the dial pad from here. Other keys
        // return false.
        switch (keyCode) {

            // Back button
            case KeyEvent.KEYCODE_BACK:
                if (!MVPhoneCommands.getSessions().isEmpty()) {
                    Intent callIntent = new Intent(getMVActivity(), ConnectedActivity.class);
                    startActivity(callIntent);
                }

                return true;
        }
        return false;
    }

    /**
     * Casts the host to BaseToolbarActivity, so the fragment must be hosted by one; onBackground
     * undoes both calls.
     */
    @Override
    public void onForeground() {

         ((BaseToolbarActivity) getMVActivity()).displayPelephoneINCheckbox(true);
        ((BaseToolbarActivity) getMVActivity()).displayHotForwarding(true);

    }

    @Override
    public void onBackground() {

         ((BaseToolbarActivity) getMVActivity()).displayPelephoneINCheckbox(false);
        ((BaseToolbarActivity) getMVActivity()).displayHotForwarding(false);

    }


    @Override
    public void onClick(View v) {

    }


    /**
     * Leaves the options menu as given and handles no items.
     */
    @Override
    public Menu onMyPrepareOptionsMenu(Menu menu) {
        return menu;
    }

    @Override
    public boolean onMyOptionsItemSelected(MenuItem item) {
        return false;
    }

    /**
     * Prefers the voicemail number from the CMS attributes and falls back to the string resource
     * when it is null. An empty result dials nothing; otherwise the number goes into the field and
     * is dialed like a call button press.
     */
    private void callVoiceMail() {
        String voiceMailNumber = CmsAttributeWrapper.getInstance().getString(CmsCmmsAttribute.CMS_VOICE_MAIL_NUMBER);
        if (voiceMailNumber == null) {
            voiceMailNumber = getString(R.string.voice_mail_number);
        }
        if (!voiceMailNumber.equals("")) {
            callTo.setText(voiceMailNumber);
            callButtonClicked();
        }
    }

    @Override
    public void onDestroy() {
        VideoCallbacks.unregisterVideoChangedListener(videoStateListener);
        super.onDestroy();
    }


    /**
     * Reposts each video-setting change through handler, so the call row is rebuilt there; when
     * handler is null the change is dropped.
     */
    VideoCallbacks.VideoStateListener videoStateListener = new VideoCallbacks.VideoStateListener() {

        @Override
        public void onChange(boolean isVidoeEnabled) {
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        updateFloatingButtons();

                    }
                });
            }
        }
    };
    /**
     * Gives key-press feedback only when no call session is open. It vibrates 40 ms on a separate
     * thread when the device vibrate state allows it. It plays a 50 ms DTMF tone through the audio
     * engine service when ringing is enabled and the service is connected. Any exception from the
     * service is swallowed.
     */
    private void playTone(final int tone) {

        final boolean sessionsExist = !MVPhoneCommands.getSessions().isEmpty();
        if (sessionsExist) {
            return;
        }

        new Thread(new Runnable() {
            @Override
            public void run() {
                RingManager.DeviceVibrateState vibrateState = RingManager.getDeviceVibrateState(getMVActivity());
                if (vibrateState == RingManager.DeviceVibrateState.VIBRATE_ENABLED) {
                    vibrator.vibrate(40);
                }
            }
        }).start();

        RingManager.DeviceRingState ringState = RingManager.getDeviceRingState(getMVActivity());
        if (ringState == RingManager.DeviceRingState.RING_ENABLED) {
            IAudioEngineService svc = AudioEngineConnection.getService();
            if (svc != null) {
                try {
                    svc.playDtmf(tone, 50);
                } catch (Exception e) {
                }
            }
        }
    }

    /**
     * Shows a two-item dialog where index 0 copies the field text to the clipboard and index 1
     * pastes. Either choice closes the dialog afterwards.
     */
    private void copyPaste() {
        CharSequence sequences[] = new CharSequence[]{getString(R.string.copy), getString(R.string.paste)};
        AlertDialog.Builder builder = new AlertDialog.Builder(getMVActivity());
        builder.setItems(sequences, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {

                switch (which) {
                    case 0: {
                        PicoUtils.copyToClipBoard(callTo.getText().toString());
                        break;
                    }

                    case 1: {
                        Context appContext = getMVActivity().getApplicationContext();
                        appContext = getMVActivity().getApplicationContext();
                        ClipboardManager clipboard = (ClipboardManager)
                                appContext.getSystemService(Context.CLIPBOARD_SERVICE);
                        // Pasting needs a primary clip whose first item has text. That item's
                        // coerceToText result is inserted at the cursor through editTextAppend,
                        // and an empty result is ignored.
                        if (clipboard.hasPrimaryClip()) {
                            ClipData data = clipboard.getPrimaryClip();

                            if (data.getItemAt(0).getText() != null) {
                                String pasteText = data.getItemAt(0).getText().toString();

                                pasteText = data.getItemAt(0).coerceToText(getMVActivity()).toString();
                                if (pasteText.equals("") == false) {
                                    editTextAppend(pasteText);
                                }
                            }
                        }
                        break;
                    }
                }
                dialog.cancel();
            }
        });


// create and show the alert dialog
        AlertDialog dialog = builder.create();

        dialog.show();
    }

    /**
     * Maps each key to the character it appends and the tone code it plays. Digits use their own
     * value, "*" uses 10 and "#" uses 11.
     */
    View.OnClickListener dtmfListener = new View.OnClickListener() {

        @Override
        public void onClick(View v) {

            if (v == button1) {
                editTextAppend("1");
                playTone(1);
            } else if (v == button2) {
                editTextAppend("2");
                playTone(2);
            } else if (v == button3) {
                editTextAppend("3");
                playTone(3);
            } else if (v == button4) {
                editTextAppend("4");
                playTone(4);
            } else if (v == button5) {
                editTextAppend("5");
                playTone(5);
            } else if (v == button6) {
                editTextAppend("6");
                playTone(6);
            } else if (v == button7) {
                editTextAppend("7");
                playTone(7);
            } else if (v == button8) {
                editTextAppend("8");
                playTone(8);
            } else if (v == button9) {
                editTextAppend("9");
                playTone(9);
            } else if (v == buttonAsterisk) {
                editTextAppend("*");
                playTone(10);
            } else if (v == button0) {
                editTextAppend("0");
                playTone(0);
            } else if (v == buttonPound) {
                editTextAppend("#");
                playTone(11);
            }
        }
    };

    /**
     * Registered only on keys 1 and 0. Key 0 appends "+" with the 0 tone. Key 1 runs
     * editTextAppend("") and then dials voicemail. Both consume the press; any other view returns
     * false.
     */
    View.OnLongClickListener dtmfLongListener = new View.OnLongClickListener() {

        @Override
        public boolean onLongClick(View v) {

            GeneralUtils.setToneGenerator(getMVActivity(), -1, 0);

            if (v == button0) {
                editTextAppend("+");
                playTone(0);
                return true;
            } else if (v == button1) {
                editTextAppend("");
                callVoiceMail();
            } else {
                return false;
            }
            return true;

        }
    };
    /**
     * Builds this screen's tab with the phone label and dial pad icon through the shared
     * getTabView helper.
     */
    static public View getTabView(TabLayout tabLayout) {
        return getTabView(tabLayout, R.string.tab_phone, R.drawable.tab_icon_dialpad_xml);

    }

    public interface OnEnableINButtonListener {
        public void enableINButton(boolean enable);

    }

    /**
     * One flag per slot of the bottom call row, read left to right by updateFloatingButtons. The
     * empty flags mark invisible spacers that balance a side holding nothing.
     */
    private class FloatingButtonsState {
        public boolean emptyLeftEnabled;
        public boolean contactLeftEnabled;
        public boolean videoLeftEnabled;
        public boolean callWithoutTextEnabled;
        public boolean callWithTextEnabled;
        public boolean videoRightEnabled;
        public boolean backRightEnabled;
        public boolean emptyRightEnabled;

    }

    /**
     * Derives the row from resource flags and the video preference. Example: with smart dialer
     * off, video TRUE and the left-video, text-button and back-down flags all off, the contact
     * button goes left, video right and the plain call button centre. Both sides are set, so no
     * spacer is added.
     */
    public FloatingButtonsState getFloatingButtonsState() {

        FloatingButtonsState fbs = new FloatingButtonsState();

        if (false == PicoUtils.getStringBoolean(R.string.enable_smart_dialer)) {
            fbs.contactLeftEnabled = true;
        }

        if (Prefs2.getEnum(Prefs2.PEF.VIDEO_ENABLED_ENUM_EXTENDED_BOOLEAN) == Enums.BooleanExtended.TRUE) {
            if (PicoUtils.getStringBoolean(R.string.enable_video_button_left)) {
                fbs.videoLeftEnabled = true;
            } else {
                fbs.videoRightEnabled = true;
            }

        }
        // Exactly one of the two call-button flags is set, so the row always has a call button.
        if (PicoUtils.getStringBoolean(R.string.text_button_enabled)) {
            fbs.callWithTextEnabled = true;
        } else {
            fbs.callWithoutTextEnabled = true;
        }
        if (PicoUtils.getStringBoolean(R.string.enable_back_button_down)) {
            fbs.backRightEnabled = true;
        }

        boolean isRightVacant = (
                ((fbs.backRightEnabled == false && fbs.videoRightEnabled == false)));
        boolean isLeftVacant = (fbs.contactLeftEnabled == false && fbs.videoLeftEnabled == false);
        boolean isLeftSet = (fbs.contactLeftEnabled == true || fbs.videoLeftEnabled == true);
        boolean isRightSet = (fbs.backRightEnabled == true || fbs.videoRightEnabled == true);

        // A spacer is added only when exactly one side holds something, to keep the call button
        // centred. If both sides are empty, neither spacer is added.
        if (isLeftVacant && isRightSet) {
            fbs.emptyLeftEnabled = true;
        }
        if (isRightVacant && isLeftSet) {
            fbs.emptyRightEnabled = true;
        }

        Log.e(TAG, "emptyRightEnabled: " + fbs.emptyRightEnabled);
        Log.e(TAG, "contactLeftEnabled: " + fbs.contactLeftEnabled);
        Log.e(TAG, "videoLeftEnabled: " + fbs.videoLeftEnabled);
        Log.e(TAG, "callWithoutTextEnabled: " + fbs.callWithoutTextEnabled);
        Log.e(TAG, "callWithTextEnabled: " + fbs.callWithTextEnabled);

        Log.e(TAG, "videoRightEnabled: " + fbs.videoRightEnabled);
        Log.e(TAG, "backRightEnabled: " + fbs.backRightEnabled);
        Log.e(TAG, "emptyRightEnabled: " + fbs.emptyRightEnabled);

        return fbs;
    }

    /**
     * A view of the bottom call row by id. The row takes out the views it does not show, and those
     * are then no longer found in fragmentDialPadView, so each is kept once found.
     */
    private View floatingButtonView(int id) {
        View view = fragmentDialPadView.findViewById(id);
        if (view == null) {
            return floatingButtonViews.get(id);
        }
        floatingButtonViews.put(id, view);
        return view;
    }

    /**
     * Remembers each row view by id after its first lookup, for floatingButtonView.
     */
    private final SparseArray<View> floatingButtonViews = new SparseArray<View>();

    /**
     * Rebuilds the call row from getFloatingButtonsState in fixed order: spacer, contact, left
     * video, call, right video, back, spacer. It also refreshes the fields that hold the chosen
     * views. It runs from onCreateView and again on each video setting change.
     */
    public void updateFloatingButtons() {
        FloatingButtonsState fbs = getFloatingButtonsState();

        LinearLayout callLayout = (LinearLayout) fragmentDialPadView.findViewById(R.id.call_layout);
        callLayout.setVisibility(View.VISIBLE);
        LinearLayout emptyLeftLayout = (LinearLayout) floatingButtonView(R.id.empty_left_btn_layout);
        LinearLayout contactLayout = (LinearLayout) floatingButtonView(R.id.contact_btn_layout);
        LinearLayout videoLeftLayout = (LinearLayout) floatingButtonView(R.id.video_call_btn_layout_left);
        LinearLayout callButtonsLayout = (LinearLayout) floatingButtonView(R.id.call_buttons_layout);
        ImageView callView = (ImageView) floatingButtonView(R.id.dialnumber_call_button);
        Button callWithTextButton = (Button) floatingButtonView(R.id.dialnumber_call_button_with_text);
        LinearLayout videoRightLayout = (LinearLayout) floatingButtonView(R.id.video_call_btn_layout);
        LinearLayout backLayout = (LinearLayout) floatingButtonView(R.id.back_btn_layout);
        LinearLayout emptyRightLayout = (LinearLayout) floatingButtonView(R.id.empty_right_btn_layout);
        // onResume gives both call buttons the transfer icon, the one not shown as well
        callImageView = callView;
        callButton = callWithTextButton;

        // Empties the row first so each kept view is detached before it is added again; adding a
        // view that still has a parent throws.
        callLayout.removeAllViews();

        // The empty right placeholder layout is also used to fill the left side
        if (fbs.emptyLeftEnabled) {
            // The two spacer flags can never both be true, so this single view is never added
            // twice in one rebuild.
            emptyRightLayout.setVisibility(View.INVISIBLE);
            callLayout.addView(emptyRightLayout);
        }
        if (fbs.contactLeftEnabled) {
            callLayout.addView(contactLayout);
            // Looked up only after its layout is in the row, so addContact stays at its earlier
            // value when the contact slot is off.
            addContact = (ImageButton) fragmentDialPadView.findViewById(R.id.dialnumber_add_contact_button);
        }
        if (fbs.videoLeftEnabled) {
            callLayout.addView(videoLeftLayout);
            videoCallImageView = (ImageView) fragmentDialPadView.findViewById(R.id.video_call_btn_left);
            videoCallImageView.setOnClickListener(videoCallClickListener);
        }
        if (fbs.callWithoutTextEnabled) {
            // The call slot holds just one button view, the plain image or the text button, chosen
            // by the flags.
            callButtonsLayout.removeAllViews();
            callButtonsLayout.addView(callView);
            callLayout.addView(callButtonsLayout);
            callImageView = callView;
        }
        if (fbs.callWithTextEnabled) {
            callButtonsLayout.removeAllViews();
            callButtonsLayout.addView(callWithTextButton);
            callLayout.addView(callButtonsLayout);
            callButton = callWithTextButton;
        }
        if (fbs.videoRightEnabled) {
            callLayout.addView(videoRightLayout);
            videoCallImageView = (ImageView) fragmentDialPadView.findViewById(R.id.video_call_btn);
            videoCallImageView.setOnClickListener(videoCallClickListener);
        }
        // With back in the row, the down back view is used and the up one hidden; otherwise the up
        // view is shown and used.
        if (fbs.backRightEnabled) {
            callLayout.addView(backLayout);
            backButton = (ImageView) fragmentDialPadView.findViewById(R.id.dialnumber_backbutton_down);
            ((ImageView) fragmentDialPadView.findViewById(R.id.dialnumber_backbutton_up)).setVisibility(View.GONE);
        } else {
            ((ImageView) fragmentDialPadView.findViewById(R.id.dialnumber_backbutton_up)).setVisibility(View.VISIBLE);
            backButton = (ImageView) fragmentDialPadView.findViewById(R.id.dialnumber_backbutton_up);
        }
        if (fbs.emptyRightEnabled) {
            emptyRightLayout.setVisibility(View.INVISIBLE);
            callLayout.addView(emptyRightLayout);
        }
    }

    /**
     * Fetches the client status for the stored user name off the UI thread. Any error leaves it at
     * -1. When the status equals the value marked IN, PelephoneInActivity opens with its OK
     * button. The activity is started from the application context, so it needs
     * FLAG_ACTIVITY_NEW_TASK.
     */
    private class GetINStatusTask extends AsyncTask<Void, Void, Void> {
        @Override
        protected Void doInBackground(Void... params) {

            int clientStatus = -1;

            try {
                clientStatus = CmmsApi.getClientStatus(Prefs2.getString(Prefs2.PF.PELEPHONE_USERNAME));
            } catch (JsonManagerException e) {
                Log.e(TAG, "GetClientStatusTask", e);
            } catch (Throwable e) {
            }

            if (clientStatus == 8/* IN */)
            {
                Intent intent = new Intent(AndroidAdapter.getContext(), PelephoneInActivity.class);
                intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                intent.putExtra("show_ok_button", true);
                AndroidAdapter.getContext().startActivity(intent);
            }
            return null;
        }
    }
}
