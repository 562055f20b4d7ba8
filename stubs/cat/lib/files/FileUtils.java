// Replacement for the maker's utility library cat.lib: folders.
package cat.lib.files;

import cat.lib.errors.ErrorEx;
import java.nio.file.Files;
import java.nio.file.Paths;

public class FileUtils {
	public static void createFolder(String path, boolean parents, boolean unused, ErrorEx error) {
		try { Files.createDirectories(Paths.get(path)); }
		catch (Exception e) { error.setError("FOLDER_ERROR", path, String.valueOf(e)); }
	}

	public static String concatFolder(String folder, String name) {
		String a = folder == null ? "" : folder, b = name == null ? "" : name;
		while (a.endsWith("/")) a = a.substring(0, a.length() - 1);
		while (b.startsWith("/")) b = b.substring(1);
		return a + "/" + b;
	}
}
