/*
 * Plays call and message sounds using static state shared under the class lock. Incoming calls use
 * a system Ringtone: startIncomingCallRinging plays it once and schedules RingtoneDurationTask on
 * a shared Timer. That task polls every 100 ms until playback ends, measures the length, then
 * schedules RepeatRingtoneTask to replay the tone every length plus 1200 ms;
 * stopIncomingCallRinging cancels both tasks and stops the tone. Waiting, ringback and message
 * sounds go through a single file-backed MediaPlayer that startRingingMP replaces and
 * stopRingingMP releases. isPlayingAudioFile is set on both paths and cleared by the stop methods
 * and the default completion listener.
 */
package com.oblezo.android.infra;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.Ringtone;
import android.media.RingtoneManager;
import android.net.Uri;
import android.provider.Settings;

import com.oblezo.mvutil.Log;

import java.io.File;
import java.io.FileInputStream;
import java.util.Timer;
import java.util.TimerTask;

public class RingManager {

    /**
     * We will listen to ringtone possible duration events in order to supply it with additional pause.
     */
    private static final long RINGTONE_PAUSE_MS = 1200;

    /**
     * Playback lasting no longer than this, counted from when polling started, is judged too short
     * and is not repeated, so the tone sounds once.
     */
    private static final long MIN_POSSIBLE_RINGTONE_DURATION = 1000;

    private final static String TAG = "Ring";

    /**
     * One timer thread, created at class load, runs both the duration poll and the replays, so
     * their reads of shared state happen off the caller's thread.
     */
    private final static Timer timer = new Timer();

    private static Ringtone ringtone = null;
    private static RingtoneDurationTask ringtoneDurationTask = null;
    private static RepeatRingtoneTask repeatRingtoneTask = null;
    /**
     * Stops startIncomingCallRinging from starting a second tone, and makes
     * stopIncomingCallRinging return early when no tone was started.
     */
    private static boolean playingRingtone = false;

    private static MediaPlayer mediaPlayer = null;
    private static boolean isPlayingAudioFile = false;

    /**
     * These flags make each start of a waiting or ringback sound run only once until its matching
     * stop, since both share the single media player.
     */
    private static boolean isIncomingCallBeeping = false;
    private static boolean isOutgoingCallBeeping = false;
    private static String outgoingCallBeepingUid = null;

    /**
     * Start playing ringtone. Nothing will happen if it is already playing, or if the device ringer is not in normal mode
     *
     * @param outgoing flag meaning whether the call is outgoing (for example, used during conferencing) (here: ignored)
     * @param ringerID ringtone to play; the default ringtone if null
     */
    public static synchronized void startIncomingCallRinging(boolean outgoing, Uri ringerID) {
        // if we are already playing ring tone, leave it be
        if (playingRingtone) {
            return;
        }
        Context ctx = AndroidAdapter.getContext();
        // check that ring is enabled at all
        DeviceRingState drs = getDeviceRingState(ctx);
        // Silent, vibrate and any unknown ringer mode all disable ringing; only normal mode
        // continues.
        if (drs == DeviceRingState.RING_DISABLED) {
            return;
        }

        try {
            if (ringerID == null) {
                ringerID = RingtoneManager.getDefaultUri(RingtoneManager.TYPE_RINGTONE);
            }
            ringtone = RingtoneManager.getRingtone(ctx, ringerID);
            if (ringtone == null) {
                Log.e(TAG, "cannot get ringtone for " + ringerID);
                return;
            }
            Log.d(TAG, "ringtone play");
            AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            // The music stream is muted while the ring stream plays; stopIncomingCallRinging later
            // decides whether to unmute it.
            audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);
            ringtone.setStreamType(AudioManager.STREAM_RING);
            ringtone.play();

            ringtoneDurationTask = new RingtoneDurationTask();
            // Polling starts at once and repeats every 100 ms until the first playback ends.
            timer.scheduleAtFixedRate(ringtoneDurationTask, 0, 100);

            // Set only after play succeeds, so a failure above leaves playingRingtone false and a
            // later call tries again.
            playingRingtone = true;
            isPlayingAudioFile = true;
        } catch (Throwable t) {
            Log.e(TAG, "Oops", t);
        }
    }

    static class RingtoneDurationTask extends TimerTask {
        /**
         * Captured at construction, just before scheduling, so the measured duration includes up
         * to one 100 ms poll interval of lag.
         */
        final long startTime = System.currentTimeMillis();

        public RingtoneDurationTask() {
        }

        @Override
        public void run() {
            try {
                if (ringtone != null && ringtone.isPlaying()) {
                    return;
                }
                // we are done with initial ringtone play loop.
                synchronized (RingManager.class) {
                // The identity check keeps a task that stopIncomingCallRinging has already
                // detached from scheduling replays.
                if (ringtone != null && ringtoneDurationTask == this) {
                    long duration = System.currentTimeMillis() - startTime;
                    if (duration > MIN_POSSIBLE_RINGTONE_DURATION) {
                        repeatRingtoneTask = new RepeatRingtoneTask();
                        Log.d(TAG, "ringtone duration is " + duration + " ms");
                        // and now we will play it repeatedly with pauses
                        timer.scheduleAtFixedRate(repeatRingtoneTask, RINGTONE_PAUSE_MS, RINGTONE_PAUSE_MS + duration);
                    } else {
                        Log.d(TAG, "ringtone duration is " + duration + " ms - IS TOO SMALL");
                    }
                }
                }
                // Polling ends here whether or not replays were scheduled.
                cancel();
            } catch (Throwable t) {
                Log.e(TAG, "ringtone play error:", t);
            }
        }
    }

    static class RepeatRingtoneTask extends TimerTask {
        @Override
        public void run() {
            try {
                Log.d(TAG, "ringtone play (in timer task)");
                // Replays whatever ringtone is current until stopIncomingCallRinging cancels this
                // task.
                ringtone.play();
            } catch (Throwable t) {
                Log.e(TAG, "ringtone play error:", t);
            }
        }
    }

    public static synchronized void stopIncomingCallRinging(boolean uiRenderingDelayed) {
        // Cleared even when no ringtone is playing.
        isPlayingAudioFile = false;
        if (!playingRingtone) {
            return;
        }
        Context ctx = AndroidAdapter.getContext();

        // Nulling the field makes a still-running duration task fail its identity check, so it
        // cannot schedule replays after this stop.
        if (ringtoneDurationTask != null) {
            ringtoneDurationTask.cancel();
            ringtoneDurationTask = null;
        }

        if (repeatRingtoneTask != null) {
            repeatRingtoneTask.cancel();
            repeatRingtoneTask = null;
        }

        ringtone.stop();

        AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        audioManager.setStreamMute(AudioManager.STREAM_MUSIC, true);

        // Music was just muted again: with uiRenderingDelayed it stays muted and the voice call
        // stream is unmuted instead, otherwise restoreMusic unmutes music.
        if (uiRenderingDelayed) {
            // unmute the voice call stream
            audioManager.setStreamMute(AudioManager.STREAM_VOICE_CALL, false);
        } else {
            // unmute music stream back
            restoreMusic();
        }
        playingRingtone = false;
    }

    public static synchronized void startIncomingCallBeeping() {
        if (!isIncomingCallBeeping) {
            isIncomingCallBeeping = true;
            // Looped on the music stream at maximum volume with the speakerphone off, because the
            // voiceCall flag defaults to false here.
            startRingingMP("wait_call.wav", true);
        }
    }

    public static synchronized void stopIncomingCallBeeping() {
        if (isIncomingCallBeeping) {
            isIncomingCallBeeping = false;
            stopRingingMP();
        }
    }

    public static synchronized void startOutgoingCallRinging(String uid) {
        startOutgoingCallRinging(uid, false);
    }

    public static synchronized void startOutgoingCallRinging(String uid, boolean voiceCall) {
        if (!isOutgoingCallBeeping) {
            isOutgoingCallBeeping = true;
            outgoingCallBeepingUid = uid;
            // The voiceCall flag is passed through to choose the stream and the speakerphone
            // setting.
            startRingingMP("ringback.wav", true, voiceCall);
        }
    }

    public static synchronized void stopOutgoingCallRinging(String uid) {
        if (isOutgoingCallBeeping) {
            isOutgoingCallBeeping = false;
            outgoingCallBeepingUid = null;
            stopRingingMP();
        }
    }

    public static void stopMusic() {
        Context context = AndroidAdapter.getContext();
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
        manager.setStreamMute(AudioManager.STREAM_MUSIC, true);
    }

    public static void restoreMusic() {
        Context context = AndroidAdapter.getContext();
        AudioManager manager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        manager.setStreamMute(AudioManager.STREAM_MUSIC, false);
        manager.setStreamMute(AudioManager.STREAM_MUSIC, false);
    }

    public static void startRingingMP(String fileName, boolean looping) {
        startRingingMP(fileName, looping, false, null);
    }

    public static void startRingingMP(String fileName, boolean looping, boolean voiceCall) {
        startRingingMP(fileName, looping, voiceCall, null);
    }

    public static void startRingingMP(String fileName, boolean looping, boolean voiceCall, MediaPlayer.OnCompletionListener completionListener) {
        Context ctx = AndroidAdapter.getContext();

        Log.i(TAG, "Start ringing (3) using media player...");

        final int streamType;
        // A voice call sound keeps that stream's current volume and turns the speakerphone on; any
        // other sound plays on the music stream at its maximum volume with the speakerphone off.
        if (voiceCall) {
            streamType = AudioManager.STREAM_VOICE_CALL;
        } else {
            streamType = AudioManager.STREAM_MUSIC;
        }

        try {
            AudioManager audioManager = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
            getDeviceRingState(ctx);

            int miv = audioManager.getStreamMaxVolume(streamType);
            audioManager.setStreamVolume(streamType, voiceCall ? audioManager.getStreamVolume(streamType) : miv, 0);
            audioManager.setSpeakerphoneOn(voiceCall);

            // Releases any previous player before replacing it; callers pair start and stop
            // through the beeping flags.
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = new MediaPlayer();

            mediaPlayer.reset();
            mediaPlayer.setAudioStreamType(streamType);
            String resPath = fileName;
            // Names without a leading slash are resolved in the app's private files directory, so
            // "ringback.wav" becomes that directory plus /ringback.wav; absolute paths are used as
            // given.
            if (!resPath.startsWith("/")) {
                // file in the app's private files directory
                File f = ctx.getFileStreamPath(fileName);
                resPath = f.getAbsolutePath();
            }

            FileInputStream fis = new FileInputStream(resPath);

            mediaPlayer.setDataSource(fis.getFD());

            mediaPlayer.setLooping(looping);
            // Loading is synchronous: a missing file fails when the stream opens and a bad one at
            // prepare, both before start, and both are handled by the catch below.
            mediaPlayer.prepare();
            Log.d(TAG, "Starting to play ringtone using media player");
            mediaPlayer.start();

            isPlayingAudioFile = true;

            // The default listener clears isPlayingAudioFile when a sound ends; a looping player
            // never reports completion, so looped sounds stay flagged until stopRingingMP.
            if (completionListener == null) {
                completionListener = new MediaPlayer.OnCompletionListener() {

                    @Override
                    public void onCompletion(MediaPlayer player) {
                        isPlayingAudioFile = false;
                    }
                };
            }
            mediaPlayer.setOnCompletionListener(completionListener);

        } catch (Throwable t) {
            // On any failure the player is released and left null while the caller's beeping flag
            // stays set, so the matching stop call is still needed before another start.
            Log.e(TAG, "media player error", t);
            if (mediaPlayer != null) {
                mediaPlayer.release();
            }
            mediaPlayer = null;
        }
    }

    public static synchronized void stopRingingMP() {
        try {
            if (mediaPlayer != null) {
                // Only a player that is still playing is stopped and has its flag and speaker
                // reset; a finished or never-started one is just released.
                if (mediaPlayer.isPlaying()) {
                    Log.d(TAG, "Stopping media player");
                    mediaPlayer.stop();

                    isPlayingAudioFile = false;

                    setSpeaker(false);
                }
                Log.d(TAG, "Releasing media player");
                mediaPlayer.release();
                mediaPlayer = null;
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    /**
     * Turning the speaker on selects the voice call stream and turning it off selects the music
     * stream; either way that stream is set to its maximum volume before the speakerphone is
     * switched.
     */
    public static void setSpeaker(boolean onOff) {
        int streamType;
        if (onOff) {
            streamType = AudioManager.STREAM_VOICE_CALL;
        } else {
            streamType = AudioManager.STREAM_MUSIC;
        }

        try {
            AudioManager audioManager = (AudioManager) AndroidAdapter.getContext().getSystemService(Context.AUDIO_SERVICE);

            int miv = audioManager.getStreamMaxVolume(streamType);
            audioManager.setStreamVolume(streamType, miv, 0);
            audioManager.setSpeakerphoneOn(onOff);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * Start a messageInbound sound that notifies about incoming messages
     */
    public static void startPlayingIncomingMessageSound() {
        Context context = AndroidAdapter.getContext();
        if (!shouldPlay()) // ringer mode is not normal: don't play
        {
            return;
        }
        try {
            // Played once without a beeping flag, so it replaces any waiting or ringback sound
            // held by the shared player.
            startRingingMP("toot_toot.wav", false);
        } catch (Exception e) {
            Log.e(TAG, "Could not play incoming message sound file", e);
        }
    }

    /**
     * Gives the same answer as getDeviceRingState returning RING_ENABLED: true only in normal
     * ringer mode.
     */
    private static boolean shouldPlay() {
        AudioManager audioManager = (AudioManager) AndroidAdapter.getContext().getSystemService(Context.AUDIO_SERVICE);
        int polledRingerMode = audioManager.getRingerMode();
        Log.d(TAG, "Audio manager ringer mode is " + polledRingerMode);
        return polledRingerMode == AudioManager.RINGER_MODE_NORMAL; // sounds on
    }

    /** @param ctx current context */
    public static DeviceRingState getDeviceRingState(Context ctx) {
        // do not play anything on silent
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        switch (am.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                return DeviceRingState.RING_DISABLED;
            case AudioManager.RINGER_MODE_VIBRATE:
                return DeviceRingState.RING_DISABLED;
            case AudioManager.RINGER_MODE_NORMAL:
                return DeviceRingState.RING_ENABLED;
            default:
                return DeviceRingState.RING_DISABLED;
        }
    }

    /** @param ctx current context */
    public static DeviceVibrateState getDeviceVibrateState(Context ctx) {
        AudioManager am = (AudioManager) ctx.getSystemService(Context.AUDIO_SERVICE);
        switch (am.getRingerMode()) {
            case AudioManager.RINGER_MODE_SILENT:
                return DeviceVibrateState.VIBRATE_DISABLED;
            case AudioManager.RINGER_MODE_VIBRATE:
                return DeviceVibrateState.VIBRATE_ENABLED;
            // In normal mode vibration follows the vibrate-when-ringing setting, which must equal
            // exactly 1; if that setting is absent, shouldVibrate for the ringer decides, and
            // otherwise -1 leaves vibration disabled.
            case AudioManager.RINGER_MODE_NORMAL:
                // if vibrate on ring enabled
                int vibrateOnRings = -1;
                try {
                    vibrateOnRings = Settings.System.getInt(ctx.getContentResolver(), Settings.System.VIBRATE_WHEN_RINGING);
                } catch (Settings.SettingNotFoundException e) {
                    Log.d("BBB", "oops: " + e.getMessage());
                    if (am.shouldVibrate(AudioManager.VIBRATE_TYPE_RINGER)) {
                        vibrateOnRings = 1;
                    }
                }
                if (vibrateOnRings == 1) {
                    return DeviceVibrateState.VIBRATE_ENABLED;
                } else {
                    return DeviceVibrateState.VIBRATE_DISABLED;
                }
            default:
                return DeviceVibrateState.VIBRATE_DISABLED;
        }
    }

    public enum DeviceRingState {
        RING_ENABLED, RING_DISABLED
    }

    public enum DeviceVibrateState {
        VIBRATE_ENABLED, VIBRATE_DISABLED
    }

    /**
     * Reflects only the outgoing ringback flag, not the incoming ringtone.
     */
    public static boolean isRinging() {
        return RingManager.isOutgoingCallBeeping;
    }

    public static boolean isPlayingAudioFile() {
        return RingManager.isPlayingAudioFile;
    }

    /**
     * Lets callers override the flag that the start and stop methods and the completion listener
     * maintain.
     */
    public static void setPlayAoudioFileState(boolean playing) {
        RingManager.isPlayingAudioFile = playing;
    }
}
