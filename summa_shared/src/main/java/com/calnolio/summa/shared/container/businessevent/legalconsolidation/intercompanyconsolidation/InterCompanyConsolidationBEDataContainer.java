/*
 * Holds the header settings of an intercompany consolidation booking (main type, base and target
 * valuation level, profit center, transaction currency, periods, two flags) and its base and
 * target entry lists. validate collects every missing-data message and shows them together in one
 * dialog before returning false. fitToMonthRange and clearValues pass a change on to each entry of
 * both lists. fillPanelDataMap and doUpdateBy move the whole state to and from a string-keyed map,
 * so the two must use the same keys. The period array is copied by its getter and setter, and both
 * lists are handed out read-only.
 */
package com.calnolio.summa.shared.container.businessevent.legalconsolidation.intercompanyconsolidation;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.summa.shared.ConsolidationMainType;
import com.calnolio.summa.shared.container.businessevent.BusinessEventDataContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.ProfitCenterHolderEntryContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.entry.QuoteConsolidationValueEntryContainer;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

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
 * The data of an intercompany consolidation booking: the base entries of the consolidation units
 * (by profit center) and the target entries they are distributed to, each with its quote.
 */
public final class InterCompanyConsolidationBEDataContainer extends BusinessEventDataContainer {

	/**
	 * Must be set before validate can report errors, since the dialog title is taken from it;
	 * getTypeDescription also reads it.
	 */
	private ConsolidationMainType consolidationMainType;
	private IdentifiableView baseValuationLevel;
	private IdentifiableView targetValuationLevel;
	private IdentifiableView profitCenter;
	private TransactionCurrencyTreeDataNode transactionCurrency;
	/**
	 * Null until setPeriods or doUpdateBy sets it; getPeriods then returns null.
	 */
	private Period[] periods;
	private boolean useBookingLogicUntil80;
	private boolean consolidateEveryMonth;
	private final List<ProfitCenterHolderEntryContainer> baseEntryContainerList = new ArrayList<>();
	private final List<QuoteConsolidationValueEntryContainer> targetEntryContainerList = new ArrayList<>();

	public InterCompanyConsolidationBEDataContainer() {
	}

	@NotNull
	@Override
	public BusinessEventType getBusinessEventType() {
		return BusinessEventType.IC_CONSOLIDATION_BE;
	}

	@Override
	public boolean validate(UIContext context) {
		List<UIText> errors = new ArrayList<>();
		// A name that is null or NIL counts as missing.
		if (getName() == null || getName().isNIL()) {
			errors.add(UIText.DE("- Name fehlt"));
		}
		if (transactionCurrency == null) {
			errors.add(UIText.DE("- Es wurde keine Transaktionswährung angegeben!"));
		}
		// The break gives one message however many target entries lack an account.
		for (QuoteConsolidationValueEntryContainer entry : targetEntryContainerList) {
			if (entry.getAccount() == null) {
				errors.add(UIText.DE("- Zielkonto fehlt"));
				break;
			}
		}
		// With nothing missing, no dialog is shown.
		if (errors.isEmpty()) {
			return true;
		}
		UITextBlockGlobalBuilder error = UITextBlockGlobalBuilder.create(UIText.DE("Die Buchung kann nicht gespeichert werden:"));
		error.appendLine();
		for (UIText line : errors) {
			error.appendLine();
			error.append(line);
		}
		// Shows the dialog and then returns false.
		LNExceptionDialogCreator.newDialog(context).withTitle(consolidationMainType.getText()).withMessage(error.toUITextBlock()).show();
		return false;
	}

	@NotNull
	public UIText getTypeDescription() {
		// Only the two listed types have a description; any other throws. A null type makes the
		// enum switch throw NullPointerException.
		switch (getConsolidationMainType()) {
			case LIABILITIES_CONSOLIDATION:
				return UIText.DE("Schuldenkonsolidierung mit Konzernverrechnung");
			case PROFIT_LOSS_CONSOLIDATION:
				return UIText.DE("Aufwands- und Ertragskonsolidierung mit Konzernverrechnung");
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
		// Hands out a copy, so callers cannot change the stored periods.
		return periods == null ? null : Arrays.copyOf(periods, periods.length);
	}

	public void setPeriods(Period[] periods) {
		// Stores a copy of the caller's array; a null array throws NullPointerException when its
		// length is read.
		this.periods = Arrays.copyOf(periods, periods.length);
	}

	public boolean useBookingLogicUntil80() {
		return useBookingLogicUntil80;
	}

	public void setUseBookingLogicUntil80(boolean useBookingLogicUntil80) {
		this.useBookingLogicUntil80 = useBookingLogicUntil80;
	}

	public boolean isConsolidateEveryMonth() {
		return consolidateEveryMonth;
	}

	public void setConsolidateEveryMonth(boolean consolidateEveryMonth) {
		this.consolidateEveryMonth = consolidateEveryMonth;
	}

	/** Sets the periods and drops the entries' values of other periods. */
	public void fitToMonthRange(Period[] newPeriods) {
		// The periods are set first, then every entry drops values outside them; target entries
		// also drop tooltips of other periods.
		setPeriods(newPeriods);
		for (ProfitCenterHolderEntryContainer entry : baseEntryContainerList) {
			entry.fitToTimeLevelMonthRange(newPeriods);
		}
		for (QuoteConsolidationValueEntryContainer entry : targetEntryContainerList) {
			entry.fitToTimeLevelMonthRange(newPeriods);
			entry.clearTooltipsNotInPeriods(newPeriods);
		}
	}

	/** Removes the values of all entries. */
	public void clearValues() {
		for (ProfitCenterHolderEntryContainer entry : baseEntryContainerList) {
			entry.clearValues();
		}
		for (QuoteConsolidationValueEntryContainer entry : targetEntryContainerList) {
			entry.clearValues();
		}
	}

	public List<ProfitCenterHolderEntryContainer> getBaseEntryContainerList() {
		// Read-only view of the live list; changes go through setBaseEntryList.
		return Collections.unmodifiableList(baseEntryContainerList);
	}

	public void setBaseEntryList(List<ProfitCenterHolderEntryContainer> entries) {
		// The list object itself is kept and refilled, so views handed out earlier see the new
		// entries.
		baseEntryContainerList.clear();
		baseEntryContainerList.addAll(entries);
	}

	public List<QuoteConsolidationValueEntryContainer> getTargetEntryContainerList() {
		return Collections.unmodifiableList(targetEntryContainerList);
	}

	public void setTargetEntryList(List<QuoteConsolidationValueEntryContainer> entries) {
		targetEntryContainerList.clear();
		targetEntryContainerList.addAll(entries);
	}

	@Override
	protected void fillPanelDataMap(Map<String, Object> panelData) {
		// Each key here must match the one read in doUpdateBy.
		panelData.put("periods", periods);
		panelData.put("useBookingLogicUntil80", useBookingLogicUntil80);
		panelData.put("consolidateEveryMonth", consolidateEveryMonth);
		panelData.put("consolidationMainType", consolidationMainType);
		panelData.put("baseValuationLevel", baseValuationLevel);
		// The target level is stored under "valuationLevel", not "targetValuationLevel".
		panelData.put("valuationLevel", targetValuationLevel);
		panelData.put("profitCenter", profitCenter);
		panelData.put("transactionCurrency", transactionCurrency);
		// The lists are copied, so the map keeps its own list of entries; the entry objects
		// themselves are shared.
		panelData.put("baseEntryContainerList", new ArrayList<>(baseEntryContainerList));
		panelData.put("targetEntryContainerList", new ArrayList<>(targetEntryContainerList));
	}

	@Override
	@SuppressWarnings("unchecked")
	protected void doUpdateBy(Map<String, Object> panelData) {
		// keys as written in fillPanelDataMap
		periods = (Period[]) panelData.get("periods");
		// Unboxing cast: a missing or null value throws NullPointerException.
		useBookingLogicUntil80 = (boolean) panelData.get("useBookingLogicUntil80");
		consolidateEveryMonth = (boolean) panelData.get("consolidateEveryMonth");
		consolidationMainType = (ConsolidationMainType) panelData.get("consolidationMainType");
		baseValuationLevel = (IdentifiableView) panelData.get("baseValuationLevel");
		targetValuationLevel = (IdentifiableView) panelData.get("valuationLevel");
		profitCenter = (IdentifiableView) panelData.get("profitCenter");
		transactionCurrency = (TransactionCurrencyTreeDataNode) panelData.get("transactionCurrency");
		// setBaseEntryList copies the entries into this object's own list, so the list in the map
		// is not kept.
		setBaseEntryList((List<ProfitCenterHolderEntryContainer>) panelData.get("baseEntryContainerList"));
		setTargetEntryList((List<QuoteConsolidationValueEntryContainer>) panelData.get("targetEntryContainerList"));
	}
}
