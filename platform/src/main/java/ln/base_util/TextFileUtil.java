/*
 * Decodes byte arrays to strings, with one fixed charset for each method.
 */
package ln.base_util;
import org.jetbrains.annotations.NotNull;
import java.nio.charset.Charset;

public class TextFileUtil {

	/**
	 * Charset.forName throws when the runtime lacks the charset, so a missing charset makes class
	 * initialization fail.
	 */
	private static final Charset WINDOWS_1252 = Charset.forName("windows-1252");
	private static final Charset MAC_ROMAN = Charset.forName("x-MacRoman");

	@NotNull
	public static String fromByteArrayMacRoman(@NotNull byte[] bytes) {
		// Bytes the charset can't map become the replacement character; no exception is thrown.
		return new String(bytes, MAC_ROMAN);
	}

	@NotNull
	public static String fromByteArrayUTF8(@NotNull byte[] bytes) {
		return new String(bytes, java.nio.charset.StandardCharsets.UTF_8);
	}

	/**
	 * The text of bytes in the Windows-1252 encoding.
	 */
	@NotNull
	public static String fromByteArrayWindows1252(@NotNull byte[] bytes) {
		return new String(bytes, WINDOWS_1252);
	}
}
