package ln.ui_node.control.access;

import com.calnolio.binding.collection.list.R_ObservableList;

import org.jetbrains.annotations.NotNull;

/**
 * Gives the children of a node.
 */
@FunctionalInterface
public interface ChildrenAccess<T> {

	@NotNull
	R_ObservableList<T> getChildren(@NotNull T node);
}
