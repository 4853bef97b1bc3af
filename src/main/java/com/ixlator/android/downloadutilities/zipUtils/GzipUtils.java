/*
 * Unpacks a tar archive, optionally gzip-compressed, and moves the result into a destination
 * folder. untarFile opens the stream and clears and recreates a temp_tar staging folder under the
 * app's database path. It then lets untar write every entry there. Only if that succeeds does
 * copyDirectory move the staged tree to the destination, deleting sources as it copies. untar
 * refuses any entry whose canonical path falls outside the staging folder, and failures come back
 * as a false result with the error logged.
 */
package com.ixlator.android.downloadutilities.zipUtils;

import android.content.Context;
import android.util.Log;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.util.zip.GZIPInputStream;

import org.xeustechnologies.jtar.TarEntry;
import org.xeustechnologies.jtar.TarInputStream;

public class GzipUtils {
	// ******************************************** Logger ***********************************************
	private static final String TAG = "GzipUtils";

	/**
	 * Staging folder under the database path; untarFile wipes and recreates it on each call, and
	 * copyDirectory empties it again when moving files out.
	 */
	private static final String TEMPORARY_EXTRACTION_FOLDER_NAME = "temp_tar";

	// **************************************  Constants *************************************************
	private static final int BUFFER_SIZE = 8192;
	// **************************************  Public Methods *************************************************


	public static boolean untarFile(Context context, String srcFilePath, String dstFolderPath, boolean isGzipped) {
		return untarFile(context,new File(srcFilePath), new File(dstFolderPath), isGzipped);
	}

	public static boolean untarFile(Context context, File srcFile, File dstFolder, boolean isGzipped) {
		boolean result = false;
		Log.d(TAG, "Unpacking " + srcFile.getAbsolutePath() + " to " + dstFolder.getAbsoluteFile());
		
		FileInputStream fis = null;
		TarInputStream tis = null;
		try {
			fis = new FileInputStream(srcFile);
			InputStream is = null;
			// The gzip layer decompresses with an 8192-byte buffer, while the plain case only
			// buffers reads; TarInputStream parses the tar layout in both.
			if (isGzipped) {
				is = new GZIPInputStream(fis, BUFFER_SIZE);
				tis = new TarInputStream(is);
			} else {
				is = new BufferedInputStream(fis, BUFFER_SIZE);
				tis = new TarInputStream(is);
			}
			
			File tempDownloadLocation = context
					.getDatabasePath(TEMPORARY_EXTRACTION_FOLDER_NAME);
			String temporaryDownloadPath = tempDownloadLocation.getPath();
			File tempTarFile = new File(temporaryDownloadPath);
			// The folder is removed with its contents, so files left over from an earlier run
			// are not copied along with the new ones.
			if (tempTarFile.exists()) {
				deleteRecursively(tempTarFile);
			}
			tempTarFile.mkdirs();
			
			// result stays false unless untar wrote at least one file, so the move below is
			// skipped for an archive holding only directories or no entries.
			result = untar(tis, tempTarFile);
			
			if (result) {
				result = copyDirectory(tempTarFile,dstFolder);
			}
		} catch (IOException e) {
			Log.e(TAG, "" + e);
		} finally {
			// fis is closed directly only when the tar stream was never created, for example when
			// GZIPInputStream throws on a bad header.
			if (tis != null) {
				try {
					tis.close();
				} catch (IOException e) {
					Log.e(TAG, "" + e);
				}
			} else if (fis != null) {
				try {
					fis.close();
				} catch (IOException e) {
					Log.e(TAG, "" + e);
				}
			}
		}
		return result;
	}

	/**
	 * Returns true once any file entry has been written. A rejected path, a folder that cannot be
	 * created, a copy error or a read error returns false at once, leaving earlier entries in
	 * place.
	 */
	public static boolean untar(TarInputStream tis, File destFile) {
		boolean result = false;
		try {
			while (true) {
				TarEntry tarEntry = tis.getNextEntry();
				if (tarEntry == null)
					break;
				String fileName = tarEntry.getName();
				File destPath = new File(destFile, fileName);
				// An entry named ../x resolves above the staging folder, so extraction stops
				// before anything is written for it.
				if (!isInsideFolder(destFile, destPath)) {
					Log.w(TAG," entry points outside of target directory - " + fileName);
					return false;
				}
				if (tarEntry.isDirectory()) {
					if (!destPath.exists()) {
						if (!destPath.mkdirs()) {
							Log.w(TAG," failure to create directory - " + destPath);
							return false;
						} else {
							Log.d(TAG," directory created - " + destPath);
						}
					} else {
						Log.w(TAG," directory is already created - " + destPath);
					}
				} else {
					try {
						// copyFile leaves the tar stream open, so the loop can go on to the next
						// entry afterwards.
						result = copyFile(tis,destPath);
					} catch (Exception e) {
						Log.w(TAG,"error coping file - " + destPath, e);
						return false;
					}
					Log.d(TAG, " file created : " + destPath);
				}
			}
		} catch (IOException e) {
			Log.e(TAG,"Error untaring", e);
			return false;
		}
		return result;
	}

	/**
	 * Children are deleted first because File.delete fails on a non-empty directory; listFiles
	 * returns null for a plain file, which ends the recursion.
	 */
	private static void deleteRecursively(File file) {
		File[] children = file.listFiles();
		if (children != null) {
			for (File child : children) {
				deleteRecursively(child);
			}
		}
		file.delete();
	}

	/**
	 * Compares canonical paths, so .. segments and symbolic links are resolved first. The
	 * separator is added to the prefix so that /data/temp_tar2/a is not taken as inside
	 * /data/temp_tar, and the folder itself also counts as inside.
	 */
	private static boolean isInsideFolder(File folder, File file) throws IOException {
		String folderPath = folder.getCanonicalPath();
		String filePath = file.getCanonicalPath();
		String prefix = folderPath.endsWith(File.separator) ? folderPath : folderPath + File.separator;
		return filePath.equals(folderPath) || filePath.startsWith(prefix);
	}
    
    /**
     * Copies the remaining content of an input stream to a destination file.
     * @param in	InputStream
     * @param dstFile			Destination File
     */
    public static boolean copyFile(InputStream in, File dstFile) throws Exception {
        // Only the output stream is closed in finally; the input belongs to the caller and stays
        // open. Errors are logged and rethrown, so the caller decides the result.
        BufferedOutputStream out = null;
        try {
            out = new BufferedOutputStream(new FileOutputStream(dstFile));
            int n = 0;
            byte [] buf = new byte[4096];
            while ((n=in.read(buf, 0, buf.length)) != -1) {
                out.write(buf, 0, n);
            }
            return true;
        } catch (Exception e) {
            Log.e(TAG, "FileUtils.copyFile(): Error occurred while copying file: " + "" + " to: " + "",e);
            throw e;
        } 
        finally {
            if (out != null) {
                try {
                    out.flush();
                    out.close();
                } catch (IOException e) {
                    Log.e(TAG, "FileUtils.copyFile(): Error occurred while closing output stream for: " + "");
                }
            }
        }
    }
    
	public static boolean copyDirectory(String srcPath, String dstPath) {
		return copyDirectory(new File(srcPath),new File(dstPath));
	}
	
	/**
	 * Moves srcFile to dstFolder recursively. For a file, dstFolder is the target file path itself
	 * rather than a folder.
	 */
	public static boolean copyDirectory(File srcFile, File dstFolder) {
		Log.d(TAG, "copy from:  " + srcFile.getAbsolutePath() );
		Log.d(TAG, "copy to:  " + dstFolder.getAbsolutePath());
		
		if (srcFile.isDirectory()) {
			if (!dstFolder.exists()) {
				// This uses mkdir, not mkdirs, so a missing parent is not created, and the file
				// copies under it then fail. A directory reports false if any child fails to
				// copy.
				dstFolder.mkdir();
			}
			boolean result = true;
			// list() gives bare names, so each child path is rebuilt against both the source and
			// the target tree.
			String[] children = srcFile.list();
			for (int i = 0; i < children.length; i++) {
				if (!copyDirectory(new File(srcFile, children[i]), new File(dstFolder, children[i]))) {
					result = false;
				}
			}
			srcFile.delete();
			return result;
		} else {
			try {
				// A failure to open either side or to write returns false for this file; the
				// source is deleted only after the whole copy has gone through.
				InputStream in = new FileInputStream(srcFile);
				OutputStream out = new FileOutputStream(dstFolder);
				// Transfer bytes from in to out
				byte[] buf = new byte[1024];
				int len;
				while ((len = in.read(buf)) > 0) {
					out.write(buf, 0, len);
				}
				in.close();
				out.close();
				Log.d(TAG, "file copied to: " + dstFolder.getAbsolutePath());
				srcFile.delete();
			} catch (Exception e) {
				Log.e(TAG, "error: " + e);
				return false;
			}
			return true;
		}
	}

}
