/*
 * Runs HTTP requests and file downloads on the network thread and reports each outcome through a
 * Listener keyed by URL. getUrl and download first store the listener in the singleton's map under
 * the URL, then post a task to Threads.networkThread(). That task's finally block looks the
 * listener up again by URL, calls onHttpResponse with a status code, and removes the entry only if
 * it still maps to the listener that started the task. Because the map is keyed by URL alone, a
 * second request for the same URL replaces the stored listener, and the listener mapped when a
 * task finishes is the one called.
 */
package com.tencent.grobot.system;

import android.text.TextUtils;

import com.tencent.up.nb.core.utils.TLog;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.ProtocolException;
import java.net.URL;
import java.util.concurrent.ConcurrentHashMap;

public class HTTPS {

	public static final String METHOD_GET = "GET";
	public static final String METHOD_POST = "POST";

	private static final String TAG = "HTTPS";

	/**
	 * Maps each URL to its pending listener; ConcurrentHashMap rejects null values, so callers
	 * must pass a non-null listener.
	 */
	private final ConcurrentHashMap<String, Listener> listeners = new ConcurrentHashMap<>();

	/**
	 * Returns false without calling the listener when the URL is null or empty; otherwise returns
	 * true as soon as the task is queued, before any network work.
	 */
	public static boolean getUrl(final String url, final String method, final Listener listener) {
		if (TextUtils.isEmpty(url)) {
			TLog.i(TAG, "url:" + url);
			return false;
		}

		Holder.INSTANCE.listeners.put(url, listener);
		sendUrlRequest(url, method, listener);
		return true;
	}

	private static void sendUrlRequest(final String urlPath, final String method, final Listener owner) {
		Threads.networkThread().post(new Runnable() {

			@Override
			public void run() {
				// Result codes: 0 when the body was read, 302 for any 301–303 with the Location
				// value as text, -101 for a malformed URL, -102 for a rejected method, -103 for
				// another I/O failure, and -1 if the try ends by any other exception.
				int code = -1;
				StringBuilder result = new StringBuilder();
				HttpURLConnection conn = null;
				BufferedReader reader = null;
				try {
					URL url = new URL(urlPath);
					conn = (HttpURLConnection) url.openConnection();
					conn.setRequestMethod(method);
					conn.setConnectTimeout(1000 * 10);
					conn.setReadTimeout(1000 * 5);

					InputStream input = conn.getInputStream();
					int responseCode = conn.getResponseCode();
					if (responseCode >= 301 && responseCode <= 303) {// 处理跳转
						code = 302;
						String location = conn.getHeaderField("location");
						result.append(location);
					} else {
						reader = new BufferedReader(new InputStreamReader(input));
						String inputLine = "";
						// readLine drops line breaks, so a multi-line body reaches the listener
						// joined into one line.
						while ((inputLine = reader.readLine()) != null) {
							result.append(inputLine);
						}
						code = 0;
					}
				} catch (MalformedURLException e) {
					e.printStackTrace();
					code = -101;
				} catch (ProtocolException e) {
					e.printStackTrace();
					code = -102;
				} catch (IOException e) {
					e.printStackTrace();
					code = -103;
				} finally {
					if (reader != null) {
						try {
							reader.close();
						} catch (IOException e) {
							e.printStackTrace();
						}
					}
					if (conn != null) {
						conn.disconnect();
					}
					// Runs on success and failure alike, so a still-registered listener hears
					// every outcome, on the network thread.
					if (Holder.INSTANCE.listeners.containsKey(urlPath)) {
						Listener listener = Holder.INSTANCE.listeners.get(urlPath);
						if (listener != null) {
							listener.onHttpResponse(code, result.toString());
						}
					}
					// The two-argument remove deletes the entry only while it still maps to this
					// task's listener, so a newer registration for the same URL stays in place.
					Holder.INSTANCE.listeners.remove(urlPath, owner);
				}
			}
		});
	}

	/**
	 * Streams the body of a GET into the file at path and reports retCode together with path; an
	 * empty URL or path is logged and dropped without a callback.
	 */
	public static void download(final String urlPath, final String path, final Listener listener) {
		if (TextUtils.isEmpty(urlPath) || TextUtils.isEmpty(path)) {
			TLog.i(TAG, "donwload error, url=" + urlPath + ", path=" + path);
			return;
		}
		Holder.INSTANCE.listeners.put(urlPath, listener);
		Threads.networkThread().post(new Runnable() {

			@Override
			public void run() {
				HttpURLConnection urlConnection = null;
				InputStream inputStream = null;
				FileOutputStream fileOutput = null;
				int retCode = 0;

				try {
					URL url = new URL(urlPath);
					File file = new File(path);

					urlConnection = (HttpURLConnection) url.openConnection();
					urlConnection.setRequestMethod(METHOD_GET);
					urlConnection.setDoOutput(false);
					urlConnection.connect();

					fileOutput = new FileOutputStream(file);
					inputStream = urlConnection.getInputStream();

					// Copies in 1024-byte chunks; a read that returns 0 or -1 ends the loop.
					int totalSize = 1024;
					byte[] buffer = new byte[totalSize];
					int bufferLength = 0;
					while ((bufferLength = inputStream.read(buffer)) > 0) {
						fileOutput.write(buffer, 0, bufferLength);
					}
				} catch (MalformedURLException e) {
					retCode = -101;
				} catch (IOException e) {
					retCode = -103;
				} catch (Throwable e) {
					// Codes match sendUrlRequest: 0 written, -101 malformed URL, -103 I/O failure;
					// any other throwable sets -1, still runs the finally callback, then
					// propagates.
					retCode = -1;
					throw e;
				} finally {
					try {
						if (null != fileOutput) {
							fileOutput.close();
						}
					} catch (IOException e) {
						TLog.d(TAG, "download, fileOutput close failed, ex=" + e);
					}
					try {
						if (null != inputStream) {
							inputStream.close();
						}
					} catch (IOException e) {
						TLog.d(TAG, "download, inputStream close failed, ex=" + e);
					}
					if (null != urlConnection) {
						urlConnection.disconnect();
					}

					if (Holder.INSTANCE.listeners.containsKey(urlPath)) {
						Listener listener = Holder.INSTANCE.listeners.get(urlPath);
						if (null != listener) {
							listener.onHttpResponse(retCode, path);
						}
					}
					Holder.INSTANCE.listeners.remove(urlPath, listener);
				}
			}
		});
	}

	private HTTPS() {

	}

	/**
	 * Lazy singleton that holds only the shared listener map.
	 */
	private static final class Holder {
		public static final HTTPS INSTANCE = new HTTPS();
	}

	public interface Listener {
		void onHttpResponse(int code, String json);
	}

}
