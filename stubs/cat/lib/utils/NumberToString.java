// Replacement for the maker's utility library cat.lib: numbers to text.
package cat.lib.utils;

import java.util.Locale;

public class NumberToString {
	public static String toString(int n) { return Integer.toString(n); }
	public static String toNumber(int n) { return Integer.toString(n); }
	public static String toNumber(double n, int decimals) { return String.format(Locale.ROOT, "%." + Math.max(0, decimals) + "f", n); }
}
