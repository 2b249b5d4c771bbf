package com.calnolio.sarah.client.view;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.context.ExplorerContext;
import com.calnolio.sarah.client.sections.AbstractTreeDataNodeExplorerViewModel;
import com.calnolio.sarah.shared.datamodel.DataModel;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;

import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The tree view model of an explorer section over a tree data model: follows the model while
 * the section is shown.
 */
public class ExplorerTreeViewModel extends AbstractTreeDataNodeExplorerViewModel implements DataModelListener {

	@NotNull
	private final DataModel dataModel;
	private boolean listening;

	public ExplorerTreeViewModel(@NotNull DataModel dataModel, @Nullable ExplorerContext explorerContext) {
		super(rootOf(dataModel), explorerContext);
		this.dataModel = dataModel;
	}

	@NotNull
	private static TreeDataNode rootOf(DataModel dataModel) {
		if (!(dataModel instanceof TreeDataModel)) {
			throw new IllegalArgumentException("no tree data model: " + dataModel);
		}
		return ((TreeDataModel) dataModel).getRoot();
	}

	@NotNull
	public DataModel getDataModel() {
		return dataModel;
	}

	@Nullable
	public ExplorerContext getExplorerContext() {
		return getContext();
	}

	@Override
	public void activate() {
		super.activate();
		if (!listening) {
			listening = true;
			dataModel.addDataModelListener(this);
			dataModelChanged(null);
		}
	}

	@Override
	public void deactivate() {
		super.deactivate();
		if (listening && !isActivated()) {
			listening = false;
			dataModel.removeDataModelListener(this);
		}
	}

	/** Only the nodes of its own tree get sorted children, not nodes a wrapper puts above its root. */
	@Override
	public boolean sortChildren(Object parent) {
		return parent == getRoot() || getParent(parent) != null;
	}

	/**
	 * Shows the model's current tree. A node the server tells changed (e.g. an import closed, here or by another client)
	 * shows the chosen node's panel anew, unless it is being edited: of the changes told at once only the last is told.
	 */
	@Override
	public void dataModelChanged(@Nullable DataModelEvent event) {
		TreeDataNode root = rootOf(dataModel);
		if (root != getRoot()) {
			setRoot(root);
		} else {
			fireTreeTableTotalReset();
		}
		if (event != null && event.getActionType() == TreeDataModel.NODE_CHANGED && getContext() instanceof DetailPanelContext
				&& !((DetailPanelContext<?>) getContext()).getDetailPanel().getPanelStateController().isEditing()) {
			DetailPanelContext<?> context = (DetailPanelContext<?>) getContext();
			// once the call whose answer told it is done (e.g. Bearbeiten's lock, which then edits)
			SwingUtilities.invokeLater(() -> {
				if (!context.getDetailPanel().getPanelStateController().isEditing()) {
					context.refreshDetailPanel();
				}
			});
		}
	}
}
