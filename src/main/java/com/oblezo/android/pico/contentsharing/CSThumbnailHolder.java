/*
 * The public field stays null until something assigns it.
 */
package com.oblezo.android.pico.contentsharing;

/**
 * Receives the thumbnail (or small content) bytes a content sharing request fetched.
 */
public class CSThumbnailHolder {

	public byte[] thumbnail;
}
