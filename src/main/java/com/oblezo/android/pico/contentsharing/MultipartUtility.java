/*
 * Writes a multipart body straight into the connection's output stream. The calls must go in
 * order: addHeaderField as needed, then connect, addFilePart and finish, with getHeaderResponse
 * after finish. Every write uses the outputStream that connect opens. Each part is framed by the
 * boundary fixed at construction, and finish writes the closing boundary and reads the response
 * code.
 */
package com.oblezo.android.pico.contentsharing;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;

/**
 * Sends one file as a multipart/form-data POST over the given connection. Header fields go out as
 * request headers, so they must be added before connect(); the listener hears how many bytes of
 * the file were sent.
 */
public class MultipartUtility {

	public interface ProgressListener {
		/**
		 * transfered is the running byte count, and total is the file length read before sending
		 * starts.
		 */
		void transferred(long transfered, long total);
	}

	private static final String LINE_FEED = "\r\n";

	private final HttpURLConnection connection;
	private final String charset;
	private final String boundary;
	private OutputStream outputStream;

	public MultipartUtility(HttpURLConnection connection, String charset) {
		this.connection = connection;
		this.charset = charset;
		// Fixed per instance, so every part and the closing line use the same text as the
		// Content-Type header.
		this.boundary = "===" + System.currentTimeMillis() + "===";
	}

	public void addHeaderField(String name, String value) {
		connection.setRequestProperty(name, value);
	}

	public void connect() throws IOException {
		connection.setUseCaches(false);
		connection.setDoOutput(true);
		connection.setDoInput(true);
		connection.setRequestMethod("POST");
		connection.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
		// Opening the output stream connects, so later setRequestProperty calls on this connection
		// are rejected.
		outputStream = connection.getOutputStream();
	}

	public void addFilePart(String fieldName, File uploadFile, ProgressListener listener) throws IOException {
		String fileName = uploadFile.getName();
		StringBuilder head = new StringBuilder();
		head.append("--").append(boundary).append(LINE_FEED);
		head.append("Content-Disposition: form-data; name=\"").append(fieldName).append("\"; filename=\"")
				.append(fileName).append("\"").append(LINE_FEED);
		head.append("Content-Type: application/octet-stream").append(LINE_FEED);
		head.append("Content-Transfer-Encoding: binary").append(LINE_FEED);
		head.append(LINE_FEED);
		// The part headers are encoded with charset; the file bytes that follow are copied raw.
		outputStream.write(head.toString().getBytes(charset));

		// total is taken before reading. With a 10000-byte file and full 4096-byte reads, the
		// listener hears 4096, 8192 and then 10000.
		long total = uploadFile.length();
		long sent = 0;
		FileInputStream inputStream = new FileInputStream(uploadFile);
		try {
			byte[] buffer = new byte[4096];
			int bytesRead;
			while ((bytesRead = inputStream.read(buffer)) != -1) {
				outputStream.write(buffer, 0, bytesRead);
				sent += bytesRead;
				if (listener != null) {
					listener.transferred(sent, total);
				}
			}
		} finally {
			inputStream.close();
		}
		// The CRLF ends the part's data, so the next boundary starts on its own line.
		outputStream.write(LINE_FEED.getBytes(charset));
		outputStream.flush();
	}

	/**
	 * Closes the body and returns the server's status code.
	 */
	public int finish() throws IOException {
		outputStream.write(("--" + boundary + "--" + LINE_FEED).getBytes(charset));
		outputStream.flush();
		outputStream.close();
		// Blocks until the server answers.
		return connection.getResponseCode();
	}

	public String getHeaderResponse(String name) {
		return connection.getHeaderField(name);
	}
}
