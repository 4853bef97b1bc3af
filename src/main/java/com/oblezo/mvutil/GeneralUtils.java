package com.oblezo.mvutil;

import android.app.Activity;
import android.content.Context;
import android.content.res.Resources;
import android.media.ToneGenerator;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.format.DateFormat;

import com.oblezo.mvutil.device.DeviceUtils;
import com.oblezo.mvutil.network.NetworkUtils;
import com.oblezo.mvutil.ntp.NtpMessage;
import com.oblezo.mvutil.ntp.SntpClient;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.TimeZone;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public abstract class GeneralUtils {

	private final static String TAG = "MVGeneralUtils";

	public static final long ONE_HOUR=60*60*1000;// milisecond

	public final static String VERSION_SIGN="${V}";
	public final static String VENDOR_SIGN="${VENDOR}";
	public final static String PROVIDER_SIGN="${P}";

	private static PowerManager.WakeLock powerRegisterLock = null;
	private static int registerLockCounter = 0;

	private static ToneGenerator toneGenerator = null;
	private static int toneGeneratorVolume = 60;
	private static final Object playToneSync = new Object();
	

	public final static String LANGUAGE_CODE_ISRAEL = "IL";
	
    /**
     * Check is ASCII SMS
     * @param sms text
     * @return is ascii
     */
    public static boolean isAsciiSms(String sms) {
		// Any char above 127 counts as non-ASCII. A null sms throws, and an empty one is ASCII.
		for (int i=0; i<sms.length(); i++) {
			if (sms.charAt(i)>127) {
				return false;
			}
		}
		return true;
    }

    /**
     * Update remaining chars
     * @param sms text
     * @return updated text
     */
    public static String updateRemainingCharsLabel(final String sms) {

		char[] buff;
		int smsLen;
		int smsCount;
		int remainingChars;
		boolean unicode = false;

		buff = sms.toCharArray();
		smsLen = sms.length();
		smsCount = 1;
		/* Find unicode */
		for (int i=0; i<smsLen; i++) { if (buff[i]>127) { unicode = true; break; } }
		if (unicode) {
		   if (smsLen > 70) {
			   if (smsLen > 134) {
			   	 // Three or more Unicode parts: the first two cover 135 chars, each further part
			   	 // 67. For 136 chars: 3 + (1-1)/66 + 0 = 3 parts.
			   	 smsCount = 3 + ((smsLen-135)%67 - 1)/66 + (smsLen-135)/67;
				 int t = smsLen - 135; t = t - 67*(t/67);
				 // Remaining chars in the current extra part; t is the offset within that 67-char
				 // block. A zero remainder shows 66 at a block start.
				 remainingChars = (t%66); remainingChars = (remainingChars) == 0? ((t/66)>0?0:66): 66 - remainingChars;
			   } else {
				 smsCount = 2;
				 // Two Unicode parts span 71 to 134 chars. For 100 chars: 29 into part two, so 63
				 // - 29 = 34 left.
				 remainingChars = (smsLen-71); remainingChars = (remainingChars%63) == 0? ((remainingChars/63)>0?0:63): 63 - (remainingChars%63); 
			   }
			} else {
			   // Single Unicode part up to 70 chars. An empty text gives 70 and a full one gives
			   // 0.
			   remainingChars = smsLen%70; remainingChars = (remainingChars) == 0? ((smsLen/70)>0?0:70): 70 - remainingChars;
			}
		}
		else {
		    if (smsLen > 160) {
			   if (smsLen > 306) {
			   	 // Three or more plain parts: the first two cover 307 chars, each further part
			   	 // 153, with the same arithmetic as the Unicode branch.
			   	 smsCount = 3 + ((smsLen-307)%153 - 1)/152 + (smsLen-307)/153;
				 int t = smsLen - 307; t = t - 153*(t/153);
				 remainingChars = (t%152); remainingChars = (remainingChars) == 0? ((t/152)>0?0:152): 152 - remainingChars;
			   } else {
				 smsCount = 2;
				 // Two plain parts span 161 to 306 chars. For 200 chars: 39 into part two, so 145
				 // - 39 = 106 left.
				 remainingChars = (smsLen-161); remainingChars = (remainingChars%145) == 0? ((remainingChars/145)>0?0:145): 145 - (remainingChars%145); 
			   }
			} else {
			   // Single plain part up to 160 chars. An empty text gives 160 and 160 chars gives 0.
			   remainingChars = smsLen%160; remainingChars = (remainingChars) == 0? ((smsLen/160)>0?0:160): 160 - remainingChars;
			}
			
		}

		// The format is remaining count, then part count in parentheses, e.g. "34(2)".
		return remainingChars + "(" + smsCount + ")";
    }

    /**
     * Convert conversationDuration to hours:minutes:seconds string
     * @param conversationDuration
     * @return time string
     */
    public static String convertTime(long conversationDuration) {
		int hours, minutes, seconds;

		// The cast binds before the division, so the millisecond value is truncated to int first.
		// For 3725000 ms this gives 3725 s, shown as "01:02:05".
		int durationInSeconds = (int)conversationDuration/1000;

		hours = durationInSeconds/3600;
		minutes = (durationInSeconds/60) - (hours*60);
		seconds = durationInSeconds % 60;

		StringBuilder strBuilder = new StringBuilder();
		if (hours < 10) strBuilder.append('0');
		strBuilder.append(hours);
		strBuilder.append(':');
		if (minutes < 10) strBuilder.append('0');
		strBuilder.append(minutes);
		strBuilder.append(':');
		if (seconds < 10) strBuilder.append('0');
		strBuilder.append(seconds);
		return strBuilder.toString();
    }

    /**
     * Set and init tone generator
     * @param activity
     * @param _toneGeneratorVolume received toneGeneratorVolume, or -1 to keep the current one
     * @param streamType audio stream type
     */
    public static void setToneGenerator(final Activity activity, int _toneGeneratorVolume, int streamType) {
		// Any previous generator is stopped and released before it is replaced, so only one
		// generator is held.
		if (toneGenerator != null) {
			toneGenerator.stopTone();
			toneGenerator.release();
		}
		// Passing -1 reuses the last stored volume, which defaults to 60.
		if(_toneGeneratorVolume!=-1)
			toneGeneratorVolume = _toneGeneratorVolume;
		toneGenerator	= new ToneGenerator(streamType, toneGeneratorVolume);
		activity.setVolumeControlStream(streamType);
    }

    /**
     * Play DTMF tone
     * @param tone tone id
     */
    public static void playTone(int tone) {
    	playTone(tone,40);
    }

    /**
     * Play DTMF tone for duration msec
     * @param tone tone id
     * @param duration duration in msec
     */
    public static void playTone(final int tone,final int duration)
    {


		// Does nothing until setToneGenerator has run. The tone starts on a new thread so the
		// caller is not blocked; the lock only covers creating that thread.
		if (toneGenerator == null) return;

		synchronized (playToneSync) {
			new Thread(new Runnable() {

				@Override
				public void run() {
					try {
						toneGenerator.startTone(tone, duration);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}).start();
		}

	}

    /**
     *   Get volume of tone generator
     * */

    public static int getToneGeneratorVolume() {
		return toneGeneratorVolume;
	}

	/**
     * getFormatedTime
     * @brief formats the time of the given date;
   	 *        @context is needed to fetch the time settings 12/24 H
   	 * @return formatted time
   	 */
       public static String getFormatedTime(Context context,Date sentDate)
       {

           String timeFormat12_24 = Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24);
           String hours;
   		   CharSequence strDate = "";
   		   // A missing setting means 24-hour "kk:mm". Any value other than "24" gives 12-hour with
   		   // AM/PM.
   		   if (timeFormat12_24 == null) hours = "kk:mm";
   		   else if (timeFormat12_24.equals("24")) hours = "kk:mm";
   		   else  hours = "hh:mm aa";

   		   strDate = DateFormat.format(hours, sentDate.getTime());

   		   return strDate.toString();
       }

       /**
        * getCurrentTime
        * @brief we get the current time from System and return as formatted String,
        *      using the 12/24 H time setting
        * @return formatted time
        */
    public static String getCurrentTime(Context context){

    	String timeFormat12_24 = Settings.System.getString(context.getContentResolver(), Settings.System.TIME_12_24);
        String hours = null;
        CharSequence strDate = "";

        if (timeFormat12_24 == null) hours = "kk:mm";
        else if (timeFormat12_24.equals("24")) hours = "kk:mm";
        else hours = "hh:mm aa";

        strDate = DateFormat.format(hours, (new Date()).getTime());
        return strDate.toString();

    }


      /**
       * getCurrentDate
       * @brief formats the given date with the given pattern, or with the locale
       *      date format when no pattern is given; falls back to dd/MM/yy
       * @return formatted date
       */
       public static CharSequence getCurrentDate(Context context, Date now, CharSequence dateString){

       	CharSequence strDate = "";
       	SimpleDateFormat sdf;

       	// A null or empty pattern uses the locale date format. If that fails, or the pattern is
       	// invalid, the format falls back to dd/MM/yy.
       	if(dateString==null||dateString.equals("")){
           	try{
               	strDate=DateFormat.getDateFormat(context).format(now);
           	}
           	catch (Exception e) {
           		sdf = new SimpleDateFormat("dd/MM/yy");
				strDate = sdf.format(now);
   			}

   		}
       	else{
       		try{
               	sdf=new SimpleDateFormat(dateString.toString());
               	}

           	catch (Exception e) {
           	  	sdf = new SimpleDateFormat("dd/MM/yy");

   			}
       		strDate=sdf.format(now);
       	}

       	return strDate ;

   }


    public static String getDate(Date date)
    {
    	Calendar cal = Calendar.getInstance();
    	cal.setTime(date);

    	// Fields are not zero-padded and the month is shifted from 0-based, e.g. "5.3.2020".
    	return cal.get(Calendar.DAY_OF_MONTH)+"."+(cal.get(Calendar.MONTH)+1)+"."+cal.get(Calendar.YEAR);
    }

    public static String getHour(Date date)
	{
    	Calendar cal = Calendar.getInstance();
    	cal.setTime(date);
		// HOUR is 0..11, so noon and midnight show as "00" here.
		int hour = cal.get(Calendar.HOUR);
		if (hour < 0) hour += 12;
		String ampm = " AM";
		if (cal.get(Calendar.AM_PM) == Calendar.PM) ampm = " PM";


		int minutes = cal.get(Calendar.MINUTE);
		int seconds = cal.get(Calendar.SECOND);

		StringBuilder strBuilder = new StringBuilder();
		if (hour < 10) strBuilder.append('0');
		strBuilder.append(hour);
		strBuilder.append(':');
		if (minutes < 10) strBuilder.append('0');
		strBuilder.append(minutes);
		strBuilder.append(':');
		if (seconds < 10) strBuilder.append('0');
		strBuilder.append(seconds);
		strBuilder.append(ampm);
		return strBuilder.toString();
	}

    public static String getHourInGMT(Date date)
	{
    	Calendar cal = Calendar.getInstance();
    	cal.setTimeZone(TimeZone.getTimeZone("GMT:00"));
    	cal.setTime(date);
		int hour = cal.get(Calendar.HOUR);
		if (hour < 0) hour += 12;
		String ampm = " AM";
		if (cal.get(Calendar.AM_PM) == Calendar.PM){
			ampm = " PM";
			// Unlike getHour, noon is shown as 12 PM. Midnight stays 00 AM.
			if(hour==0) hour=12;
		}


		int minutes = cal.get(Calendar.MINUTE);
		int seconds = cal.get(Calendar.SECOND);

		StringBuilder strBuilder = new StringBuilder();
		if (hour < 10) strBuilder.append('0');
		strBuilder.append(hour);
		strBuilder.append(':');
		if (minutes < 10) strBuilder.append('0');
		strBuilder.append(minutes);
		strBuilder.append(':');
		if (seconds < 10) strBuilder.append('0');
		strBuilder.append(seconds);
		strBuilder.append(ampm);
		return strBuilder.toString();
	}


    public static boolean validateJid(String jid) {
    	return validateEmail(jid);

    }
    public static boolean validateSipUri(String jid) {
    	return validateEmail(jid);

    }

    public static boolean validateEmail(String email) {
    	// The whole string must match: a local part, then @, then a domain ending in a dot and at
    	// least two letters.
    	return validateUsingRegEx("^([A-Za-z0-9_\\-\\.])+\\@([A-Za-z0-9_\\-\\.])+\\.([A-Za-z]{2,})",email);
    }

    private static boolean validateUsingRegEx(String regex, String strToValidate)
    {
    	return Pattern.compile(regex).matcher(strToValidate).matches();
    }

    public static void copyFileFromRawToData(Context ctx, String fileName, int rawFileID)
    {
    	final File f = ctx.getFileStreamPath(fileName);
    	// An existing file is kept and never overwritten from the raw resource.
    	if (f.exists()) return;
    	final InputStream in = ctx.getResources().openRawResource(rawFileID);
    	OutputStream os = null;
    	try {
    		final String f_path = f.getAbsolutePath();
			os = new FileOutputStream(f_path);
		} catch (IOException e1) {
			Log.e(TAG, "cannot open output stream file", e1);
			return;
		}

    	try {

			int b;
			// Copies one byte per read call.
			while ((b = in.read()) != -1) {
				os.write(b);
			}

		} catch (IOException e1) {
			Log.e(TAG, "error during writing file", e1);
		} finally {
			if (in != null) {
				try { in.close(); } catch (Throwable t) {}
			}
			if (os != null) {
				try { os.close(); } catch (Throwable t) {}
			}
		}
    }

    
    /**
     * convert array of String to html format
     * @param context 
     * @param dataStrArray array of String
     * @return html string representation
     */
    public static String convertStringArrayToHtml(Context context, String[] dataStrArray) {
    	 boolean isHebrew = isIsraelLocalLanguage();        
    	 // Paragraphs are right-aligned for the Israel locale; otherwise each item is wrapped in
    	 // br tags. "((" and "))" in items become angle brackets.
    	 StringBuilder strB = new StringBuilder("<html><meta http-equiv=\"Content-Type\" content=\"text/html; charset=utf-16le\"><body>");
         for (int i = 0; i < dataStrArray.length; i++) {
         	
             // right-align paragraphs when the device country is Israel
             if(isHebrew){
                 strB.append("<p align='right'>");
             }
         	else
         	{
             	strB.append("<br>");    	
         	}

         	strB.append(dataStrArray[i].replace("((", "<").replace("))", ">"));
             
         	if(isHebrew){
             	strB.append("</p>");
         	}else{
         		strB.append("</br>");
         	}
         	
         }
         strB.append("</body></html>");
    	// Version and provider placeholders are replaced after the whole HTML is built.
    	return strB.toString().replace(VERSION_SIGN, DeviceUtils.getVersionName(context)).replace(PROVIDER_SIGN, NetworkUtils.getNetworkOperatorName(context));
    }
    
    public static synchronized void acquireRegisterLock(Context ctx) {
		// The counter is raised on every acquire, so nested acquires add to it.
		registerLockCounter++;
		if (powerRegisterLock == null) {
			final PowerManager pm = (PowerManager)ctx.getSystemService(Context.POWER_SERVICE);
			powerRegisterLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, "registerLock");
			powerRegisterLock.acquire();
			Log.d(TAG, "Acquire register power lock, registerLockCounter = " + registerLockCounter);
		}
	}

	public static synchronized void releaseRegisterLock() {
		// The counter drops on every call, even with no lock held, and may go negative; the lock
		// is released only when it reaches exactly 0.
		registerLockCounter--;
		if ((powerRegisterLock != null) && registerLockCounter == 0) {
			Log.d(TAG, "registerLockCounter is 0, releasing register lock");
			powerRegisterLock.release();
			powerRegisterLock = null;
		}
	}

	public static InputStream openRawResourceInputStream(Object ctx, int id) throws IllegalArgumentException {
		return ((Context)ctx).getResources().openRawResource(id);
	}

	public static InputStream openRawResourceInputStream(Object ctx, String id) throws IllegalArgumentException
	{
		int id_int = 0;
		// A non-numeric id is rethrown as IllegalArgumentException.
		try { id_int = Integer.parseInt(id); } catch (NumberFormatException e) { throw new IllegalArgumentException("wrong number format:" + id); }
		return openRawResourceInputStream(ctx, id_int);
	}

	
	/**
	 * True if check is Israel country code
	 * @return true if current local country code is Israel 
	 */
	public static boolean isIsraelLocalLanguage(){
		String country = Resources.getSystem().getConfiguration().locale.getCountry();
		if(country.equals(LANGUAGE_CODE_ISRAEL))
			return true;
		else
			return false;
	}

	
    /**
     * Check time bomb
     * @param timeHost time host
     * @param year 
     * @param month
     * @param day
     * @return check result
     */
    public static boolean checkTimeBomb(String timeHost, int year, int month, int day) {
		SntpClient client = new SntpClient(timeHost);
		
        android.util.Log.d(TAG, "NTP server: " + timeHost);

	    NtpMessage msg = null;
		try {
			msg = client.doRequest();
		} catch (IOException e) {
			return false;
		}
		// An IOException gives false. The arguments are passed in month, year, day order.
		return msg.isBefore(month, year, day);
    }


    /**
     *  returns the number of days between two dates.
     * */
    public static long daysBetween(Date one, Date two) {
        // One extra hour is added before the integer division, so a 23-hour span, such as across a
        // DST change, still counts as one day.
        long difference =  (two.getTime() - one.getTime())+ONE_HOUR;
        return difference/ (1000* 60 * 60 * 24);
    }
    
    
    /**
     *  Get local time difference from gmt time long
     *  @param gmttime Gmt time long
     *  @return Local time
     * */
    public static long convertGmtToLocalTime(long gmttime){
    	Calendar cal = Calendar.getInstance();
    	
    	// Adds the current zone and DST offsets; the result is the epoch value whose UTC
    	// reading shows local wall time.
    	return gmttime+(cal.get(Calendar.ZONE_OFFSET)+cal.get(Calendar.DST_OFFSET));
    }

	/*
	 get the app url at the Market
	*/
	public static String getAppMarketURL(Context ctx)
	{
		return "https://market.android.com/details?id=" + ctx.getPackageName();
	}


	/**
	 * we use this function to store certain data that need to be loaded locally as a
	 * backup.
	 * @param data
	 * @param name
	 */
	public static void saveSerializableObject(Context ctx,Object data,String name) {

		if (ctx == null || data == null || name == null) {
			Log.e(TAG, "can't save saveSerializableObject " + name);
			return;
		}
		Log.d(TAG, name + " is online save local file");
		String mPath = ctx.getDatabasePath(name).getPath();
		FileOutputStream fos = null;

		try {
			File f = new File(mPath);

			// mkdirs followed by delete creates the parent directories and leaves no directory at
			// the file path.
			if (!f.exists()) {
				f.mkdirs();
				f.delete();
			}

			fos = new FileOutputStream(mPath);
		} catch (FileNotFoundException e) {
			Log.w(TAG, "file not found :" + e);
			return;
		}

		try {
			ObjectOutputStream os = new ObjectOutputStream(fos);
			os.writeObject(data);
			os.close();
		} catch (IOException e) {
			Log.w(TAG, "file not saved :" + e);
		}
	}

	/**
	 * When off line,we use this function to return
	 * data already stored locally
	 * @param name
	 * @return data
	 */
	public static Object readSerializableObject(Context ctx, String name) {


		Log.d(TAG, name + " is offline use local file");

		String mPath = ctx.getDatabasePath(name).getPath();
		Object data = null;
		try {
			FileInputStream filStrm = new FileInputStream(mPath);
			ObjectInputStream objStrm = new ObjectInputStream(filStrm);
			data = objStrm.readObject();
			objStrm.close();
		}
		catch (Exception e) {
			Log.w(TAG, "file not loaded correctly :" + e);
		}
		// Returns null if the file is missing or cannot be deserialized.
		return data;
	}

}
