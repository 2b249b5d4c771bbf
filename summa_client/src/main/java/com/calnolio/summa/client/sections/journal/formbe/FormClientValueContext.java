package com.calnolio.summa.client.sections.journal.formbe;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.summa.client.fi.fi_currency2.CurrencyClientUtil;
import com.calnolio.summa.client.serveraccess.ValueManager;
import com.calnolio.summa.shared.AccountValueKey;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.container.businessevent.formbe.FormParameter;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The value context of a form shown in the client: the view context's settings, the parameter of
 * the block being evaluated, and the account values held by the value manager.
 */
public class FormClientValueContext implements FormValueContext {

	/** Transaction types and legal entity partner provider meaning "all". */
	private static final long ALL_TRANSACTION_TYPES = -9999L;
	private static final long ALL_LEGAL_ENTITY_PARTNERS = 4203L;

	private final FormViewContext viewContext;
	private final ValueManager valueManager;
	@Nullable
	private FormParameter parameter;

	public FormClientValueContext(@NotNull FormViewContext viewContext, @NotNull ValueManager valueManager) {
		this.viewContext = viewContext;
		this.valueManager = valueManager;
	}

	/** The parameter of the block whose cells are evaluated next. */
	public void setParameter(@Nullable FormParameter parameter) {
		this.parameter = parameter;
	}

	@Nullable
	public FormParameter getParameter() {
		return parameter;
	}

	@NotNull
	public FormViewContext getViewContext() {
		return viewContext;
	}

	@Override
	public long getTimeLevelOID() {
		return viewContext.getTimeLevel().getObjectID();
	}

	@Override
	public MonthRange getTimeLevelMonthRange() {
		return viewContext.getTimeLevel().getTimeLevelMonthRange();
	}

	@Override
	public long getActualTimeLevelOID() {
		return viewContext.getActualTimeLevel().getObjectID();
	}

	@Override
	public long getFinancialAreaOID() {
		FinancialAreaTreeDataNode financialArea = viewContext.getFinancialArea();
		return financialArea == null ? -1L : financialArea.getObjectID();
	}

	@Override
	public FinancialAreaTreeDataNode getFinancialAreaTreeDataNode() {
		return viewContext.getFinancialArea();
	}

	@Override
	public int getCurrencyDecimalDigits() {
		TransactionCurrencyTreeDataNode currency = getTransactionCurrency();
		return currency == null ? viewContext.getCurrencyDecimalDigits() : currency.getDecimalDigits();
	}

	/** The block parameter's transaction currency, else the form's. */
	@Override
	public TransactionCurrencyTreeDataNode getTransactionCurrency() {
		if (parameter != null && parameter.getTransactionCurrency() != null) {
			return parameter.getTransactionCurrency();
		}
		return viewContext.getTransactionCurrency();
	}

	@Override
	public MonthRange[] getActualAndPlanningPart(Period period) {
		return viewContext.getActualAndPlanningPart(period);
	}

	/**
	 * The values of the account or position for the given profit center (else the block's) and
	 * legal entity partner (null: all), in the shown time level, the block's base valuation level
	 * and transaction currency. Without any profit center the values of the whole financial area
	 * are read only if allowListAccess is set. Null while the values aren't there (yet).
	 */
	@Nullable
	public ValueArray getAccountValue(@Nullable IdentifiableView valueHolder, @Nullable IdentifiableView profitCenter,
			@Nullable IdentifiableView legalEntityPartner, boolean allowListAccess) {
		if (valueHolder == null || parameter == null) {
			return null;
		}
		IdentifiableView consolidatable = profitCenter != null ? profitCenter : parameter.getProfitCenter();
		long consolidatableOID;
		if (consolidatable != null) {
			consolidatableOID = consolidatable.getObjectID();
		} else if (allowListAccess && viewContext.getFinancialArea() != null) {
			consolidatableOID = viewContext.getFinancialArea().getObjectID();
		} else {
			return null;
		}
		IdentifiableView valuationLevel = parameter.getBaseValuationLevel() != null ? parameter.getBaseValuationLevel()
				: parameter.getValuationLevel();
		TransactionCurrencyTreeDataNode currency = getTransactionCurrency();
		if (valuationLevel == null || currency == null) {
			return null;
		}
		DisplayCurrencyTreeDataNode displayCurrency = CurrencyClientUtil.findCorrespondingDisplayCurrency(currency);
		AccountValueKey.ParameterHolder holder = new AccountValueKey.ParameterHolder();
		holder.setValueHolderOID(valueHolder.getObjectID());
		holder.setConsolidatableOID(consolidatableOID);
		holder.setTimeLevelOID(getTimeLevelOID());
		holder.setValuationLevelOID(valuationLevel.getObjectID());
		holder.setTransactionCurrencyOID(currency.getObjectID());
		holder.setDisplayCurrencyOID(displayCurrency == null ? -1L : displayCurrency.getObjectID());
		holder.setLegalEntityPartnerValueProviderOID(
				legalEntityPartner == null ? ALL_LEGAL_ENTITY_PARTNERS : legalEntityPartner.getObjectID());
		holder.setTransactionTypeOIDs(ALL_TRANSACTION_TYPES);
		return valueManager.getValue(AccountValueKey.create(holder));
	}
}
