/*
 * A chooser panel showing a single tree view of the model. The view gets the chooser's chosen-path
 * property and the icons of the model's graphic access, and toTreePath simply asks that view for
 * the path.
 */
package ln.ui_visual.control.chooser.nodechooser;

import ln.base_data.text.Identifier;
import ln.ui_node.control.chooser.node.NodeTreeView;
import ln.ui_node.control.selection.TreePath;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A visual for choosing a node of one tree.
 */
public abstract class NodeChooser<T> extends NodeChooserBase<T> {

	private final NodeChooserVisualModel<T> model;
	private final NodeTreeView<T> view;

	protected NodeChooser(@NotNull Identifier identifier, @NotNull NodeChooserVisualModel<T> model) {
		// The start path is the model's default value, read before the view exists.
		super(identifier, model.getDefaultValue());
		this.model = model;
		this.view = new NodeTreeView<>(model, propChosenValue(), model.getGraphicAccess()::getIcon);
		add(view);
	}

	@NotNull
	public final NodeChooserVisualModel<T> getModel() {
		return model;
	}

	@Nullable
	@Override
	public TreePath<T> toTreePath(@NotNull T element) {
		// The result is null where the view finds no path for the element.
		return view.toTreePath(element);
	}
}
