package com.calnolio.summa.database.accountvalue.database;

import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;

import org.jetbrains.annotations.NotNull;

/**
 * Entry point for reading values: picks the reader for the financial value holder of a key. The
 * reader goes on through the value holder, partner, time level and valuation level handlers down
 * to the value database.
 */
final class ValueHandlers {

	private ValueHandlers() {
	}

	/** The reader for values of the holder, chosen by the holder's consolidation workspace. */
	@NotNull
	static ValueReader getHandler(@NotNull FinancialValueHolder financialValueHolder) {
		return ConsolidationValueHandler.getHandler(financialValueHolder);
	}
}
