/*
 * A chooser panel holding a tabbed pane that starts without tabs and with no chosen path.
 * setModels replaces every tab, making one tree view per named model. All views get the same
 * chosen-value property, so a choice made in any tab becomes the chooser's single chosen path.
 * toTreePath asks the views in tab order and returns the first path found.
 */
package ln.ui_visual.control.chooser.nodechooser;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import javax.swing.JTabbedPane;

import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Identifier;
import ln.ui_node.control.chooser.node.NodeTreeView;
import ln.ui_node.control.selection.TreePath;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A visual for choosing a node from one of several trees, one tab each; all tabs share one chosen
 * value.
 */
public abstract class TabbedNodeChooser<T> extends NodeChooserBase<T> {

	private final JTabbedPane tabs = new JTabbedPane();
	/**
	 * Kept in the same order as the tabs; setModels clears and refills both lists together.
	 */
	private final List<NodeTreeView<T>> views = new ArrayList<>();
	/**
	 * getModels returns this list, which is unmodifiable, and it is empty until setModels is
	 * called.
	 */
	private List<NamedNodeChooserVisualModel> models = Collections.emptyList();

	protected TabbedNodeChooser(@NotNull Identifier identifier) {
		super(identifier, null);
		add(tabs);
	}

	@NotNull
	public final List<NamedNodeChooserVisualModel> getModels() {
		return models;
	}

	/** Shows one tab per model, in the given order. */
	@SuppressWarnings("unchecked")
	public final void setModels(@NotNull List<NamedNodeChooserVisualModel> models) {
		// A copy is stored, so later changes to the caller's list do not alter the tabs shown.
		this.models = Collections.unmodifiableList(new ArrayList<>(models));
		tabs.removeAll();
		views.clear();
		for (NamedNodeChooserVisualModel named : this.models) {
			// The cast is unchecked, so every model given must hold nodes of type T.
			NodeChooserVisualModel<T> model = (NodeChooserVisualModel<T>) named.getModel();
			NodeTreeView<T> view = new NodeTreeView<>(model, propChosenValue(), model.getGraphicAccess()::getIcon);
			views.add(view);
			// The tab title is formatted once, when the models are set.
			tabs.addTab(DisplayDataFormatContextManager.toDisplayString(named.getName()), view);
		}
	}

	@Nullable
	@Override
	public TreePath<T> toTreePath(@NotNull T element) {
		// An element held by several trees gets its path from the earliest tab.
		for (NodeTreeView<T> view : views) {
			TreePath<T> path = view.toTreePath(element);
			if (path != null) {
				return path;
			}
		}
		// Null when no tree holds the element, and also before any models are set.
		return null;
	}
}
