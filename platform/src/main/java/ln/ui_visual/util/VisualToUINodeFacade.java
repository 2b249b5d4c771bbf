package ln.ui_visual.util;

import ln.ui_node.control.chooser.item.ItemChooserModel;
import ln.ui_visual.control.chooser.itemchooser.SimpleItemChooserModel;

import org.jetbrains.annotations.NotNull;

/**
 * Lets models written for visuals serve UI nodes.
 */
public final class VisualToUINodeFacade {

	private VisualToUINodeFacade() {
	}

	/** The item chooser model for a UI node (the visual model's graphics are not used there). */
	@NotNull
	public static <T> ItemChooserModel<T> convertToItemChooserModel(@NotNull SimpleItemChooserModel<T> model) {
		return model;
	}
}
