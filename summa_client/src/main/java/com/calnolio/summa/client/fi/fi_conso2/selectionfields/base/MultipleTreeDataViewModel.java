/*
 * Presents several tree data models as one tree table by placing each model's start node as a
 * child of one shared synthetic root. The navigation methods answer questions about the synthetic
 * root from the nodes list and pass everything else to the TreeDataNode itself. While activated,
 * the view listens to every added model and turns their change events into either a data-changed
 * or a total-reset notification. The models and nodes lists stay aligned by index, because
 * addTreeDataModel appends to both.
 */
package com.calnolio.summa.client.fi.fi_conso2.selectionfields.base;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.datamodel.TreeDataModelEvent;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.text.Name;
import ln.base_data.uri.URIPath;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A tree table view model showing several tree data models below a common artificial root node, used for selection
 * fields of consolidatable elements.
 */
public class MultipleTreeDataViewModel extends AbstractLNTreeTableViewModel
        implements DataModelListener {

    /**
     * Static, so every instance shares this same root node object.
     */
    private static final TreeDataNode rootNode =
            new TreeDataNode(-1L, Name.valueOf("ConsolidatableElementRootNode"), "", URIPath.NIL);
    private final List<TreeDataNode> nodes = new ArrayList<>();
    private final List<TreeDataModel> models = new ArrayList<>();

    public MultipleTreeDataViewModel() {
        super(rootNode);
    }

    @Override
    public void activate() {
        super.activate();
        // The view is reset first; then a listener is registered on each model added so far.
        fireTreeTableTotalReset();
        for (TreeDataModel model : models) {
            DataModelAccess.addDataModelListener(model, this);
        }
    }

    @Override
    public void deactivate() {
        super.deactivate();
        for (TreeDataModel model : models) {
            DataModelAccess.removeDataModelListener(model, this);
        }
    }

    @Override
    public Object getParent(Object node) {
        if (Util.equals(rootNode, node)) {
            return null;
        }
        // A start node counts as a top-level child here, so its parent is the synthetic root even
        // when it has a parent inside its own model.
        if (nodes.contains(node)) {
            return rootNode;
        }
        // Every object other than the synthetic root must be a TreeDataNode, or this cast fails.
        return ((TreeDataNode) node).getParent();
    }

    @Override
    public Object getChild(Object parent, int index) {
        if (Util.equals(rootNode, parent)) {
            // The index follows the order in which the models were added.
            return nodes.get(index);
        }
        return ((TreeDataNode) parent).getChild(index);
    }

    @Override
    public int getChildCount(Object parent) {
        if (Util.equals(rootNode, parent)) {
            return nodes.size();
        }
        return ((TreeDataNode) parent).getChildCount();
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        if (Util.equals(rootNode, parent)) {
            return nodes.indexOf(child);
        }
        return ((TreeDataNode) parent).getIndexOfChild((TreeDataNode) child);
    }

    public boolean isLeaf(Object node) {
        if (Util.equals(rootNode, node)) {
            return false;
        }
        return ((TreeDataNode) node).getChildCount() == 0;
    }

    @Override
    public Object getDataItem(final Object node, final int columnIndex) {
        // The node itself is the value of the single column.
        return node;
    }

    public int getColumnCount() {
        return 1;
    }

    public int getColumnLabelRowCount() {
        return 0;
    }

    public Object getColumnLabel(final int row, final int columnIndex) {
        return null;
    }

    protected boolean setDataItem(final Object node, final int columnIndex,
        final Object dataItem) {
        throw new UnsupportedOperationException("not supported: 'setDataItem'");
    }

    public void addTreeDataModel(@NotNull TreeDataModel model, @Nullable TreeDataNode node) {
        models.add(model);
        // A null node means the model's whole tree is shown from its root. A model added after
        // activate gets no listener until the next activation.
        nodes.add(node != null ? node : model.getRoot());
    }

    @Override
    public void dataModelChanged(DataModelEvent e) {
        // Action type 0 triggers a full reset whatever the event class; only for other types is
        // the event expected to be a TreeDataModelEvent.
        if (e.getActionType() == 0) {
            fireTreeTableTotalReset();
            return;
        }

        assert e instanceof TreeDataModelEvent;

        // Action type 13 refreshes data without rebuilding the tree; every other type triggers a
        // full reset.
        if (e.getActionType() == 13) {
            fireTreeTableDataChanged();
        } else {
            fireTreeTableTotalReset();
        }
    }

}
