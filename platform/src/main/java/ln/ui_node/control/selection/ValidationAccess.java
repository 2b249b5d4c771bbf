package ln.ui_node.control.selection;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tells whether a selection (null for none) may be chosen.
 */
@FunctionalInterface
public interface ValidationAccess<T> {

	@NotNull
	ValidationSummary isValid(@Nullable T selection);
}
