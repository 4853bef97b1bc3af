/*
 * Plays a media stream in the page: it reads the stream on its own thread and routes each frame to
 * a player made for its track. init() only reads the parameters, and the first start() launches
 * run(). run() checks the header, builds the players through addPlayer(), then reads frames until
 * the stream ends or destroy() sets destroyed. FrameStream bounds each frame's body so a player
 * cannot read into the next header, and endOfData() runs once, whether the stream ends first or
 * the applet is destroyed first. The player lists change only under the applet's lock, while the
 * report methods the players call just store the last values they were given.
 */
package unnamed;

import java.applet.Applet;
import java.applet.AppletContext;
import java.awt.Cursor;
import java.awt.Dimension;
import java.io.BufferedInputStream;
import java.io.DataInputStream;
import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Hashtable;
import java.util.Vector;

/**
 * The applet a page embeds, holding the main applet and its players. It reads the media stream
 * named by its "File" parameter, makes one player per track, hands each frame to the player of
 * its track and tells every player when the data has ended. The players ask it to open links and
 * send tracking requests, and report their control state, status and cursor back to it.
 *
 * The stream, big-endian as DataInputStream reads it:
 *    4 bytes    'M' 'V' 'R' 1
 *    short      number of tracks, then for each track:
 *       byte    track id
 *       byte    media sub type of its images (0 GIF, 1 JPEG)
 *       byte    flags: 1 the player is shown in the applet, 2 it is the action handler
 *       UTF     player name; the player is the class "hm20" + name of this package
 *    frames up to the end of the stream, each:
 *       byte    track id
 *       int     time
 *       byte    frame type (its meaning is the player's)
 *       short   count (of entries, for the tables of the action handler)
 *       int     size, then size bytes that only the track's player reads
 *
 * Parameters: File (the stream, relative to the document base), URLPrefix (put before links of
 * actions that are not whole URLs), DefaultURL, DefaultURLMode and DefaultURLTarget (the link of
 * target frame actions: mode p puts it before the action's link, a after it, anything else
 * puts it instead), AllowTracking (Y lets tracking actions send their requests).
 */
public class hm20master extends Applet implements Runnable
   {
   public Applet mainApplet;

   /**
    * The player whose track had flag 2; if several have it, the last one read wins. destroy()
    * clears it.
    */
   public hm20player actionHandler;

   /**
    * Null when File is missing or malformed; start() then never launches the loader.
    */
   public URL mvrURL;

   public String mvrPrefix;

   public String t2str;

   public char t2mode;

   public String t2target;

   public boolean giAllowTracking;

   /**
    * Players in track order, and the player of each track id.
    */
   public Vector players = new Vector();

   public Hashtable tracks = new Hashtable();

   public Thread loaderThread;

   public FrameStream input;

   /**
    * True between start() and stop(); addPlayer() starts a new player at once only while it is
    * true.
    */
   public boolean started;

   /**
    * Set by destroy() on the page's thread, and read by the loader thread before each frame and in
    * addPlayer().
    */
   public boolean destroyed;

   /**
    * Kept under the lock so that endOfData() tells the players only once.
    */
   public boolean dataEnded;

   /**
    * What the players reported last: control states by control id (11 play state, 48 zoom
    * buttons), control modes (1 play, 2 zoom) and rows, selected row, play state and status.
    */
   public Hashtable controlStates = new Hashtable();

   public int controlModes;

   public int controlRows;

   public int selectedRow = -1;

   public int playState;

   public int state;

   public int stateDetail;

   public int status;

   public int statusDetail;

   /**
    * Holds each player at most once, in the order they first reported ready.
    */
   public Vector readyPlayers = new Vector();

   /**
    * A view of the stream that counts the bytes read, and that ends at the end of the current
    * frame while a player reads it, so a player that reads less or fails leaves the stream
    * aligned on the next frame.
    */
   public static final class FrameStream extends FilterInputStream
      {
      public long position;

      /**
       * Long.MAX_VALUE means no frame bound; run() sets the limit to the end of each frame's body,
       * and endFrame() lifts it.
       */
      public long limit = Long.MAX_VALUE;

      public FrameStream(
         InputStream in
         )
         {
         super(in);
         }

      public int read(
         ) throws IOException
         {
         // At the frame's end reads report end of stream, just as a real end would, so a
         // DataInputStream on top throws EOFException for any read past the frame.
         if(position >= limit)
            {
            return -1;
            }

         int b = super.read();

         if(b >= 0)
            {
            position++;
            }

         return b;
         }

      public int read(
         byte[] b,
         int off,
         int len
         ) throws IOException
         {
         if(position >= limit)
            {
            return -1;
            }

         // The request is cut to what is left of the frame: with 5 bytes left, a 20-byte read asks
         // the underlying stream for at most 5.
         int n = super.read(b, off, (int)Math.min(len, limit - position));

         if(n > 0)
            {
            position += n;
            }

         return n;
         }

      public long skip(
         long n
         ) throws IOException
         {
         // Skips are bounded and counted the same way, so position stays exact.
         long skipped = super.skip(Math.min(n, limit - position));
         position += skipped;
         return skipped;
         }

      public int available(
         ) throws IOException
         {
         return (int)Math.min(super.available(), limit - position);
         }

      public boolean markSupported()
         {
         // mark and reset are refused, since a reset would move the stream without moving position
         // back.
         return false;
         }

      /**
       * Reads up to the end of the current frame, and lifts the frame's limit.
       */
      public void endFrame(
         ) throws IOException
         {
         // Example: a frame at offset 100 with size 20 has limit 120; if the player read 5 bytes,
         // position is 105 and the other 15 are skipped here.
         while(position < limit)
            {
            // When skip makes no progress, one byte is read instead; only if that also finds the
            // end is the stream taken as cut short inside the frame.
            if(skip(limit - position) <= 0 && read() < 0)
               {
               throw new IOException("stream ends inside a frame");
               }
            }

         // Lifting the limit lets the next frame header be read.
         limit = Long.MAX_VALUE;
         }
      }

   public void init()
      {
      mainApplet = this;
      // With no layout, addPlayer() sizes shown players itself with reshape().
      setLayout(null);

      mvrPrefix = getParameter("URLPrefix");

      if(mvrPrefix == null)
         {
         mvrPrefix = "";
         }

      t2str = getParameter("DefaultURL");
      String mode = getParameter("DefaultURLMode");
      // Example: DefaultURLMode Prefix gives 'p'; a missing or empty value gives 'r', which is
      // neither p nor a.
      t2mode = (mode == null || mode.length() == 0) ? 'r' : Character.toLowerCase(mode.charAt(0));
      t2target = getParameter("DefaultURLTarget");
      // Y in either case turns tracking on; a missing parameter turns it off.
      giAllowTracking = "Y".equalsIgnoreCase(getParameter("AllowTracking"));

      String file = getParameter("File");

      if(file == null)
         {
         System.out.println("No File parameter: nothing to play.");
         return;
         }

      try
         {
         // File is resolved against the page's own address, so a relative name loads from next to
         // the page.
         mvrURL = new URL(getDocumentBase(), file);
         }

      catch(MalformedURLException ex)
         {
         // mvrURL stays null, so start() never launches a loader.
         System.out.println("Bad File parameter: " + file);
         }
      }

   /**
    * The first start begins reading the stream; the players are started as they are made. Later
    * starts start the players again.
    */
   public synchronized void start()
      {
      started = true;

      // loaderThread is set only here and never cleared, so players are restarted only by the
      // starts after the first.
      if(loaderThread == null)
         {
         if(mvrURL != null)
            {
            loaderThread = new Thread(this, "mvr loader");
            loaderThread.start();
            }

         return;
         }

      for(int i = 0; i < players.size(); i++)
         {
         ((hm20player)players.elementAt(i)).start();
         }
      }

   public synchronized void stop()
      {
      // Players added while stopped are not started, because addPlayer() checks started.
      started = false;

      for(int i = 0; i < players.size(); i++)
         {
         ((hm20player)players.elementAt(i)).stop();
         }
      }

   /**
    * Tells the players that the data has ended, so none waits for it any longer, and destroys
    * them. A loader still waiting for data stops at the next frame.
    */
   public void destroy()
      {
      destroyed = true;
      // endOfData() runs before the lists are cleared, so every existing player hears that the
      // data ended before it is destroyed.
      endOfData();

      Vector all;

      synchronized(this)
         {
         // The lists are copied and emptied under the lock, and the players are destroyed outside
         // it.
         all = (Vector)players.clone();
         players.removeAllElements();
         tracks.clear();
         }

      for(int i = 0; i < all.size(); i++)
         {
         hm20player player = (hm20player)all.elementAt(i);
         player.destroy();
         remove(player);
         }

      actionHandler = null;
      }

   /**
    * Tells each player, once, that the data has ended.
    */
   private void endOfData()
      {
      Vector all;

      synchronized(this)
         {
         // destroy() and the end of run() both call this; the flag makes the second call return at
         // once.
         if(dataEnded)
            {
            return;
            }

         dataEnded = true;
         all = (Vector)players.clone();
         }

      for(int i = 0; i < all.size(); i++)
         {
         hm20player player = (hm20player)all.elementAt(i);
         // Each player gets its own track id and is called outside the lock.
         player.endOfData(player.trackID);
         }
      }

   public void run()
      {
      try
         {
         // The buffer sits below the counter, so position counts bytes given to the readers, not
         // bytes fetched.
         input = new FrameStream(new BufferedInputStream(mvrURL.openStream()));
         DataInputStream in = new DataInputStream(input);

         // readByte is signed, but all four expected bytes are below 128, so they compare
         // directly.
         if(in.readByte() != 'M' || in.readByte() != 'V' || in.readByte() != 'R' || in.readByte() != 1)
            {
            throw new IOException("not a media stream");
            }

         // A negative count means the loop runs zero times.
         int count = in.readShort();

         for(int i = 0; i < count; i++)
            {
            byte id = in.readByte();
            byte subType = in.readByte();
            byte flags = in.readByte();
            String name = in.readUTF();
            hm20player player;

            try
               {
               // The class is looked up by name in this package and made with its no-argument
               // constructor; a name that does not give a player skips the track, and its frames
               // are skipped too because tracks has no entry for it.
               player = (hm20player)Class.forName("unnamed.hm20" + name).newInstance();
               }

            catch(Exception ex)
               {
               System.out.println("Track " + id + ": no player \"" + name + "\"");
               continue;
               }

            // trackID and mediaSubType are set before addPlayer() calls init(), so init can use
            // them.
            player.trackID = id;
            player.mediaSubType = subType;

            // addPlayer() refuses once destroyed; the exception ends the loader, and destroyed
            // keeps the message from being printed.
            if(!addPlayer(player, flags))
               {
               throw new IOException("destroyed");
               }
            }

         // destroyed is checked before each frame; read() gives -1 only at a clean end between
         // frames, and an end inside a header makes readInt or readShort throw EOFException, which
         // is reported.
         for(int track; !destroyed && (track = in.read()) >= 0; )
            {
            int time = in.readInt();
            byte frameType = in.readByte();
            short frameCount = in.readShort();
            int size = in.readInt();

            if(size < 0)
               {
               throw new IOException("negative frame size");
               }

            // offset is the position of the first body byte, after the 12-byte header.
            long offset = input.position;
            input.limit = offset + size;
            // read() gives 0 to 255, and the byte cast matches the signed id stored from
            // readByte(): track 200 is stored and looked up as -56.
            hm20player player = (hm20player)tracks.get(new Byte((byte)track));

            if(player != null)
               {
               try
                  {
                  // A negative result, or a runtime exception from the player, is only logged;
                  // endFrame() below realigns the stream either way.
                  if(player.consumeFrame((byte)track, time, frameType, frameCount, size, (int)offset, in) < 0)
                     {
                     System.out.println("Track " + track + ": frame at " + offset + " not read");
                     }
                  }

               catch(RuntimeException ex)
                  {
                  System.out.println("Track " + track + ": " + ex);
                  }
               }

            // Frames with no player, and bytes a player left unread, are skipped here, so the next
            // read starts at a header.
            input.endFrame();
            }
         }

      catch(IOException ex)
         {
         // Errors after destroy() are not printed.
         if(!destroyed)
            {
            System.out.println("Media stream " + mvrURL + ": " + ex.getMessage());
            }
         }

      finally
         {
         try
            {
            if(input != null)
               {
               // input is closed whether the stream ended, failed or was abandoned.
               input.close();
               }
            }

         catch(IOException ex)
            {
            }
         }

      // Runs after any end of the loader, so waiting players are always told.
      endOfData();
      }

   private synchronized boolean addPlayer(
      hm20player player,
      int flags
      )
      {
      // Checked under the same lock destroy() uses to clear the lists, so no player is added after
      // they were cleared.
      if(destroyed)
         {
         return false;
         }

      if((flags & 2) != 0)
         {
         actionHandler = player;
         }

      if((flags & 1) != 0)
         {
         Dimension size = size();
         add(player);
         // A shown player fills the applet at the size it has at this moment.
         player.reshape(0, 0, size.width, size.height);
         }

      // init() runs before the player is listed, so frames and endOfData() reach only players that
      // have been initialised.
      player.init(this);
      validate();
      players.addElement(player);
      tracks.put(new Byte(player.trackID), player);

      // A player that arrives after start() is started right away; otherwise the next start()
      // starts it.
      if(started)
         {
         player.start();
         }

      return true;
      }

   /**
    * Opens the link of a URL action: in the named frame for a target frame action (sub type 2),
    * else in place of the page.
    */
   public void openUrl(
      int subType,
      URL url,
      String target
      )
      {
      if(url == null)
         {
         return;
         }

      AppletContext context = mainApplet.getAppletContext();

      // With no target name, even a target frame action replaces the page.
      if(subType == 2 && target != null)
         {
         context.showDocument(url, target);
         }
      else
         {
         context.showDocument(url);
         }
      }

   /**
    * Requests the tracking URL, relative to the document base, and throws the answer away.
    */
   public void sendTracking(
      String tracking
      )
      {
      if(tracking == null)
         {
         return;
         }

      final URL url;

      try
         {
         // A relative tracking path resolves against the page; a malformed one is dropped without
         // a message.
         url = new URL(mainApplet.getDocumentBase(), tracking);
         }

      catch(MalformedURLException ex)
         {
         return;
         }

      // The request runs on its own thread, so the caller never waits for the server; the body is
      // read to the end and thrown away.
      new Thread("tracking")
         {
         public void run()
            {
            try
               {
               InputStream in = url.openStream();
               byte[] buffer = new byte[1024];

               while(in.read(buffer) >= 0)
                  {
                  }

               in.close();
               }

            catch(IOException ex)
               {
               }
            }
         }.start();
      }

   public int getCursorType()
      {
      // Works on the main applet, which init() sets to this applet.
      return mainApplet.getCursor().getType();
      }

   public void setCursorType(
      int type
      )
      {
      mainApplet.setCursor(Cursor.getPredefinedCursor(type));
      }

   public void setControlState(
      hm20player player,
      int control,
      int state
      )
      {
      // Keyed by control id, so a later report for the same control replaces the earlier one; the
      // reporting player is not kept.
      controlStates.put(new Integer(control), new Integer(state));
      }

   public void setControlModes(
      hm20player player,
      int modes,
      int rows
      )
      {
      controlModes = modes;
      controlRows = rows;
      }

   public void setSelectedRow(
      hm20player player,
      int row
      )
      {
      selectedRow = row;
      }

   public void notifyState(
      hm20player player,
      int state,
      int detail
      )
      {
      // Only the last state and detail are kept, whichever player sent them.
      this.state = state;
      stateDetail = detail;
      }

   public void notifyStatus(
      hm20player player,
      int status,
      int detail
      )
      {
      this.status = status;
      statusDetail = detail;
      }

   public void setPlayState(
      hm20player player,
      int state
      )
      {
      playState = state;
      }

   public void playerReady(
      hm20player player
      )
      {
      // A player that reports ready twice is listed once.
      if(!readyPlayers.contains(player))
         {
         readyPlayers.addElement(player);
         }
      }
   }
