package ln.ui_node.control.access;

import ln.base_binding.object.ObservableObject;

import org.jetbrains.annotations.NotNull;

/**
 * Gives the graphic (a UI node such as an image view) shown beside a node.
 */
@FunctionalInterface
public interface GraphicAccess<T> {

	@NotNull
	ObservableObject<?> getGraphic(@NotNull T node);
}
