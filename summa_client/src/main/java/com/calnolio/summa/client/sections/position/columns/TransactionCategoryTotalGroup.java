/*
 * Final group covering all transaction types, with a fixed label. It holds two ungrouped totals
 * over TransactionTypeDimObject.allTypes, both built with lastPeriod true.
 */
package com.calnolio.summa.client.sections.position.columns;

import com.calnolio.summa.client.sections.position.columns.financialViewConfig.FinancialViewConfigContext;
import com.calnolio.summa.shared.datamodel.TransactionTypeDimObject;

import ln.base_data.Translatable;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public final class TransactionCategoryTotalGroup extends ColumnGroup {
	
	public TransactionCategoryTotalGroup(FinancialViewConfigContext context) {
		this.initColumns(context);
	}

	@NotNull
	@Override
	public Translatable getLabel(FinancialViewConfigContext fvcConfigContext) {
		// Fixed German text from UIText.DE; it does not depend on the context.
		return UIText.DE("Buchwert");
	}
	
    /**
     * Order matters: the end total comes first and the start total second. With lastPeriod true,
     * the start total is labelled from createPeriod(-1) on the first day.
     */
    private void initColumns(FinancialViewConfigContext context) {
        TransactionTypeTotalColumnGroup firstTotal = new TransactionTypeTotalColumnGroup(context, TransactionTypeDimObject.allTypes, false, false, true);
        addItem(firstTotal);

        TransactionTypeTotalColumnGroup secondTotal = new TransactionTypeTotalColumnGroup(context, TransactionTypeDimObject.allTypes, true, false, true);
        addItem(secondTotal);
    }
}
