/*
 * Holds end-of-recognition results as a single string, which is null until set.
 */
package com.ixlator.android.media.acnlp.data;

public class AcNlpRecEndParamList
{

	public String results;
	
}
