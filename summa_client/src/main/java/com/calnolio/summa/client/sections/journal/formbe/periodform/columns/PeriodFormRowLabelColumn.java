/*
 * Defines the row label column, whose header combines the context's digit type text with the
 * transaction currency name. It is not a design column or a chart column and has a black border.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.columns;

import com.calnolio.summa.client.sections.journal.formbe.FormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.RowLabelColumn;
import com.calnolio.summa.client.sections.journal.formbe.format.ColumnFormat;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

/**
 * The column that displays the row labels of the PeriodForm.
 */
public class PeriodFormRowLabelColumn extends PeriodFormColumn implements RowLabelColumn {
		
	FormViewContext viewContext;
	
	public PeriodFormRowLabelColumn(FormViewContext viewContext) {		
		this.viewContext = viewContext;
	}
	
	@Override
	public Object getColumnLabel() {		
		//has only to show the label of the digit type and the label of the transaction currency
		NameData currencyName = (NameData) Name.NIL; 
		
		TransactionCurrencyTreeDataNode transactionCurrency = viewContext.getTransactionCurrency();
		
		if (transactionCurrency != null) {
			currencyName = transactionCurrency.getNameData();
		}
		
		// The global template "%1%2" joins the digit type text and the currency name with nothing
		// between them.
		return UIText.textGlobal("%1%2")
			.param("%1", (Data) viewContext.getDigitTypeUIText())
			.param("%2", currencyName).build() ;
	}

	@Override
	public int getColumnLabelSpanning() {
		return 1;
	}

	@Override
	public boolean isDesignColumn() {
		return false;
	}

	@Override
	public boolean isChartColumn() {
		return false;
	}

	@Override
	public ColumnFormat getColumnFormat() {		
		return new ColumnFormat(ColumnFormat.BORDER_BLACK, ColumnFormat.NOT_SET, true, 2);
	}
}
