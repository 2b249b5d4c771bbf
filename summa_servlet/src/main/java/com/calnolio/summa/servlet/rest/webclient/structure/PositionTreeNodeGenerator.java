/*
 * Turns a managed-name position into a tree node whose style follows the kind of position, stores
 * the position as the row's value holder, and always drills into items. Financial positions become
 * folder or position nodes and carry a saldo switch flag from the ledger handler. Calculated
 * positions take the style of their calculation type, and any other position uses the plain
 * position style. The account details attached to each node carry only that flag.
 */
package com.calnolio.summa.servlet.rest.webclient.structure;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.calculated.CalculatedPosition;
import com.calnolio.summa.database.model.position.AbstractManagedNamePosition;
import com.calnolio.summa.servlet.rest.webclient.container.AccountDetails;
import com.calnolio.summa.servlet.rest.webclient.container.TreeNode;
import com.calnolio.summa.servlet.rest.webclient.container.TreeNodeStyle;
import com.calnolio.summa.servlet.rest.webclient.drilldown.DrillDownDimension;

import org.jetbrains.annotations.NotNull;

public class PositionTreeNodeGenerator implements TreeNodeGenerator {

    @Override
    @NotNull
    public TreeNode createTreeNode(@NotNull Identifiable treeNodeContent, @NotNull RowDimensionProvider rowDimensionProvider) {
        AbstractManagedNamePosition managedPosition = toManagedNamePosition(treeNodeContent);

        TreeNodeStyle treeNodeStyle;
        // Stays false for every position that is not financial, so calculated and other positions
        // always report no saldo switch.
        boolean isSaldoSwitchAccount = false;
        if (managedPosition instanceof FinancialPosition) {
            FinancialPosition position = (FinancialPosition) managedPosition;
            treeNodeStyle = position.isFolder() ? TreeNodeStyle.folder : TreeNodeStyle.position;
            isSaldoSwitchAccount = SummaRoot.current().getLedgerSaldoSwitchHandler().isSaldoSwitchPosition(position);
        } else if (managedPosition instanceof CalculatedPosition) {
            CalculatedPosition calculatedPosition = (CalculatedPosition) managedPosition;
            // Only the three listed calculation types are supported. Any other type value reaches
            // the default branch and fails the whole node creation with an IllegalStateException.
            switch (calculatedPosition.getCalculationDelegate().getType()) {
                case FORMULA:
                    treeNodeStyle = TreeNodeStyle.formula;
                    break;
                case TIME_SERIES:
                    treeNodeStyle = TreeNodeStyle.timeSeries;
                    break;
                case SUBTOTAL:
                    treeNodeStyle = TreeNodeStyle.totalLine;
                    break;
                default:
                    throw new IllegalStateException("Unknown type: " + calculatedPosition.getCalculationDelegate().getType());
            }
        } else {
            // Positions that are neither financial nor calculated get the plain position style and
            // no saldo switch flag.
            treeNodeStyle = TreeNodeStyle.position;
        }

        TreeNode result = TreeNodeGenerator.createDefaultTreeNode(treeNodeContent, rowDimensionProvider, treeNodeStyle);
        result.account_details = AccountDetails.forItem(isSaldoSwitchAccount);
        return result;
    }

    @Override
    public void configureRowDimensionProvider(@NotNull RowDimensionProvider rowDimensionProvider, @NotNull Identifiable treeNodeContent) {
        rowDimensionProvider.setValueHolder(toManagedNamePosition(treeNodeContent));
    }

    @Override
    @NotNull
    public DrillDownDimension getInitialDrillDownDimension(@NotNull Identifiable treeNodeContent, @NotNull RowDimensionProvider rowDimensionProvider) {
        // The choice ignores both arguments: a position row always expands into items.
        return DrillDownDimension.items;
    }

    @Override
    public boolean canHandle(@NotNull Identifiable identifiable) {
        return identifiable instanceof AbstractManagedNamePosition;
    }

    @NotNull
    private static AbstractManagedNamePosition toManagedNamePosition(@NotNull Identifiable identifiable) {
        // With assertions disabled, a wrong type fails at the cast with a ClassCastException.
        assert identifiable instanceof AbstractManagedNamePosition : "Used wrong TreeNodeGenerator for class " + identifiable.getClass();
        return (AbstractManagedNamePosition) identifiable;
    }

}
