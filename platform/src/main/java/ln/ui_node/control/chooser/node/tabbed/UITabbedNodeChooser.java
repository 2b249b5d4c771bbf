package ln.ui_node.control.chooser.node.tabbed;

import java.util.ArrayList;
import java.util.List;

import javax.swing.JTabbedPane;

import ln.base_binding.object.SimpleObjectProperty;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.ui_node.UINode;
import ln.ui_node.control.chooser.node.NamedNodeChooserModel;
import ln.ui_node.control.chooser.node.NodeTreeView;
import ln.ui_node.control.selection.TreePath;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A UI node for choosing a node from one of several trees, one tab each; all tabs share one chosen
 * value.
 */
public class UITabbedNodeChooser<T> extends UINode {

	private final List<NamedNodeChooserModel<T>> models;
	private final SimpleObjectProperty<TreePath<T>> chosenValue = new SimpleObjectProperty<>(null);
	private final List<NodeTreeView<T>> views = new ArrayList<>();

	public UITabbedNodeChooser(@NotNull List<NamedNodeChooserModel<T>> models) {
		this.models = new ArrayList<>(models);
		JTabbedPane tabs = new JTabbedPane();
		for (NamedNodeChooserModel<T> named : this.models) {
			NodeTreeView<T> view = new NodeTreeView<>(named.getModel(), chosenValue, null);
			views.add(view);
			tabs.addTab(DisplayDataFormatContextManager.toDisplayString(named.getName()), view);
		}
		add(tabs);
	}

	@NotNull
	public List<NamedNodeChooserModel<T>> getModels() {
		return models;
	}

	/** The chosen path; null for none. */
	@NotNull
	public SimpleObjectProperty<TreePath<T>> propChosenValue() {
		return chosenValue;
	}

	/** The path to the element in the first tab that holds it; null where none does. */
	@Nullable
	public TreePath<T> toTreePath(@NotNull T element) {
		for (NodeTreeView<T> view : views) {
			TreePath<T> path = view.toTreePath(element);
			if (path != null) {
				return path;
			}
		}
		return null;
	}
}
