/*
 * Displays a cylindrical panorama inside a media player. Media frames supply hints, geometry and
 * an encoded image; the decoded pixels are pulled into chunked int arrays through the
 * ImageConsumer callbacks. Each view is projected into an int buffer that this same object serves
 * as the ImageProducer of the window image. A background thread waits for end of data, loads the
 * source, then repeatedly calls advanceFrame, fed by velocities or drag distances from the mouse
 * handlers. Hotlinks are found by sending pointer positions, scaled to 0..9999, to the master's
 * media handler; the matched outline is projected back into window lines for drawing.
 */
package unnamed;

import java.awt.Color;
import java.awt.Container;
import java.awt.Event;
import java.awt.Frame;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.util.Hashtable;
import java.util.Vector;

/**
 * Acts both as an ImageConsumer, receiving the decoded source pixels, and as the ImageProducer of
 * the projected view. Its own monitor guards the consumer field, the production wait and hover
 * handling.
 */
public class hm20pan extends hm20player
        implements Runnable, ImageProducer, ImageConsumer {
    /**
     * The internal state of the thread: 0 = killed, 1 = idle, 2 = animating.
     */
    public byte bycThreadState = 1;
    /**
     * Mouse state and render statistics
     */
    public int mouseDown;
    /**
     * lastTime is the stamp of the previous frame, used for the time slice in updateFrame;
     * logoTime is set once after loading. velDur, velRendered, imagesRendered and totalTime count
     * velocity-mode time and renders, and start zeroes them.
     */
    public long lastTime, logoTime, velDur, totalTime;
    public int velRendered, imagesRendered;
    public long velStart;
    /**
     * Stays true until the first frame after windowImage exists; until then the mouse handlers
     * return at once and update draws nothing.
     */
    public boolean bLogoPresent = true;
    /**
     * Viewer parameters; most of them can be overridden by the hint frames of the media.
     */
    //Multiply dragged mouse position by dragging factor
    //before adjusting viewing angle
    public final double fRateFactor = 0.001;
    /**
     * panFactorY scales and inverts the elevation velocity derived from a vertical velocity-mode
     * drag.
     */
    public final double panFactorX = 0.5, panFactorY = -0.25, panFactorZ = 0.01;
    public final double fPI = Math.PI;
    public double fInitFOV = 60.0;
    /**
     * Velocities are multiplied by the field of view and the frame time in advanceFrame, so 0.2
     * with a 60 degree view turns 12 degrees per second.
     */
    public double fInitAzVel = 0.2, fInitZmVel = 1.0, fInitElVel;
    /**
     * fZoomVel is a per-second factor on the field of view; fyMinPan is the elevation velocity
     * used while playing.
     */
    public double fPlayVel = 0.2, fZoomVel = 1.3, fyMinPan;
    public double fxMousePan = 1.0, fyMousePan = 1.0, fMouseZoom = 1.0;
    /**
     * Field-of-view limits in degrees enforced by setFovAngle; hint type 1 replaces them.
     */
    public double fMinFOV = 20, fMaxFOV = 70;
    /**
     * Caps for the azimuth and elevation velocities and for the zoom factor, which a velocity-mode
     * drag keeps between 1/fMaxZoom and fMaxZoom.
     */
    public double fxMaxVel = 10, fyMaxVel = 10, fMaxZoom = 10;
    /**
     * Hotlink state and the outline of the current hotlink
     */
    public int icTentativeHotlinkIndex = -1;
    /**
     * Index of the action under the pointer as found by the hover test in dispatchEvent, or -1; it
     * drives the hand cursor and the outline.
     */
    public int icHotlinkIndex = -1;
    /**
     * True while the pointer is outside the view; hover tests are skipped and hotlink matches
     * discarded then.
     */
    public boolean bcOutside = true;
    public boolean bShowALink = true;
    public boolean bShowATrackSwitch = false;
    /**
     * Four parallel arrays holding x1, y1, x2 and y2 of each outline segment in window
     * coordinates; nDraw counts the valid entries.
     */
    public int[][] rDraw = new int[4][];
    public int nDraw;
    /**
     * Read by update to choose the hand cursor and to draw the outline.
     */
    public boolean bcCursorOverHot = false;
    /**
     * Mouse positions and the size of the view window (icW, icH).
     */
    public int startDragX, startDragY, icW = 1, icH = 1, icX, icY, icOldHotlink,
            icMouseX, icMouseY, icMouseDownX, icMouseDownY, icMousePanX;
    //Accumulated mouse movement while dragging without velocity mode
    public int nRightLeft, nUpDown, nInOut;
    /**
     * Set by endOfData; releases the wait in loadAndStart and makes consumeFrame ignore later
     * frames.
     */
    public boolean bcEndOfData = false;
    //Index into "mouse down illuminated" Action - may be -1
    public int icMouseDownActionIndex = -1;
    /**
     * Together with icMouseDownActionIndex decides in mouseUp whether a press and release count as
     * a click on a hotlink.
     */
    public boolean bcMouseDownFrameNotDisturbed = false;
    /**
     * False when Control or Meta was held at the press.
     */
    public boolean bcLeftMouseWasDown = false;

    /**
     * View geometry, in degrees
     */
    public double fAzimuth = 60.0, fFOVAngle = 60, fElevation;
    /**
     * Velocity-mode speeds: azimuth and elevation are scaled by the horizontal or vertical field
     * of view; fFOVVelocity is a factor per second, where 1.0 means no zoom.
     */
    public double fAzimuthVelocity, fElevationVelocity, fFOVVelocity;
    /**
     * Read from the geometry frame; fRightAzimuth minus fLeftAzimuth gives fMaxAzimuth in
     * allocateBuffers.
     */
    public double fLeftAzimuth, fRightAzimuth, fHorizonEl, fUpperFOV, fLowerFOV;
    /**
     * A span of exactly 360 turns off azimuth limits and enables the seam handling for hotlinks.
     */
    public double fMaxAzimuth = 360.0, fVertFOV, fInitAzimuth, fInitElev;
    /**
     * The internal flags and buffers.
     */
    //Source column for each on-screen column
    //and the cosine of the ray angle for each on-screen column of the left half
    public int pColumnTable[];
    /**
     * Only the left half plus the center is stored; renderFrame reuses each entry for the mirrored
     * right-hand column.
     */
    public double pCosTable[];
    //Buffer of the projected view
    public int projectedImageArrayInt[];
    /**
     * windowImage is produced from this object; imgSource is the decoded image from the media.
     */
    public Image windowImage, imgSource;
    /**
     * When true, advanceFrame moves the view continuously from the stored velocities instead of
     * applying accumulated drags.
     */
    public boolean bVelocityMode;
    /**
     * Bit 0x20 is cleared at the minimum field of view and 0x10 at the maximum; both are set in
     * between.
     */
    public int fSensitive;
    public Thread appletThread;
    /**
     * The source image
     */
    public int widthSource, heightSource, offset;
    /**
     * The source pixels as packed ARGB, split into chunks of 2^19 ints addressed by index >> 19
     * and index & 524287.
     */
    public int[][] pixelsSource;
    public ImageProducer prodSource;
    /**
     * The only consumer that receives rendered frames.
     */
    public ImageConsumer consumerPan;
    /**
     * 0 while production runs, 1 after a completed image, -1 after an error or abort.
     */
    public int done;

    public hm20pan() {
        super();
    }

    /**
     * Check and set happen under one lock, so after destroy stores 0 no later start, stop or
     * updateFrame can revive the loop; run reads the field once per pass.
     */
    private synchronized void setThreadState(byte bycThreadState) {
        //Once killed (state 0), the state no longer changes
        if (this.bycThreadState != 0) {
            this.bycThreadState = bycThreadState;
        }
    }

    /**
     * Returns d limited to [min, max]; NaN passes through, since both comparisons are false.
     */
    private double clamp(double min, double d, double max) {
        if (d < min) {
            return min;
        }
        if (d > max) {
            return max;
        }
        return d;
    }

    /**
     * Blocks until imageComplete reports on this production while setDimensions and setPixels fill
     * pixelsSource. done is reset first, so a producer that finishes inside startProduction leaves
     * done set and the loop never waits. Returns true only for a finished image; false on error,
     * abort or interruption.
     */
    private synchronized boolean runProduction(ImageProducer prod) {
        prodSource = prod;
        done = 0;
        prod.startProduction(this); //Start production of source image
        try {
            while (done == 0) {
                wait();
            }  //Wait for it to complete
        } catch (InterruptedException e) {
            return false;
        }
        return (done > 0);
    }

    //Maps a point of the panorama image to window coordinates
    private Point mapScreenToPan(int x, int y) {
        double et = fElevation * 0.017453292519943295;
        double az = fAzimuth * 0.017453292519943295;
        double fov = fFOVAngle * 0.017453292519943295;
        double azSpan = fMaxAzimuth * 0.017453292519943295;
        double centerY = heightSource * 0.5;
        double Py, Px;
        // Source pixels per radian of azimuth: a 3600 pixel wide 360 degree panorama gives about
        // 573.
        double rad = (widthSource / azSpan);
        // tan(angle) = (center x on-screen)/(screen dist)
        double ssdist = Math.tan(fov / 2);
        double cdist = ssdist * 2 / icW;//Distance per each screen pixel pitch
        double ChPx = rad * cdist;//Distance per each panning pixel pitch
        // Reduces to tan(elevation) times half the source height, the same vertical shift of the
        // view center used for fBLeft in renderFrame.
        double oy = rad * Math.tan(et) * centerY / rad;
        double ox = x;

        //Angle off the view axis, kept within (-1.5, 1.5) radians
        ox = clamp(-1.5, ox / rad - az, 1.5);
        double sx = Math.tan(ox);
        //Vertical distance divided by cos(angle off axis)
        ox = (y - centerY) / Math.cos(ox) - (oy - 0.5 * ChPx * icH);
        // Inverts the column step of renderFrame, which starts at -ssdist and adds cdist per
        // column.
        Px = (sx + ssdist) / cdist;
        //divide by vertical distance between screen pixels
        Py = ox / ChPx;

        return new Point((int) Px, (int) Py);
    }

    //Maps a window point to panorama image coordinates
    private Point mapPanToScreen(int x, int y) {
        double et = fElevation * 0.017453292519943295;
        double az = fAzimuth * 0.017453292519943295;
        double fov = fFOVAngle * 0.017453292519943295;
        double Py, Px;
        double rad = widthSource / 6.283185307179586 * 360.0 / fMaxAzimuth;
        // tan(angle) = (center x on-screen)/(screen dist)
        double ssdist = Math.tan(fov / 2);
        double cdist = ssdist * 2 / icW;//Distance per each screen pixel pitch
        double ChPx = rad * cdist;//Distance per each panning pixel pitch
        double centerY = heightSource * 0.5;
        double oy = rad * Math.tan(et);
        // Tangent of the ray through window column x, from -tan(fov/2) at the left edge towards
        // tan(fov/2) at the right.
        double ox = cdist * x - ssdist;
        double sx = Math.atan(ox);

        ox = az + sx;
        if (ox < 0.0) {
            ox += 6.283185307179586;
        }
        Px = (int) (ox * rad);
        // Uses the row formula of renderFrame, so a window point maps to the source pixel drawn
        // there.
        Py = centerY + (ChPx * y + (oy * centerY / rad - 0.5 * ChPx * icH)) * Math.cos(sx);
        return new Point((int) Px, (int) Py);
    }

    private void setFovAngle(double fov) {
        int fsOld = fSensitive;
        int fsNew;

        if (new Double(fov).isNaN()) {
            System.out.println("@@@ NAN");
        }

        fFOVAngle = fov;

        //Enforce bounds and update the zoom in/out sensitivity flags
        if (fFOVAngle <= fMinFOV) {
            fFOVAngle = fMinFOV;
            // Reaching either bound stops any continuous zoom by resetting the zoom factor to 1.
            fFOVVelocity = 1.0;
            fsNew = fSensitive & ~0x20;
        } else if (fFOVAngle >= fMaxFOV) {
            fFOVAngle = fMaxFOV;
            fFOVVelocity = 1.0;
            fsNew = fSensitive & ~0x10;
        } else {
            fsNew = fSensitive | (0x20 | 0x10);
        }

        fSensitive = fsNew;

        // The control is notified only when a bit actually changed.
        if (fSensitive != fsOld) {
            setControlState
                    (this, 48, fSensitive);
        }
        // Vertical field of view in degrees, 2*atan(icH*tan(fov/2)/icW): 60 degrees in a 400x200
        // window gives about 32.2.
        fVertFOV = (114.59155902616465 * Math.atan
                (icH * Math.tan
                        (fFOVAngle * 0.008726646259971648) / icW));
    }

    /**
     * A scale above 1 widens the view; setFovAngle applies the limits.
     */
    private void zoomFov(double scale) {
        setFovAngle(fFOVAngle * scale);
    }

    /**
     * Subtracts dt, so a negative value raises fElevation; the result stays within -89..89
     * degrees, short of 90 where the tangent used for rendering diverges.
     */
    private void adjustElevation(double dt) {
        fElevation -= dt;
        if (fElevation < -89) {
            fElevation = -89.0;
        }
        if (fElevation > 89) {
            fElevation = 89.0;
        }
    }

    /**
     * A single correction wraps into [0, 360) while each step is less than a full turn: 350 plus
     * 15 gives 5.
     */
    private void adjustAzimuth(double dt) {
        fAzimuth += dt;
        if (fAzimuth < 0.0) {
            fAzimuth += 360.0;
        }
        if (fAzimuth >= 360.0) {
            fAzimuth -= 360.0;
        }
    }

    /**
     * The field of view is set first because the limits applied by updateView depend on it.
     */
    private void setViewAngles(double az, double fov, double elevation) {
        setFovAngle(fov);

        fAzimuth = az;
        fElevation = elevation;
        //Bring the new view back within the panorama
        updateView();
    }

    //Keeps the view inside the vertical extent of the panorama by changing the elevation;
    //if the view is taller than the image, the field of view is narrowed instead
    private double clampVertical(double enforcedBorder, double fitDist, double rad) {
        // sy is the vertical offset for the current elevation in units of rad; vert rescales it to
        // the tan(elevation) * enforcedBorder shift that renderFrame uses.
        double sy = rad * Math.tan(fElevation * (Math.PI / 180.0));
        double vert = enforcedBorder * sy / rad;
        boolean overReached = false, elevationFixed = false;
        // One edge of the view passes the border, so the shift is set to put that edge on it: with
        // a border of 500 and fitDist 300 the shift is held within -200..200.
        if (fitDist - vert > enforcedBorder) {
            sy = (fitDist - enforcedBorder) * rad / enforcedBorder;
            elevationFixed = true;
            // If the opposite edge then also passes the border, fitDist is larger than the border,
            // so the view is taller than the image.
            if (fitDist + enforcedBorder * sy / rad > enforcedBorder) {
                overReached = true;
            }
        } else if (fitDist + vert > enforcedBorder) {
            sy = (enforcedBorder - fitDist) * rad / enforcedBorder;
            elevationFixed = true;
            if (fitDist - enforcedBorder * sy / rad > enforcedBorder) {
                overReached = true;
            }
        }

        // The view is centered and the field of view set to 2*atan(icW*enforcedBorder/(icH*rad))
        // degrees, which makes its height equal the image's unless fMinFOV is larger.
        if (overReached) {
            sy = 0.0;
            setFovAngle(114.59155902616465 *
                    Math.atan2(icW, icH * Math.tan(Math.atan2(rad, enforcedBorder))));
        }
        if (elevationFixed) {
            // Converts the clamped offset back to degrees.
            fElevation = (180.0 / Math.PI) * Math.atan2(sy, rad);
        }

        return sy;
    }

    /**
     * Keeps half the field of view between the center azimuth and each end of a partial span. With
     * a span of 180 and a 60 degree view, 200 becomes 150, 300 (past 270, the middle of the gap)
     * becomes 30, 10 becomes 30 and 100 is kept. A view wider than the span is narrowed to it and
     * centered.
     */
    private void clampAzimuth(double azimuthSpan) {
        if (fFOVAngle > azimuthSpan) {
            setFovAngle(azimuthSpan);
        } else {
            //A full circle needs no limits
            if (azimuthSpan >= 360.0) {
                return;
            }
            if (fAzimuth > azimuthSpan - fFOVAngle * 0.5) {
                // Azimuths past the middle of the uncovered gap lie closer to the start edge, so
                // they fall through to the left limit below.
                if (!(fAzimuth * 2.0 > 360.0 + azimuthSpan)) {
                    fAzimuth = azimuthSpan - fFOVAngle * 0.5;
                    return;
                }
            } else if (!(fAzimuth < fFOVAngle * 0.5)) {
                return;
            }
            // Reusing azimuthSpan makes the last line put the center at half the field of view,
            // the left limit.
            azimuthSpan = fFOVAngle;
        }
        fAzimuth = azimuthSpan * 0.5;
    }

    /**
     * Applies the azimuth limits first because they can change the field of view, which the
     * vertical fit then uses.
     */
    private void updateView() {
        clampAzimuth(fMaxAzimuth);
        double rad = widthSource / 6.283185307179586 * 360.0 / fMaxAzimuth;
        // Source pixels per window pixel: a 3600 pixel 360 degree source in a 400 pixel window
        // with a 60 degree view gives about 1.65, so a 200 pixel tall view covers about 165 source
        // rows on each side of its center.
        double cdist = 2.0 * Math.tan(fFOVAngle * 0.008726646259971648) / icW * rad;

        clampVertical(heightSource * 0.5, 0.5 * cdist * icH, rad);
    }

    /**
     * Sends the view size, the default ARGB model and hints 14, the sum of TOPDOWNLEFTRIGHT,
     * COMPLETESCANLINES and SINGLEPASS. isConsumer is checked before each call, so nothing is sent
     * once removeConsumer has cleared the consumer.
     */
    private void sendDimensions(ImageConsumer ic) {
        if (isConsumer(ic)) {
            ic.setDimensions(icW, icH);
        }
        if (isConsumer(ic)) {
            ic.setColorModel(ColorModel.getRGBdefault());
        }
        if (isConsumer(ic)) {
            ic.setHints(14);
        }
    }

    /**
     * Needs the geometry frame and the final icW and icH. A span of zero or less wraps: left 300
     * and right 60 give 120; equal ends give 360.
     */
    private void allocateBuffers() {
        fMaxAzimuth = fRightAzimuth - fLeftAzimuth;
        if (fMaxAzimuth <= 0.0) {
            fMaxAzimuth += 360.0;
        }
        // One column entry per window column plus one; cosines for half the width plus one,
        // matching half in renderFrame.
        pColumnTable = new int[icW + 1];
        pCosTable = new double[icW / 2 + 1];
        //Allocate space for image buffer array
        projectedImageArrayInt = new int[icW * icH];
    }

    /**
     * Repaints only when the hotlink index differs from the last one painted, so moving within one
     * hotlink causes no redraw.
     */
    private void updateHotlinkCursor() {
        bcCursorOverHot = (icHotlinkIndex != -1);
        if (icOldHotlink != icHotlinkIndex) {
            icOldHotlink = icHotlinkIndex;
            repaint();
        }
    }

    private void updateFrame() {
        // Any exception ends the current frame quietly and leaves the thread state unchanged.
        try {
            //The first frame after loading removes the logo
            if (windowImage != null && bLogoPresent) {
                bLogoPresent = false;
                // With no play speed, vertical speed or zoom the control gets mode 2, otherwise
                // mode 3 followed by either the initial view or control state 3 when initial
                // velocities exist.
                if (fPlayVel == 0.0f &&
                        fyMinPan == 0.0f &&
                        fZoomVel == 1.0f) {
                    setControlModes
                            (this, 2, 0);
                } else {
                    setControlModes
                            (this, 3, 0);
                    if (fInitAzVel == 0.0f &&
                            fInitElVel ==
                                    0.0f &&
                            fInitZmVel ==
                                    1.0f) {
                        setPlayDirection(0);
                    } else {
                        setControlState(this, 11,
                                3);
                    }
                }
                playerReady();
                repaint();
                // Resetting the stamp keeps the loading time out of the first time slice.
                lastTime = System.currentTimeMillis();
            }

            long t = System.currentTimeMillis();
            //Seconds since the last frame, at most 5
            double fTimeSlice = clamp(0.0f, 0.001 * (t - lastTime), 5.0f);
            lastTime = t;
            //Keep animating only while the view changes
            setThreadState((bLogoPresent || !advanceFrame(fTimeSlice)) ?
                    (byte) 1 : (byte) 2);
        } catch (Exception e) {
        }
    }

    /**
     * Runs once on the animation thread before its loop. It polls every 100 ms until endOfData,
     * sends event 21, sizes the view to the applet, copies the source pixels, allocates the
     * buffers and builds windowImage with this object as producer. Any exception skips the
     * remaining steps silently.
     */
    private void loadAndStart() {
        //Wait until all media frames have been read
        try {
            while (!bcEndOfData) {
                Thread.sleep(100);
            }
        } catch (Exception e) {
        }
        try {
            dispatchEvent(
                    (byte) 21, 0, 0, 0, 0);

            //The view has the size of the applet
            icW = masterObject.mainApplet.size().width;
            icH = masterObject.mainApplet.size().height;
            icX = 0;
            icY = 0;
            // The source pixels must be in place before windowImage is produced, because each
            // consumer that registers is sent a rendered frame at once.
            runProduction(imgSource.getSource());

            allocateBuffers();
            windowImage = createImage(this);

            setPlayDirection(0);
            if (!bLogoPresent) {
                repaint();
            }
            // The initial azimuth velocity is copied in, and velocity mode is switched on only
            // when it is nonzero.
            if ((fAzimuthVelocity = fInitAzVel) != 0.0f) {
                bVelocityMode = true;
                velStart = System.currentTimeMillis();
            }
            if (logoTime == 0) {
                logoTime = System.currentTimeMillis();
            }
        } catch (Exception e) {
        }
    }

    /**
     * Converts the last pointer position to source coordinates and sends event 100 followed by the
     * hover test, which updates icHotlinkIndex and the outline. It runs after each view change as
     * well, since the point under a still pointer moves with the view.
     */
    private synchronized void sendMouseHover() {
        if (bcOutside) {
            return;
        }
        Point pt = updateMousePan(icMouseX, icMouseY);
        dispatchEvent((byte) 100, pt.x, pt.y, 0, 0);
        dispatchEvent((byte) -1, pt.x, pt.y, 0, 0);
    }

    /**
     * On a full panorama over a hotlink, a jump of more than half the width counts as crossing the
     * seam: with a 4000 pixel source, moving from 3990 to 10 gives dx of -3980, so offset grows by
     * 4000 and hotlink x values keep increasing. Elsewhere offset is reset to 0.
     */
    private Point updateMousePan(int x, int y) {
        Point pt = null;
        pt = mapPanToScreen(x, y);

        //Track wrap-arounds of a full panorama while over a hotlink
        if (fMaxAzimuth == 360.0 && icHotlinkIndex != -1) {
            int dx = pt.x - icMousePanX;
            if (dx < -widthSource / 2) {
                offset += widthSource;
            } else if (dx > widthSource / 2) {
                offset -= widthSource;
            }
        } else {
            offset = 0;
        }
        icMousePanX = pt.x;
        return pt;
    }

    //Projects the cylindrical source image into the view buffer
    private void renderFrame() {
        // Projects the source onto a flat window: each window column is a ray at its own angle off
        // the view azimuth, and each row's distance from the source center shrinks by the cosine
        // of that angle.
        try {
            int dim = icW;
            int h = icH;
            int wa = widthSource;
            // A partial span enlarges rad so that the span fills the whole source width.
            double rad = wa / 6.283185307179586 * 360.0 / fMaxAzimuth;
            double ssdist = Math.tan(fFOVAngle * 0.008726646259971648);
            double cdist = 2.0 * ssdist / dim;
            double ChPx = rad * cdist;
            double az = Math.PI * fAzimuth / 180.0;
            double centerY = heightSource * 0.5;
            double oy = Math.tan(fElevation * 0.017453292519943295) * rad;
            // Half the view height in source pixels along the view axis.
            double halfHeight = 0.5 * ChPx * h;

            int[] pX = pColumnTable;
            double[] pC = pCosTable;
            int half = dim / 2 + 1;
            // Ray tangents run from -tan(fov/2) in steps of cdist, so atan gives each column's
            // angle off the center azimuth.
            double sx = -ssdist;
            //Source column and ray cosine for each on-screen column
            for (int i = 0; i < dim; i++) {
                double ang = Math.atan(sx);
                // One wrap in each direction brings the column back inside the source width.
                int x = (int) ((ang + az) * rad);
                if (x < 0) {
                    x += wa;
                }
                if (x >= wa) {
                    x -= wa;
                }
                pX[i] = x;
                if (i < half) {
                    pC[i] = Math.cos(ang);
                }
                sx += cdist;
            }

            int[][] pb = pixelsSource;
            int sb = widthSource * heightSource;
            int[] pc = projectedImageArrayInt;
            // Position of the top window row relative to the source center before cosine scaling:
            // the elevation shift minus half the view height.
            double fBLeft = oy * centerY / rad - halfHeight;
            for (int i = 0; i < h; i++) {
                // rzb grows by ChPx per window row.
                double rzb = i * ChPx + fBLeft;
                int yp = dim * i;
                int boundary = dim - 1;
                // yr walks from the right end of the row as yp walks from the left; with half =
                // dim/2+1 they meet or cross, so every pixel of the row is written.
                int yr = yp + dim - 1;
                //Each pass fills one pixel from the left and its mirror from the right
                for (int x = 0; x < half; x++) {
                    // Source row, multiplied by the width to give the start of that row in the
                    // flat pixel index.
                    int xLine = (int) (centerY + pC[x] * rzb) * wa;
                    int xp = pX[x] + xLine;
                    // A source row above or below the image paints both pixels opaque black
                    // (0xFF000000).
                    if (xp >= 0 && xp < sb) {
                        // The flat index is split into chunk number and position within the
                        // 2^19-int chunk.
                        pc[yp] = pb[xp >> 19][xp & 524287];
                        xp = pX[boundary] + xLine;
                        pc[yr] = pb[xp >> 19][xp & 524287];
                    } else {
                        pc[yr] = -16777216;
                        pc[yp] = -16777216;
                    }
                    yp++;
                    yr--;
                    boundary--;
                }
            }

            // Sends the whole buffer and ends the frame, so the next drawImage of windowImage
            // shows the new view.
            if (consumerPan != null) {
                consumerPan.setPixels(0, 0, icW, icH,
                        ColorModel.getRGBdefault(),
                        projectedImageArrayInt, 0, icW);
                consumerPan.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
            }
        } catch (Error | Exception e) {
            // Errors are caught as well, so a failed frame is printed and the thread keeps
            // running.
            e.printStackTrace();
        }
    }

    /**
     * Builds the outline of an action's polygon in window coordinates; vertices in 0..9999 are
     * scaled to source pixels and mapped with mapScreenToPan. Running to nPointsIn with the index
     * taken modulo nPointsIn repeats the first vertex and closes the polygon. Each pass after the
     * first adds two segments, the outline and its copy one panorama width to the left, so 4
     * vertices give nDraw of 8.
     */
    private synchronized void computeHotlinkLines(int action, int[][] ldsBuffer) {
        int nPointsIn, i;
        Point lastIn, lastOut, curr;
        Vector xIn, yIn;

        xIn = getSpatialVector(action, 0);
        yIn = getSpatialVector(action, 1);

        nPointsIn = xIn.size();

        // Buffers are replaced only when too short; all four rows share one length of twice the
        // vertex count.
        if (ldsBuffer[0] == null || ldsBuffer[0].length < nPointsIn * 2) {
            for (i = 0; i < 4; i++) {
                ldsBuffer[i] = new int[nPointsIn * 2];
            }
        }

        lastIn = lastOut = null;
        nDraw = 0;

        for (i = 0; i < nPointsIn + 1; i++) {
            int x = ((Integer) xIn.elementAt(i % nPointsIn)).intValue();
            int y = ((Integer) yIn.elementAt(i % nPointsIn)).intValue();

            curr = mapScreenToPan((widthSource * x) / 9999, (heightSource * y) / 9999);

            if (curr != null && lastIn != null) {
                ldsBuffer[0][nDraw] = lastIn.x;
                ldsBuffer[1][nDraw] = lastIn.y;
                ldsBuffer[2][nDraw] = curr.x;
                ldsBuffer[3][nDraw] = curr.y;

                nDraw++;
            }
            lastIn = curr;

            //The same outline one panorama width to the left
            curr = mapScreenToPan((widthSource * (x - 10000)) / 9999, (heightSource * y) / 9999);

            if (curr != null && lastOut != null) {
                ldsBuffer[0][nDraw] = lastOut.x;
                ldsBuffer[1][nDraw] = lastOut.y;
                ldsBuffer[2][nDraw] = curr.x;
                ldsBuffer[3][nDraw] = curr.y;

                nDraw++;
            }

            lastOut = curr;
        }
    }

    /**
     * Sends an event to the master's media handler and runs the actions it returns. Returns 0 when
     * no handler exists or no size is known, 1 otherwise.
     */
    private int dispatchEvent(byte action, int x, int y, int x2, int y2) {
        if (masterObject != null && masterObject.actionHandler != null) {
            Vector xValues, yValues;
            boolean bHotlink = false;

            //-1 is a hover test for hotlinks
            if (action == -1) {
                action = 0;
                bHotlink = true;
            }

            if (action == 4 ||
                    action == 5 ||
                    action == 0 ||
                    action == 100 ||
                    action == 101) {
                // A missing source size falls back to the view size so the scaling below has a
                // nonzero divisor.
                if (widthSource == 0 || heightSource == 0) {
                    System.out.println("@@@ source size=[" + widthSource + "," + heightSource + "]");
                    if (icW != 0 && icH != 0) {
                        widthSource = icW;
                        heightSource = icH;
                    } else {
                        return 0;
                    }
                }

                //Convert to the 0..9999 range of the source image
                if (action == 101) {
                    // Action 101 passes a rectangle: x,y is one corner and x2,y2 the opposite
                    // one, so all four values are converted.
                    x = ((x - icX) * 9999) / widthSource;
                    y = ((y - icY) * 9999) / heightSource;
                    x2 = ((x2 - icX) * 9999) / widthSource;
                    y2 = ((y2 - icY) * 9999) / heightSource;
                } else if (action != 5) {
                    // Example: a 4000 pixel source with x 2000, icX 0 and offset 0 gives
                    // 2000*9999/4000 = 4999. Action 5 keeps its values unscaled.
                    x = (((x - icX) + offset) * 9999) / widthSource;
                    y = ((y - icY) * 9999) / heightSource;
                }
            }

            xValues = new Vector();
            yValues = new Vector();

            // The points form a four-corner polygon (x,y), (x2,y), (x2,y2), (x,y2). For point
            // events all four corners coincide.
            xValues.addElement(new Integer(x));
            yValues.addElement(new Integer(y));
            xValues.addElement(new Integer(x2));
            yValues.addElement(new Integer(y));
            xValues.addElement(new Integer(x2));
            yValues.addElement(new Integer(y2));
            xValues.addElement(new Integer(x));
            yValues.addElement(new Integer(y2));

            Vector actions;
            actions = handleMediaEvent(this, trackID,
                    action, 0,
                    action == 101 ? 4 : 2,
                    xValues, yValues);

            // give hotlinks another chance to match across the seam
            // of a full panorama
            if (icHotlinkIndex == -1 &&
                    fMaxAzimuth == 360.0 &&
                    actions.size() == 0 &&
                    (bHotlink || action == 100)) {
                // When offset was 0 it becomes widthSource, so the first x gains 9999, one
                // panorama width; an offset of widthSource becomes 0 and adds nothing. Only the
                // first point changes, and the offset field keeps the new value.
                offset = widthSource - offset;
                xValues.setElementAt(new Integer(x + (offset / widthSource) * 9999), 0);

                actions = handleMediaEvent(this, trackID,
                        action, 0,
                        action == 101 ? 4 : 2,
                        xValues, yValues);
            }

            int i, a, type, subtype, minOverlap, saveHotlink;
            // minOverlap is only ever 100000000 or 0, so it records whether any hotlink matched.
            minOverlap = 100000000;
            saveHotlink = -1;
            for (i = 0; i < actions.size(); i++) {
                a = ((Integer) actions.elementAt(i)).intValue();

                type = getActionType(a);
                subtype = getActionSubType(a);

                // The hover test treats every returned action as a hotlink, so saveHotlink ends as
                // the last one in the list.
                if (bHotlink) {
                    type = 6;
                    subtype = 2;
                }

                if (type == 6) {
                    if (subtype == 2) {
                        // On other events a hotlink match runs the hotlink currently under the
                        // pointer, not the returned action.
                        if (!bHotlink) {
                            handleAction(icHotlinkIndex);
                        }

                        minOverlap = 0;
                        saveHotlink = a;
                    }
                } else {
                    handleAction(a);
                }
            }

            // Only the hover test changes icHotlinkIndex; while the pointer is inside, the outline
            // is rebuilt for the match.
            if (bHotlink) {
                if (!bcOutside && minOverlap != 100000000) {
                    icHotlinkIndex = saveHotlink;
                    // highlight the outline of the icHotlinkIndex
                    computeHotlinkLines(saveHotlink, rDraw);
                } else {
                    icHotlinkIndex = -1;
                }
            }
        } else {
            icHotlinkIndex = -1;
            return 0;
        }
        return 1;
    }

    /**
     * Skips 4 bytes, reads a big-endian int length, then exactly that many bytes in pieces of up
     * to 8192. The buffer starts at no more than 64 KiB and grows as data arrives, so a large
     * length field allocates nothing up front. Returns null on a negative length, an early end of
     * stream or any exception.
     */
    private byte[] readImageBytes(DataInputStream in) {
        try {
            //Skip reserved
            in.skipBytes(4);
            //Read image size, then the data as it arrives
            int size = in.readInt();
            if (size < 0) {
                return null;
            }
            ByteArrayOutputStream imageData = new ByteArrayOutputStream(Math.min(size, 65536));
            byte[] chunk = new byte[8192];
            int remaining = size;
            while (remaining > 0) {
                int n = in.read(chunk, 0, Math.min(chunk.length, remaining));
                if (n < 0) {
                    return null;
                }
                imageData.write(chunk, 0, n);
                remaining -= n;
            }
            return imageData.toByteArray();
        } catch (Exception e) {
        }
        return null;
    }

    /**
     * Only the first consumer is kept. Each call, including a repeat for that consumer, sends the
     * dimensions and a fresh frame; any other consumer receives nothing, since sendDimensions and
     * renderFrame address only consumerPan.
     */
    @Override
    public synchronized void addConsumer(ImageConsumer ic) {
        if (consumerPan == null) {
            consumerPan = ic;
        }
        try {
            sendDimensions(ic);
            renderFrame();
        } catch (Exception e) {
            if (isConsumer(ic)) {
                ic.imageComplete(ImageConsumer.IMAGEERROR);
            }
        }
    }

    /**
     * Moves the view by one time slice and renders it; returns true when a frame was drawn, which
     * keeps the thread animating. Velocity mode moves from the stored velocities; otherwise the
     * drag distances collected by mouseDrag are applied once and cleared.
     */
    public boolean advanceFrame(double fTimeSlice) {
        long dt;
        double der;
        boolean bChanged = false;
        // fer turns drag pixels into degrees by window size: a 400x220 window gives 620/620 = 1,
        // so fer is 2. fCentY is then reused as the field of view over 60, which slows drags when
        // zoomed in.
        double fCentY = 620.0 / (icW + icH);
        double fer = fCentY * 2; //Adjust for dragging
        fCentY = fFOVAngle / 60.0; //Sensitivity

        long t = System.currentTimeMillis();

        if (bVelocityMode) {
            //The mouse was released: this is the last velocity frame
            if (mouseDown == 2) {
                mouseDown = 0;
                bVelocityMode = false;
                velDur += System.currentTimeMillis() - velStart;
            }

            // With no motion nothing is rendered, letting the thread go idle.
            if (fAzimuthVelocity == 0.0f &&
                    fFOVVelocity == 1.0f &&
                    fElevationVelocity == 0.0f) {
                return false;
            }

            // Velocity 0.2, a 60 degree view and a 0.05 s slice turn the view by 0.6 degrees.
            adjustAzimuth(fAzimuthVelocity * fFOVAngle * fTimeSlice);
            adjustElevation(fElevationVelocity * fVertFOV * fTimeSlice);
            if (fFOVVelocity != 1.0f) {
                // The zoom factor is per second, so it is raised to the slice length: 1.3 over
                // 0.05 s multiplies the field of view by about 1.013.
                zoomFov(Math.pow(fFOVVelocity, fTimeSlice));
            }

            updateView();
            sendMouseHover();
            bcCursorOverHot = (icHotlinkIndex != -1);
            icOldHotlink = icHotlinkIndex;
            renderFrame();
            velRendered++;
            dt = System.currentTimeMillis() - t;
            //Sleep in proportion to the render time so we won't hog the CPU
            dt *= 300;
            try {
                // A 70 ms render sleeps 30 ms.
                Thread.sleep(dt / 700L);
            } catch (InterruptedException e) {
            }

            return true;
        } else {

            if (nRightLeft != 0) {
                // With fer 2, fCentY 1 and sensitivity 1, a 10 pixel horizontal drag turns the
                // azimuth by 10 degrees.
                adjustAzimuth(fxMousePan * fer * fCentY * nRightLeft * 0.5);
                nRightLeft = 0;
                bChanged = true;
            }

            if (nInOut != 0) {
                der = fMouseZoom * nInOut * 1.0e-2;

                // Positive amounts multiply by 1+der and negative ones divide by 1-der, so equal
                // drags both ways cancel: 10 pixels give 1.1, -10 give 1/1.1.
                zoomFov(der >= 0.0f ? 1.0 + der : 1.0 / (1.0 - der));
                nInOut = 0;
                bChanged = true;
            }

            if (nUpDown != 0) {
                // adjustElevation subtracts its argument, so with the same factors a 10 pixel drag
                // downwards raises fElevation by 5 degrees.
                adjustElevation(fyMousePan * fer * fCentY * nUpDown * -0.25);
                nUpDown = 0;
                bChanged = true;
            }

            if (bChanged) {
                updateView();
                sendMouseHover();
                bcCursorOverHot = (icHotlinkIndex != -1);
                icOldHotlink = icHotlinkIndex;
                renderFrame();
                imagesRendered++;
                dt = System.currentTimeMillis() - t;
                totalTime += dt;
                dt *= 300;
                try {
                    Thread.sleep(dt / 700L);
                } catch (InterruptedException e) {
                }
            }
            return bChanged;
        }
    }

    /**
     * Handles one media frame by type: 2 holds hint records, 1 the panorama geometry, 0 the source
     * image; other types are skipped. Returns size when consumed, -1 on any read or load failure
     * and 0 after end of data.
     */
    @Override
    public int consumeFrame(byte mediaType, int frameTime, byte frameType, short frameFlags, int size,
                            int frameOffset, DataInputStream in) {
        if (bcEndOfData) {
            return 0;
        }
        try {
            switch (frameType) {
                case 2:
                    //Viewer hints: records of id, length and values
                {
                    short typeHint, lengthHint;
                    // Each record starts with a 2-byte type and a 2-byte length that includes this
                    // header.
                    for (int remaining = size; remaining > 0; remaining -= lengthHint) {
                        typeHint = in.readShort();
                        lengthHint = in.readShort();
                        switch (typeHint) {
                            case 1:
                                //Field of view limits
                                fMinFOV = in.readShort() / 100.0;
                                fMaxFOV = in.readShort() / 100.0;
                                in.skipBytes(lengthHint - 8); //read and throw away unknown bytes
                                continue;
                            case 0:
                                //Maximum velocities
                                fxMaxVel = in.readShort() / 1000.0;
                                fyMaxVel = in.readShort() / 1000.0;
                                fMaxZoom = in.readShort() / 1000.0;
                                break;
                            case 2:
                                //Play velocities
                                fPlayVel = in.readShort() / 1000.0;
                                fyMinPan = in.readShort() / 1000.0;
                                fZoomVel = in.readShort() / 1000.0;
                                break;
                            case 3:
                                //Mouse sensitivity
                                fxMousePan = in.readShort() / 100.0;
                                fyMousePan = in.readShort() / 100.0;
                                fMouseZoom = in.readShort() / 100.0;
                                break;
                            case 4:
                                //Initial velocities
                                fInitAzVel = in.readShort() / 1000.0;
                                fInitElVel = in.readShort() / 1000.0;
                                fInitZmVel = in.readShort() / 1000.0;
                                break;
                            case 5:
                                //Initial view
                                fInitAzimuth = in.readShort() / 100.0;
                                // The stored elevation has the opposite sign to the value in the
                                // stream.
                                fInitElev = -in.readShort() / 100.0;
                                fInitFOV = in.readShort() / 100.0;
                                break;
                            default:
                                //skip rest
                                in.skipBytes(lengthHint - 4);
                                continue;
                        }
                        // Records of three shorts take 10 bytes with their header; any further
                        // bytes are skipped.
                        in.skipBytes(lengthHint - 10);
                    }
                }
                break;
                case 1:
                    //Panorama geometry
                {
                    byte type = in.readByte();
                    in.readByte(); //Alignment byte
                    // Unsigned hundredths cover azimuths from 0 to 655.35 degrees.
                    fLeftAzimuth = in.readUnsignedShort() / 100.0;
                    fRightAzimuth = in.readUnsignedShort() / 100.0;
                    fUpperFOV = in.readShort() / 100.0;
                    fLowerFOV = in.readShort() / 100.0;
                    fHorizonEl = in.readShort() / 100.0;
                    // A length-prefixed block follows and is skipped whole.
                    in.skipBytes(in.readUnsignedShort());
                    if (type == 0 && (fLeftAzimuth > 0.0f)) {
                        return size;
                    }
                }
                break;
                case 0:
                    // Decodes the bytes and blocks on a MediaTracker until the image has loaded,
                    // then keeps it for loadAndStart.
                    Image img = createImage(mediaSubType, readImageBytes(in)); //Make into image
                    MediaTracker tracker = new MediaTracker(this);
                    tracker.addImage(img, 0); //Use single track
                    tracker.waitForID(0); //Wait for it to complete loading
                    imgSource = img;
                    break;
                default:
                    in.skipBytes(size);
            }
        } catch (Exception e) {
            return -1;
        }
        return size;
    }

    /**
     * Stops animation, sets the thread state to 0 for good and joins the thread in 50 ms steps,
     * retrying after interruptions, before releasing images and pixels.
     */
    @Override
    public void destroy() {
        stop();
        setThreadState((byte) 0);
        //Wait for the thread to end
        while (appletThread != null && appletThread.isAlive()) {
            try {
                appletThread.join(50);
            } catch (InterruptedException e) {
            }
        }
        appletThread = null;
        imgSource = null;
        windowImage = null;
        pixelsSource = null;
        System.gc();
    }

    /**
     * While on, clears the pan velocities and sets the per-second factor on the field of view: a
     * direction above 0 uses 1/fZoomVel, below 0 fZoomVel, and 0 returns -1. With fZoomVel 1.3,
     * 1/1.3 narrows the view by about 23% per second. Off ends velocity mode and resets the
     * factor.
     */
    @Override
    public int setZoomVelocity(boolean bOn, int direction) {
        setControlState
                (this, 11, 9);
        if (bOn) {
            fAzimuthVelocity = fElevationVelocity = 0.0;
            bVelocityMode = true;
            if (direction > 0) {
                //out
                if (fZoomVel != 1.0f) {
                    fFOVVelocity = 1.0 / fZoomVel;
                } else {
                    return 0;
                }
            } else if (direction < 0) {
                fFOVVelocity = fZoomVel;
            } else {
                return -1;
            }
        } else {
            bVelocityMode = false;
            fFOVVelocity = 1.0;
        }
        return 0;
    }

    /**
     * Any track ID ends loading.
     */
    @Override
    public boolean endOfData(byte trackID) {
        bcEndOfData = true;
        return true;
    }

    /**
     * Flips velocity mode and reports control state 9 when it is now off, 3 or 10 when the azimuth
     * velocity equals plus or minus fPlayVel, and nothing otherwise.
     */
    @Override
    public int toggleVelocityMode() {
        bVelocityMode = !bVelocityMode;
        int nt;
        if (!bVelocityMode) {
            nt = 9;
        } else if (fAzimuthVelocity == fPlayVel) {
            nt = 3;
        } else if (fAzimuthVelocity != -fPlayVel) {
            return 0;
        } else {
            nt = 10;
        }

        setControlState
                (this, 11, nt);
        return 0;
    }

    //-1 plays backwards, 1 plays forwards, 0 resets to the initial view
    @Override
    public int setPlayDirection(int direction) {
        // Directions -1 and 1 move at fPlayVel with fyMinPan as the vertical speed. Direction 0
        // restores the initial view through setViewAngles, which clamps it, reloads the initial
        // velocities and renders at once; an initial zoom of 2.0 becomes a factor of 0.5, halving
        // the field of view each second. Other values only clear the elevation velocity. Velocity
        // mode ends up on unless all motion is neutral.
        fElevationVelocity = 0.0f;
        if (direction == -1) {
            fAzimuthVelocity = -fPlayVel;
            fElevationVelocity = -fyMinPan;
            fFOVVelocity = 1.0;
            setControlState
                    (this, 11, 10);
        } else if (direction == 0) {
            setViewAngles(fInitAzimuth, fInitFOV, fInitElev);
            fElevationVelocity = fInitElVel;
            fAzimuthVelocity = fInitAzVel;
            fFOVVelocity = 1.0 / fInitZmVel;

            setControlState
                    (this, 11, 9);
            renderFrame();
        } else if (direction == 1) {
            fAzimuthVelocity = fPlayVel;
            fElevationVelocity = fyMinPan;
            fFOVVelocity = 1.0;
            setControlState
                    (this, 11, 3);
        }
        bVelocityMode = !(fAzimuthVelocity == 0.0f &&
                fElevationVelocity == 0.0f &&
                fFOVVelocity == 1.0f);
        return 0;
    }

    /**
     * Ends a production begun by runProduction: static or single-frame completion is success,
     * anything else failure. The consumer detaches from the producer and wakes the waiting thread.
     */
    @Override
    public synchronized void imageComplete(int status) {
        switch (status) {
            case ImageConsumer.STATICIMAGEDONE:
            case ImageConsumer.SINGLEFRAMEDONE:
                done = 1;
                break;
            case ImageConsumer.IMAGEERROR:
            case ImageConsumer.IMAGEABORTED:
            default:
                done = -1;
        }
        prodSource.removeConsumer(this);
        notifyAll();
    }

    /**
     * Reads ShowALink and ShowATrackSwitch, trying the upper-case name when the mixed-case one is
     * absent: Y or y turns a flag on, N or n off, anything else keeps its default. Starts the
     * animation thread once, in the animating state.
     */
    @Override
    public int init(hm20master master) {
        super.init(master);

        Container c;

        for (c = getParent(); c != null && !(c instanceof Frame); c = c.getParent()) {
        }

        String s;

        s = getMainApplet().getParameter("ShowALink");
        if (s == null) {
            s = getMainApplet().getParameter("SHOWALINK");
        }
        if (s != null) {
            if (s.equals("Y") || s.equals("y")) {
                bShowALink = true;
            }
            if (s.equals("N") || s.equals("n")) {
                bShowALink = false;
            }
        }

        s = getMainApplet().getParameter("ShowATrackSwitch");
        if (s == null) {
            s = getMainApplet().getParameter("SHOWATRACKSWITCH");
        }
        if (s != null) {
            if (s.equals("Y") || s.equals("y")) {
                bShowATrackSwitch = true;
            }
            if (s.equals("N") || s.equals("n")) {
                bShowATrackSwitch = false;
            }
        }

        if (appletThread == null) {
            appletThread = new Thread(this);
            setThreadState((byte) 2);
            appletThread.start();
        }

        return 1;
    }

    /**
     * Identity comparison under the producer lock.
     */
    @Override
    public synchronized boolean isConsumer(ImageConsumer ic) {
        return ic == consumerPan;
    }

    /**
     * Records the press for click detection in mouseUp; a press without Control or Meta counts as
     * a left press. Shift selects incremental dragging; otherwise velocity mode measures from the
     * window center and calls mouseDrag at once, so the press alone sets the speed.
     */
    @Override
    public boolean mouseDown(Event event, int x, int y) {
        bcOutside = false;

        if (bLogoPresent) {
            return true;
        }

        icMouseDownX = x;
        icMouseDownY = y;
        icMouseDownActionIndex = icHotlinkIndex;
        bcMouseDownFrameNotDisturbed = true;
        bcLeftMouseWasDown = !event.controlDown() && !event.metaDown();

        mouseDown = 1;
        setControlState(this, 11, 9);
        repaint(0);

        bVelocityMode = !event.shiftDown();

        velStart = System.currentTimeMillis();

        //In velocity mode the speed follows the distance from the window center
        if (bVelocityMode) {
            startDragX = icW / 2;
            startDragY = icH / 2;
            mouseDrag(event, x, y);
            return true;
        }

        startDragX = x;
        startDragY = y;

        return true;
    }

    /**
     * In velocity mode the pointer's offset from the center sets the velocities; otherwise
     * movement is accumulated for advanceFrame.
     */
    @Override
    public boolean mouseDrag(Event event, int x, int y) {
        icMouseX = x;
        icMouseY = y;

        if (bLogoPresent) {
            return true;
        }

        int sdx = startDragX;
        int sdy = startDragY;

        if (mouseDown == 1) {
            int dx = x - sdx;
            int dy = y - sdy;

            if (bVelocityMode) {
                double dev, daz;

                // The squared distance keeps its sign: in a 400 pixel window a point 200 pixels
                // right gives 200*0.001/400*200 = 0.1, then 0.1*0.5*60 = 3 with a 60 degree view,
                // within fxMaxVel.
                daz = dx * fRateFactor / icW * Math.abs(dx);
                dev = dy * fRateFactor / icH * Math.abs(dy);
                fAzimuthVelocity =
                        clamp(-fxMaxVel, fxMousePan * daz * 0.5 * fFOVAngle, fxMaxVel);
                //Control or meta drag zooms instead of tilting
                if (event.controlDown() || event.metaDown()) {
                    // Six times the vertical term, turned into a factor above 1 for positive
                    // values and below 1 for negative ones, then held within 1/fMaxZoom..fMaxZoom.
                    double nzoom =
                            fMouseZoom * dev * 1.0e-2 * 600;
                    fFOVVelocity =
                            clamp(1 / fMaxZoom,
                                    (nzoom >= 0.0f ?
                                            1.0 + nzoom :
                                            1.0 / (1.0 - nzoom)), fMaxZoom);
                    fElevationVelocity = 0.0;
                } else {
                    fFOVVelocity = 1.0;
                    fElevationVelocity = clamp(-fyMaxVel,
                            fyMousePan * fFOVAngle * dev * panFactorY, fyMaxVel);
                }

            } else {
                nRightLeft += dx;
                if (event.controlDown() || event.metaDown()) {
                    nInOut += dy;
                } else {
                    nUpDown += dy;
                }

                // The start point follows the pointer, so each event adds only its own movement.
                startDragX = x;
                startDragY = y;
            }

            setControlState(this,
                    11, 9);
        }

        return true;
    }

    /**
     * Sends event 4 with the source position, then treats the point as a move.
     */
    @Override
    public boolean mouseEnter(Event event, int x, int y) {
        Point pt = updateMousePan(x, y);
        dispatchEvent((byte) 4, pt.x, pt.y, 0, 0);
        return mouseMove(event, x, y);
    }

    /**
     * Event 5 keeps its zero coordinates unscaled in dispatchEvent; clearing the hotlink removes
     * the hand cursor and the outline.
     */
    @Override
    public boolean mouseExit(Event event, int x, int y) {
        bcOutside = true;

        if (bLogoPresent) {
            return true;
        }

        dispatchEvent((byte) 5, 0, 0, 0, 0);

        icHotlinkIndex = -1;
        updateHotlinkCursor();

        return true;
    }

    /**
     * Stores the pointer for later hover tests, which also run after each view change.
     */
    @Override
    public boolean mouseMove(Event event, int x, int y) {
        bcOutside = false;

        icMouseX = x;
        icMouseY = y;

        if (bLogoPresent) {
            return true;
        }

        sendMouseHover();
        updateHotlinkCursor();

        return true;
    }

    /**
     * In velocity mode mouseDown becomes 2, so advanceFrame renders one more velocity frame and
     * then leaves velocity mode.
     */
    @Override
    public boolean mouseUp(Event event, int x, int y) {
        if (bLogoPresent) {
            return true;
        }

        mouseDown = bVelocityMode ? 2 : 0;

        //A short left click on a hotlink activates it
        if (bcLeftMouseWasDown &&
                !event.shiftDown() &&
                icMouseDownActionIndex != -1 &&
                (Math.abs(x - icMouseDownX) + Math.abs(y - icMouseDownY)) < 7 &&
                bcMouseDownFrameNotDisturbed) {
            icMouseDownActionIndex = -1;
            bcMouseDownFrameNotDisturbed = false;
            // A click needs less than 7 pixels of total movement (3 right and 3 down qualifies, 4
            // and 3 does not) and is sent as event 0 at the release point.
            Point pt = updateMousePan(x, y);
            dispatchEvent((byte) 0, pt.x, pt.y, 0, 0);
        }

        return true;
    }

    /**
     * Delegates to update, which draws the whole image and so needs no background clear.
     */
    @Override
    public void paint(Graphics g) {
        update(g);
    }

    /**
     * Only the registered consumer is cleared; others are ignored.
     */
    @Override
    public synchronized void removeConsumer(ImageConsumer ic) {
        if (ic == consumerPan) {
            consumerPan = null;
        }
    }

    /**
     * Each frame is already sent whole, top to bottom, in one setPixels call.
     */
    @Override
    public void requestTopDownLeftRightResend(ImageConsumer ic) {
    }

    /**
     * Loads the media, then loops until the state is 0: state 1 sleeps 200 ms before each frame,
     * state 2 renders back to back. updateFrame resets the state after each frame, so any frame
     * that changes the view switches back to 2.
     */
    @Override
    public void run() {
        loadAndStart();

        for (; ; ) {
            byte state = bycThreadState;
            if (state == 0) {
                return;
            }
            switch (state) {
                case 1:
                    //Idle: wait a while before the next frame
                    try {
                        Thread.sleep(200);
                    } catch (InterruptedException e) {
                    }
                    break;
                case 2:
                    break;
                default:
                    continue;
            }
            updateFrame();
        }
    }

    /**
     * Each setPixels call brings its own model, so none is stored here.
     */
    @Override
    public void setColorModel(ColorModel model) {
    }

    /**
     * Called by the producer during runProduction. For 3000x1000, 3,000,000 pixels give 5 full
     * chunks and a last one of 378,560; an exact multiple such as 2048x1024 leaves the last chunk
     * empty.
     */
    @Override
    public void setDimensions(int width, int height) {
        widthSource = width;
        heightSource = height;

        // allocate the pixels in chunks of 2^19 ints
        int nChunks = ((width * height) >> 19) + 1;
        int remainder = (width * height) & 524287;

        pixelsSource = new int[nChunks][];
        for (int i = 0; i < nChunks - 1; i++) {
            pixelsSource[i] = new int[524288];
        }
        pixelsSource[nChunks - 1] = new int[remainder];
    }

    @Override
    public void setHints(int hintflags) {
    }

    /**
     * Converts each indexed pixel through the supplied model into packed ARGB; t is the flat index
     * of row y+i, column x+j and carries across chunk boundaries.
     */
    @Override
    public void setPixels(int x, int y, int w, int h, ColorModel model, byte[] pixels, int off, int scansize) {
        int i, j, k, t;
        int[] p;

        for (i = 0; i < h; i++) {
            t = ((y + i) * widthSource) + x;
            k = off + i * scansize;
            for (j = 0; j < w; j++) {
                p = pixelsSource[t >> 19];

                p[t & 524287] =
                        ((model.getAlpha(pixels[k] & 0xff)) << 24) |
                                (model.getRed(pixels[k] & 0xff) << 16) |
                                (model.getGreen(pixels[k] & 0xff) << 8) |
                                (model.getBlue(pixels[k] & 0xff));

                k++;
                t++;
            }
        }
    }

    /**
     * Stores direct pixels without consulting the model, with alpha forced to 0xFF.
     */
    @Override
    public void setPixels(int x, int y, int w, int h, ColorModel model, int[] pixels, int off, int scansize) {
        int i, j, k, t;
        int[] p;

        for (i = 0; i < h; i++) {
            t = ((y + i) * widthSource) + x;
            k = off + i * scansize;
            for (j = 0; j < w; j++) {
                p = pixelsSource[t >> 19];
                p[t & 524287] = pixels[k] | 0xff000000;

                k++;
                t++;
            }
        }
    }

    @Override
    public void setProperties(Hashtable props) {
    }

    /**
     * Resets the render statistics, resumes animation and takes keyboard focus.
     */
    @Override
    public void start() {
        setThreadState((byte) 2);
        velRendered = 0;
        velDur = 0;
        imagesRendered = 0;
        totalTime = 0;
        requestFocus();
    }

    /**
     * Registers the consumer and sends it a frame at once.
     */
    @Override
    public void startProduction(ImageConsumer ic) {
        addConsumer(ic);
    }

    /**
     * Only idles the thread; run keeps calling updateFrame every 200 ms.
     */
    @Override
    public void stop() {
        setThreadState((byte) 1);
    }

    /**
     * Nothing is drawn until the logo phase ends. The outline comes from the last hover test; the
     * cursor is changed only when it differs from the current one.
     */
    @Override
    public void update(Graphics g) {
        if (windowImage != null && !bLogoPresent) {
            g.drawImage(windowImage, 0, 0, this);

            if (bcCursorOverHot && bShowALink) {
                int x1, y1, x2, y2;

                g.setColor(Color.red);
                for (int i = 0; i < nDraw; i++) {
                    x1 = rDraw[0][i];
                    y1 = rDraw[1][i];
                    x2 = rDraw[2][i];
                    y2 = rDraw[3][i];

                    g.drawLine(x1, y1, x2, y2);
                }
            }

            int cursorType = Frame.DEFAULT_CURSOR;

            if (bcCursorOverHot) {
                cursorType = Frame.HAND_CURSOR;
            }

            if (masterObject.getCursorType() != cursorType) {
                masterObject.setCursorType(cursorType);
            }
        }
    }
}
