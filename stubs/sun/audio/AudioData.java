// Stand-in for sun.audio.AudioData, removed from the JDK: a whole sound in memory, its samples
// and their format. Members that hm20action uses only.
package sun.audio;

import javax.sound.sampled.AudioFormat;

public class AudioData {

    final AudioFormat format;
    final byte[] buffer;

    AudioData(AudioFormat format, byte[] buffer) {
        this.format = format;
        this.buffer = buffer;
    }
}
