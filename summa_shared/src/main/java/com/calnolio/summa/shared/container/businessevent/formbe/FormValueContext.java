/*
 * Read-only context handed to checkFor: the ids and month range of the time levels, the financial
 * area, the currency with its decimal digits, and a period split into actual and planning parts.
 */
package com.calnolio.summa.shared.container.businessevent.formbe;

import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

public interface FormValueContext {

	long getTimeLevelOID();

	MonthRange getTimeLevelMonthRange();

	long getActualTimeLevelOID();

	long getFinancialAreaOID();

	FinancialAreaTreeDataNode getFinancialAreaTreeDataNode();

	int getCurrencyDecimalDigits();

	TransactionCurrencyTreeDataNode getTransactionCurrency();

	MonthRange[] getActualAndPlanningPart(Period period);
}
