/*
 * Holds the settings and entry lists of an account consolidation booking of the liabilities or
 * profit-and-loss type. The two entry lists are final and owned here: setters clear and refill
 * them, and getters return unmodifiable views. validate collects German error lines and shows them
 * together in one dialog titled after the main type. fillPanelDataMap and doUpdateBy write and
 * read the same fields under the same string keys, with the target valuation level stored as
 * "valuationLevel", so the two must be changed together.
 */
package com.calnolio.summa.shared.container.businessevent.legalconsolidation.accountconsolidation;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.summa.shared.ConsolidationMainType;
import com.calnolio.summa.shared.container.businessevent.BusinessEventDataContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.ExtendedConsolidationValueEntryContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.ProfitCenterHolderEntryContainer;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;
import java.util.Map;

import ln.base_data.i18n.UIText;
import ln.base_data.other.UITextBlockGlobalBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The data of an account consolidation booking: the entries of the consolidation units (by profit
 * center), the difference entries that balance them, and the valuation levels booked from and to.
 */
public final class AccountConsolidationBEDataContainer extends BusinessEventDataContainer {

	private ConsolidationMainType consolidationMainType;
	private IdentifiableView baseValuationLevel;
	private IdentifiableView targetValuationLevel;
	private IdentifiableView profitCenter;
	private TransactionCurrencyTreeDataNode transactionCurrency;
	/**
	 * setPeriods and getPeriods each copy the array. fitToMonthRange passes the caller's array to
	 * the entries unchanged.
	 */
	private Period[] periods;
	private boolean consolidateEveryMonth;
	/**
	 * Only cleared and refilled, never replaced, so the unmodifiable views that getters hand out
	 * stay views of the current entries.
	 */
	private final List<ProfitCenterHolderEntryContainer> defaultEntryContainerList = new ArrayList<>();
	private final List<ExtendedConsolidationValueEntryContainer> diffEntryContainerList = new ArrayList<>();
	private AccountTreeDataNode defaultDifferenceOrDebitAccount;
	private AccountTreeDataNode defaultDifferenceCreditAccount;
	private long defaultLimitValue;

	public AccountConsolidationBEDataContainer() {
	}

	@NotNull
	@Override
	public BusinessEventType getBusinessEventType() {
		return BusinessEventType.ACCOUNT_CONSOLIDATION_BE;
	}

	@Override
	public boolean validate(UIContext context) {
		List<UIText> errors = new ArrayList<>();
		// A name that is null or NIL both count as missing.
		if (getName() == null || getName().isNIL()) {
			errors.add(UIText.DE("- Name fehlt"));
		}
		if (transactionCurrency == null) {
			errors.add(UIText.DE("- Es wurde keine Transaktionswährung angegeben!"));
		}
		// A single difference entry without an account is enough. The break adds the message once,
		// however many entries lack one.
		for (ExtendedConsolidationValueEntryContainer entry : diffEntryContainerList) {
			if (entry.getAccount() == null) {
				errors.add(UIText.DE("- Differenzkonto fehlt"));
				break;
			}
		}
		// Returns without a dialog when nothing is wrong. Otherwise every collected error is
		// shown, each on its own line below the heading.
		if (errors.isEmpty()) {
			return true;
		}
		UITextBlockGlobalBuilder error = UITextBlockGlobalBuilder.create(UIText.DE("Die Buchung kann nicht gespeichert werden:"));
		error.appendLine();
		for (UIText line : errors) {
			error.appendLine();
			error.append(line);
		}
		// The title comes from consolidationMainType, so it must be set whenever validation fails.
		LNExceptionDialogCreator.newDialog(context).withTitle(consolidationMainType.getText()).withMessage(error.toUITextBlock()).show();
		return false;
	}

	@NotNull
	public UIText getTypeDescription() {
		// Only the two consolidation types have a description. Any other type throws
		// IllegalStateException, and a null type fails in the switch itself.
		switch (getConsolidationMainType()) {
			case LIABILITIES_CONSOLIDATION:
				return UIText.DE("Kontenweise Schuldenkonsolidierung");
			case PROFIT_LOSS_CONSOLIDATION:
				return UIText.DE("Kontenweise Aufwands- und Ertragskonsolidierung");
			default:
				throw new IllegalStateException("snh: Unexpected type: " + getConsolidationMainType());
		}
	}

	public ConsolidationMainType getConsolidationMainType() {
		return consolidationMainType;
	}

	public void setConsolidationMainType(ConsolidationMainType consolidationMainType) {
		this.consolidationMainType = consolidationMainType;
	}

	public IdentifiableView getBaseValuationLevel() {
		return baseValuationLevel;
	}

	public void setBaseValuationLevel(IdentifiableView baseValuationLevel) {
		this.baseValuationLevel = baseValuationLevel;
	}

	public IdentifiableView getTargetValuationLevel() {
		return targetValuationLevel;
	}

	public void setTargetValuationLevel(IdentifiableView targetValuationLevel) {
		this.targetValuationLevel = targetValuationLevel;
	}

	@Nullable
	public IdentifiableView getProfitCenter() {
		return profitCenter;
	}

	public void setProfitCenter(@Nullable IdentifiableView profitCenter) {
		this.profitCenter = profitCenter;
	}

	public TransactionCurrencyTreeDataNode getTransactionCurrency() {
		return transactionCurrency;
	}

	public void setTransactionCurrency(TransactionCurrencyTreeDataNode transactionCurrency) {
		this.transactionCurrency = transactionCurrency;
	}

	public Period[] getPeriods() {
		// Returns null while no periods were set. Otherwise it returns a copy, so changes by the
		// caller do not reach the stored array.
		return periods == null ? null : Arrays.copyOf(periods, periods.length);
	}

	public void setPeriods(Period[] periods) {
		// Takes a copy of the array, which therefore must not be null.
		this.periods = Arrays.copyOf(periods, periods.length);
	}

	public boolean isConsolidateEveryMonth() {
		return consolidateEveryMonth;
	}

	public void setConsolidateEveryMonth(boolean consolidateEveryMonth) {
		this.consolidateEveryMonth = consolidateEveryMonth;
	}

	public List<ProfitCenterHolderEntryContainer> getDefaultEntryContainerList() {
		return Collections.unmodifiableList(defaultEntryContainerList);
	}

	public void setDefaultEntryContainerList(List<ProfitCenterHolderEntryContainer> entries) {
		// The entries are copied into the owned list. Clearing first means the list must not be
		// one of this container's own views.
		defaultEntryContainerList.clear();
		defaultEntryContainerList.addAll(entries);
	}

	public List<ExtendedConsolidationValueEntryContainer> getDiffEntryContainerList() {
		return Collections.unmodifiableList(diffEntryContainerList);
	}

	public void setDiffEntryContainerList(List<ExtendedConsolidationValueEntryContainer> entries) {
		diffEntryContainerList.clear();
		diffEntryContainerList.addAll(entries);
	}

	/** Makes the entry the only difference entry. */
	public void setFirstDiffEntryContainer(ExtendedConsolidationValueEntryContainer entry) {
		// The singleton's element is copied into the mutable list, so entries can still be added
		// afterwards, for example by validateFirstDiffEntryContainer.
		setDiffEntryContainerList(Collections.singletonList(entry));
	}

	/** Makes sure there is a first difference entry: adds one without account if the list is empty. */
	public void validateFirstDiffEntryContainer() {
		// Adds an entry only to an empty list. An existing first entry, with or without an
		// account, stays as it is.
		if (diffEntryContainerList.isEmpty()) {
			diffEntryContainerList.add(new ExtendedConsolidationValueEntryContainer());
		}
	}

	/** Sets the periods and drops the entries' values of other periods. */
	public void fitToMonthRange(Period[] newPeriods) {
		// All entries are fitted to the same new periods. Difference entries also drop their
		// tooltips outside those periods.
		setPeriods(newPeriods);
		for (ProfitCenterHolderEntryContainer entry : defaultEntryContainerList) {
			entry.fitToTimeLevelMonthRange(newPeriods);
		}
		for (ExtendedConsolidationValueEntryContainer entry : diffEntryContainerList) {
			entry.fitToTimeLevelMonthRange(newPeriods);
			entry.clearTooltipsNotInPeriods(newPeriods);
		}
	}

	/** Removes the values of all entries. */
	public void clearValues() {
		// Only values are removed. The entries themselves and their accounts stay.
		for (ProfitCenterHolderEntryContainer entry : defaultEntryContainerList) {
			entry.clearValues();
		}
		for (ExtendedConsolidationValueEntryContainer entry : diffEntryContainerList) {
			entry.clearValues();
		}
	}

	public AccountTreeDataNode getDefaultDifferenceOrDebitAccount() {
		return defaultDifferenceOrDebitAccount;
	}

	public void setDefaultDifferenceOrDebitAccount(@Nullable AccountTreeDataNode account) {
		this.defaultDifferenceOrDebitAccount = account;
	}

	public AccountTreeDataNode getDefaultDifferenceCreditAccount() {
		return defaultDifferenceCreditAccount;
	}

	public void setDefaultDifferenceCreditAccount(@Nullable AccountTreeDataNode account) {
		this.defaultDifferenceCreditAccount = account;
	}

	/** The difference from which a consolidation counts as critical. */
	public long getDefaultLimitValue() {
		return defaultLimitValue;
	}

	public void setDefaultLimitValue(long defaultLimitValue) {
		this.defaultLimitValue = defaultLimitValue;
	}

	@Override
	protected void fillPanelDataMap(Map<String, Object> panelData) {
		panelData.put("periods", periods);
		panelData.put("consolidateEveryMonth", consolidateEveryMonth);
		panelData.put("consolidationMainType", consolidationMainType);
		panelData.put("baseValuationLevel", baseValuationLevel);
		panelData.put("valuationLevel", targetValuationLevel);
		panelData.put("profitCenter", profitCenter);
		panelData.put("transactionCurrency", transactionCurrency);
		// The lists go into the map as fresh copies. doUpdateBy can then hand them to the setters,
		// whose clear empties only the owned list and not the copy being read.
		panelData.put("defaultEntryContainerList", new ArrayList<>(defaultEntryContainerList));
		panelData.put("diffEntryContainerList", new ArrayList<>(diffEntryContainerList));
		panelData.put("defaultDifferenceOrDebitAccount", defaultDifferenceOrDebitAccount);
		panelData.put("defaultDifferenceCreditAccount", defaultDifferenceCreditAccount);
		panelData.put("defaultLimitValue", defaultLimitValue);
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void doUpdateBy(Map<String, Object> panelData) {
		// keys as written in fillPanelDataMap
		periods = (Period[]) panelData.get("periods");
		// Unboxing cast: a missing key or a null value here throws NullPointerException, as it
		// does for defaultLimitValue below.
		consolidateEveryMonth = (boolean) panelData.get("consolidateEveryMonth");
		consolidationMainType = (ConsolidationMainType) panelData.get("consolidationMainType");
		baseValuationLevel = (IdentifiableView) panelData.get("baseValuationLevel");
		// Read under "valuationLevel", the key that fillPanelDataMap writes for the target level.
		targetValuationLevel = (IdentifiableView) panelData.get("valuationLevel");
		profitCenter = (IdentifiableView) panelData.get("profitCenter");
		transactionCurrency = (TransactionCurrencyTreeDataNode) panelData.get("transactionCurrency");
		setDefaultEntryContainerList((List<ProfitCenterHolderEntryContainer>) panelData.get("defaultEntryContainerList"));
		setDiffEntryContainerList((List<ExtendedConsolidationValueEntryContainer>) panelData.get("diffEntryContainerList"));
		defaultDifferenceOrDebitAccount = (AccountTreeDataNode) panelData.get("defaultDifferenceOrDebitAccount");
		defaultDifferenceCreditAccount = (AccountTreeDataNode) panelData.get("defaultDifferenceCreditAccount");
		defaultLimitValue = (long) panelData.get("defaultLimitValue");
	}
}
