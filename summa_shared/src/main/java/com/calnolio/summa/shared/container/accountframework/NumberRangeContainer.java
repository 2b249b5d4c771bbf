/*
 * Builds a tree of number ranges, each with a name, a first range index and an optional assigned
 * position. setParent links child and parent both ways, and on attach addChild sets the parent's
 * first range index to -1. The child also takes the parent's assigned-container flag and receives
 * the parent's visible position through assignPositionRecursive. getAssignedPosition hides the
 * stored position unless the container is an assigned container. PositionPropertiesContainer is a
 * separate tree of start index, end index and name, linked the same way but without these side
 * effects.
 */
package com.calnolio.summa.shared.container.accountframework;

import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;
import java.util.function.Supplier;

import ln.base_data.Data;
import ln.base_data.Translatable;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.NameData;
import ln.base_locale.BaseLocaleManager;
import ln.base_util.EqualsAndHashCodeUtil;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

/**
 * Represents a number range and its assigned position. The position is only returned
 * if this is an assigned container.
 *
 * Number ranges may have children. A range that gets children loses its own first range index,
 * and the assigned position of a parent is passed on to its children.
 * A range whose parent has an assigned position can not get assigned directly - {@link #setAssignedPosition(PositionTreeDataNode)}.
 */

public final class NumberRangeContainer implements Serializable, Translatable {

    private NameData name;
    /**
     * Set to -1 by addChild when the first child arrives and not restored when all children are
     * removed.
     */
    private long firstRangeIndex;

    /**
     * Kept even for non-assigned containers; only getAssignedPosition hides it.
     */
    private PositionTreeDataNode assignedPosition;

    private List<NumberRangeContainer> children;
    private NumberRangeContainer parent;

    /**
     * Overwritten by the parent's flag whenever setParent attaches this container.
     */
    private boolean assignedContainer;

    private boolean markedAsCut;

    public NumberRangeContainer(@NotNull NameData name, long firstRangeIndex, boolean assignedContainer) {
        super();
        this.name = name;
        this.firstRangeIndex = firstRangeIndex;
        this.assignedContainer = assignedContainer;
    }

    @Override
    public String toString() {
        return DisplayDataFormatContextManager.toDisplayString((Supplier<Data>) this::toData);
    }

    @NotNull
    public Data toData() {
        return toData(BaseLocaleManager.getDataFormatContext());
    }

    @NotNull
    public Data toData(@NotNull DataFormatContext context) {
        return getName();
    }

    @NotNull
    public NameData getName() {
        return name;
    }

    /**
     * Returns true only when the name actually changed.
     */
    public boolean setName(@NotNull NameData name) {
        if (EqualsAndHashCodeUtil.equals(this.name, name)) {
            return false;
        }
        this.name = name;
        return true;
    }

    public long getFirstRangeIndex() {
        return firstRangeIndex;
    }

    public boolean setFirstRangeIndex(long firstRangeIndex) {
        if (this.firstRangeIndex == firstRangeIndex) return false;
        this.firstRangeIndex = firstRangeIndex;
        return true;
    }

    public PositionTreeDataNode getAssignedPosition() {
        // Returns null for a non-assigned container even when a position is stored.
        if (isAssignedContainer())
            return assignedPosition;
        else
            return null;
    }

    /**
     * The assigned position of the parent is always prioritized.
     * @param assignedPosition the position to assign to this range and its children
     * @return true if an assigned position has changed
     */
    public boolean setAssignedPosition(PositionTreeDataNode assignedPosition) {
        // Refused (returns false) while the parent stores a position; the parent's field is read
        // directly, so a stored position blocks this even when the parent is not an assigned
        // container.
        if ((parent == null || parent.assignedPosition == null) && assignPositionRecursive(assignedPosition)) {
            return true;
        }
        return false;
    }

    private boolean assignPositionRecursive(PositionTreeDataNode assignedPosition) {
        // Compares the visible position, so for a non-assigned container assigning null stops
        // here, and the children are not visited.
        if (Util.equals(getAssignedPosition(), assignedPosition)) return false;
        boolean hasChanged = false;
        for (int i = 0; i < getChildCount(); i++) {
            // The recursive call comes before the OR so that every child is visited; with
            // hasChanged first, short-circuiting would skip the rest once one child changed.
            hasChanged = getChild(i).assignPositionRecursive(assignedPosition) || hasChanged;
        }
        // If only the children changed, the result still reports the change.
        if (Util.equals(this.assignedPosition, assignedPosition)) return hasChanged;
        this.assignedPosition = assignedPosition;
        return true;
    }

    public NumberRangeContainer getParent() {
        return parent;
    }

    public void setParent(NumberRangeContainer parent) {
        // Detaching from the old parent comes first; passing null only detaches.
        if (this.parent != null) {
            this.parent.removeChild(this);
        }
        this.parent = parent;
        if (this.parent != null) {
            this.parent.addChild(this);
            setAssignedContainer(parent.isAssignedContainer());
            // If the parent has no visible position, the child keeps its own; the change result is
            // not used here.
            if (parent.getAssignedPosition() != null){
                this.assignPositionRecursive(parent.getAssignedPosition());
            }
        }
    }

    public int getChildCount() {
        // The children list is created lazily, so null counts as zero children.
        return children == null ? 0 : children.size();
    }

    public NumberRangeContainer getChild(int index) {
        // On a leaf the list is null, so any index throws NullPointerException.
        return children.get(index);
    }

    public boolean isAssignedContainer(){
        return assignedContainer;
    }

    public void sortChildrenBy(List<NumberRangeContainer> sortedChildren) {
        // Replaces the order only; the parent links of the passed containers are not updated, and
        // a leaf throws because its list is null.
        children.clear();
        children.addAll(sortedChildren);
    }

    /**
     * @return A copy of this {@link NumberRangeContainer} with same {@code assignedContainer}, {@link #name}, {@code firstRangeIndex},
     * assigned {@link #assignedPosition} and copies of its children
     */
    public NumberRangeContainer createCopy() {
        NumberRangeContainer copy = new NumberRangeContainer(getName(), getFirstRangeIndex(), isAssignedContainer());
        // For a non-assigned source the getter gives null, so the copy starts without a position.
        copy.assignPositionRecursive(getAssignedPosition());
        for (int i = 0; i < getChildCount(); i++) {
            // Attaching each copied child sets the copy's first range index to -1 and pushes the
            // copy's visible position into that subtree.
            getChild(i).createCopy().setParent(copy);
        }
        return copy;
    }

    public boolean isMarkedAsCut() {
        return markedAsCut;
    }

    public void setMarkedAsCut(boolean markedAsCut) {
        this.markedAsCut = markedAsCut;
    }

    private void removeChild(NumberRangeContainer container) {
        // NumberRangeContainer does not override equals, so the exact instance is removed.
        children.remove(container);
        if (children.isEmpty()) {
            // Going back to null keeps getChildCount at zero and lets addChild create a fresh list
            // later.
            children = null;
        }
    }

    private void addChild(NumberRangeContainer container) {
        if (children == null) {
            children = new ArrayList<>();
        }
        // A range with children has no own first range index; see the overview.
        firstRangeIndex = -1;
        children.add(container);
    }

    private void setAssignedContainer(boolean assignedContainer) {
        this.assignedContainer = assignedContainer;
    }

     /* ----------------------------------------------------------
                          INNER CLASSES
   ---------------------------------------------------------- */

    public static class PositionPropertiesContainer implements Serializable {

        /**
         * Start and end index of the position's range, fixed at construction.
         */
        private final long startIndex;
        private final long endIndex;

        private final Data name;

        /**
         * Created lazily by addChild and reset to null when the last child is removed.
         */
        private List<PositionPropertiesContainer> children;
        private PositionPropertiesContainer parent;

        public PositionPropertiesContainer(long startIndex, long endIndex, @NotNull Data name){
            super();
            this.startIndex = startIndex;
            this.endIndex = endIndex;
            this.name = name;
        }


        public long getStartIndex() {
            return startIndex;
         }

        public long getEndIndex() {
            return endIndex;
        }

        @NotNull
        public Data getName() {
            return name;
        }

        public PositionPropertiesContainer getParent() {
            return parent;
        }

        public int getChildCount() {
            if (children == null)
                return 0;
            return children.size();
        }

        public PositionPropertiesContainer getChild(int index) {
            return children.get(index);
        }

        public void setParent(PositionPropertiesContainer parent) {
            // Same linking rules as the outer setParent, without index, flag or position changes.
            if (this.parent != null) {
                this.parent.removeChild(this);
            }
            this.parent = parent;
            if (this.parent != null) {
                this.parent.addChild(this);
            }

        }

        private void addChild(PositionPropertiesContainer container){
            if (children == null) {
                children = new ArrayList<>();
            }
            children.add(container);
        }

        private void removeChild(PositionPropertiesContainer container) {
            children.remove(container);
            if (children.isEmpty()) {
                children = null;
            }
        }
    }
}
