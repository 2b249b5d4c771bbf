/*
 * Computes one cell value for the VALUE spreadsheet function and sums such values. getSingleValue
 * packs the OIDs of the consolidatable, time and valuation levels, both currencies, partner,
 * transaction types and value holder into an AccountValueKey. It asks the reporting context for
 * that key, using the get type chosen by the ExcelReportingValueHolderContainer. It negates the
 * result when the parent reference position says to invert the sign. The Object overrides cast to
 * ZeroCapableNumber and delegate: calculateResultValue adds two values and enhanceResultValue
 * turns a null total into zero.
 */
package com.calnolio.summa.database.model.excel.reporting.items;

import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.Token;
import com.calnolio.lisa.widgets.util.ZeroCapableNumber;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevel;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingValueContext;
import com.calnolio.summa.database.model.excel.reporting.format.ExcelReportingCalculationFormatter;
import com.calnolio.summa.database.model.excel.reporting.format.ExcelReportingFormatter;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.yeartodate.YearToDateValue;
import com.calnolio.summa.shared.AccountValueKey;
import com.calnolio.summa.shared.SummaTokens;

import java.util.StringTokenizer;

import calnolio.service.excel.ExcelCell;
import calnolio.service.excel.ExcelException;

public class ExcelReportingValueFunction extends AbstractExcelReportingValueFunction {

	ExcelReportingValueFunction(ExcelCell cell, StringTokenizer formulaTokens, String formulaString) throws ExcelException {
		super(cell, formulaTokens, formulaString);
	}
	
	@Override
	protected ExcelReportingFormatter getFormatter(String formulaString) throws ExcelException {
		return new ExcelReportingCalculationFormatter(formulaString);
	}
	
	@Override
	protected FormattedNumber getSingleValue(ExcelReportingValueContext context, ExcelReportingValueHolderContainer valueHolder, FinancialValueHolder consolidatable, TimeLevel timeLevel,
			ValuationLevel valuationLevel, long[] transactionTypeOIDs, DisplayCurrency displayCurrency, TransactionCurrency transactionCurrency, YearToDateValue yearToDateValue,
			LegalEntityPartner partner, Period period, TransactionType transactionType) throws ExcelException {

		// Every key part is an object ID taken from the arguments, so every one of them must be
		// non-null here.
		AccountValueKey.ParameterHolder parameterHolder = new AccountValueKey.ParameterHolder();
		parameterHolder.setConsolidatableOID(consolidatable.getObjectID());
		parameterHolder.setTimeLevelOID(timeLevel.getObjectID());
		parameterHolder.setValuationLevelOID(valuationLevel.getObjectID());
		parameterHolder.setTransactionCurrencyOID(transactionCurrency.getObjectID());
		parameterHolder.setDisplayCurrencyOID(displayCurrency.getObjectID());
		// The year-to-date OID is a fixed constant; the yearToDateValue argument only affects the
		// get type passed to the context below.
		parameterHolder.setYearToDateOID(4001L);
		parameterHolder.setLegalEntityPartnerValueProviderOID(partner.getObjectID());
		parameterHolder.setTransactionTypeOIDs(transactionTypeOIDs);
		// The queried holder comes from the container, so for a reference cell it is the
		// referenced child and not the reference position itself.
		parameterHolder.setValueHolderOID(valueHolder.getValueHolder().getObjectID());

		// The get type is the byte from calculateGetType, 23 or 25 or a query type's own get type;
		// the time level goes both into the key and to the context.
		final FormattedNumber result = context.getValue(AccountValueKey.create(parameterHolder), timeLevel, period, valueHolder.calculateGetType(transactionType, yearToDateValue));

		// Only a container built from a reference URL has a parent, so plain holders never have
		// their sign inverted.
		if (valueHolder.getParentReferencePosition() != null && valueHolder.getParentReferencePosition().isInvertSign()) {
			// Negation keeps the clone's other settings, so a stored 150 is returned as -150.
			return result.createClone(-result.longValue());
		}

		return result;
	}

	@Override
	protected Token getFormulaToken() {
		return SummaTokens.Functions.VALUE;
	}

	protected ZeroCapableNumber calculateResultValue(ZeroCapableNumber result, ZeroCapableNumber value) {
		// Addition works on the long values, so a running total of 100 plus a value of -30 yields
		// a clone of the total holding 70.
		return result.createClone(result.longValue() + value.longValue());
	}

	protected ZeroCapableNumber enhanceResultValue(ZeroCapableNumber result) {
		// A null total becomes a fresh zero FormattedNumber, so callers always get a number.
		return result == null ? new FormattedNumber(0L, 0, true) : result;
	}

	@Override
	protected Object enhanceResultValue(Object result) {
		// The cast throws ClassCastException if the total is not a ZeroCapableNumber.
		return enhanceResultValue((ZeroCapableNumber) result);
	}

	@Override
	protected Object calculateResultValue(Object result, Object value) throws ExcelException {
		return calculateResultValue((ZeroCapableNumber) result, (ZeroCapableNumber) value);
	}

}
