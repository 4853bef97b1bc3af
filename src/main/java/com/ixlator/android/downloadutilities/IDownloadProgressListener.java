/*
 * DownloadUtils calls updateDownloadProgress with a percentage after each downloaded chunk.
 */
package com.ixlator.android.downloadutilities;

public interface IDownloadProgressListener {

	public void updateDownloadProgressTitle(String progressTitle);
	public void updateDownloadProgressMessage(String message);
	public void updateDownloadProgress(int progress);
}
