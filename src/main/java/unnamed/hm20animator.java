/*
 * Plays a frame animation inside an applet. consumeFrame decodes chunks of a data stream into
 * pixel arrays kept in vcMvrImage, and into settings for rows, wrapping, behaviour, interval and
 * zoom limit. A worker thread started in init waits for the first image and then calls
 * advanceFrame over and over; advanceFrame picks the next frame and calls renderFrame. renderFrame
 * scales, centres, pans and clamps the frame, resamples it into projectedImageArrayInt, and hands
 * that buffer to the registered ImageConsumer, since the class is its own ImageProducer; the
 * produced image is drawn into an offscreen buffer that paint copies to the screen. Mouse handlers
 * step frames, pan and zoom, and report pointer positions in 0..9999 frame coordinates to the
 * inherited media-event handling, which also picks the hotlink outlined in red. bycThreadState is
 * shared by the UI and worker threads and cannot leave tSTOP once set.
 */
package unnamed;

import java.applet.Applet;
import java.awt.Color;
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

public class hm20animator extends hm20player implements Runnable, ImageProducer
{

    // thread states, data commands and animation behaviours
    private static final byte tSTOP = 0;
    /**
     * In run a suspended pass sleeps 200 ms and still calls advanceFrame, which moves frames only
     * while bcAnimPaused is false.
     */
    private static final byte tSUSPEND = 1;
    /**
     * In run this state goes straight to advanceFrame, so the pace comes only from the sleep at
     * the end of advanceFrame.
     */
    private static final byte tINSTART = 2;
    /**
     * Action code in consumeFrame for a chunk of length-prefixed images, each decoded and appended
     * as a frame.
     */
    private static final int CMD_LOAD_SEQ_IMAGES = 0;
    /**
     * Action code for a fixed 16-byte record whose only field used is the row count.
     */
    private static final int CMD_DEFINE_IMAGE = 1;
    /**
     * Action code for a list of typed settings records: wrap flags, behaviour and interval, zoom
     * limit.
     */
    private static final int CMD_NAV_SETTINGS = 2;
    /**
     * icAnimBehavior is read from the stream as a short; a value above 3 still passes the ">
     * ANIM_STILL" test in advanceFrame but matches no branch, so the current frame is only
     * re-rendered.
     */
    private static final byte ANIM_STILL = 0;
    private static final byte ANIM_ONCE = 1;
    private static final byte ANIM_LOOP = 2;
    private static final byte ANIM_PINGPONG = 3;

    /**
     * Only one consumer is held; addConsumer replaces any earlier one, and notifyConsumer skips
     * the push while this is null.
     */
    public ImageConsumer consumer;
    /**
     * init moves this to tINSTART; setThreadState ignores every change once tSTOP is set.
     */
    public byte bycThreadState = tSUSPEND;
    public int icAppHeight;
    public int icAppWidth;
    // offscreen image
    public Image imcOffScrImage;
    // loaded image holders
    public Vector vcMvrImage;
    /**
     * +1 or -1; ping-pong playback flips it at the first and last frame.
     */
    public int iDirection = 1;
    public int icLastX;
    public int icLastY;
    public int icMouseDownX;
    public int icMouseDownY;
    /**
     * Row-major ARGB pixels of the whole applet area, icAppWidth * icAppHeight long, allocated in
     * init and overwritten by every projectImage call.
     */
    public int[] projectedImageArrayInt;
    public int icMouseX;
    public int icMouseY;
    public boolean bShowALink = true;
    /**
     * Number of decoded frames; run waits until this is at least 1, and frame choices are clamped
     * to 0..icNumImages-1.
     */
    public int icNumImages;
    public boolean bcWrapCols = false;
    public boolean bcWrapRows = false;
    public boolean bcEndOfData;
    public boolean bcAnimPaused = false;
    public boolean bcAnimOnceJustRestarted = false;
    /**
     * A value above 1 makes mouseDrag treat frames as a grid of icNumImages / icNumRows columns.
     */
    public int icNumRows = 1;
    public int icAnimBehavior = ANIM_LOOP;
    /**
     * Target milliseconds per frame, measured from the start of advanceFrame; the sleep is never
     * shorter than 50 ms.
     */
    public int icAnimInterval = 1000;
    /**
     * Upper bound for dcZoom, and also the divisor in renderFrame that sets how far a panned image
     * must still reach past the applet centre.
     */
    public double dcZoomMax = 2;
    /**
     * icFrameNum is the chosen frame, icFrameNumLoaded the one rendered into the offscreen image,
     * icFrameNumPainted the one copied to the screen; -1 means none, and update repaints while
     * they differ.
     */
    public int icFrameNum = -1;
    public int icFrameNumLoaded = -1;
    public int icFrameNumPainted = -1;
    /**
     * Kept between 1.0 and dcZoomMax by mouseDrag; 1.0 fits the whole frame inside the applet.
     */
    public double dcZoom = 1.0D;
    /**
     * Pan offsets in applet pixels, scaled by icW / icAppWidth (and icH / icAppHeight) in
     * renderFrame before being added to the frame position.
     */
    public int icXPan;
    public int icYPan;
    /**
     * Hotlink highlighted at the moment of the press; mouseUp only treats the release as a hotlink
     * click when this is not -1.
     */
    public int icMouseDownActionIndex = -1;
    public boolean bcMouseDownFrameNotDisturbed = false;
    public boolean bcLeftMouseWasDown = false;
    public boolean bcPanning = false;
    public boolean bcZooming = false;
    public double dcLastZoom = 1.0D;
    public Thread tcThreadEngine;
    /**
     * Set by getHotlinkRect to the index it was asked about, so dispatchMediaEvent can read back
     * the index of the best match.
     */
    public int icTentativeHotlinkIndex = -1;
    public int icHotlinkIndex = -1;
    public int icX;
    public int icY;
    /**
     * Screen rectangle of the nearest hotlink found by dispatchMediaEvent, outlined in red by
     * paint.
     */
    public Rectangle rToDraw;
    /**
     * True when the last press was a double click; mouseUp then ignores the matching release.
     */
    public boolean flg;
    /**
     * Drag distances in pixels: x is spread over all frames (or columns), y over the rows;
     * mouseDrag resets it from the applet width.
     */
    public Point icMouseMotion;
    /**
     * Gates dispatchMediaEvent; set by every consumeFrame that succeeds, cleared by stop, and set
     * to bcEndOfData by start.
     */
    public boolean bAhReady;
    /**
     * Frame, position and hotlink index from the last paint done by update, compared to skip
     * repaints when nothing changed.
     */
    public int icUpdateOldFrameNum;
    public int icUpdateOldHotlinkIndex = -1;
    public Point icUpdateOld;
    /**
     * Size of the scaled frame on screen; starting at 1 avoids division by zero when
     * dispatchMediaEvent converts coordinates before the first render.
     */
    public int icH;
    public int icW;
    /**
     * True while the pointer is outside the applet; a hotlink probe then clears the highlight.
     */
    public boolean bcOutside;
    /**
     * Set by run so the first update paints even when nothing else has changed.
     */
    public boolean bcForcePaint;
    /**
     * ImageConsumer hint bits: 30 is TOPDOWNLEFTRIGHT (2) + COMPLETESCANLINES (4) + SINGLEPASS (8)
     * + SINGLEFRAME (16).
     */
    public int hints;

    public hm20animator()
    {
        // Only a starting value; dispatchMediaEvent replaces it with the rectangle of the nearest
        // hotlink.
        rToDraw = bounds();
        icMouseMotion = new Point(300, 300);
        bAhReady = false;
        icUpdateOld = new Point(0, 0);
        icW = 1;
        icH = 1;
        bcOutside = true;
        bcForcePaint = false;
        bcEndOfData = false;
        hints = 30;
    }

    /**
     * Once tSTOP is set it stays, so start or mouseUp cannot bring a stopped worker back to life.
     */
    private void setThreadState(byte state)
    {
        if(bycThreadState != tSTOP)
        {
            bycThreadState = state;
        }
    }

    /**
     * Polls every 50 ms until the image reports both width and height, since they read as -1 until
     * loaded, then copies its pixels with a PixelGrabber. Returns {int[] pixels, Point(width,
     * height)}, or null if the grab fails or is interrupted.
     */
    private Object[] grabImagePixels(Image image)
        // obtain image pixels from Image
    {
        int width = -1;
        int height = -1;
        Object[] theImage = null;
        while(true)
        {
            width = image.getWidth(null);
            if(width >= 0)
            {
                height = image.getHeight(null);
                if(height >= 0)
                {
                    break;
                }
            }
            try
            {
                Thread.sleep(50L);
            } catch(InterruptedException unhandled)
            {
                unhandled.printStackTrace();
            }
        }
        // Scan size equals width, so pixel (x, y) sits at index y * width + x.
        int[] array = new int[width * height];
        PixelGrabber pxg = new PixelGrabber(image, 0, 0, width, height, array, 0, width);
        try
        {
            // grabPixels returns false on abort or error, leaving theImage null.
            if(pxg.grabPixels())
            {// grab it
                theImage = new Object[2];
                theImage[0] = array;
                theImage[1] = new Point(width, height);
            }
        } catch(InterruptedException e)
        {
            theImage = null;
        }
        return theImage;
    }

    /**
     * Nearest-neighbour resampling of a width x height source into the applet buffer, where the
     * source covers widthToDraw x heightToDraw pixels starting at (xOffset, yOffset). Example:
     * width 200, widthToDraw 400, xOffset 0 maps applet column 101 to source column 101 * 200 /
     * 400 = 50. Pixels that fall outside the source become 0xFFFFFFFF, opaque white in the default
     * RGB model.
     */
    private final void projectImage(int[] array, int width, int height, int xOffset, int yOffset, int widthToDraw, int heightToDraw)
        // project image
    {
        int appWidth = icAppWidth;
        int appHeight = icAppHeight;
        int[] projectedArray = projectedImageArrayInt;
        int pixLimit = array.length;
        int[] mapX = new int[appWidth];
        for(int iX = 0; iX < appWidth; iX++)
            // init mapX
        {
            // Integer division truncates toward zero, so columns just left of xOffset map to 0 and
            // not to -1: -1 * 200 / 400 = 0.
            mapX[iX] = (iX - xOffset) * width / widthToDraw;
        }
        for(int iY = 0; iY < appHeight; iY++)
            // project the bitmap onto the screen
        {
            // The source row times width gives the start index of that row; rows above or below
            // the source yield indexes outside 0..pixLimit-1 and are caught below.
            int iMapY = (iY - yOffset) * height / heightToDraw * width;
            int iProjected = (iY + 0) * appWidth;
            for(int iX = 0; iX < appWidth; iX++)
            {
                // A column outside the source, or an index outside the array, paints white instead
                // of reading another row's pixel.
                if(mapX[iX] < 0 || mapX[iX] > width - 1)
                {
                    projectedArray[iProjected++] = 0xFFFFFFFF;
                } else if(iMapY + mapX[iX] < 0 || iMapY + mapX[iX] >= pixLimit)
                {
                    projectedArray[iProjected++] = 0xFFFFFFFF;
                } else
                {
                    projectedArray[iProjected++] = array[iMapY + mapX[iX]] ;
                }
            }
        }
        // The buffer is complete here, so it can be pushed to the consumer as one finished frame.
        notifyConsumer();
    }

    /**
     * Pushes the whole buffer at once, then marks the frame done; exceptions thrown by the
     * consumer are swallowed.
     */
    private void notifyConsumer()
    {
        try
        {
            if(consumer != null)
            {
                consumer.setPixels(0, 0, icAppWidth, icAppHeight, ColorModel.getRGBdefault(),
                        projectedImageArrayInt, 0, icAppWidth);
                consumer.imageComplete(ImageConsumer.SINGLEFRAMEDONE);
            }
        } catch(Exception e)
        {

        }
    }

    /**
     * Does nothing until a frame is chosen. Otherwise it places the frame, resamples it, draws it
     * offscreen and asks for a repaint; the placed values icX, icY, icW and icH are also what
     * hotlink and pointer coordinates are converted with.
     */
    private final void renderFrame()
    {
        if(icFrameNum == -1)
        {
            return;
        }
        int maxApToX;
        int maxApToY;
        int minApToX, minApToY;
        int fixApToX, fixApToY;
        Object[] projectMe = (Object[]) vcMvrImage.elementAt(icFrameNum);
        Point imageSize = (Point) projectMe[1];
        // Fit-inside scale from the larger of the two ratios. Example: an 800x600 frame in a
        // 400x400 applet gives max(2, 1.5) = 2, so 0.5; at zoom 1 that is 400x300 placed at (0,
        // 50).
        double pixScaleFactor = 1 / ((Math.max(imageSize.x / (double) icAppWidth, imageSize.y / (double) icAppHeight)));
        double pixScaleFactorLocal = dcZoom * pixScaleFactor;
        icW = (int) (pixScaleFactorLocal * imageSize.x + 0.5D);
        icH = (int) (pixScaleFactorLocal * imageSize.y + 0.5D);
        icX = ((icAppWidth - icW) / 2);
        icY = ((icAppHeight - icH) / 2);
        // When the fitted frame is within one pixel of the applet in size and position, it snaps
        // to exactly fill the applet so rounding leaves no white edge.
        if(icX >= -1 && icX <= 1 && icY >= -1 && icY <= 1 && (icW - icAppWidth) >= -1 && (icW - icAppWidth) <= 1 && (icH - icAppHeight) >= -1 && (icH - icAppHeight) <= 1)
        {
            icX = 0;
            icY = 0;
            icW = icAppWidth;
            icH = icAppHeight;
        }
        icX += icXPan * icW / icAppWidth;
        icY += icYPan * icH / icAppHeight;
        // Clamp: the left edge may go no further right than the centre minus icW / 2 / dcZoomMax,
        // and the right edge no further left than the centre plus that. Example: applet 400, icW
        // 400, zoom limit 2 gives 100, so icX stays within -100..100.
        maxApToX = icAppWidth / 2;
        maxApToY = icAppHeight / 2;
        minApToX = (int) (icW / 2 / dcZoomMax);
        minApToY = (int) (icH / 2 / dcZoomMax);
        // The clamped offsets convert icX back to applet pixels relative to the centred position;
        // they are computed from the pan before clamping and written to icXPan/icYPan only when a
        // limit is hit.
        fixApToX = (icX - ((icAppWidth - icW) / 2)) * icAppWidth / icW;
        fixApToY = (icY - ((icAppHeight - icH) / 2)) * icAppHeight / icH;
        if(icX > maxApToX - minApToX)
        {
            icX = maxApToX - minApToX;
            icXPan = fixApToX;
        }
        if(icY > maxApToY - minApToY)
        {
            icY = maxApToY - minApToY;
            icYPan = fixApToY;
        }
        if(icX < maxApToX - icW + minApToX)
        {
            icX = maxApToX - icW + minApToX;
            icXPan = fixApToX;
        }
        if(icY < maxApToY - icH + minApToY)
        {
            icY = maxApToY - icH + minApToY;
            icYPan = fixApToY;
        }
        projectImage((int[]) projectMe[0], imageSize.x, imageSize.y, icX, icY, icW, icH);
        // The offscreen image is created once, on the first rendered frame, and playerReady() is
        // called just then.
        if(imcOffScrImage == null)
        {
            playerReady();
            imcOffScrImage = createImage(icAppWidth, icAppHeight);
        }
        // createImage(this) builds an Image from this producer, so the buffer just filled by
        // projectImage is what is drawn here.
        imcOffScrImage.getGraphics().drawImage(createImage(this), 0, 0, null);
        // Recorded only after drawing so update and paint know the offscreen buffer now holds this
        // frame.
        icFrameNumLoaded = icFrameNum;
        repaint(0);
    }

    /**
     * Uses elements 0 and 2 of the X and Y vectors for index as opposite corners in 0..9999 frame
     * coordinates and scales them to the placed frame. Example: icW 400, icX 0, x from 2500 to
     * 5000 gives x 100 and width 100. Side effect: icTentativeHotlinkIndex becomes index.
     */
    private final Rectangle getHotlinkRect(int index)
    {
        icTentativeHotlinkIndex = index;
        Rectangle rect = new Rectangle();
        Vector iXs = getSpatialVector(index, 0);
        Vector iYs = getSpatialVector(index, 1);
        rect.x = icW * ((Integer) iXs.elementAt(0)).intValue() / 9999 + icX;
        rect.y = icH * ((Integer) iYs.elementAt(0)).intValue() / 9999 + icY;
        rect.width = icW * (((Integer) iXs.elementAt(2)).intValue() - ((Integer) iXs.elementAt(0)).intValue()) / 9999;
        rect.height = icH * (((Integer) iYs.elementAt(2)).intValue() - ((Integer) iYs.elementAt(0)).intValue()) / 9999;
        return rect;
    }

    /**
     * Returns 0 when not ready or when there is no action handler, else 1. Event -1 is a hover
     * probe: every returned action is hit-tested as a hotlink and none is run, and the nearest hit
     * becomes icHotlinkIndex. Other events run each returned action through handleAction.
     */
    private int dispatchMediaEvent(byte eventID, int x, int y, int x2, int y2)
    {
        if(!bAhReady)
        {
            return 0;
        }
        if(masterObject == null || masterObject.actionHandler == null)
        {
            icHotlinkIndex = -1;
            return 0;
        }
        // -1 probes the hotlink under the mouse and is passed on as event 0
        byte mediaEventID = eventID == -1 ? 0 : eventID;
        // For these events the pixel positions become frame coordinates in 0..9999. Example: icX
        // 50, icW 300, x 200 gives 150 * 9999 / 300 = 4999.
        if(mediaEventID == 4 || eventID == 5 || mediaEventID == 0 || mediaEventID == 100 || mediaEventID == 101)
        {
            x = (x - icX) * 9999 / icW;
            y = (y - icY) * 9999 / icH;
            if(mediaEventID == 101)
            {
                x2 = (x2 - icX) * 9999 / icW;
                y2 = (y2 - icY) * 9999 / icH;
            }
        }
        Vector iXs = new Vector();
        Vector iYs = new Vector();
        iXs.addElement(new Integer(x));
        iYs.addElement(new Integer(y));
        iXs.addElement(new Integer(x2));
        iYs.addElement(new Integer(y));
        iXs.addElement(new Integer(x2));
        iYs.addElement(new Integer(y2));
        iXs.addElement(new Integer(x));
        iYs.addElement(new Integer(y2));
        // The node count is passed as 4 only for the region event 101 and as 2 for all others.
        Vector actions = handleMediaEvent(this, trackID, mediaEventID, icFrameNum, mediaEventID == 101 ? 4 : 2, iXs, iYs);
        // 100000000 serves as "no hit yet"; the probe result below checks for it.
        int closestDistance = 100000000, actionIndex = -1;
        for(int index = 0; index < actions.size(); index++)
        {
            int action = ((Integer) actions.elementAt(index)).intValue();
            int type = getActionType(action);
            int subType = getActionSubType(action);
            // For a probe, every action is treated as a hotlink (type 6, subtype 2), whatever its
            // real type.
            if(eventID == -1)
            {
                subType = 2;
                type = 6;
            }
            if(type == 6)
            {
                if(subType != 2)
                {
                    continue;
                }
                Rectangle r = getHotlinkRect(action);
                // Hit test with a one-pixel margin around the rectangle, against the last pointer
                // position and not the x and y passed in.
                if(r.x - 1 <= icMouseX && icMouseX <= r.x + r.width + 1 && r.y - 1 <= icMouseY && icMouseY <= r.y + r.height + 1)
                {
                    // sqrt(w * w) is |w|, so the score is width + height + the Manhattan distance
                    // from the pointer to the centre; small, nearby rectangles win. Example:
                    // 100x40 centred 10 px right and 5 px below the pointer scores 155.
                    int distance = (int) Math.sqrt((double) (r.width * r.width)) + (int) Math.sqrt((double) (r.height * r.height)) + Math.abs(r.x + r.width / 2 - icMouseX) + Math.abs(r.y + r.height / 2 - icMouseY);
                    if(distance < closestDistance)
                    {
                        rToDraw = r;
                        actionIndex = icTentativeHotlinkIndex;
                        closestDistance = distance;
                    }
                }
                if(eventID == -1)
                {
                    continue;
                }
                // For a real event a hotlink action passes the currently highlighted
                // icHotlinkIndex to handleAction instead of the listed action.
                action = icHotlinkIndex;
            }
            handleAction(action);
        }
        if(eventID == -1)
        {
            // The highlight is cleared when the pointer has left the applet or nothing was hit.
            if(bcOutside || closestDistance == 100000000)
            {
                icHotlinkIndex = -1;
            } else
            {
                icHotlinkIndex = actionIndex;
                return 1;
            }
        }
        return 1;
    }

    /**
     * Same as the two-argument form with no length limit.
     */
    private byte[] readImageBytes(DataInputStream is) throws IOException
        // we assume the next thing to read is an image
    {
        return readImageBytes(is, Integer.MAX_VALUE);
    }

    /**
     * Reads one record: 4 skipped bytes, a big-endian int length, then that many bytes, so each
     * record uses 8 + length bytes. Returns null for a negative or over-limit length, out of
     * memory, or any other exception that is not an IOException; IOExceptions are rethrown.
     */
    private byte[] readImageBytes(DataInputStream is, int maxLength) throws IOException
        // we assume the next thing to read is an image of at most maxLength bytes
    {
        try
        {
            is.skipBytes(4);// skip image command, we assume its always the same
            int length = is.readInt();// snarf the int
            if(length < 0 || length > maxLength)
            {
                return null;
            }
            byte[] theImage = new byte[length];
            is.readFully(theImage);// fill the array to read
            return theImage;
        } catch(IOException e)
        {
            throw e;
        } catch(OutOfMemoryError e)
        {
            return null;
        } catch(Exception e)
        {
            return null;
        }
    }

    /**
     * Only "Y" or "N", in any case, changes the value; a missing or other parameter keeps curVal.
     */
    private boolean getBooleanParameter(Applet theApplet, String pStr, boolean curVal)
        // returns Boolean calculate given parameter string
    {
        String str = theApplet.getParameter(pStr);
        if(str != null)
        {
            if(str.equalsIgnoreCase("Y"))
            {
                curVal = true;
            }
            if(str.equalsIgnoreCase("N"))
            {
                curVal = false;
            }
        }
        return curVal;
    }

    /**
     * Sends size, default RGB color model and hints first, as an ImageConsumer expects, then the
     * current buffer.
     */
    @Override
    public synchronized void addConsumer(ImageConsumer prod)
    {
        consumer = prod;
        consumer.setDimensions(icAppWidth, icAppHeight);
        consumer.setColorModel(ColorModel.getRGBdefault());
        consumer.setHints(hints);
        try
        {
            notifyConsumer();
        } catch(Exception e)
        {
            if(consumer != null)
            {
                consumer.imageComplete(ImageConsumer.IMAGEERROR);
            }
        }
    }

    /**
     * Returns 0 once endOfData has been seen, -1 when a chunk cannot be read or decoded, and dSize
     * otherwise. Every chunk that succeeds sets bAhReady.
     */
    @Override
    public final int consumeFrame(byte trackID, int frameNum, byte action, short aData, int dSize, int fSize, DataInputStream is)
        // consume a chunk of animation data
    {
        if(bcEndOfData)
        {
            return 0;
        }
        switch(action)
        {
            case (CMD_LOAD_SEQ_IMAGES):
                try
                {
                    int consumedTot = 0;
                    byte[] theImage;
                    Image loadedImage;
                    MediaTracker loadedImageTracker;
                    Object[] imageArray;
                    try
                    {
                        // Running out of memory here becomes an ordinary exception so the chunk
                        // returns -1.
                        loadedImageTracker = new MediaTracker(this);
                    } catch(OutOfMemoryError ohmy)
                    {
                        throw new Exception("Unable to create Media Tracer.");
                    }

                    // read images until the chunk is used up
                    for(int i = 0; consumedTot < dSize - 20 ; i++)
                    {
                        // Records are read while more than 20 bytes remain, each limited to what
                        // is left after its 8-byte header. Example: dSize 1000 and a first image
                        // of 500 bytes give consumedTot 508 and a next limit of 484.
                        if((theImage = readImageBytes(is, dSize - consumedTot - 8)) == null)
                        {
                            break;
                        } else
                        {
                            consumedTot += 8 + theImage.length;
                        }
                        // The MediaTracker wait blocks this call until the image is decoded, so
                        // grabImagePixels gets a loaded image.
                        loadedImage = createImage(mediaSubType, theImage);
                        loadedImageTracker.addImage(loadedImage, i);
                        loadedImageTracker.waitForID(i);
                        if(loadedImageTracker.isErrorID(i))
                        {
                            throw new Exception("Unable to decode image.");
                        }
                        imageArray = grabImagePixels(loadedImage);
                        // i counts images in this chunk only; each is inserted at position i and
                        // icNumImages is set to i + 1.
                        vcMvrImage.insertElementAt(imageArray, i);
                        icNumImages = i + 1;
                        // Event 20 is sent after each stored frame; its coordinates are not
                        // converted.
                        dispatchMediaEvent((byte) 20, 0, 0, 0, 0);
                    }
                } catch(Exception e)
                {
                    return -1;
                }
                break;
            case (CMD_DEFINE_IMAGE):
                try
                {
                    // The record is 16 bytes: 9 skipped, a 2-byte row count, 5 skipped.
                    is.skipBytes(9);
                    icNumRows = is.readShort();// Number of rows in animation view
                    is.skipBytes(5);
                } catch(Exception e)
                {
                    return -1;
                }
                break;
            case (CMD_NAV_SETTINGS):
                int consumedTot = 0;
                short aFlags;
                try
                {
                    // Each record has a 2-byte type and 2 padding bytes, then its payload: 4 bytes
                    // for type 0, 10 for type 1, 4 for type 2. An unknown type counts only its
                    // header, so its payload is read as the next header.
                    while(consumedTot < dSize - 4)
                    {
                        aFlags = is.readShort();// type of the following setting
                        is.skipBytes(2);
                        consumedTot += 4;
                        switch(aFlags)
                        {
                            case 0:// Wrap mode, one byte per direction
                                // Bit 0 of the first byte -- Wrap columns
                                // Bit 0 of the second byte -- Wrap rows
                                bcWrapCols = (is.readByte() & 1) == 1;
                                // Only bit 0 of each byte matters, and two padding bytes follow.
                                bcWrapRows = (is.readByte() & 1) == 1;
                                is.skipBytes(2);
                                consumedTot += 4;
                                break;
                            // A 2-byte behaviour (ANIM_* value), a 4-byte interval in ms, then 4
                            // padding bytes.
                            case 1:// Animation parameters : mod, and timer
                                icAnimBehavior = is.readShort();
                                icAnimInterval = is.readInt();
                                is.skipBytes(4);
                                consumedTot += 10;
                                break;
                            case 2:
                                // has zoom parameter
                                dcZoomMax = is.readInt() / 1000.0D;
                                // The limit is stored in thousandths: 3000 gives a zoom limit of
                                // 3.0.
                                consumedTot += 4;
                                break;
                        }
                    }
                } catch(Exception e)
                {
                    return -1;
                }
        }
        bAhReady = true;
        return dSize;
    }

    @Override
    public void destroy()
    {
        // run checks the state on every pass, so the loop below only has to wait, joining in 50 ms
        // steps until the thread has ended, before the frames are dropped.
        setThreadState(tSTOP);// this should at least stop the thread
        while(tcThreadEngine.isAlive())// we join the thread
        {
            try
            {
                tcThreadEngine.join(50L);
            } catch(InterruptedException unhandled)
            {
            }
        }
        tcThreadEngine = null;// the thread is dead, set the reference to null
        icFrameNum = -1;
        vcMvrImage = null;
        imcOffScrImage = null;
        System.gc();// we have a pretty huge footprint unload the player
    }

    /**
     * Only the first call sets the flag and sends event 21; later calls just return true.
     * Afterwards consumeFrame ignores data and looping playback wraps past the last frame.
     */
    @Override
    public boolean endOfData(byte trackID)
    {
        if(bcEndOfData)
        {
            return true;
        }
        bcEndOfData = true;
        dispatchMediaEvent((byte) 21, 0, 0, 0, 0);
        return true;
    }

    /**
     * Sets the user-visible pause flag as well as suspending the worker, so start keeps a paused
     * animation paused.
     */
    @Override
    public int pauseAnimation()
    {
        bcAnimPaused = true;
        setThreadState(tSUSPEND);
        return 0;
    }

    @Override
    public int init(hm20master pMaster)
    {
        super.init(pMaster);// init the superclass player
        setBackground(Color.white);
        // The pixel buffer is sized once, from the applet size read here.
        icAppWidth = masterObject.mainApplet.size().width;
        icAppHeight = masterObject.mainApplet.size().height;
        // we know the size of the Applet from the beginning
        // so let's init the projectedImageArrayInt here
        projectedImageArrayInt = new int[icAppWidth * icAppHeight];
        vcMvrImage = new Vector();
        // read the ShowALink parameter from the Applet
        bShowALink = getBooleanParameter(masterObject.mainApplet, "ShowALink", bShowALink);
        // Clears frames, settings and pointer state before the worker is started.
        resetState();
        // A worker is created only when none exists.
        if(tcThreadEngine == null)
            // the thread starts the recalculation process of the next image
        {
            tcThreadEngine = new Thread(this);
            setThreadState(tINSTART);
            tcThreadEngine.start();
        }
        return 1;
    }

    @Override
    public synchronized boolean isConsumer(ImageConsumer ic)
    {
        return ic == consumer;
    }

    /**
     * Picks the next frame from icAnimBehavior, renders it, then sleeps so that each call lasts
     * about icAnimInterval. Paused non-still animations render nothing and only sleep.
     */
    public void advanceFrame(int animBehavior)
    {
        int proFrameNum = 0;
        long msClockStart = System.currentTimeMillis();
        if(icAnimBehavior > ANIM_STILL && !bcAnimPaused)// if it's static, no need to continue
        {
            proFrameNum = icFrameNum;
            if(icAnimBehavior == ANIM_ONCE)
            {
                // After a click resumes a one-shot animation that stopped on its last frame,
                // playback restarts at frame 0.
                if(bcAnimOnceJustRestarted && icFrameNum == icNumImages - 1)
                {
                    proFrameNum = 0;
                } else
                {
                    proFrameNum = proFrameNum + 1;
                }
                bcAnimOnceJustRestarted = false;
                // A one-shot animation pauses itself and holds the last frame once all data has
                // arrived and it runs past the end.
                if(bcEndOfData && proFrameNum > icNumImages - 1 && icAnimBehavior == ANIM_ONCE)
                    // autostop one time animation in the end, if this behavior
                {
                    pauseAnimation();
                    proFrameNum = icNumImages - 1;
                }
            }
            if(icAnimBehavior == ANIM_LOOP)
            {
                // While data is still arriving, looping stops on the last loaded frame instead of
                // wrapping. Once all data is in, it wraps: with 5 frames, frame 4 + 1 = 5 gives 5
                // % 5 = 0.
                if(bcEndOfData || (!bcEndOfData && icFrameNum < icNumImages - 1))
                {
                    proFrameNum = proFrameNum + 1;
                    if(proFrameNum % (icNumImages) > -1)
                    {
                        proFrameNum = (proFrameNum) % (icNumImages);
                    } else
                    {
                        proFrameNum = -1;
                    }
                }
            }
            if(icAnimBehavior == ANIM_PINGPONG)
            {
                // Ping-pong reverses at each end; with 3 frames it plays 0, 1, 2, 1, 0, 1.
                if(bcEndOfData || (!bcEndOfData && icFrameNum < icNumImages - 1))
                {
                    if(icFrameNum <= 0)
                    {
                        iDirection = 1;
                    }
                    if(icFrameNum >= icNumImages - 1)
                    {
                        iDirection = -1;
                    }
                    proFrameNum = proFrameNum + iDirection;
                }
            }
            // Final clamp to 0..icNumImages-1 for every behaviour.
            if(proFrameNum < 0)
            {
                proFrameNum = 0;
            }
            if(proFrameNum > icNumImages - 1)
            {
                proFrameNum = icNumImages - 1;
            }
            icFrameNum = proFrameNum;
            renderFrame();
        }
        if(icAnimBehavior == ANIM_STILL)
        {
            renderFrame();
        }
        try
        {
            // Sleeps what is left of the interval, never under 50 ms. Example: interval 1000 and
            // 300 ms of rendering give a 700 ms sleep.
            Thread.sleep(Math.max(50L, msClockStart + icAnimInterval - System.currentTimeMillis()));
        } catch(InterruptedException unhandled)
        {
        }
    }

    /**
     * Records the press point, the hotlink under the pointer and the current zoom for mouseDrag
     * and mouseUp. A press with Ctrl or Meta does not count as a left click.
     */
    @Override
    public boolean mouseDown(Event e, int pX, int pY)
    {
        flg = (e.clickCount == 2);
        if(flg)
            // double clicks are ignored
        {
            return true;
        }
        icMouseDownX = icLastX = pX;
        icMouseDownY = icLastY = pY;
        icMouseDownActionIndex = icHotlinkIndex;
        bcMouseDownFrameNotDisturbed = true;
        bcLeftMouseWasDown = !e.controlDown() && !e.metaDown();
        dcLastZoom = dcZoom;
        if(icFrameNum == -1)
        {
            return true;
        }
        repaint();
        return true;
    }

    /**
     * Moving more than 7 px (Manhattan) from the press pauses playback. Shift pans, Ctrl or Meta
     * zooms, and a plain drag steps frames; a render happens only when something visible changed.
     */
    @Override
    public boolean mouseDrag(Event e, int pX, int pY)
        // we can drag somewhere out of the hotspot
        // mouse moves to another frame
    {
        int proFrameNum = icFrameNum;
        boolean bShowAnim = false;
        if(Math.abs(pX - icMouseDownX) + Math.abs(pY - icMouseDownY) > 7)
        {
            pauseAnimation();
        }
        icMouseX = pX;
        icMouseY = pY;
        if(icFrameNum == -1)
        {
            return true;
        }
        dispatchMediaEvent((byte) 100, pX, pY, 0, 0);
        if(e.shiftDown())// Shift pans
        {
            bShowAnim = true;
            bcPanning = true;
            // Pan grows by the pointer movement since the last event, so the frame follows the
            // pointer.
            icXPan = icXPan + pX - icLastX;
            icYPan = icYPan + pY - icLastY;
            icLastX = pX;
            icLastY = pY;
            proFrameNum = icFrameNum;
        } else
        {
            // Narrow applets use 350/400 of the width for both directions: width 200 gives 175 px.
            if(icAppWidth < 400)// scale to window size
            {
                icMouseMotion.y = (icMouseMotion.x = 350 * icAppWidth / 400);
            } else
            {
                icMouseMotion.x = 300;
                icMouseMotion.y = 150;
            }
            if(e.controlDown() || e.metaDown())// Ctrl scales
            {
                bcZooming = true;
                // The zoom step is the difference between the horizontal and vertical movement; it
                // is negative when the move is mostly leftward or mostly downward.
                int dX = Math.abs(Math.abs(pX - icLastX) - Math.abs(pY - icLastY));
                if(dX > 0)
                {
                    if((Math.abs(pX - icLastX) > Math.abs(pY - icLastY) && pX < icLastX) || (Math.abs(pX - icLastX) < Math.abs(pY - icLastY) && pY > icLastY))
                    {
                        dX = -dX;
                    }
                    int dMouseMotionX = 150;
                    // Example: dX 15 multiplies the zoom by 165 / 150 = 1.1; the result is kept
                    // within 1.0..dcZoomMax.
                    dcZoom = dcZoom * ((dMouseMotionX + dX) / (double) dMouseMotionX);
                    if(dcZoom < 1.0D)
                    {
                        dcZoom = 1.0D;
                    }
                    if(dcZoom > dcZoomMax)
                    {
                        dcZoom = dcZoomMax;
                    }
                    icLastX = pX;
                    icLastY = pY;
                }
                proFrameNum = icFrameNum;
            } else// regular drag changes frame
            {
                bcPanning = false;
                if(icNumRows == 1)// single-row animations drag through the frames
                {
                    int dX = Math.abs(Math.abs(pX - icLastX) - Math.abs(pY - icLastY));
                    // Pixels per frame step. Example: 300 px over 30 frames is 10 px, so a 25 px
                    // rightward drag moves 25 / 10 = 2 frames forward.
                    int dMouseMotionX = icMouseMotion.x / icNumImages;
                    if(dMouseMotionX == 0)
                    {
                        dMouseMotionX = 1;
                    }
                    if(dX > dMouseMotionX)
                    {
                        dX = dX / dMouseMotionX;
                        // Mostly horizontal drags step by x (right forward); mostly vertical ones
                        // by y (up forward, down back).
                        if(Math.abs(pX - icLastX) > Math.abs(pY - icLastY))
                        {
                            proFrameNum = pX > icLastX ? proFrameNum + dX : proFrameNum;
                            proFrameNum = pX < icLastX ? proFrameNum - dX : proFrameNum;
                        } else
                        {
                            proFrameNum = pY > icLastY ? proFrameNum - dX : proFrameNum;
                            proFrameNum = pY < icLastY ? proFrameNum + dX : proFrameNum;
                        }
                        // With column wrapping the step wraps once around the ends; the clamp
                        // below then limits larger overshoots.
                        if(bcWrapCols)
                        {
                            if(proFrameNum < 0)
                            {
                                proFrameNum = proFrameNum + icNumImages;
                            }
                            if(proFrameNum > icNumImages - 1)
                            {
                                proFrameNum = proFrameNum - icNumImages;
                            }
                        }
                        if(proFrameNum < 0)
                        {
                            proFrameNum = 0;
                        }
                        if(proFrameNum > icNumImages - 1)
                        {
                            proFrameNum = icNumImages - 1;
                        }
                        icLastX = pX;
                        icLastY = pY;
                    }
                } else
                {
                    proFrameNum = icFrameNum;
                }
                if(icNumRows > 1)// multi-row animations drag left/right through columns, up/down through rows
                {
                    // Columns per row; frame index is row * columns + column. Example: 24 frames
                    // in 3 rows gives 8 columns, and frame 15 is row 1, column 7.
                    int dMouseMotionX = icNumImages / icNumRows;
                    if(dMouseMotionX == 0)
                    {
                        dMouseMotionX = 1;
                    }
                    // A horizontal move of more than the width share of one column steps one
                    // column, and a vertical move of more than one row's share steps one row.
                    int dMouseMotionY = icMouseMotion.x / dMouseMotionX;
                    int dMouseMotionYY = icMouseMotion.y / icNumRows;
                    if(Math.abs(pX - icLastX) > dMouseMotionY)
                    {
                        if(bcWrapCols)
                        {
                            // With wrapping, right from the last column returns to the first
                            // column of the same row: frame 15 becomes 15 - 7 = 8.
                            proFrameNum = pX > icLastX ? (proFrameNum % dMouseMotionX != dMouseMotionX - 1 ? proFrameNum + 1 : proFrameNum - (dMouseMotionX - 1)) : proFrameNum;
                            proFrameNum = pX < icLastX ? (proFrameNum % dMouseMotionX == 0 ? proFrameNum + (dMouseMotionX - 1) : proFrameNum - 1) : proFrameNum;
                        } else
                        {

                            proFrameNum = pX > icLastX ? (proFrameNum % dMouseMotionX != dMouseMotionX - 1 ? proFrameNum + 1 : proFrameNum) : proFrameNum;
                            proFrameNum = pX < icLastX ? (proFrameNum % dMouseMotionX != 0 ? proFrameNum - 1 : proFrameNum) : proFrameNum;
                        }
                        icLastX = pX;
                    }
                    if(Math.abs(pY - icLastY) > dMouseMotionYY)
                    {
                        if(bcWrapRows)
                        {
                            // Down moves one row forward; with wrapping the last row returns to
                            // the first and the first row goes to the last.
                            proFrameNum = pY > icLastY ? (proFrameNum / dMouseMotionX != icNumRows - 1 ? proFrameNum + dMouseMotionX : proFrameNum - (icNumImages - dMouseMotionX)) : proFrameNum;
                            proFrameNum = pY < icLastY ? (proFrameNum / dMouseMotionX == 0 ? proFrameNum + (icNumImages - dMouseMotionX) : proFrameNum - dMouseMotionX) : proFrameNum;
                        } else
                        {
                            proFrameNum = pY > icLastY ? (proFrameNum / dMouseMotionX != icNumRows - 1 ? proFrameNum + dMouseMotionX : proFrameNum) : proFrameNum;
                            proFrameNum = pY < icLastY ? (proFrameNum / dMouseMotionX != 0 ? proFrameNum - dMouseMotionX : proFrameNum) : proFrameNum;
                        }
                        icLastY = pY;
                    }
                }
                bcZooming = false;
                // Keeps the index within 0..icNumImages-1 after the grid steps.
                proFrameNum = proFrameNum < 0 ? proFrameNum + icNumImages : proFrameNum;
                proFrameNum = proFrameNum % icNumImages;
            }
        }
        // Re-renders only for a pan, a frame or zoom change, a frame not yet rendered, or a
        // hotlink change since the last paint.
        if(bShowAnim || proFrameNum != icFrameNum || dcLastZoom != dcZoom || (icFrameNum != icFrameNumLoaded) || (icHotlinkIndex != icUpdateOldHotlinkIndex))
        {
            bcMouseDownFrameNotDisturbed = false;// this is no simple mouse down now, but a mouse down and drag
            icFrameNum = proFrameNum <= -1 ? -1 : proFrameNum;// can go to -1
            renderFrame();
        }
        return true;
    }

    @Override
    public boolean mouseEnter(Event e, int pX, int pY)
    {
        // The pointer position is stored so later hotlink probes hit-test the right spot.
        icMouseX = pX;
        icMouseY = pY;
        bcOutside = false;
        dispatchMediaEvent((byte) 4, pX, pY, 0, 0);
        repaint();
        return true;
    }

    @Override
    public boolean mouseExit(Event e, int pX, int pY)
    {
        // Event 5 is still converted to frame coordinates in dispatchMediaEvent, from (0, 0).
        bcOutside = true;
        dispatchMediaEvent((byte) 5, 0, 0, 0, 0);
        repaint();
        return true;
    }

    @Override
    public boolean mouseMove(Event e, int pX, int pY)
    {
        // Stored even before any frame exists, so the first probe after rendering uses the real
        // pointer.
        icMouseX = pX;
        icMouseY = pY;
        if(icFrameNum == -1)
        {
            return true;
        }
        dispatchMediaEvent((byte) 100, pX, pY, 0, 0);
        bcOutside = false;
        repaint();
        return true;
    }

    /**
     * A release within 7 px of a left press, with no shift and no frame change, counts as a click.
     * On a hotlink it pauses and sends event 0; elsewhere it toggles pause, and resuming a
     * one-shot animation marks it for a restart.
     */
    @Override
    public boolean mouseUp(Event e, int pX, int pY)
    {
        if(flg)
        {
            return true;
        }
        if(icFrameNum == -1)
        {
            return true;
        }
        if(bcLeftMouseWasDown && !e.shiftDown() && (icMouseDownActionIndex != -1)
                && Math.abs(pX - icMouseDownX) + Math.abs(pY - icMouseDownY) < 7 && bcMouseDownFrameNotDisturbed)
        {
            pauseAnimation();
            icMouseDownActionIndex = -1;
            bcMouseDownFrameNotDisturbed = false;
            dispatchMediaEvent((byte) 0, pX, pY, 0, 0);
        } else
        {
            if(bcMouseDownFrameNotDisturbed && !e.shiftDown() && Math.abs(pX - icMouseDownX) + Math.abs(pY - icMouseDownY) < 7)
                // it is not a drag event (yet)
            {
                if(!bcAnimPaused)
                    // a click pauses a running animation and resumes a paused one
                {
                    pauseAnimation();
                } else
                {
                    bcAnimPaused = false;
                    setThreadState(tINSTART);
                    if(icAnimBehavior == ANIM_ONCE)
                    {
                        bcAnimOnceJustRestarted = true;
                    }
                }
            }
        }
        repaint();
        return true;
    }

    /**
     * Copies the offscreen frame, outlines the highlighted hotlink in red when ShowALink allows,
     * and records which frame reached the screen.
     */
    @Override
    public void paint(Graphics g)
        // really paints the off screen buffer image to the Applets screen
    {
        if(imcOffScrImage == null)
        {
            return;
        }
        try
        {
            g.drawImage(imcOffScrImage, 0, 0, null);
            if(bShowALink)
            {
                if(icHotlinkIndex != -1)
                {
                    g.setColor(Color.red);
                    g.drawRect(rToDraw.x, rToDraw.y, rToDraw.width, rToDraw.height);
                }
            }
            icFrameNumPainted = icFrameNumLoaded;
        } catch(Exception e)
        {
        }
    }

    /**
     * Returns every playback, settings and pointer field to its start value and drops all frames.
     */
    public void resetState()
    {
        vcMvrImage = new Vector();
        bcOutside = true;
        bcEndOfData = false;
        bcForcePaint = false;
        bcAnimPaused = false;
        bcAnimOnceJustRestarted = false;
        bcWrapCols = false;
        bcWrapRows = false;
        icNumRows = 1;
        icAnimBehavior = ANIM_LOOP;
        icAnimInterval = 1000;
        dcZoomMax = 2;
        icNumImages = 0;
        icFrameNum = -1;
        icFrameNumLoaded = -1;
        icFrameNumPainted = -1;
        dcZoom = 1.0D;
        icYPan = (icXPan = 0);
        icLastX = (icLastY = 0);
        icMouseDownY = (icMouseDownX = 0);
        icMouseX = (icMouseY = 0);
        icMouseDownActionIndex = -1;
        bcLeftMouseWasDown = false;
        bcMouseDownFrameNotDisturbed = false;
        bcZooming = false;
        bcPanning = false;
        dcLastZoom = 1.0D;
        icHotlinkIndex = (icTentativeHotlinkIndex = -1);
        icUpdateOldHotlinkIndex = -1;
        flg = false;
    }

    /**
     * Only the registered consumer is removed; any other is ignored.
     */
    @Override
    public synchronized void removeConsumer(ImageConsumer con)
    {
        if(consumer == con)
        {
            consumer = null;
        }
    }

    /**
     * Does nothing; notifyConsumer always sends the buffer whole, top to bottom.
     */
    @Override
    public void requestTopDownLeftRightResend(ImageConsumer pConsumer)
    {
        // not implemented
    }

    /**
     * Polls every 100 ms until the first image exists, returning early if stopped, then shows
     * frame 0 and calls advanceFrame until tSTOP is set.
     */
    @Override
    public void run()
    {
        bcForcePaint = true;
        while(icNumImages < 1)
        {
            try
            {
                Thread.sleep(100L);
                if(bycThreadState == tSTOP)
                {
                    return;
                }
            } catch(Exception e)
            {
                break;
            }
        }
        // The first image is chosen at once, so the first pass renders it without waiting for an
        // interval.
        icFrameNum = 0;// show first image immediately
        bcAnimPaused = false;
        while(bycThreadState != tSTOP)
        {
            switch(bycThreadState)
            {
                case tSUSPEND:
                {
                    try
                    {
                        Thread.sleep(200L);
                    } catch(InterruptedException unhandled)
                    {
                    }
                    break;
                }
                case tINSTART:
                {
                    break;
                }
                default:
                    continue;
            }
            advanceFrame(icAnimBehavior);
        }
    }

    /**
     * After a restart, pointer events are dispatched only once all data has arrived; playback
     * resumes unless the user paused it.
     */
    @Override
    public void start()
    {
        bAhReady = bcEndOfData;
        setThreadState(bcAnimPaused ? tSUSPEND : tINSTART);
    }

    /**
     * Production means one push of the current buffer through addConsumer.
     */
    @Override
    public void startProduction(ImageConsumer ic)
    {
        addConsumer(ic);
    }

    /**
     * Suspends the worker and blocks dispatchMediaEvent until start runs again.
     */
    @Override
    public void stop()
    {
        bAhReady = false;
        setThreadState(tSUSPEND);
    }

    /**
     * Overrides AWT's clear-then-paint update, so the offscreen frame is drawn straight over the
     * old one.
     */
    @Override
    public void update(Graphics g)
    {
        if(bycThreadState == tSTOP)
        {
            return;
        }
        try
        {
            // While the highlight matches the last paint, a probe (-1) checks the hotlink under
            // the pointer, which may change icHotlinkIndex.
            if(icUpdateOldHotlinkIndex == icHotlinkIndex)
            {
                dispatchMediaEvent((byte) -1, icMouseX, icMouseY, 0, 0);
            }
            // Returns without painting when frame, position, zoom and hotlink match the last paint
            // and the chosen frame is already on screen.
            if(!bcForcePaint && icUpdateOldFrameNum == icFrameNum && icUpdateOld.x == icX && icUpdateOld.y == icY && dcLastZoom == dcZoom && (icUpdateOldHotlinkIndex == icHotlinkIndex) && (icFrameNum == icFrameNumLoaded) && (icFrameNumLoaded == icFrameNumPainted))
                // nothing changed
            {
                return;
            }
            // Event 101 reports the whole applet area, as a four-corner region, whenever the
            // frame, its position or the zoom changed.
            if(icUpdateOldFrameNum != icFrameNum || icUpdateOld.x != icX || icUpdateOld.y != icY || dcLastZoom != dcZoom)
            {
                dispatchMediaEvent((byte) 101, 0, 0, icAppWidth - 1, icAppHeight - 1);
            }
            // The snapshot is taken before painting so the next update can compare against it.
            bcForcePaint = false;
            icUpdateOldFrameNum = icFrameNum;
            icUpdateOld.x = icX;
            icUpdateOld.y = icY;
            dcLastZoom = dcZoom;
            icUpdateOldHotlinkIndex = icHotlinkIndex;
            paint(g);
        } catch(Exception e)
        {
        }
    }

}
