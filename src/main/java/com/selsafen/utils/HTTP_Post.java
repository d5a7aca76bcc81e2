/*
 * Sends one form-encoded POST over HttpURLConnection and reads the whole response body as UTF-8
 * text.
 */
package com.selsafen.utils;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;

/**
 * Plain HTTP POST.
 */
public class HTTP_Post {

	/**
	 * Posts params (form encoded, may be null) to url and returns the response body.
	 */
	public static String postData(String url, String params) throws IOException {
		HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
		try {
			conn.setRequestMethod("POST");
			conn.setDoOutput(true);
			conn.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
			OutputStream out = conn.getOutputStream();
			if (params != null) {
				out.write(params.getBytes("UTF-8"));
			}
			out.close();
			// getInputStream throws an IOException for an error status, so a failed request
			// reaches the caller as an exception, not as a body.
			InputStream in = conn.getInputStream();
			ByteArrayOutputStream body = new ByteArrayOutputStream();
			byte[] buf = new byte[1024];
			// Reads chunks of 1024 bytes until read returns -1 at the end of the stream.
			for (int n; (n = in.read(buf)) != -1;) {
				body.write(buf, 0, n);
			}
			in.close();
			return body.toString("UTF-8");
		} finally {
			// disconnect is in finally, so it also runs after an exception.
			conn.disconnect();
		}
	}
}
