/*
 * Groups the categories of one dimension under a display name and a type string, and answers
 * questions across all of them: how many entries lack a target, whether any entries exist, and
 * where a given source sits. New categories are created on demand and appended in order.
 * Assignments go to the default category unless a category name is given. Iteration and search
 * follow category order, so the first category holding a source wins.
 */
package com.calnolio.summa.shared.container.assignmentTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_util.IteratorUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DimensionContainer implements Serializable, Iterable<AssignmentEntry>{

    public static final Data FIELD_DIMENSION_CONTAINER_NAME = UIText.DE("Felder");
    public static final Data REPORT_UNIT_DIMENSION_CONTAINER_NAME = UIText.DE("Berichtseinheiten");
    @NotNull
    private final Data name;
    private final String dimensionType;
    private final List<CategoryContainer> categoryContainers = new ArrayList<>();

    /**
     * Creates a DimensionContainer with an empty default category.
     */
    public DimensionContainer(String dimensionType, @NotNull Data name) {
        // Arrays.asList gives a fixed-size list, but the other constructor copies it into this
        // class's own ArrayList, so categories can still be added later.
        this(dimensionType, name, Arrays.asList(new CategoryContainer(CategoryContainer.DEFAULT_CATEGORY_NAME)));
    }

    public DimensionContainer(String dimensionType, @NotNull Data name, List<CategoryContainer> categoryContainers) {
        this.name = name;
        this.dimensionType = dimensionType;
        // The list is copied, so the caller's list is not kept.
        this.categoryContainers.addAll(categoryContainers);
    }

    @Override
    public Iterator<AssignmentEntry> iterator() {
        return this.getAllAssignmentEntries();
    }

    @NotNull
    public Data getName() {
        return name;
    }

    public String getDimensionType() {
        return this.dimensionType;
    }

    /**
     * Sums the null-target entries of every category.
     */
    public int countNotAssigned() {
        int count = 0;
        for (CategoryContainer categoryContainer : categoryContainers) {
            count += categoryContainer.getUnassignedEntryCount();
        }
        return count;
    }

    public List<CategoryContainer> getCategoryContainers() {
        return this.categoryContainers;
    }

    /**
     * Category names are compared with exact string equality; an unknown name is appended as a
     * new, empty category.
     */
    public CategoryContainer getOrCreateCategoryContainer(String categoryName) {
        for (CategoryContainer categoryContainer : categoryContainers) {
            if (categoryContainer.getName().equals(categoryName)) {
                return categoryContainer;
            }
        }
        CategoryContainer newCategoryContainer = new CategoryContainer(categoryName);
        categoryContainers.add(newCategoryContainer);
        return newCategoryContainer;
    }

    public AssignmentEntry addOrUpdateAssignment(AssignmentEntry assignment, boolean copyTarget) {
        // Falls back to the default category, which the short constructor creates up front.
        return addOrUpdateAssignment(CategoryContainer.DEFAULT_CATEGORY_NAME, assignment, copyTarget);
    }

    public AssignmentEntry addOrUpdateAssignment(String categoryName, AssignmentEntry assignment, boolean copyTarget) {
        return getOrCreateCategoryContainer(categoryName).addOrUpdateAssignmentEntry(assignment, copyTarget);
    }

    @NotNull
    public Data getTabName() {
        // Only adds a count when it is positive; for example, a name of Felder with three
        // unassigned entries yields "Felder (3)", while zero returns the name itself. The count is
        // computed twice, once for the test and once for the label.
        return countNotAssigned() > 0 ? UIText.textGlobal("%1 (%2)")
                .param("%1", name).param("%2", countNotAssigned())
                .build()
                : name;
    }

    public boolean isEmpty() {
        // Returns true when there are no categories at all, or when every category has zero
        // entries.
        for (CategoryContainer categoryContainer : categoryContainers) {
            if (categoryContainer.getAllAssignmentCount() > 0) {
                return false;
            }
        }
        return true;
    }

    /**
     * Looks for an assignment for the given source in all categories and returns the first occurrence.
     */
    @Nullable
    public AssignmentEntry findAssignment(String source) {
        // Checks categories in list order, so if the same source appears in several categories,
        // the earliest category's entry is returned.
        for (CategoryContainer categoryContainer : categoryContainers) {
            AssignmentEntry assignment = categoryContainer.getAssignment(source);
            if (assignment != null) {
                return assignment;
            }
        }
        return null;
    }

    public Iterator<AssignmentEntry> getAllAssignmentEntries() {
        // Combines each category's iterator, added in category order, into one iterator.
        IteratorUtil.MultipleIterator<AssignmentEntry> multipleIterator = new IteratorUtil.MultipleIterator<>();
        for (CategoryContainer categoryContainer : categoryContainers) {
            multipleIterator.addIterator(categoryContainer.getAllAssignmentsIterator());
        }
        return multipleIterator;
    }

    public Iterator<AssignmentEntry> getAllAssignmentEntriesWithTarget() {
        // Same as getAllAssignmentEntries, but each category contributes only its entries with a
        // target.
        IteratorUtil.MultipleIterator<AssignmentEntry> multipleIterator = new IteratorUtil.MultipleIterator<>();
        for (CategoryContainer categoryContainer : categoryContainers) {
            multipleIterator.addIterator(categoryContainer.getAssignmentsWithTargetIterator());
        }
        return multipleIterator;
    }

    public Iterator<AssignmentEntry> getAllAssignmentEntriesWithoutTarget() {
        // Same as getAllAssignmentEntries, but each category contributes only its entries without
        // a target.
        IteratorUtil.MultipleIterator<AssignmentEntry> multipleIterator = new IteratorUtil.MultipleIterator<>();
        for (CategoryContainer categoryContainer : categoryContainers) {
            multipleIterator.addIterator(categoryContainer.getAssignmentsWithoutTargetIterator());
        }
        return multipleIterator;
    }

    public AssignmentEntry removeAssignmentEntry(String source) {
        // Removes only the first occurrence in category order and returns null when no category
        // holds the source.
        for (CategoryContainer categoryContainer : categoryContainers) {
            AssignmentEntry entry = categoryContainer.removeAssignment(source);
            if (entry != null) {
                return entry;
            }
        }
        return null;
    }

    /**
     * Copies each category, and its entries through createClone, while keeping the same name and
     * type objects.
     */
    DimensionContainer copy() {
        List<CategoryContainer> copies = new ArrayList<>();
        for (CategoryContainer categoryContainer : categoryContainers) {
            copies.add(categoryContainer.copy());
        }
        return new DimensionContainer(dimensionType, name, copies);
    }
}
