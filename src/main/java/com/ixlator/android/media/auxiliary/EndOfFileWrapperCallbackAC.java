/*
 * Declares one callback method that takes no arguments and returns nothing.
 */
package com.ixlator.android.media.auxiliary;

/**
 * The Interface EndOfFileWrapperCallbackAC
 */
public interface EndOfFileWrapperCallbackAC
{
	public void EndOfFileWrapperCallback ();
}
