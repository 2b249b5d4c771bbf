/*
 * Leading column whose header joins the view's digit-type text with the transaction currency name,
 * while the row cells in it carry each row's label. Both pieces are read from the shared
 * FormViewContext on every call, so the header follows changes made there.
 */
package com.calnolio.summa.client.sections.journal.formbe.profitcenterform.columns;

import com.calnolio.summa.client.sections.journal.formbe.FormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.RowLabelColumn;
import com.calnolio.summa.client.sections.journal.formbe.format.ColumnFormat;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

public class ProfitCenterFormRowLabelColumn extends ProfitCenterFormColumn implements
    RowLabelColumn {

  /**
   * Package-private and kept by reference; the header is recomputed from it each time.
   */
  FormViewContext viewContext;

  /**
   * Creates a new ProfitCenterFormRowLabelColumn.
   * 
   * @param viewContext
   *          the view context
   */
  public ProfitCenterFormRowLabelColumn(FormViewContext viewContext) {
    this.viewContext = viewContext;
  }

  public Object getColumnLabel() {
    NameData transactionCurrencyName = null;
    TransactionCurrencyTreeDataNode transactionCurrency = viewContext.getTransactionCurrency();
    // With no transaction currency selected, this falls back to Name.NIL so the template still
    // gets a %2 value.
    if(transactionCurrency != null) transactionCurrencyName = transactionCurrency.getNameData();
    else transactionCurrencyName = (NameData) Name.NIL;

    // The global template %1%2 puts the two parts side by side, digit type first and currency name
    // second.
    return UIText.textGlobal("%1%2").param("%1", (Data) viewContext.getDigitTypeUIText()).param("%2", transactionCurrencyName).build();
  }

  public int getColumnLabelSpanning() {
    return 1;
  }

  public boolean isDesignColumn() {
    return false;
  }

  public boolean isChartColumn() {
    return false;
  }

  public ColumnFormat getColumnFormat() {
    return new ColumnFormat(ColumnFormat.BORDER_BLACK, ColumnFormat.NOT_SET, true,
        2);
  }

}
