/*
 * Read-only parameters for a form: a valuation level, a base valuation level, a transaction
 * currency, a profit center and a byte-coded profit-center mode.
 */
package com.calnolio.summa.shared.container.businessevent.formbe;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import java.io.Serializable;

public interface FormParameter extends Serializable {

	IdentifiableView getValuationLevel();

	IdentifiableView getBaseValuationLevel();

	TransactionCurrencyTreeDataNode getTransactionCurrency();

	byte getProfitCenterMode();

	IdentifiableView getProfitCenter();

}
