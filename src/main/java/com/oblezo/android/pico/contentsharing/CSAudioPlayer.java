/*
 * Plays one audio item with MediaPlayer, keeps a SeekBar in step with it and reports progress
 * through AudioPlayerCallBack. The Uri constructor prepares the player synchronously. The
 * no-argument constructor with setPlayer and setCallBack instead takes an existing player.
 * startPlaying toggles play and pause and starts a MediaObserver thread that calls onUpdate every
 * 100 ms until completion or stopPlaying stops it. Most player calls swallow any Throwable, so
 * failures show only as missing effects.
 */
package com.oblezo.android.pico.contentsharing;

import android.content.Context;
import android.media.MediaPlayer;
import android.net.Uri;
import android.util.Log;
import android.widget.SeekBar;

import java.io.IOException;
import java.util.concurrent.atomic.AtomicBoolean;

public class CSAudioPlayer {

    private static final String TAG = "CSAudioPlayer";

    private static final int UPDATE_SEEKBAR_INTERVAL = 100;

    private MediaPlayer mediaPlayer;
    private AudioPlayerCallBack callBack;
    /**
     * Identifies the played item to callers; stopPlaying sets it to -1.
     */
    private long messageId;

    private MediaObserver observer;

    private SeekBar.OnSeekBarChangeListener seekBarChangeListener = new SeekBar.OnSeekBarChangeListener() {

        // Last position reported by the bar. The player seeks there only when the touch ends,
        // while onSeekUpdate is forwarded for every change, including changes set in code.
        int progress;

        @Override
        public void onStopTrackingTouch(SeekBar seekBar) {
            try {
                mediaPlayer.seekTo(progress);
            } catch (Throwable e){}
        }

        @Override
        public void onStartTrackingTouch(SeekBar seekBar) {
        }

        @Override
        public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
            this.progress = progress;
            callBack.onSeekUpdate(progress);
        }
    };

    public interface AudioPlayerCallBack {
        void onUpdate(MediaPlayer mediaPlayer);

        void onSeekUpdate(int progress);

        void onCompletion();
    }

    public void setPlayer(MediaPlayer mediaPlayer) {
        this.mediaPlayer = mediaPlayer;
        // This completion listener only stops the observer and does not call onCompletion, unlike
        // the one the Uri constructor installs.
        this.mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            @Override
            public void onCompletion(MediaPlayer mp) {
                if (observer != null) {
                    observer.stop();
                }
            }
        });
    }

    public void setCallBack(AudioPlayerCallBack callBack) {
        this.callBack = callBack;
    }

    public CSAudioPlayer() {
    }

    public CSAudioPlayer(Context context, Uri uri, long messageId, final AudioPlayerCallBack callBack) {
        this.callBack = callBack;
        this.messageId = messageId;

        mediaPlayer = new MediaPlayer();
        try {
            mediaPlayer.setDataSource(context, uri);
            mediaPlayer.prepare();
            mediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mp) {
                    if (observer != null) {
                        observer.stop();
                    }
                    if (callBack != null) {
                        callBack.onCompletion();
                    }
                }
            });
        } catch (IOException e) {
            Log.e(TAG, "prepare() failed");
        }
    }

    public long getMessageId() {
        return messageId;
    }

    public void setSeekBar(SeekBar seekBar) {
        try {
            // Max is the duration in milliseconds, so bar progress maps directly to seekTo
            // positions; the player must already be prepared.
            seekBar.setMax(mediaPlayer.getDuration());
            seekBar.setProgress(0);
            seekBar.setOnSeekBarChangeListener(seekBarChangeListener);
        } catch (Throwable e){}
    }


    public void startPlaying() {
        try {
            if (isPlaying()) {
                mediaPlayer.pause();
            } else {
                mediaPlayer.start();
            }
            // The previous observer is stopped before a new one starts, so only one polling thread
            // runs; pausing also starts a new observer that polls until stopped.
            if (observer != null) {
                observer.stop();
            }

            observer = new MediaObserver();
            new Thread(observer).start();
        } catch (Throwable e){}
    }

    public void stopPlaying() {
        try {
            if (observer != null) {
                observer.stop();
            }
            messageId = -1;

            // After release the player cannot be reused, and a new one must be given through
            // setPlayer; any error here is ignored.
            mediaPlayer.stop();
            mediaPlayer.release();
            mediaPlayer.setOnCompletionListener(null);
        } catch (Throwable e) {}
    }

    public boolean isPlaying() {
        try {
            return mediaPlayer.isPlaying();
        } catch(Throwable e) {
        }
        return false;
    }

    public boolean isReady() {
        return mediaPlayer != null;
    }

    public void seekTo(int progress) {
        mediaPlayer.seekTo(progress);
    }

    public int getDuration() {
        return mediaPlayer.getDuration();
    }

    public void goToStart() {
        mediaPlayer.pause();
        mediaPlayer.seekTo(0);
    }

    private class MediaObserver implements Runnable {

        /**
         * AtomicBoolean makes a stop request from another thread visible to the polling loop.
         */
        private AtomicBoolean stop = new AtomicBoolean(false);

        public void stop() {
            stop.set(true);

        }

        @Override
        public void run() {
            while (!stop.get()) {
                // onUpdate runs on this background thread, not on the thread that called
                // startPlaying.
                callBack.onUpdate(mediaPlayer);
                try {
                    Thread.sleep(UPDATE_SEEKBAR_INTERVAL);
                } catch (InterruptedException e) {
                }
            }
        }
    }
}
