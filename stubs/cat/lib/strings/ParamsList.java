// Replacement for the maker's utility library cat.lib: the non-empty fields of a string between separators.
package cat.lib.strings;

import java.util.ArrayList;

public class ParamsList {
	private final ArrayList<String> params = new ArrayList<>();

	public ParamsList(String s, char sep) {
		if (s != null) for (String p : s.split(java.util.regex.Pattern.quote(String.valueOf(sep)))) if (!p.isEmpty()) params.add(p);
	}
	public int paramCount() { return params.size(); }
	public String getParam(int i) { return params.get(i); }
}
