/*
 * Turns a legal entity partner into a partner-styled tree node, stores it as the row's partner,
 * and decides which dimension the row expands into next. canHandle accepts any LegalEntityPartner.
 * configureRowDimensionProvider casts through toLegalEntityPartner and so relies on that check.
 */
package com.calnolio.summa.servlet.rest.webclient.structure;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.servlet.rest.webclient.container.TreeNode;
import com.calnolio.summa.servlet.rest.webclient.container.TreeNodeStyle;
import com.calnolio.summa.servlet.rest.webclient.drilldown.DrillDownDimension;

import org.jetbrains.annotations.NotNull;

public class PartnerTreeNodeGenerator implements TreeNodeGenerator {

    @Override
    @NotNull
    public TreeNode createTreeNode(@NotNull Identifiable treeNodeContent, @NotNull RowDimensionProvider rowDimensionProvider) {
        return TreeNodeGenerator.createDefaultTreeNode(treeNodeContent, rowDimensionProvider, TreeNodeStyle.partner);
    }

    @Override
    public void configureRowDimensionProvider(@NotNull RowDimensionProvider rowDimensionProvider, @NotNull Identifiable treeNodeContent) {
        rowDimensionProvider.setPartner(toLegalEntityPartner(treeNodeContent));
    }

    @Override
    @NotNull
    public DrillDownDimension getInitialDrillDownDimension(@NotNull Identifiable treeNodeContent, @NotNull RowDimensionProvider rowDimensionProvider) {
        // The checks run in order. A partner group keeps drilling by partner even on a position
        // row; otherwise a position row expands into items, and any other row into reporting
        // units.
        if (RowDimensionChecks.isPartnerGroup(treeNodeContent)) {
            return DrillDownDimension.partner;
        }
        if (RowDimensionChecks.isPositionRow(rowDimensionProvider)) {
            return DrillDownDimension.items;
        }
        return DrillDownDimension.reportingunit;
    }

    @Override
    public boolean canHandle(@NotNull Identifiable treeNodeContent) {
        return treeNodeContent instanceof LegalEntityPartner;
    }

    @NotNull
    private static LegalEntityPartner toLegalEntityPartner(@NotNull Identifiable identifiable) {
        // With assertions disabled, a mismatched type fails at the cast instead.
        assert identifiable instanceof LegalEntityPartner : "Used wrong TreeNodeGenerator for class " + identifiable.getClass();
        return (LegalEntityPartner) identifiable;
    }

}
