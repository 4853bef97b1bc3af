/*
 * Wraps one AcNlpApi behind synchronized commands and keeps a coarse engine state. init resets the
 * state to IDLE, a successful recognize sets RECOGNIZE, and recognizeEnd, terminate or an end
 * event return it to IDLE. recognize and recognizeEnd reuse the type stored by the last
 * recognizePrepare, so that call must come first. iAcNlpCallbackEventReport is not synchronized.
 * It maps each event type to one UI callback, turning the result code into a success flag and an
 * error name.
 */
package com.ixlator.android.media.acnlp;

import android.content.Context;
import android.os.RemoteException;
import android.util.Log;

import com.ixlator.android.media.acnlpauxiliary.AcNlpApi;
import com.ixlator.android.media.acnlpauxiliary.AcNlpCallbackEventReport;
import com.ixlator.android.media.interfaces.IAcNlpEngine;
import com.ixlator.android.media.interfaces.IAcNlpRecognitionCallback;
import com.ixlator.android.media.service.IAcNlpUICallback;

/**
 * The speech recognition engine of the process, used by AcNlpService. Commands go to the native
 * recognizer through AcNlpApi; the recognizer's events come back through iAcNlpCallbackEventReport
 * and are passed on to the UI callback the service set.
 */
public class AcNlpEngine implements IAcNlpEngine, AcNlpCallbackEventReport {

	private static final String TAG = "AcNlpEngine";

	/**
	 * RECOGNIZE from a successful recognize until recognizeEnd or terminate; IDLE otherwise.
	 */
	public enum AcNlpEngineState {
		IDLE,
		RECOGNIZE
	}

	/**
	 * Created lazily by getInstance under the class lock. The constructor is private, so all
	 * callers share one engine.
	 */
	private static AcNlpEngine instance;

	private final AcNlpApi acNlpApi = new AcNlpApi();
	/**
	 * Volatile because event reports read it outside the synchronized methods while the service
	 * may replace it. When it is null, events are dropped.
	 */
	private volatile IAcNlpUICallback uiCallback;
	/**
	 * Volatile so that getEngineState, which is not synchronized, sees the latest value, whether
	 * written under the lock or by an event.
	 */
	private volatile AcNlpEngineState engineState = AcNlpEngineState.IDLE;
	/**
	 * The ASR type flags of the last recognizePrepare, used by recognize and recognizeEnd.
	 */
	private int recognitionType = 0;

	private AcNlpEngine() {
	}

	public static synchronized AcNlpEngine getInstance() {
		if (instance == null) {
			instance = new AcNlpEngine();
		}
		return instance;
	}

	@Override
	public void setUICallback(IAcNlpUICallback callback) {
		this.uiCallback = callback;
	}

	@Override
	public synchronized int init(String config, Context appContext) {
		Log.d(TAG, "init: " + config);
		engineState = AcNlpEngineState.IDLE;
		// Passes this object as the event sink, so recognizer events arrive at
		// iAcNlpCallbackEventReport.
		return acNlpApi.ACNLPInit(config, this, appContext);
	}

	@Override
	public synchronized int parameterSet(String param) {
		return acNlpApi.ACNLPParameterSet(param);
	}

	@Override
	public synchronized int listSet(String id) {
		return acNlpApi.ACNLPListSet(id);
	}

	@Override
	public String getEngineState() {
		return engineState.name();
	}

	@Override
	public synchronized int recognizePrepare(int type, String param) {
		recognitionType = type;
		return acNlpApi.ACNLPRecognizePrepare(type, param);
	}

	@Override
	public synchronized int recognize(String recognitionId) {
		int rc = acNlpApi.ACNLPRecognize(recognitionType, recognitionId);
		// The state changes only on success; a failed recognize leaves it as it was.
		if (rc == AcNlpApi.ACNLP_NO_ERR) {
			engineState = AcNlpEngineState.RECOGNIZE;
		}
		return rc;
	}

	@Override
	public synchronized int recognizeEnd(String recognitionId) {
		int rc = acNlpApi.ACNLPRecognizeEnd(recognitionType, recognitionId);
		// Set to IDLE whatever rc is, so even after a failed end the engine reports idle.
		engineState = AcNlpEngineState.IDLE;
		return rc;
	}

	@Override
	public synchronized int terminate(int recognitionId) {
		int rc = acNlpApi.ACNLPTerminate(recognitionId);
		engineState = AcNlpEngineState.IDLE;
		return rc;
	}

	@Override
	public synchronized int play(int recordedPromptFile, String param) {
		return acNlpApi.ACNLPPlay(recordedPromptFile, param);
	}

	/**
	 * Called by the recognizer with an ACNLP_EVENT_* type, its result code (ACNLP_NO_ERR on
	 * success) and, for results, their JSON in recognizedText.
	 */
	@Override
	public int iAcNlpCallbackEventReport(int eventType, int result, String audioData, String recognizedText) {
		Log.d(TAG, "event " + eventType + " result " + result + " : " + recognizedText);
		// Read once into a local so that a concurrent setUICallback cannot make it null between
		// the check and the call.
		IAcNlpUICallback callback = uiCallback;
		boolean success = result == AcNlpApi.ACNLP_NO_ERR;
		try {
			switch (eventType) {
			case AcNlpApi.ACNLP_EVENT_RECOGNIZE_PREPARE:
				// The message is read back as an IAcNlpRecognitionCallback.UICallbackError name.
				if (callback != null)
					callback.prepared(success, (success ? IAcNlpRecognitionCallback.UICallbackError.NONE
							: IAcNlpRecognitionCallback.UICallbackError.RECOGNIZE_PREPARE_ERROR).name());
				break;
			case AcNlpApi.ACNLP_EVENT_RECOGNIZE_LISTENING:
				if (callback != null)
					callback.listening();
				break;
			case AcNlpApi.ACNLP_EVENT_RECOGNIZE_HTW:
				if (callback != null)
					callback.hotwordRecognized(recognizedText);
				break;
			case AcNlpApi.ACNLP_EVENT_RECOGNIZE:
			case AcNlpApi.ACNLP_EVENT_RECOGNIZE_PRIVATE:
			case AcNlpApi.ACNLP_EVENT_RECOGNIZE_ENTERPRISE:
			case AcNlpApi.ACNLP_EVENT_RECOGNIZE_COMB:
				if (callback != null)
					callback.recognized(success, (success ? IAcNlpRecognitionCallback.UICallbackError.NONE
							: IAcNlpRecognitionCallback.UICallbackError.RECOGNIZE_ERROR).name(), recognizedText);
				break;
			case AcNlpApi.ACNLP_EVENT_RECOGNIZE_END:
				// The only event that changes state, and it sends nothing to the UI.
				engineState = AcNlpEngineState.IDLE;
				break;
			case AcNlpApi.ACNLP_EVENT_LIST_SET:
				if (callback != null)
					callback.listSetFinished(success, recognizedText);
				break;
			default:
				break;
			}
		} catch (RemoteException e) {
			// A failed UI call is logged and swallowed, so the recognizer still gets ACNLP_NO_ERR.
			Log.e(TAG, "UI callback failed for event " + eventType, e);
		}
		return AcNlpApi.ACNLP_NO_ERR;
	}
}
