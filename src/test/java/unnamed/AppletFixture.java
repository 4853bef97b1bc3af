/*
 * Starts hm20master in an AppletHost window and gives tests what they need around it. They can
 * wait for the master's tracks and its players' fields to reach a state, capture the pixels the
 * applet shows, and build media streams to load. A test creates a fixture with a document base and
 * parameter pairs, then waits through player or waitFor rather than reading at once. It must call
 * close so the host stops and destroys the applet and disposes its window. Stream writes a header
 * and track table, then frames; framesOf copies the frames of a one-track sample onto another
 * track id.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import applethost.AppletHost;
import java.awt.GraphicsEnvironment;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.Robot;
import java.awt.image.BufferedImage;
import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.nio.file.Files;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.function.BooleanSupplier;

/**
 * Runs hm20master in the applet host on the display (tests run under Xvfb), with the sample
 * streams of src/main/resources/unnamed as documents.
 */
class AppletFixture {

    final hm20master master = new hm20master();
    final AppletHost host;

    /**
     * Parameters come as alternating names and values, and an odd count makes parameters[i + 1]
     * throw. Width and height are put after them, so a caller's own size is always replaced by 480
     * by 240, whose centre is the 240,120 the mouse tests press at.
     */
    AppletFixture(URL documentBase, String... parameters) {
        // A Frame cannot be made in a headless AWT, so this fails early with a message instead of
        // a HeadlessException from the host.
        assertFalse("the applet tests need a display: run them under xvfb-run", GraphicsEnvironment.isHeadless());
        Map<String, String> map = new HashMap<>();
        for (int i = 0; i < parameters.length; i += 2) {
            map.put(parameters[i], parameters[i + 1]);
        }
        map.put("width", "480");
        map.put("height", "240");
        host = new AppletHost(master, map, documentBase);
        // open runs init and start, so the master may still be loading when this returns; tests
        // wait on its state instead of reading it at once.
        host.open();
    }

    /** The folder of the sample streams. */
    static URL samples() throws IOException {
        // Resolving "." against the URL of pan.mvr gives the folder that holds it, so
        // .../unnamed/pan.mvr becomes .../unnamed/, and a File parameter can then name any sample
        // there.
        return new URL(hm20master.class.getResource("/unnamed/pan.mvr"), ".");
    }

    static byte[] sample(String name) throws IOException {
        // A missing resource gives a null stream, and so a NullPointerException at readAllBytes.
        try (InputStream in = hm20master.class.getResourceAsStream("/unnamed/" + name)) {
            return in.readAllBytes();
        }
    }

    /** Writes a stream to a new folder and gives the folder, as a document base. */
    static URL folderWith(String name, byte[] stream) throws IOException {
        // Each call makes a fresh folder, so two tests that both write bad.mvr never share a file.
        // The folder is registered for deletion before the file, and deleteOnExit deletes in
        // reverse order of registration. So the file goes first and the folder is empty by its
        // turn.
        File dir = Files.createTempDirectory("mvr").toFile();
        dir.deleteOnExit();
        File file = new File(dir, name);
        file.deleteOnExit();
        Files.write(file.toPath(), stream);
        return dir.toURI().toURL();
    }

    hm20player player(int track) {
        // Waits up to the 15 seconds of waitFor for the master to register the track; a player of
        // another class then fails with a ClassCastException.
        waitFor("track " + track, () -> master.tracks.get((byte) track) != null);
        return (hm20player) master.tracks.get((byte) track);
    }

    /**
     * Polls every 20 ms and fails the test once the condition is still false 15 seconds after the
     * call; a condition that is already true returns at once.
     */
    static void waitFor(String what, BooleanSupplier condition) {
        long end = System.currentTimeMillis() + 15000;
        while (!condition.getAsBoolean()) {
            assertTrue("timed out waiting for " + what, System.currentTimeMillis() < end);
            sleep(20);
        }
    }

    static void sleep(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    /** What the screen shows of the applet. */
    BufferedImage screen() throws Exception {
        // Waits before capturing so repaints already queued can reach the screen. Robot copies the
        // display itself, so anything lying over the applet's area would show in the capture.
        sleep(200);
        Point at = master.getLocationOnScreen();
        return new Robot().createScreenCapture(new Rectangle(at.x, at.y, master.getWidth(), master.getHeight()));
    }

    /**
     * Counts distinct colours on a grid of every fourth pixel each way: a 480 by 240 capture gives
     * 120 × 60 = 7200 samples, and a blank applet counts 1.
     */
    static int colours(BufferedImage image) {
        Set<Integer> seen = new HashSet<>();
        for (int y = 0; y < image.getHeight(); y += 4) {
            for (int x = 0; x < image.getWidth(); x += 4) {
                seen.add(image.getRGB(x, y));
            }
        }
        return seen.size();
    }

    /**
     * A second call does nothing, since the host closes only while active.
     */
    void close() {
        host.close();
    }

    /** Writer of the media stream layout that hm20master reads. */
    static class Stream {
        /**
         * out writes into bytes, so toBytes gives everything written so far; DataOutputStream
         * writes numbers big-endian.
         */
        final ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        final DataOutputStream out = new DataOutputStream(bytes);

        /** Tracks as {id, sub type, flags, name}. */
        Stream(Object[]... tracks) throws IOException {
            // Header: the letters MVR and 1, then a two-byte track count. Each track is its id,
            // sub type and flags as single bytes, then its name as a two-byte length and modified
            // UTF-8.
            out.write(new byte[] {'M', 'V', 'R', 1});
            out.writeShort(tracks.length);
            for (Object[] t : tracks) {
                out.writeByte((Integer) t[0]);
                out.writeByte((Integer) t[1]);
                out.writeByte((Integer) t[2]);
                out.writeUTF((String) t[3]);
            }
        }

        Stream frame(int track, int type, int count, byte[] data) throws IOException {
            // Frame: track byte, a four-byte field always written as 0, type byte, two-byte count,
            // four-byte data length, then the data; a five-byte frame takes 1 + 4 + 1 + 2 + 4 + 5
            // = 17 bytes.
            out.writeByte(track);
            out.writeInt(0);
            out.writeByte(type);
            out.writeShort(count);
            out.writeInt(data.length);
            out.write(data);
            return this;
        }

        /** Copies the frames of a sample stream that has one track, for the given track. */
        Stream framesOf(byte[] sample, int track) throws IOException {
            java.io.DataInputStream in = new java.io.DataInputStream(new java.io.ByteArrayInputStream(sample));
            // The 9 bytes are the magic and version, the track count, and the lone track's id, sub
            // type and flags; readUTF then takes its name. This holds only for a sample with
            // exactly one track.
            in.skipBytes(9);
            in.readUTF();
            // read takes each frame's track byte, which is replaced by the given track, and -1 at
            // the end of the stream ends the loop. The zero field is read and written again as 0,
            // while type, count and data go over unchanged.
            while (in.read() >= 0) {
                in.readInt();
                int type = in.readByte();
                int count = in.readShort();
                byte[] data = new byte[in.readInt()];
                in.readFully(data);
                frame(track, type, count, data);
            }
            return this;
        }

        byte[] toBytes() {
            return bytes.toByteArray();
        }
    }
}
