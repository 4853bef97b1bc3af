/*
 * Java side of a native speech bridge. It defines int constants for event types, recognizer kinds,
 * error bits, contact statuses and word marks, and declares native methods that take JSON command
 * strings and return int codes. ACNLPInit is the only call that receives the
 * AcNlpCallbackEventReport used to report events. The recognize, play and terminate calls take a
 * client handle. This class makes no System.loadLibrary call, so the native library must already
 * be loaded before any native method runs, or UnsatisfiedLinkError is thrown.
 */
package com.ixlator.android.media.acnlpauxiliary;

import android.content.Context;

public class AcNlpApi {

    //acnlp return options
    public static final int ACNLP_NO_ERR			             = 0;
    /**
     * ACNLP_EVENT_UNSOLICITED has the same value 0 as ACNLP_NO_ERR, so a 0 has to be read by
     * whether it arrived as an event type or as a result.
     */
    public static final int ACNLP_EVENT_UNSOLICITED	             = 0;
    public static final int ACNLP_EVENT_RECOGNIZE_PREPARE	     = 1;
    public static final int ACNLP_EVENT_RECOGNIZE_HTW	         = 2;
    public static final int ACNLP_EVENT_RECOGNIZE_PRIVATE	     = 3;
    public static final int ACNLP_EVENT_RECOGNIZE_ENTERPRISE     = 4;
    public static final int ACNLP_EVENT_RECOGNIZE_COMB	         = 5;
    public static final int ACNLP_EVENT_RECOGNIZE	             = 6;
    public static final int ACNLP_EVENT_RECOGNIZE_END	         = 7;
    public static final int ACNLP_EVENT_PLAY	                 = 10;
    public static final int ACNLP_EVENT_LIST_SET	             = 11;
    public static final int ACNLP_EVENT_RECOGNIZE_LISTENING      = 12;

    /**
     * These are distinct powers of two except ACNLP_ASR_COMB and ACNLP_ASR_DEVICES, which are both
     * 16 and cannot be told apart.
     */
    public static final int ACNLP_ASR_HTW		     = 1;
    public static final int ACNLP_ASR_PRIVATE	     = 2;
    public static final int ACNLP_ASR_ENTERPRISE     = 4;
    public static final int ACNLP_ASR_COMB	         = 16;
    public static final int ACNLP_ASR_DEVICES	     = 16;
    public static final int ACNLP_ASR_DYNAMIC	     = 8;

    /**
     * Most values are single bits, so a code can be tested with a mask, for example (code &
     * ACNLP_ERR_FLAG) != 0. ACNLP_AUDIO_WRITE_OVERRUN is 0x00030000, which is ACNLP_PARAM_INAVLID
     * | ACNLP_WRONG_USAGE, so a mask test for it also matches either of those alone.
     */
    public static final int ACNLP_ERR_FLAG			        = 0x10000000;
    public static final int ACNLP_AD_ERR_FLAG                 = 0x01000000;
    public static final int ACNLP_ERR_ALREADY_EXISTS	    =  0x00400000;
    public static final int ACNLP_ERR_BUSY				    =  0x00100000;
    public static final int ACNLP_ERR_INIT_FAIL				=  0x00200000;
    public static final int ACNLP_STOPPED					=  0x00080000;
    public static final int ACNLP_FILE_ERR					=  0x00040000;
    public static final int ACNLP_PARAM_INAVLID				=  0x00020000;
    public static final int ACNLP_WRONG_USAGE				=  0x00010000;
    public static final int ACNLP_AUDIO_WRITE_OVERRUN	    =  0x00030000;

    /**
     * The status codes skip the value 1.
     */
    public static final int CONTACT_STATUS_OK 				= 0;
    public static final int CONTACT_STATUS_WARNING 	      	= 2;
    public static final int CONTACT_STATUS_CRITICAL 		= 3;
    public static final int CONTACT_STATUS_EXCEEDS_LIMIT 	= 4;
    public static final int CONTACT_STATUS_HIDDEN 			= 5;
    public static final int CONTACT_STATUS_APP_FAILURE 		= 6;

    /**
     * Apart from WORD_MARK_OK = 0, each mark is a distinct bit. Combined marks for invalid chars
     * and a middle digit would give 2 | 4 = 6.
     */
    public static final int WORD_MARK_OK = 0;
    public static final int WORD_MARK_INVALID_CHARS = 2;
    public static final int WORD_MARK_DIGIT_EDGE = 8;
    public static final int WORD_MARK_DIGIT_MIDDLE = 4;
    public static final int WORD_MARK_INITIAL = 16;
    public static final int WORD_MARK_NO_TRANSCRIPTION = 32;

    /**
     * Takes an init JSON file reference, the event callback and an Android Context, and returns an
     * int result code.
     */
    public native int ACNLPInit(String iniJsonFile,
                                AcNlpCallbackEventReport aclCallbackEventReport,
                                Context context);

    /**
     * Each command is passed as a JSON string and returns an int code. ACNLPParameterSet and
     * ACNLPListSet are the only commands here that take no client handle.
     */
    public native	int ACNLPRecognizePrepare  (int clientHandleId, String acnlpRecognizePrepareCmdJson);
    public native	int ACNLPRecognize		   (int clientHandleId, String acnlpRecognizeCmdJson);
    public native	int ACNLPRecognizeEnd	   (int clientHandleId, String acnlpRecognizeEndCmdJson);
    public native	int ACNLPParameterSet      (String acnlpParameterSetCmdJson);
    public native	int ACNLPPlay      		   (int clientHandleId, String acnlpPlayCmdJson);
    public native	int ACNLPListSet           (String acnlpListSetCmdJson);
    public native	int ACNLPTerminate         (int clientHandle);
}
