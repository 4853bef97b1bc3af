/*
 * Exposes the app's files through FileProvider under one fixed authority; getURI turns a name or a
 * path into a File and lets FileProvider build its content URI.
 */
package com.oblezo.android.pico;

import android.content.Context;
import android.net.Uri;
import android.support.v4.content.FileProvider;

import com.oblezo.android.infra.AndroidAdapter;

import java.io.File;

/**
 * Shares the app's own files (e.g. the log sent to support) with other apps through content URIs;
 * the paths it may serve are in res/xml/generic_file_paths.xml.
 */
public class GenericFileProvider extends FileProvider {

	/**
	 * Must match the provider authority declared in the manifest, or getUriForFile fails.
	 */
	public static final String AUTHORITY = "com.oblezo.android.pico.GenericFileProvider";

	/**
	 * The content URI of a file: a full path, or a name in the app's files folder.
	 */
	public static Uri getURI(String fileName) {
		Context context = AndroidAdapter.getContext();
		// A leading separator means an absolute path used as is; otherwise the name resolves
		// inside getFilesDir, so "log.txt" becomes <filesDir>/log.txt.
		File file = fileName.startsWith(File.separator) ? new File(fileName) : new File(context.getFilesDir(), fileName);
		return getUriForFile(context, AUTHORITY, file);
	}
}
