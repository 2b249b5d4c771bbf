/*
 * UI node wrapping one NodeTreeView, without icons, over the model. The chosen-path property
 * starts at the model's default value and is shared with the view, which keeps the selection and
 * the property in step.
 */
package ln.ui_node.control.chooser.node;

import ln.base_binding.object.SimpleObjectProperty;
import ln.ui_node.UINode;
import ln.ui_node.control.selection.TreePath;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A UI node for choosing a node of a tree.
 */
public class UINodeChooser<T> extends UINode {

	private final NodeChooserModel<T> model;
	private final SimpleObjectProperty<TreePath<T>> chosenValue;
	private final NodeTreeView<T> view;

	public UINodeChooser(@NotNull NodeChooserModel<T> model) {
		this.model = model;
		this.chosenValue = new SimpleObjectProperty<>(model.getDefaultValue());
		this.view = new NodeTreeView<>(model, chosenValue, null);
		add(view);
	}

	@NotNull
	public NodeChooserModel<T> getModel() {
		return model;
	}

	/** The chosen path; null for none. */
	@NotNull
	public SimpleObjectProperty<TreePath<T>> propChosenValue() {
		return chosenValue;
	}

	@Nullable
	public TreePath<T> toTreePath(@NotNull T element) {
		// Delegates to the view, which searches from the current root.
		return view.toTreePath(element);
	}
}
