// Replacement for the maker's utility library cat.lib: the MD5 check and the records protocol's reversible score encoding.
package cat.lib.cript;

import cat.lib.errors.ErrorEx;
import static cat.lib.utils.StringUtils.notNull;
import java.math.BigInteger;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.util.Base64;

public class CriptUtils {
	public static String md5Cript(String s) {
		try { return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(notNull(s).getBytes(StandardCharsets.UTF_8)))); }
		catch (Exception e) { throw new IllegalStateException(e); }
	}

	// Each UTF-8 byte XOR a key from its position, then URL-safe Base64 without padding.
	public static String bookCript(String s, ErrorEx error) {
		return Base64.getUrlEncoder().withoutPadding().encodeToString(barreja(notNull(s).getBytes(StandardCharsets.UTF_8)));
	}

	public static String bookDecript(String s, ErrorEx error) {
		try { return new String(barreja(Base64.getUrlDecoder().decode(s)), StandardCharsets.UTF_8); }
		catch (RuntimeException e) { error.setError("CRIPT_ERROR", String.valueOf(e)); return null; }
	}

	private static byte[] barreja(byte[] b) {
		for (int i = 0; i < b.length; i++) b[i] ^= (byte) (0x5A + 31 * i);
		return b;
	}
}
