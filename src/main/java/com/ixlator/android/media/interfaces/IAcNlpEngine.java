/*
 * Declares the engine operations: init with a config string and app context, parameter and list
 * setup, recognition prepare, run and end, prompt playback, termination, and a UI callback hook.
 */
package com.ixlator.android.media.interfaces;

import android.content.Context;

import com.ixlator.android.media.service.IAcNlpUICallback;

public interface IAcNlpEngine {

	// service interface
	

	public int init(String config, Context appContext);
	public int parameterSet(String param);
	public int listSet(String id);
	public String getEngineState();
	public int recognizePrepare(int type, String param);
	public int recognize(String recognitionId);
	public int terminate(int recognitionId);
	public int play(int recordedPromptFile, String param);
	public int recognizeEnd(String recognitionId);
	public void setUICallback(IAcNlpUICallback callback);
	
	
	

}
