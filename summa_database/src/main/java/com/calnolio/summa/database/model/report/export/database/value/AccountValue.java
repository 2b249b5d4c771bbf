/*
 * Contract for exporting account values: an implementation is set up from a financial position
 * model, receives values for one account, organisation element, time level and display currency at
 * a time, and can be cleared; every operation reports failure as DBExportException.
 */
package com.calnolio.summa.database.model.report.export.database.value;

import com.calnolio.sarah.server.model.export.DBExportException;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.reference.ReferencePosition;
import com.calnolio.summa.database.model.report.export.database.AbstractDBExportConfig;

import org.jetbrains.annotations.NotNull;

public interface AccountValue {
	void createAccountValue(FinancialPositionModel model) throws DBExportException;

	/**
	 * Value holder, organisation element, time level and display currency must not be null;
	 * account id, description and position mode carry no such constraint.
	 */
	void exportValues(AbstractDBExportConfig config, @NotNull ValueHolder valueHolder, String accountId, String
			accountDesc, ReferencePosition posMode, @NotNull OrganisationElement orgElem, @NotNull TimeLevel timeLevel,
					  @NotNull DisplayCurrency displayCurrency) throws DBExportException;

	void clear() throws DBExportException;
}
