/*
 * Shows a panorama image as a media component inside the player framework. init builds a
 * PanoramaView that fills the main applet's bounds. consumeFrame creates an hm20ipixd loader on
 * the incoming stream for the first data frame, starts the view's playback thread and blocks,
 * polling, until the loader leaves states 1 and 2. start creates that thread. stop cancels a load
 * still in state 1 or 2 and stops the thread, so the next frame can begin a new load.
 */
package unnamed;

import java.awt.Color;
import java.awt.Rectangle;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;

public class hm20ipix extends hm20player
   {
   static
      {
      System.out.println("Example Imaging HotMedia component - Copyright \u00a9 1999 Example Imaging - v2.2");
      }

   public PanoramaView viewer;

   public Thread playbackThread;

   /**
    * Returns the bytes it consumed: size after skipping or loading, 0 when it only repaints, and
    * -1 after any exception, which also sets viewer.status to -1.
    */
   public final int consumeFrame(
      byte channel,
      int type,
      byte manager,
      short segment,
      int size,
      int flags,
      DataInputStream in
      )
      {
      int checkFlag = hm20ipixd.checkFlag;

      try
         {
         // Frames for a non-zero manager are read and discarded so that the stream stays aligned
         // on the next frame.
         if(manager != 0)
            {
            skipFrame(in, size);
            return size;
            }

         // Only the first frame starts a loader, or the next one after a stop cut its load short.
         // Later frames only repaint, and they are not read from the stream here.
         if(viewer.loader != null)
            {
            viewer.refresh();
            return 0;
            }

         // Compares the java.version strings; versions that sort before "1.1" get the frame
         // buffered in memory first.
         if(System.getProperty("java.version").compareTo("1.1") < 0)
            {
            viewer.loader = new hm20ipixd(viewer, null, new ByteArrayInputStream(readFrame(in, size)));

            if(checkFlag != 0)
               {
               viewer.loader = new hm20ipixd(viewer, null, in);
               }
            }
         else
            {
            viewer.loader = new hm20ipixd(viewer, null, in);
            }

         viewer.status = 0;
         // Relies on start() having created a thread that has not yet been started.
         playbackThread.start();
         repaint();

         if(checkFlag != 0)
            {
            Thread.sleep(100);
            }

         // Blocks the caller until the loader leaves states 1 and 2 or is cleared by stop().
         while(viewer.loader != null && (viewer.loader.state == 1 || viewer.loader.state == 2))
            {
            Thread.sleep(100);
            }

         return size;
         }

      catch(Exception ex)
         {
         viewer.status = -1;
         }

      return -1;
      }

   /**
    * Reads and discards in chunks of at most 4096 bytes, so memory does not grow with size; a size
    * of 0 reads nothing, and a negative size throws.
    */
   private static void skipFrame(
      DataInputStream in,
      int size
      ) throws IOException
      {
      if(size < 0)
         {
         throw new IOException("negative frame size");
         }

      byte[] chunk = new byte[Math.min(size, 4096)];
      int remaining = size;

      while(remaining > 0)
         {
         int count = Math.min(remaining, chunk.length);
         in.readFully(chunk, 0, count);
         remaining -= count;
         }
      }

   /**
    * Same chunked reading, but the bytes are collected; size 10000 reads 4096, 4096, then 1808.
    */
   private static byte[] readFrame(
      DataInputStream in,
      int size
      ) throws IOException
      {
      if(size < 0)
         {
         throw new IOException("negative frame size");
         }

      ByteArrayOutputStream out = new ByteArrayOutputStream(Math.min(size, 4096));
      byte[] chunk = new byte[Math.min(size, 4096)];
      int remaining = size;

      while(remaining > 0)
         {
         int count = Math.min(remaining, chunk.length);
         in.readFully(chunk, 0, count);
         out.write(chunk, 0, count);
         remaining -= count;
         }

      return out.toByteArray();
      }

   /**
    * Forwards event code 21 for the channel to handleMediaEvent and always reports the end as
    * handled.
    */
   public final boolean  endOfData(
      byte channel
      )
      {
      handleMediaEvent(this, channel, (byte)21, 0, 0, null, null);
      return true;
      }

   public final int init(
      hm20master master
      )
      {
      super.init(master);

      setBackground(Color.white);
      repaint();

      viewer = new PanoramaView(this, getMainApplet(), "Copyright \u00a9 1999 Example Imaging - v2.2");
      viewer.loadLogo(new int[]{-1, -6710887, -13421773, -16777216});
      viewer.setColors(Color.black, Color.white);
      add(viewer);
      validate();
      Rectangle bounds = getMainApplet().bounds();
      viewer.reshape(bounds.x, bounds.y, bounds.width, bounds.height);
      return 0;
      }

   public final void start()
      {
      // Creates the thread. consumeFrame starts it when data arrives; after a stop it starts at
      // once if the image is already shown.
      if(playbackThread == null)
         {
         playbackThread = new Thread(viewer);

         if(viewer.loader != null && viewer.loader.state == 3)
            {
            playbackThread.start();
            }
         }
      }

   public final void stop()
      {
      if(viewer.loader != null && (viewer.loader.state == 1 || viewer.loader.state == 2))
         {
         viewer.loader.cancel();
         viewer.loader = null;
         }

      if(playbackThread != null)
         {
         playbackThread.stop();
         playbackThread = null;
         }
      }
   }
