/*
 * Serves in-memory GIF or JPEG bytes to AWT as if they came from a URL: equals, given an Object
 * array, loads the bytes, and the image source reads them back through getContentType and
 * getInputStream.
 */
package unnamed;

import java.awt.Component;
import java.io.ByteArrayInputStream;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

import sun.awt.image.URLImageSource;

public class hm20decimg extends URLConnection {

   public String mimeType;
   public InputStream imageData;

   public hm20decimg() {
      super(null);
   }

   @Override
   public void connect() { }

   /**
    * Array layout: [0] type Integer (0 GIF, 1 JPEG, else sniffed from a leading 'G'), [1] bytes,
    * [2] URL, [3] Component; the new Image replaces [0], which stays null on failure.
    */
   @Override
   public boolean equals(Object obj) {
      if (!(obj instanceof URLConnection)) {
        Object o[] = (Object[])obj;
        int imgType = ((Integer)o[0]).intValue();
        byte imageBytes[] = (byte[])o[1];
        url = (URL)o[2];

        if ((imgType != 1) && (imgType != 0)) {
           if (imageBytes[0] == 'G')
              imgType = 0;
           else
              imgType = 1;
        }
        mimeType = (imgType == 1) ? "image/jpeg" : "image/gif";
        imageData = new  ByteArrayInputStream(imageBytes);
        try {
          o[0] = null;
          o[0] = ((Component)o[3]).createImage(new URLImageSource(this));
        } catch(Exception e) { }

        o[3] = null;
        o[2] = null;
        o[1] = null;

        return false;
      }

      return super.equals(obj);
   }

   @Override
   public String getContentType() {
      return mimeType;
   }

   @Override
   public InputStream getInputStream() {
      return imageData;
   }
}
