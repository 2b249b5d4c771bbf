package ln.ui_node.control.access;

import ln.base_binding.ObservableValue;
import ln.base_binding.object.SimpleObject;
import ln.base_data.i18n.UIName;

import org.jetbrains.annotations.NotNull;

/**
 * Gives the name shown for a node.
 */
@FunctionalInterface
public interface UINameAccess<T> {

	@NotNull
	ObservableValue<UIName> getUIName(@NotNull T node);

	/** Shows each node by its string form. */
	@NotNull
	static <T> UINameAccess<T> withoutUINames() {
		return node -> new SimpleObject<>(UIName.GLOBAL(String.valueOf(node)));
	}
}
