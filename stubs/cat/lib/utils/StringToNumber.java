// Replacement for the maker's utility library cat.lib: text to int.
package cat.lib.utils;

public class StringToNumber {
	public static int intValue(String s) { return intValue(s, 0); }

	public static int intValue(String s, int def) {
		try { return Integer.parseInt(s.trim()); }
		catch (NumberFormatException | NullPointerException e) { return def; }
	}
}
