package ln.ui_visual.control.access;

import ln.ui_visual.Visual;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Gives the graphic shown beside a node; null for none.
 */
@FunctionalInterface
public interface VisualGraphicAccess<T> {

	@Nullable
	Visual getGraphic(@NotNull T node);

	/** No node has a graphic. */
	@NotNull
	static <T> VisualGraphicAccess<T> withoutGraphics() {
		return node -> null;
	}

	/** The icon of the node's graphic where it is an image; null otherwise. */
	@Nullable
	default javax.swing.Icon getIcon(@NotNull T node) {
		Visual graphic = getGraphic(node);
		return graphic instanceof ln.ui_visual.control.ImageVisual ? ((ln.ui_visual.control.ImageVisual) graphic).getIcon() : null;
	}
}
