package ln.base_util;

import org.jetbrains.annotations.Nullable;

/**
 * An exception wrapping the exception that actually caused it.
 */
public interface TargetExceptionOwner {

	@Nullable
	Throwable getTargetException();
}
