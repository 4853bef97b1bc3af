/*
 * Fetches a file over HTTP with Basic authentication, reports percentage progress to an optional
 * listener, and moves extracted content between folders under the app's database path.
 * downloadAndExtractTarFile drives the main path. It saves the archive under its URL file name in
 * the database directory. GzipUtils then unpacks it as a gzipped tar into the temp_download
 * folder, and the archive is deleted. copyExtractedFileToFolder is meant to run afterwards: it
 * moves that same temp_download folder to a caller-chosen path, deleting each source as it goes,
 * so the two calls share that folder and must run in that order.
 */
package com.ixlator.android.downloadutilities;

import android.content.Context;
import android.util.Base64;
import android.util.Log;
import android.webkit.URLUtil;

import com.ixlator.android.downloadutilities.zipUtils.GzipUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.SocketTimeoutException;
import java.net.URL;

public class DownloadUtils {
	
	/************************************************   Private Members  ***********************************************/

	private static final String TAG = DownloadUtils.class.getSimpleName();

	/**
	 * Folder name under the database path that extraction writes into and
	 * copyExtractedFileToFolder reads from; both sides must resolve the same name.
	 */
	private static final String TEMPORARY_DOWNLOAD_FOLDER_NAME = "temp_download";
	public static final String INDEX_TOKEN = "indexToken";
	public static final String TOTAL_TOKEN = "totalToken";
	
	
	/************************************************   Private Methods  ***********************************************/

	private static int calculateProgressPercentege(long currentProgress, long total)
	{
		// Casts to double before dividing so integer division does not truncate to zero; for
		// example 250 of 1000 bytes gives 25.0, returned as 25 once the cast drops any fraction.
		double progressPercentage = (double)currentProgress/total*100;
		return (int) progressPercentage;
	}
	
	/************************************************   Public Methods  ************************************************/
	
	public static boolean downloadFileUrlConnection(String urlAddress, 
													String newFilePath, 
													String userName, 
													String password,
													IDownloadProgressListener downloadProgressListenerRef) {
		// diff holds the last logged percentage; starting at -1 lets the first chunk that lands on
		// 0% be logged too.
		long diff = -1;
		URL url;
		InputStream in;
		FileOutputStream fileOutputStream;

		// All four strings must be non-empty, so a download without credentials is refused here
		// with false before any network work.
		if (urlAddress == null || urlAddress.isEmpty() || 
			newFilePath == null || newFilePath.isEmpty() || 
			userName == null || userName.isEmpty() || 
			password == null || password.isEmpty()) 
		{
			return false;
		}
		// The last path segment is used only in the progress log lines.
		String[] splitResult = urlAddress.split("/");
		String fileName = splitResult[splitResult.length - 1];
		
		long startTime = System.currentTimeMillis();
		Log.i(TAG, "Starting download file from " + urlAddress);

		try {
			url = new URL(urlAddress);
		} catch (MalformedURLException e) {
			Log.e(TAG, "MalformedURLException :" + urlAddress,e);
			return false;
		}
		HttpURLConnection httpConnection;
		// Credentials go in an HTTP Basic header as user:password encoded in Base64; NO_WRAP keeps
		// line breaks out of the header value.
		String finalCredentials = userName + ":" + password;
		String encodedCredentials = Base64.encodeToString(
				finalCredentials.getBytes(), Base64.NO_WRAP);

		try {
			httpConnection = (HttpURLConnection) url.openConnection();
			httpConnection.setRequestMethod("GET");
			httpConnection.addRequestProperty("Authorization", "Basic " + encodedCredentials);
			// Setting timeouts
			httpConnection.setConnectTimeout(15000);
			httpConnection.setReadTimeout(30000);
			httpConnection.connect();
			File f = new File(newFilePath);
			// Creates any missing parent folders so FileOutputStream can open the target; a false
			// result from mkdirs for folders that already exist is ignored.
			f.getParentFile().mkdirs();
			fileOutputStream = new FileOutputStream(f);
			// Size from the response header; percentages are computed against it, so they reach
			// 100 only when the server reports the real size.
			int totalSize = httpConnection.getContentLength();
			in = httpConnection.getInputStream();
			byte[] buffer = new byte[1024 * 250];
			int currentProgressPercentage = -1;
			int i = 0, download = 0;
			// Reads up to 250 KB per pass and writes exactly the i bytes read; the loop ends when
			// read returns -1 at end of stream.
			while ((i = in.read(buffer)) > 0) {
				fileOutputStream.write(buffer, 0, i);
				download += i;
				currentProgressPercentage = calculateProgressPercentege(download, totalSize);
				// Print every 10%
				if ((currentProgressPercentage % 10) == 0 && (currentProgressPercentage > diff)) {
					Log.i(TAG, "Downloading " + fileName + " ; Progress - " + download + "/" + totalSize + " ; "+ currentProgressPercentage + "%");
					diff = currentProgressPercentage;
				}
				// The optional listener gets the percentage after every chunk, not only at the
				// logged steps.
				if (downloadProgressListenerRef != null) {
					downloadProgressListenerRef.updateDownloadProgress(currentProgressPercentage);
				}
			}
			fileOutputStream.flush();
			fileOutputStream.close();
			in.close();
		} 
		catch (IOException e) {
			// Timeouts from the 15 s connect or 30 s read limit are logged apart from other I/O
			// errors; both cases return false.
			if (e instanceof SocketTimeoutException) {
				Log.e(TAG, "TimeOut connection to : "+ urlAddress, e);
			} else {
				Log.e(TAG, "Error in url connection", e);
			}
			return false;
		}
		long endTime = System.currentTimeMillis();
		// Whole seconds, because integer division drops the remainder; a 1999 ms download logs 1.
		long timeDiffSecond = (endTime - startTime) / 1000;
		Log.d(TAG, "End file download: " + url + ";"+ " <Time : " + timeDiffSecond + " seconds>");
		Log.d(TAG,"file downloaded successfully");
		Log.d(TAG,"new file path: " + newFilePath);
		
		return true;
	}
	
	/**
	 * Returns true only when both the download and the extraction into temp_download succeed. Once
	 * past the checks, the archive file is deleted afterwards whether or not the download worked,
	 * so a partial file is not kept.
	 */
	public static boolean downloadAndExtractTarFile(Context context,
													String urlAddress,
													String userName,
													String password,
													IDownloadProgressListener downloadProgressListenerRef) {
		if (urlAddress == null || urlAddress.isEmpty()) {
			return false;
		}
		// GET Tar file
		String fileName = DownloadUtils.getFileNameFromURL(urlAddress, true);
		// The true flag asks for the full guessed file name, such as data.tar.gz, rather than its
		// part before the first dot.
		if (fileName == null || fileName.isEmpty()) {
			return false;
		}
		// The archive is stored in the app's database directory under that name.
		File tarFile = context.getDatabasePath(fileName);
		String tarFilePath = tarFile.getPath();
		if (tarFilePath == null || tarFilePath.isEmpty()) {
			return false;
		}
		
		boolean isExtracted = false;
		// Download Tar File.
		if (DownloadUtils.downloadFileUrlConnection(urlAddress, tarFilePath, userName, password, downloadProgressListenerRef)) {
			// Before extracting the define the temporary download folder.
			Log.d(TAG, "downloadAndExtractTarFile: Context - " + context);
			File tempDownloadLocation = context.getDatabasePath(TEMPORARY_DOWNLOAD_FOLDER_NAME);
			String temporaryDownloadPath = tempDownloadLocation.getPath();
			if (temporaryDownloadPath == null) {
				return false;
			}
			
			// Extract Tar file.
			isExtracted= GzipUtils.untarFile(context ,tarFilePath, tempDownloadLocation.getPath(), true);
			if (!isExtracted) {
				Log.e(TAG, "Error in GzipUtils.untarFile for : " + fileName + " from " + tarFilePath + " to " + tempDownloadLocation.getPath() );
			}
		}
		
		// Delete Tar File.
		File deleteTarFile = new File(tarFilePath);
		if (deleteTarFile.exists()) {
			deleteTarFile.delete();
		}
		return isExtracted;
	}
	
	/**
	 * With getIndexFile true, returns the name URLUtil guesses. With false, returns the text
	 * before the first dot, for example data from data.tar.gz. Returns null for an invalid URL,
	 * and in the false case also for a name without a dot.
	 */
	public static String getFileNameFromURL(String urlString,boolean getIndexFile) {

		String fileName = null;
		String tarFileName = null;

		if (URLUtil.isValidUrl(urlString)) {
			fileName = URLUtil.guessFileName(urlString, null, null);
			if (fileName != null && !fileName.isEmpty()) {
				String splitResult[] = fileName.split("\\.");
				if (splitResult != null && splitResult.length > 1) {
					tarFileName = splitResult[0];
				}
			}
		}

		if (getIndexFile) {
			return fileName;
		} else {
			return tarFileName;
		}
	}
	
	/**
	 * Moves rather than copies: copyDirectory deletes each source file and then each emptied
	 * folder, so this call consumes temp_download. An IOException gives false, possibly after part
	 * of the tree has already moved.
	 */
	public static boolean copyExtractedFileToFolder(Context context, String dstPath) {
		File tempDownloadLocation = context.getDatabasePath(TEMPORARY_DOWNLOAD_FOLDER_NAME);
		String temporaryDownloadPath = tempDownloadLocation.getPath();
		File src = new File(temporaryDownloadPath);
		File dst = new File(dstPath);
		try {
			copyDirectory(src, dst);
		} catch (IOException e) {
			Log.e(TAG, "error in copyDirectory() : " + e);
			return false;
		}
		return true;
	}

	/**
	 * Closes the caller's input stream when done, so the caller must not read from it afterwards;
	 * a file with no parent path skips folder creation.
	 */
	public static void copyFile(InputStream in, File dstFile) throws IOException {
		File dstDirFile = dstFile.getParentFile();
		if (dstDirFile != null && !dstDirFile.exists() && !dstDirFile.mkdirs()) {
			throw new IOException("Cannot create dir " + dstDirFile.getAbsolutePath());
		}
		OutputStream out = new FileOutputStream(dstFile);
		// Transfer bytes from in to out
		byte[] buf = new byte[1024];
		int len;
		while ((len = in.read(buf)) != -1) {
			out.write(buf, 0, len);
		}
		in.close();
		out.flush();
		out.close();
	}
	/**
	 * Recursive move: a directory is recreated at the target, each child is moved, and the
	 * directory itself is deleted last, once its children are gone, because File.delete removes
	 * only empty directories. A file is copied in 1 KB chunks and its source deleted afterwards.
	 */
	public static void copyDirectory(File sourceLocation , File targetLocation) throws IOException {
		if (sourceLocation.isDirectory()) {
			if (!targetLocation.exists() && !targetLocation.mkdirs()) {
				throw new IOException("Cannot create dir " + targetLocation.getAbsolutePath());
			}
			String[] children = sourceLocation.list();
			for (int i=0; i<children.length; i++) {
				copyDirectory(new File(sourceLocation, children[i]), new File(targetLocation, children[i]));
			}
			sourceLocation.delete();
	    } else {
			// make sure the parent directory of the target file exists
			File directory = targetLocation.getParentFile();
			if (directory != null && !directory.exists() && !directory.mkdirs()) {
				throw new IOException("Cannot create dir " + directory.getAbsolutePath());
			}

			Log.d(TAG, "Copy file from: "+ sourceLocation + " to: " + targetLocation);
			InputStream in = new FileInputStream(sourceLocation);
			OutputStream out = new FileOutputStream(targetLocation);
			// Transfer bytes from in to out
			byte[] buf = new byte[1024];
			int len;
			while ((len = in.read(buf)) != -1) {
				out.write(buf, 0, len);
			}
			in.close();
			out.flush();
			out.close();
			sourceLocation.delete();
			Log.d(TAG, "*** DONE *** Copy file from: "+ sourceLocation + " to: " + targetLocation);
	    }
	}
	
}
