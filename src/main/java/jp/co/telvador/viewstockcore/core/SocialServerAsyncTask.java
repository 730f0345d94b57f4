/*
 * Converts an Apache HttpUriRequest into an HttpURLConnection call on the task's background
 * thread. The URI, method and headers are copied across, and an entity, if present, is streamed as
 * the body. A 2xx response is read whole and decoded with the charset named in its Content-Type.
 * Any failure is logged and becomes null, and the connection is disconnected on every path.
 */
package jp.co.telvador.viewstockcore.core;

import android.os.AsyncTask;
import android.util.Log;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.nio.charset.Charset;

import org.apache.http.Header;
import org.apache.http.HttpEntity;
import org.apache.http.HttpEntityEnclosingRequest;
import org.apache.http.client.methods.HttpUriRequest;

/**
 * Runs the request it is given (its method, URI, headers and any body) and hands the response
 * body to onPostExecute, or null when the request fails or the status is not 2xx. Callers
 * override onPostExecute(String).
 */
public class SocialServerAsyncTask extends AsyncTask<HttpUriRequest, Void, String> {

	private static final String TAG = "SocialServerAsyncTask";
	private static final int CONNECT_TIMEOUT_MS = 15000;
	private static final int READ_TIMEOUT_MS = 30000;

	public SocialServerAsyncTask() {
	}

	@Override
	protected String doInBackground(HttpUriRequest... requests) {
		// Only the first request is run and any others are ignored; a missing one returns null
		// before any connection is opened.
		if (requests == null || requests.length == 0 || requests[0] == null) {
			return null;
		}
		HttpURLConnection connection = null;
		try {
			HttpUriRequest request = requests[0];
			// HttpURLConnection honours the http.proxyHost/http.proxyPort settings.
			connection = (HttpURLConnection) request.getURI().toURL().openConnection();
			connection.setConnectTimeout(CONNECT_TIMEOUT_MS);
			connection.setReadTimeout(READ_TIMEOUT_MS);
			connection.setRequestMethod(request.getMethod());
			for (Header header : request.getAllHeaders()) {
				connection.addRequestProperty(header.getName(), header.getValue());
			}

			HttpEntity entity = null;
			if (request instanceof HttpEntityEnclosingRequest) {
				entity = ((HttpEntityEnclosingRequest) request).getEntity();
			}
			if (entity != null) {
				// A Content-Type header already copied from the request wins over the entity's own
				// type.
				if (entity.getContentType() != null && connection.getRequestProperty("Content-Type") == null) {
					connection.setRequestProperty("Content-Type", entity.getContentType().getValue());
				}
				// setDoOutput has to come before getOutputStream, or the stream cannot be opened.
				connection.setDoOutput(true);
				OutputStream out = connection.getOutputStream();
				try {
					entity.writeTo(out);
				} finally {
					out.close();
				}
			}

			int status = connection.getResponseCode();
			// A 404 or 500 gives the same null as a network failure, so callers cannot tell the
			// two apart.
			if (status < 200 || status >= 300) {
				Log.w(TAG, "HTTP " + status + " from " + request.getURI());
				return null;
			}
			InputStream in = connection.getInputStream();
			try {
				return new String(readAll(in), charsetOf(connection.getContentType()));
			} finally {
				in.close();
			}
		} catch (Exception e) {
			Log.w(TAG, "request failed", e);
			return null;
		} finally {
			if (connection != null) {
				connection.disconnect();
			}
		}
	}

	private static byte[] readAll(InputStream in) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();
		byte[] chunk = new byte[8192];
		int n;
		while ((n = in.read(chunk)) != -1) {
			buffer.write(chunk, 0, n);
		}
		return buffer.toByteArray();
	}

	// The charset named in the Content-Type, else UTF-8.
	private static Charset charsetOf(String contentType) {
		if (contentType != null) {
			for (String part : contentType.split(";")) {
				part = part.trim();
				// The match ignores case, so "Charset=" also counts. For example, "text/html;
				// charset=\"Shift_JIS\"" yields Shift_JIS once the quotes are stripped, while an
				// unknown name breaks out of the loop to UTF-8.
				if (part.regionMatches(true, 0, "charset=", 0, 8)) {
					try {
						return Charset.forName(part.substring(8).replace("\"", "").trim());
					} catch (Exception e) {
						break;
					}
				}
			}
		}
		return Charset.forName("UTF-8");
	}
}
