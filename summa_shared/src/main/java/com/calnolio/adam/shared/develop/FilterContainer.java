package com.calnolio.adam.shared.develop;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;

import java.io.Serializable;

/**
 * FilterContainer delegate {@link SimpleCategories} to a (maybe null) filter member.
 *
 */
public class FilterContainer implements Serializable {

    /** delegate*/
    private SimpleCategories category;
    /** possible delegate as a member of the category. could be null*/
    private IdentifiableView categoryMember;

    public FilterContainer(SimpleCategories category, IdentifiableView categoryMember) {
        this.category = category;
        this.categoryMember = categoryMember;
    }

    /**
     * Same as passing a null member to the two-argument constructor.
     */
    public FilterContainer(SimpleCategories category) {
        this.category = category;
        this.categoryMember = null;
    }


    /**
     * No check ties the member to the category, so setting one does not reset the other.
     */
    public void setCategory(SimpleCategories category) {
        this.category = category;
    }

    public void setCategoryMember(IdentifiableView categoryMember) {
        this.categoryMember = categoryMember;
    }

    public SimpleCategories getCategory() {
        return category;
    }

    public IdentifiableView getCategoryMember() {
        return categoryMember;
    }

    /**
     * check if this FilterContainer is just empty, i.e. has no category.
     */
    public boolean isEmpty(){
        // Only the category counts: a container with a member but no category is still empty.
        return category == null;
    }
}
