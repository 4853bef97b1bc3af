/*
 * Drives voice contact dialing: it shows whether the speech engine and the contact list are ready,
 * starts or cancels recognition from a main button, animates that button while listening, and
 * sends recognized contacts to a call screen or a choice screen. Readiness comes from static flags
 * on VocanomManager, which are read in onResume and updated later through two callbacks. Those
 * callbacks are registered in onResume and removed in onPause. Recognition events arrive through
 * acNlpRecognitionCallback, which is set on the AcNlpServiceConnection singleton on each resume.
 * UI changes are posted to the inherited handler rather than applied directly.
 */
package com.oblezo.android.pico.voca;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.AnimationDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.ixlator.android.media.acnlp.EngineConfiguration;
import com.ixlator.android.media.acnlp.data.AcNlpRecognitionResult;
import com.ixlator.android.media.acnlp.data.AcNlpUserOption;
import com.ixlator.android.media.acnlp.data.AcNlpUserResult;
import com.ixlator.android.media.auxiliary.AcmveApi;
import com.ixlator.android.media.auxiliary.EnumsAC;
import com.ixlator.android.media.interfaces.IAcNlpRecognitionCallback;
import com.ixlator.android.media.service.AcNlpServiceConnection;
import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.fragments.BaseFragment;
import com.oblezo.android.pico.fragments.DialPadFragment;
import com.oblezo.android.pico.fragments.StartFragment;
import com.oblezo.android.pico.permission.PermissionManager;
import com.oblezo.android.pico.preferences.Prefs2;
import com.oblezo.android.vocanom.VocanomManager;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.permission.PermissionManagerType;

import java.util.ArrayList;

public class VocaFragment extends BaseFragment {

    private static final String TAG = "VocaFragment";

    private View fragmentView;

    /**
     * Wall-clock time in ms of the last accepted main-button tap or cancel; zero means no tap yet,
     * which lets the first tap through.
     */
    private long mainButtonTime;
    /**
     * Minimum gap in ms between accepted taps; it is static, so it is shared by every instance.
     */
    private static long mainButtonTimeMax = 1000;

    /**
     * Argument key; when true, the first onResume starts listening at once, provided the engine
     * and the contact list are both ready.
     */
    public static final String AUTO_START = "AUTO_START";
    /**
     * Read from the arguments in onCreateView and cleared on first use in onResume, so the auto
     * start is tried at most once.
     */
    private boolean autoStart;

    /**
     * Set in onCreateView from the application context; the callbacks and onResume read strings
     * from it, so they need onCreateView to have run first.
     */
    private Resources resource;

    TextView upperText, lowerText;
    private ImageView mainBUtton;

    /**
     * Fires when the contact list has loaded; it enables the button and shows the normal prompt.
     */
    public VocanomManager.VocaContactListSetCallback vocaContactListSetCallback = new VocanomManager.VocaContactListSetCallback() {
        @Override
        public void contactListSet() {
            setTextWithHandler(upperText, "");
            setButtonHandler(mainBUtton, true);
            setTextWithHandler(lowerText, resource.getString(R.string.voca_fragment_lower_text));
        }
    };

    /**
     * The engine can finish before the contact list does, so this checks isListSetFinished and
     * shows either the ready state or the "initializing contacts" state with the button disabled.
     */
    public VocanomManager.VocaEngineInitiliazedCallback vocaEngineInitiliazedCallback = new VocanomManager.VocaEngineInitiliazedCallback() {
        @Override
        public void engineInitialized() {
            if (VocanomManager.isListSetFinished) {
                setTextWithHandler(upperText, "");
                setButtonHandler(mainBUtton, true);
                setTextWithHandler(lowerText, resource.getString(R.string.voca_fragment_lower_text));
            } else {
                setTextWithHandler(upperText, resource.getString(R.string.voca_fragment_upper_text_init_contacts));
                setButtonHandler(mainBUtton, false);
                setTextWithHandler(lowerText, "");
            }
        }
    };

    @Override
    public void onResume() {
        super.onResume();
        Log.d(TAG, "onResume");

        // Read once so that the UI choice below and the auto-start check use the same value.
        boolean isEngineInitialized = VocanomManager.isEngineInitlalized;

        Log.d(TAG, "isEngineConnected: " + AcNlpServiceConnection.getInstance().isEngineConnected());
        Log.d(TAG, "isEngineInitialized: " + isEngineInitialized);
        Log.d(TAG, "isInRecognizeState: " + AcNlpServiceConnection.getInstance().isInRecognizeState());
        // Set again on every resume because onPause removes this listener.
        AcNlpServiceConnection.getInstance().setRecognitionCallback(acNlpRecognitionCallback);

        VocanomManager.registerVocaContactListSetCallback(vocaContactListSetCallback);
        VocanomManager.registerVocaEngineInitiliazedCallback(vocaEngineInitiliazedCallback);

        Log.d(TAG, "isListSetFinished: " + VocanomManager.isListSetFinished);
        // Three states: engine not ready shows the engine-init text; engine ready but list not
        // ready shows the contacts-init text; both ready enables the button. In the first two
        // states the button stays disabled until a registered callback moves it on.
        if (!isEngineInitialized) {
            setTextWithHandler(upperText, resource.getString(R.string.voca_fragment_upper_text_init_engine));
            setButtonHandler(mainBUtton, false);
            setTextWithHandler(lowerText, "");
        } else {
            if (VocanomManager.isListSetFinished) {
                setTextWithHandler(upperText, "");
                setButtonHandler(mainBUtton, true);
                setTextWithHandler(lowerText, resource.getString(R.string.voca_fragment_lower_text));
            } else {
                setTextWithHandler(upperText, resource.getString(R.string.voca_fragment_upper_text_init_contacts));
                setButtonHandler(mainBUtton, false);
                setTextWithHandler(lowerText, "");
            }
        }

        Log.d(TAG, "Autio start: " + autoStart);
        // The flag is cleared before the readiness check, so a fragment that is not yet ready when
        // first resumed never auto-starts later.
        if (autoStart) {
            autoStart = false;
            if (VocanomManager.isListSetFinished && isEngineInitialized) {
                startListening();
            }
        }
    }

    /**
     * Starts recognition only when the microphone permission check passes and no call is in
     * progress. During a call it shows a toast instead. When the permission check fails, nothing
     * else happens here.
     */
    private void startListening() {
        if (PermissionManager.getInstance().checkPermission(PermissionManagerType.MICROPHONE)) {
            if (MVPhoneCommands.isActiveCall() || MVPhoneCommands.isInGSMCall()) {
                Toast.makeText(getMVActivity(), getString(R.string.voca_fragment_during_call_toast), Toast.LENGTH_SHORT).show();
            } else {
                VocanomManager.recognizeContacts();
            }
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        Log.d(TAG, "onCreateView");

        resource = AndroidAdapter.getContext().getResources();

        View fragmentView = initFragment(inflater, container, savedInstanceState, R.layout.voca_start_fragment);


        // Switches to the dial pad: it stops the animation, stores DIALPAD as the start state and
        // replaces frame_layout with a new DialPadFragment, keeping this fragment on the back
        // stack.
        ImageView dial = (ImageView) fragmentView.findViewById(R.id.dialview);
        dial.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                stopListeningAnimation();
                Prefs2.setEnum(Prefs2.PEF.START_FRAGMENT_STATE, StartFragment.StartFragmentState.DIALPAD);
                VocaFragment.this.getMVActivity().getSupportFragmentManager().beginTransaction()
                        .replace(R.id.frame_layout, new DialPadFragment(), null)
                        .addToBackStack(null).commit();
            }
        });

        mainBUtton = (ImageView) fragmentView.findViewById(R.id.main_button);
        // Toggles recognition. While recognizing, a tap cancels it and records the time, so a
        // quick second tap cannot restart it at once. Example: a cancel at t=5000 followed by a
        // tap at 5800 gives a gap of 800, which is not over 1000, so the tap is ignored; a tap at
        // 6100 starts listening.
        mainBUtton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View view) {
                if (AcNlpServiceConnection.getInstance().isInRecognizeState()) {
                    VocanomManager.cancelRecognition();
                    mainButtonTime = System.currentTimeMillis();
                } else {
                    // Ignore taps that come too soon after the previous one
                    if (mainButtonTime == 0 || System.currentTimeMillis() - mainButtonTime > mainButtonTimeMax) {
                        startListening();
                        // Recorded even when startListening declines because of permission or a
                        // call, so that case is debounced too.
                        mainButtonTime = System.currentTimeMillis();
                    }
                }
            }
        });

        upperText = (TextView) fragmentView.findViewById(R.id.voca_upper_text);
        lowerText = (TextView) fragmentView.findViewById(R.id.voca_lower_text);

        Bundle args = getArguments();
        // With no arguments, autoStart keeps its current value.
        if (args != null) {
            autoStart = args.getBoolean(AUTO_START, false);
        }

        return fragmentView;
    }

    @Override
    public void onForeground() {
        Log.d(TAG, "onForeground");
    }

    @Override
    public void onBackground() {
        Log.d(TAG, "onBackground");
        stopListeningAnimation();
    }

    /**
     * Swaps in the btn_recognition background and starts it if its current state drawable is an
     * AnimationDrawable. The background is cast to StateListDrawable, so the resource must be a
     * state list. Clearing the pressed state first makes getCurrent return the unpressed item.
     */
    private void startListeningAnimation() {
        Log.d(TAG, "Start listening");

        if (mainBUtton == null) {
            Log.d(TAG,"mainButton - null");
            return;
        }

        mainBUtton.setPressed(false);
        mainBUtton.setBackgroundResource(R.drawable.btn_recognition);
        StateListDrawable drawableState = (StateListDrawable) mainBUtton.getBackground();
        Drawable currentStateDrawable = drawableState.getCurrent();

        if (currentStateDrawable instanceof AnimationDrawable) {
            AnimationDrawable drawable = (AnimationDrawable) currentStateDrawable;
            drawable.start();
            drawable.setVisible(true,true);
            mainBUtton.requestLayout();
            Log.d(TAG, "Animation started");
        }
    }

    /**
     * Stops any running animation in the current background and then restores btn_speak_main. The
     * null guard covers calls made before onCreateView has bound the button.
     */
    private void stopListeningAnimation() {
        Log.d(TAG, "Stop listening");

        if (mainBUtton == null) return;
        StateListDrawable drawableState = (StateListDrawable) mainBUtton.getBackground();
        Drawable currentStateDrawable = drawableState.getCurrent();

        if (currentStateDrawable instanceof AnimationDrawable) {
            ((AnimationDrawable) currentStateDrawable).stop();
            Log.d(TAG, "Animation Stopped");
        }

        mainBUtton.setBackgroundResource(R.drawable.btn_speak_main);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        Log.d(TAG, "onCreate");
    }

    /**
     * Cancels any recognition in progress and detaches the listener, in case onPause did not
     * already leave things idle.
     */
    @Override
    public void onDestroy() {
        Log.d(TAG, "onDestroy");
        if (AcNlpServiceConnection.getInstance().isInRecognizeState()) {
            VocanomManager.cancelRecognition();
        }

        AcNlpServiceConnection.getInstance().removeRecognitionCallbackListener(acNlpRecognitionCallback);

        super.onDestroy();
    }

    /**
     * Unregisters the readiness callbacks, cancels recognition, stops the animation and detaches
     * the listener, so no engine event is handled while the fragment is not resumed.
     */
    @Override
    public void onPause() {
        VocanomManager.unregisterVocaContactListSetCallback(vocaContactListSetCallback);
        VocanomManager.unregisterVocaEngineInitiliazedCallback(vocaEngineInitiliazedCallback);
        if (AcNlpServiceConnection.getInstance().isInRecognizeState()) {
            VocanomManager.cancelRecognition();
        }
        stopListeningAnimation();
        AcNlpServiceConnection.getInstance().removeRecognitionCallbackListener(acNlpRecognitionCallback);

        super.onPause();
    }

    /**
     * Receives recognition service events. Only prepared, listening and contact results are acted
     * on; device and dynamic results are ignored.
     */
    IAcNlpRecognitionCallback acNlpRecognitionCallback = new IAcNlpRecognitionCallback() {
        @Override
        public void prepared(boolean success, IAcNlpRecognitionCallback.UICallbackError errorCode) {
            Log.d(TAG, "Prepared: " + success);
            // A successful prepare plays the start beep; a failure is only logged.
            if (success) {
                AcNlpServiceConnection.getInstance().playFile(EngineConfiguration.getFolderName() + "/beep_start.raw",
                        EnumsAC.FileType.PCM_32k_16bit, EnumsAC.MixOption.MUTE_VOICE, 1);
            }

        }


        @Override
        public void recognizedContacts(IAcNlpRecognitionCallback.UICallbackError errorCode, AcNlpRecognitionResult nlpData) {
            Log.d(TAG, "recognizedContacts errorCode: " + errorCode);

            // When handler is null, the animation is not stopped from here.
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        stopListeningAnimation();
                    }
                });

            }

            // Success means at least one result; a null result object or an empty list takes the
            // failure branch.
            if (nlpData != null && nlpData.getResults() != null && nlpData.getResults().size() > 0) {

                AcmveApi.setAudioRoute(EnumsAC.audioRouteState.AUDIO_ROUTE_SPEAKER);
                AcNlpServiceConnection.getInstance().playFile(EngineConfiguration.getFolderName() + "/beep_ok.raw",
                        EnumsAC.FileType.PCM_32k_16bit, EnumsAC.MixOption.MUTE_VOICE, 1);

                // Detached so that later results are ignored until the next onResume sets the
                // listener again.
                AcNlpServiceConnection.getInstance().removeRecognitionCallbackListener(acNlpRecognitionCallback);

                ArrayList<String> resultArratList = new ArrayList<String>();

                // The "**" placeholder is replaced by the engine's result count. For example, a
                // text of "** found" with 3 results becomes "3 found". The count comes from
                // getNumOfResults, not from the size of the list built below.
                String resultsString = resource.getString(R.string.voca_fragment_number_recognitions).replace("**",""+nlpData.getNumOfResults());
                setTextWithHandler(lowerText, resultsString);

                for (AcNlpUserResult userResult : nlpData.getResults()) {

                    // Each option of a result whose type is not "E" adds its contactId, and
                    // duplicates are kept. Any throw is swallowed; a null type, for example, makes
                    // equals throw, and that option is silently dropped.
                    for (AcNlpUserOption option : userResult.options) {
                        try {
                            if (userResult.type.equals("E")) {
                                Log.d(TAG,"We are getting enterpise results?");
                            } else {
                                resultArratList.add(option.contactId);
                            }
                        } catch (Throwable t) {

                        }
                    }


                }

                // One id opens DirectYourCallActivity with a single string; several open
                // VocaContactsResultActivity with the whole list under the same "CONTACT_ID" key.
                // When no id was collected, for example when every result is of type "E", only the
                // count text changes.
                if (resultArratList.size() == 1) {
                    Intent intent = new Intent(AndroidAdapter.getContext(), DirectYourCallActivity.class);
                    intent.putExtra("CONTACT_ID", resultArratList.get(0));
                    startActivity(intent);
                } else if (resultArratList.size() > 1) {
                    Intent intent = new Intent(AndroidAdapter.getContext(), VocaContactsResultActivity.class);
                    intent.putStringArrayListExtra("CONTACT_ID", resultArratList);
                    startActivity(intent);
                }

            } else {
                // Failure path: it routes audio to the speaker, plays the failed beep, restores
                // the prompt, then posts a toast and a cancel.
                Log.d(TAG, "Something is null!");

                AcmveApi.setAudioRoute(EnumsAC.audioRouteState.AUDIO_ROUTE_SPEAKER);

                AcNlpServiceConnection.getInstance().playFile(EngineConfiguration.getFolderName() + "/beep_failed.raw",
                        EnumsAC.FileType.PCM_32k_16bit, EnumsAC.MixOption.MUTE_VOICE, 1);

                setTextWithHandler(lowerText, resource.getString(R.string.voca_fragment_lower_text));
                if (handler != null) {
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            Toast.makeText(AndroidAdapter.getContext(), resource.getString(R.string.voca_fragment_no_cotacts), Toast.LENGTH_LONG).show();
                            VocanomManager.cancelRecognition();
                        }
                    });
                }
            }

        }

        @Override
        public void recognizedDevices(UICallbackError acNlpError, String deviceUrl) {

        }

        @Override
        public void recognizedDynamic(IAcNlpRecognitionCallback.UICallbackError errorCode, AcNlpRecognitionResult nlpData) {
        }

        // Called when the engine starts capturing; the posted task shows the recognizing text and
        // starts the button animation.
        @Override
        public void listening() {
            Log.d(TAG, "listening");
            if (handler != null) {
                handler.post(new Runnable() {
                    @Override
                    public void run() {
                        setTextWithHandler(lowerText, resource.getString(R.string.voca_fragment_lower_text_recognize));
                        startListeningAnimation();
                    }
                });

            }
        }
    };

    /**
     * Posts the setText, so the change is applied later in posting order. A series of calls, as in
     * onResume, still lands in the order it was made.
     */
    private void setTextWithHandler(final TextView view, final String text) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                view.setText(text);
            }
        });
    }

    /**
     * Posts the enabled change in the same queue as the text updates, so it stays in order with
     * them.
     */
    private void setButtonHandler(final ImageView btn, final boolean enabled) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                btn.setEnabled(enabled);
            }
        });
    }

    @Override
    public Menu onMyPrepareOptionsMenu(final Menu menu) {
        // Returns the menu unchanged.
        return menu;
    }

    @Override
    public boolean onKeyDown(final int keyCode, final KeyEvent event) {
        // Returning false leaves every key event unhandled here.
        return false;
    }

    @Override
    public boolean onMyOptionsItemSelected(final MenuItem item) {
        // No menu item is handled here.
        return false;
    }

}
