package ln.mail;

import java.util.regex.Pattern;

import org.jetbrains.annotations.Nullable;

/**
 * Helpers for e-mail addresses.
 */
public final class MailUtil {

	// local part @ domain with at least one dot; no white space
	private static final Pattern ADDRESS = Pattern.compile("[^@\\s]+@[^@\\s]+\\.[^@\\s.]+");

	private MailUtil() {
	}

	/** Whether the text has the form of a single e-mail address (e.g. "name@example.org"). */
	public static boolean isValidMailAddress(@Nullable String address) {
		return address != null && ADDRESS.matcher(address.trim()).matches();
	}
}
