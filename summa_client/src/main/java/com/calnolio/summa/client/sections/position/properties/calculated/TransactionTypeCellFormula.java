/*
 * Sheet cell formula for the transaction-type column of a formula variable. getValue reads the
 * variable's transaction type and substitutes a no-restriction marker in one case. setValue writes
 * a newly chosen node back to the variable and signals the change through fireContainerChanged.
 */
package com.calnolio.summa.client.sections.position.properties.calculated;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.widgets.sheet.Cell;
import com.calnolio.summa.shared.container.calculatedposition.FormulaCalculationDelegateContainer;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;

import ln.base_util.Util;

public class TransactionTypeCellFormula extends VariableCellFormula {

    public TransactionTypeCellFormula(FormulaCalculationDelegateContainer.MyVariable var,
        DPSectionModel model) {
        super(var, model);
    }

    /**
     * Returns null when the variable has no transaction type and the category does not match the
     * case below.
     */
    @Override
    public Object getValue(Cell cell) {
        FormulaCalculationDelegateContainer.MyVariable v = getMyVariable();
        TreeDataNode transactionType = v.getVariableTransactionType();
        IdentifiableView transactionCategory = v.getTransactionCategory();

        // a missing transaction type in category 1510 is shown as "no restriction"
        if (transactionType == null && transactionCategory != null
            && transactionCategory.getObjectID() == 1510) {
            return TransactionTypeTreeDataNode.NO_TRANSACTION_TYPE_RESTRICTION;
        }
        return transactionType;
    }

    /**
     * Returns false and leaves the variable unchanged when the value equals the current one or has
     * no usable name. For example, null becomes "" and is rejected, and a name of two spaces trims
     * to empty and is also rejected. Only otherwise is the type set, the change fired, and true
     * returned.
     */
    public boolean setValue(Cell cell, Object o) {

        if (Util.equals(getMyVariable().getVariableTransactionType(), o)) {
            return false;
        }

        // Any value that is not a TreeDataNode throws ClassCastException here.
        TreeDataNode transactionType = (TreeDataNode) o;
        String s = transactionType == null ? "" : transactionType.getName();
        if (s.trim().length() == 0) {
            return false;
        }

        getMyVariable().setTransactionTypeModelView(transactionType);
        fireContainerChanged();

        return true;
    }

}
