package ln.ui_visual.control.chooser.nodechooser;

import ln.base_data.text.Identifier;
import ln.ui_node.control.selection.TreePath;
import ln.ui_visual.control.chooser.ChooserBase;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A visual for choosing a node of a tree; the chosen value is the path to it.
 */
public abstract class NodeChooserBase<T> extends ChooserBase<TreePath<T>> {

	protected NodeChooserBase(@NotNull Identifier identifier, @Nullable TreePath<T> initialValue) {
		super(identifier, initialValue);
	}

	/** The path to the element in the chooser's tree; null where the tree doesn't hold it. */
	@Nullable
	public abstract TreePath<T> toTreePath(@NotNull T element);
}
