/*
 * Turns a valuation level into a tree node styled as an adjustment level, stores it as the row's
 * adjustment level in the row dimension provider, and picks the next dimension to drill into.
 * canHandle accepts any ValuationLevel. The other row setup casts through toValuationLevel, so it
 * relies on canHandle having matched first.
 */
package com.calnolio.summa.servlet.rest.webclient.structure;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.servlet.rest.webclient.container.TreeNode;
import com.calnolio.summa.servlet.rest.webclient.container.TreeNodeStyle;
import com.calnolio.summa.servlet.rest.webclient.drilldown.DrillDownDimension;

import org.jetbrains.annotations.NotNull;

public class AdjustmentLevelTreeNodeGenerator implements TreeNodeGenerator {

    @Override
    @NotNull
    public TreeNode createTreeNode(@NotNull Identifiable treeNodeContent,@NotNull RowDimensionProvider rowDimensionProvider) {
        return TreeNodeGenerator.createDefaultTreeNode(treeNodeContent, rowDimensionProvider, TreeNodeStyle.adjustmentlevel);
    }

    @Override
    public void configureRowDimensionProvider(@NotNull RowDimensionProvider rowDimensionProvider,
                                              @NotNull Identifiable treeNodeContent) {
        rowDimensionProvider.setAdjustmentLevel(toValuationLevel(treeNodeContent));
    }

    @Override
    @NotNull
    public DrillDownDimension getInitialDrillDownDimension(@NotNull Identifiable treeNodeContent,
                                                           @NotNull RowDimensionProvider rowDimensionProvider) {
        // On a row that is already an account row, drilling continues by reporting unit. In every
        // other row the adjustment level expands into items.
        if (RowDimensionChecks.isAccountRow(rowDimensionProvider)) {
            return DrillDownDimension.reportingunit;
        }
        return DrillDownDimension.items;
    }

    @Override
    public boolean canHandle(@NotNull Identifiable treeNodeContent) {
        return treeNodeContent instanceof ValuationLevel;
    }

    @NotNull
    private static ValuationLevel toValuationLevel(@NotNull Identifiable identifiable) {
        // With assertions disabled, a wrong type surfaces as a ClassCastException from the cast.
        assert identifiable instanceof ValuationLevel : "Used wrong TreeNodeGenerator for class " + identifiable.getClass();
        return (ValuationLevel) identifiable;
    }

}
