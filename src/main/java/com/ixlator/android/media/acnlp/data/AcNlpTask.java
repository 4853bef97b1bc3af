/*
 * One copy entry that pairs a source path with a destination path.
 */
package com.ixlator.android.media.acnlp.data;

public class AcNlpTask
{

	public String dst;
	public String src;
	
}
