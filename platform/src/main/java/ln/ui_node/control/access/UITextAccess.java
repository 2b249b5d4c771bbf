package ln.ui_node.control.access;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gives the comment (tooltip text) shown for a node; null where it has none.
 */
@FunctionalInterface
public interface UITextAccess<T> {

	@Nullable
	UIText getUIText(@NotNull T node);

	/** No node has a comment. */
	@NotNull
	static <T> UITextAccess<T> withoutComment() {
		return node -> null;
	}
}
