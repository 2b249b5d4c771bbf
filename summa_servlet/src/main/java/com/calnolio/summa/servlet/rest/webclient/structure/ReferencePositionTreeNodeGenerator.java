/*
 * Turns a reference position into a position-styled tree node marked with the reference flag. It
 * also prepares the row dimension provider so that drilling continues into the referenced items.
 * canHandle accepts any ReferencePosition, and the row setup casts through toReferencePosition.
 */
package com.calnolio.summa.servlet.rest.webclient.structure;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.summa.database.model.financial.reference.ReferencePosition;
import com.calnolio.summa.servlet.rest.webclient.container.TreeNode;
import com.calnolio.summa.servlet.rest.webclient.container.TreeNodeFlag;
import com.calnolio.summa.servlet.rest.webclient.container.TreeNodeStyle;
import com.calnolio.summa.servlet.rest.webclient.drilldown.DrillDownDimension;

import org.jetbrains.annotations.NotNull;

public class ReferencePositionTreeNodeGenerator implements TreeNodeGenerator{

    @Override
    @NotNull
    public TreeNode createTreeNode(@NotNull Identifiable treeNodeContent, @NotNull RowDimensionProvider rowDimensionProvider) {

        TreeNode result= TreeNodeGenerator.createDefaultTreeNode(treeNodeContent, rowDimensionProvider, TreeNodeStyle.position);
        result.addFlag(TreeNodeFlag.reference);
        return result;
    }

    @Override
    public void configureRowDimensionProvider(@NotNull RowDimensionProvider rowDimensionProvider, @NotNull Identifiable treeNodeContent) {
        ReferencePosition referencePosition=toReferencePosition(treeNodeContent);
        // The reference position is stored twice. As parent reference position, it lets child
        // lookups check whether drill down is enabled; as value holder, it is the element whose
        // referenced children are listed.
        rowDimensionProvider.setParentReferencePosition(referencePosition);
        rowDimensionProvider.setValueHolder(referencePosition);
    }

    @Override
    @NotNull
    public DrillDownDimension getInitialDrillDownDimension(@NotNull Identifiable treeNodeContent, @NotNull RowDimensionProvider rowDimensionProvider) {
        // Both arguments are ignored: a reference row always expands into items.
        return DrillDownDimension.items;
    }

    @Override
    public boolean canHandle(@NotNull Identifiable treeNodeContent) {
        return treeNodeContent instanceof ReferencePosition;
    }

    @NotNull
    private static ReferencePosition toReferencePosition(@NotNull Identifiable identifiable) {
        assert identifiable instanceof ReferencePosition : "Used wrong TreeNodeGenerator for class " + identifiable.getClass();
        return (ReferencePosition) identifiable;
    }
}
