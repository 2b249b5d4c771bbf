/*
 * Serves a DataModel as a one-column tree table whose cells are the nodes themselves and cannot be
 * edited. Children are read from the TreeDataNode objects on every call, and getRoot asks the
 * model each time, so a replaced root shows after the next reset. From the first activate to the
 * matching deactivate it listens to the model and answers any change with a full reset.
 */
package com.calnolio.sarah.client.view;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.sarah.shared.datamodel.DataModel;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;

import org.jetbrains.annotations.NotNull;

/**
 * Shows a tree data model in a tree table, one column with the nodes. While active it follows
 * the changes of the model.
 */
public class TreeViewModel extends AbstractLNTreeTableViewModel implements DataModelListener {

	@NotNull
	private final DataModel dataModel;

	public TreeViewModel(@NotNull DataModel dataModel) {
		// A model that is no tree model gives the superclass a null root, and getRoot then returns
		// that null.
		super(dataModel instanceof TreeDataModel ? ((TreeDataModel) dataModel).getRoot() : null);
		this.dataModel = dataModel;
	}

	@NotNull
	public DataModel getDataModel() {
		return dataModel;
	}

	/** The current root of the model (it may change with the model). */
	@Override
	public Object getRoot() {
		return dataModel instanceof TreeDataModel ? ((TreeDataModel) dataModel).getRoot() : super.getRoot();
	}

	@Override
	public Object getChild(Object parent, int index) {
		// Casts without a check: a parent that is no TreeDataNode reports 0 children, so an index
		// within the count never reaches it.
		return ((TreeDataNode) parent).getChild(index);
	}

	@Override
	public int getChildCount(Object parent) {
		return parent instanceof TreeDataNode ? ((TreeDataNode) parent).getChildCount() : 0;
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		return parent instanceof TreeDataNode && child instanceof TreeDataNode ? ((TreeDataNode) parent).getIndexOfChild((TreeDataNode) child) : -1;
	}

	@Override
	public Object getParent(Object node) {
		// The shown root reports no parent even if its node has one, so paths end at the root.
		return node instanceof TreeDataNode && node != getRoot() ? ((TreeDataNode) node).getParent() : null;
	}

	@Override
	public Object getDataItem(Object node, int column) {
		return node;
	}

	@Override
	protected boolean setDataItem(Object node, int column, Object value) {
		return false;
	}

	@Override
	public void activate() {
		// Checked before super.activate, so the listener is added only when the model is not yet
		// active.
		if (!isActivated()) {
			dataModel.addDataModelListener(this);
		}
		super.activate();
	}

	@Override
	public void deactivate() {
		super.deactivate();
		// Checked after super.deactivate, so the listener is removed only once the model is no
		// longer active.
		if (!isActivated()) {
			dataModel.removeDataModelListener(this);
		}
	}

	@Override
	public void dataModelChanged(DataModelEvent event) {
		// Whatever the event says, the whole tree is rebuilt.
		fireTreeTableTotalReset();
	}
}
