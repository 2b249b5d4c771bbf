package com.calnolio.summa.database.model.statistic;

import com.calnolio.summa.database.model.financial.ValueHolder;

import java.util.Collections;
import java.util.HashSet;
import java.util.Set;

/**
 * A record for collecting information about data tree positions for processing the displayed data for ValueHolders
 * affected by a StatisticReference.
 */
class ReferenceAssignment
{
    private ValueHolder holder;
    /**
     * Null for records from createReferenceAssignment; only root records hold a Boolean.
     */
    private Boolean assignPositive; //a null value indicates a non-assignable parent
    private boolean nonAssign = false;
    private int positiveCount;
    private int negativeCount;
    private Set<ReferenceAssignment> children;
    
    /**
     * Creates a new record for a ValueHolder.
     * @param valueHolder value holder this record is associated to
     * @return new reference assignment instance
     */
    public static ReferenceAssignment createReferenceAssignment(ValueHolder valueHolder)
    {
        return new ReferenceAssignment(valueHolder);
    }
    
    /**
     * Creates a new record for a ValueHolder assigned to the statistic directly.
     * @param valueHolder value holder this record is associated to
     * @param assignPositive positive value to assign the value holder to the root position in the reference group
     * @return new reference assignment instance
     */
    public static ReferenceAssignment createRootReferenceAssignment(ValueHolder valueHolder, boolean assignPositive)
    {
        return new ReferenceAssignment(valueHolder, Boolean.valueOf(assignPositive));
    }
    
    private ReferenceAssignment(ValueHolder valueHolder)
    {
        this(valueHolder, null);
    }
    
    private ReferenceAssignment(ValueHolder valueHolder, Boolean assignPositive)
    {
        this.holder = valueHolder;
        this.assignPositive = assignPositive;
        // Both counters start at zero, so a new record reports isAssigned() false.
        positiveCount = 0;
        negativeCount = 0;
    }
    
    /**
     * @return true if this record is marked as not assignable
     */
    public boolean isNonAssign()
    {
        return nonAssign;
    }
    
    /**
     * @param nonAssign mark this record as not assignable
     */
    public void setNonAssign(boolean nonAssign)
    {
        this.nonAssign = nonAssign;
    }

    /**
     * Only records created by {@link #createRootReferenceAssignment(ValueHolder, boolean)} have a value; for other
     * records this method must not be called. The return value determines that this value holder is assigned to the
     * root position in the reference group in a positive way, otherwise negative.
     * @return <i>true</i> to assign to the holder in a positive way.
     */
    public boolean isAssignPositive()
    {
        // Unboxing throws NullPointerException for non-root records, whose value is null.
        return assignPositive.booleanValue();
    }
    
    /**
     * @return number of total positive assignments to this position
     */
    public int getPositiveAssignmentCount()
    {
        return positiveCount;
    }
    
    /**
     * @return number of total negative assignments to this position
     */
    public int getNegativeAssignmentCount()
    {
        return negativeCount;
    }
    /**
     * Information if any assignments where collected for this data node.
     * @return true if any assignments where collected for this data node.
     */
    public boolean isAssigned()
    {
        // Positive and negative counts do not cancel: one positive plus one negative assignment
        // still gives true.
        return positiveCount != 0 || negativeCount != 0;
    }
    
    /**
     * @return value holder this item is associated to
     */
    ValueHolder getHolder()
    {
        return holder;
    }
    
    /**
     * Adds a new assignment for this position. Positive and negative assignments are counted separately.
     * @param isPositive assignment adds to the result of the position
     */
    public void addAssignment(boolean isPositive)
    {
        if (isPositive)
        {
            positiveCount++;
        }
        else
        {
            negativeCount++;
        }
    }
    
    /**
     * Adds a new subtree record assigned to this position.
     * @param subtreeAssignment subtree assignment record
     */
    public void addChild(ReferenceAssignment subtreeAssignment)
    {
        // Created lazily; null means addChild was never called.
        if (children == null)
        {
            children = new HashSet<ReferenceAssignment>();
        }
        // ReferenceAssignment does not override equals, so children are distinct by identity;
        // adding the same record twice keeps one entry.
        children.add(subtreeAssignment);
    }
    
    /**
     * @return true if this record has any subtrees
     */
    public boolean hasAssignedChildren()
    {
        // True once addChild has been called at least once.
        return children != null;
    }
    
    /**
     * @return all assigned subtrees, an empty set if there are none.
     */
    public Set<ReferenceAssignment> getChildren()
    {
        if (children == null)
        {
            // The empty set is immutable, and the non-empty case returns the live internal set, so
            // callers must not modify the result.
            return Collections.emptySet();
        }
        return children;
    }
}
