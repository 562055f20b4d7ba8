// Replacement for the maker's utility library cat.lib: random order.
package cat.lib.sort;

import java.util.Collections;
import java.util.Vector;

public class SortUtils {
	public static void shuffle(Vector<?> v) { if (v != null) Collections.shuffle(v); }
}
