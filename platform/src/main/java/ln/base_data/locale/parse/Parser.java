package ln.base_data.locale.parse;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Reads values of one kind from text in one format.
 */
@FunctionalInterface
public interface Parser<R> {

	/** The value the whole text stands for; null where the text is not in this format. */
	@Nullable
	R parse(@NotNull String text);
}
