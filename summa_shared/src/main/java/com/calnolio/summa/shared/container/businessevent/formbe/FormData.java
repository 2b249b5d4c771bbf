/*
 * Contract for a whole form: an indexed list of blocks, the view-context map, valuation levels and
 * a transaction currency. Its checkFor reports a combined status after the time level changes.
 */
package com.calnolio.summa.shared.container.businessevent.formbe;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import java.io.Serializable;
import java.util.Map;

public interface FormData extends Serializable {

	/**
	 * Same values as the codes in FormBlockData. A higher code means worse, so block results can
	 * be merged with Math.max.
	 */
	static final int UNCHANGED = 1;
	static final int CHANGED = 2;
	static final int INVALID = 3;

	int checkFor(FormValueContext formValueContext, MonthRange previousTimeLevelRange, MonthRange newTimeLevelRange,
			boolean removeUnspecifiedProfitCenters, boolean clearAllValues);

	void setFormViewContextData(Map formViewContextData);

	Map getFormViewContextData();

	int getBlockCount();

	FormBlockData getBlock(int index);

	void addBlock(FormBlockData block);

	void removeBlock(FormBlockData block);

	String getFormClassName();

	String getPersistentFormClassName();

	IdentifiableView getBaseValuationLevel();

	IdentifiableView getTargetValuationLevel();

	TransactionCurrencyTreeDataNode getTransactionCurrency();

	boolean setTransactionCurrency(TransactionCurrencyTreeDataNode transactionCurrency);
}
