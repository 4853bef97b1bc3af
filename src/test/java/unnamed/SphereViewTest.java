package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import org.junit.Test;

/** The spherical image of sphere.mvr, shown by hm20ipix through PanoramaView. */
public class SphereViewTest {

    @Test
    public void keysAndMouseTurnTheView() throws Exception {
        AppletFixture applet = new AppletFixture(AppletFixture.samples(), "File", "sphere.mvr");
        try {
            PanoramaView view = ((hm20ipix) applet.player(1)).viewer;
            AppletFixture.waitFor("the image", () -> view.active);
            assertEquals(2, view.panorama.length);
            BufferedImage first = applet.screen();
            assertTrue(AppletFixture.colours(first) >= 4);

            PanTest.key(view, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED);
            float afterKey = view.viewAngles[0];
            assertTrue("turned right: " + afterKey, afterKey > 0);
            assertFalse(PanTest.same(first, applet.screen()));

            // Held down with the pointer below the press point, the view turns down.
            PanTest.send(view, MouseEvent.MOUSE_PRESSED, 240, 120);
            PanTest.send(view, MouseEvent.MOUSE_DRAGGED, 240, 200);
            AppletFixture.waitFor("the view to tilt down", () -> view.viewAngles[1] < 0);
            PanTest.send(view, MouseEvent.MOUSE_RELEASED, 240, 200);
            assertEquals(afterKey, view.viewAngles[0], 1e-6);
            assertTrue("tilted down: " + view.viewAngles[1], view.viewAngles[1] < 0);
        } finally {
            applet.close();
        }
    }

    @Test
    public void theMouseTurnsTheViewAgainAfterAStopAndStart() throws Exception {
        AppletFixture applet = new AppletFixture(AppletFixture.samples(), "File", "sphere.mvr");
        try {
            PanoramaView view = ((hm20ipix) applet.player(1)).viewer;
            AppletFixture.waitFor("the image", () -> view.active);
            applet.master.stop();
            applet.master.start();
            PanTest.send(view, MouseEvent.MOUSE_PRESSED, 240, 120);
            PanTest.send(view, MouseEvent.MOUSE_DRAGGED, 240, 200);
            AppletFixture.waitFor("the view to tilt down", () -> view.viewAngles[1] < 0);
            PanTest.send(view, MouseEvent.MOUSE_RELEASED, 240, 200);
            assertTrue("tilted down: " + view.viewAngles[1], view.viewAngles[1] < 0);
        } finally {
            applet.close();
        }
    }

    @Test
    public void unreadableImageShowsTheErrorAndLetsTheStreamGoOn() throws Exception {
        byte[] bad = {0, 0, 0, 0, 0, 1, 0, 0, 0, 4, 'n', 'o', 'n', 'e'};
        byte[] stream = new AppletFixture.Stream(new Object[] {1, 1, 1, "ipix"}, new Object[] {2, 0, 1, "pan"})
                .frame(1, 0, 0, bad)
                .framesOf(AppletFixture.sample("pan.mvr"), 2).toBytes();
        AppletFixture applet = new AppletFixture(AppletFixture.folderWith("bad.mvr", stream), "File", "bad.mvr");
        try {
            PanoramaView view = ((hm20ipix) applet.player(1)).viewer;
            hm20pan next = (hm20pan) applet.player(2);
            AppletFixture.waitFor("the next track", () -> next.windowImage != null);
            assertEquals(-1, view.status);
            assertEquals(-1, view.loader.state);
            assertEquals("The image could not be loaded", view.getStatus());
        } finally {
            applet.close();
        }
    }
}
