package ln.base_util;

import java.util.Locale;

/**
 * Facts about the operating system the program runs on.
 */
public final class SystemUtil {

	private SystemUtil() {
	}

	public static boolean isMac_OS_X() {
		String osName = System.getProperty("os.name", "").toLowerCase(Locale.ROOT);
		return osName.startsWith("mac os x") || osName.startsWith("macos");
	}

	public static boolean isWindows() {
		return System.getProperty("os.name", "").toLowerCase(Locale.ROOT).startsWith("windows");
	}
}
