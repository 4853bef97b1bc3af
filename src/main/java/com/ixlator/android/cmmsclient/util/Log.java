package com.ixlator.android.cmmsclient.util;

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

/**
 * Wrapper for the android.util.Log class.<br>
 * This class should be used instead of android.util.Log in order to be able to control the behavior of logging in the application. <br>
 * This meands we can change how and where will the log messages be sent/stored by modifying the behavior of this class.<br>
 * In addition this wrapper allows us to turn logging on and off at any time by calling static methods.
 */
@SuppressWarnings("unused")
public class Log {
	/**
	 * HIDDEN sits below VERBOSE, so h() only prints when the level is set to HIDDEN itself.
	 */
	public static final int HIDDEN = 1;
	public static final int VERBOSE = android.util.Log.VERBOSE;
	public static final int DEBUG = android.util.Log.DEBUG;
	public static final int INFO = android.util.Log.INFO;
	public static final int WARN = android.util.Log.WARN;
	public static final int ERROR = android.util.Log.ERROR;
	/**
	 * NONE is above every Android level, so with the level set to NONE each logging method returns
	 * before writing anything.
	 */
	public static final int NONE = 100;
	
	private static final String TAG_PREFIX = "MV";
	/**
	 * Marks where ciphertext starts in a logged line; copyEncryptedFile splits on the first
	 * occurrence to decrypt what follows.
	 */
	private static final String ENCRYPTION_DELIMITER = "##MV##";
	
	private static int logLevel = android.util.Log.DEBUG;
	private static Logger customLogger;
	private static FileHandler handler;
	private static String logfile;
	/**
	 * Byte limit handed to FileHandler; it only takes effect on the next initCustomLog call.
	 */
	private static int maxLogFileSize = 100000;
	
	private static boolean encrypt;
	
	/**
	 * Determines where will log messages be written.
	 */
	public enum LogOutput {
		/**
		 * Only use Android's logging mechanism.
		 */
		ONLY_NATIVE, 
		/**
		 * Only write the message to the private log file.
		 */
		ONLY_CUSTOM, 
		/**
		 * Use both Android native logging mechanism, and write to the private log file.
		 */
		NATIVE_AND_CUSTOM,
		/**
		 * Neither write to system log nor to the private log file.
		 */
		NONE};
	
	private static LogOutput logOutput = LogOutput.ONLY_NATIVE;

	
	/**
	 * Initializes the log level. Log messages will not be displayed if they are more verbose than the
	 * log level chosen.
	 * 
	 * @param logLevel
	 *            - The log level which will be allowed as output. Log calls with the same level or a less verbose one than the one
	 *            chosen will be output, and others will be ignored.
	 */
	public static void setLogLevel(int logLevel){
		// Only the named constants are accepted, so the comparisons in the logging methods stay
		// meaningful.
		if (logLevel == VERBOSE
				|| logLevel == DEBUG
				|| logLevel == INFO
				|| logLevel == HIDDEN
				|| logLevel == WARN
				|| logLevel == ERROR
				|| logLevel == NONE){
			Log.logLevel = logLevel;
		}else{
			throw new IllegalArgumentException("Invalid log level passed to setLogLevel: " + logLevel);
		}
	}
	
	public static int getLogLevel(){
		return Log.logLevel;
	}

	/**
	 * Initialize the log to be able to encrypt log output to file.
	 * 
	 * @param encrypt
	 * @param publicKey
	 * @param secretKey
	 */
	public static void setEncrypt(boolean encrypt, byte[] publicKey, String secretKey) {
		Log.encrypt = encrypt;
		// The key is set even when encrypt is false, so encryption can later be switched on with
		// the one-argument setEncrypt.
		AESUtil.setKey(publicKey, secretKey);
	}

	public static boolean copyLogFileToSD() {
		return copyLogFile();
	}

	private static boolean copyLogFile() {
		boolean ret = true;
		try {
			// Fails with an exception, caught below as false, when initCustomLog has not set
			// logfile.
			FileReader tmpFile = new FileReader(logfile);

			String logPath = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/log.txt";

			File file = new File(logPath);
			try {
				// Any old copy is removed before writing; a failed delete is ignored because
				// FileWriter truncates anyway.
				file.delete();
			} catch (Exception e) {
			}

			FileWriter writer = new FileWriter(file);

			copyEncryptedFile(tmpFile, writer);

			tmpFile.close();

			writer.flush();
			writer.close();

		} catch (Exception e) {
			ret = false;
		}
		return ret;
	}

	private static void copyEncryptedFile(FileReader in, FileWriter out)
			throws IOException {
		BufferedReader br = new BufferedReader(in);
		BufferedWriter bw = new BufferedWriter(out);

		String str = br.readLine();
		while (str != null) {

			int index = str.indexOf(ENCRYPTION_DELIMITER);
			// The delimiter must come after some text; a line starting with it, or without it, is
			// copied unchanged.
			if (index > 0) {
				String encryptedPartStr = str.substring(index + ENCRYPTION_DELIMITER.length(), str.length());
				try {
					// If decryption fails the line is written as it was read, still encrypted.
					String decryptedPartStr = AESUtil.decrypt(encryptedPartStr);

					// The line break that readLine removed is added back when the line is written.
					str = str.substring(0, index) + decryptedPartStr;
				} catch (Exception e) {
				}

			}

			bw.write(str + "\r\n");
			str = br.readLine();
		}
		bw.flush();
	}

	/**
	 * Initialize the log to be able to encrypt log output to file.
	 *  
	 * @param encrypt
	 */
	public static void setEncrypt(boolean encrypt) {
		Log.encrypt = encrypt;
	}

	public static boolean isEncrypt() {
		return encrypt;
	}
	
	
	
	/**
	 * Determines where will log messages be written.
	 * 
	 * @param logOutput
	 */
	public static void setLogOutput(LogOutput logOutput){
		Log.logOutput = logOutput;
	}
	
	/**
	 * Checks to see whether or not a log for the specificed tag is loggable at the specified level.
	 * 
	 * Always returns false when log level is NONE.
	 */
	public static boolean isLoggable(String tag, int level){
		// A NONE request is refused even when the configured level is lower.
		if (level == Log.NONE){
			return false;
		}else{
			return level >= Log.logLevel;
		}
	}

	/**
	 * Returns Stack trace string.
	 * 
	 * @param e
	 */
	public static String getStackTraceString(Throwable e) {
		return android.util.Log.getStackTraceString(e);
	}
	
	/**
	 * Logs the given message to the log at a level of hidden.
	 * 
	 * @param tag
	 * 		
	 * @param msg
	 */
	public static int h(String tag, String msg){		
		// Each logging method repeats this pattern: drop the message if below the level, prefix
		// the tag, encrypt the message, then route it by logOutput.
		if (logLevel > Log.HIDDEN){
			return 0; 
		}else{
			// The prefix is applied before routing, so native and file output carry the same tag.
			tag = TAG_PREFIX + tag;
			
			if (encrypt){
				// Only the message is encrypted; the tag stays readable in both outputs.
				msg = encryptMessage(msg);
			}
			
			switch(logOutput){
			case ONLY_CUSTOM:
				if (customLogger != null){
					// The file logger has no hidden or verbose level, so those messages are
					// written at INFO and only the native log keeps the finer level.
					customLogger.info(tag + "\t" + msg);
				}
				// File-only output returns 0 because there is no byte count from the native call.
				return 0;
			case ONLY_NATIVE:
				return android.util.Log.v(tag, msg);
			case NATIVE_AND_CUSTOM:
				if (customLogger != null){
					customLogger.info(tag + "\t" + msg);
				}
				return android.util.Log.v(tag, msg);
			case NONE:
				return 0;
			default:
				return 0;
			}
		}
		
	}
	
	/**
	 * Logs the given message to the log at a level of verbose.
	 * 
	 * @param tag
	 * @param msg
	 */
	public static int v(String tag, String msg){		
		if (logLevel > Log.VERBOSE){
			return 0; 
		}else{
			tag = TAG_PREFIX + tag;
			
			if (encrypt){
				msg = encryptMessage(msg);
			}
			
			switch(logOutput){
			case ONLY_CUSTOM:
				if (customLogger != null){
					customLogger.info(tag + "\t" + msg);
				}
				return 0;
			case ONLY_NATIVE:
				return android.util.Log.v(tag, msg);
			case NATIVE_AND_CUSTOM:
				if (customLogger != null){
					customLogger.info(tag + "\t" + msg);
				}
				return android.util.Log.v(tag, msg);
			case NONE:
				return 0;
			default:
				return 0;
			}
		}
		
	}
	
	/**
	 * Logs the given message to the log at a level of verbose, along with a throwable.
	 * 
	 * @param tag
	 * @param msg
	 * @param tr
	 */
	public static int v(String tag, String msg, Throwable tr){		
		if (logLevel > Log.VERBOSE){
			return 0; 
		}else{
			tag = TAG_PREFIX + tag;
			
			if (encrypt){
				msg = encryptMessage(msg);
			}
			
			switch(logOutput){
			case ONLY_CUSTOM:
				if (customLogger != null){
					customLogger.info(tag + "\t" + msg);
				}
				return 0;
			case ONLY_NATIVE:
				// The throwable reaches only the native log; the file line holds just the tag and
				// message.
				return android.util.Log.v(tag, msg,tr);
			case NATIVE_AND_CUSTOM:
				if (customLogger != null){
					customLogger.info(tag + "\t" + msg);
				}
				return android.util.Log.v(tag, msg,tr);
			case NONE:
				return 0;
			default:
				return 0;
			}
		}
		
	}
	
	/**
	 * Logs the given message to the log at a level of debug.
	 * 
	 * @param tag
	 * @param msg
	 */
	public static int d(String tag, String msg){		
		if (logLevel > Log.DEBUG){
			return 0; 
		}else{
			tag = TAG_PREFIX + tag;
			
			if (encrypt){
				msg = encryptMessage(msg);
			}
			switch(logOutput){
			case ONLY_CUSTOM:
				if (customLogger != null){
					customLogger.info(tag + "\t" + msg);
				}
				return 0;
			case ONLY_NATIVE:
				return android.util.Log.d(tag, msg);
			case NATIVE_AND_CUSTOM:
				if (customLogger != null){
					customLogger.info(tag + "\t" + msg);
				}
				return android.util.Log.d(tag, msg);
			case NONE:
				return 0;
			default:
				return 0;
			}
		}
		
	}
	
	/**
	 * Logs the given message, along with the throwable given, to the log at a level of debug.
	 * 
	 * @param tag
	 * @param msg
	 * @param tr
	 */
	public static int d(String tag, String msg, Throwable tr){		
		if (logLevel > Log.DEBUG){
			return 0; 
		}else{
			tag = TAG_PREFIX + tag;
			
			if (encrypt){
				msg = encryptMessage(msg);
			}
			
			switch(logOutput){
			case ONLY_CUSTOM:
				if (customLogger != null){
					customLogger.info(tag + "\t" + msg);
				}
				return 0;
			case ONLY_NATIVE:
				return android.util.Log.d(tag, msg,tr);
			case NATIVE_AND_CUSTOM:
				if (customLogger != null){
					customLogger.info(tag + "\t" + msg);
				}
				return android.util.Log.d(tag, msg,tr);
			case NONE:
				return 0;
			default:
				return 0;
			}
		}
		
	}
	
	/**
	 * Logs the given message to the log at a level of info.
	 * @param tag
	 * @param msg
	 */
	public static int i(String tag, String msg){		
		if (logLevel > Log.INFO){
			return 0; 
		}else{
			tag = TAG_PREFIX + tag;
			
			if (encrypt){
				msg = encryptMessage(msg);
			}
			
			switch(logOutput){
			case ONLY_CUSTOM:
				if (customLogger != null){
					customLogger.info(tag + "\t" + msg);
				}
				return 0;
			case ONLY_NATIVE:
				return android.util.Log.i(tag, msg);
			case NATIVE_AND_CUSTOM:
				if (customLogger != null){
					customLogger.info(tag + "\t" + msg);
				}
				return android.util.Log.i(tag, msg);
			case NONE:
				return 0;
			default:
				return 0;
			}
		}
		
	}
	
	/**
	 * Logs the given message to the log at a level of info, along with a throwable.
	 * 
	 * @param tag
	 * @param msg
	 * @param tr
	 */
	public static int i(String tag, String msg, Throwable tr){		
		if (logLevel > Log.INFO){
			return 0; 
		}else{
			tag = TAG_PREFIX + tag;
			
			if (encrypt){
				msg = encryptMessage(msg);
			}
			
			switch(logOutput){
			case ONLY_CUSTOM:
				if (customLogger != null){
					customLogger.info(tag + "\t" + msg);
				}
				return 0;
			case ONLY_NATIVE:
				return android.util.Log.i(tag, msg,tr);
			case NATIVE_AND_CUSTOM:
				if (customLogger != null){
					customLogger.info(tag + "\t" + msg);
				}
				return android.util.Log.i(tag, msg,tr);
			case NONE:
				return 0;
			default:
				return 0;
			}
		}
		
	}
	
	/**
	 * Logs the given message to the log at a level of warning.
	 * 
	 * @param tag
	 * @param msg
	 */
	public static int w(String tag, String msg){		
		if (logLevel > Log.WARN){
			return 0; 
		}else{
			tag = TAG_PREFIX + tag;
			
			if (encrypt){
				msg = encryptMessage(msg);
			}
			
			switch(logOutput){
			case ONLY_CUSTOM:
				if (customLogger != null){
					// Warnings map to WARNING in the file logger and errors to SEVERE, so the file
					// keeps their severity.
					customLogger.warning(tag + "\t" + msg);
				}
				return 0;
			case ONLY_NATIVE:
				return android.util.Log.w(tag, msg);
			case NATIVE_AND_CUSTOM:
				if (customLogger != null){
					customLogger.warning(tag + "\t" + msg);
				}
				return android.util.Log.w(tag, msg);
			case NONE:
				return 0;
			default:
				return 0;
			}
		}
		
	}
	
	/**
	 * Logs the given message to the log at a level of warning, along with a throwable.
	 * 
	 * @param tag
	 * @param msg
	 * @param tr
	 */
	public static int w(String tag, String msg, Throwable tr){		
		if (logLevel > Log.WARN){
			return 0; 
		}else{
			tag = TAG_PREFIX + tag;
			
			if (encrypt){
				msg = encryptMessage(msg);
			}
			
			switch(logOutput){
			case ONLY_CUSTOM:
				if (customLogger != null){
					customLogger.warning(tag + "\t" + msg);
				}
				return 0;
			case ONLY_NATIVE:
				return android.util.Log.w(tag, msg,tr);
			case NATIVE_AND_CUSTOM:
				if (customLogger != null){
					customLogger.warning(tag + "\t" + msg);
				}
				return android.util.Log.w(tag, msg,tr);
			case NONE:
				return 0;
			default:
				return 0;
			}
		}
		
	}
	
	/**
	 * Logs the given error message to the log at a level of error.
	 * 
	 * @param tag
	 * @param msg
	 */
	public static int e(String tag, String msg){		
		if (logLevel > Log.ERROR){
			return 0; 
		}else{
			tag = TAG_PREFIX + tag;
			
			if (encrypt){
				msg = encryptMessage(msg);
			}
			
			switch(logOutput){
			case ONLY_CUSTOM:
				if (customLogger != null){
					customLogger.severe(tag + "\t" + msg);
				}
				return 0;
			case ONLY_NATIVE:
				return android.util.Log.e(tag, msg);
			case NATIVE_AND_CUSTOM:
				if (customLogger != null){
					customLogger.severe(tag + "\t" + msg);
				}
				return android.util.Log.e(tag, msg);
			case NONE:
				return 0;
			default:
				return 0;
			}
		}
		
	}
	
	/**
	 * Logs the given error message to the log at a level of error, along with a throwable.
	 * 
	 * @param tag
	 * @param msg
	 * @param tr
	 */
	public static int e(String tag, String msg, Throwable tr){		
		if (logLevel > Log.ERROR){
			return 0; 
		}else{
			tag = TAG_PREFIX + tag;
			
			if (encrypt){
				msg = encryptMessage(msg);
			}
			
			switch(logOutput){
			case ONLY_CUSTOM:
				if (customLogger != null){
					customLogger.severe(tag + "\t" + msg);
				}
				return 0;
			case ONLY_NATIVE:
				return android.util.Log.e(tag, msg,tr);
			case NATIVE_AND_CUSTOM:
				if (customLogger != null){
					customLogger.severe(tag + "\t" + msg);
				}
				return android.util.Log.e(tag, msg,tr);
			case NONE:
				return 0;
			default:
				return 0;
			}
		}
		
	}
	
	
	/**
	 * Creates a custom log to the given location, with the given name, using the given logger name.
	 * 
	 * @param location
	 * @param logName
	 * @param loggerName
	 */
	public static void initCustomLog(String location, String logName, String loggerName){
		try{
			//create folder for custom log if it's not already there
			File logFolder = new File(location);
			if (!logFolder.exists()){
				// A failed mkdirs surfaces later as an IOException from FileHandler, which is
				// swallowed below.
				logFolder.mkdirs();
			}
			
			//remove any existing file handler for the logger
			Logger tmpCustomLogger = Logger.getLogger(loggerName);
			Handler[] handlers = tmpCustomLogger.getHandlers();
			for (int i = 0; i < handlers.length;i++){
				// Only the file handler is removed, so calling this again switches files without
				// writing each record twice.
				if (handlers[i].getClass().getName().equals("java.util.logging.FileHandler")){
					tmpCustomLogger.removeHandler(handlers[i]);
					// Flush and close release the old file before a new handler opens in the same
					// place.
					handlers[i].flush();
					handlers[i].close();
				} 
			}
			
			//remove the first handler from the root logger
			Logger rootLogger = Logger.getLogger("");
			Handler[] handlers2 = rootLogger.getHandlers();
			if(handlers2.length > 0) {
			   // Dropping the root logger's first handler keeps records passed up from being
			   // printed a second time to its console output.
			   rootLogger.removeHandler(handlers2[0]);
			}
			
			logfile = location + "/" + logName;
			
			// A one-file limit with append means existing content is kept, and the file starts
			// over once it reaches maxLogFileSize bytes.
			handler = new FileHandler(logfile, maxLogFileSize,1, true);
			
			Formatter formatter = new Formatter(){

				@Override
				public String format(LogRecord r) {
					// Each record becomes one CRLF-ended line of date, level and message, the
					// layout copyEncryptedFile reads back line by line.
					return new StringBuffer(1000)
				    .append(new Date())
				    .append(' ')
				    .append(r.getLevel())
				    .append(' ')
				    .append(formatMessage(r))
				    .append("\r\n")
				    .toString();
				}
				
			};
			
			handler.setFormatter(formatter);
			
			// customLogger is only set after the handler opens successfully; if opening fails an
			// earlier logger stays in place.
			customLogger = Logger.getLogger(loggerName);
			customLogger.addHandler(handler);
			
		}catch (IOException e){
			
		}
	}
	
	/**
	 * Stops the custom logger currently in use.
	 */
	public static void stopCustomLog(){
		try{
			if (handler != null){
				handler.flush();
				// Closing the handler leaves customLogger set, so later messages are handed to a
				// logger that no longer writes to the file.
				handler.close();
			}
		}catch (Exception e){
			e.printStackTrace();
		}
	}
	
	private static String encryptMessage(String msg){
		String encryptedMsg;
		// A null message is passed through unchanged.
		if (msg != null){
			try {
				encryptedMsg = AESUtil.encrypt(msg);
				// If encryption fails the original plain text is returned and logged unencrypted.
				msg = ENCRYPTION_DELIMITER + encryptedMsg;
			} catch (GeneralSecurityException e) {
				e.printStackTrace();
			} catch (IOException e) {
				e.printStackTrace();
			}
		}
		
		return msg;
	}

	public static int getMaxLogFileSize() {
		return maxLogFileSize;
	}

	public static void setMaxLogFileSize(int maxLogFileSize) {
		// There is no range check here; FileHandler rejects negative limits during initCustomLog,
		// and that IOException-free failure is not caught.
		Log.maxLogFileSize = maxLogFileSize;
	}
}
