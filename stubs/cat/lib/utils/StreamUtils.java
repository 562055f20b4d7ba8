// Replacement for the maker's utility library cat.lib: streams.
package cat.lib.utils;

import cat.lib.errors.ErrorEx;
import java.io.InputStream;

public class StreamUtils {
	// Reads all of the stream and closes it; null and the error set when it fails.
	public static String inputStreamToString(InputStream in, String charset, ErrorEx error) {
		try (InputStream i = in) { return new String(i.readAllBytes(), charset); }
		catch (Exception e) { error.setError("STREAM_ERROR", String.valueOf(e)); return null; }
	}
}
