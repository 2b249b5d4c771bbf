/*
 * Top level of an assignment table: an ordered list of dimensions, each holding categories, which
 * in turn hold entries keyed by source. Dimensions are found by display-string equality, and a
 * missing dimension is created on demand. createClone copies the structure down to the individual
 * entries.
 */
package com.calnolio.summa.shared.container.assignmentTable;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;

public class AssignmentTableContainer implements Serializable {

    /**
     * Owns its own list; the constructor copies the given entries into it, so later changes to the
     * caller's list are not seen here.
     */
    private final List<DimensionContainer> dimensionContainers = new ArrayList<>();

    public AssignmentTableContainer(List<DimensionContainer> dimensionContainerList) {
        this.dimensionContainers.addAll(dimensionContainerList);
    }

    public List<DimensionContainer> getDimensionContainerList() {
        return dimensionContainers;
    }

    /**
     * The match uses only the display string, never dimenstionType, so an existing dimension with
     * an equal name but a different type is returned unchanged. When nothing matches, a new
     * dimension is appended at the end.
     */
    public DimensionContainer getOrCreateDimensionContainer(String dimenstionType, @NotNull Data dimensionDisplayString) {
        for (DimensionContainer dimensionContainer : dimensionContainers) {
            if (DisplayDataFormatContextManager.equalDisplayStrings(dimensionContainer.getName(), dimensionDisplayString)) {
                return dimensionContainer;
            }
        }
        DimensionContainer dimension = new DimensionContainer(dimenstionType, dimensionDisplayString);
        dimensionContainers.add(dimension);
        return dimension;
    }

    /**
     * Each dimension is copied through DimensionContainer.copy, which also copies categories and
     * clones entries, so changing targets in the clone leaves this table untouched.
     */
    public AssignmentTableContainer createClone(){
        List<DimensionContainer> newList = new ArrayList<>();

        for (DimensionContainer dimensionContainer : dimensionContainers) {
            newList.add(dimensionContainer.copy());
        }

        return new AssignmentTableContainer(newList);
    }

    /**
     * The dimension and the category are created when missing, but the entry itself is only
     * updated if its source already exists in that category; otherwise nothing changes and the
     * boolean result is dropped.
     */
    public void updateAssignment(String dimensionName, @NotNull Data dimensionDisplayString, String categoryName, AssignmentEntry assignmentEntry, Object target) {

        DimensionContainer dimension = getOrCreateDimensionContainer(dimensionName, dimensionDisplayString);
        dimension.getOrCreateCategoryContainer(categoryName).updateAssignmentEntryIfAvailable(assignmentEntry, target);
    }
}
