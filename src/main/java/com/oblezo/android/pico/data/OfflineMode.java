/*
 * Keeps an encrypted copy of the last combined login result on the device so it can be read back
 * when the cms is offline. It also runs a reconnect timer that measures how long the app has been
 * offline. saveClrw serializes the object through an AES/CFB8 cipher into a file under the
 * database path, and readClrw reverses that. startTimer adds its period to a static counter on
 * each tick and persists it through Prefs. Each tick also clears accounts and restarts the phone
 * thread when no call is active. isTimeOutPassed compares the counter with a limit read from
 * resources.
 */
package com.oblezo.android.pico.data;

import com.oblezo.android.engine.MVPhoneCommands;
import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.PhApp;
import com.oblezo.android.pico.R;
import com.oblezo.android.pico.preferences.Prefs;
import com.oblezo.mvutil.Log;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BCombinedLoginResultWrapper;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.util.Timer;
import java.util.TimerTask;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;
import javax.crypto.CipherOutputStream;
import javax.crypto.SecretKey;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;

public class OfflineMode {

    private static final String TAG = "OfflineMode";
    /**
     * Resolved through getDatabasePath, so the file lives in the app's database directory.
     */
    private final String fileName = "clrw";

    private byte[] keyBytes = "PLACEHOLDER_KEY!".getBytes();
    private byte[] ivBytes = new byte[] { 6, 27, 34, 83, 26, 118, 22, 7, 52,
                                24, 10, 92, 90, 13, 1, 47 };
    /**
     * Every instance uses the same key and IV, so a file saved by one instance can be read by
     * another.
     */
    private SecretKey key = new SecretKeySpec(keyBytes, "AES");
    private IvParameterSpec IV = new IvParameterSpec(ivBytes);

    /**
     * CFB8 with NoPadding works as a stream cipher, so object data of any length can be encrypted
     * without padding.
     */
    private Cipher cipher = null;
    private Cipher decipher = null;
    private BCombinedLoginResultWrapper clrw;
    private static Timer connectionTimer;
    /**
     * Offline time counted in milliseconds. It is static, so all instances and the timer thread
     * share it, and each constructor reloads it from Prefs.
     */
    private static long currentTimeOutCount;
    /**
     * Set true when closeTimer cancels a running timer.
     */
    public static boolean connectionTimerUsed;

    /**
     * If a cipher cannot be created or initialised, the constructor throws an unchecked exception,
     * so no instance exists without both ciphers.
     */
    public OfflineMode(BCombinedLoginResultWrapper clrw) {
        this.clrw = clrw;
        try {
          // get a cipher object
          cipher = Cipher.getInstance("AES/CFB8/NoPadding");
          cipher.init(Cipher.ENCRYPT_MODE, key, IV);
          decipher = Cipher.getInstance("AES/CFB8/NoPadding");
          decipher.init(Cipher.DECRYPT_MODE, key, IV);
        } catch (Exception e) {
            Log.d(TAG, "Could not get a cipher instance?!! " + e.toString());
            throw new RuntimeException();
        }

        // resume from the persisted time-out count
        currentTimeOutCount = Prefs.getCurrentTimeOutCount();
    }

    public void saveClrw(BCombinedLoginResultWrapper clrw) {
        Log.d(TAG, "cms is online save local file");
        // The same path is used by readClrw, so a save followed by a read returns the stored
        // object.
        String dbPath = AndroidAdapter.getContext().getDatabasePath(fileName).getPath();
        FileOutputStream out;
        try {
            File f = new File(dbPath);
            // When the file is missing, mkdirs creates the parent directories and delete then
            // removes the directory just made at the file path itself, so the FileOutputStream can
            // create the file.
            if (!f.exists()) {
                f.mkdirs();
                f.delete();
             }
            
            out = new FileOutputStream(dbPath);
        } catch (FileNotFoundException e) {
            Log.w(TAG, "file not found :" + e);
            return;
        }

        // The object stream wraps the cipher stream, so closing out3 flushes the cipher and closes
        // the file.
        try {
            CipherOutputStream out2 = new CipherOutputStream(out, cipher);
            ObjectOutputStream out3 = new ObjectOutputStream(out2);
            out3.writeObject(clrw);
            out3.close();
        } catch (IOException e) {
           Log.w(TAG, "file not saved :" + e);
        }
    }

    /**
     * On any failure, such as a missing file, bad data or a class mismatch, the failure is logged
     * and the method returns the wrapper given to the constructor or the last one read
     * successfully; saveClrw does not update it.
     */
    public BCombinedLoginResultWrapper readClrw() {
        Log.d(TAG, "cms is offline use local file");
        String dbPath = AndroidAdapter.getContext().getDatabasePath(fileName).getPath();
        
        try {
            FileInputStream in = new FileInputStream(dbPath);
            CipherInputStream in2 = new CipherInputStream(in, decipher);
            ObjectInputStream in3 = new ObjectInputStream(in2);
            clrw = (BCombinedLoginResultWrapper)in3.readObject();
            in3.close();
        } catch (Exception e) {
            Log.w(TAG, "file not loaded correctly :" + e);
        }
        return clrw;
    }

    /**
     * True from startTimer until closeTimer.
     */
    public static boolean isConnectionTimerAlive() {
        return connectionTimer != null;
    }

    /**
     * Does nothing when no timer is running.
     */
    public static void closeTimer() {
        if (connectionTimer != null) {
            connectionTimer.cancel();
            connectionTimer.purge();
            connectionTimer = null;
            connectionTimerUsed = true;
        }
    }

    /**
     * interval is in seconds: 30 gives 30000 ms, with the first run after one interval and then
     * one run every interval.
     */
    public static void startTimer(int interval) {
        final long connectionTimerPeriodSec = interval * 1000;

        // Start timer only if it is something new
        if (connectionTimer == null) {
            connectionTimer = new Timer();
            connectionTimer.schedule(new TimerTask() {

                @Override
                public void run() {
                    // Adds one period per tick, so at a 30-second interval the count is 120000 ms
                    // after four ticks, and persists it right away.
                    currentTimeOutCount += connectionTimerPeriodSec;
                    Prefs.setCurrentTimeOutCount(currentTimeOutCount);
                    Log.d(TAG, "reconnecting to the cms");
                    // Accounts are cleared and the phone thread restarted only when no call is
                    // active, but the count grows on every tick regardless.
                    if (!MVPhoneCommands.isActiveCall()) {
                        // User is not in call...
                        MVPhoneCommands.clearAccounts();
                        PhApp.reinitPhoneThread(AndroidAdapter.getContext());
                    }
                }
            }, connectionTimerPeriodSec, connectionTimerPeriodSec);
        }
    }

    /**
     * The resource value is in seconds and is converted to milliseconds, so "3600" gives 3600000.
     * An unparsable value counts as 0, so the method returns true at any count of 0 or more.
     */
    public static boolean isTimeOutPassed() {
        String timeOutString = AndroidAdapter.getContext().getString(R.string.offLine_timeout_period);
        long timeOutPeriod;

        try {
            timeOutPeriod = Long.valueOf(timeOutString)*1000l;
        } catch (NumberFormatException e) {
            Log.w(TAG, "error gettting offLine timeout period using 0" + e);
            timeOutPeriod = 0l;
        }

        if (currentTimeOutCount >= timeOutPeriod) {
            Log.d(TAG, "offline mode time has expired");
            return true;
        } else {
            Log.d(TAG, "offline mode time is at " + currentTimeOutCount + " out of " +
                    timeOutPeriod);
            return false;
        }
    }

    /**
     * Writes the in-memory count to Prefs, where the next constructor reads it back.
     */
    public static void saveCurrentTimeOutCount() {
        Prefs.setCurrentTimeOutCount(currentTimeOutCount);
    }
}
