package com.calnolio.summa.shared.container.businessevent.formbe.profitcenterformbe;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.summa.shared.container.businessevent.formbe.FormParameter;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import ln.base_util.Util;

/**
 * The form's parameter object, which holds most of the form's parameters.
 * 
 */
public class ProfitCenterFormParameter implements FormParameter {
	/*********************************************** EMB: data */
	/**
	 * The current transaction currency.
	 * 
	 * @see #setTransactionCurrency(TransactionCurrencyTreeDataNode)
	 * @see #getTransactionCurrency()
	 */
	private TransactionCurrencyTreeDataNode transactionCurrency;

	/**
	 * The current valuation level to use.
	 * 
	 * @see #setValuationLevel(IdentifiableView)
	 * @see #getValuationLevel()
	 */
	private IdentifiableView valuationLevel;

	/**
	 * The 'base' valuation level.
	 */
	private IdentifiableView baseValuationLevel;
	
	/**
	 * the current month
	 * 
	 * @see #setMonth(Month)
	 */
	private Month month;

	/**
	 * Always show account in Form
	 * 
	 * @see #isShowAccountParameterAllways()
	 * @see #setShowAccountParameterAllways(boolean)
	 */
	private boolean showAccountParameterAlways;

	/**
	 * if true the LegalentityPartner column have to be shown
	 */
	private boolean showLegalEntityPartner;
	
	/**
	 * Creates a new parameter object.
	 * 
	 * @param transactionCurrency The initial transaction currency
	 * @param baseValuationLevel 
	 * @param month the initial month
	 * @param showAccountParameterAlways 
	 */
	public ProfitCenterFormParameter(TransactionCurrencyTreeDataNode transactionCurrency, IdentifiableView valuationlevel, IdentifiableView baseValuationLevel, Month month, boolean showAccountParameterAlways, boolean showLegalEntityPartner) {
		// No argument is checked; nulls are stored as given.
		this.transactionCurrency = transactionCurrency;
		this.valuationLevel = valuationlevel;
		this.baseValuationLevel = baseValuationLevel;
		this.month = month;
		this.showAccountParameterAlways = showAccountParameterAlways;
		this.showLegalEntityPartner=showLegalEntityPartner;
	}

	/*********************************************** PUB: methods */

	/**
	 * Sets the current transaction currency and returns whether this operation
	 * actually changed this parameter's value for transaction currency.
	 * 
	 * @param transactionCurrency - The transaction currency to use
	 * 
	 * @return <code>true</code> if the parameter's value was changed by this
	 *         operation
	 */
	public boolean setTransactionCurrency(TransactionCurrencyTreeDataNode transactionCurrency) {
		// Assigns only on a difference, so the return value can drive change handling.
		if (Util.equals(this.transactionCurrency, transactionCurrency))
			return false;

		this.transactionCurrency = transactionCurrency;
		return true;
	}

	/**
	 * @return The parameter's transaction currency.
	 */
	@Override
	public TransactionCurrencyTreeDataNode getTransactionCurrency() {
		return transactionCurrency;
	}
	
	/**
	 * Decides whether to always show the account parameter.
	 * 
	 * @param showAccountParameterAlways - <code>true</code>, if the account
	 *        parameter should always be shown
	 */
	public void setShowAccountParameterAllways(boolean showAccountParameterAlways) {
		// Unlike the other setters, this one reports no change flag.
		this.showAccountParameterAlways = showAccountParameterAlways;
	}

	public boolean isShowLegalEntityPartner() {
		return showLegalEntityPartner;
	}

	public void setShowLegalEntityPartner(boolean showLegalEntityPartner) {
		this.showLegalEntityPartner = showLegalEntityPartner;
	}

	/**
	 * @return Whether the account parameter is always shown.
	 */
	public boolean isShowAccountParameterAllways() {
		return showAccountParameterAlways;
	}

	

	/**
	 * @return <code>1</code> if the month lies in the given range and this is
	 *         no initial check, otherwise <code>3</code>
	 */
	public int checkFor(MonthRange monthRange, boolean initialCheck) {
		// An initial check yields 3 even when the month is inside the range. A month outside the
		// range also yields 3, whatever initialCheck is.
		if (!monthRange.contains(month) || initialCheck) {
			return 3;
		}
		return 1;
	}

	/**
	 * Sets the valuation level and returns whether it was changed.
	 */
	public boolean setValuationLevel(IdentifiableView entity) {
		// Same change-flag rule as setTransactionCurrency.
		if (Util.equals(this.valuationLevel, entity)) {
			return false;
		}
		this.valuationLevel = entity;
		return true;
	}

	/**
	 * Sets the base valuation level and returns whether it was changed.
	 */
	public boolean setBaseValuationLevel(IdentifiableView entity) {
		// Same change-flag rule as setTransactionCurrency.
		if (Util.equals(this.baseValuationLevel, entity)) {
			return false;
		}
		this.baseValuationLevel = entity;
		return true;
	}

	
	/**
	 * Sets the month and returns whether it was changed.
	 */
	public boolean setMonth(Month m) {
		// Same change-flag rule as setTransactionCurrency.
		if (Util.equals(this.month, m)) {
			return false;
		}
		this.month = m;
		return true;
	}

	/**
	 * @return The current month.
	 */
	public Month getMonth() {
		return month;
	}

	/**
	 * @return The current valuation level.
	 */
	@Override
	public IdentifiableView getValuationLevel() {
		return valuationLevel;
	}

	/**
	 * @return The base valuation level.
	 */
	@Override
	public IdentifiableView getBaseValuationLevel() {
		return baseValuationLevel;
	}

	@Override
	public byte getProfitCenterMode() {
		// Always throws. This parameter holds no single profit center mode, so callers must not
		// ask it for one.
		throw new UnsupportedOperationException("snh");
	}
	
	@Override
	public IdentifiableView getProfitCenter() {
		// Always throws, for the same reason as getProfitCenterMode.
		throw new UnsupportedOperationException("snh");
	}
}
