/*
 * Decodes a sequence of images from framed binary data, keeps each one's pixels, and shows them
 * one at a time with animated transitions, zoom, pan and clickable hotlinks. consumeFrame fills
 * three vectors indexed by image number, and a background thread in run waits for the first image
 * and then calls tick in a loop paced by bycThreadState. tick picks the next frame, showFrame
 * steps dcEffectTime through the transition, and paintFrame places the zoomed image.
 * renderTransition writes into projectedImageArrayInt, which the class feeds to AWT as its own
 * ImageProducer, and paint draws the resulting offscreen image. Mouse handlers scrub, zoom and
 * pan, and send events to the master object's action handler through dispatchHotlinkEvent.
 */
package unnamed;

import java.applet.Applet;
import java.awt.Color;
import java.awt.Cursor;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.image.ColorModel;
import java.awt.image.ImageConsumer;
import java.awt.image.ImageProducer;
import java.awt.image.PixelGrabber;
import java.io.DataInputStream;
import java.io.IOException;
import java.util.Vector;

public class hm20slide
extends hm20player
implements Runnable, ImageProducer {
    /**
     * Thread that executes run; init creates and starts it only if none exists yet, and destroy
     * joins it and clears the reference.
     */
    public Thread tcThreadEngine;
    /**
     * 0 ends run and tick for good, because setThreadState refuses to leave 0; 1 makes run sleep
     * 200 ms before each tick; 2 ticks back to back.
     */
    public byte bycThreadState = 1;
    /**
     * +1 or -1; the step used by animation behavior 2, flipped by behavior 3 at either end, and a
     * trigger for reversing transitions in showFrame.
     */
    public int iDirection = 1;
    /**
     * Set by zoom to make tick enter its zoom loop; bcMustPauseZoom makes that loop stop after its
     * current step.
     */
    public boolean bcMustZoom = false;
    public boolean bcMustPauseZoom = false;
    /**
     * Hover hit-testing in dispatchHotlinkEvent only keeps a hotlink while this is false.
     */
    public boolean bcOutside = true;
    /**
     * Set once by endOfData; after that consumeFrame ignores all input and returns 0.
     */
    public boolean bcEndOfData = false;
    /**
     * Makes update repaint even when no tracked position, frame or zoom value changed; showFrame
     * sets it on every transition step.
     */
    public boolean bcForcePaint = false;
    public boolean bcLoaded = false;
    /**
     * One int[7] per image, read from the image record; index 0 is the transition duration used by
     * showFrame and index 1 the display interval in milliseconds used by tick.
     */
    public Vector vicImgProperty;
    /**
     * Six bytes per image: bit 0 of byte 0 picks step-counted transition timing, byte 2 is the
     * effect code, bytes 3 and 4 are directions stored as 0..2, and byte 5 is zero for a forward
     * transition.
     */
    public Vector vbycAEffect;
    public int icAppWidth;
    public int icAppHeight;
    /**
     * Images decoded so far, while icNumImagesFile is the count announced by a type 1 header
     * frame.
     */
    public int icNumImages;
    public int icNumImagesFile;
    /**
     * Images form a grid of this many rows, with icNumImages / icNumRows frames per row.
     */
    public int icNumRows = 1;
    public boolean bcWrapRows = false;
    public boolean bcWrapCols = false;
    /**
     * 0 only repaints, 1 plays once and stops on the last frame, 2 loops in iDirection, 3 bounces
     * between the ends; a type 1 option entry overrides it.
     */
    public int icAnimBehavior = 2;
    /**
     * Zoom range; a type 3 option entry gives both limits in hundredths, so 100 and 150 yield 1.0
     * and 1.5.
     */
    public double dcZoomMin = 1.0;
    public double dcZoomMax = 1.5;
    public double dcPlayZoomVel = 1.3;
    /**
     * Replaced on every tick by index 1 of the current image's properties.
     */
    public int icAnimInterval = 1000;
    public boolean bcAnimPaused = false;
    public boolean bcAnimOnceJustRestarted = false;
    /**
     * -1 means nothing can be shown yet, and most handlers return early on it.
     */
    public int icFrameNum = -1;
    /**
     * paintFrame copies icFrameNum here after rendering and paint copies this into
     * icFrameNumPainted; update repaints while the three differ.
     */
    public int icFrameNumLoaded = -1;
    public int icFrameNumPainted = -1;
    public int icFrameNumPrev = -1;
    /**
     * Applet-space rectangle of the scaled image, computed by paintFrame; hotlink coordinates are
     * mapped through it.
     */
    public int icX;
    public int icY;
    public int icW = 1;
    public int icH = 1;
    public double dcZoom = 1.0;
    public int icZoomDir;
    /**
     * Last mask sent by clampZoom; -1 matches no real mask, so the first check always sends one.
     */
    public int icZoomMask = -1;
    public double dcLastZoom = 1.0;
    public int icMouseDownX;
    public int icMouseDownY;
    public int icLastX;
    public int icLastY;
    /**
     * Pan offsets in applet pixels; paintFrame scales them by icW / icAppWidth and icH /
     * icAppHeight before adding them to the position.
     */
    public int icXPan;
    public int icYPan;
    public int icMouseDownActionIndex = -1;
    public int icMouseX;
    public int icMouseY;
    public boolean bcPanning = false;
    public boolean bcZooming = false;
    /**
     * Transition progress from 0 to 1; 1.0 means the new frame is fully shown, and below 0.5 pause
     * and hover testing still treat the previous frame as the visible one.
     */
    public double dcEffectTime;
    public int icAEffectIn;
    public int icAEffectLR = 1;
    public int icAEffectHL;
    public int icAEffectSteps = 10;
    public boolean bcAEffectForward = true;
    /**
     * Sum of the ImageConsumer hints TOPDOWNLEFTRIGHT, COMPLETESCANLINES, SINGLEPASS and
     * SINGLEFRAME (2 + 4 + 8 + 16), passed to each consumer in addConsumer.
     */
    public int hints = 30;
    public ImageConsumer consumer;
    /**
     * icAppWidth * icAppHeight ARGB pixels in row-major order, written by renderTransition and
     * sent by deliverPixels; the parts a transition does not touch keep the previous render.
     */
    public int[] projectedImageArrayInt;
    /**
     * One Object[2] per image: the int[] pixel array and a Point holding its width and height, as
     * built by grabImagePixels.
     */
    public Vector vcMvrImage;
    /**
     * Created on the first successful paintFrame; paint draws nothing until it exists.
     */
    public Image imcOffScrImage;
    public boolean bShowALink = true;
    public boolean bcMouseDownFrameNotDisturbed = false;
    public boolean bcLeftMouseWasDown = false;
    /**
     * While set, paintFrame returns without drawing.
     */
    public boolean bcPaintImageBusy = false;
    public int icRowSelected = -1;
    /**
     * Bounds of the nearest hovered hotlink, outlined in red by paint when bShowALink is set.
     */
    public Rectangle rToDraw = bounds();
    public int icTentativeHotlinkIndex = -1;
    public int icHotlinkIndex = -1;
    /**
     * Values update saw at its last repaint, compared on each call to decide whether to repaint
     * and whether the view changed.
     */
    public int icUpdateOldHotlinkIndex = -1;
    public int icUpdateOldFrameNum;
    public Point icUpdateOld = new Point(0, 0);
    /**
     * True when the last press was a double click; mouseDown then returns at once and mouseUp
     * ignores the release.
     */
    public boolean flg = false;
    /**
     * Drag distances in pixels that span all frames horizontally (x) and all rows vertically (y);
     * mouseDrag sets it on every plain drag.
     */
    public Point icMouseMotion = new Point(300, 300);
    public int icAEffect = 0;
    /**
     * dispatchHotlinkEvent returns 0 without doing anything while this is false; consumeFrame sets
     * it after a parsed frame, stop clears it and start restores it only after end of data.
     */
    public boolean bAhReady = false;
    /**
     * Random thresholds in [0, 1) for the dissolve effect 1, filled once by init; reusing the same
     * values on every step keeps a pixel switched once its threshold is passed.
     */
    public double[] dvcSavedRandomOut;
    public int icRandomLength;

    /**
     * Once the state is 0 it stays 0, so pause, play or start after destroy cannot restart the
     * loop in run.
     */
    private void setThreadState(byte byState) {
        if (this.bycThreadState == 0) return;
        this.bycThreadState = byState;
    }

    /**
     * Clamps dcZoom into [dcZoomMin, dcZoomMax] and clears icZoomDir at a limit, which ends tick's
     * zoom loop. Bit 16 means zooming out is still possible and bit 32 zooming in; with limits 1.0
     * and 1.5 and dcZoom at 1.5 the mask is 16. The mask goes to setControlState only when it
     * differs from icZoomMask.
     */
    private void clampZoom() {
        int iZMval = 0;
        if (this.dcZoom < this.dcZoomMin) {
            this.dcZoom = this.dcZoomMin;
            this.icZoomDir = 0;
        }
        if (this.dcZoom > this.dcZoomMax) {
            this.dcZoom = this.dcZoomMax;
            this.icZoomDir = 0;
        }
        // An empty zoom range sends no mask at all.
        if (this.dcZoomMin >= this.dcZoomMax) return;
        if (this.dcZoom != this.dcZoomMin) {
            iZMval |= 16;
        }
        if (this.dcZoom != this.dcZoomMax) {
            iZMval |= 32;
        }
        if (this.icZoomMask == iZMval) return;
        this.setControlState(this, 48, iZMval);
        this.icZoomMask = iZMval;
    }

    /**
     * Unpauses, puts the thread into state 2 and reports 3 for forward or 10 for backward through
     * setControlState; any other value only changes iDirection.
     */
    private void playInDirection(int inDirection) {
        this.iDirection = inDirection;
        this.bcAnimPaused = false;
        this.setThreadState((byte)2);
        if (inDirection == 1) {
            this.setControlState(this, 11, 3);
        }
        if (inDirection != -1) return;
        this.setControlState(this, 11, 10);
    }

    /**
     * Polls every 50 ms until the image reports its size (negative until known), then grabs it as
     * default-RGB ints in a width*height row-major array. Returns the pixels and a Point(width,
     * height), or null if the grab fails or is interrupted.
     */
    private Object[] grabImagePixels(Image imGrab) {
        int iWidth;
        int iHeight;
        // wait until the image dimensions are known
        do {
            if ((iWidth = imGrab.getWidth(null)) >= 0 && (iHeight = imGrab.getHeight(null)) >= 0) break;
            try {
                Thread.sleep(50);
            }
            catch (InterruptedException iExep) {
                // An interrupt during the size wait is printed and polling goes on.
                iExep.printStackTrace();
            }
        } while (true);
        int[] piSptr = new int[iWidth * iHeight];
        PixelGrabber pgCaptImage = new PixelGrabber(imGrab, 0, 0, iWidth, iHeight, piSptr, 0, iWidth);
        Object[] obj;
        try {
            // grabPixels returns false when the grab is aborted or fails.
            if (!pgCaptImage.grabPixels()) return null;
            obj = new Object[2];
        }
        catch (InterruptedException pgExep) {
            return null;
        }
        obj[0] = piSptr;
        obj[1] = new Point(iWidth, iHeight);
        return obj;
    }

    /**
     * Composes the previous (isPptr) and current (isCptr) source images, both iWidth by iHeight,
     * into the screen buffer, scaled nearest-neighbour into the rectangle at iXMin, iYMin of size
     * iW by iH. Pass 0 draws the first source and pass 1 overlays the second, each placed and
     * clipped according to iEffect at progress dTime. Going by the geometry, 0 replaces the image,
     * 1 dissolves, 2 wipes, 3 slides in, 4 pushes the old image out, 5 opens a centred window, and
     * 6 grows the new image from the centre.
     */
    private final void renderTransition(int[] isPptr, int[] isCptr, int iWidth, int iHeight, int iXMin, int iYMin, int iW, int iH, int iEffect, int iEffectLR, int iEffectHL, boolean bEffectForward, double dTime) {
        int iRPptr = 0;
        int iYMin1 = iYMin;
        int iXMin1 = iXMin;
        int iWidth1 = iWidth;
        int iHeight1 = iHeight;
        int iW1 = iW;
        int iH1 = iH;
        int iScreenWidth = this.icAppWidth;
        int iScreenHeight = this.icAppHeight;
        int[] isRptr = this.projectedImageArrayInt;
        int[] isPptr2 = isCptr;
        int isCptrLength = isPptr2.length;
        // The dissolve and the push always run forward.
        if (!bEffectForward && (iEffect == 1 || iEffect == 4)) {
            bEffectForward = true;
        }
        int[] isCptr2;
        // Running backward swaps the sources and reverses time, so pass 0 draws the current image
        // and pass 1 draws the previous one shrinking away from full view as the real progress
        // rises.
        if (!bEffectForward) {
            dTime = 1.0 - dTime;
            isCptr2 = isPptr;
        } else {
            isCptr2 = isPptr2;
            isPptr2 = isPptr;
        }
        boolean[] bpxTouchCanvasOnPt = null;
        if (iEffect == 1) {
            // A slot shows the new image once dTime passes its random threshold, so about a dTime
            // fraction of pixels switch; at dTime 0.3 roughly 30% do.
            int iCounter = 0;
            bpxTouchCanvasOnPt = new boolean[this.icRandomLength];
            while (iCounter < this.icRandomLength) {
                bpxTouchCanvasOnPt[iCounter] = dTime > this.dvcSavedRandomOut[iCounter];
                ++iCounter;
            }
        }
        // Walks the dissolve mask across pass 1, wrapping at icRandomLength, so the pattern
        // repeats about every 10.7 screen rows.
        int iCounter = 0;
        // Start as the target size; only effect 6 shrinks them in pass 1, and they are the
        // divisors of the column and row mapping.
        int iYOffset = iH1;
        int iXOffset = iW1;
        // pass 0 draws the first source image, pass 1 lays the second one over it
        for (int i = 0; i < 2; ++i) {
            int iWLcl;
            int iJLcl;
            int iILcl;
            int iYMinLcl;
            int iXMinLcl = iXMin1;
            if (i == 0 && iEffect == 4) {
                // The push moves the old image along with the new one; with iW 400, dTime 0.25 and
                // iEffectLR 1 it shifts 100 pixels right.
                iXMinLcl = iXMin1 + (int)((double)iXOffset * dTime) * iEffectLR;
                iYMinLcl = iYMin1 + (int)((double)iYOffset * dTime) * iEffectHL;
            } else if (i == 1 && iEffect == 3 || i == 1 && iEffect == 4) {
                // The new image starts one full size away against the LR/HL direction and reaches
                // the target at dTime 1; with iW 400, dTime 0.25 and iEffectLR 1 its left edge is
                // 300 pixels left of iXMin.
                iYMinLcl = iYMin1 - (int)((double)iYOffset * (1.0 - dTime)) * iEffectHL;
                iXMinLcl = iXMin1 - (int)((double)iXOffset * (1.0 - dTime)) * iEffectLR;
            } else if (i == 1 && iEffect == 6) {
                // The new image is drawn at dTime times the target size and centred in it; with iW
                // 400 and dTime 0.5 it is 200 wide and offset 100.
                double dScaleT = 1.0 - dTime;
                iXOffset = (int)((double)iW1 * dTime);
                iYOffset = (int)((double)iH1 * dTime);
                // Keeps the divisors below nonzero at dTime 0.
                iXOffset = Math.max(1, iXOffset);
                iYOffset = Math.max(1, iYOffset);
                int iYdelta = (int)(dScaleT * (double)iH1 / 2.0);
                int iXdelta = (int)(dScaleT * (double)iW1 / 2.0);
                iYMinLcl = iYMin1 + iYdelta;
                iXMinLcl = iXMin1 + iXdelta;
            } else {
                iYMinLcl = iYMin1;
            }
            int[] isSrc;
            if (i == 0) {
                isCptrLength = isPptr2.length;
                isSrc = isPptr2;
            } else {
                isCptrLength = isCptr2.length;
                isSrc = isCptr2;
            }
            // Maps each screen column to a source column as (x - left) * source width / drawn
            // width; with left 50, source 800 and drawn 400, column 250 reads source column 400.
            // For slides and pushes, columns outside the unshifted target span get -1, so a moving
            // image stays clipped to the frame.
            int[] ixBufferNew = new int[iScreenWidth];
            for (int iXInit = 0; iXInit < iScreenWidth; ++iXInit) {
                if (iXInit >= iXMin1 && iXMin1 + iXOffset >= iXInit || iEffect != 3 && iEffect != 4) {
                    ixBufferNew[iXInit] = (iXInit - iXMinLcl) * iWidth1 / iXOffset;
                } else {
                    ixBufferNew[iXInit] = -1;
                }
            }
            for (int iYInit = 0; iYInit < iScreenHeight; ++iYInit) {
                iRPptr = iScreenWidth * iYInit;
                // Source row for this screen row, multiplied by the source width to form a row
                // start in the row-major array.
                int iYOffsetVal = (iYInit - iYMinLcl) * iHeight1 / iYOffset;
                iYOffsetVal *= iWidth1;
                // Slides and pushes clear rows outside the target rectangle to -1, which is opaque
                // white in the default RGB model.
                if ((iYInit < iYMin1 || iYMin1 + iYOffset < iYInit) && (iEffect == 3 || iEffect == 4)) {
                    for (iILcl = 0; iILcl < iScreenWidth; ++iILcl) {
                        isRptr[iRPptr++] = -1;
                    }
                    continue;
                }
                // Full copy: writes every pixel of the row, with -1 wherever the mapping leaves
                // the source.
                if (i == 0 && (iEffect == 4 || iEffect == 3) || i == 1 && iEffect == 0) {
                    for (iILcl = 0; iILcl < iScreenWidth; ++iILcl) {
                        iJLcl = ixBufferNew[iILcl];
                        if (iJLcl >= 0 && iJLcl <= iWidth1 - 1) {
                            iWLcl = iYOffsetVal + iJLcl;
                            if (iWLcl >= 0 && iWLcl < isCptrLength) {
                                isRptr[iRPptr++] = isSrc[iWLcl];
                                continue;
                            }
                            isRptr[iRPptr++] = -1;
                            continue;
                        }
                        isRptr[iRPptr++] = -1;
                    }
                }
                // Dissolve: only pixels whose mask slot is set take the new image, others keep
                // what the buffer already holds; the counter advances only for pixels inside the
                // source.
                if (i == 1 && iEffect == 1) {
                    for (iILcl = 0; iILcl < iScreenWidth; ++iILcl) {
                        iJLcl = ixBufferNew[iILcl];
                        if (iJLcl >= 0 && iJLcl <= iWidth1 - 1) {
                            iWLcl = iYOffsetVal + iJLcl;
                            if (iWLcl >= 0 && iWLcl < isCptrLength) {
                                if (bpxTouchCanvasOnPt[iCounter]) {
                                    isRptr[iRPptr] = isSrc[iWLcl];
                                }
                                ++iCounter;
                                if (iCounter >= this.icRandomLength) {
                                    iCounter = 0;
                                }
                                ++iRPptr;
                                continue;
                            }
                            isRptr[iRPptr++] = -1;
                            continue;
                        }
                        isRptr[iRPptr++] = -1;
                    }
                }
                // Wipe rows: with iEffectHL 1 a band grows from the top, with -1 from the bottom,
                // and with 0 every row qualifies. Columns grow from the left for iEffectLR 1 and
                // from the right for -1, and span the full width for 0; at dTime 0.25 with left 0,
                // iEffectLR 1 and width 400 only columns 0 to 99 are drawn.
                if (i == 1 && iEffect == 2 && (iEffectHL == 1 && iYInit < iYMinLcl + (int)((double)iYOffset * dTime) || iEffectHL == -1 && iYInit > iYMinLcl + iYOffset - (int)((double)iYOffset * dTime) || iEffectHL == 0)) {
                    int iXStart;
                    int iXEnd;
                    if (iEffectLR == -1) {
                        iXStart = iXMinLcl + iXOffset - (int)((double)iXOffset * dTime);
                    } else {
                        iXStart = 0;
                    }
                    if (iEffectLR == 1) {
                        iXEnd = iXMinLcl + (int)((double)iXOffset * dTime);
                    } else {
                        iXEnd = iScreenWidth;
                    }
                    if (iXStart < 0) {
                        iXStart = 0;
                    }
                    if (iXEnd > iScreenWidth) {
                        iXEnd = iScreenWidth;
                    }
                    // Columns before iXStart keep their old content; the pointer need not reach
                    // the row's end because it is recomputed at the start of each row.
                    iRPptr += iXStart;
                    for (iILcl = iXStart; iILcl < iXEnd; ++iILcl) {
                        iJLcl = ixBufferNew[iILcl];
                        if (iJLcl >= 0 && iJLcl <= iWidth1 - 1) {
                            iWLcl = iYOffsetVal + iJLcl;
                            if (iWLcl >= 0 && iWLcl < isCptrLength) {
                                isRptr[iRPptr] = isSrc[iWLcl];
                                ++iRPptr;
                                continue;
                            }
                            ++iRPptr;
                            continue;
                        }
                        ++iRPptr;
                    }
                }
                // Overlay copy: like the full copy, but pixels that map outside the source are
                // left unchanged instead of turned white. When running forward with effects 0, 1,
                // 2, 5 or 6, pass 0 writes nothing, so untouched pixels keep the previous render.
                if (i == 1 && (iEffect == 3 || iEffect == 4) || i == 0 && iEffect != 3 && !bEffectForward) {
                    for (iILcl = 0; iILcl < iScreenWidth; ++iILcl) {
                        iJLcl = ixBufferNew[iILcl];
                        if (iJLcl >= 0 && iJLcl <= iWidth1 - 1) {
                            iWLcl = iYOffsetVal + iJLcl;
                            if (iWLcl >= 0 && iWLcl < isCptrLength) {
                                isRptr[iRPptr] = isSrc[iWLcl];
                                ++iRPptr;
                                continue;
                            }
                            ++iRPptr;
                            continue;
                        }
                        ++iRPptr;
                    }
                }
                // Effects 5 and 6 reveal a window whose half-extent is dF = 1.05 * dTime of the
                // half size, so at dTime 1 it overshoots and covers everything. Effect 5 centres
                // on the target rectangle and effect 6 on the screen; with effect 5, iYOffset 300,
                // top 0 and dTime 0.5, iYShift is 78 and rows 73 to 227 are drawn.
                if (i != 1 || iEffect != 5 && iEffect != 6) continue;
                double dF = 1.05 * dTime;
                int iYShift = (int)((double)(iEffect == 5 ? iYOffset / 2 : iScreenHeight / 2) * dF);
                if (!(iEffectHL == 1 && iYInit > (iEffect == 5 ? iYMinLcl + iYOffset / 2 : iScreenHeight / 2) - iYShift && iYInit < (iEffect == 5 ? iYOffset / 2 + iYMinLcl : iScreenHeight / 2) + iYShift || iEffectHL == 0)) continue;
                int iXShift = (int)(dF * (double)(iEffect == 5 ? iXOffset / 2 : iScreenWidth / 2));
                int iXStart;
                int iXEnd;
                // Only iEffectLR 1 limits the columns; any other value draws the whole width of
                // each qualifying row.
                if (iEffectLR == 1) {
                    iXStart = (iEffect == 5 ? iXMinLcl + iXOffset / 2 : iScreenWidth / 2) - iXShift;
                    iXEnd = (iEffect == 5 ? iXMinLcl + iXOffset / 2 : iScreenWidth / 2) + iXShift;
                } else {
                    iXEnd = iScreenWidth;
                    iXStart = 0;
                }
                if (iXStart < 0) {
                    iXStart = 0;
                }
                if (iXEnd > iScreenWidth) {
                    iXEnd = iScreenWidth;
                }
                iRPptr += iXStart;
                for (iILcl = iXStart; iILcl < iXEnd; ++iILcl) {
                    iJLcl = ixBufferNew[iILcl];
                    if (iJLcl >= 0 && iJLcl <= iWidth1 - 1) {
                        iWLcl = iYOffsetVal + iJLcl;
                        if (iWLcl >= 0 && iWLcl < isCptrLength) {
                            isRptr[iRPptr] = isSrc[iWLcl];
                            ++iRPptr;
                            continue;
                        }
                        ++iRPptr;
                        continue;
                    }
                    ++iRPptr;
                }
            }
        }
        // Every render ends by pushing the buffer to the current consumer.
        this.deliverPixels();
    }

    /**
     * Sends the whole buffer as a single frame, completed with SINGLEFRAMEDONE. Errors from the
     * consumer are ignored.
     */
    private void deliverPixels() {
        try {
            if (this.consumer == null) return;
            this.consumer.setPixels(0, 0, this.icAppWidth, this.icAppHeight, ColorModel.getRGBdefault(), this.projectedImageArrayInt, 0, this.icAppWidth);
            this.consumer.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
        }
        catch (Exception eScrEx) {
            // empty catch block
        }
    }

    /**
     * Does nothing until a frame exists or while a render is running. Fits the current image into
     * the applet keeping its aspect ratio, times dcZoom: an 800x600 image in a 400x400 applet
     * gives ratios 2 and 1.5, scale 0.5, and at zoom 1 a 400x300 image at x 0, y 50.
     */
    private final void paintFrame() {
        if (this.icFrameNum == -1) {
            return;
        }
        if (this.bcPaintImageBusy) {
            return;
        }
        this.bcPaintImageBusy = true;
        Object[] oCptr = (Object[])this.vcMvrImage.elementAt(this.icFrameNum);
        // With no previous frame, image 0 serves as the first transition source.
        Object[] oPptr = (Object[])this.vcMvrImage.elementAt(this.icFrameNumPrev > -1 ? this.icFrameNumPrev : 0);
        Point StartingSize = (Point)oCptr[1];
        double dRatioX = (double)StartingSize.x / (double)this.icAppWidth;
        double dRatioY = (double)StartingSize.y / (double)this.icAppHeight;
        double dRealWidth = dRatioX > dRatioY ? 1.0 / dRatioX : 1.0 / dRatioY;
        this.icW = (int)(this.dcZoom * dRealWidth * (double)StartingSize.x + 0.5);
        this.icH = (int)(this.dcZoom * dRealWidth * (double)StartingSize.y + 0.5);
        this.icX = (this.icAppWidth - this.icW) / 2;
        this.icY = (this.icAppHeight - this.icH) / 2;
        // A placement within one pixel of the full applet in every dimension snaps to it exactly,
        // so rounding leaves no thin border.
        if (this.icX >= -1 && this.icX <= 1 && this.icY >= -1 && this.icY <= 1 && this.icW - this.icAppWidth >= -1 && this.icW - this.icAppWidth <= 1 && this.icH - this.icAppHeight >= -1 && this.icH - this.icAppHeight <= 1) {
            this.icX = 0;
            this.icY = 0;
            this.icW = this.icAppWidth;
            this.icH = this.icAppHeight;
        }
        this.icX += this.icXPan * this.icW / this.icAppWidth;
        this.icY += this.icYPan * this.icH / this.icAppHeight;
        int iHCent = this.icAppWidth / 2;
        int iVCent = this.icAppHeight / 2;
        // The limits keep the image covering a band of half-width icW / (2 * dcZoomMax) around the
        // applet centre; a 400-wide image in a 400-wide applet with dcZoomMax 1.5 gives a slack of
        // 133 and confines icX to -67..67. When a limit applies, the stored pan is rewritten from
        // iXPanNew or iYPanNew.
        int iHSlack = (int)((double)(this.icW / 2) / this.dcZoomMax);
        int iVSlack = (int)((double)(this.icH / 2) / this.dcZoomMax);
        int iXPanNew = (this.icX - (this.icAppWidth - this.icW) / 2) * this.icAppWidth / this.icW;
        int iYPanNew = (this.icY - (this.icAppHeight - this.icH) / 2) * this.icAppHeight / this.icH;
        if (this.icX > iHCent - iHSlack) {
            this.icX = iHCent - iHSlack;
            this.icXPan = iXPanNew;
        }
        if (this.icY > iVCent - iVSlack) {
            this.icY = iVCent - iVSlack;
            this.icYPan = iYPanNew;
        }
        if (this.icX < iHCent - this.icW + iHSlack) {
            this.icX = iHCent - this.icW + iHSlack;
            this.icXPan = iXPanNew;
        }
        if (this.icY < iVCent - this.icH + iVSlack) {
            this.icY = iVCent - this.icH + iVSlack;
            this.icYPan = iYPanNew;
        }
        // Renders with the previous frame as the first source and the current one as the second,
        // at the current effect and progress.
        this.renderTransition((int[])oPptr[0], (int[])oCptr[0], StartingSize.x, StartingSize.y, this.icX, this.icY, this.icW, this.icH, this.icAEffect, this.icAEffectLR, this.icAEffectHL, this.bcAEffectForward, this.dcEffectTime);
        // The first render calls playerReady and creates the offscreen image.
        if (this.imcOffScrImage == null) {
            this.playerReady();
            this.imcOffScrImage = this.createImage(this.icAppWidth, this.icAppHeight);
        }
        // createImage(this) uses this object as the ImageProducer, so the resulting image gets its
        // pixels through startProduction, addConsumer and deliverPixels.
        this.imcOffScrImage.getGraphics().drawImage(this.createImage(this), 0, 0, null);
        this.icFrameNumLoaded = this.icFrameNum;
        // Only once every announced image has arrived and the images form a grid, the frame's row
        // is reported when it changes; 12 images in 3 rows give 4 per row, so frame 9 is row 2.
        if (this.icNumImages == this.icNumImagesFile && this.icNumRows > 1) {
            int iRowTemp = this.icFrameNum / (this.icNumImages / this.icNumRows);
            if (this.icRowSelected != iRowTemp) {
                this.icRowSelected = iRowTemp;
                this.setSelectedRow(this, this.icRowSelected);
            }
        }
        this.repaint(0);
        this.bcPaintImageBusy = false;
    }

    /**
     * Runs the transition into icFrameNum. Playing backward, the previous frame's settings drive
     * it whenever either frame has an effect, so going back replays the transition that led
     * forward. No effect or a zero duration paints the final image at once.
     */
    private void showFrame() {
        int iFotoNum = this.icFrameNum;
        if (this.icFrameNumPrev > -1) {
            byte[] pbyTemp = (byte[])this.vbycAEffect.elementAt(this.icFrameNumPrev);
            int iPrevTEff = pbyTemp[2];
            if (this.iDirection == -1 && (iPrevTEff != 0 || iPrevTEff == 0 && ((byte[])this.vbycAEffect.elementAt(this.icFrameNum))[2] != 0)) {
                iFotoNum = this.icFrameNumPrev;
            }
        }
        byte[] pTransect = (byte[])this.vbycAEffect.elementAt(iFotoNum);
        this.icAEffect = pTransect[2];
        int iFotoTime = ((int[])this.vicImgProperty.elementAt(iFotoNum))[0];
        if (this.icAEffect == 0 || iFotoTime == 0) {
            this.dcEffectTime = 1.0;
            this.paintFrame();
        } else {
            this.dcEffectTime = 0.0;
            // Direction bytes are stored as 0..2 and become -1..1.
            this.icAEffectLR = pTransect[3] - 1;
            this.icAEffectHL = pTransect[4] - 1;
            this.bcAEffectForward = pTransect[5] == 0;
            // Backward playback reverses wipes, slides and pushes, and flips the forward flag of
            // effects 5 and 6, so the transition runs in the opposite direction.
            if (this.iDirection == -1) {
                if (this.icAEffect == 2 || this.icAEffect == 3 || this.icAEffect == 4) {
                    this.icAEffectLR = - this.icAEffectLR;
                    this.icAEffectHL = - this.icAEffectHL;
                }
                if (this.icAEffect == 5 || this.icAEffect == 6) {
                    this.bcAEffectForward = !this.bcAEffectForward;
                }
            }
            long lFrameCallTime = System.currentTimeMillis();
            do {
                // Stops as soon as the engine thread is gone, leaving the transition unfinished.
                if (this.tcThreadEngine == null) return;
                if (!this.tcThreadEngine.isAlive()) {
                    return;
                }
                // With bit 0 of effect byte 0 set, progress grows by 1/duration per step, so 20
                // gives about 20 steps; otherwise it is elapsed milliseconds over duration, so 250
                // ms into 1000 gives 0.25.
                if (this.dcEffectTime < 1.0) {
                    this.dcEffectTime = (pTransect[0] & 1) == 1 ? this.dcEffectTime + 1.0 / (double)iFotoTime : (double)(System.currentTimeMillis() - lFrameCallTime) / (double)iFotoTime;
                }
                this.bcForcePaint = true;
                if (this.dcEffectTime >= 1.0) break;
                this.paintFrame();
                try {
                    Thread.sleep(50);
                }
                catch (InterruptedException iExeep) {
                    return;
                }
            } while (true);
            // The final paint always happens at exactly 1, whatever the last step reached.
            this.dcEffectTime = 1.0;
            this.paintFrame();
        }
    }

    /**
     * Hotlink corners are stored in 0..9999 units of the drawn image, with element 0 the minimum
     * and element 2 the maximum; with icW 400 and icX 0, a left of 2500 maps to x 100. Records the
     * index in icTentativeHotlinkIndex, which dispatchHotlinkEvent reads back.
     */
    private final Rectangle hotlinkBounds(int iActionIndex) {
        this.icTentativeHotlinkIndex = iActionIndex;
        Rectangle rRetVal = new Rectangle();
        Vector vLeft = this.getSpatialVector(iActionIndex, 0);
        Vector vTop = this.getSpatialVector(iActionIndex, 1);
        rRetVal.x = this.icW * (Integer)vLeft.elementAt(0) / 9999 + this.icX;
        rRetVal.y = this.icH * (Integer)vTop.elementAt(0) / 9999 + this.icY;
        rRetVal.width = this.icW * ((Integer)vLeft.elementAt(2) - (Integer)vLeft.elementAt(0)) / 9999;
        rRetVal.height = this.icH * ((Integer)vTop.elementAt(2) - (Integer)vTop.elementAt(0)) / 9999;
        return rRetVal;
    }

    /**
     * byForceEventType -1 is the hover test from update: the event type stays 0, and while a
     * transition is under half done the previous frame is queried. Event types 0, 4, 5, 100 and
     * 101 have their coordinates converted to 0..9999 image units; 101 converts both corners.
     * Returns 0 when not ready or when there is no action handler, otherwise 1.
     */
    private int dispatchHotlinkEvent(byte byForceEventType, int iXUp, int iYUp, int iXDown, int iYDown) {
        int iFotoNumForEvent = this.icFrameNum;
        if (!this.bAhReady) {
            return 0;
        }
        if (this.masterObject == null || this.masterObject.actionHandler == null) {
            this.icHotlinkIndex = -1;
            return 0;
        }
        byte byEventType = 0;
        if (byForceEventType != -1) {
            byEventType = byForceEventType;
        } else {
            if (this.icAEffect != 0 && this.dcEffectTime < 0.5) {
                iFotoNumForEvent = this.icFrameNumPrev;
            }
        }
        if (byEventType == 4 || byForceEventType == 5 || byEventType == 0 || byEventType == 100 || byEventType == 101) {
            iXUp = (iXUp - this.icX) * 9999 / this.icW;
            iYUp = (iYUp - this.icY) * 9999 / this.icH;
            if (byEventType == 101) {
                iXDown = (iXDown - this.icX) * 9999 / this.icW;
                iYDown = 9999 * (iYDown - this.icY) / this.icH;
            }
        }
        // The four vertices trace the rectangle between the two corners; only type 101 passes all
        // four, all other types pass two.
        Vector vTX = new Vector();
        Vector vTY = new Vector();
        vTX.addElement(new Integer(iXUp));
        vTY.addElement(new Integer(iYUp));
        vTX.addElement(new Integer(iXDown));
        vTY.addElement(new Integer(iYUp));
        vTX.addElement(new Integer(iXDown));
        vTY.addElement(new Integer(iYDown));
        vTX.addElement(new Integer(iXUp));
        vTY.addElement(new Integer(iYDown));
        int iNumVerts = 2;
        if (byEventType == 101) {
            iNumVerts = 4;
        }
        Vector vActionIndecies = this.handleMediaEvent(this, this.trackID, byEventType, iFotoNumForEvent, iNumVerts, vTX, vTY);
        int iClosestDistance = 100000000;
        int iClosestIndex = -1;
        int iCounter = 0;
        while (iCounter < vActionIndecies.size()) {
            int nextAction = (Integer)vActionIndecies.elementAt(iCounter);
            int nextActionType = this.getActionType(nextAction);
            int nextActionSubType = this.getActionSubType(nextAction);
            // In hover mode every returned action is treated as a hotlink and only hit-tested,
            // never handled.
            if (byForceEventType == -1) {
                nextActionSubType = 2;
                nextActionType = 6;
            }
            if (nextActionType == 6) {
                if (nextActionSubType != 2) {
                    ++iCounter;
                    continue;
                }
                Rectangle bBounds = this.hotlinkBounds(nextAction);
                // A hit allows one pixel of margin around the bounds. The score is width plus
                // height plus the centre's distance from the mouse on each axis, so smaller and
                // more central hotlinks win: 100x50 bounds with a centre offset of 10 and 5 score
                // 165.
                if (bBounds.x - 1 <= this.icMouseX && this.icMouseX <= bBounds.x + bBounds.width + 1 && bBounds.y - 1 <= this.icMouseY && this.icMouseY <= bBounds.y + bBounds.height + 1) {
                    int iDistance = (int)Math.sqrt(bBounds.width * bBounds.width) + (int)Math.sqrt(bBounds.height * bBounds.height) + Math.abs(bBounds.x + bBounds.width / 2 - this.icMouseX) + Math.abs(bBounds.y + bBounds.height / 2 - this.icMouseY);
                    if (iDistance < iClosestDistance) {
                        this.rToDraw = bBounds;
                        iClosestDistance = iDistance;
                        iClosestIndex = this.icTentativeHotlinkIndex;
                    }
                }
                if (byForceEventType == -1) {
                    ++iCounter;
                    continue;
                }
                // Outside hover mode a hit hotlink causes the current icHotlinkIndex to be handled
                // rather than the returned action.
                nextAction = this.icHotlinkIndex;
            }
            this.handleAction(nextAction);
            ++iCounter;
        }
        // Hover mode keeps the best hit only while the mouse is inside the applet; otherwise no
        // hotlink is active.
        if (byForceEventType != -1) return 1;
        if (!this.bcOutside && iClosestDistance != 100000000) {
            this.icHotlinkIndex = iClosestIndex;
            return 1;
        }
        this.icHotlinkIndex = -1;
        return 1;
    }

    /**
     * The same read with no length limit.
     */
    private byte[] readByteArray(DataInputStream diStream) throws IOException {
        return this.readByteArray(diStream, Integer.MAX_VALUE);
    }

    /**
     * Reads a 4-byte big-endian length and then that many bytes. A negative or over-limit length,
     * a failed allocation or a non-IO exception yields null; IOExceptions, including end of
     * stream, propagate to the caller.
     */
    private byte[] readByteArray(DataInputStream diStream, int iMaxLength) throws IOException {
        try {
            int iLength = diStream.readInt();
            if (iLength < 0 || iLength > iMaxLength) return null;
            byte[] byteDst = new byte[iLength];
            diStream.readFully(byteDst);
            return byteDst;
        }
        catch (IOException ioEx) {
            throw ioEx;
        }
        catch (OutOfMemoryError | Exception ex) {
            return null;
        }
    }

    /**
     * Y gives true and N gives false, both case-insensitive; a missing or other value keeps the
     * default.
     */
    private boolean readBooleanParameter(Applet aplParamSrc, String sParamName, boolean bDefaultValue) {
        String sParam = aplParamSrc.getParameter(sParamName);
        if (sParam == null) return bDefaultValue;
        if (sParam.equalsIgnoreCase("Y")) {
            bDefaultValue = true;
        }
        if (!sParam.equalsIgnoreCase("N")) return bDefaultValue;
        bDefaultValue = false;
        return bDefaultValue;
    }

    /**
     * Keeps a single consumer, replacing any earlier one, describes the frame and pushes the
     * current buffer at once.
     */
    @Override
    public synchronized void addConsumer(ImageConsumer icVar) {
        this.consumer = icVar;
        this.consumer.setDimensions(this.icAppWidth, this.icAppHeight);
        this.consumer.setColorModel(ColorModel.getRGBdefault());
        this.consumer.setHints(this.hints);
        try {
            this.deliverPixels();
        }
        catch (Exception eScrEx) {
            // On failure the consumer, if still set, is told IMAGEERROR.
            if (this.consumer == null) return;
            this.consumer.imageComplete(ImageConsumer.IMAGEERROR);
        }
    }

    /**
     * Frame type 0 carries image records, 1 a header and 2 an option list. Returns iDataLength
     * when parsed, -1 on any error, and 0 after end of data.
     */
    @Override
    public final int consumeFrame(byte byCurrentTrackID, int iCTS, byte byFrameType, short shFrameFlags, int iDataLength, int iStartOfFrame, DataInputStream diStream) {
        if (this.bcEndOfData) return 0;
        try {
            switch (byFrameType) {
                case 0: {
                    // Each record is 6 effect bytes, three ints and four shorts (26 bytes), then a
                    // 4-byte length and the image bytes, so it takes 30 plus the image length. The
                    // image limit is what remains after those 30; a 5030-byte frame with one
                    // 5000-byte image is exactly consumed.
                    int iBytesConsumed = 0;
                    MediaTracker MedTrack = null;
                    int iImageNum = 0;
                    try {
                        MedTrack = new MediaTracker(this);
                    }
                    catch (OutOfMemoryError MemEx) {
                        throw new Exception("Unable to create Media Tracer.");
                    }
                    while (iBytesConsumed < iDataLength - 20) {
                        byte[] Effects = new byte[6];
                        diStream.readFully(Effects);
                        // Entries at the same index across vbycAEffect, vicImgProperty and
                        // vcMvrImage belong to the same image.
                        this.vbycAEffect.insertElementAt(Effects, iImageNum);
                        int[] iptrTiming = new int[]{diStream.readInt(), diStream.readInt(), diStream.readInt(), diStream.readShort(), diStream.readShort(), diStream.readShort(), diStream.readShort()};
                        this.vicImgProperty.insertElementAt(iptrTiming, iImageNum);
                        byte[] ibyImageBin = this.readByteArray(diStream, iDataLength - iBytesConsumed - 30);
                        if (ibyImageBin == null) break;
                        iBytesConsumed += 20 + ibyImageBin.length + 10;
                        Image imPrima = this.createImage(this.mediaSubType, ibyImageBin);
                        MedTrack.addImage(imPrima, iImageNum);
                        // Blocks until the image is decoded; a decode error aborts the whole frame
                        // with -1.
                        MedTrack.waitForID(iImageNum);
                        if (MedTrack.isErrorID(iImageNum)) {
                            throw new Exception("Unable to decode image.");
                        }
                        Object[] oPixels = this.grabImagePixels(imPrima);
                        if (oPixels == null) {
                            throw new Exception("Unable to grab image pixels.");
                        }
                        this.vcMvrImage.insertElementAt(oPixels, iImageNum);
                        ++iImageNum;
                        this.icNumImages = iImageNum;
                        // Reports event 20 after each image; it is dropped while bAhReady is still
                        // false.
                        this.dispatchHotlinkEvent((byte)20, 0, 0, 0, 0);
                    }
                    break;
                }
                // Header: one skipped byte, the announced image count, 4 skipped bytes, the row
                // count and 8 more skipped bytes.
                case 1: {
                    diStream.readByte();
                    this.icNumImagesFile = diStream.readInt();
                    diStream.skipBytes(4);
                    this.icNumRows = diStream.readShort();
                    diStream.skipBytes(8);
                    break;
                }
                // Each entry is a type short and a size short. Types 0 and 3 always take 4 bytes
                // and type 1 takes 2, whatever their size says; only unknown types are skipped by
                // size - 4.
                case 2: {
                    int iBytesConsumed = 0;
                    while (iBytesConsumed < iDataLength - 4) {
                        short shType = diStream.readShort();
                        short shSize = diStream.readShort();
                        iBytesConsumed += 4;
                        switch (shType) {
                            case 0: {
                                // Bit 0 of the first two bytes enables column and row wrapping for
                                // drag scrubbing.
                                this.bcWrapCols = (diStream.readByte() & 1) == 1;
                                this.bcWrapRows = (diStream.readByte() & 1) == 1;
                                diStream.readByte();
                                diStream.readByte();
                                break;
                            }
                            case 3: {
                                this.dcZoomMin = (double)diStream.readShort() / 100.0;
                                this.dcZoomMax = (double)diStream.readShort() / 100.0;
                                break;
                            }
                            case 1: {
                                this.icAnimBehavior = diStream.readShort();
                                iBytesConsumed += 2;
                                continue;
                            }
                            default: {
                                int iSkips = shSize - 4;
                                diStream.skipBytes(iSkips);
                                iBytesConsumed += iSkips;
                                continue;
                            }
                        }
                        iBytesConsumed += 4;
                    }
                    break;
                }
            }
            // Hotlink dispatch becomes possible after any successfully parsed frame.
            this.bAhReady = true;
        }
        catch (IOException iEx) {
            return -1;
        }
        catch (Exception tiEx) {
            tiEx.printStackTrace();
            return -1;
        }
        return iDataLength;
    }

    /**
     * Keeps the column and moves to the given row: with 4 frames per row, frame 6 (column 2) moved
     * to row 2 becomes frame 10. pause then settles and repaints it.
     */
    @Override
    public void setRow(int iRowToSetTo) {
        this.icFrameNum = iRowToSetTo * (this.icNumImages / this.icNumRows) + this.icFrameNum % (this.icNumImages / this.icNumRows);
        this.pause();
    }

    /**
     * Requires init to have started the thread. State 0 makes run return; the join waits in 50 ms
     * slices until the thread has ended, then the decoded data is dropped.
     */
    @Override
    public void destroy() {
        this.setThreadState((byte)0);
        while (this.tcThreadEngine.isAlive()) {
            try {
                this.tcThreadEngine.join(50);
            }
            catch (InterruptedException ex) {
            }
        }
        this.tcThreadEngine = null;
        this.icFrameNum = -1;
        this.vbycAEffect = null;
        this.vcMvrImage = null;
        this.vicImgProperty = null;
        this.imcOffScrImage = null;
        System.gc();
    }

    /**
     * Turning zoom on with a direction starts tick's zoom loop; turning it off or passing
     * direction 0 stops it. Pausing keeps the thread ticking in state 1, which still runs the zoom
     * loop. Always returns 0.
     */
    @Override
    public int zoom(boolean bZoomOn, int iZoomDir) {
        if (bZoomOn) {
            this.icZoomDir = iZoomDir;
            this.bcMustZoom = true;
            this.bcMustPauseZoom = false;
        }
        if (!bZoomOn || iZoomDir == 0) {
            this.bcMustPauseZoom = true;
        }
        if (!this.bcAnimPaused) {
            this.pause();
        }
        return 0;
    }

    /**
     * Sizes everything from the applet, allocates the screen buffer and about 10.7 rows' worth of
     * dissolve thresholds (4286 for a 400-wide applet), reads the ShowALink parameter, resets
     * state and starts the engine thread once. Returns 1.
     */
    @Override
    public int init(hm20master hActionManager) {
        super.init(hActionManager);
        this.setBackground(Color.white);
        this.icAppWidth = this.masterObject.mainApplet.size().width;
        this.icAppHeight = this.masterObject.mainApplet.size().height;
        this.projectedImageArrayInt = new int[this.icAppWidth * this.icAppHeight];
        this.icRandomLength = 0;
        this.dvcSavedRandomOut = null;
        this.icRandomLength = (int)(10.717 * (float)this.icAppWidth);
        this.dvcSavedRandomOut = new double[this.icRandomLength];
        int iCounter = 0;
        while (iCounter < this.icRandomLength) {
            this.dvcSavedRandomOut[iCounter] = Math.random();
            ++iCounter;
        }
        this.bShowALink = this.readBooleanParameter(this.masterObject.mainApplet, "ShowALink", this.bShowALink);
        this.resetState();
        if (this.tcThreadEngine != null) return 1;
        this.tcThreadEngine = new Thread(this);
        this.setThreadState((byte)2);
        this.tcThreadEngine.start();
        return 1;
    }

    /**
     * Settles any transition: under half done it falls back to the previous frame, otherwise it
     * keeps the new one, and it repaints only if the frame or progress changed. State 9 is
     * reported only on the first pause; the thread keeps ticking every 200 ms in state 1.
     */
    @Override
    public int pause() {
        this.icAEffect = 0;
        if (this.dcEffectTime < 0.5) {
            this.icFrameNum = this.icFrameNumPrev;
        }
        if (this.icFrameNumPrev != this.icFrameNum || this.dcEffectTime != 1.0) {
            this.icFrameNumPrev = this.icFrameNum;
            this.dcEffectTime = 1.0;
            this.paintFrame();
        }
        if (!this.bcAnimPaused) {
            this.setControlState(this, 11, 9);
        }
        this.bcAnimPaused = true;
        this.setThreadState((byte)1);
        return 0;
    }

    /**
     * 0 rewinds to frame 0 and reports 9 without changing the paused flag; 1 and -1 settle through
     * pause first, then play in that direction. Returns the command.
     */
    @Override
    public int play(int iCommand) {
        switch (iCommand) {
            case 0: {
                this.icFrameNum = 0;
                this.setControlState(this, 11, 9);
                break;
            }
            case 1: 
            case -1: {
                this.pause();
                this.playInDirection(iCommand);
            }
        }
        return iCommand;
    }

    @Override
    public synchronized boolean isConsumer(ImageConsumer icVar) {
        if (icVar != this.consumer) return false;
        return true;
    }

    /**
     * Runs once; later calls return true at once. For a grid it reports mode 3 with a zoom range
     * or 1 without, plus the row count, then the row icFrameNum / icNumRows, and finally sends
     * event 21.
     */
    @Override
    public boolean endOfData(byte byInTrackID) {
        if (this.bcEndOfData) return true;
        this.bcEndOfData = true;
        if (this.icNumRows > 1) {
            this.setControlModes(this, this.dcZoomMin < this.dcZoomMax ? 3 : 1, this.icNumRows);
            this.clampZoom();
            this.icRowSelected = this.icFrameNum / this.icNumRows;
            this.setSelectedRow(this, this.icRowSelected);
        }
        this.dispatchHotlinkEvent((byte)21, 0, 0, 0, 0);
        return true;
    }

    /**
     * One step of the engine thread, called repeatedly from run.
     */
    public void tick(int iAnimBehavior) {
        if (this.bycThreadState == 0) {
            return;
        }
        if (this.bcMustZoom) {
            // Each zoom step scales by 1 plus elapsed milliseconds / 5000, so a 100 ms step
            // multiplies or divides by about 1.02. The loop ends on bcMustPauseZoom, on a zero
            // direction (clampZoom clears it at a limit), or when zoom is called again, in which
            // case the next tick restarts it.
            double dTimeFactor = 1.01;
            this.bcMustZoom = false;
            while (!this.bcMustZoom) {
                long lLastTime = System.currentTimeMillis();
                if (this.icZoomDir > 0) {
                    this.dcZoom *= dTimeFactor;
                }
                if (this.icZoomDir < 0) {
                    this.dcZoom /= dTimeFactor;
                }
                this.clampZoom();
                this.paintFrame();
                try {
                    Thread.sleep(100);
                }
                catch (InterruptedException iExeep) {
                    // empty catch block
                }
                dTimeFactor = (double)(System.currentTimeMillis() - lLastTime) / 5000.0 + 1.0;
                if (this.bcMustPauseZoom || this.icZoomDir == 0) break;
            }
            this.bcMustPauseZoom = false;
        }
        if (this.bcAnimPaused) {
            return;
        }
        // Behavior 1 advances one frame; a play restarted on the last frame begins again at 0, and
        // once all data is in, running past the end pauses on the last frame.
        if (iAnimBehavior > 0 && !this.bcAnimPaused) {
            int iNewFrameNum = this.icFrameNum;
            if (iAnimBehavior == 1) {
                if (this.bcAnimOnceJustRestarted && this.icFrameNum == this.icNumImages - 1) {
                    iNewFrameNum = 0;
                } else {
                    ++iNewFrameNum;
                }
                this.bcAnimOnceJustRestarted = false;
                if (this.bcEndOfData && iNewFrameNum > this.icNumImages - 1 && iAnimBehavior == 1) {
                    this.pause();
                    iNewFrameNum = this.icNumImages - 1;
                }
            }
            // While images are still loading, behavior 2 does not step past the last one;
            // otherwise it wraps at both ends in iDirection.
            if (iAnimBehavior == 2 && (this.bcEndOfData || !this.bcEndOfData && iNewFrameNum < this.icNumImages - 1)) {
                iNewFrameNum += this.iDirection;
                if (iNewFrameNum > this.icNumImages - 1) {
                    iNewFrameNum = 0;
                }
                if (iNewFrameNum < 0) {
                    iNewFrameNum = this.icNumImages - 1;
                }
            }
            // Behavior 3 turns around at frame 0 and the last frame.
            if (iAnimBehavior == 3) {
                if (this.bcEndOfData || !this.bcEndOfData && iNewFrameNum < this.icNumImages - 1) {
                    if (iNewFrameNum <= 0) {
                        this.iDirection = 1;
                    }
                    if (iNewFrameNum >= this.icNumImages - 1) {
                        this.iDirection = -1;
                    }
                    iNewFrameNum += this.iDirection;
                }
            }
            if (iNewFrameNum < 0) {
                iNewFrameNum = 0;
            }
            this.icFrameNum = iNewFrameNum > this.icNumImages - 1 ? this.icNumImages - 1 : iNewFrameNum;
            // A transition runs only when the frame actually changed.
            if (this.icFrameNum != this.icFrameNumPrev) {
                this.showFrame();
            }
            this.icFrameNumPrev = this.icFrameNum;
        }
        // Behavior 0 repaints the current frame without a transition; run uses it to show the
        // first frame.
        if (iAnimBehavior == 0) {
            this.icAEffectIn = 0;
            this.dcEffectTime = 1.0;
            this.paintFrame();
        }
        // A zoom request made during this tick is served on the next tick without sleeping.
        if (this.bcMustZoom) return;
        long iNow = System.currentTimeMillis();
        this.icAEffect = 0;
        try {
            // Waits the current image's interval, counted from after the frame was shown, but at
            // least 50 ms.
            this.icAnimInterval = ((int[])this.vicImgProperty.elementAt(this.icFrameNum))[1];
            Thread.sleep(Math.max(50, iNow + (long)this.icAnimInterval - System.currentTimeMillis()));
        }
        catch (InterruptedException iExep) {
            return;
        }
    }

    /**
     * Records where the press started, which hotlink was under it, whether it was a plain press
     * without Control or Meta, and the zoom at that moment.
     */
    @Override
    public boolean mouseDown(Event evtMouse, int iMouseX, int iMouseY) {
        this.flg = evtMouse.clickCount == 2;
        if (this.flg) {
            return true;
        }
        this.icLastY = iMouseY;
        this.icLastX = iMouseX;
        this.icMouseDownX = iMouseX;
        this.icMouseDownY = iMouseY;
        this.icMouseDownActionIndex = this.icHotlinkIndex;
        this.bcMouseDownFrameNotDisturbed = true;
        int iCtlMetaKeysCheck = evtMouse.controlDown() ? 0 : (evtMouse.metaDown() ? 0 : 1);
        this.bcLeftMouseWasDown = iCtlMetaKeysCheck != 0;
        this.dcLastZoom = this.dcZoom;
        if (this.icFrameNum == -1) {
            return true;
        }
        this.repaint();
        return true;
    }

    @Override
    public boolean mouseEnter(Event evtMouseEnt, int iMouseX, int iMouseY) {
        this.icMouseX = iMouseX;
        this.icMouseY = iMouseY;
        this.bcOutside = false;
        // Reports entry as event 4 at the pointer, which also becomes the hover position.
        this.dispatchHotlinkEvent((byte)4, iMouseX, iMouseY, 0, 0);
        this.repaint();
        return true;
    }

    @Override
    public boolean mouseExit(Event evtMouseEx, int iMouseX, int iMouseY) {
        this.bcOutside = true;
        // Reports exit as event 5; bcOutside set first makes later hover tests clear the hotlink.
        this.dispatchHotlinkEvent((byte)5, 0, 0, 0, 0);
        this.repaint();
        return true;
    }

    /**
     * Moving more than 7 pixels (horizontal plus vertical) from the press pauses playback. Shift
     * pans, a plain drag scrubs through frames, and Control or Meta zooms.
     */
    @Override
    public boolean mouseDrag(Event evtMouseDrag, int iMouseX, int iMouseY) {
        boolean bFrameJump = false;
        int iFrameNumAtStart = this.icFrameNum;
        int iNewFrameNum = iFrameNumAtStart;
        if (Math.abs(iMouseX - this.icMouseDownX) + Math.abs(iMouseY - this.icMouseDownY) > 7) {
            this.pause();
        }
        this.icMouseX = iMouseX;
        this.icMouseY = iMouseY;
        if (this.icFrameNum == -1) {
            return true;
        }
        this.dispatchHotlinkEvent((byte)100, iMouseX, iMouseY, 0, 0);
        if (evtMouseDrag.shiftDown()) {
            this.bcPanning = true;
            this.icXPan += iMouseX - this.icLastX;
            this.icYPan += iMouseY - this.icLastY;
            this.icLastX = iMouseX;
            this.icLastY = iMouseY;
            bFrameJump = true;
        } else {
            // Narrow applets scale the scrub span: at width 320 both spans are 280.
            if (this.icAppWidth < 400) {
                this.icMouseMotion.y = this.icMouseMotion.x = 350 * this.icAppWidth / 400;
            } else {
                this.icMouseMotion.x = 300;
                this.icMouseMotion.y = 150;
            }
            int iCtlMetaKeysCheck = evtMouseDrag.controlDown() ? 0 : (evtMouseDrag.metaDown() ? 0 : 1);
            if (iCtlMetaKeysCheck != 0) {
                bFrameJump = false;
                this.bcPanning = false;
                // Single row: one frame per span / frames pixels (at least 1), counted on the
                // dominant axis's excess over the other. With 30 images and span 300 the step is
                // 10, and a move of 35 across and 5 down jumps 3 frames forward; right or up moves
                // forward.
                if (this.icNumRows == 1) {
                    int iMouseMoveMag = Math.abs(Math.abs(iMouseX - this.icLastX) - Math.abs(iMouseY - this.icLastY));
                    int iJumpMinLen = this.icMouseMotion.x / this.icNumImages == 0 ? 1 : this.icMouseMotion.x / this.icNumImages;
                    int iFrameJump = iJumpMinLen;
                    if (iMouseMoveMag > iJumpMinLen) {
                        iJumpMinLen = iMouseMoveMag / iFrameJump;
                        if (Math.abs(iMouseX - this.icLastX) > Math.abs(iMouseY - this.icLastY)) {
                            if (iMouseX > this.icLastX) {
                                iNewFrameNum += iJumpMinLen;
                            }
                            if (iMouseX < this.icLastX) {
                                iNewFrameNum -= iJumpMinLen;
                            }
                        } else {
                            if (iMouseY > this.icLastY) {
                                iNewFrameNum -= iJumpMinLen;
                            }
                            if (iMouseY < this.icLastY) {
                                iNewFrameNum += iJumpMinLen;
                            }
                        }
                        // With column wrapping a jump past either end wraps around; the clamps
                        // below then keep it in range.
                        if (this.bcWrapCols) {
                            if (iNewFrameNum < 0) {
                                iNewFrameNum += this.icNumImages;
                            }
                            if (iNewFrameNum > this.icNumImages - 1) {
                                iNewFrameNum -= this.icNumImages;
                            }
                        }
                        if (iNewFrameNum < 0) {
                            iNewFrameNum = 0;
                        }
                        if (iNewFrameNum > this.icNumImages - 1) {
                            iNewFrameNum = this.icNumImages - 1;
                        }
                        this.icLastX = iMouseX;
                        this.icLastY = iMouseY;
                    }
                }
                // Grid: crossing span / frames per row pixels moves one column and span / rows
                // pixels one row; 12 images in 3 rows give 75 and 50.
                if (this.icNumRows > 1) {
                    int iFramesPerRow = this.icNumImages / this.icNumRows == 0 ? 1 : this.icNumImages / this.icNumRows;
                    int iWidthJump = this.icMouseMotion.x / iFramesPerRow;
                    int iHeightJump = this.icMouseMotion.y / this.icNumRows;
                    if (Math.abs(iMouseX - this.icLastX) > iWidthJump) {
                        if (this.bcWrapCols) {
                            if (iMouseX > this.icLastX) {
                                if (iNewFrameNum % iFramesPerRow != iFramesPerRow - 1) {
                                    ++iNewFrameNum;
                                } else {
                                    iNewFrameNum -= iFramesPerRow - 1;
                                }
                            }
                            if (iMouseX < this.icLastX) {
                                if (iNewFrameNum % iFramesPerRow == 0) {
                                    iNewFrameNum += iFramesPerRow - 1;
                                } else {
                                    --iNewFrameNum;
                                }
                            }
                        } else {
                            if (iMouseX > this.icLastX && iNewFrameNum % iFramesPerRow != iFramesPerRow - 1) {
                                ++iNewFrameNum;
                            }
                            if (iMouseX < this.icLastX && iNewFrameNum % iFramesPerRow != 0) {
                                --iNewFrameNum;
                            }
                        }
                        this.icLastX = iMouseX;
                    }
                    if (Math.abs(iMouseY - this.icLastY) > iHeightJump) {
                        if (this.bcWrapRows) {
                            if (iMouseY > this.icLastY) {
                                if (iNewFrameNum / iFramesPerRow != this.icNumRows - 1) {
                                    iNewFrameNum += iFramesPerRow;
                                } else {
                                    iNewFrameNum -= this.icNumImages - iFramesPerRow;
                                }
                            }
                            if (iMouseY < this.icLastY) {
                                if (iNewFrameNum / iFramesPerRow == 0) {
                                    iNewFrameNum += this.icNumImages - iFramesPerRow;
                                } else {
                                    iNewFrameNum -= iFramesPerRow;
                                }
                            }
                        } else {
                            if (iMouseY > this.icLastY && iNewFrameNum / iFramesPerRow != this.icNumRows - 1) {
                                iNewFrameNum += iFramesPerRow;
                            }
                            if (iMouseY < this.icLastY && iNewFrameNum / iFramesPerRow != 0) {
                                iNewFrameNum -= iFramesPerRow;
                            }
                        }
                        this.icLastY = iMouseY;
                    }
                }
                // Brings a negative or overflowing frame back into 0..icNumImages-1.
                iNewFrameNum = iNewFrameNum < 0 ? this.icNumImages + iNewFrameNum : iNewFrameNum;
                iNewFrameNum %= this.icNumImages;
                this.bcZooming = false;
            } else {
                // Zoom scales by (150 + d) / 150 for the dominant-axis excess d, so d 15 gives
                // 1.1; a leftward or downward drag makes d negative and zooms out.
                this.bcZooming = true;
                int iZoomDelta = Math.abs(Math.abs(iMouseX - this.icLastX) - Math.abs(iMouseY - this.icLastY));
                if (iZoomDelta > 0) {
                    if (Math.abs(iMouseX - this.icLastX) > Math.abs(iMouseY - this.icLastY) && iMouseX < this.icLastX || Math.abs(iMouseX - this.icLastX) < Math.abs(iMouseY - this.icLastY) && iMouseY > this.icLastY) {
                        iZoomDelta = - iZoomDelta;
                    }
                    this.dcZoom *= (double)(150 + iZoomDelta) / 150.0;
                    this.clampZoom();
                    this.icLastX = iMouseX;
                    this.icLastY = iMouseY;
                }
            }
        }
        // After any change the press no longer counts as a click. Setting icFrameNumPrev to the
        // new frame first keeps pause from falling back and renders with both sources equal, so no
        // transition appears.
        if (bFrameJump || iNewFrameNum != iFrameNumAtStart || this.dcLastZoom != this.dcZoom || this.icFrameNum != this.icFrameNumLoaded || this.icHotlinkIndex != this.icUpdateOldHotlinkIndex) {
            this.bcMouseDownFrameNotDisturbed = false;
            if (this.icFrameNum != iNewFrameNum) {
                this.icFrameNumPrev = iNewFrameNum;
            }
            this.icFrameNum = iNewFrameNum > -1 ? iNewFrameNum : -1;
            this.pause();
            this.paintFrame();
        }
        return true;
    }

    /**
     * Hover test as event 100 at the pointer, then a repaint so the outline and cursor follow.
     */
    @Override
    public boolean mouseMove(Event evtMouseMoved, int iMouseX, int iMouseY) {
        this.icMouseX = iMouseX;
        this.icMouseY = iMouseY;
        if (this.icFrameNum == -1) {
            return true;
        }
        this.dispatchHotlinkEvent((byte)100, iMouseX, iMouseY, 0, 0);
        this.bcOutside = false;
        this.repaint();
        return true;
    }

    @Override
    public boolean mouseUp(Event evtMouseUp, int iMouseX, int iMouseY) {
        if (this.flg) {
            return true;
        }
        if (this.icFrameNum == -1) {
            return true;
        }
        // A plain click (not shifted, on a hotlink, under 7 pixels of travel, nothing changed
        // since the press) pauses and sends event 0 at the click point. Any other short unshifted
        // click toggles between pause and play in the current direction.
        if (this.bcLeftMouseWasDown && !evtMouseUp.shiftDown() && this.icMouseDownActionIndex != -1 && Math.abs(iMouseX - this.icMouseDownX) + Math.abs(iMouseY - this.icMouseDownY) < 7 && this.bcMouseDownFrameNotDisturbed) {
            this.pause();
            this.icMouseDownActionIndex = -1;
            this.bcMouseDownFrameNotDisturbed = false;
            this.dispatchHotlinkEvent((byte)0, iMouseX, iMouseY, 0, 0);
        } else {
            if (this.bcMouseDownFrameNotDisturbed && !evtMouseUp.shiftDown() && Math.abs(iMouseX - this.icMouseDownX) + Math.abs(iMouseY - this.icMouseDownY) < 7) {
                if (!this.bcAnimPaused) {
                    this.pause();
                } else {
                    if (this.iDirection > 0) {
                        this.play(1);
                    } else {
                        this.play(-1);
                    }
                    if (this.icAnimBehavior == 1) {
                        this.bcAnimOnceJustRestarted = true;
                    }
                }
            }
        }
        this.repaint();
        return true;
    }

    /**
     * Draws the last rendered frame, outlines the hovered hotlink in red when ShowALink allows,
     * and shows a hand cursor over any hotlink. Records which frame reached the screen for
     * update's checks.
     */
    @Override
    public void paint(Graphics scOutput) {
        if (this.imcOffScrImage == null) {
            return;
        }
        try {
            scOutput.drawImage(this.imcOffScrImage, 0, 0, null);
            if (this.bShowALink && this.icHotlinkIndex != -1) {
                scOutput.setColor(Color.red);
                scOutput.drawRect(this.rToDraw.x, this.rToDraw.y, this.rToDraw.width, this.rToDraw.height);
            }
            if (this.icHotlinkIndex != -1) {
                if (this.masterObject.getCursorType() != Cursor.HAND_CURSOR) {
                    this.masterObject.setCursorType(Cursor.HAND_CURSOR);
                }
            } else if (this.masterObject.getCursorType() != Cursor.DEFAULT_CURSOR) {
                this.masterObject.setCursorType(Cursor.DEFAULT_CURSOR);
            }
            this.icFrameNumPainted = this.icFrameNumLoaded;
        }
        catch (Exception eExep) {
            // empty catch block
        }
    }

    /**
     * Clears all decoded images and view state back to defaults; the thread state, the screen
     * buffer and the dissolve thresholds are kept.
     */
    public void resetState() {
        this.vbycAEffect = new Vector();
        this.vcMvrImage = new Vector();
        this.vicImgProperty = new Vector();
        this.dcEffectTime = 0.0;
        this.icZoomDir = 0;
        this.bcMustZoom = false;
        this.bcMustPauseZoom = false;
        this.bcOutside = true;
        this.bcEndOfData = false;
        this.bcForcePaint = false;
        this.bcLoaded = false;
        this.icNumImagesFile = 0;
        this.icNumRows = 1;
        this.bcWrapRows = false;
        this.bcWrapCols = false;
        this.icAnimBehavior = 2;
        this.dcZoomMin = 1.0;
        this.dcZoomMax = 1.5;
        this.icAnimInterval = 1000;
        this.bcAnimOnceJustRestarted = false;
        this.bcAnimPaused = false;
        this.icRowSelected = -1;
        this.icZoomMask = -1;
        this.icNumImages = 0;
        this.icFrameNum = -1;
        this.icFrameNumLoaded = -1;
        this.icFrameNumPainted = -1;
        this.dcZoom = 1.0;
        this.icYPan = 0;
        this.icXPan = 0;
        this.icLastY = 0;
        this.icLastX = 0;
        this.icMouseDownY = 0;
        this.icMouseDownX = 0;
        this.icMouseY = 0;
        this.icMouseX = 0;
        this.icMouseDownActionIndex = -1;
        this.bcLeftMouseWasDown = false;
        this.bcMouseDownFrameNotDisturbed = false;
        this.bcZooming = false;
        this.bcPanning = false;
        this.bcPaintImageBusy = false;
        this.dcLastZoom = 1.0;
        this.icTentativeHotlinkIndex = -1;
        this.icHotlinkIndex = -1;
        this.icUpdateOldHotlinkIndex = -1;
        this.flg = false;
    }

    /**
     * Only the registered consumer can be removed.
     */
    @Override
    public synchronized void removeConsumer(ImageConsumer icVar) {
        if (this.consumer != icVar) return;
        this.consumer = null;
    }

    /**
     * Nothing to do: deliverPixels always sends the full buffer top-down in one call.
     */
    @Override
    public void requestTopDownLeftRightResend(ImageConsumer icVar) {
    }

    /**
     * Polls every 100 ms for the first image and returns if the state reaches 0 first; an
     * exception during the wait goes straight on to showing frames. Mode bit 1 is set unless the
     * file announced exactly one image and bit 2 when a zoom range exists; rows are passed only
     * once all data is in. Control state 9 is reported for behavior 0, 3 otherwise.
     */
    @Override
    public void run() {
        this.bcForcePaint = true;
        waitForImages: {
            try {
                do {
                    if (this.icNumImages >= 1) break waitForImages;
                    Thread.sleep(100);
                } while (this.bycThreadState != 0);
                return;
            }
            catch (Exception eThEx) {
                // empty catch block
            }
        }
        this.icFrameNum = 0;
        this.bcAnimPaused = false;
        this.icFrameNumPrev = 0;
        this.tick(0);
        int iModes = this.icNumImagesFile != 1 ? 1 : 0;
        iModes = this.dcZoomMin < this.dcZoomMax ? iModes | 2 : iModes;
        int iRowsExtern = this.bcEndOfData && this.icNumRows != 1 ? this.icNumRows : 0;
        this.setControlModes(this, iModes, iRowsExtern);
        this.clampZoom();
        this.setControlState(this, 11, this.icAnimBehavior == 0 ? 9 : 3);
        while (true) {
            byte byState = this.bycThreadState;
            if (byState == 0) {
                return;
            }
            switch (byState) {
                case 1: {
                    try {
                        Thread.sleep(200);
                    }
                    catch (InterruptedException iExep) {
                        // empty catch block
                    }
                    break;
                }
                case 2: {
                    break;
                }
                // No other state is set by the shown code; such a value would spin here without
                // ticking.
                default: {
                    continue;
                }
            }
            this.tick(this.icAnimBehavior);
        }
    }

    /**
     * Hotlinks become active only once all data has arrived; the thread resumes paused or playing
     * as before.
     */
    @Override
    public void start() {
        this.bAhReady = this.bcEndOfData;
        this.setThreadState(this.bcAnimPaused ? (byte)1 : 2);
    }

    @Override
    public void startProduction(ImageConsumer icVar) {
        this.addConsumer(icVar);
    }

    /**
     * Disables hotlink events and leaves the thread ticking in the paused state.
     */
    @Override
    public void stop() {
        this.bAhReady = false;
        this.setThreadState((byte)1);
    }

    /**
     * Replaces the default update, so the applet is not cleared before painting. The hover test
     * runs only for effects that draw over the old image in place (0, 1, 2 and 5). A change of
     * frame, position or zoom sends event 101 with the whole applet rectangle, from (0, 0) to
     * (width - 1, height - 1), converted to image units.
     */
    @Override
    public void update(Graphics scOutput) {
        try {
            if (this.bycThreadState == 0) return;
            if (this.icAEffect == 0 || this.icAEffect == 1 || this.icAEffect == 2 || this.icAEffect == 5) {
                this.dispatchHotlinkEvent((byte)-1, this.icMouseX, this.icMouseY, 0, 0);
            }
            if (this.bcForcePaint || this.icUpdateOldFrameNum != this.icFrameNum || this.icUpdateOld.x != this.icX || this.icUpdateOld.y != this.icY || this.dcLastZoom != this.dcZoom || this.icUpdateOldHotlinkIndex != this.icHotlinkIndex || this.icFrameNum != this.icFrameNumLoaded || this.icFrameNumLoaded != this.icFrameNumPainted) {
                if (this.icUpdateOldFrameNum != this.icFrameNum || this.icUpdateOld.x != this.icX || this.icUpdateOld.y != this.icY || this.dcLastZoom != this.dcZoom) {
                    this.dispatchHotlinkEvent((byte)101, 0, 0, this.icAppWidth - 1, this.icAppHeight - 1);
                }
                this.bcForcePaint = false;
                this.icUpdateOldFrameNum = this.icFrameNum;
                this.icUpdateOld.x = this.icX;
                this.icUpdateOld.y = this.icY;
                this.dcLastZoom = this.dcZoom;
                this.icUpdateOldHotlinkIndex = this.icHotlinkIndex;
                this.paint(scOutput);
            }
        }
        catch (Exception exce) {
            // empty catch block
        }
    }
}
