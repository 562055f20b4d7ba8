// Replacement for the maker's utility library cat.lib: HTTP requests over HttpURLConnection.
package cat.lib.tcpIP;

import cat.lib.errors.ErrorEx;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class HttpUtils {
	public static String encodeParams(Map<String, Object> params) {
		StringBuilder sb = new StringBuilder();
		if (params != null) for (Map.Entry<String, Object> e : params.entrySet())
			sb.append(sb.length() > 0 ? "&" : "").append(URLEncoder.encode(e.getKey(), StandardCharsets.UTF_8))
				.append('=').append(URLEncoder.encode(String.valueOf(e.getValue()), StandardCharsets.UTF_8));
		return sb.toString();
	}

	// method 1 posts params as the body; any other method is a GET with params as the query.
	public static HttpURLConnection requestUrlConnection(String url, int method, String params, String contentType, String sessionId, int timeoutMs, ErrorEx error) {
		HttpURLConnection c = null;
		try {
			boolean post = method == 1, senseParams = params == null || params.isEmpty();
			c = (HttpURLConnection) new URL(post || senseParams ? url : url + (url.contains("?") ? "&" : "?") + params).openConnection();
			c.setConnectTimeout(timeoutMs);
			c.setReadTimeout(timeoutMs);
			if (sessionId != null && !sessionId.isEmpty()) c.setRequestProperty("Cookie", "JSESSIONID=" + sessionId);
			if (post) {
				c.setRequestMethod("POST");
				c.setDoOutput(true);
				c.setRequestProperty("Content-Type", contentType == null ? "application/x-www-form-urlencoded" : contentType);
				try (OutputStream o = c.getOutputStream()) { if (!senseParams) o.write(params.getBytes(StandardCharsets.UTF_8)); }
			}
			int status = c.getResponseCode();
			if (status >= 400) throw new IllegalStateException("HTTP " + status);
			return c;
		} catch (Exception e) {
			error.setError("HTTP_ERROR", url, String.valueOf(e));
			if (c != null) c.disconnect();
			return null;
		}
	}

	public static String getSessionId(HttpURLConnection c) {
		if (c == null) return null;
		for (int i = 0; c.getHeaderFieldKey(i) != null || c.getHeaderField(i) != null; i++) {
			String cookie = "Set-Cookie".equalsIgnoreCase(c.getHeaderFieldKey(i)) ? c.getHeaderField(i).split(";")[0].trim() : "";
			if (cookie.startsWith("JSESSIONID=")) return cookie.substring(11);
		}
		return null;
	}

	public static InputStream getInputStream(HttpURLConnection c, String url, ErrorEx error) {
		if (c == null) return null;
		try { return c.getInputStream(); }
		catch (Exception e) { error.setError("HTTP_ERROR", url, String.valueOf(e)); return null; }
	}

	public static void disconnect(HttpURLConnection c, ErrorEx error) { if (c != null) c.disconnect(); }
}
