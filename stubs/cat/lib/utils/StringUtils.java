// Replacement for the maker's utility library cat.lib: null-safe string helpers.
package cat.lib.utils;

import java.util.Locale;

public class StringUtils {
	public static boolean isEmpty(String s) { return s == null || s.isEmpty(); }
	public static boolean isNotEmpty(String s) { return !isEmpty(s); }
	public static String notNull(String s) { return s == null ? "" : s; }
	public static String toLowerCase(String s) { return notNull(s).toLowerCase(Locale.ROOT); }
	public static String toUpperCase(String s) { return notNull(s).toUpperCase(Locale.ROOT); }
	public static String firstCharToUpperCase(String s) { return isEmpty(s) ? notNull(s) : s.substring(0, 1).toUpperCase(Locale.ROOT) + s.substring(1); }
	public static String copy(String s, int n) { s = notNull(s); return s.substring(0, Math.max(0, Math.min(n, s.length()))); }
	public static String blank(String s) { return notNull(s).trim(); }

	public static boolean equals(String a, String b, boolean ignoreCase) {
		if (a == null || b == null) return a == b;
		return ignoreCase ? a.equalsIgnoreCase(b) : a.equals(b);
	}

	// The i-th field of s split on sep; "" when there is none.
	public static String getParam(String s, char sep, int i) {
		String[] camps = notNull(s).split(java.util.regex.Pattern.quote(String.valueOf(sep)), -1);
		return i >= 0 && i < camps.length ? camps[i] : "";
	}

	public static String substString(String text, String find, String replace) { return substString(text, find, replace, (byte) 1, 0, false); }
	public static String substString(String text, String find, String replace, byte mode) { return substString(text, find, replace, mode, 0, false); }

	// Replaces every occurrence of find from index start on (mode is accepted and not used).
	public static String substString(String text, String find, String replace, byte mode, int start, boolean ignoreCase) {
		text = notNull(text);
		replace = notNull(replace);
		if (isEmpty(find)) return text;
		StringBuilder sb = new StringBuilder();
		int i = Math.max(0, Math.min(start, text.length())), prev = 0;
		while (i <= text.length() - find.length()) {
			if (text.regionMatches(ignoreCase, i, find, 0, find.length())) {
				sb.append(text, prev, i).append(replace);
				prev = i += find.length();
			} else i++;
		}
		return sb.append(text.substring(prev)).toString();
	}
}
