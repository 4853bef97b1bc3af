package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import java.awt.event.MouseEvent;
import java.awt.image.BufferedImage;
import org.junit.Test;

/** The three slides of slides.mvr, shown in a loop by hm20slide. */
public class SlideShowTest {

    @Test
    public void theSlideShowAdvances() throws Exception {
        AppletFixture applet = new AppletFixture(AppletFixture.samples(), "File", "slides.mvr");
        try {
            hm20slide slides = (hm20slide) applet.player(1);
            AppletFixture.waitFor("the first slide", () -> slides.icFrameNumPainted == 0);
            assertEquals(3, slides.icNumImages);
            BufferedImage first = applet.screen();
            AppletFixture.waitFor("the second slide", () -> slides.icFrameNumPainted == 1 && slides.dcEffectTime == 1.0);
            assertFalse(PanTest.same(first, applet.screen()));
            AppletFixture.waitFor("the third slide", () -> slides.icFrameNum == 2);
            AppletFixture.waitFor("the first slide again", () -> slides.icFrameNum == 0);
        } finally {
            applet.close();
        }
    }

    @Test
    public void aClickRestartsAPlayOnceShowThatStoppedAtTheEnd() throws Exception {
        AppletFixture applet = new AppletFixture(AppletFixture.samples(), "File", "slides.mvr");
        try {
            hm20slide slides = (hm20slide) applet.player(1);
            AppletFixture.waitFor("all slides", () -> slides.bcEndOfData);
            slides.icAnimBehavior = 1;
            AppletFixture.waitFor("a stop on the last slide", () -> slides.bcAnimPaused && slides.icFrameNum == 2);
            PanTest.send(slides, MouseEvent.MOUSE_PRESSED, 240, 120);
            PanTest.send(slides, MouseEvent.MOUSE_RELEASED, 240, 120);
            AppletFixture.waitFor("the first slide again", () -> slides.icFrameNum == 0);
        } finally {
            applet.close();
        }
    }
}
