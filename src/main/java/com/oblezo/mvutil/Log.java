/*
 * Wraps android.util.Log with a level filter, an "MV" prefix on every tag, optional AES encryption
 * of messages and an optional java.util.logging file sink. Each logging method compares its own
 * fixed level with logLevel, prefixes the tag, encrypts the message when encrypt is set, then
 * routes it by logOutput to the native log, the custom logger, both or neither. The custom logger
 * exists only after initCustomLog has attached a FileHandler on folder/name; before that, custom
 * output is dropped silently. copyLogFileToSD reads that file back, decrypts lines carrying the
 * delimiter and writes a readable copy into the public Downloads folder. All state is static and
 * shared by every caller, and no method here synchronizes on it.
 */
package com.oblezo.mvutil;

import android.os.Environment;

import com.oblezo.mvutil.base64.AESUtil;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.security.GeneralSecurityException;
import java.util.Date;
import java.util.logging.FileHandler;
import java.util.logging.Formatter;
import java.util.logging.Handler;
import java.util.logging.LogRecord;
import java.util.logging.Logger;

public class Log {
    /**
     * Null until initCustomLog succeeds; every custom write checks it first, so ONLY_CUSTOM before
     * init logs nothing and still returns 0.
     */
    private static Logger customLogger;
    /**
     * Full path built by initCustomLog; if init never ran it is null, FileReader throws, and
     * copyLogFile reports false.
     */
    private static String logfile;
    /**
     * The handler created by the latest initCustomLog; stopCustomLog closes it but leaves it
     * attached to customLogger and does not null this field.
     */
    private static FileHandler handler;
    /**
     * Prepended to each tag, so a call with tag "Net" is logged as "MVNet", both natively and in
     * the file line.
     */
    private static final String TAG_PREFIX = "MV";
    /**
     * Levels rise with severity; a call at level L is emitted when L >= logLevel, so HIDDEN calls
     * appear only when logLevel is HIDDEN itself.
     */
    public static final int HIDDEN = 1;
    public static final int VERBOSE = 2;
    public static final int DEBUG = 3;
    public static final int INFO = 4;
    public static final int WARN = 5;
    public static final int ERROR = 6;
    /**
     * Above every real level, so setting it suppresses all of h through e.
     */
    public static final int NONE = 100;

    /**
     * Placed in front of the ciphertext by encryptMessage; copyEncryptedFile searches for it to
     * find where the ciphertext starts.
     */
    private static final String ENCRYPTION_DELIMITER = "##MV##";
    /**
     * With the default DEBUG, calls to h and v are dropped until setLogLevel lowers the threshold.
     */
    private static int logLevel = DEBUG;
    private static boolean encrypt;
    /**
     * Byte limit handed to FileHandler; it is read only when initCustomLog builds the handler, so
     * a later change affects only the next init.
     */
    private static int maxLogFileSize = 100000;

    private static LogOutput logOutput = LogOutput.ONLY_NATIVE;

    public enum LogOutput {
        ONLY_NATIVE,
        ONLY_CUSTOM,
        NATIVE_AND_CUSTOM,
        NONE,
    }

    /**
     * Accepts only the seven constants; for example setLogLevel(7) throws, because 7 lies between
     * ERROR and NONE but is not one of them.
     */
    public static void setLogLevel(int level) {
        if (level != HIDDEN && level != VERBOSE && level != DEBUG && level != INFO
                && level != WARN && level != ERROR && level != NONE)
            throw new IllegalArgumentException("Invalid log level passed to setLogLevel: " + level);
        logLevel = level;
    }

    public static int getLogLevel() {
        return logLevel;
    }

    public static void setEncrypt(boolean shouldEncrypt, byte[] key, String salt) {
        encrypt = shouldEncrypt;
        // The key and salt reach AESUtil even when shouldEncrypt is false, so a later
        // setEncrypt(true) relies on them.
        AESUtil.setKey(key, salt);
    }

    public static boolean copyLogFileToSD() {
        return copyLogFile();
    }

    /**
     * Returns true only when every step completes; any exception, including a null logfile or an
     * unwritable destination, yields false with nothing reported.
     */
    private static boolean copyLogFile() {
        boolean success = false;
        try {
            FileReader source = new FileReader(logfile);
            File destFolder = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
            // The copy always has the same name, so each call replaces the previous copy.
            String destPath = destFolder + "/log.txt";
            File dest = new File(destPath);
            try {
                // A missing destination only makes delete return false; the empty catch covers
                // anything else it might throw.
                dest.delete();
            } catch (Exception e) {
            }
            FileWriter writer = new FileWriter(dest);

            // Lines are converted as they are copied, so the copy holds plaintext where decryption
            // works and the source file stays encrypted.
            copyEncryptedFile(source, writer);

            source.close();
            writer.flush();
            writer.close();
            success = true;
        } catch (Exception e) {
        }
        return success;
    }

    /**
     * Copies line by line. readLine strips line endings, so every line gets "\r\n" back, including
     * lines that are not encrypted or whose decryption fails.
     */
    private static void copyEncryptedFile(FileReader sourcefile, FileWriter targetfile) throws IOException {
        BufferedReader reader = new BufferedReader(sourcefile);
        BufferedWriter writer = new BufferedWriter(targetfile);

        String line = reader.readLine();

        while (line != null) {
            int index = line.indexOf(ENCRYPTION_DELIMITER);
            // Requires index > 0 rather than >= 0, so a delimiter at the very start of a line is
            // left alone. Lines written by the custom formatter always start with date, level, tag
            // and tab, which puts the delimiter at a positive index.
            if (index > 0) {
                // For "... INFO MVNet\t##MV##abc", index points at "##MV##" and msg becomes "abc",
                // everything after the six delimiter characters.
                String msg = line.substring(index + ENCRYPTION_DELIMITER.length(), line.length());
                try {
                    // If decryption throws, line keeps its original text, with delimiter and
                    // ciphertext, and is copied as is.
                    String decrypted = AESUtil.decrypt(msg);
                    // Keeps the date, level and tag prefix and drops the delimiter, giving "...
                    // INFO MVNet\t" followed by the plaintext.
                    line = line.substring(0, index) + decrypted;
                } catch (Exception e2) {
                }
            }

            writer.write(line + "\r\n");
            line = reader.readLine();
        }
        // Only flushes; copyLogFile closes the underlying reader and writer afterwards.
        writer.flush();
    }

    public static void setEncrypt(boolean shouldEncrypt) {
        // Switches encryption without touching the key, so it depends on an earlier call to the
        // three-argument overload.
        encrypt = shouldEncrypt;
    }

    public static boolean isEncrypt() {
        return encrypt;
    }

    public static void setLogOutput(LogOutput logOutput) {
        Log.logOutput = logOutput;
    }

    /**
     * Ignores tag. NONE is rejected first because otherwise, with logLevel NONE, 100 >= 100 would
     * report it as loggable.
     */
    public static boolean isLoggable(String tag, int level) {
        boolean isLoggable = false;
        if (level == NONE)
            return false;

        if (level >= logLevel) {
            isLoggable = true;
        }
        return isLoggable;
    }

    public static String getStackTraceString(Throwable tr) {
        return android.util.Log.getStackTraceString(tr);
    }

    /**
     * Gated on HIDDEN but written at native verbose priority and custom info, so once emitted it
     * looks the same as a v call. The message is encrypted before routing, so both sinks receive
     * the same ciphertext.
     */
    public static int h(String tag, String msg) {
        if (HIDDEN >= logLevel) {
            tag = TAG_PREFIX + tag;
            if (encrypt) {
                msg = encryptMessage(msg);
            }
            // The NONE case falls to default and returns 0, after the prefix and encryption work
            // has already been done.
            switch (logOutput) {
                case NATIVE_AND_CUSTOM:
                    if (customLogger != null) {
                        customLogger.info(tag + "\t" + msg);
                    }
                    // Returns what android.util.Log returns; the custom-only and suppressed paths
                    // return 0 instead.
                    return android.util.Log.v(tag, msg);
                case ONLY_CUSTOM:
                    if (customLogger != null) {
                        customLogger.info(tag + "\t" + msg);
                    }
                    return 0;
                case ONLY_NATIVE:
                    return android.util.Log.v(tag, msg);
                default:
                    return 0;
            }
        } else {
            return 0;
        }
    }

    public static int v(String tag, String msg) {
        if (VERBOSE >= logLevel) {
            tag = TAG_PREFIX + tag;
            if (encrypt) {
                msg = encryptMessage(msg);
            }
            switch (logOutput) {
                case NATIVE_AND_CUSTOM:
                    if (customLogger != null) {
                        customLogger.info(tag + "\t" + msg);
                    }
                    return android.util.Log.v(tag, msg);
                case ONLY_CUSTOM:
                    if (customLogger != null) {
                        customLogger.info(tag + "\t" + msg);
                    }
                    return 0;
                case ONLY_NATIVE:
                    return android.util.Log.v(tag, msg);
                default:
                    return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * The throwable goes only to the native log; the custom file line carries the tag and message
     * but no stack trace.
     */
    public static int v(String tag, String msg, Throwable tr) {
        if (VERBOSE >= logLevel) {
            tag = TAG_PREFIX + tag;
            if (encrypt) {
                msg = encryptMessage(msg);
            }
            switch (logOutput) {
                case NATIVE_AND_CUSTOM:
                    if (customLogger != null) {
                        customLogger.info(tag + "\t" + msg);
                    }
                    return android.util.Log.v(tag, msg, tr);
                case ONLY_CUSTOM:
                    if (customLogger != null) {
                        customLogger.info(tag + "\t" + msg);
                    }
                    return 0;
                case ONLY_NATIVE:
                    return android.util.Log.v(tag, msg, tr);
                default:
                    return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Same shape as v, gated on DEBUG; the custom sink still records at info, so the file shows
     * the same level for v, d and i.
     */
    public static int d(String tag, String msg) {
        if (DEBUG >= logLevel) {
            tag = TAG_PREFIX + tag;
            if (encrypt) {
                msg = encryptMessage(msg);
            }
            switch (logOutput) {
                case NATIVE_AND_CUSTOM:
                    if (customLogger != null) {
                        customLogger.info(tag + "\t" + msg);
                    }
                    return android.util.Log.d(tag, msg);
                case ONLY_CUSTOM:
                    if (customLogger != null) {
                        customLogger.info(tag + "\t" + msg);
                    }
                    return 0;
                case ONLY_NATIVE:
                    return android.util.Log.d(tag, msg);
                default:
                    return 0;
            }
        } else {
            return 0;
        }
    }

    public static int d(String tag, String msg, Throwable tr) {
        if (DEBUG >= logLevel) {
            tag = TAG_PREFIX + tag;
            if (encrypt) {
                msg = encryptMessage(msg);
            }
            switch (logOutput) {
                case NATIVE_AND_CUSTOM:
                    if (customLogger != null) {
                        customLogger.info(tag + "\t" + msg);
                    }
                    return android.util.Log.d(tag, msg, tr);
                case ONLY_CUSTOM:
                    if (customLogger != null) {
                        customLogger.info(tag + "\t" + msg);
                    }
                    return 0;
                case ONLY_NATIVE:
                    return android.util.Log.d(tag, msg, tr);
                default:
                    return 0;
            }
        } else {
            return 0;
        }
    }

    public static int i(String tag, String msg) {
        if (INFO >= logLevel) {
            tag = TAG_PREFIX + tag;
            if (encrypt) {
                msg = encryptMessage(msg);
            }
            switch (logOutput) {
                case NATIVE_AND_CUSTOM:
                    if (customLogger != null) {
                        customLogger.info(tag + "\t" + msg);
                    }
                    return android.util.Log.i(tag, msg);
                case ONLY_CUSTOM:
                    if (customLogger != null) {
                        customLogger.info(tag + "\t" + msg);
                    }
                    return 0;
                case ONLY_NATIVE:
                    return android.util.Log.i(tag, msg);
                default:
                    return 0;
            }
        } else {
            return 0;
        }
    }

    public static int i(String tag, String msg, Throwable tr) {
        if (INFO >= logLevel) {
            tag = TAG_PREFIX + tag;
            if (encrypt) {
                msg = encryptMessage(msg);
            }
            switch (logOutput) {
                case NATIVE_AND_CUSTOM:
                    if (customLogger != null) {
                        customLogger.info(tag + "\t" + msg);
                    }
                    return android.util.Log.i(tag, msg, tr);
                case ONLY_CUSTOM:
                    if (customLogger != null) {
                        customLogger.info(tag + "\t" + msg);
                    }
                    return 0;
                case ONLY_NATIVE:
                    return android.util.Log.i(tag, msg, tr);
                default:
                    return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Warnings map to Logger.warning, so the file line shows WARNING.
     */
    public static int w(String tag, String msg) {
        if (WARN >= logLevel) {
            tag = TAG_PREFIX + tag;
            if (encrypt) {
                msg = encryptMessage(msg);
            }
            switch (logOutput) {
                case NATIVE_AND_CUSTOM:
                    if (customLogger != null) {
                        customLogger.warning(tag + "\t" + msg);
                    }
                    return android.util.Log.w(tag, msg);
                case ONLY_CUSTOM:
                    if (customLogger != null) {
                        customLogger.warning(tag + "\t" + msg);
                    }
                    return 0;
                case ONLY_NATIVE:
                    return android.util.Log.w(tag, msg);
                default:
                    return 0;
            }
        } else {
            return 0;
        }
    }

    public static int w(String tag, String msg, Throwable tr) {
        if (WARN >= logLevel) {
            tag = TAG_PREFIX + tag;
            if (encrypt) {
                msg = encryptMessage(msg);
            }
            switch (logOutput) {
                case NATIVE_AND_CUSTOM:
                    if (customLogger != null) {
                        customLogger.warning(tag + "\t" + msg);
                    }
                    return android.util.Log.w(tag, msg, tr);
                case ONLY_CUSTOM:
                    if (customLogger != null) {
                        customLogger.warning(tag + "\t" + msg);
                    }
                    return 0;
                case ONLY_NATIVE:
                    return android.util.Log.w(tag, msg, tr);
                default:
                    return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Errors map to Logger.severe, so the file line shows SEVERE.
     */
    public static int e(String tag, String msg) {
        if (ERROR >= logLevel) {
            tag = TAG_PREFIX + tag;
            if (encrypt) {
                msg = encryptMessage(msg);
            }
            switch (logOutput) {
                case NATIVE_AND_CUSTOM:
                    if (customLogger != null) {
                        customLogger.severe(tag + "\t" + msg);
                    }
                    return android.util.Log.e(tag, msg);
                case ONLY_CUSTOM:
                    if (customLogger != null) {
                        customLogger.severe(tag + "\t" + msg);
                    }
                    return 0;
                case ONLY_NATIVE:
                    return android.util.Log.e(tag, msg);
                default:
                    return 0;
            }
        } else {
            return 0;
        }
    }

    public static int e(String tag, String msg, Throwable tr) {
        if (ERROR >= logLevel) {
            tag = TAG_PREFIX + tag;
            if (encrypt) {
                msg = encryptMessage(msg);
            }
            switch (logOutput) {
                case NATIVE_AND_CUSTOM:
                    if (customLogger != null) {
                        customLogger.severe(tag + "\t" + msg);
                    }
                    return android.util.Log.e(tag, msg, tr);
                case ONLY_CUSTOM:
                    if (customLogger != null) {
                        customLogger.severe(tag + "\t" + msg);
                    }
                    return 0;
                case ONLY_NATIVE:
                    return android.util.Log.e(tag, msg, tr);
                default:
                    return 0;
            }
        } else {
            return 0;
        }
    }

    /**
     * Can be called again: it detaches earlier file handlers of the same logger before adding a
     * new one, so records are not written twice. An IOException leaves customLogger and handler as
     * they were.
     */
    public static void initCustomLog(String logfileFolder, final String logfileName, final String loggerName) {
        try {
            File logDir = new File(logfileFolder);
            if (!logDir.exists()) {
                // The result of mkdirs is ignored; if the folder still cannot be used, the
                // FileHandler constructor fails with an IOException that is caught below.
                logDir.mkdirs();
            }
            Logger logger = Logger.getLogger(loggerName);
            Handler[] h = logger.getHandlers();
            for (int i = 0; i < h.length; i++) {
                // Matches the exact class name, so subclasses of FileHandler stay attached;
                // matching handlers are flushed and closed after being removed.
                if (h[i].getClass().getName().equals("java.util.logging.FileHandler")) {
                    logger.removeHandler(h[i]);
                    h[i].flush();
                    h[i].close();
                }
            }

            // Records logged through customLogger also pass to the root logger's handlers, so
            // removing the root's first handler keeps them from also reaching that handler; any
            // further root handlers remain.
            Logger rootLogger = Logger.getLogger("");
            Handler[] handlers = rootLogger.getHandlers();
            if (handlers.length > 0) {
                rootLogger.removeHandler(handlers[0]);
            }

            logfile = logfileFolder + "/" + logfileName;

            // Append mode keeps earlier content across inits, and the limit with a count of 1
            // keeps output to a single file of about maxLogFileSize bytes.
            handler = new FileHandler(logfile, maxLogFileSize, 1, true);
            handler.setFormatter(new Formatter() {
                @Override
                public String format(LogRecord r) {
                    // Uses the current time rather than the record's own timestamp. Each line ends
                    // in "\r\n", matching what copyEncryptedFile appends to each copied line.
                    StringBuffer sb = new StringBuffer(1000);
                    // Each line reads date, level, then the "MVtag\tmessage" text built by the
                    // logging methods, so an encrypted line carries the delimiter after the tab.
                    sb.append(new Date()).append(' ').append(r.getLevel()).append(' ')
                            .append(formatMessage(r)).append("\r\n");
                    return sb.toString();
                }
            });
            // Logger.getLogger returns the same named instance fetched above, so this is the
            // logger whose old handlers were just removed.
            customLogger = Logger.getLogger(loggerName);
            customLogger.addHandler(handler);

        } catch (IOException e) {
        }
    }

    /**
     * File output can resume only through initCustomLog, which removes this closed FileHandler
     * before attaching a new one.
     */
    public static void stopCustomLog() {
        try {
            if (handler != null) {
                handler.flush();
                handler.close();
            }
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    /**
     * A null message stays null. On a crypto or IO failure the plain message is returned without
     * the delimiter, so it is logged unencrypted and copyEncryptedFile copies that line unchanged.
     */
    private static String encryptMessage(String msg) {
        try {
            if (msg != null) {
                String encryptedMsg = AESUtil.encrypt(msg);
                msg = ENCRYPTION_DELIMITER + encryptedMsg;
            }
        } catch (GeneralSecurityException e) {
            e.printStackTrace();
        } catch (IOException e) {
            e.printStackTrace();
        }

        return msg;
    }

    public static int getMaxLogFileSize() {
        return maxLogFileSize;
    }

    public static void setMaxLogFileSize(int maxLogFileSize) {
        // Takes effect at the next initCustomLog; a negative value makes FileHandler throw
        // IllegalArgumentException, which the IOException catch there does not stop.
        Log.maxLogFileSize = maxLogFileSize;
    }
}
