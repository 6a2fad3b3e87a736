/*
 * Uploads a local file to a server as a multipart/form-data POST and reports back by calling named
 * JavaScript functions. execute() reads nine arguments, opens the file by path or by content URI,
 * and starts an AsyncTask from the UI thread. It returns NO_RESULT with keep-callback so the call
 * stays open. The task writes the form fields and the file part, publishes progress in
 * five-percent steps, and reads the response. It then hands a JavaScript call to onPostExecute,
 * which runs it and sends OK on the kept callback.
 */
package com.lanmedex.plugins;

import android.content.ContentResolver;
import android.net.Uri;
import android.os.AsyncTask;
import android.util.Log;
import android.webkit.CookieManager;

import java.io.ByteArrayOutputStream;
import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Iterator;

import org.apache.cordova.api.Plugin;
import org.apache.cordova.api.PluginResult;
import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class FileUploader extends Plugin {
	
	protected static final String LOG_TAG = "Web Console File Uploader Plugin";
	
	protected static final String UPLOAD = "upload";
	
	protected static final String UPLOAD_BY_URI = "uploadByUri";
	
	// Multipart form-data pieces
	protected static final String LINE_END = "\r\n";
	/**
	 * Each part starts with TD + BOUNDARY + LINE_END, and the body ends with TD + BOUNDARY + TD +
	 * LINE_END. BOUNDARY must match the value in the Content-Type header.
	 */
	protected static final String TD = "--";
	protected static final String BOUNDARY = "*****com.soapnote.formBoundary";
	protected static final int MAX_BUFFER_SIZE = 1024;
	
	@Override
	public PluginResult execute(String action, JSONArray args, String callbackId) {
		PluginResult result;
		
		UploadInfo info = new UploadInfo();
		// Arguments are positional: 0–2 are callback names, 3 the server URL, 4 the path or URI, 5
		// the field name, 6 the file name, 7 the MIME type and 8 the extra form fields.
		try {
			info.successCallback = args.getString(0);
			info.failCallback = args.getString(1);
			info.progressCallback = args.getString(2);
			info.server = args.getString(3);
			info.file = args.getString(4);
			info.fileKey = args.getString(5);
			info.fileName = args.getString(6);
			info.mimeType = args.getString(7);
			info.params = args.getJSONObject(8);
			info.callbackId = callbackId;
		} catch(JSONException e) {
			Log.e(LOG_TAG, "Some information missing from file upload args", e);
			return new PluginResult(PluginResult.Status.JSON_EXCEPTION,
									"Some required parameters were not present");
		}
		
		// The action is checked only after parsing, so an unknown action with too few arguments
		// still reports JSON_EXCEPTION rather than INVALID_ACTION.
		if (UPLOAD.equals(action))
			info.fileStream = getFileStream(info.file);
		else if (UPLOAD_BY_URI.equals(action)) {
			Uri file_uri = Uri.parse(info.file);
			info.fileStream = getFileStream(file_uri);
		}
		else
			return new PluginResult(PluginResult.Status.INVALID_ACTION);
		
		if (info.fileStream != null) {
			beginUpload(info);
			result = new PluginResult(PluginResult.Status.NO_RESULT);
			// Keep-callback leaves the call open so onPostExecute can later send OK on the same
			// callbackId.
			result.setKeepCallback(true);
		}
		else {
			sendJavascript(String.format("%s(1, 'Bad file url');", info.failCallback));
			result = new PluginResult(PluginResult.Status.ERROR, "Invalid file url");
		}
		
		return result;
	}
	
	private InputStream getFileStream(Uri uri) {
		InputStream ret_stream = null;
		
		try {
			ContentResolver cr = this.ctx.getContentResolver();
			ret_stream = cr.openInputStream(uri);
		} catch(FileNotFoundException e) {
			Log.e("FileUploader", "File not found at uri: " + uri);
		}
		
		return ret_stream;
	}
	
	private InputStream getFileStream(String filename) {
		File upload_file = new File(filename);
		InputStream ret_stream = null;
		
		try {
			ret_stream = new FileInputStream(upload_file);
		} catch(FileNotFoundException e) {
			Log.e("FileUploader", "File not found at filename: " + filename);
		}
		
		return ret_stream;
	}
	
	private void beginUpload(final UploadInfo info) {
		// The AsyncTask is created and executed on the UI thread so its onProgressUpdate and
		// onPostExecute run there.
		this.ctx.runOnUiThread(new Runnable() {
			public void run() {
				UploadTask task = new UploadTask();
				task.execute(info);
			}
		});
	}
	
	/**
	 * Returns null if the URL is malformed or the connection cannot be opened; upload() then
	 * returns its default failure call.
	 */
	protected HttpURLConnection setupConnection(String server) {
		HttpURLConnection conn = null;
		
		try {
			URL url = new URL(server);
			conn = (HttpURLConnection) url.openConnection();
			
			CookieManager cm = CookieManager.getInstance();
			// The WebView's cookies for the server URL are sent along, so the upload carries the
			// page's cookies.
			String cookie = cm.getCookie(server);
			
			conn.setDoInput(true);
			conn.setDoOutput(true);
			conn.setUseCaches(false);
			
			conn.setRequestMethod("POST");
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setRequestProperty("Content-Type",
									"multipart/form-data;boundary=" + FileUploader.BOUNDARY);
			conn.setRequestProperty("Cookie", cookie);
		} catch(MalformedURLException e) {
			Log.e(LOG_TAG, "Bad server url", e);
		} catch(IOException e) {
			Log.e(LOG_TAG, "Error setting up connection", e);
		}
		
		return conn;
	}
	
	/**
	 * Builds the text that goes before the file bytes. It writes one part per key in params, then
	 * the file part's headers and the blank line that ends them. For example, params {"a":"1"}
	 * adds a boundary, a header naming a, a blank line and 1.
	 */
	protected String createHeader(UploadInfo info) {
		StringBuilder out = new StringBuilder();
		
		Iterator<String> iter = info.params.keys();
		while(iter.hasNext()) {
			String key = iter.next();
			out.append(FileUploader.TD + FileUploader.BOUNDARY + FileUploader.LINE_END);
			out.append("Content-Disposition: form-data; name=\"" + key + "\"; ");
			out.append(FileUploader.LINE_END);
			out.append(FileUploader.LINE_END);
			out.append(info.params.optString(key));
			out.append(FileUploader.LINE_END);
		}
		
		out.append(FileUploader.TD + FileUploader.BOUNDARY + FileUploader.LINE_END);
		out.append("Content-Disposition: form-data; name=\"" + info.fileKey + "\";" +
				   "filename=\"" + info.fileName + "\"" + FileUploader.LINE_END);
		out.append("Content-Type: " + info.mimeType + FileUploader.LINE_END);
		out.append(FileUploader.LINE_END);
		
		return out.toString();
	}
	
	/**
	 * Reads the stream to its end in memory, reusing the caller's buffer, and decodes it as UTF-8.
	 * On an error it returns an empty string and drops the bytes already read.
	 */
	protected String getResponse(InputStream in, byte[] buffer) {
		ByteArrayOutputStream baos = new ByteArrayOutputStream();
		String response = "";
		
		try {
			int bytes_read;
			while((bytes_read = in.read(buffer)) != -1)
				baos.write(buffer, 0, bytes_read);
			response = baos.toString("UTF-8");
		} catch(UnsupportedEncodingException e) {
			Log.e(LOG_TAG, "UTF-8 encoding not supported", e);
		} catch(IOException e) {
			Log.e(LOG_TAG, "IOException while reading response", e);
		} finally {
			ensureClose(baos);
		}
		
		return response;
	}
	
	protected byte[] stringToBytes(String st) {
		byte[] ret = null;
		try {
			ret = st.getBytes("UTF-8");
		} catch (UnsupportedEncodingException e) {
			Log.e(LOG_TAG, "Error converting string to a UTF-8 series of bytes");
		}
		return ret;
	}
	
	protected void ensureClose(Closeable c) {
		if (c != null) {
			try {
				c.close();
			} catch(IOException io) {
				Log.e(LOG_TAG, "Exception closing stream", io);
			}
		}
	}
	
	protected class UploadTask extends AsyncTask<UploadInfo, String, String> {
		protected String callbackId;
		
		@Override
		public String doInBackground(UploadInfo... info) {
			callbackId = info[0].callbackId;
			return this.upload(info[0]);
		}
		
		@Override
		public void onProgressUpdate(String... progress) {
			sendJavascript(progress[0]);
		}
		
		@Override
		public void onPostExecute(String result) {
			sendJavascript(result);
			success(new PluginResult(PluginResult.Status.OK, "Exited from async task"), callbackId);
		}
		
		@Override
		public void onCancelled() {
			
		}
		
		public String upload(UploadInfo info) {
			InputStream file_stream = info.fileStream;
			HttpURLConnection conn = null;
			OutputStream out = null;
			InputStream in = null;
			// This default is returned unchanged if the connection cannot be set up or an
			// IOException is thrown.
			String result = String.format("%s(1, 'Exception thrown')", info.failCallback);
			
			try {
				conn = setupConnection(info.server);
				if (conn == null)
					return result;
				
				out = conn.getOutputStream();
				String header = createHeader(info);
				out.write(stringToBytes(header));
				
				// available() serves as the file size for both the buffer and the progress steps.
				// If it reports 0, the buffer is one byte and five_percent is 0, so every read
				// publishes progress.
				int total_bytes = file_stream.available();
				// At least one byte, so reads of an empty or unsized stream still reach the end
				byte[] buffer = new byte[Math.max(1, Math.min(total_bytes, FileUploader.MAX_BUFFER_SIZE))];

				int bytes_read;
				int progress = 0;
				// Example: a total of 2000 gives a step of 100 and a 1024-byte buffer. The first
				// read of 1024 is at least 100, so it sends (1024, 2000) and the step moves to
				// 200. Each read therefore sends at most one update.
				int five_percent = total_bytes / 20;
				int next_update = five_percent;
				while ((bytes_read = file_stream.read(buffer)) != -1) {
					out.write(buffer, 0, bytes_read);
					progress += bytes_read;
					if (progress >= next_update) {
						next_update += five_percent;
						this.publishProgress(String.format("%s(%d, %d)", info.progressCallback, progress, total_bytes));
					}
				}
				
				out.write(stringToBytes(FileUploader.LINE_END));
				out.write(stringToBytes(FileUploader.TD + FileUploader.BOUNDARY + FileUploader.TD + FileUploader.LINE_END));
				out.flush();
				
				int response_code = conn.getResponseCode();
				in = response_code < HttpURLConnection.HTTP_BAD_REQUEST ? conn.getInputStream() : conn.getErrorStream();
				String response = in == null ? "" : getResponse(in, buffer);
				
				String response_message = conn.getResponseMessage();
				
				String response_method;
				// Only 200 and 201 count as success; any other code, including other 2xx codes,
				// calls the fail callback.
				if (response_code == HttpURLConnection.HTTP_OK || response_code == HttpURLConnection.HTTP_CREATED)
					response_method = info.successCallback;
				else
					response_method = info.failCallback;
				// quote() turns the message and the body into JavaScript string literals, so a
				// body that contains quotes stays a single argument.
				result = String.format("%s(%d, %s, %s);", response_method, response_code, JSONObject.quote(response_message), JSONObject.quote(response));
			} catch(IOException io) {
				Log.e(LOG_TAG, "IOException while uploading file", io);
			} finally {
				ensureClose(file_stream);
				ensureClose(in);
				ensureClose(out);
				if (conn != null)
					conn.disconnect();
			}
			return result;
		}
	}
	
	protected static class UploadInfo {
		protected String successCallback;
		protected String failCallback;
		protected String progressCallback;
		protected String callbackId;
		
		protected String server;
		
		protected InputStream fileStream;
		
		protected String file;
		protected String fileKey;
		protected String fileName;
		protected String mimeType;
		
		protected JSONObject params;
		
		public UploadInfo() {}
	}
}
