package com.calnolio.adam.client.sections.project;

import com.calnolio.adam.shared.ExpenseCategoryDataContainer;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.context.ExplorerContext;
import com.calnolio.lisa.applicationframe.section.explorer.AbstractExplorerViewModel;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.sarah.shared.datamodel.ListDataModel;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;

/**
 * DESCRIPTION <br>
 * This viewmodel is responsible for getting the data of expense categories 
 * and for providing it to the treetable containing the relevant data.
 *
 */

public class ExpenseCategoryTreeViewModel extends AbstractExplorerViewModel {

	/**
	 * A single static root is shared by every instance. The == checks below rely on this exact
	 * object.
	 */
	public static final TreeDataNode rootNode;
    static {
        rootNode = new TreeDataNode((NameData) UIName.DE("Alle Kategorien"), null);
        rootNode.setSymbol(Symbol.FOLDER_ROOT_16);
        rootNode.setRowFormatID(Resources.FORMAT_FOLDER_ROOT);
    }
    
    private ListDataModel dataModel;
    
    /**
     * items holds the root's visible children in data-model order and is rebuilt by refreshItems.
     * excluded holds categories that are hidden unless show-all is on.
     */
    private List items = new ArrayList();
    private List excluded = new ArrayList();
    private boolean showAll = false;
    private boolean canShowDeactivated = false;

    /**
     * Any data-model change rebuilds the visible items and resets the whole table.
     */
    private DataModelListener dataModelListener = new DataModelListener() {
        public void dataModelChanged(DataModelEvent evt) {
            refreshItems();
            fireTreeTableTotalReset();
        }
    };
    
    public ExpenseCategoryTreeViewModel(ExplorerContext explorerContext, ListDataModel dataModel) {
        super(rootNode, explorerContext);
        this.dataModel = dataModel;
        refreshItems();
    }
    
    /**
     * registers dataModelListener for expense categories
     */
    public void sectionSelected() {
        // Changes reach this model only while it is registered, between sectionSelected and
        // sectionDeselected.
        DataModelAccess.addDataModelListener(dataModel, dataModelListener);
        fireTreeTableTotalReset();
    }
    
    /**
     * unregisters dataModelListener for expense categories
     */
    public void sectionDeselected() {
        DataModelAccess.removeDataModelListener(dataModel, dataModelListener);
    }
    
    @Override
    public Object getParent(Object node) {
        // The tree is flat: every node other than the root has the root as its parent.
        if (node == rootNode)
            return null;
        return rootNode;
    }
        
    @Override
    public Object getChild(Object node, int childIndex) {
        if (node == rootNode) {
            // Formatting is written onto the shared container on every call. Gray marks excluded
            // or inactive items, which only show up in show-all mode.
            ExpenseCategoryDataContainer data = (ExpenseCategoryDataContainer) items.get(childIndex);
            if (excluded.contains(data) || !data.isActivated()) {
                
                data.setRowFormatID(Resources.FORMAT_CONTENT_GRAY);
                data.setSymbol(Symbol.BULLET_GREY_16);
                
                return data;
            }
            if(data.isDefaultCategory()) {
                data.setSymbol(Symbol.BULLET_GREEN_16);
            } else {
                data.setSymbol(Symbol.BULLET_BLUE_16);
            }
            // Clears any gray format left on the container from an earlier call.
            data.setRowFormatID(-1);
            return data;
        }

        return null;
    }

    @Override
    public int getChildCount(Object node) {
        if (node == rootNode) {
            return items.size();
        }
        return 0;
    }

    @Override
    public int getIndexOfChild(Object parent, Object child) {
        if (parent == rootNode) {
            return items.indexOf(child);
        }

        // Only the root has children, so asking about any other parent throws.
        throw new RuntimeException();
    }
    
    public boolean isLeaf(Object node) {
        return node != rootNode;
    }

    public Object getDataItem(Object node, int col) {

        // There is a single column, and it shows the node itself. Any other column throws.
        if (col == 0) {
            return node;
        }
        throw new RuntimeException();
    }
    
    protected boolean setDataItem(Object node, int col, Object value) {
        throw new UnsupportedOperationException();
    }

    @Override
    public int getColumnCount() {
        return 1;
    }

    public int getColumnLabelRowCount() {
        return 0;
    }

    public Object getColumnLabel(int row, int column) {
        throw new UnsupportedOperationException();
    }

    /**
     * Keeps the caller's list, not a copy. Unlike setShowAll, it fires no table reset.
     */
    public void showNot(List excluded) {
        this.excluded = excluded;
        refreshItems();
    }

    public void setShowAll(boolean showAll) {
        this.showAll = showAll;
        refreshItems();
        fireTreeTableTotalReset();
    }

    /**
     * Set whether the explorer shows the categories that are inactive.
     */
    public void setCanShowDeactivated(boolean canShowDeactivated) {
        this.canShowDeactivated = canShowDeactivated;
        refreshItems();
        fireTreeTableTotalReset();
    }
    
    /**
     * Refresh the list of items that are shown in the explorer. Depending on the option
     * showAll all items from the underlying data model will be shown, otherwise
     * only the relevant items are shown. The option canShowDeactivated further limits
     * the list of items by excluding items in an inactive state.
     */
    private void refreshItems() {
        items.clear();
        // Example: 5 categories, 1 of them inactive and another 1 excluded. Show-all with
        // deactivated shows 5, show-all alone shows 4, and the default mode shows 3.
        if(showAll) {
            if(canShowDeactivated) {
                items.addAll(dataModel.getList());
            } else {
                // iterate over items and add only the ones that are not inactive
                for(int i=0; i<dataModel.size(); i++) {
                    ExpenseCategoryDataContainer data = (ExpenseCategoryDataContainer) dataModel.get(i);
                    if(data.isActivated()) {
                        items.add(data);
                    }
                }
            }
        } else {
            // iterate over items and add only the ones that are not inactive and not excluded
            for(int i=0; i<dataModel.size(); i++) {
                ExpenseCategoryDataContainer data = (ExpenseCategoryDataContainer) dataModel.get(i);
                // Exclusion is checked with equals on the containers.
                if(!excluded.contains(data) && data.isActivated()) {
                    items.add(data);
                }
            }
        }
    }       
}
