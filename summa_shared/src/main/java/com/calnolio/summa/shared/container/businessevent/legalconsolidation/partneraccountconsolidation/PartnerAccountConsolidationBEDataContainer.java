/*
 * Holds the data for a pairwise partner-account consolidation booking: valuation levels, profit
 * center, transaction currency, a period array, a list of combination containers and optional
 * deferred-tax booking details. The setters and panel-map methods fill this state, and
 * fitToMonthRange and clearAllValues pass period or reset work down to each combination. Before
 * saving, validate asks every combination to check its balances over the periods, either once over
 * the whole month range or month by month. The useBookingLogicUntil80 flag is passed into every
 * such combination call.
 */
package com.calnolio.summa.shared.container.businessevent.legalconsolidation.partneraccountconsolidation;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.time.PeriodFactory;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.summa.shared.ConsolidationMainType;
import com.calnolio.summa.shared.container.businessevent.BusinessEventDataContainer;
import com.calnolio.summa.shared.container.businessevent.ExtendedBookingDataDetailContainer;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.LegalConsolidationConfigTreeDataNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ln.base_data.i18n.UIText;
import ln.base_data.other.UITextBlockGlobalBuilder;
import ln.base_data.text.Text;
import ln.base_util.IteratorUtil;

import org.jetbrains.annotations.NotNull;

public final class PartnerAccountConsolidationBEDataContainer extends BusinessEventDataContainer {
	
	private ConsolidationMainType consolidationMainType;
	private IdentifiableView baseValuationLevel;
	private IdentifiableView valuationLevel;
	private IdentifiableView profitCenter;
	
	private TransactionCurrencyTreeDataNode transactionCurrency;
	
	private Period[] periods;
	/**
	 * Order is kept as added; the field is final, so every update method clears and refills this
	 * same list rather than replacing it.
	 */
	private final List<ConsolidationBECombinationContainer> combinationList;
	
	// deferred taxes section
	private boolean useDeferredTaxes;
	private ExtendedBookingDataDetailContainer deferredTaxesBalanceOrDebit;
	private ExtendedBookingDataDetailContainer deferredTaxesBalanceCredit;
	private ExtendedBookingDataDetailContainer deferredTaxesDelta;
	
	private boolean consolidateEveryMonth;
	
	private LegalConsolidationConfigTreeDataNode config;
	
	/**
	 * Passed unchanged into every combination check and fit, so it must be set before validate or
	 * fitToMonthRange is called.
	 */
	private boolean useBookingLogicUntil80;
	
	public PartnerAccountConsolidationBEDataContainer() {
		this.combinationList = new ArrayList<>();
		this.useBookingLogicUntil80 = false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public BusinessEventType getBusinessEventType() {
		return BusinessEventType.PARTNER_ACCOUNT_CONSOLIDATION_BE;
	}
	
	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean validate(UIContext context) {
		/**
		 * performing:
		 * * name check
		 * * currency check
		 * * combination check: is there at least one entry with difference account
		 * * each combination's total sum and difference sum have to be equal
		 */
		final List<UIText> errorList = new ArrayList<>();
		if (this.getName().isNIL()) {
			errorList.add(UIText.DE("- Name fehlt"));
		}
		
		if (this.transactionCurrency == null) {
			errorList.add(UIText.DE("- Es wurde keine Transaktionswährung angegeben!"));
		}
		
		// Reset to 0 for each combination, so a missing difference account is reported at most
		// once per combination, even when several months lack one.
		int currentMonthChecker;
		for (final ConsolidationBECombinationContainer combinationContainer : this.combinationList) {
			currentMonthChecker = 0;
			
			// Period-wise mode checks one range from the first to the last period; this needs a
			// non-empty periods array whose ends are Month instances, or the index or cast fails.
			// For example, periods January to March give one range January–March and at most two
			// messages per combination.
			if (!this.consolidateEveryMonth) {
				final MonthRange monthRange = PeriodFactory.createMonthRange((Month) this.periods[0], (Month) this.periods[this.periods.length - 1]);
				
				if (!combinationContainer.unaccountedEntriesAreZero(monthRange, this.useBookingLogicUntil80)) {
					errorList.add(UIText.textDE("- Differenzkonto fehlt bei der Kombination '%1'").param("%1", Text.valueOf(combinationContainer.toString())).build());
				}
				
				if (!combinationContainer.differenceSumAndEntrySumAreEqual(monthRange, this.useBookingLogicUntil80)) {
					errorList.add(UIText.textDE("- Differenz in der Kombination '%1' in Periode '%2'").
							param("%1", Text.valueOf(combinationContainer.toString())).
							param("%2", Text.valueOf(monthRange.toString())).
							build());
				}
				
				// Skips the per-month loop below, so each combination is checked in only one of
				// the two modes.
				continue;
			}
			
			for (final Period period : this.periods) {
				// In monthly mode the difference check below still runs for every period, so
				// twelve unbalanced months give twelve messages for that combination.
				if (!combinationContainer.unaccountedEntriesAreZero(period, this.useBookingLogicUntil80) && currentMonthChecker == 0) {
					++currentMonthChecker;
					errorList.add(UIText.textDE("- Differenzkonto fehlt bei der Kombination '%1'").param("%1", Text.valueOf(combinationContainer.toString())).build());
				}
				if (!combinationContainer.differenceSumAndEntrySumAreEqual(period, this.useBookingLogicUntil80)) {
					errorList.add(UIText.textDE("- Differenz in der Kombination '%1' in Periode '%2'").
							param("%1", Text.valueOf(combinationContainer.toString())).
							param("%2", Text.valueOf(period.toString())).
							build());
				}
			}
		}
		
		if (errorList.isEmpty()) {
			return true;
		} else {
			final UITextBlockGlobalBuilder error = UITextBlockGlobalBuilder.create(UIText.DE("Die Buchung kann nicht gespeichert werden:"));
			error.appendLine();
			// Only the first ten messages are shown. With 12 errors, ten lines are appended and
			// the trailing ellipsis marks the two that are left out.
			for (int index = 0; index < Math.min(errorList.size(), 10); ++index) {
				error.appendLine();
				error.append(errorList.get(index));
			}
			if (errorList.size() > 10) {
				error.append("\n ...");
			}
			// The dialog title needs consolidationMainType to be set whenever any error is found.
			LNExceptionDialogCreator.newDialog(context).withTitle(this.consolidationMainType.getText()).withMessage(error.toUITextBlock()).show();
			return false;
		}
	}

	public void setTimeLevel(final IdentifiableView timeLevel) {
		// Replaces only the time level and passes the current financial area and name back, so the
		// base data keeps those two values.
		super.setBasicData(timeLevel, getFinancialAreaIdentifiable(), getName());
	}
	
	/**
	 * Set consolidateEveryMonth and useBookingLogicUntil80 before calling, because both are read
	 * here and passed to each combination. The field gets a shallow copy of the array, and the
	 * combinations get the caller's array.
	 */
	public void fitToMonthRange(final Period[] newPeriods) {
		final boolean isPeriodWise = !this.consolidateEveryMonth;
		this.periods = Arrays.copyOf(newPeriods, newPeriods.length);
		for (final ConsolidationBECombinationContainer combination : this.combinationList) {
			combination.fitPeriodsAndBalance(newPeriods, isPeriodWise, this.useBookingLogicUntil80);
		}
	}
	
	public void setConsolidationMainType(final ConsolidationMainType consolidationMainType) {
		this.consolidationMainType = consolidationMainType;
	}
	
	@NotNull
	public UIText getTypeDescription() {
		// Only the two listed types have a description; any other value throws
		// IllegalStateException, and a null type throws NullPointerException when the switch runs
		// on it.
		switch (getConsolidationMainType()) {
		case LIABILITIES_CONSOLIDATION:
			return UIText.DE("Paarweise Schuldenkonsolidierung");
		case PROFIT_LOSS_CONSOLIDATION:
			return UIText.DE("Paarweise Aufwands- und Ertragskonsolidierung");
		default:
			throw new IllegalStateException("snh: Unexpected type: " + getConsolidationMainType());
		}
	}
	
	public TransactionCurrencyTreeDataNode getTransactionCurrency() {
		return transactionCurrency;
	}
	
	public void setTransactionCurrency(final TransactionCurrencyTreeDataNode transactionCurrency) {
		this.transactionCurrency = transactionCurrency;
	}
	
	public void setBaseValuationLevel(final IdentifiableView baseValuationLevel) {
		this.baseValuationLevel = baseValuationLevel;
	}
	
	public void setTargetValuationLevel(final IdentifiableView valuationLevel) {
		this.valuationLevel = valuationLevel;
	}
	
	public void setProfitCenter(final IdentifiableView profitCenter) {
		this.profitCenter = profitCenter;
	}
	
	public void setPeriods(final Period[] periods) {
		// Arrays.copyOf makes a shallow copy, so later changes to the caller's array do not change
		// the stored periods, but the Period objects themselves are shared.
		this.periods = Arrays.copyOf(periods, periods.length);
	}
	
	public Period[] getPeriods() {
		return this.periods;
	}
	
	public void addCombination(final ConsolidationBECombinationContainer combination) {
		this.combinationList.add(combination);
	}
	
	public void clearCombinations() {
		this.combinationList.clear();
	}
	
	public ConsolidationMainType getConsolidationMainType() {
		return this.consolidationMainType;
	}
	
	public IdentifiableView getBaseValuationLevel() {
		return this.baseValuationLevel;
	}
	
	public IdentifiableView getTargetValuationLevel() {
		return this.valuationLevel;
	}
	
	public IdentifiableView getProfitCenter() {
		return this.profitCenter;
	}
	
	public Iterator<ConsolidationBECombinationContainer> getCombinationIterator() {
		return this.combinationList.iterator();
	}
	
	public boolean isUseDeferredTaxes() {
		return useDeferredTaxes;
	}
	
	public void setUseDeferredTaxes(boolean useDeferredTaxes) {
		this.useDeferredTaxes = useDeferredTaxes;
	}
	
	public ExtendedBookingDataDetailContainer getDeferredTaxesBalanceOrDebit() {
		return deferredTaxesBalanceOrDebit;
	}
	
	public void setDeferredTaxesBalanceOrDebit(ExtendedBookingDataDetailContainer deferredTaxesBalanceOrDebit) {
		this.deferredTaxesBalanceOrDebit = deferredTaxesBalanceOrDebit;
	}
	
	public ExtendedBookingDataDetailContainer getDeferredTaxesBalanceCredit() {
		return deferredTaxesBalanceCredit;
	}
	
	public void setDeferredTaxesBalanceCredit(ExtendedBookingDataDetailContainer deferredTaxesBalanceCredit) {
		this.deferredTaxesBalanceCredit = deferredTaxesBalanceCredit;
	}
	
	public ExtendedBookingDataDetailContainer getDeferredTaxesDelta() {
		return deferredTaxesDelta;
	}
	
	public void setDeferredTaxesDelta(ExtendedBookingDataDetailContainer deferredTaxesDelta) {
		this.deferredTaxesDelta = deferredTaxesDelta;
	}
	
	public boolean isConsolidateEveryMonth() {
		return consolidateEveryMonth;
	}
	
	public void setConsolidateEveryMonth(boolean consolidateEveryMonth) {
		this.consolidateEveryMonth = consolidateEveryMonth;
	}
	
	public boolean useBookingLogicUntil80() {
		return useBookingLogicUntil80;
	}
	
	public void setUseBookingLogicUntil80(boolean useBookingLogicUntil80) {
		this.useBookingLogicUntil80 = useBookingLogicUntil80;
	}
	
	public LegalConsolidationConfigTreeDataNode getConfig() {
		return config;
	}
	
	public void setConfig(LegalConsolidationConfigTreeDataNode config) {
		this.config = config;
	}
	
	/**
	 * Resets values only inside each combination; this container's own fields and the list of
	 * combinations stay as they are.
	 */
	public void clearAllValues() {
		for (final ConsolidationBECombinationContainer combination : this.combinationList) {
			combination.clearAllValues();
		}
	}
	
	/**
	 * When deferred taxes are off, the result is always true whatever the three details hold. When
	 * they are on, each of the three details and its account must be non-null, and the first
	 * missing one ends the check with false.
	 */
	public boolean isDeferredTaxesValid() {
		if (isUseDeferredTaxes()) {
			if (getDeferredTaxesBalanceOrDebit() == null) {
				return false;
			}
			if (getDeferredTaxesBalanceOrDebit().getAccount() == null) {
				return false;
			}
			
			if (getDeferredTaxesBalanceCredit() == null) {
				return false;
			}
			if (getDeferredTaxesBalanceCredit().getAccount() == null) {
				return false;
			}
			
			if (getDeferredTaxesDelta() == null) {
				return false;
			}
			if (getDeferredTaxesDelta().getAccount() == null) {
				return false;
			}
		}
		return true;
	}
	
	/**
	 * Copies field values as references and leaves consolidationMainType, periods and
	 * consolidateEveryMonth unchanged, so callers that need those must set them separately.
	 */
	public void updateByContainer(PartnerAccountConsolidationBEDataContainer newContainer) {
		this.setProfitCenter(newContainer.getProfitCenter());
		this.setTargetValuationLevel(newContainer.getTargetValuationLevel());
		this.setBaseValuationLevel(newContainer.getBaseValuationLevel());
		this.setTransactionCurrency(newContainer.getTransactionCurrency());
		this.setConfig(newContainer.getConfig());
		this.setUseDeferredTaxes(newContainer.isUseDeferredTaxes());
		this.setDeferredTaxesBalanceOrDebit(newContainer.getDeferredTaxesBalanceOrDebit());
		this.setDeferredTaxesBalanceCredit(newContainer.getDeferredTaxesBalanceCredit());
		this.setDeferredTaxesDelta(newContainer.getDeferredTaxesDelta());
		this.setUseBookingLogicUntil80(newContainer.useBookingLogicUntil80());
		
		this.combinationList.clear();
		// The combination objects are added as they are, so both containers then refer to the same
		// combination instances.
		for (final Iterator<ConsolidationBECombinationContainer> it = newContainer.getCombinationIterator(); it.hasNext(); ) {
			final ConsolidationBECombinationContainer containerFrom = it.next();
			this.combinationList.add(containerFrom);
		}
	}
	
	@Override
	protected void doUpdateBy(final Map<String, Object> panelData) {
		this.consolidationMainType = (ConsolidationMainType) panelData.get("consolidationMainType");
		this.baseValuationLevel = (IdentifiableView) panelData.get("baseValuationLevel");
		this.valuationLevel = (IdentifiableView) panelData.get("valuationLevel");
		this.profitCenter = (IdentifiableView) panelData.get("profitCenter");
		this.transactionCurrency = (TransactionCurrencyTreeDataNode) panelData.get("transactionCurrency");
		this.periods = (Period[]) panelData.get("periods");
		this.consolidateEveryMonth = (boolean) panelData.get("consolidateEveryMonth");
		this.useBookingLogicUntil80 = (boolean) panelData.get("useBookingLogicUntil80");
		this.config = (LegalConsolidationConfigTreeDataNode) panelData.get("config");
		this.useDeferredTaxes = (boolean) panelData.get("useDeferredTaxes");
		this.deferredTaxesBalanceOrDebit = (ExtendedBookingDataDetailContainer) panelData.get("deferredTaxesBalanceOrDebit");
		this.deferredTaxesBalanceCredit = (ExtendedBookingDataDetailContainer) panelData.get("deferredTaxesBalanceCredit");
		this.deferredTaxesDelta = (ExtendedBookingDataDetailContainer) panelData.get("deferredTaxesDelta");
		
		
		this.combinationList.clear();
		// The map entry must be a non-null list of combinations, because addAll fails on null.
		this.combinationList.addAll((List<ConsolidationBECombinationContainer>) panelData.get("combinationList"));
	}
	
	@Override
	protected void fillPanelDataMap(final Map<String, Object> panelData) {
		panelData.put("useBookingLogicUntil80", this.useBookingLogicUntil80);
		panelData.put("periods", this.periods);
		panelData.put("consolidateEveryMonth", this.consolidateEveryMonth);
		panelData.put("consolidationMainType", this.consolidationMainType);
		panelData.put("baseValuationLevel", this.baseValuationLevel);
		panelData.put("valuationLevel", this.valuationLevel);
		panelData.put("profitCenter", this.profitCenter);
		panelData.put("transactionCurrency", this.transactionCurrency);
		// Stores a list built from the iterator rather than the field itself, so the list in the
		// map is not the one doUpdateBy clears before adding all of its entries.
		panelData.put("combinationList", IteratorUtil.buildList(this.getCombinationIterator(), new ArrayList<ConsolidationBECombinationContainer>()));
		panelData.put("config", this.config);
		panelData.put("useDeferredTaxes", this.useDeferredTaxes);
		panelData.put("deferredTaxesBalanceOrDebit", this.deferredTaxesBalanceOrDebit);
		panelData.put("deferredTaxesBalanceCredit", this.deferredTaxesBalanceCredit);
		panelData.put("deferredTaxesDelta", this.deferredTaxesDelta);
	}
}
