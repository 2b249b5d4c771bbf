/*
 * Wraps a view node as one row of a multi-dimensional tree, linked to its parent, and resolves the
 * object for each dimension by looking at the node's own view node, then its additional dimension
 * objects, then its ancestors. Display data, symbol, row format and ordering all come from the
 * view node. A persistent id is built from the object ids of the identifiable dimension objects
 * found along that chain and cached on first use.
 */
package com.calnolio.summa.client.sections.position.multidim;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.excel.export.ShowValuesStateProvider;
import com.calnolio.lisa.widgets.treetable.FormatableNode;
import com.calnolio.summa.shared.SummaKeys.Constants.Dimension;
import com.calnolio.summa.shared.datamodel.DimNode;
import com.calnolio.summa.shared.datamodel.DimObject;
import com.calnolio.summa.shared.datamodel.IdentifiableViewDimNode;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;
import com.calnolio.summa.shared.positionelement.ReferencePositionWrapper;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import ln.base_data.Data;
import ln.base_data.Translatable;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

public class MultiDimNode<T extends MultiDimNode> implements FormatableNode, Translatable, Comparable<T>,
        ShowValuesStateProvider {

    private static final String SEPARATOR = "#";
    
    private final MultiDimNode parent;
    
    private final DimNode viewNode;
    /**
     * Created by the first setAdditionalDimension; null means the node has no additional
     * dimensions.
     */
    private Map<Dimension, DimObject> additionalDimensions;

    private String persistentId;

    // set only for nodes within a reference position structure
    private TreeDataNode referenceParent;

    /**
     * findReferencePosition reads this node's parent and view node, so both fields are assigned
     * before it runs.
     */
    protected MultiDimNode(MultiDimNode parent, DimNode viewNode) {
        this.parent = parent;
        this.viewNode = viewNode;
        // The nearest node, starting with this one, whose view node is a reference position
        // wrapper supplies its wrapped position; null when there is none on the path to the root.
        this.referenceParent = findReferencePosition(this);
    }

    public TreeDataNode getReferenceParent() {
        return referenceParent;
    }

    public MultiDimNode getParent() {
        return parent;
    }
    
    public DimNode getViewNode() {
        return viewNode;
    }
    
    /**
     * Returns null when neither this node nor any ancestor holds the dimension.
     */
    public DimObject getDimensionNode(Dimension dimension) {
        DimObject obj = findDimensionObject(dimension);
        if (obj != null) {
            return obj;
        }
        if (parent == null) {
            return null;
        }
        return parent.getDimensionNode(dimension);
    }
    
    public boolean isSpecified(Dimension dimension) {
        DimObject obj = findDimensionObject(dimension);
        if (obj != null) {
            return true;
        }
        return parent != null ? parent.isSpecified(dimension) : false;
    }
    
    @Override
    public int getRowFormatID() {
        return viewNode.getRowFormatID();
    }
    
    @NotNull
    @Override
    public Symbol getSymbol() {
        return viewNode.getSymbol();
    }
    
    @NotNull
    @Override
    public Data toData() {
        return viewNode.toData();
    }

    @NotNull
    public Data toData(@NotNull DataFormatContext formatContext) {
        return viewNode.toData(formatContext);
    }
    
    @Override
    public String toString() {
        return DisplayDataFormatContextManager.toDisplayString((Supplier<Data>) this::toData);
    }
    
    @Override
    public int compareTo(@NotNull T o) {
        return viewNode.compareTo(o.getViewNode());
    }
    
    /**
     * True only for position view nodes set not to show values while expanded; any other view node
     * type gives false.
     */
    public boolean omitValuesWhileExpanded() {
        return getViewNode() instanceof PositionTreeDataNode
                && !((PositionTreeDataNode) getViewNode()).isShowValuesWhileExpanded();
    }
    
    /**
     * Keyed by the object's dimension, so a second object of the same dimension replaces the
     * first; a view node of that dimension still wins in lookups.
     */
    public void setAdditionalDimension(DimObject obj) {
        if (additionalDimensions == null) {
            additionalDimensions = new HashMap<Dimension, DimObject>();
        }
        additionalDimensions.put(obj.getDimension(), obj);
    }
    
    public void removeAdditionalDimension(Dimension dimension) {
        if (additionalDimensions != null) {
            additionalDimensions.remove(dimension);
        }
    }
    
    /**
     * The id is cached on the first call; with assertions enabled every call rebuilds it to check
     * that it has not changed since.
     */
    public String toPersistent() {
        if (persistentId == null) {
            persistentId = buildPersistentId();
        }
        assert persistentId.equals(buildPersistentId()) : "snh: MultiDimNodes persistent changed";
        assert !persistentId.equals("") : "snh: MultiDimNode '" + this + "' has no MultiDimOID";
        return persistentId;
    }
    
    private static TreeDataNode findReferencePosition(MultiDimNode modelNode) {
        MultiDimNode current = modelNode;
        while (current != null) {
            if (current.getViewNode() instanceof ReferencePositionWrapper) {
                return ((ReferencePositionWrapper) current.getViewNode()).getWrappedPosition();
            }
            current = current.getParent();
        }
        return null;
    }
    
    private DimObject findDimensionObject(Dimension dimension) {
        // The view node takes precedence over an additional object of the same dimension.
        if (viewNode.getDimension() == dimension) {
            return viewNode;
        }
        if (additionalDimensions != null) {
            return additionalDimensions.get(dimension);
        }
        return null;
    }
    
    /**
     * Walks dimensions in declaration order and keeps only those whose resolved object is
     * identifiable, so the order of ids is fixed; object ids 35 and 36 become "z" and "10" and
     * join as "z#10".
     */
    private String buildPersistentId() {
        List<String> oids = new ArrayList<>();
        for (Dimension d : Dimension.values()) {
            if (isSpecified(d)) {
                final DimObject dimNode = getDimensionNode(d);
                if (dimNode instanceof IdentifiableViewDimNode) {
                    // object ids are written in base 36
                    oids.add(Long.toString(((IdentifiableViewDimNode) dimNode).getIdentifiableView().getObjectID(),
                            36));
                }
            }
        }
        StringBuilder sb = new StringBuilder();
        // The separator goes only between ids, never after the last one.
        for (Iterator<String> it = oids.iterator(); it.hasNext();) {
            String next = it.next();
            sb.append(next);
            if (it.hasNext()) {
                sb.append(SEPARATOR);
            }
        }
        return sb.toString();
    }
    
}
