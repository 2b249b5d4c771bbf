/*
 * Exposes the journal's consolidatable-element path as a selection model. The path lives in the
 * app-frame view config as a TreeDataNode array, and the selection is the last node of that array.
 * Setting a TreeDataNode maps it through the injected mapper to a full tree path and stores that
 * path back in the view config. Null or any other object resets the path to just the
 * accounting-area root. Between activate and deactivate it listens for the "journalConsolidatable"
 * property and passes each change on as a selection event carrying the old and new last nodes.
 */
package com.calnolio.summa.client.sections.journal;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.selection.AbstractSelectionModel;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldTreePath;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.function.Function;

class JournalConsolidatablePathSelectionModel extends  AbstractSelectionModel implements PropertyChangeListener{
    private final ClarkAppFrameViewConfig appFrameViewConfig;

    /**
     * Turns a selected node into its tree path; it must be set through setNodePathMapper before
     * setSelection receives a TreeDataNode, and the assert checks this only when assertions are
     * enabled.
     */
    private Function<TreeDataNode, TreeSelectionFieldTreePath> nodePathMapper;

    JournalConsolidatablePathSelectionModel(ClarkAppFrameViewConfig appFrameViewConfig){
        this.appFrameViewConfig = appFrameViewConfig;
    }

    @Override
    public void activate() {
        appFrameViewConfig.getPropertyChangeFacade().addPropertyChangeListener("journalConsolidatable", this);
    }

    @Override
    public void deactivate() {
        appFrameViewConfig.getPropertyChangeFacade().removePropertyChangeListener("journalConsolidatable", this);
    }

    @Override
    public Object getSelection() {
        return getLastNode(appFrameViewConfig.getJournalConsolidatablePath());
    }

    @Override
    public void setSelection(Object selection) {
        final TreeDataNode[] newTreeValue;
        if(selection != null && selection instanceof TreeDataNode){
            assert nodePathMapper != null;
            // The path arrives as Object elements, so each one is cast into a fresh TreeDataNode
            // array of the same length; for a node two levels below the root this yields three
            // entries, with the root first.
            Object[] treePath = nodePathMapper.apply((TreeDataNode) selection).getTreePath().getPath();
            newTreeValue = new TreeDataNode[treePath.length];
            for(int i = 0; i < treePath.length; i++){
                newTreeValue[i] = (TreeDataNode) treePath[i];
            }
        }
        else {
            newTreeValue = new TreeDataNode[]{DimensionAccess.getInstance().getAccountingAreaDataModel().getRoot()};
        }
        appFrameViewConfig.setJournalConsolidatablePath(newTreeValue);
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        fireSelectionModelEvent(this,
                getLastNode((TreeDataNode[]) evt.getOldValue()),
                getLastNode((TreeDataNode[]) evt.getNewValue()));
    }

    void setNodePathMapper(Function<TreeDataNode, TreeSelectionFieldTreePath> nodePathMapper) {
        this.nodePathMapper = nodePathMapper;
    }

    /**
     * Returns the array's last entry, which is the selected node; a null path, as in a property
     * event without an old value, gives null.
     */
    private TreeDataNode getLastNode(TreeDataNode[] path){
        if(path == null){
            return null;
        }
        else{
            return path[path.length - 1];
        }
    }
}
