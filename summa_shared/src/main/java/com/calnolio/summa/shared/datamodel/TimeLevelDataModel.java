/*
 * Keeps a tree of nodes and offers lookups limited to its time-level nodes. One lazily filtered
 * iterator over the whole tree drives listing, the membership test, picking any time level and
 * finding the first planning one. Lookups by object ID or URI path go to the parent tree model,
 * and the result is cast to a time level.
 */
package com.calnolio.summa.shared.datamodel;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ln.base_data.uri.URIPath;
import ln.base_util.IteratorUtil;

import org.jetbrains.annotations.Nullable;

public final class TimeLevelDataModel extends TreeDataModel {


    public TimeLevelDataModel(DataModelGeneratorParameter dataModelGeneratorParameter, TreeDataNode rootElement) {
        super(dataModelGeneratorParameter, rootElement);
    }

    /**
     * Walks the full tree lazily and yields only TimeLevelTreeDataNode instances. Each caller
     * below takes a fresh iterator, so each call is a complete traversal in the tree iterator's
     * order.
     */
    public Iterator<TreeDataNode> getTimeLevelIterator() {
        Iterator<TreeDataNode> iterator = IteratorUtil.getTreeIterator(this);
        return new IteratorUtil.FilterIterator<TreeDataNode>(iterator) {
            @Override
            public boolean accept(TreeDataNode pElement) {
                return pElement instanceof TimeLevelTreeDataNode;
            }
        };
    }

    public List<TimeLevelTreeDataNode> getAllTimeLevelTDNList() {
        List<TimeLevelTreeDataNode> result = new ArrayList<>();
        Iterator<TreeDataNode> iterator = getTimeLevelIterator();
        while (iterator.hasNext()) {
            TimeLevelTreeDataNode tlTDN = (TimeLevelTreeDataNode) iterator.next();
            result.add(tlTDN);
        }
        return result;
    }

    /**
     * Matches by object ID, not by identity, so another instance with the same ID counts as
     * contained. A null argument returns false when the tree has no time levels and throws
     * otherwise.
     */
    public boolean contains(TimeLevelTreeDataNode timeLevel) {
        Iterator<TreeDataNode> iterator = getTimeLevelIterator();
        while (iterator.hasNext()) {
            TreeDataNode nextTDN = iterator.next();
            if (nextTDN.getObjectID() == timeLevel.getObjectID()) {
                return true;
            }
        }
        return false;
    }

    /**
     * Throws ClassCastException if the node with this ID is not a time level; a null result passes
     * through the cast unchanged.
     */
    public TimeLevelTreeDataNode getTimeLevelForObjectID(long tlOID) {
        return (TimeLevelTreeDataNode) getTreeDataNodeForOID(tlOID);
    }

    public TimeLevelTreeDataNode getTimeLevelForURIPath(URIPath tlURIPath) {
        return (TimeLevelTreeDataNode) getTreeDataNodeForURIPath(tlURIPath);
    }

    /**
     * Gives the first time level in traversal order, or null when the tree holds none.
     */
    public TimeLevelTreeDataNode getAnAvailableTimeLevel() {
        Iterator<TreeDataNode> iterator = getTimeLevelIterator();
        if (!iterator.hasNext()) {
            return null;
        }
        return (TimeLevelTreeDataNode) iterator.next();
    }

    /**
     * Returns the first time level in this data model that represents a planning time level or {@code null} if there is none.
     * @return the first planning time level found in this data model, or {@code null} if this model does not contain any planning time level
     */
    @Nullable
    public TimeLevelTreeDataNode getFirstPlanningTimeLevel() {
        Iterator<TreeDataNode> timeLevels = getTimeLevelIterator();
        while(timeLevels.hasNext()) {
            TreeDataNode treeDataNode = timeLevels.next();
            if (treeDataNode instanceof TimeLevelTreeDataNode) {
                TimeLevelTreeDataNode timeLevelTDN = (TimeLevelTreeDataNode) treeDataNode;
                // The first time level that is not an actual time level is treated as the planning
                // one.
                if(!timeLevelTDN.isActualTimeLevel()) {
                    return timeLevelTDN;
                }
            }
        }
        return null;
    }
}
