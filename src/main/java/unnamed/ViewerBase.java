/*
 * Renders a perspective view of a sphere from one or two hemisphere images, and turns and zooms
 * that view from mouse and key input. The thread that executes run() first drives the loader,
 * whose setPanorama() stores the pixels and makes the view active. It then polls the pointer every
 * tick and feeds turn(), while keyDown() calls turn() and zoomBy() directly from the event thread.
 * Both paths change viewAngles under the object's lock and then call onUpdate(), whose render() is
 * synchronized too, so a frame is never drawn from half-updated angles. The offscreen pixels exist
 * only after render() has run once with a panorama.
 */
package unnamed;

import java.applet.Applet;
import java.awt.Canvas;
import java.awt.Color;
import java.awt.Component;
import java.awt.Dimension;
import java.awt.Event;
import java.awt.Graphics;
import java.awt.Image;
import java.awt.Point;
import java.awt.image.BufferedImage;
import java.awt.image.DataBufferInt;

/**
 * Base of the view of a spherical image (PanoramaView). Its loader (hm20ipixd) hands it the
 * pixels of one or two fisheye images, the front and back hemispheres of the sphere as the camera
 * (SensorState) saw them. The view is a perspective picture of the sphere: ViewGeometry maps each
 * point of the view to a point of a fisheye image, and the result goes to the offscreen image.
 * While the mouse button is held, the view turns at a speed that grows with the distance from
 * where it was pressed; the arrow keys turn it a step and + and - zoom. Until the image is there,
 * the viewer shows its message, a placeholder picture and the loading status.
 */
public class ViewerBase extends Canvas implements Runnable
   {
   /**
    * Fewer updates per second, for slow machines.
    */
   public static boolean slowMode = false;

   /**
    * Orientation of the camera that took the image: pan and tilt, in radians.
    */
   public static class Sensor
      {
      /**
       * Index 0 is pan and index 1 is tilt; setPanorama() replaces the whole array with the
       * loader's instead of copying into it.
       */
      public float[] orientation = {0, 0};

      public float[] getOrientation()
         {
         return orientation;
         }
      }

   public Component panel;

   public String message;

   public Image mainImage;

   /**
    * When this is set and the loader is still in its reading state 1, run() calls its load() on
    * the viewer's own thread before any turning starts.
    */
   public hm20ipixd loader;

   /**
    * 0, or -1 when the image could not be loaded.
    */
   public int status;

   /**
    * 0 while loading, 1 once the image is shown.
    */
   public int loadState;

   /**
    * True while an image is shown and the view follows the mouse and keys.
    */
   public boolean active;

   /**
    * 1 while the mouse button is held, else 0. lastTime is when it was pressed.
    */
   public int state;

   public long lastTime;

   /**
    * Set on each press and kept until the next one.
    */
   public Point downPoint = new Point();

   /**
    * Every move, drag, enter and release event updates this, so it holds the newest known pointer
    * position.
    */
   public Point lastPoint = new Point();

   /**
    * Pixels of the front and, if there is one, the back hemisphere image, each panoWidth by
    * panoHeight.
    */
   public int[][] panorama;

   public int panoWidth;

   public int panoHeight;

   public Image offscreen;

   /**
    * The live int array behind offscreen's raster, so render() changes the image without any copy;
    * it is replaced together with offscreen whenever the size changes.
    */
   public int[] offscreenPixels;

   /**
    * The centre of the view in the component.
    */
   public float[] panoOffset = new float[2];

   /**
    * Pan and tilt of the view in radians, and its zoom.
    */
   public float[] viewAngles = {0, 0, 1};

   /**
    * Gets the sensor orientation and viewAngles at the start of every render(); project() then
    * gives fisheye offsets for each view point.
    */
   public Projector ViewGeometry = new Projector();

   public Sensor SensorState = new Sensor();

   public ViewerBase(
      Applet applet,
      String name
      )
      {
      // Only stores the applet and the name; loader stays null, so run() skips loading until a
      // loader is assigned.
      panel = applet;
      message = name;
      }

   /**
    * Makes an image w by h from a packed bitmap drawn in the colours of the palette. The packed
    * data are encoded and are not decoded here: the image is a plain placeholder of that size, in
    * the palette's first colour with a frame in its last.
    */
   public Image makeImage(
      int[] palette,
      int w,
      int h,
      int[] packed
      )
      {
      BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
      Graphics g = image.getGraphics();
      g.setColor(new Color(palette[0]));
      g.fillRect(0, 0, w, h);
      g.setColor(new Color(palette[palette.length - 1]));
      // drawRect covers w + 1 by h + 1 pixels, so w - 1 and h - 1 keep the frame inside the image:
      // for w = 10 it uses columns 0 to 9.
      g.drawRect(0, 0, w - 1, h - 1);
      g.dispose();
      return image;
      }

   /**
    * The picture shown while loading: a plain placeholder, a grey disc like a fisheye image, in
    * the colours of the palette.
    */
   public void loadLogo(
      int[] palette
      )
      {
      BufferedImage image = new BufferedImage(96, 96, BufferedImage.TYPE_INT_RGB);
      Graphics g = image.getGraphics();
      // The palette needs at least two entries: index 0 is the background and index 1 the disc.
      g.setColor(new Color(palette[0]));
      g.fillRect(0, 0, 96, 96);
      g.setColor(new Color(palette[1]));
      g.fillOval(0, 0, 95, 95);
      g.dispose();
      mainImage = image;
      }

   public void setColors(
      Color foreground,
      Color background
      )
      {
      setForeground(foreground);
      setBackground(background);
      }

   public String getStatus()
      {
      // A failure is reported even while loadState is still 0, so it wins over Loading; once the
      // image is shown the status is empty.
      if(status < 0)
         {
         return "The image could not be loaded";
         }

      if(loadState == 0)
         {
         return "Loading";
         }

      return "";
      }

   public Image createImage(
      byte[] data
      )
      {
      // The toolkit decodes asynchronously, so the image may still be incomplete here; hm20ipixd
      // waits for it with a MediaTracker.
      return getToolkit().createImage(data);
      }

   /**
    * Called by the loader with the decoded images.
    */
   public synchronized void setPanorama(
      int[][] pixels,
      int width,
      int height,
      float[] orientation
      )
      {
      // The loader thread calls this; because it is synchronized it cannot swap the pixels while
      // render() reads them.
      panoWidth = width;
      panoHeight = height;
      SensorState.orientation = orientation;
      // The fisheye circle touches the image edges, so 90 degrees from its axis is half the
      // width away from its centre.
      ViewGeometry.setScale(Math.min(width, height) / 2.0f);
      // The first view is 90 degrees wide: the view plane lies half the view's width away.
      viewAngles[2] = Math.max(1, size().width / 2.0f / ViewGeometry.scale);
      // Example: a 1024 by 1024 image gives a scale of 512; in an 800-pixel-wide component the
      // zoom is max(1, 400 / 512) = 1, and in a 1200-pixel one it is 600 / 512, about 1.17.
      panorama = pixels;
      // In the shown code loadState and active change only here; from now on getStatus() returns
      // an empty string and the loop in run() keeps going.
      loadState = 1;
      active = true;
      onUpdate();
      }

   public boolean shouldUpdate()
      {
      // run() checks this every tick before it turns; in this class it only repeats active.
      return active;
      }

   /**
    * Draws the view anew, without outlines, and shows it.
    */
   public void onUpdate()
      {
      // render() fills the pixels on the calling thread, while repaint() only schedules painting
      // on the event thread.
      render();
      repaint();
      }

   public void refresh()
      {
      repaint();
      }

   /**
    * Turns a point of the view, relative to its centre, into a point of the component, kept
    * within three times the component's size so that lines to it can still be drawn.
    */
   public void clipToView(
      float[] point
      )
      {
      Dimension size = size();
      // Example: in a 400 by 300 component with centre x 200, x = 1000 becomes 1200 and is held at
      // 800, and x = -700 becomes -500 and is held at -400.
      point[0] = Math.max(-size.width, Math.min(2 * size.width, point[0] + panoOffset[0]));
      point[1] = Math.max(-size.height, Math.min(2 * size.height, point[1] + panoOffset[1]));
      }

   public synchronized void render()
      {
      Dimension size = size();
      int w = size.width;
      int h = size.height;

      // Nothing is drawn before setPanorama() or while the component has no area, so
      // offscreenPixels stays null until then.
      if(panorama == null || w <= 0 || h <= 0)
         {
         return;
         }

      // A new buffer is made only when there is none or the size has changed; otherwise the same
      // pixel array is overwritten each frame.
      if(offscreen == null || offscreen.getWidth(null) != w || offscreen.getHeight(null) != h)
         {
         BufferedImage image = new BufferedImage(w, h, BufferedImage.TYPE_INT_RGB);
         offscreenPixels = ((DataBufferInt)image.getRaster().getDataBuffer()).getData();
         offscreen = image;
         }

      // The centre follows the component's current size, so view points are measured from its
      // middle.
      panoOffset[0] = w / 2.0f;
      panoOffset[1] = h / 2.0f;
      ViewGeometry.setOrientation(SensorState.getOrientation());
      ViewGeometry.setView(viewAngles);

      // Fisheye offsets are relative to the image centre: in a 1024 by 1024 image the offset (10,
      // -5) reads pixel (522, 507).
      float centreX = panoWidth / 2.0f;
      float centreY = panoHeight / 2.0f;
      int background = getBackground().getRGB();
      float[] screen = new float[2];
      float[] fisheye = new float[2];
      int[] pixels = offscreenPixels;
      // With x running inside y, i walks the buffer in row-major order and equals y * w + x.
      int i = 0;

      for(int y = 0; y < h; y++)
         {
         for(int x = 0; x < w; x++)
            {
            screen[0] = x - panoOffset[0];
            screen[1] = y - panoOffset[1];

            // The sign of z tells the front hemisphere from the back one.
            float z = ViewGeometry.project(screen, fisheye);
            // With only a front image, points behind the viewer (z below 0) have no source and get
            // the background.
            int[] source = z >= 0 ? panorama[0] : (panorama.length > 1 ? panorama[1] : null);
            // The int cast truncates toward zero, so a sum between -1 and 0 still reads column or
            // row 0 rather than the background.
            int sx = (int)(centreX + fisheye[0]);
            int sy = (int)(centreY + fisheye[1]);

            // Only points inside the image rectangle read a pixel; the rest get the background
            // colour, which is fetched once per frame.
            if(source != null && sx >= 0 && sx < panoWidth && sy >= 0 && sy < panoHeight)
               {
               pixels[i++] = source[sy * panoWidth + sx];
               }
            else
               {
               pixels[i++] = background;
               }
            }
         }
      }

   /**
    * Runs the loader, unless it has run already, then turns the view while the mouse button is
    * held.
    */
   public void run()
      {
      // State 1 means the loader has not read yet; after load() it is 3 or -1, so a second run()
      // does not load again.
      if(loader != null && loader.state == 1)
         {
         loader.load();
         }

      // The clock starts after loading, so the load time does not count as one long first step.
      long last = System.currentTimeMillis();

      // In the shown code only setPanorama() sets active; when loading failed it is still false
      // and the thread ends at once.
      while(active)
         {
         try
            {
            // 40 ms gives about 25 ticks a second, and slowMode's 100 ms about 10.
            Thread.sleep(slowMode ? 100 : 40);
            }

         catch(InterruptedException ex)
            {
            // An interrupt ends the thread even while active is still true.
            return;
            }

         long now = System.currentTimeMillis();
         float seconds = (now - last) / 1000.0f;
         // last moves on every tick, even with no turn, so the first step after a press covers
         // only the time since the previous tick.
         last = now;

         if(state != 1 || !shouldUpdate())
            {
            continue;
            }

         // The offset from the press point, not from the last move, sets the speed, so a mouse
         // held still after a drag keeps turning at a steady rate.
         int dx = lastPoint.x - downPoint.x;
         int dy = lastPoint.y - downPoint.y;

         // Example: dx = 50 and dy = -20 over a 0.04 s tick give pan 0.02 and tilt +0.008 before
         // turn() divides them by zoom; dy is negated, so an upward drag tilts the same way as the
         // Up key.
         if(dx == 0 && dy == 0)
            {
            continue;
            }

         // 100 pixels from the press point turn the view by about a radian a second at zoom 1.
         turn(dx * seconds / 100, -dy * seconds / 100);
         }
      }

   /**
    * Turns the view by pan and tilt radians, less when zoomed in, and shows it.
    */
   public void turn(
      float pan,
      float tilt
      )
      {
      synchronized(this)
         {
         // Dividing by zoom slows turning when zoomed in: at zoom 2 a pan of 0.1 moves the view
         // 0.05. Pan is not wrapped and can grow past 2π.
         viewAngles[0] += pan / viewAngles[2];
         // Tilt is held within ±1.5 radians, just short of straight up or down.
         viewAngles[1] = Math.max(-1.5f, Math.min(1.5f, viewAngles[1] + tilt / viewAngles[2]));
         }

      onUpdate();
      }

   public void zoomBy(
      float factor
      )
      {
      synchronized(this)
         {
         // Zoom stays within 0.5 to 8: from 7.5, one + step gives 8.25, which is held at 8.
         viewAngles[2] = Math.max(0.5f, Math.min(8.0f, viewAngles[2] * factor));
         }

      onUpdate();
      }

   public boolean keyDown(
      Event event,
      int key
      )
      {
      // Before an image is shown, keys return false and so go on to the container.
      if(!active)
         {
         return false;
         }

      switch(key)
         {
         // Each arrow step is 0.1 rad at zoom 1; turn() makes it smaller at higher zoom.
         case Event.LEFT:
            turn(-0.1f, 0);
            return true;

         case Event.RIGHT:
            turn(0.1f, 0);
            return true;

         case Event.UP:
            turn(0, 0.1f);
            return true;

         case Event.DOWN:
            turn(0, -0.1f);
            return true;

         case '+':
            zoomBy(1.1f);
            return true;

         case '-':
            zoomBy(1 / 1.1f);
            return true;
         }

      return false;
      }

   public boolean mouseDown(
      Event event,
      int x,
      int y
      )
      {
      downPoint.move(x, y);
      lastPoint.move(x, y);
      lastTime = System.currentTimeMillis();
      state = 1;
      // Taking focus on a press lets the arrow and zoom keys reach keyDown().
      requestFocus();
      return true;
      }

   public boolean mouseDrag(
      Event event,
      int x,
      int y
      )
      {
      lastPoint.move(x, y);
      return true;
      }

   public boolean mouseUp(
      Event event,
      int x,
      int y
      )
      {
      lastPoint.move(x, y);
      // Clearing state stops run() turning from its next tick, and the angles reached so far stay.
      state = 0;
      return true;
      }

   public boolean mouseMove(
      Event event,
      int x,
      int y
      )
      {
      // Without the button, moves only update lastPoint, which run() ignores while state is 0.
      lastPoint.move(x, y);
      return true;
      }

   public boolean mouseEnter(
      Event event,
      int x,
      int y
      )
      {
      lastPoint.move(x, y);
      return true;
      }

   public boolean mouseExit(
      Event event,
      int x,
      int y
      )
      {
      return true;
      }

   public void update(
      Graphics g
      )
      {
      // Calls paint directly and skips the background clear that the default update does first.
      paint(g);
      }
   }
