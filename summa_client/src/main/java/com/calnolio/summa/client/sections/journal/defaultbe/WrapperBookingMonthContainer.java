package com.calnolio.summa.client.sections.journal.defaultbe;

import com.calnolio.lisa.time.Month;
import com.calnolio.summa.shared.container.businessevent.defaultbusinessevent.BookingMonthContainer;

import org.jetbrains.annotations.Nullable;

/**
 * It's a simple wrapper for the booking month container.
 * 
 */
public final class WrapperBookingMonthContainer
{

    private Month month;
    
    @Nullable
    private String comment;
    
    /**
     * Stays null when the public constructor is used, because only the container constructor sets
     * it.
     */
    private String group;
    
    /**
     * -1 marks a wrapper that was not built from a BookingMonthContainer.
     */
    private int index = -1;

    /**
     * Creates wrapper for the booking month container.
     * 
     * @param month the month
     * @param comment the comment.
     */
    public WrapperBookingMonthContainer( Month month, @Nullable String comment )
    {
        this.month = month;
        this.comment = comment;
    }
    
    /**
     * Creates wrapper for the booking month container.
     * 
     * @param monthContainer the month container
     * @param index the index
     */
    WrapperBookingMonthContainer( BookingMonthContainer monthContainer, int index )
    {
        // Position of the source container, returned by getIndex.
        this.index = index;
        // Values are read once here. The setters change only this wrapper, not the container.
        this.comment = monthContainer.getComment();
        this.month = monthContainer.getMonth();
        this.group = monthContainer.getGroup();
    }

    /**
     * Gets month.
     * 
     * @return the month
     */
    public Month getMonth()
    {
        return month;
    }

    /**
     * Sets month.
     * 
     * @param month the month
     */
    public void setMonth( Month month )
    {
        this.month = month;
    }

    /**
     * Gets comment.
     * 
     * @return the comment
     */
    @Nullable
    public String getComment()
    {
        return comment;
    }

    /**
     * Sets comment.
     * 
     * @param comment the comment
     */
    public void setComment( @Nullable String comment )
    {
        this.comment = comment;
    }

    /**
     * Gets group.
     * 
     * @return the group
     */
    @Nullable
    public String getGroup()
    {
        return group;
    }

    /**
     * Sets group.
     * 
     * @param group the group
     */
    public void setGroup( @Nullable String group )
    {
        this.group = group;
    }
    
    /**
     * Gets the original index
     *
     * @return booking month container index
     */    
    int getIndex()
    {
        return index;
    }
    
}
