/*
 * Loads hand-built streams that hold a frame the master cannot use, and checks that it passes over
 * the frame and still reaches the pan.mvr frames copied after it on another track. The bad frames
 * are for a player class that does not exist, for a track id missing from the table, for a player
 * that fails, and images that cannot be decoded. The last test serves a never-ending stream over
 * local HTTP and checks that closing the applet is quick and ends the players.
 */
package unnamed;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.sun.net.httpserver.HttpServer;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import org.junit.Test;

/** hm20master hands each frame to its track's player and keeps the stream on frame bounds. */
public class MasterStreamTest {

    @Test
    public void framesOfUnknownTracksAndFailingPlayersAreSkipped() throws Exception {
        // Track 2 names no player class and track 9 is not in the table. Their frames can only be
        // passed over by their length fields, and the pan frames after them load only if that
        // lands on the next frame start.
        byte[] stream = new AppletFixture.Stream(new Object[] {1, 0, 1, "pan"},
                new Object[] {2, 0, 0, "nosuchplayer"}, new Object[] {3, 0, 2, "action"})
                .frame(2, 0, 0, new byte[] {1, 2, 3, 4, 5})
                .frame(9, 0, 0, new byte[] {6, 7})
                // a range table of five entries in three bytes: the action player fails on it
                .frame(3, 4, 5, new byte[] {2, 2, 0})
                .framesOf(AppletFixture.sample("pan.mvr"), 1).toBytes();
        AppletFixture applet = new AppletFixture(AppletFixture.folderWith("mixed.mvr", stream), "File", "mixed.mvr");
        try {
            hm20pan pan = (hm20pan) applet.player(1);
            AppletFixture.waitFor("the panorama", () -> !pan.bLogoPresent);
            assertFalse(pan.windowImage == null);
            // No player is kept for the track whose player class could not be made.
            assertNull(applet.master.tracks.get((byte) 2));
            // The action track's player is the master's action handler, and the frame it failed on
            // leaves it registered.
            assertSame(applet.master.tracks.get((byte) 3), applet.master.actionHandler);
        } finally {
            applet.close();
        }
    }

    @Test
    public void unreadableImagesOfAnimationsAndSlidesLetTheStreamGoOn() throws Exception {
        byte[] image = "no image at all!".getBytes("US-ASCII");
        // The animator frame is a zero int, the image length and the image; the slide frame is 26
        // zero bytes, the length and the image. Neither image decodes.
        ByteBuffer animation = ByteBuffer.allocate(8 + image.length).putInt(0).putInt(image.length).put(image);
        ByteBuffer slide = ByteBuffer.allocate(30 + image.length).put(new byte[26]).putInt(image.length).put(image);
        byte[] stream = new AppletFixture.Stream(new Object[] {1, 0, 1, "animator"},
                new Object[] {2, 0, 1, "slide"}, new Object[] {3, 0, 1, "pan"})
                .frame(1, 0, 0, animation.array())
                .frame(2, 0, 0, slide.array())
                .framesOf(AppletFixture.sample("pan.mvr"), 3).toBytes();
        AppletFixture applet = new AppletFixture(AppletFixture.folderWith("bad.mvr", stream), "File", "bad.mvr");
        try {
            hm20pan pan = (hm20pan) applet.player(3);
            // The pan on the last track showing a view proves the two failures did not stop the
            // read.
            AppletFixture.waitFor("the panorama", () -> pan.windowImage != null);
        } finally {
            applet.close();
        }
    }

    @Test
    public void closingWhileTheStreamStillLoadsEndsThePlayers() throws Exception {
        // Header and track table only: the pan track is declared but no frame follows.
        byte[] start = new AppletFixture.Stream(new Object[] {1, 0, 1, "pan"}).toBytes();
        CountDownLatch release = new CountDownLatch(1);
        HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // A length of 0 makes HttpServer send a chunked response, so the client sees a body
            // with no end until exchange.close.
            exchange.sendResponseHeaders(200, 0);
            OutputStream out = exchange.getResponseBody();
            out.write(start);
            out.flush();
            try {
                // Keeps the connection open for up to 20 seconds so the applet is still reading
                // when close is called; the finally block releases it sooner.
                release.await(20, TimeUnit.SECONDS);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
            }
            exchange.close();
        });
        server.start();
        URL base = new URL("http://127.0.0.1:" + server.getAddress().getPort() + "/");
        AppletFixture applet = new AppletFixture(base, "File", "slow.mvr");
        try {
            hm20pan pan = (hm20pan) applet.player(1);
            long begin = System.currentTimeMillis();
            applet.close();
            // close must return within 5 seconds though the read is still blocked, and must leave
            // the pan marked at the end of its data with no player left.
            assertTrue("closed in time", System.currentTimeMillis() - begin < 5000);
            assertTrue(pan.bcEndOfData);
            assertTrue(applet.master.players.isEmpty());
        } finally {
            // Releasing the handler first lets its thread finish the exchange, so stop(0) has
            // nothing to wait on.
            release.countDown();
            server.stop(0);
        }
    }
}
