/*
 * Relabels the inherited transaction currency row in German and lets its selection field accept an
 * empty selection whenever the model flag DefaultTransactionCurrencyInitialNull is true.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.group.rows;

import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.DefaultTransactionCurrencyRow;

import ln.base_data.i18n.UIText;

public final class ConsolidationDimensionElementTransactionCurrencyRow extends DefaultTransactionCurrencyRow
{
    @SuppressWarnings("unused")
    public ConsolidationDimensionElementTransactionCurrencyRow()
    {
        getLabel().setText(UIText.DE("Währung:"));
        getTransactionCurrencySelectionField().setEmptySelectionPredicate(value -> (Boolean) getModel().get("DefaultTransactionCurrencyInitialNull"));
    }
}
