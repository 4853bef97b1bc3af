/*
 * Dumps the device's logcat into a gzip file, then either hands it to an e-mail client or uploads
 * it as a multipart POST to a URL taken from a debug-instruction object. Callers share one
 * instance from getInstance. parseDebugInstructions must run first, since it sets uploadUrl, the
 * log level and the upload trigger, and it takes effect only once. A TIME trigger schedules a
 * SendLogTimerTask on SipTimer, which then reschedules itself, while an EVENT trigger only sets
 * flags that callers read. readLog writes the file that sendLog later reads, and both use the
 * static LOGCAT_FILE name, so readLog must run first.
 */
package com.oblezo.android.pico.policy;

import android.content.Context;
import android.content.Intent;
import android.os.Environment;

import com.oblezo.android.infra.AndroidAdapter;
import com.oblezo.android.pico.GenericFileProvider;
import com.oblezo.android.pico.PicoUtils;
import com.oblezo.android.pico.R;
import com.oblezo.miniphone.Phone;
import com.oblezo.mvutil.Log;
import com.oblezo.mvutil.ui.GUIUtils;
import com.oblezo.sip.stack.util.MVRunnableTimerJob;
import com.oblezo.sip.stack.util.SipTimer;
import com.oblezo.ws.hostlynx.services.distribution.DebugInstruction;
import com.oblezo.ws.hostlynx.services.distribution.client.base.BDebugInstruction;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.zip.GZIPOutputStream;

public class DebugInstructions {
	private static final String TAG = "di";
	/**
	 * Created lazily by getInstance; the constructor is private, so no other instance can exist.
	 */
	private static DebugInstructions instance;
	
	/**
	 * Filled from getUu in parseDebugInstructions; sendLog posts here, so an upload before parsing
	 * has no URL to use.
	 */
	private String uploadUrl;

	/**
	 * Set only by parseTriggerEvent for an EVENT trigger and never cleared in this class; the same
	 * holds for manualTriggerEvent.
	 */
	private boolean callTriggerEvent;
	private boolean manualTriggerEvent;
	private static final int MINUTE = 60000;
	
	private static final String BOUNDARY = "; boundary=----------gL6KM7GI3cH2KM7Ij5GI3KM7Ij5ei4";  //boundary
	private static final String BOUNDARY_TOKEN = "----------gL6KM7GI3cH2KM7Ij5GI3KM7Ij5ei4";  //boundary
	private static final String LINE_END = "\r\n"; 
    /**
     * Each part opens with two dashes before the boundary token from the Content-Type header, and
     * DATAEND is that token with two dashes on both sides, which multipart form data needs to
     * close the body.
     */
    private static final String DATASTART = "--" + BOUNDARY_TOKEN; 
    private static final String DATAEND = "------------gL6KM7GI3cH2KM7Ij5GI3KM7Ij5ei4--";
    private static final String CONTENT = "Content-Disposition: form-data; name=\"userfile\"; filename=\""; //content-disposition
    private static final String FILENAME_COMPLETION = "\"";
    private static final String CONTENT1 = "Content-Disposition: form-data; name=\"debugInformation\"";
    private static final String CONTENT2 = "Content-Type: application/octet-stream";
    private static final int CONNECTION_TIMEOUT = 30000;
    
    /**
     * Five minutes (5 * 60000 ms) is the delay before any retry after a failed dump, a failed
     * upload, or while calls are active.
     */
    private static final int SEND_LOG_FAILOVER_TIME = 5*MINUTE;
    
    /**
     * Not final: readLog sets it to either the private-storage name or a full external-storage
     * path, and the upload and the e-mail attachment both use whichever value was set last.
     */
    private static String LOGCAT_FILE = "mv_log.txt.gz";
	
	/**
	 * Makes parseDebugInstructions act only on the first instruction that gets past the null
	 * check.
	 */
	private boolean parsed = false;

	private DebugInstructions() {
	}

	/**
	 * Builds "<external storage>/download/mv_log.txt.gz", creating the download directory if
	 * needed; if that fails it shows a toast and returns null.
	 */
	private static String getLogFile(){
		StringBuilder sb = new StringBuilder(Environment.getExternalStorageDirectory().getAbsolutePath());
		sb.append("/download/");
		File dir = new File(sb.toString());
		// mkdir creates only the last directory level, so this works only when the external
		// storage root already exists.
		if (!dir.exists() && !dir.mkdir()) {
			GUIUtils.createToast(
					AndroidAdapter.getContext(),
					AndroidAdapter.getContext().getString(
							R.string.send_email_sdcard_error)
			);
			Log.e(TAG, "Can't create download dir");
			return null;
		}
		
		sb.append("mv_log.txt.gz");
		Log.d(TAG, "logcat file = "+sb.toString());
		return sb.toString();
	}
	
    
    // dumps logcat to external storage and hands it to an e-mail client
    public boolean readAndSendLog(String emailAddress, String messageText, String subject){
    	// readLog(true) writes the gzip file to external storage, where the mail app can be
    	// granted access to it.
    	if (!readLog(true))
    		return false;
    	return sendLog(emailAddress, messageText, subject); //send email !!
    }

    private boolean sendLog(String emailAddress, String messageText, String subject){

        Intent sendIntent = new Intent (Intent.ACTION_SEND);
        String[] extra={emailAddress};
        sendIntent.putExtra (Intent.EXTRA_EMAIL,extra);
        sendIntent.putExtra (Intent.EXTRA_TEXT, messageText);
        sendIntent.putExtra (Intent.EXTRA_SUBJECT, subject);
        // Lets the receiving mail app read the attached content URI.
        sendIntent.setFlags (Intent.FLAG_GRANT_READ_URI_PERMISSION);
        sendIntent.setType("plain/text");
        
        // The log is attached only when the support_logs resource is true; otherwise only the
        // address, subject and text are sent.
        if (PicoUtils.getStringBoolean(R.string.support_logs)) {
        	// add logcat if support_logs is enabled
        	sendIntent.putExtra (Intent.EXTRA_STREAM, GenericFileProvider.getURI(LOGCAT_FILE));
        }
        
        // Starting an activity from a Context that is not an Activity requires
        // FLAG_ACTIVITY_NEW_TASK.
        sendIntent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
        AndroidAdapter.getContext().startActivity(sendIntent);
        return false;
     }

	/**
	 * A null instruction returns before parsed is set, so a later call can still apply
	 * instructions; once parsed is set, every further call is ignored.
	 */
	public void parseDebugInstructions(final BDebugInstruction debugInstruction){
		if (debugInstruction == null){
			Log.d(TAG, "no debug instructions");
			return;
		}
		if (parsed){
			Log.d(TAG, "already parsed the debug instructions");
			return;
		}
		parsed = true;
		
		uploadUrl = debugInstruction.getUu();
		
		//	check up the upload url
		if (uploadUrl == null || uploadUrl.equals("")){
			Log.d(TAG, "Upload url from debug instructions is not set");
			return;
		}
		
		parseDebugLevel(debugInstruction.getL());
			
		DebugInstruction.DebugUploadTriggerType type = debugInstruction.getUtt();
		switch (type){
			case TIME:
				// Mtm is in minutes; for example 15 gives 15 * 60000 = 900000 ms, which is both
				// the first delay and the task's repeat interval.
				int timer = debugInstruction.getMtm() * MINUTE;
				Log.d(TAG, "Timed task in msec: "+timer);
				timerTask = new DebugInstructions.SendLogTimerTask(timer);
				// should activate the timer
				SipTimer.insert(new MVRunnableTimerJob(timerTask, false, true), timer);
				break;
				
			case SIZE:
				// A SIZE trigger is only logged, and no upload is ever scheduled for it.
				Log.w(TAG, "Dumping by SIZE is not supported");
				break;

			case EVENT:		
				// This only records the trigger; no upload is scheduled here.
				parseTriggerEvent(debugInstruction.getTe());
				break;
		}
	}

	/**
	 * Trigger values other than CALL and MANUAL set no flag.
	 */
	private void parseTriggerEvent(DebugInstruction.DebugTriggerEvent de) {
		switch (de){
			case CALL:
				Log.d(TAG, "Call trigger event");
				this.callTriggerEvent = true;
				break;

			case MANUAL:
				Log.d(TAG, "Manual trigger event");
				this.manualTriggerEvent = true;
				break;
		}
	}

	/**
	 * Maps each level to a number from 2 (trace) to 5 (warn); any level not listed falls to 6.
	 */
	private void parseDebugLevel(DebugInstruction.DebugLevel debugLevel) {
		switch (debugLevel){
			case DL_TRACE:
				Log.setLogLevel(2);
				break;
			case DL_DEBUG:
				Log.setLogLevel(3);
				break;
			case DL_ACTION:
				Log.setLogLevel(4);
				break;
			case DL_WARN:
				Log.setLogLevel(5);
				break;
			default:
				Log.setLogLevel(6);
		}
	}
	
	
	/**
	 * -d makes logcat dump the current buffer and exit, so its output stream ends and the copy
	 * loop in readLog stops; -v time prefixes each line with a timestamp.
	 */
	private final String[] LOGCAT_CMD = new String[] {
	         "logcat", "-d", "-v", "time"
	     };
	 
	 private final int BUFFER_SIZE = 1024;
	
		    /**
		     * The dump and upload run on a new thread only when the phone has no sessions; the
		     * result is true if that thread was started and false if sessions were active, in
		     * which case nothing is scheduled.
		     */
		    public boolean readAndSendLog(){
				// Just in case try to send direct, in case of failure
				boolean started = false;
		    	if (Phone.instance().getSessions().size() == 0){
		    		// check up if any session is currently open, if not schedule the send log event
			    	new Thread(new Runnable() {
			    		
						@SuppressWarnings("unused")
						@Override
						public void run() {
							
							if (readLog()){
								// On failure the same Runnable is queued on SipTimer to run again
								// in five minutes; unlike SendLogTimerTask, this retry does not
								// check for active sessions first.
								if (!sendLog())
									SipTimer.insert(new MVRunnableTimerJob(this, false, true), SEND_LOG_FAILOVER_TIME);
							}else{
								// in case of failure schedule resend
								SipTimer.insert(new MVRunnableTimerJob(this, false, true), SEND_LOG_FAILOVER_TIME);
							}
						}
					}).start();
			    	
			    	started = true;
		    	}
				
				return started;
		    }

		 /**
		  * The body holds a "userfile" part with the gzip bytes, then a "debugInformation" part
		  * with the value "true", then the closing boundary. Any exception, such as a bad URL or a
		  * missing file, is logged and gives false. The response code is only logged, so any
		  * status counts as success.
		  */
		 private boolean sendLog(){
			 boolean ok = true;
		 
				 try{
				  HttpURLConnection con = null;

				  Log.d(TAG, "start of send log file, upload url = "+uploadUrl);
				  
				  URL url = new URL(uploadUrl);
				  con = (HttpURLConnection)url.openConnection();

				  con.setRequestMethod("POST");
				  con.setConnectTimeout(CONNECTION_TIMEOUT);
				  con.setRequestProperty("Content-Type", "multipart/form-data;" + BOUNDARY);
				  con.setRequestProperty("Accept", "*/*");
				  con.setRequestProperty("User-agent", "DebugInformationUploader 1.0");
				  
				  String cont = CONTENT + LOGCAT_FILE + FILENAME_COMPLETION;
				  
				  // openFileInput reads app-private storage, which is where readLog(false) writes
				  // the file.
				  FileInputStream fis = AndroidAdapter.getContext().openFileInput(LOGCAT_FILE);

				  // room for the file plus the multipart header and trailer
				  byte[] byteArray = new byte[fis.available() + BUFFER_SIZE];
				  
				  byte[] byteContennt = (LINE_END + DATASTART + LINE_END + cont + LINE_END + CONTENT2 + LINE_END + LINE_END).getBytes();
				  
				  System.arraycopy(byteContennt, 0, byteArray, 0, byteContennt.length);
				  // offset is the next free byte in byteArray; it starts right after the header
				  // and grows by each chunk read.
				  int offset = byteContennt.length;
				  
				  BufferedInputStream bis = new BufferedInputStream(fis);
				  int size = BUFFER_SIZE;
				  byte data[] = new byte[size];
				  int real;
				  real = bis.read(data, 0, data.length);
				  while (real != -1 ){
				    System.arraycopy(data, 0, byteArray, offset, real);
				    offset += real;
				    real = bis.read(data, 0, data.length);
				  }
				  bis.close();
				   
				  String content = LINE_END + DATASTART + LINE_END + CONTENT1 + LINE_END + LINE_END + 
				  					"true" + LINE_END + DATAEND + LINE_END;

				  byteContennt = content.getBytes();
				  System.arraycopy(byteContennt, 0, byteArray, offset, byteContennt.length);
				 
				  Log.d(TAG, "total size = "+byteArray.length);
				  
				  con.setRequestProperty("Content-length", String.valueOf(byteArray.length));
				  con.setDoInput(true);
				  con.setDoOutput(true);
				  con.setUseCaches(false);
				  
				  OutputStream os = con.getOutputStream();
				  os.write(byteArray);
				  os.close();
				  
				  // The body has already been written through getOutputStream, which opens the
				  // connection; getResponseCode below waits for the server's reply.
				  con.connect();

				  Log.d(TAG, "end of send log file, response was: "+con.getResponseCode());
				 }
				 catch(Throwable t){
					 Log.e(TAG, "Oops", t);
					 ok = false;
				 }
			 return ok;
		 }

	/**
	 * Private-storage variant, used by the upload paths.
	 */
	private boolean readLog(){
		return readLog(false);
	}
	
	/**
	 * Copies the whole logcat output into a gzip file, on external storage when sdcard is true and
	 * in private storage otherwise. It returns true only when the copy finishes; any failure
	 * returns false, and a FileNotFoundException also shows a toast.
	 */
	private boolean readLog(boolean sdcard) {

		BufferedInputStream bReader = null;
	     try {
	      Process process = Runtime.getRuntime().exec(LOGCAT_CMD);
	      bReader = new BufferedInputStream(process.getInputStream());
	     } catch (IOException e) {
	    	Log.e(TAG, "Oops", e);
	    	return false;
	     }
	     catch (IllegalArgumentException e){
	    	Log.e(TAG, "Oops", e);
	    	return false;
	     }

	     if (bReader != null) {
	      try {
	       FileOutputStream fo;
	       GZIPOutputStream gos;

	       if (sdcard){
	    	   // If getLogFile returns null, new File(null) throws a NullPointerException, which
	    	   // the Exception handler below turns into false.
	    	   LOGCAT_FILE = getLogFile();
	    	   File pictureFile = new File(LOGCAT_FILE);
	    	   fo = new FileOutputStream(pictureFile);
	    	   gos = new GZIPOutputStream(fo);
	       }
	       else{
	    	   // The name has to be reset because an earlier readLog(true) leaves a full path in
	    	   // LOGCAT_FILE.
	    	   LOGCAT_FILE = "mv_log.txt.gz";
	    	   fo = AndroidAdapter.getContext().openFileOutput(LOGCAT_FILE, Context.MODE_PRIVATE);
	    	   gos = new GZIPOutputStream(fo);
	       }


	       byte data[] = new byte[BUFFER_SIZE];
	       int real;

			Log.d(TAG, "start copy logcat");	
	       // Reads in BUFFER_SIZE chunks until logcat, run with -d, closes its output.
	       while( (real = bReader.read(data, 0, data.length)) != -1 ){
	    	   gos.write(data, 0, real);
	     }
	       Log.d(TAG, "end copy logcat");	

	       bReader.close();
	       gos.flush();
	       // Closing the GZIPOutputStream writes the gzip trailer; without it the file would be an
	       // incomplete archive.
	       gos.close();
	      } catch (FileNotFoundException e) {
	    	GUIUtils.createToast(AndroidAdapter.getContext(), AndroidAdapter.getContext().getString(R.string.send_email_sdcard_error));
			Log.e(TAG, "", e);
	    	return false;
	      } catch (Exception e){
	    	Log.e(TAG, "", e);
	    	return false;
	      } 
	     } else {
	    	Log.d(TAG, "couldn't get reader for logcat");
	    	return false;
	     }
	    return true;
	}

	public boolean isManualTriggerEvent() {
		return manualTriggerEvent;
	}

	public boolean isCallTriggerEvent() {
		return callTriggerEvent;
	}

	/**
	 * Set only for TIME triggers; stop() cancels it.
	 */
	DebugInstructions.SendLogTimerTask timerTask;
	/**
	 * Cancelling only sets a flag, so a job already queued still runs but returns at the cancelled
	 * check without rescheduling itself.
	 */
	public void stop() {
		if (timerTask != null)
			timerTask.cancel();
	}
	
	/**
	 * synchronized so that concurrent first calls still create only one instance.
	 */
	public static synchronized DebugInstructions getInstance(){
		if (instance == null)
			instance = new DebugInstructions();

		return instance;
	}
	
	/**
	 * A timer job that always queues its own next run: after five minutes while calls are active
	 * or after a failure, and after the original interval when an upload succeeds.
	 */
	class SendLogTimerTask implements Runnable{

		private static final String TAG = "SendLogTask";
		private boolean cancelled;
		final int timer;
		
		SendLogTimerTask(int timer){
			this.timer = timer;
		}
		
		public boolean cancel() {
			cancelled = true;
			return cancelled;
		}
		
		@Override
		public void run() {
		try	{
			if (!cancelled){
				// Active sessions delay the dump and upload by five minutes rather than skipping
				// this round.
				if (Phone.instance().getSessions().size() > 0){
					// Don't send the log, if there are active sessions
					SipTimer.insert(new MVRunnableTimerJob(this, false, true), SEND_LOG_FAILOVER_TIME);
				}else{
			 		// A failed dump or upload retries in five minutes; a success waits the full
			 		// interval, for example 900000 ms when Mtm is 15.
			 		if (!readLog())	{
						// in case of failure schedule resend
						SipTimer.insert(new MVRunnableTimerJob(this, false, true), SEND_LOG_FAILOVER_TIME);
			 		}else if (!sendLog()){
						// in case of failure schedule resend
						SipTimer.insert(new MVRunnableTimerJob(this, false, true), SEND_LOG_FAILOVER_TIME);
					}else
						SipTimer.insert(new MVRunnableTimerJob(this, false, true), timer);
				}
		 	}else
				Log.d(TAG, "Send log client is cancelled");
		} catch (Exception e) {
			Log.e(TAG, "TimerTask: Can't send log", e);
		}
		}
	}
}
