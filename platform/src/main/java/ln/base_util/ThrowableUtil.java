package ln.base_util;
import org.jetbrains.annotations.NotNull;

public class ThrowableUtil {

	/**
	 * The innermost cause of the throwable (the throwable itself when it has no cause).
	 */
	@NotNull
	public static Throwable getCause(@NotNull Throwable throwable) {
		Throwable cause = throwable;
		while (cause.getCause() != null && cause.getCause() != cause) {
			cause = cause.getCause();
		}
		return cause;
	}
}
