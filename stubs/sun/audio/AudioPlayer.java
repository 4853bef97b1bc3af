// Stand-in for sun.audio.AudioPlayer, removed from the JDK: plays streams through
// javax.sound.sampled, each on its own line and thread until it ends or is stopped. A stream of
// an AudioDataStream plays in its sound's format; any other stream is taken as 8000 Hz mono
// u-law bytes, as the old player did. When no line can be had, the stream is not read. Members
// that hm20action and hm20gsmtask use only.
package sun.audio;

import java.io.IOException;
import java.io.InputStream;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import javax.sound.sampled.AudioFormat;
import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.SourceDataLine;

public class AudioPlayer {

    public static final AudioPlayer player = new AudioPlayer();

    private static final AudioFormat ULAW = new AudioFormat(AudioFormat.Encoding.ULAW, 8000f, 8, 1, 1, 8000f, false);

    private final Map<InputStream, Thread> playing = new ConcurrentHashMap<>();

    private AudioPlayer() {
    }

    public synchronized void start(final InputStream in) {
        if (in == null || playing.containsKey(in)) {
            return;
        }
        Thread thread = new Thread("audio player") {
            @Override
            public void run() {
                try {
                    play(in, this);
                } finally {
                    playing.remove(in, this);
                }
            }
        };
        thread.setDaemon(true);
        playing.put(in, thread);
        thread.start();
    }

    public synchronized void stop(InputStream in) {
        if (in != null) {
            playing.remove(in);
        }
    }

    private void play(InputStream in, Thread self) {
        AudioFormat format = in instanceof AudioDataStream ? ((AudioDataStream) in).data.format : ULAW;
        AudioInputStream audio = new AudioInputStream(in, format, AudioSystem.NOT_SPECIFIED);
        if (format.getEncoding() != AudioFormat.Encoding.PCM_SIGNED
                && format.getEncoding() != AudioFormat.Encoding.PCM_UNSIGNED) {
            AudioFormat pcm = new AudioFormat(format.getSampleRate(), 16, format.getChannels(), true, false);
            audio = AudioSystem.getAudioInputStream(pcm, audio);
        }
        SourceDataLine line;
        try {
            line = AudioSystem.getSourceDataLine(audio.getFormat());
            line.open(audio.getFormat());
        } catch (Exception e) {
            return;
        }
        line.start();
        try {
            int frame = audio.getFormat().getFrameSize();
            byte[] buffer = new byte[Math.max(frame, 1024 / frame * frame)];
            for (int n; playing.get(in) == self && (n = audio.read(buffer)) > 0; ) {
                line.write(buffer, 0, n - n % frame);
            }
            if (playing.get(in) == self) {
                line.drain();
            }
        } catch (IOException e) {
            // The stream ended with an error: stop playing it.
        } finally {
            line.stop();
            line.close();
        }
    }
}
