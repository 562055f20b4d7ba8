// Replacement for the maker's utility library cat.lib: the error a call leaves behind.
package cat.lib.errors;

public class ErrorEx {
	private String error;

	public void setError(String code, String... details) { error = code == null ? "ERROR" : code; }
	public String getError() { return error; }
	public void clearErrors() { error = null; }
}
