/*
 * Turns a consolidatable organisation element into a tree node, records it as the row's
 * organisation element, and chooses how drilling continues below it. Subtotal elements are drawn
 * as total lines and all other elements as reporting units. canHandle accepts any
 * ConsolidatableElement. configureRowDimensionProvider casts through toConsolidatableElement and
 * so depends on that match.
 */
package com.calnolio.summa.servlet.rest.webclient.structure;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationSubTotal;
import com.calnolio.summa.servlet.rest.webclient.container.TreeNode;
import com.calnolio.summa.servlet.rest.webclient.container.TreeNodeStyle;
import com.calnolio.summa.servlet.rest.webclient.drilldown.DrillDownDimension;

import org.jetbrains.annotations.NotNull;

public class OrganizationElementTreeNodeGenerator implements TreeNodeGenerator {

    @Override
    @NotNull
    public TreeNode createTreeNode(@NotNull Identifiable treeNodeContent, @NotNull RowDimensionProvider rowDimensionProvider) {
        return TreeNodeGenerator.createDefaultTreeNode(treeNodeContent, rowDimensionProvider,
                treeNodeContent instanceof OrganisationSubTotal ? TreeNodeStyle.totalLine : TreeNodeStyle.reportingunit);
    }

    @Override
    public void configureRowDimensionProvider(@NotNull RowDimensionProvider rowDimensionProvider, @NotNull Identifiable treeNodeContent) {
        rowDimensionProvider.setOrganizationElement(toConsolidatableElement(treeNodeContent));
    }

    @Override
    @NotNull
    public DrillDownDimension getInitialDrillDownDimension(@NotNull Identifiable treeNodeContent, @NotNull RowDimensionProvider rowDimensionProvider) {
        // Reporting units stay the drill-down dimension when the row is an account row, when the
        // element has child financial units, or when the row is a calculated position row. For
        // example, an element without child units on a plain position row drills into items
        // instead.
        if (RowDimensionChecks.isAccountRow(rowDimensionProvider)
                || RowDimensionChecks.hasChildFinancialUnits(treeNodeContent)
                || RowDimensionChecks.isCalculatedPositionRow(rowDimensionProvider)) {
            return DrillDownDimension.reportingunit;
        }
        return DrillDownDimension.items;
    }

    @Override
    public boolean canHandle(@NotNull Identifiable treeNodeContent) {
        return treeNodeContent instanceof ConsolidatableElement;
    }

    @NotNull
    private static ConsolidatableElement<?> toConsolidatableElement(@NotNull Identifiable identifiable) {
        assert identifiable instanceof ConsolidatableElement : "Used wrong TreeNodeGenerator for class " + identifiable.getClass();
        return (ConsolidatableElement<?>) identifiable;
    }

}
