/*
 * Builds a multipart/form-data POST by hand and streams it over HttpURLConnection on a new thread
 * for each call: each form field as its own part, then the file part with its raw bytes, then the
 * closing boundary. One shared instance holds a single listener, so the last
 * setOnUploadProcessListener call applies to every upload in flight. The listener hears initUpload
 * with the file size, onUploadProcess with running byte totals, then onUploadDone with one of the
 * UPLOAD_* codes.
 */
package com.dalberix.util;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Map;
import java.util.UUID;

/**
 * Sends a file with form fields as a multipart POST, on a thread of its own, and reports through
 * OnUploadProcessListener.
 */
public class UploadImage {
	public static final int UPLOAD_SUCCESS_CODE = 1;
	public static final int UPLOAD_FILE_NOT_EXISTS_CODE = 2;
	public static final int UPLOAD_SERVER_ERROR_CODE = 3;
	private static final String LINE_END = "\r\n";
	private static final String PREFIX = "--";
	/**
	 * Created lazily under getInstance's lock; the private constructor keeps it the only instance.
	 */
	private static UploadImage uploadUtil;
	private OnUploadProcessListener onUploadProcessListener;

	public interface OnUploadProcessListener {
		void onUploadDone(int responseCode, String message);

		void onUploadProcess(int uploadSize);

		void initUpload(int fileSize);
	}

	private UploadImage() {
	}

	public static synchronized UploadImage getInstance() {
		if (uploadUtil == null) {
			uploadUtil = new UploadImage();
		}
		return uploadUtil;
	}

	public void setOnUploadProcessListener(OnUploadProcessListener listener) {
		this.onUploadProcessListener = listener;
	}

	public void uploadFile(final String filePath, final String fileKey, final String requestURL,
			final Map<String, String> params) {
		// A missing file is reported at once on the caller's thread. Every other result arrives on
		// the upload thread, so UI work in the listener must be posted back.
		final File file = filePath == null ? null : new File(filePath);
		if (file == null || !file.exists()) {
			sendMessage(UPLOAD_FILE_NOT_EXISTS_CODE, "file not exists");
			return;
		}
		new Thread(new Runnable() {
			@Override
			public void run() {
				toUploadFile(file, fileKey, requestURL, params);
			}
		}).start();
	}

	private void toUploadFile(File file, String fileKey, String requestURL,
			Map<String, String> params) {
		// A random UUID boundary makes it unlikely that the separator occurs in the field values
		// or the file bytes.
		String boundary = UUID.randomUUID().toString();
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(requestURL).openConnection();
			conn.setReadTimeout(30000);
			conn.setConnectTimeout(10000);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Charset", "UTF-8");
			// Parts are separated by lines of "--" plus this boundary, and the body ends with the
			// boundary followed by "--".
			conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
			DataOutputStream out = new DataOutputStream(conn.getOutputStream());
			StringBuilder sb = new StringBuilder();
			if (params != null) {
				for (Map.Entry<String, String> param : params.entrySet()) {
					// A field uid=7 becomes the boundary line, a Content-Disposition line naming
					// uid, a blank line, then 7.
					sb.append(PREFIX).append(boundary).append(LINE_END);
					sb.append("Content-Disposition: form-data; name=\"").append(param.getKey())
							.append("\"").append(LINE_END).append(LINE_END);
					sb.append(param.getValue()).append(LINE_END);
				}
			}
			sb.append(PREFIX).append(boundary).append(LINE_END);
			sb.append("Content-Disposition: form-data; name=\"").append(fileKey)
					.append("\"; filename=\"").append(file.getName()).append("\"").append(LINE_END);
			sb.append("Content-Type: application/octet-stream").append(LINE_END).append(LINE_END);
			out.write(sb.toString().getBytes("UTF-8"));
			if (onUploadProcessListener != null) {
				// The file length is cast to int, and the progress counts below are ints too.
				onUploadProcessListener.initUpload((int) file.length());
			}
			InputStream is = new FileInputStream(file);
			byte[] bytes = new byte[4096];
			int len;
			int curLen = 0;
			while ((len = is.read(bytes)) != -1) {
				// curLen is the total sent so far, not the size of this chunk.
				curLen += len;
				out.write(bytes, 0, len);
				if (onUploadProcessListener != null) {
					onUploadProcessListener.onUploadProcess(curLen);
				}
			}
			is.close();
			// The CRLF ends the file bytes before the closing boundary line.
			out.write((LINE_END + PREFIX + boundary + PREFIX + LINE_END).getBytes("UTF-8"));
			out.flush();
			int res = conn.getResponseCode();
			// Only 200 counts as success: its body is read fully and passed as the message. Any
			// other status is reported with its code.
			if (res == HttpURLConnection.HTTP_OK) {
				InputStream in = conn.getInputStream();
				ByteArrayOutputStream body = new ByteArrayOutputStream();
				while ((len = in.read(bytes)) != -1) {
					body.write(bytes, 0, len);
				}
				in.close();
				sendMessage(UPLOAD_SUCCESS_CODE, body.toString("UTF-8"));
			} else {
				sendMessage(UPLOAD_SERVER_ERROR_CODE, "upload failed: code=" + res);
			}
			conn.disconnect();
		} catch (Exception e) {
			// Connection, stream and URL errors all end here as a server error that carries the
			// exception message.
			sendMessage(UPLOAD_SERVER_ERROR_CODE, "upload failed: " + e.getMessage());
		}
	}

	private void sendMessage(int responseCode, String responseMessage) {
		if (onUploadProcessListener != null) {
			onUploadProcessListener.onUploadDone(responseCode, responseMessage);
		}
	}
}
