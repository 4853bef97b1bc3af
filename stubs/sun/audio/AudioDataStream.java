// Stand-in for sun.audio.AudioDataStream, removed from the JDK: plays a sound held in memory
// once. Members that hm20action uses only.
package sun.audio;

import java.io.ByteArrayInputStream;

public class AudioDataStream extends ByteArrayInputStream {

    final AudioData data;

    public AudioDataStream(AudioData data) {
        super(data.buffer);
        this.data = data;
    }
}
