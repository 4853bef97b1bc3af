/*
 * Static helpers for Android UI work: they download and decode images, resize, gray, recompress
 * and circle-crop bitmaps, build dialogs and toasts, shorten TextView text, and hold keyguard and
 * vibrator state. The keyguard methods share the static keyguardManager and keyguardLock:
 * getKeyguardLock fills keyguardManager, and disableKeyguard and enableKeyguard create the lock on
 * first use and then reuse it. Vibration lives in one static handle, so startVibrator and
 * stopVibrator work as a pair. Circle cropping runs getCroppedDrawable, then
 * getCroppedBitmap(Bitmap), then getCroppedBitmap(Bitmap, int), then cropToSquare;
 * resizeBitmapFromByte relies on calculateInSampleSize.
 */
package com.oblezo.mvutil.ui;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.KeyguardManager;
import android.app.KeyguardManager.KeyguardLock;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnKeyListener;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.ColorMatrix;
import android.graphics.ColorMatrixColorFilter;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.Rect;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.net.Uri;
import android.os.Vibrator;
import android.util.Log;
import android.view.Gravity;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.net.URLConnection;

/**
 * Declared abstract and holding only static members, so callers use it through the class name.
 */
public abstract class GUIUtils {

    /**
     * Created on the first disableKeyguard or enableKeyguard call and reused after that, so a
     * re-enable acts on the same lock that was disabled.
     */
    public static KeyguardLock keyguardLock;
    /**
     * Assigned only inside getKeyguardLock, so disableKeyguard can read it only after a lock has
     * been obtained there.
     */
    public static KeyguardManager keyguardManager;
    /**
     * Non-null while a repeating vibration started by startVibrator is running; stopVibrator sets
     * it back to null.
     */
    private static Vibrator vibrator;
    /**
     * Holds whether the device was in keyguard restricted input mode when disableKeyguard last
     * ran; enableKeyguard resets it to false.
     */
    public static boolean wasLocked;

    /**
     * The first entry is the delay before starting, then on and off times alternate in
     * milliseconds: start at once, vibrate 350 ms, pause 1200 ms.
     */
    private static final long[] vibratorPattern = new long[]{0, 350, 1200};

    private static final String TAG = "GUIUtils";

    /**
     * Reads the whole response into memory, writes it to the private app file fileName (replacing
     * any earlier content), then decodes the Drawable from that file. Any IOException is logged
     * and gives null. The file stays on disk after the call.
     */
    public static Drawable getDrawableFromUrl(final Context context, final String url, final String fileName){
        try {
            URL aURL = new URL(url);
            long start = System.currentTimeMillis();

            URLConnection conn = aURL.openConnection();
            InputStream is = conn.getInputStream();
            BufferedInputStream bis = new BufferedInputStream(is);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();

            int current = 0;
            // read() returns one byte as 0 to 255, or -1 at end of stream; the buffered stream
            // keeps this byte-by-byte loop from reading the connection one byte at a time.
            while ((current = bis.read()) != -1) {
                baos.write((byte) current);
            }
            FileOutputStream fos = context.openFileOutput(fileName, Context.MODE_PRIVATE);
            fos.write(baos.toByteArray());
            fos.close();
            // Integer division by 1000 truncates, so a 1999 ms download logs as 1 sec.
            Log.d("ImageManager",
                    "download ready in" + ((System.currentTimeMillis() - start) / 1000)
                            + " sec");

            return Drawable.createFromStream(context.openFileInput(fileName), fileName);
        } catch (IOException e) {
            Log.d("ImageManager", "Error: " + e);
            return null;
        }

    }

    /**
     * Stores the KeyguardManager in the static field as a side effect. Each call makes a new lock,
     * which is why callers in this class keep the first one in keyguardLock.
     */
    public static KeyguardLock getKeyguardLock(Context context){
        keyguardManager = (KeyguardManager) context.getSystemService(Context.KEYGUARD_SERVICE);
        return keyguardManager.newKeyguardLock("KeyguardLock");
    }

    /**
     * Synchronized on the class, like enableKeyguard and both vibrator methods, so the shared
     * static fields are not changed by two threads at once.
     */
    public static synchronized void disableKeyguard(Context context){

        if (keyguardLock == null)
            keyguardLock = getKeyguardLock(context);

        if (keyguardLock != null) {
            com.oblezo.mvutil.Log.i(TAG, "disable KeyguardLock");
            // Read before disableKeyguard() is called, so it captures the lock state the user was
            // in before this call changed it.
            wasLocked = keyguardManager.inKeyguardRestrictedInputMode();
            com.oblezo.mvutil.Log.i(TAG, "Was locked = " + wasLocked);
            keyguardLock.disableKeyguard();
        }
    }

    /**
     * Returns early while a vibration is running, so a second call neither restarts the pattern
     * nor replaces the handle that stopVibrator cancels.
     */
    public static synchronized void startVibrator(Context context){
        if (vibrator != null)
            return;

        vibrator = (Vibrator) context.getSystemService(Context.VIBRATOR_SERVICE);
        // A repeat index of 0 loops the whole pattern until cancel() is called.
        vibrator.vibrate(vibratorPattern, 0);
    }

    public static synchronized void stopVibrator(){
        if (vibrator == null)
            return;

        vibrator.cancel();
        // Clearing the handle lets the next startVibrator call start vibrating again.
        vibrator = null;
    }

    /**
     * Re-enables the same lock that disableKeyguard used, creating it here if disable was never
     * called.
     */
    public static synchronized void enableKeyguard(Context context){

        if (keyguardLock == null)
            keyguardLock = getKeyguardLock(context);

        if (keyguardLock != null) {
            com.oblezo.mvutil.Log.i(TAG, "enable KeyguardLock");
            wasLocked = false;
            keyguardLock.reenableKeyguard();
        }
    }

    /**
     * Replaces line breaks with spaces and truncates the text to the given length, appending "...".
     *
     * @param response text to format
     * @param length maximum length before truncation
     * @return the formatted text
     */
    public static String fixStringFormat(String response, int length) {

        if (response != null) {
            // The regex matches only newline characters, so "a\r\nb" becomes "a\r b".
            response = response.replaceAll("\\n", " ");

            try {
                // Uses >=, so text exactly at the limit still gets "...": "hello" with length 5
                // gives "hello...", and results can be up to length + 3 characters. A negative
                // length makes substring throw; the catch logs it and returns the newline-replaced
                // text.
                if (response.length() > 0 && response.length() >= length)
                    response = response.substring(0, length) + "...";

                return response;

            } catch (Exception e) {
                com.oblezo.mvutil.Log.d(TAG, response);
                com.oblezo.mvutil.Log.d(TAG, "length" + response.length());
                com.oblezo.mvutil.Log.d(TAG, "maxLength" + length);
            }
        }

        // Null input comes back as null.
        return response;
    }
    
    /**
     * Shows a long toast centred on the screen. Any exception while building or showing it is
     * logged as a warning and not rethrown.
     */
    public static void createToast(Context context, String message){
        try {
            Toast toast = Toast.makeText(context, message, Toast.LENGTH_LONG);
            toast.setGravity(Gravity.CENTER, 0, 0);
            toast.show();
        } catch (Exception e) {

            com.oblezo.mvutil.Log.w(TAG, "can't create toast", e);
        }

    }

    /**
     * Gives the view focus, then hides the soft keyboard for that view's window, using no flags.
     */
    public static void closeKeyBoard(Context context, View view) {
        view.requestFocus();
        InputMethodManager imm = (InputMethodManager) context
                .getSystemService(Context.INPUT_METHOD_SERVICE);
        imm.hideSoftInputFromWindow(view.getWindowToken(), 0);
    }

    /**
     * A null TextView is ignored; otherwise its text is replaced by the fixStringFormat result,
     * with newlines turned to spaces and the text cut with "...".
     */
    public static void textLimit(TextView textView, int limit){
        
        if(textView == null)
            return;
        
        textView.setText(GUIUtils.fixStringFormat(textView.getText().toString(), limit));
    }


    /**
     * Inserts "\n" at every multiple of limit. Offsets are counted in the growing text, which
     * includes the newlines already inserted: "abcdefgh" with limit 3 becomes "abc\nde\nf\ngh".
     */
    public static void textLineLimit(TextView textView, int limit){
        String text = textView.getText().toString();

        if(text != null && text.length() > limit){
            int length = text.length();

            // The comma expression reloads length after each insertion because the text has grown
            // by one character.
            for(int i = limit; i < length; i = i + limit , length = text.length()){
                text = text.substring(0,i) +"\n" + text.substring(i,length);
            }
        }
        
        // trim removes leading and trailing whitespace from the final text.
        textView.setText(text != null ? text.trim() : text);
    }

    /**
     * Builds and shows a two-button dialog, each button calling the matching callback method.
     * Closing it without pressing a button calls neither method.
     */
    public static void areYouSurePopup(Activity activity, String title, String text, final ExecuteAreYouSure callback, String btnYes, String btnNo) {
        new AlertDialog.Builder(activity).setTitle(title)
        .setMessage(text)
        .setPositiveButton(btnYes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                callback.executeOnYes();
            }
        })
        .setNegativeButton(btnNo, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                callback.executeOnNo();
            }
        }).show();
    }

    public static interface ExecuteAreYouSure {
        void executeOnYes();

        void executeOnNo();
    }

    /**
     * Decodes in two passes: the first reads only the image size, the second decodes at a
     * power-of-two reduction. The result is at least about width by height, not scaled to exactly
     * that size.
     */
    public static BitmapDrawable resizeBitmapFromByte(byte[] imageByteArray, int width, int height) {
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds = true;
        // read only the bounds so the sample size can be computed
        BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length, options);
        // inJustDecodeBounds must be turned off before the second decode, or it would again return
        // only dimensions.
        options.inSampleSize = calculateInSampleSize(options, width, height);
        options.inJustDecodeBounds = false;
        return new BitmapDrawable(BitmapFactory.decodeByteArray(imageByteArray, 0, imageByteArray.length, options));
    }

    /**
     * Selecting index count - 1 scrolls to the last row; invalidate() asks for a redraw.
     */
    public static void moveListToLastIndex(ListView listView) {
        listView.setSelection(listView.getCount() - 1);
        listView.invalidate();
    }

    /**
     * Null input gives null. The output is RGB_565, so alpha is dropped, and a saturation of 0
     * draws every pixel in gray.
     */
    public static Bitmap convertToGray(Bitmap bitmap) {
        Bitmap bmpMonochrome = null;

        if(bitmap != null) {
            bmpMonochrome = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.RGB_565);

            Canvas canvas = new Canvas(bmpMonochrome);
            Paint paint = new Paint();

            ColorMatrix ma = new ColorMatrix();
            ma.setSaturation(0);

            paint.setColorFilter(new ColorMatrixColorFilter(ma));
            canvas.drawBitmap(bitmap, 0, 0, paint);
        }

        return bmpMonochrome;
    }


    /**
     * Worked example: a 4000x3000 image with a 500x500 request has halves of 2000x1500. The size
     * becomes 2 (2000 > 500 and 1500 > 500), then 4 (1000 and 750), then stops because 500 is not
     * greater than 500. The result is 4, about 1000x750.
     */
    public static int calculateInSampleSize (BitmapFactory.Options options,int reqWidth,int reqHeight) 
    {
        final int height = options.outHeight;
        final int width = options.outWidth;
        int inSampleSize = 1;

        // When neither side exceeds the request the result stays 1, so images are never enlarged.
        if (height > reqHeight || width > reqWidth) 
        { 
            final int halfHeight = height / 2; 
            final int halfWidth = width / 2; 

            // Calculate the largest inSampleSize value that is a power of 2 and keeps both 
            // height and width larger than the requested height and width. 
            while ((halfHeight / inSampleSize) > reqHeight  
                    && (halfWidth / inSampleSize) > reqWidth) 
            { 
                inSampleSize *= 2; 
            } 
        } 
        return inSampleSize; 
    } 
    
    
    /**
     * Uses "OK" and "Cancel" as the button labels.
     */
    public static Dialog createAlertDialog(Context context,
            String title,
            String message,
            OnClickListener yes,
            OnClickListener no){
        
        return createAlertDialog(context, title, message, yes, "OK", no, "Cancel");
    }
    
    /**
     * Passes -1 for the icon, which the full overload treats as no icon.
     */
    public static Dialog createAlertDialog(Context context,
            String title,
            String message,
            OnClickListener yes,
            String yesText,
            OnClickListener no,
            String noText){
        
        return createAlertDialog(context, title, message, yes, yesText, no, noText, -1);
    }

    /**
     * Passes no key listener.
     */
    public static Dialog createAlertDialog(Context context,
            String title,
            String message,
            OnClickListener yes,
            String yesText,
            OnClickListener no,
            String noText,
            int resIcon){
        
        return createAlertDialog(context, title, message, yes, yesText, no, noText, resIcon, null);
    }

    /**
     * A button is added only when its listener is non-null, so a null listener leaves that button
     * out and its text unused. The dialog is already shown when it is returned.
     */
    public static Dialog createAlertDialog(Context context,
            String title,
            String message,
            OnClickListener yes,
            String yesText,
            OnClickListener no, 
            String noText,
            int resIcon,
            OnKeyListener onKeyListener) {
        
        AlertDialog.Builder alertDialog = new AlertDialog.Builder(context);  

        if (title != null)
            alertDialog.setTitle(title);

        if (resIcon != -1)
            alertDialog.setIcon(resIcon);

        alertDialog.setMessage(message);
        
        if(yes != null)
            alertDialog.setPositiveButton(yesText, yes);
        
        if(no != null)
            alertDialog.setNegativeButton(noText, no);

        AlertDialog dialog = alertDialog.create();

        if (onKeyListener != null)
            dialog.setOnKeyListener(onKeyListener);

        dialog.show();
        
        // Buttons are looked up after show(); a button that was not added is null and is skipped.
        // The tags let callers find each button with findViewWithTag.
        if(dialog.getButton(AlertDialog.BUTTON_POSITIVE) != null)
            dialog.getButton(AlertDialog.BUTTON_POSITIVE).setTag("MVAlertDialog_BUTTON_POSITIVE");
        
        if(dialog.getButton(AlertDialog.BUTTON_NEGATIVE) != null)
            dialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTag("MVAlertDialog_BUTTON_NEGATIVE");
        
        if(dialog.getButton(AlertDialog.BUTTON_NEUTRAL) != null)
            dialog.getButton(AlertDialog.BUTTON_NEUTRAL).setTag("MVAlertDialog_BUTTON_NEUTRAL");

        return dialog;

    }
    
    /**
     * Reads the content in 4 KB chunks, then deletes it at the URI. Any exception, including one
     * from the delete, is logged and gives null, so bytes already read are then discarded.
     */
    public static byte[] getBytesFromUri(Context context, Uri bitmapUri) {
        try {
            InputStream is = context.getContentResolver().openInputStream(bitmapUri);
            ByteArrayOutputStream baos = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int n;
            while ((n = is.read(buffer)) != -1) {
                baos.write(buffer, 0, n);
            }
            byte[] b = baos.toByteArray();
            //delete the content behind the uri after reading it
            context.getContentResolver().delete(bitmapUri, null, null);
            return b;
        } catch (Exception e) {
            com.oblezo.mvutil.Log.d(TAG, "oops", e);
        }

        return null;
    }

    /**
     * Loads the resource drawable and hands it to the Drawable overload.
     */
    public static Drawable optimaizeImageSize(Context context, int imageResId){
        return optimaizeImageSize(context, context.getResources().getDrawable(imageResId));
    }

    /**
     * The drawable must be a BitmapDrawable, or the cast throws. The bitmap is round-tripped
     * through JPEG at quality 100 and decoded as RGB_565 (16 bits per pixel), so transparency is
     * lost. inScaled false keeps the pixel size from being changed for screen density.
     */
    public static Drawable optimaizeImageSize(Context context, Drawable drawable){
        //Get Bitmap from Drawable
        Bitmap bitmap = ((BitmapDrawable) drawable).getBitmap();

        //Compress bitmap data
        ByteArrayOutputStream baos = new ByteArrayOutputStream();
        bitmap.compress(Bitmap.CompressFormat.JPEG, 100, baos);
        byte[] bptData = baos.toByteArray();

        BitmapFactory.Options opts = new BitmapFactory.Options();
        opts.inPreferredConfig = Bitmap.Config.RGB_565;
        opts.inScaled = false;

        //create new Bitmap from compressed bitmap bytes
        Bitmap output = BitmapFactory.decodeByteArray(bptData, 0, bptData.length, opts);

        return new BitmapDrawable(context.getResources(),output);
    }

    public static byte[] convertBitmapToByteArray(Bitmap bitmap) {
        ByteArrayOutputStream stream = new ByteArrayOutputStream();
        // PNG is lossless, so the quality value of 100 has no effect.
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, stream);
        return stream.toByteArray();
    }

    public static Bitmap convertResourceToBitmap(Context context, int drawableId) {
        return BitmapFactory.decodeResource(context.getResources(),drawableId); 
    }
    
    public static Drawable convertBitmapToDrawable(Context context,Bitmap bitmp){
       return new BitmapDrawable(context.getResources(), bitmp);
    }
    
    
    /**
     * Accepts a bitmap drawable and cuts its image into a circle
     * 
     * @param drawable - drawable holding the original bitmap
     */
    public static Bitmap getCroppedDrawable(Drawable drawable){
        
        if(drawable == null)
            return null;
        
        // The drawable must be a BitmapDrawable, or the cast throws ClassCastException.
        return getCroppedBitmap(((BitmapDrawable) drawable).getBitmap());
    }

    
    /**
     * Works on a mutable ARGB_8888 copy and uses the shorter side as the diameter: a 300x200
     * bitmap gives a 200-pixel circle.
     */
    public static Bitmap getCroppedBitmap(Bitmap bitmp)   {
        Bitmap dest = bitmp.copy(Bitmap.Config.ARGB_8888,true);
        
        int bitmapWidth = bitmp.getWidth();
        int bitmapHeight = bitmp.getHeight();
        
        int diameter = bitmapWidth >= bitmapHeight ? bitmapHeight : bitmapWidth;
        
        return getCroppedBitmap(dest, diameter);
      
    }
    
    /**
     * Square the image, scale it to the diameter and cut a circle out of it
     * @param source - original bitmap
     * @param diameter - circle diameter
     */
    public static Bitmap getCroppedBitmap(Bitmap source, int diameter)   {

        // After cropToSquare the side equals the shorter side, so with the diameter from the
        // overload above no scaling happens; other diameters rescale the square without filtering.
        source = cropToSquare(source);
        
        if(source.getWidth() != diameter || source.getHeight() != diameter)
            source = Bitmap.createScaledBitmap(source, diameter, diameter, false);
        
        Bitmap output = Bitmap.createBitmap(source.getWidth(), source.getHeight(), Bitmap.Config.ARGB_8888);
        Canvas canvas = new Canvas(output);

        // Opaque white serves only as a coverage mask; SRC_IN below keeps the bitmap's colours,
        // not this one.
        final int color = Color.parseColor("#ffffff");
        final Paint paint = new Paint();
        final Rect rect = new Rect(0, 0, source.getWidth(), source.getHeight());


        paint.setAntiAlias(true);
        paint.setFilterBitmap(true);
        paint.setDither(true);
        // Clears the canvas to transparent, so pixels outside the circle stay transparent.
        canvas.drawARGB(0, 0, 0, 0);
        paint.setColor(color);
        // Integer halves: for a 201-pixel side the centre and radius are both 100.
        canvas.drawCircle(source.getWidth() / 2, source.getHeight() / 2,
                source.getWidth() / 2, paint);
        // SRC_IN keeps source pixels only where the circle was drawn, scaled by the circle's
        // alpha, which gives the antialiased edge.
        paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
        canvas.drawBitmap(source, rect, rect, paint);
        
        return output;
    }


    /**
     * Crop the bigger side to make a Square
     * @param bitmap Bitmap to be cropped
     * @return Square bitmap will be returned
     */
    public static Bitmap cropToSquare(Bitmap bitmap){

        int bitmapWidth = bitmap.getWidth();
        int bitmapHeight = bitmap.getHeight();

        // Both new sides come out as the shorter side; for example, newHeight is bitmapHeight -
        // (bitmapHeight - bitmapWidth), which equals bitmapWidth when the bitmap is taller.
        int newWidth = bitmapHeight > bitmapWidth ? bitmapWidth : bitmapHeight;
        int newHeight = bitmapHeight > bitmapWidth ? bitmapHeight - (bitmapHeight - bitmapWidth) : bitmapHeight;

        // Centres the crop along the longer side: for 300x200, xPos is 50 and yPos is -50, which
        // the check below raises to 0.
        int xPos = (bitmapWidth - bitmapHeight)/2;
        int yPos = (bitmapHeight - bitmapWidth)/2;

        //clamp negative offsets to zero
        if(xPos < 0)
            xPos = 0;

        if(yPos < 0)
            yPos = 0;

        return Bitmap.createBitmap(bitmap, xPos, yPos, newWidth, newHeight);
    }
}
