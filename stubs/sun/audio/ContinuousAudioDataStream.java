// Stand-in for sun.audio.ContinuousAudioDataStream, removed from the JDK: plays a sound held in
// memory over and over until the player stops it. Members that hm20action uses only.
package sun.audio;

public class ContinuousAudioDataStream extends AudioDataStream {

    public ContinuousAudioDataStream(AudioData data) {
        super(data);
    }

    @Override
    public synchronized int read() {
        if (count > 0 && pos >= count) {
            pos = 0;
        }
        return super.read();
    }

    @Override
    public synchronized int read(byte[] b, int off, int len) {
        if (count > 0 && pos >= count) {
            pos = 0;
        }
        return super.read(b, off, len);
    }
}
