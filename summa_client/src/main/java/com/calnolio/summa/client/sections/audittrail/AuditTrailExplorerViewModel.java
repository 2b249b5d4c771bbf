/*
 * Tree model for the audit trail explorer, showing the nodes of a TreeDataModel chosen by the
 * journal time level in the view configuration. While the section is selected it listens to time
 * level changes and to the data model; sectionDeselected removes both listeners again.
 * refreshModel asks DataModelAccess for the model of the current time level and, when it differs
 * from the held one, moves the listener to it, resets the root and fires navigation. There is a
 * single column whose item is the node itself, no column labels, and edits are refused.
 */
package com.calnolio.summa.client.sections.audittrail;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.context.EDSContext;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.sections.AbstractTreeDataNodeExplorerViewModel;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.datamodel.TreeDataModelEvent;
import com.calnolio.sarah.shared.misc.ObjectDataModelGeneratorParameter;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.communication.datamodel.AuditTrailDataModelGenerator;

import java.beans.PropertyChangeListener;

public class AuditTrailExplorerViewModel extends AbstractTreeDataNodeExplorerViewModel {

	private final ClarkAppFrameViewConfig viewConfig;
	private final EDSContext edsContext;
	/**
	 * Not final because refreshModel replaces it when the journal time level leads to another
	 * model.
	 */
	private TreeDataModel dataModel;

	public AuditTrailExplorerViewModel(TreeDataModel dataModel, EDSContext edsContext, ClarkAppFrameViewConfig viewConfig) {
		super(dataModel.getRoot(), edsContext);
		this.viewConfig = viewConfig;
		this.edsContext = edsContext;
		this.dataModel = dataModel;
	}

	@Override
	public void sectionSelected() {
		viewConfig.getPropertyChangeFacade().addPropertyChangeListener("journalTimeLevel",
		        journalTimeLevelListener);
		DataModelAccess.addDataModelListener(dataModel, dataModelListener);
		refreshModel(); // make sure the data model is up to date in case it has changed while the explorer was deactivated
	}

	@Override
	public void sectionDeselected() {
		viewConfig.getPropertyChangeFacade().removePropertyChangeListener("journalTimeLevel",
		        journalTimeLevelListener);
		// Must mirror sectionSelected; a listener left registered would keep receiving events
		// while the section is not selected.
		DataModelAccess.removeDataModelListener(dataModel, dataModelListener);
	}

	protected boolean setDataItem(Object takenFromNode, int index, Object value) {
		// Returning false refuses every edit.
		return false;
	}

	@Override
	public Object getParent(Object node) {
	    if (node instanceof TreeDataNode) {
	        return ((TreeDataNode) node).getParent();
	    } else {
	        // Anything that is not a TreeDataNode is rejected, with its class name as the message.
	        throw new ClassCastException(node.getClass().getName());
	    }
	}

	@Override
	public Object getChild(Object node, int index) {
	    return ((TreeDataNode) node).getChild(index);
	}

	@Override
	public int getChildCount(Object node) {
		return ((TreeDataNode) node).getChildCount();
	}

	@Override
	public int getIndexOfChild(Object parent, Object child) {
		if (parent != null && child != null) {
			return ((TreeDataNode) parent).getIndexOfChild((TreeDataNode) child);
		} else {
			// A null parent or child gives -1 without asking the tree.
			return -1;
		}
	}

	public boolean isLeaf(Object node) {
		// Leaves follow from the child count, so a node without children counts as a leaf.
		return getChildCount(node) == 0;
	}

	@Override
	public int getColumnCount() {
		return 1;
	}

	@Override
	public int getColumnLabelRowCount() {
		return 0;
	}

	@Override
	public Object getColumnLabel(int column, int row) {
		throw new UnsupportedOperationException("no labels in this section!");
	}

	@Override
	public Object getDataItem(Object node, int column) {
	    if (column == 0) {
	        // Column 0 returns the node itself, not a value taken from it; any other column
	        // throws.
	        return node;
	    } else {
			throw new UnsupportedOperationException("no table in this section!");
	    }
	}

	private void refreshModel() {
		IdentifiableView node = viewConfig.getJournalTimeLevel();
		TreeDataModel newDataModel = (TreeDataModel)DataModelAccess.get(AuditTrailDataModelGenerator.class, new ObjectDataModelGeneratorParameter(AuditTrailDataModelGenerator.class, node.getObjectID()));
		// An equal model ends the method at once, before the reset at the end, so no event is
		// fired.
		if (newDataModel.equals(dataModel)) {
			return;
		} else {
			// The listener moves from the old model to the new one, so events of the replaced
			// model no longer reach this view.
			DataModelAccess.removeDataModelListener(dataModel, dataModelListener);
			dataModel = newDataModel;
			// Both modelRoot and the root set through setRoot take the new model's root.
			modelRoot = dataModel.getRoot();
			setRoot(modelRoot);
			DataModelAccess.addDataModelListener(dataModel, dataModelListener);
			edsContext.getDefaultExplorerDetailSection().getExplorer().requestFocus();
			// Navigation fires after focus moves to the explorer, once the new root is in place.
			edsContext.getDefaultExplorerDetailSection().getNavigationController().fireNavigationPerformed();
		}
		fireTreeTableTotalReset();
	}

	private PropertyChangeListener journalTimeLevelListener = evt -> {
		refreshModel();
	};

	@SuppressWarnings("ConstantConditions")
	private DataModelListener dataModelListener = evt -> {
		assert evt instanceof TreeDataModelEvent;
		TreeDataModelEvent treeModelEvent = (TreeDataModelEvent) evt;
		// Action type 13 only refreshes the table data; every other event resets the whole tree
		// table.
		if (treeModelEvent.getActionType() == 13) {
			fireTableDataChanged();
		} else {
			fireTreeTableTotalReset();
		}
	};
}
