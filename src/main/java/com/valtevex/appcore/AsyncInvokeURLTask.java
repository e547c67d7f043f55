package com.valtevex.appcore;

import android.os.AsyncTask;

import java.io.IOException;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Requests a URL off the UI thread and hands the reply body, or null when the request failed, to
 * the listener on the UI thread.
 */
public class AsyncInvokeURLTask extends AsyncTask<String, Void, String> {

	public interface OnPostExecuteListener {
		public void onPostExecute(String output);
	}

	private final OnPostExecuteListener mListener;
	/**
	 * Kept as the caller passes it.
	 */
	private final int mRequestType;

	public AsyncInvokeURLTask(OnPostExecuteListener listener, int requestType) {
		mListener = listener;
		mRequestType = requestType;
	}

	@Override
	protected String doInBackground(String... urls) {
		return request(urls[0], null);
	}

	@Override
	protected void onPostExecute(String result) {
		if (mListener != null) {
			mListener.onPostExecute(result);
		}
	}

	/**
	 * A GET, or a POST of the body when there is one. Gives the reply body, or null when the request
	 * failed. Blocks, so it runs off the UI thread.
	 */
	static String request(String url, byte[] body) {
		try {
			HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setConnectTimeout(15000);
			conn.setReadTimeout(15000);
			if (body != null) {
				conn.setDoOutput(true);
				conn.setRequestMethod("POST");
				OutputStream out = conn.getOutputStream();
				out.write(body);
				out.close();
			}
			try {
				return new String(MyIO.readBytes(conn.getInputStream()), "UTF-8");
			} finally {
				conn.disconnect();
			}
		} catch (IOException e) {
			return null;
		}
	}
}
