// Stand-in for sun.audio.AudioStream, removed from the JDK: reads a sound file (AU, WAV or AIFF,
// through javax.sound.sampled) and gives its samples with getData(). Members that hm20action uses
// only.
package sun.audio;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;

import javax.sound.sampled.AudioInputStream;
import javax.sound.sampled.AudioSystem;
import javax.sound.sampled.UnsupportedAudioFileException;

public class AudioStream extends FilterInputStream {

    private final AudioInputStream audio;

    public AudioStream(InputStream in) throws IOException {
        super(in);
        try {
            audio = AudioSystem.getAudioInputStream(in.markSupported() ? in : new BufferedInputStream(in));
        } catch (UnsupportedAudioFileException e) {
            throw new IOException("not a sound file", e);
        }
        this.in = audio;
    }

    /**
     * Reads the sound to its end whatever its length, while the JDK class threw IOException for a
     * sound of 1 MB or more.
     */
    public AudioData getData() throws IOException {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        byte[] buffer = new byte[4096];
        for (int n; (n = audio.read(buffer)) > 0; ) {
            out.write(buffer, 0, n);
        }
        return new AudioData(audio.getFormat(), out.toByteArray());
    }
}
