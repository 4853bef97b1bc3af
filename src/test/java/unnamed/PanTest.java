/*
 * Opens pan.mvr before each test, waits until the panorama has replaced its logo, and closes the
 * applet after. Mouse and key events go straight to the player through dispatchEvent, so no real
 * pointer or keyboard focus is needed. send, key and same are also used by SlideShowTest and
 * SphereViewTest.
 */
package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.awt.Component;
import java.awt.event.InputEvent;
import java.awt.event.KeyEvent;
import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;

/** The cylindrical panorama of pan.mvr, shown by hm20pan in the applet. */
public class PanTest {

    private AppletFixture applet;
    private hm20pan pan;

    @Before
    public void open() throws Exception {
        applet = new AppletFixture(AppletFixture.samples(), "File", "pan.mvr");
        pan = (hm20pan) applet.player(1);
        AppletFixture.waitFor("the first view", () -> !pan.bLogoPresent);
    }

    @After
    public void close() {
        applet.close();
    }

    @Test
    public void showsThePanorama() throws Exception {
        // 720 source pixels over 360 degrees is 2 pixels a degree.
        assertEquals(720, pan.widthSource);
        assertEquals(360.0, pan.fMaxAzimuth, 0);
        BufferedImage screen = applet.screen();
        assertTrue("a picture, not a blank applet", AppletFixture.colours(screen) >= 4);
    }

    @Test
    public void draggingTheMouseTurnsTheView() throws Exception {
        BufferedImage before = applet.screen();
        send(pan, MouseEvent.MOUSE_PRESSED, 240, 120);
        // The pointer stays 100 pixels right of the press for 600 ms before release. Allowing
        // anything from 5 to 180 degrees keeps the check free of the exact turn speed.
        send(pan, MouseEvent.MOUSE_DRAGGED, 340, 120);
        AppletFixture.sleep(600);
        send(pan, MouseEvent.MOUSE_RELEASED, 340, 120);
        AppletFixture.sleep(200);
        assertTrue("turned right: " + pan.fAzimuth, pan.fAzimuth > 5 && pan.fAzimuth < 180);
        assertFalse(same(before, applet.screen()));
    }

    @Test
    public void keysPlayAndStopTheTurn() {
        // Arrow and Home keys have no character, so they carry CHAR_UNDEFINED; the space is sent
        // with ' '.
        key(pan, KeyEvent.VK_RIGHT, KeyEvent.CHAR_UNDEFINED);
        AppletFixture.sleep(700);
        double turned = pan.fAzimuth;
        assertTrue("turning right: " + turned, turned > 2 && turned < 180);

        key(pan, KeyEvent.VK_SPACE, ' ');
        AppletFixture.sleep(300);
        double stopped = pan.fAzimuth;
        // Two reads 400 ms apart must match, which a turn that had only slowed would not.
        AppletFixture.sleep(400);
        assertEquals(stopped, pan.fAzimuth, 0);

        key(pan, KeyEvent.VK_HOME, KeyEvent.CHAR_UNDEFINED);
        AppletFixture.sleep(300);
        assertEquals(0, pan.fAzimuth, 0);
        assertNotNull(pan.windowImage);
    }

    static void send(Component c, int id, int x, int y) {
        // Press and drag carry the button-1 down mask, as a real drag does; the release carries
        // none, since the button is up by then.
        int modifiers = id == MouseEvent.MOUSE_RELEASED ? 0 : InputEvent.BUTTON1_DOWN_MASK;
        c.dispatchEvent(new MouseEvent(c, id, System.currentTimeMillis(), modifiers, x, y, 1, false, MouseEvent.BUTTON1));
    }

    /**
     * Only pressed and released are sent, with no KEY_TYPED between them, so only handlers of
     * those two events see the key.
     */
    static void key(Component c, int code, char ch) {
        c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_PRESSED, System.currentTimeMillis(), 0, code, ch));
        c.dispatchEvent(new KeyEvent(c, KeyEvent.KEY_RELEASED, System.currentTimeMillis(), 0, code, ch));
    }

    /**
     * Compares over a's size; b must be at least as large, or getRGB throws.
     */
    static boolean same(BufferedImage a, BufferedImage b) {
        for (int y = 0; y < a.getHeight(); y++) {
            for (int x = 0; x < a.getWidth(); x++) {
                if (a.getRGB(x, y) != b.getRGB(x, y)) {
                    return false;
                }
            }
        }
        return true;
    }
}
