// Replacement for the maker's utility library cat.lib: a UTF-8 text file, written whole or read whole.
package cat.lib.files;

import cat.lib.errors.ErrorEx;
import java.io.*;
import java.nio.charset.StandardCharsets;

public class TextFile {
	private Writer out;
	private Reader in;
	private IOException fallo;

	public void rewrite(String name, ErrorEx error) {
		close(error);
		try { out = new OutputStreamWriter(new FileOutputStream(name), StandardCharsets.UTF_8); }
		catch (IOException e) { error.setError("FILE_ERROR", name, String.valueOf(e)); }
	}

	public void write(String s) {
		try { if (out != null && s != null) out.write(s); }
		catch (IOException e) { fallo = e; }
	}

	public void reset(String name, ErrorEx error) {
		close(error);
		try { in = new InputStreamReader(new FileInputStream(name), StandardCharsets.UTF_8); }
		catch (IOException e) { error.setError("FILE_NOT_FOUND", name, String.valueOf(e)); }
	}

	public String read(ErrorEx error) {
		try {
			if (in == null) throw new IOException("not open");
			StringWriter w = new StringWriter();
			in.transferTo(w);
			return w.toString();
		} catch (IOException e) { error.setError("FILE_ERROR", String.valueOf(e)); return null; }
	}

	public void close(ErrorEx error) {
		try {
			if (out != null) out.close();
			if (in != null) in.close();
			if (fallo != null) throw fallo;
		} catch (IOException e) { error.setError("FILE_ERROR", String.valueOf(e)); }
		out = null; in = null; fallo = null;
	}
}
