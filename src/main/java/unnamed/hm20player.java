/*
 * Defines the contract between the master and each per-track player, and supplies the plumbing
 * they share. The master sets trackID and mediaSubType and calls init(), then start() and stop()
 * with the applet, consumeFrame() once per frame of the track from its loader thread, endOfData()
 * once, and destroy() last. Action queries pass through the master to its action handler, and
 * state reports go straight to the master's setters. The key handlers call every related command
 * at once and rely on the -1 defaults, so only the commands a subclass overrides have any effect.
 */
package unnamed;

import java.applet.Applet;
import java.awt.Event;
import java.awt.Image;
import java.awt.Panel;
import java.io.DataInputStream;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLConnection;
import java.net.URLStreamHandler;
import java.util.Vector;

/**
 * Base of the players. hm20master makes one player per track of the media stream, hands it the
 * frames of its track through consumeFrame() and tells it through endOfData() when the data ends.
 * A player that shows something is a Panel in the main applet. Actions and hotlink queries go on
 * to the master's action handler, and the control state, status, cursor and readiness go back to
 * the master. The commands (play, pause, zoom, ...) answer -1 here, for "not available", and the
 * players that have them override them; the keys call them.
 */
public abstract class hm20player extends Panel
   {
   public hm20master masterObject;

   /**
    * Track of the stream this player reads, and the kind of its images (0 GIF, 1 JPEG, other
    * values are told apart by the data).
    */
   public byte trackID;

   /**
    * Kept as an int, but the master stores the signed byte it read, so values above 127 arrive
    * negative.
    */
   public int mediaSubType;

   /**
    * Called on the master's loader thread with in bounded to this frame's body of size bytes:
    * reading past it gives end of stream, and bytes left unread are skipped by the master. offset
    * is the body's position in the stream, and a negative return is only logged.
    */
   public abstract int consumeFrame(
      byte trackID,
      int time,
      byte frameType,
      short count,
      int size,
      int offset,
      DataInputStream in
      );

   /**
    * Called once, after the last frame or on destroy; the master ignores the return value.
    */
   public abstract boolean endOfData(
      byte trackID
      );

   public int init(
      hm20master master
      )
      {
      // The master has already set trackID and mediaSubType; it ignores the 0 returned.
      masterObject = master;
      return 0;
      }

   public void start()
      {
      }

   public void stop()
      {
      }

   public void destroy()
      {
      }

   public Applet getMainApplet()
      {
      // Valid only after init(); until then masterObject is null.
      return masterObject.mainApplet;
      }

   /**
    * Makes an image of GIF or JPEG data through hm20decimg. The image's source is a URL that
    * serves the same bytes again, since each new consumer of the image (a PixelGrabber, a second
    * production) decodes the data anew from a fresh connection.
    */
   public Image createImage(
      final int type,
      final byte[] data
      )
      {
      URL source;

      try
         {
         source = new URL(null, "hm20:image", new URLStreamHandler()
            {
            protected URLConnection openConnection(
               URL url
               )
               {
               // Without a component, hm20decimg only sets up the connection and makes no image.
               hm20decimg connection = new hm20decimg();
               connection.equals(new Object[]{new Integer(type), data, url, null});
               return connection;
               }
            });
         }

      catch(MalformedURLException ex)
         {
         return null;
         }

      // The image comes back in the first slot of the request array, where the type was before the
      // call.
      Object[] request = new Object[]{new Integer(type), data, source, this};
      new hm20decimg().equals(request);
      return (Image)request[0];
      }

   // Actions, hotlinks and media events are handled by the master's action handler.

   public Vector handleMediaEvent(
      hm20player player,
      byte trackID,
      byte event,
      int position,
      int numNodes,
      Vector x,
      Vector y
      )
      {
      // Without a master or an action handler, media events get an empty Vector, never null.
      if(masterObject == null || masterObject.actionHandler == null)
         {
         return new Vector();
         }

      return masterObject.actionHandler.handleMediaEvent(player, trackID, event, position, numNodes, x, y);
      }

   public int handleAction(
      int action
      )
      {
      if(masterObject == null || masterObject.actionHandler == null)
         {
         // And without one, actions return 0.
         return 0;
         }

      return masterObject.actionHandler.handleAction(action);
      }

   public int getActionType(
      int action
      )
      {
      return masterObject.actionHandler.getActionType(action);
      }

   public int getActionSubType(
      int action
      )
      {
      return masterObject.actionHandler.getActionSubType(action);
      }

   public int getActionDataLength(
      int action
      )
      {
      return masterObject.actionHandler.getActionDataLength(action);
      }

   public int getSpatialNumNodes(
      int action
      )
      {
      return masterObject.actionHandler.getSpatialNumNodes(action);
      }

   public Vector getSpatialVector(
      int action,
      int axis
      )
      {
      return masterObject.actionHandler.getSpatialVector(action, axis);
      }

   // State reports, handed on to the master.

   public void setControlState(
      hm20player player,
      int control,
      int state
      )
      {
      masterObject.setControlState(player, control, state);
      }

   public void setControlModes(
      hm20player player,
      int modes,
      int rows
      )
      {
      masterObject.setControlModes(player, modes, rows);
      }

   public void setSelectedRow(
      hm20player player,
      int row
      )
      {
      masterObject.setSelectedRow(player, row);
      }

   public void notifyState(
      hm20player player,
      int state,
      int detail
      )
      {
      masterObject.notifyState(player, state, detail);
      }

   public void notifyStatus(
      hm20player player,
      int status,
      int detail
      )
      {
      masterObject.notifyStatus(player, status, detail);
      }

   public void setPlayState(
      int state
      )
      {
      masterObject.setPlayState(this, state);
      }

   public void playerReady()
      {
      masterObject.playerReady(this);
      }

   // Commands. -1: the player has no such command.

   public int setPlayDirection(
      int direction
      )
      {
      return -1;
      }

   public int setZoomVelocity(
      boolean on,
      int direction
      )
      {
      return -1;
      }

   public int toggleVelocityMode()
      {
      return -1;
      }

   public int play(
      int direction
      )
      {
      return -1;
      }

   public int pause()
      {
      return -1;
      }

   public int zoom(
      boolean on,
      int direction
      )
      {
      return -1;
      }

   /**
    * Does nothing by default, since it has no result to report.
    */
   public void setRow(
      int row
      )
      {
      }

   public int pauseAnimation()
      {
      return -1;
      }

   public int sendCommand(
      int command
      )
      {
      return -1;
      }

   public int verifyPlayer()
      {
      return -1;
      }

   public boolean isGsmCached()
      {
      return false;
      }

   /**
    * Left and right play backward and forward, Home goes back to the start, the space bar
    * pauses, and + and - zoom in and out while held. Each key calls the commands of every kind of
    * player; those a player does not have do nothing.
    */
   public boolean keyDown(
      Event event,
      int key
      )
      {
      switch(key)
         {
         // The direction setter and play() both get the same direction, so a player that has
         // either command reacts.
         case Event.LEFT:
            setPlayDirection(-1);
            play(-1);
            return true;

         case Event.RIGHT:
            setPlayDirection(1);
            play(1);
            return true;

         // Home passes direction 0 to both.
         case Event.HOME:
            setPlayDirection(0);
            play(0);
            return true;

         // One space press runs all three pause-style commands, so a player that has more than one
         // of them does each.
         case ' ':
            toggleVelocityMode();
            pause();
            pauseAnimation();
            return true;

         // Zoom starts on the press with direction 1 and keeps going until keyUp() reports the
         // release.
         case '+':
            setZoomVelocity(true, 1);
            zoom(true, 1);
            return true;

         case '-':
            setZoomVelocity(true, -1);
            zoom(true, -1);
            return true;
         }

      return false;
      }

   public boolean keyUp(
      Event event,
      int key
      )
      {
      // Releasing either zoom key sends off with direction 0 to both zoom commands; other releases
      // go unhandled.
      if(key == '+' || key == '-')
         {
         setZoomVelocity(false, 0);
         zoom(false, 0);
         return true;
         }

      return false;
      }
   }
