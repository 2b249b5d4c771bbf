package com.calnolio.summa.client.sections.position.multidim;

import com.calnolio.summa.shared.SummaKeys.Constants.Dimension;

import java.util.Iterator;
import java.util.Map;

import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

/**
 * Defines support for a multi-dimensional node system.
 */
public interface MultiDimNodeSupport {
    
    void addListener(MultiDimNodeSupport.Listener listener);
    void removeListener(MultiDimNodeSupport.Listener listener);
    
    /** Call this method before this node support is accessed. */
    void activate();
    /** Call this method after this node support has been accessed. */
    void deactivate();
    
    /**
     * Top of the node tree. Children are reached through getChild and getChildCount.
     */
    MultiDimNode getRoot();
    
    MultiDimNode getChild(MultiDimNode parent, int index);
    int getChildCount(MultiDimNode parent);
    
    boolean sortChildren(MultiDimNode parent);
    
    /**
     * Takes Object rather than MultiDimNode, so implementations must handle the type of the
     * argument themselves.
     */
    boolean isHideNodeIfZero(Object node);

    /**
     * Entries pair a node with the dimension its children were switched to.
     */
    Iterator<Map.Entry<MultiDimNode, Dimension>> getAllChangedChildrenDimensions();

    Dimension getChildrenDimension(MultiDimNode parent);

    /**
     * Determines whether the children dimension of this node has been changed.
     * @param node: The node to check.
     * @return {@code true}, if the children dimension of the node has been changed, {@code false}, otherwise.
     */
    boolean hasChangedChildrenDimension(MultiDimNode node);

    /**
     * Get the {@link Symbol} of the drill-down dimension of the node.
     * @param node: The node to get the icon for.
     * @return the icon of the drill-down dimension or {@link Symbol#NIL} if not found
     */
    @NotNull
    Symbol getDrillDownDimensionSymbol(MultiDimNode node);

    void clearChangedChildrenDimensions();

    void setChildrenDimension(MultiDimNode selectedNode, Dimension dimension, boolean clearPreviousDrillDowns,
            boolean addWithoutRemovingReferenceDimension);
    
    /**
     * AbstractMultiDimNodeSupport sends these through fireStructureChanged and fireDataChanged, in
     * registration order.
     */
    interface Listener {
        
        void structureChanged();
        
        void dataChanged();
    }
}
