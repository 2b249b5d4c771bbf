/*
 * Presents the period models as a two-level tree: the root folder has the list entries as its
 * children, and every other node has none. Activation registers the model as a listener on the
 * list, and any list change resets the whole tree table. Deactivation unregisters it once the base
 * class no longer reports the model as activated.
 */
package com.calnolio.sarah.client.period;

import com.calnolio.identifiable.shared.datamodel.FolderTreeDataNode;
import com.calnolio.lisa.applicationframe.context.ExplorerContext;
import com.calnolio.lisa.applicationframe.section.explorer.AbstractExplorerViewModel;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.sarah.shared.datamodel.ListDataModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The explorer view of the accounting years (period models): a root folder with the entries of
 * the list model as its children, in the list's order. While active it follows the list.
 */
public class DeviantYearViewModel extends AbstractExplorerViewModel implements DataModelListener {

	@NotNull
	private final ListDataModel<?> periodModels;
	private boolean listening;

	public DeviantYearViewModel(@NotNull ListDataModel<?> periodModels, @NotNull FolderTreeDataNode root, @Nullable ExplorerContext context) {
		super(root, context);
		this.periodModels = periodModels;
	}

	@NotNull
	public ListDataModel<?> getPeriodModels() {
		return periodModels;
	}

	/**
	 * Only the root has children; index i maps to list entry i, so the tree keeps the list's
	 * order.
	 */
	@Override
	public Object getChild(Object parent, int index) {
		return parent == getRoot() ? periodModels.get(index) : null;
	}

	@Override
	public int getChildCount(Object parent) {
		return parent == getRoot() ? periodModels.size() : 0;
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		return parent == getRoot() ? periodModels.indexOf(child) : -1;
	}

	@Override
	public Object getParent(Object node) {
		// The root and objects outside the list have no parent.
		return node != getRoot() && periodModels.contains(node) ? getRoot() : null;
	}

	@Override
	public Object getDataItem(Object node, int column) {
		// Every column yields the node itself.
		return node;
	}

	@Override
	protected boolean setDataItem(Object node, int column, Object value) {
		// No cell edit is accepted through the tree table.
		return false;
	}

	@Override
	public void activate() {
		super.activate();
		// The flag keeps a repeated activate from registering the listener twice. The reset shows
		// changes made to the list while the model was not listening.
		if (!listening) {
			listening = true;
			periodModels.addDataModelListener(this);
			fireTreeTableTotalReset();
		}
	}

	@Override
	public void deactivate() {
		super.deactivate();
		// Checked after super.deactivate, so the listener stays registered while the base class
		// still reports the model as activated.
		if (listening && !isActivated()) {
			listening = false;
			periodModels.removeDataModelListener(this);
		}
	}

	@Override
	public void dataModelChanged(DataModelEvent event) {
		// Any kind of change signals a total reset of the tree table rather than an update of
		// single rows.
		fireTreeTableTotalReset();
	}
}
