package ln.base_lang;

import org.jetbrains.annotations.Nullable;

/**
 * An exception (or other object) that carries a key telling the kind of its error.
 */
public interface ErrorCodeOwner {

	@Nullable
	String getErrorCode();
}
