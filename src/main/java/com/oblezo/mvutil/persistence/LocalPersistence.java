package com.oblezo.mvutil.persistence;

import android.content.Context;

import com.oblezo.mvutil.Log;

import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;

/**
 * Marshalls objects to persistent storage.
 */
public class LocalPersistence {
    private static final String TAG = "Prefs";

    /**
     * Writes an object to persistent storage.
     *
     * @param objectToSave object to serialize
     * @param fileName name of the app-private file to write
     */
    public static void writeObjectToFile(Context context, Object objectToSave, String fileName) {

        FileOutputStream fileOut = null;
        ObjectOutputStream out = null;

        try {
            // Mode 0 is private and overwrites any existing file of that name.
            fileOut = context.getApplicationContext().openFileOutput(fileName, 0);
            out = new ObjectOutputStream(fileOut);

            out.writeObject(objectToSave);

            // Forces the bytes to storage before closing, so a crash after return does not lose
            // the write. The buffered ObjectOutputStream is not flushed first, so any bytes it
            // still holds are written only by close().
            fileOut.getFD().sync();

        } catch (IOException i) {
            Log.e(TAG, "Oops", i);
        } finally {
            // Closing the object stream also closes fileOut; if the ObjectOutputStream constructor
            // failed, fileOut is left open.
            if (null != out) {
                try {
                    out.close();
                } catch (IOException e) {
                }
            }
        }
    }


    /**
     * Reads a previously persisted object.
     *
     * @param fileName
     *            File from where the object is to be read.
     *
     * @return The object that was previously persisted to the provided file
     *         name or <code>null</code> if there was a problem reading the
     *         file.
     */
    public static Object readObjectFromFile(Context context, String fileName) {
        ObjectInputStream in = null;
        try {

            // If the ObjectInputStream constructor fails, this stream is never closed.
            FileInputStream fis = context.getApplicationContext().openFileInput(fileName);
            in = new ObjectInputStream(fis);
            return in.readObject();

        } catch (FileNotFoundException e) {
            // A missing file is treated as nothing stored and is not logged.
            return null;
        } catch (IOException i) {
            Log.e(TAG, "Oops", i);
            return null;
        } catch (ClassNotFoundException c) {
            Log.e(TAG, "Oops", c);
            // Raised when the stored class is no longer on the classpath; reported as null like
            // any read error.
            return null;
        } finally {
            if (null != in) {
                try {
                    in.close();
                } catch (IOException e) {
                }
            }
        }
    }




    /**
     * Deletes a previously persisted file.
     *
     * @param filePath
     *            Name of the file to be cleared.
     */
    public static void clearFile(Context context, String filePath) {
        // Takes a plain file name in app-private storage, not a path; deleting a missing file is
        // not an error.
        context.getApplicationContext().deleteFile(filePath);
    }

}
