/*
 * Reads one spherical image record and hands its decoded pixels to a ViewerBase. load() moves
 * state from 1 (reading) to 2 (decoding) to 3, and checks state after each image is read and again
 * after decoding, so cancel() from another thread makes it return without calling setPanorama().
 * Every failure on the way lands in one catch that marks both the loader and the viewer as failed.
 */
package unnamed;

import java.awt.Image;
import java.awt.MediaTracker;
import java.awt.image.PixelGrabber;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

/**
 * Loader of the spherical image of an hm20ipix track, run on the viewer's thread. It reads, from
 * the stream it is given (or else from its URL), big-endian:
 *    short   pan of the camera, in hundredths of a degree
 *    short   tilt of the camera, in hundredths of a degree
 *    short   number of images: 1 (front hemisphere) or 2 (front and back)
 *    then for each image an int length and that many bytes of a JPEG image: a square fisheye
 *    picture whose circle touches the image edges, 90 degrees from the axis at its rim. The
 *    back image is laid out as seen through the sphere from the front.
 * The images are decoded through the viewer and their pixels handed to it.
 */
public class hm20ipixd
   {
   /**
    * Set when the loader must read the live stream rather than a copy of the frame.
    */
   public static int checkFlag;

   /**
    * 1 reading the stream, 2 decoding the images, 3 done, -1 failed or cancelled.
    */
   public int state;

   /**
    * Decodes the image bytes through its createImage(), receives the result through setPanorama(),
    * and has its status set to -1 on failure.
    */
   public ViewerBase viewer;

   public URL source;

   public InputStream in;

   public hm20ipixd(
      ViewerBase viewer,
      URL source,
      InputStream in
      )
      {
      this.viewer = viewer;
      this.source = source;
      this.in = in;
      // A new loader starts in state 1, the state ViewerBase.run() checks before it calls load().
      state = 1;
      }

   public void cancel()
      {
      // Only a loader that is still reading or decoding is cancelled; a finished (3) or failed
      // (-1) one keeps its state.
      if(state == 1 || state == 2)
         {
         state = -1;
         }
      }

   public void load()
      {
      try
         {
         // A given stream is read in preference to the URL; source is opened only when in is null.
         DataInputStream data = new DataInputStream(in != null ? in : source.openStream());
         // Example: a stored 4500 is 45.00 degrees, about 0.785 radians.
         float pan = (float)Math.toRadians(data.readShort() / 100.0);
         float tilt = (float)Math.toRadians(data.readShort() / 100.0);
         int count = data.readShort();

         if(count < 1 || count > 2)
            {
            throw new IOException("bad image count " + count);
            }

         byte[][] images = new byte[count][];

         for(int i = 0; i < count; i++)
            {
            int length = data.readInt();

            if(length < 0)
               {
               throw new IOException("negative image length");
               }

            images[i] = new byte[length];
            // readFully fills the whole array or throws EOFException, so a stream cut short fails
            // the load instead of keeping part of an image.
            data.readFully(images[i]);

            // A cancel while reading returns without touching the viewer, whose status stays as it
            // was.
            if(state != 1)
               {
               return;
               }
            }

         state = 2;

         MediaTracker tracker = new MediaTracker(viewer);
         Image[] decoded = new Image[count];

         for(int i = 0; i < count; i++)
            {
            decoded[i] = viewer.createImage(images[i]);
            tracker.addImage(decoded[i], i);
            }

         // waitForAll blocks until every image has decoded or failed; an InterruptedException
         // lands in the catch below as a failure.
         tracker.waitForAll();

         if(tracker.isErrorAny())
            {
            throw new IOException("image data not readable");
            }

         int[][] pixels = new int[count][];
         int width = 0;
         int height = 0;

         for(int i = 0; i < count; i++)
            {
            // Width and height -1 take the whole image, and true asks for default RGB ints, so
            // getPixels() returns an int array.
            PixelGrabber grabber = new PixelGrabber(decoded[i], 0, 0, -1, -1, true);

            if(!grabber.grabPixels())
               {
               throw new IOException("image pixels not readable");
               }

            // The viewer indexes both images with one width and height, so the back image must
            // match the front.
            if(i > 0 && (grabber.getWidth() != width || grabber.getHeight() != height))
               {
               throw new IOException("hemisphere images differ in size");
               }

            width = grabber.getWidth();
            height = grabber.getHeight();
            pixels[i] = (int[])grabber.getPixels();
            }

         if(state != 2)
            {
            return;
            }

         viewer.setPanorama(pixels, width, height, new float[]{pan, tilt});
         state = 3;
         }

      catch(Exception ex)
         {
         // Any exception, from reading, decoding or grabbing, marks the loader failed and sets
         // viewer.status, so getStatus() reports it on the next paint.
         state = -1;
         viewer.status = -1;
         viewer.repaint();
         }
      }
   }
