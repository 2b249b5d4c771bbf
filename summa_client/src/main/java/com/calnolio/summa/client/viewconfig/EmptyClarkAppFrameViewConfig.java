/*
 * Stands in for a frame view configuration that holds no values at all. Almost every getter and
 * setter throws UnsupportedOperationException, while a few consolidated-statement and
 * multidimensional-selection accessors return null or false, or ignore their argument. The one
 * part that really works is change notification. Listeners reach the object through a
 * PropertyChangeFacade and a VetoableChangeFacade, each built on first request. Because the class
 * is also a PropertyChangeListener, any event it receives is re-fired with this object as its
 * source. Events are dropped until getPropertyChangeFacade has been called once, since that call
 * creates the support object that firePropertyChange needs.
 */
package com.calnolio.summa.client.viewconfig;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.DialogBoundsConfig;
import com.calnolio.lisa.application.viewconfig.History;
import com.calnolio.lisa.application.viewconfig.TaskViewConfig;
import com.calnolio.lisa.application.viewconfig.TaxonomyConfigurationViewConfig;
import com.calnolio.lisa.application.viewconfig.ViewConfig;
import com.calnolio.lisa.beans.LNVetoableChangeSupport;
import com.calnolio.lisa.beans.PropertyChangeFacade;
import com.calnolio.lisa.beans.VetoableChangeFacade;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Periodicity;
import com.calnolio.lisa.util.print.ScalablePrintProperties;
import com.calnolio.summa.client.misc.splitup.AccountValueSplitUpDialogViewProperties;
import com.calnolio.summa.client.sections.journal.creditlineinterest.CreditLineInterestSummaryReportBuilder;
import com.calnolio.summa.client.sections.journal.formbe.periodform.context.PeriodFormViewState;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;
import com.calnolio.summa.shared.viewconfig.DigitAndPeriodViewConfig;
import com.calnolio.summa.shared.viewconfig.HideElementsConfiguration;

import java.awt.Rectangle;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Can be handed to code that expects a ClarkAppFrameViewConfig when that code only registers
 * listeners or uses the tolerant accessors near the end. Any call touching layout, currencies,
 * consolidatables, time levels, task views or persistence ends in an unchecked exception. That
 * exception goes straight to the caller, and no field is changed first.
 */
public class EmptyClarkAppFrameViewConfig implements ClarkAppFrameViewConfig, PropertyChangeListener {

	/**
	 * Returns null, not a copy and not an exception, unlike createCopy further down, which throws.
	 * Code that copies the configuration must check for null, or its first call on the "copy"
	 * fails with a NullPointerException.
	 */
	@Override
	public ClarkAppFrameViewConfig createBusinessEventCopy() {
		return null;
	}

	/**
	 * The navigator layout accessors from here on keep no divider positions or visibility flags.
	 * The int and boolean getters throw instead of returning 0 or false, so a caller cannot
	 * mistake this object for a configuration that has real defaults.
	 */
	@Override
	public int getNavigatorDetailDividerLocation() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setNavigatorDetailDividerLocation(int navigatorDetailDividerLocation) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getNavigatorDividerLocation() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setNavigatorDividerLocation(int navigatorDividerLocation) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setNavigatorDetailsVisibility(boolean isVisible) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isNavigatorDetailVisible() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setNavigatorVisible(boolean isVisible) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isNavigatorVisible() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setNavigatorFixed(boolean isFixed) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isNavigatorFixed() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Both the byte-coded summary blocks and the set of credit-line report options are refused. No
	 * empty set or zero mask comes back that a caller could treat as "nothing enabled".
	 */
	@Override
	public byte getEnabledCreditBESummaryBlocks() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setEnabledCreditBESummaryBlocks(byte enabledSummaryBlocks) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Set<CreditLineInterestSummaryReportBuilder.SummaryReportOption> getEnabledCreditLineBESummaryReportBlocks() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setEnabledCreditLineBESummaryReportBlocks(Set<CreditLineInterestSummaryReportBuilder.SummaryReportOption> creditlineEnabledSummaryReportBlocks) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The sub-configuration holders (external booking dialog, assignment table, chart) throw on
	 * both get and set. A caller cannot obtain a nested config object from here and fill it in.
	 */
	@Override
	public void setExternalBookingDialogConfig(ExternalBookingDialogConfig dialogConfig) {
		throw new UnsupportedOperationException();
	}

	@Override
	public ExternalBookingDialogConfig getExternalBookingDialogConfig() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public AssignmentTableViewConfig getAssignmentTableViewConfig() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void setAssignmentTableViewConfig(AssignmentTableViewConfig assignmentTableViewConfig) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getStatisticModelAssignmentPositionColumnWidth() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void setStatisticModelAssignmentPositionColumnWidth(int statisticModelAssignmentPositionColumnWidth) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setFormChartConfig(FinancialChartViewConfig formChartConfig) {
		throw new UnsupportedOperationException();
	}

	@Override
	public FinancialChartViewConfig getFormChartConfig() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Display flags such as inverted rates, comments, debit/credit view and five-digit rates are
	 * not stored. Setting one and reading it back gives two exceptions, not a round trip.
	 */
	@Override
	public boolean isInvertRates() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setInvertRates(boolean invertRates) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean shouldShowComments() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setShouldShowComments(boolean shouldShowComments) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setDebitCreditView(boolean debitCreditView) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isDebitCreditView() {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isShowFiveDigitsForCurrencyRates() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void setShowFiveDigitsForCurrencyRates(boolean showFiveDigits) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * In the set/force pairs from here on, both variants behave the same way in this class. Each
	 * throws before any state is written and before any listener is told, so setting and forcing
	 * cannot be told apart here.
	 */
	@Override
	public void setConsolidatablePath1(TreeDataNode[] path) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void forceConsolidatablePath1(TreeDataNode[] path) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The "first enabled" lookups have no fallback value. Asking for a default currency, partner,
	 * time level, consolidatable or valuation level from this object always raises
	 * UnsupportedOperationException, never null.
	 */
	@Override
	public DisplayCurrencyTreeDataNode getFirstEnabledDisplayCurrency() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public TransactionCurrencyTreeDataNode getFirstEnabledTransactionCurrency() {
		throw new UnsupportedOperationException();
	}

	@Override
	public DisplayCurrencyTreeDataNode getDisplayCurrency1() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setDisplayCurrency1(DisplayCurrencyTreeDataNode displayCurrency1) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void forceDisplayCurrency1(DisplayCurrencyTreeDataNode displayCurrency1) {
		throw new UnsupportedOperationException();
	}

	@Override
	public DisplayCurrencyTreeDataNode getDisplayCurrency2() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setDisplayCurrency2(DisplayCurrencyTreeDataNode displayCurrency2) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void forceDisplayCurrency2(DisplayCurrencyTreeDataNode displayCurrency2) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Transaction currencies follow the same numbered get/set/force scheme as display currencies,
	 * and every one of these throws.
	 */
	@Override
	public TransactionCurrencyTreeDataNode getTransactionCurrency1() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setTransactionCurrency1(TransactionCurrencyTreeDataNode transactionCurrency1) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void forceTransactionCurrency1(TransactionCurrencyTreeDataNode transactionCurrency1) {
		throw new UnsupportedOperationException();
	}

	@Override
	public TransactionCurrencyTreeDataNode getTransactionCurrency2() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setTransactionCurrency2(TransactionCurrencyTreeDataNode transactionCurrency2) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void forceTransactionCurrency2(TransactionCurrencyTreeDataNode transactionCurrency2) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Legal entity partners are typed as IdentifiableView, not as a tree node. They are refused in
	 * the same way as the currency slots above.
	 */
	@Override
	public IdentifiableView getFirstEnabledLegalEntityPartner() {
		throw new UnsupportedOperationException();
	}

	@Override
	public IdentifiableView getLegalEntityPartner1() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setLegalEntityPartner1(IdentifiableView identifiableView) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void forceLegalEntityPartner1(IdentifiableView identifiableView) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IdentifiableView getLegalEntityPartner2() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setLegalEntityPartner2(IdentifiableView identifiableView) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void forceLegalEntityPartner2(IdentifiableView identifiableView) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IdentifiableView getFirstEnabledTimeLevel() {
		throw new UnsupportedOperationException();
	}

	@Override
	public IdentifiableView getTimeLevel1() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setTimeLevel1(IdentifiableView timeLevel1) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void forceTimeLevel1(IdentifiableView timeLevel1) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Consolidatable access comes as a single node and as a path array. Neither is backed by
	 * storage, so no array, empty or otherwise, is ever handed out.
	 */
	@Override
	public TreeDataNode getFirstEnabledConsolidatable() {
		throw new UnsupportedOperationException();
	}

	@Override
	public TreeDataNode getConsolidatable1() {
		throw new UnsupportedOperationException();
	}

	@Override
	public TreeDataNode[] getConsolidatablePath1() {
		throw new UnsupportedOperationException();
	}

	@Override
	public IdentifiableView getFirstEnabledValuationLevel() {
		throw new UnsupportedOperationException();
	}

	@Override
	public IdentifiableView getValuationLevel1() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setValuationLevel1(IdentifiableView valuationLevel1) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void forceValuationLevel1(IdentifiableView valuationLevel1) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The default and last-selected booking valuation levels and month ranges are not remembered
	 * between calls, since each accessor throws before looking at its argument.
	 */
	@Override
	public ValuationLevelTreeDataNode getDefaultBookingValuationLevel() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setLastSelectedBookingValuationLevel(ValuationLevelTreeDataNode selectedValuationLevel) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setLastSelectedMonthRange(MonthRange selectedMonthRange) {
		throw new UnsupportedOperationException();
	}

	@Override
	public MonthRange getLastSelectedMonthRange() {
		throw new UnsupportedOperationException();
	}

	@Override
	public ValuationLevelTreeDataNode getLastSelectedBaseValuationLevel() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setDefaultBookingBaseValuationLevel(ValuationLevelTreeDataNode selectedValuationLevel) {
		throw new UnsupportedOperationException();
	}

	@Override
	public MonthRange getMonthRange1() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setMonthRange1(MonthRange monthRange1) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void forceMonthRange1(MonthRange monthRange1) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Financial view config, journal time level and currency time level again use the
	 * get/set/force pattern, and all of them are refused.
	 */
	@Override
	public IdentifiableView getFinancialViewConfig() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setFinancialViewConfig(IdentifiableView financialViewConfig) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void forceFinancialViewConfig(IdentifiableView financialViewConfig) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IdentifiableView getJournalTimeLevel() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setJournalTimeLevel(IdentifiableView journalTimeLevel) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void forceJournalTimeLevel(IdentifiableView journalTimeLevel) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The argument is never inspected in these throwing methods. A null Rectangle, or any other
	 * null argument below, therefore gives the same UnsupportedOperationException, not a
	 * NullPointerException.
	 */
	@Override
	public Rectangle getFinancialViewConfigDialogBounds() {
		throw new UnsupportedOperationException();
	}

	@Override
    public void setFinancialViewConfigDialogBounds(Rectangle bounds) {
		throw new UnsupportedOperationException();
    }

	/**
	 * Split pane positions are plain ints with no stored default. Callers that size a dialog from
	 * this object must catch the exception or take positions from elsewhere.
	 */
	@Override
	public int getFinancialViewConfigDialogSplitpaneLocation() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setFinancialViewConfigDialogSplitpaneLocation(int splitpaneLocation) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getFinancialViewConfigColumnTabSplitpaneLocation() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void setFinancialViewConfigColumnTabSplitpaneLocation(int financialViewConfigColumnTabsSplitPaneLocation) {
		throw new UnsupportedOperationException();
	}

	@Override
	public IdentifiableView getCurrencyTimeLevel() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setCurrencyTimeLevel(IdentifiableView currencyTimeLevel) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void forceCurrencyTimeLevel(IdentifiableView currencyTimeLevel) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Journal and account-overview consolidatables have their own paths, separate from the
	 * numbered slots above. They are refused all the same.
	 */
	@Override
	public TreeDataNode getJournalConsolidatable() {
		throw new UnsupportedOperationException();
	}

	@Override
	public TreeDataNode[] getJournalConsolidatablePath() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setJournalConsolidatablePath(TreeDataNode[] journalConsolidatablePath) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void forceJournalConsolidatablePath(TreeDataNode[] journalConsolidatablePath) {
		throw new UnsupportedOperationException();
	}

	@Override
	public TreeDataNode getAccountOverviewConsolidatable() {
		throw new UnsupportedOperationException();
	}

	@Override
	public TreeDataNode[] getAccountOverviewConsolidatablePath() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setAccountOverviewConsolidatablePath(TreeDataNode[] accountOverviewConsolidatablePath) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void forceAccountOverviewConsolidatablePath(TreeDataNode[] accountOverviewConsolidatablePath) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The journal synchronisation flag is not kept, so nothing here can link journal settings to
	 * other views.
	 */
	@Override
	public boolean isJournalPropertiesSynchronized() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setJournalPropertiesSynchronized(boolean journalPropertiesSynchronized) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Byte- and int-coded view settings throw rather than returning 0. Code that switches on these
	 * codes must not be given this object.
	 */
	@Override
	public int getViewType() {
		throw new UnsupportedOperationException();
	}

	@Override
	public byte getLedgerGetType() {
		throw new UnsupportedOperationException();
	}

	@Override
	public byte getAccountShowType() {
		throw new UnsupportedOperationException();
	}

	@Override
	public byte getAccountOverviewAccountShowType() {
		throw new UnsupportedOperationException();
	}

	@Override
	public Periodicity getPeriodicity() {
		throw new UnsupportedOperationException();
	}

	@Override
	public byte getFormBEDigitType() {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getFormBEDecimalDigits() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Aggregate settings objects (hidden elements, traffic lights, digit/period config) are not
	 * created on demand. Each getter throws instead of returning a fresh instance.
	 */
	@Override
	public HideElementsConfiguration getHideElementsConfiguration() {
		throw new UnsupportedOperationException();
	}

	@Override
	public TrafficLightConfiguration getTrafficLightConfiguration() {
		throw new UnsupportedOperationException();
	}

	@Override
	public DigitAndPeriodViewConfig getDigitAndPeriodViewConfig() {
		throw new UnsupportedOperationException();
	}

	/**
	 * The second slots (consolidatable, month range, time level, valuation level) are refused on
	 * read, and their setters and force methods further down are refused too.
	 */
	@Override
	public TreeDataNode getConsolidatable2() {
		throw new UnsupportedOperationException();
	}

	@Override
	public TreeDataNode[] getConsolidatablePath2() {
		throw new UnsupportedOperationException();
	}

	@Override
	public MonthRange getMonthRange2() {
		throw new UnsupportedOperationException();
	}

	@Override
	public IdentifiableView getTimeLevel2() {
		throw new UnsupportedOperationException();
	}

	@Override
	public IdentifiableView getValuationLevel2() {
		throw new UnsupportedOperationException();
	}

	/**
	 * The journal's cumulated-values flag and account show type are refused in both directions, as
	 * are the setters that follow.
	 */
	@Override
	public boolean getJournalCumulatedValues() {
		throw new UnsupportedOperationException();
	}

	@Override
	public byte getJournalAccountShowType() {
		throw new UnsupportedOperationException();
	}	

	@Override
	public FinancialSectionColumnWidths getFinancialSectionColumnWidths() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void setFinancialSectionColumnWidths(FinancialSectionColumnWidths financialSectionColumnWidths) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setJournalAccountShowType(byte showType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setJournalCumulatedValues(boolean journalCumulatedValues) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setHistoricalRatesPanel(boolean historicalRatesPanel) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isShowHistoricalRates() {
		throw new UnsupportedOperationException();
	}	
	
	/**
	 * Partner account consolidation column widths, filter flag and both divider positions all
	 * throw. No layout for that view can be saved in or restored from this object.
	 */
	@Override
	public PartnerAccountConsolidationBEColumnWidths getPartnerAccountConsolidationBEColumnWidths() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setPartnerAccountConsolidationBEColumnWidths(
			PartnerAccountConsolidationBEColumnWidths partnerAccountConsolidationBEColumnWidths) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean getPartnerAccountConsolidationBEShowOnlyCombinationsWithValues() {
		throw new UnsupportedOperationException();
    }
	
	@Override
    public void setPartnerAccountConsolidationBEShowOnlyCombinationsWithValues(
        boolean showOnlyCombinationsWithValues) {
		throw new UnsupportedOperationException();
    }

	@Override
	public int getPartnerAccountConsolidationBEHorizontalDividerPosition() {
		throw new UnsupportedOperationException();
    }
	
	@Override
	public void setPartnerAccountConsolidationBEHorizontalDividerPosition(int horizontalDividerPosition) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getPartnerAccountConsolidationBEVerticalDividerPosition() {
		throw new UnsupportedOperationException();
    }

	@Override
	public void setPartnerAccountConsolidationBEVerticalDividerPosition(int verticalDividerPosition) {
		throw new UnsupportedOperationException();
	}

	/**
	 * This run of setters mirrors the getters above. Each throws, so a caller cannot build a real
	 * configuration by starting from this object and setting fields one by one.
	 */
	@Override
	public void setViewType(int viewType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setAccountShowType(byte accountShowType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setAccountOverviewAccountShowType(byte accountOverviewAccountShowType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setLedgerGetType(byte ledgerGetType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setPeriodicity(Periodicity periodicity) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setHideElementsConfiguration(HideElementsConfiguration hideElementsConfiguration) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Column widths are looked up per client name. The name is never read here, so any string,
	 * including null, gets the exception.
	 */
	@Override
	public void setViewConfigColumnWidths(String clientName, BusinessEventColumnWidths viewConfigColumnWidths) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setFinancialChartViewConfig(FinancialChartViewConfig financialChartViewConfig) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setTrafficLightConfiguration(TrafficLightConfiguration trafficLightConfiguration) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setDigitAndPeriodViewConfig(DigitAndPeriodViewConfig digitAndPeriodViewConfig) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setConsolidatablePath2(TreeDataNode[] consolidatablePath2) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void forceConsolidatablePath2(TreeDataNode[] consolidatablePath2) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setMonthRange2(MonthRange monthRange2) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void forceMonthRange2(MonthRange monthRange2) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setTimeLevel2(IdentifiableView timeLevel2) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void forceTimeLevel2(IdentifiableView timeLevel2) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setValuationLevel2(IdentifiableView valuationLevel2) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void forceValuationLevel2(IdentifiableView valuationLevel2) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setFormBEDigitType(byte formBEDigitType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setFormBEDecimalDigits(int formBEDecimalDigits) {
		throw new UnsupportedOperationException();
	}
	
    public History getHistory() {
		throw new UnsupportedOperationException();
    }

    public FinancialChartViewConfig getFinancialChartViewConfig() {
		throw new UnsupportedOperationException();
    }

    public BusinessEventColumnWidths getViewConfigColumnWidths(String clientName) {
		throw new UnsupportedOperationException();
    }

    public PeriodFormViewState getPeriodFormViewState() {
		throw new UnsupportedOperationException();
    }

    /**
     * Declared to return a boolean, but it throws before producing one. The synchronize flag
     * therefore changes nothing.
     */
    public boolean setPeriodFormViewState(PeriodFormViewState periodFormViewState, boolean synchronize) {
		throw new UnsupportedOperationException();
    }
    
    /**
     * The difference and subtotal column flags are refused both ways. The setter names drop the
     * "Show" prefix that the getters carry, so a pair is matched as isShowQuarterSubTotalColumns
     * with setQuarterSubTotalColumns.
     */
    public boolean isShowRelativeDifferenceColumns() {
		throw new UnsupportedOperationException();
    }

    public void setShowRelativeDifferenceColumns(boolean showRelativeDifferenceColumns) {
		throw new UnsupportedOperationException();
    }

    public boolean isShowAbsoluteDifferenceColumns() {
		throw new UnsupportedOperationException();
    }

    public void setShowAbsoluteDifferenceColumns(boolean showAbsoluteDifferenceColumns) {
		throw new UnsupportedOperationException();
    }

    public boolean isShowQuarterSubTotalColumns() {
		throw new UnsupportedOperationException();
    }

    public void setQuarterSubTotalColumns(boolean quarterSubTotalColumns) {
		throw new UnsupportedOperationException();
    }

    public boolean isShowYearSubTotalColumns() {
		throw new UnsupportedOperationException();
    }

    public void setYearSubTotalColumns(boolean yearSubTotalColumns) {
		throw new UnsupportedOperationException();
    }

	@Override
	public AccountValueSplitUpDialogViewProperties getAccountValueSplitupDialogViewProperties() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setAccountValueSplitupDialogViewProperties(AccountValueSplitUpDialogViewProperties accountValueSplitupDialogViewProperties) {
		throw new UnsupportedOperationException();
	}

	@Override
	public boolean isSearchAccounts() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void setSearchAccounts(boolean searchAccounts) {
		throw new UnsupportedOperationException();
	}

	public boolean isSearchPositions() {
		throw new UnsupportedOperationException();
    }

    @Override
    public void setSearchPositions(boolean searchPositions) {
		throw new UnsupportedOperationException();
    }
    	
	
	/**
	 * Stays null until getPropertyChangeFacade runs. firePropertyChange tests this field, so any
	 * event fired before that first call is silently discarded.
	 */
	private PropertyChangeSupport propertyChangeSupport = null;
	/**
	 * Wraps propertyChangeSupport and is assigned in the same branch. The two fields are therefore
	 * either both null or both set.
	 */
	private PropertyChangeFacade propertyChangeFacade = null;
	/**
	 * Created lazily together with vetoableChangeFacade, with this object as the source bean, in
	 * the same way as the property change pair.
	 */
	private LNVetoableChangeSupport vetoableChangeSupport = null;
	private VetoableChangeFacade vetoableChangeFacade = null;
	
	/**
	 * The support object is created only inside getPropertyChangeFacade, so no listener can be
	 * attached before then, and dropping the event loses nothing. Being protected, it lets
	 * subclasses fire events through the same lazily created support.
	 */
	protected void firePropertyChange(PropertyChangeEvent event) {
		if (propertyChangeSupport != null) {
			propertyChangeSupport.firePropertyChange(event);
		}
	}

	/**
	 * The first call creates the support with this object as source and wraps it in a new facade.
	 * Every later call returns that same facade, so listeners added through it on the first call
	 * still receive events fired afterwards.
	 */
	@Override
	public PropertyChangeFacade getPropertyChangeFacade() {
		if (propertyChangeSupport == null) {
			propertyChangeSupport = new PropertyChangeSupport(this);
			propertyChangeFacade = new PropertyChangeFacade(propertyChangeSupport);
		}

		return propertyChangeFacade;
	}

	/**
	 * Built the same way as the property change facade: the first call creates
	 * LNVetoableChangeSupport and its facade, and later calls return the stored facade unchanged.
	 */
	@Override
	public VetoableChangeFacade getVetoableChangeFacade() {
		if (vetoableChangeSupport == null) {
			vetoableChangeSupport = new LNVetoableChangeSupport(this);
			vetoableChangeFacade = new VetoableChangeFacade(vetoableChangeSupport);
		}

		return vetoableChangeFacade;
	}

	/**
	 * Re-wraps the incoming event so listeners see this configuration as the source, keeping its
	 * name and old and new values. For example, an event named "x" going from 1 to 2 is passed on
	 * with source this. PropertyChangeSupport does not fire when old and new are equal and
	 * non-null, so 3 to 3 is dropped. The new event carries no propagation id, and nothing reaches
	 * listeners if no facade was requested yet.
	 */
	@Override
	public void propertyChange(PropertyChangeEvent event) {
		PropertyChangeEvent propertyChangeEvent = new PropertyChangeEvent(this, event.getPropertyName(), event.getOldValue(), event.getNewValue());
		firePropertyChange(propertyChangeEvent);		
	}

	/**
	 * Per-section property maps are refused, and the raw Map argument is never read.
	 */
	@Override
	public void setSectionProperties(String sectionName, Map properties) {
		throw new UnsupportedOperationException();
	}

	@Override
	public Map<String, Object> getSectionProperties(String sectionName) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Scalable print settings per section are refused in the same way.
	 */
	@Override
	public ScalablePrintProperties getScalablePrintProperties(String sectionName) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setScalablePrintProperties(String sectionName, ScalablePrintProperties printProperties) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The task view settings (states, sort type, column types, current-week flag, column widths)
	 * are refused, as is the task view config object itself.
	 */
	@Override
	public TaskViewConfig getTaskViewConfig() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setTaskViewConfigTaskStates(List<Byte> selectedTaskStates) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setTaskViewConfigSortType(byte selectedSortType) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The audit trail column width is an int with no stored default, so reading it throws.
	 */
	@Override
	public void setAuditTrailPermissionTableFirstColumnWidth(int width) {
		throw new UnsupportedOperationException();
	}

	@Override
	public int getAuditTrailPermissionTableFirstColumnWidth() {
		throw new UnsupportedOperationException();
	}

	/**
	 * No certificate path is held; both get and set throw.
	 */
	@Override
	public String getCertificatePath() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setCertificatePath(String certificatePath) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setTaskViewConfigColumnTypes(List<Byte> selectedColumnTypes) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setTaskViewConfigDisplayCurrentWeek(boolean displayCurrentWeek) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Returns a boxed Integer, yet no null is ever produced here; the call throws instead.
	 */
	@Override
	public Integer getTaskViewColumnWidth(byte columnType) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setTaskViewColumnWidth(byte columnType, int width) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The long user ids are never read, so no pairing of users is stored or returned.
	 */
	@Override
	public long getSelectedTasksOfUsersUser(long selectedUserId) {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setSelectedTasksOfUsersUser(long selectedUserId, long selectedOfUserUserId) {
		throw new UnsupportedOperationException();
	}

	/**
	 * No dialog bounds config is available from this object.
	 */
	@Override
	public DialogBoundsConfig getDialogBoundConfig() {
		throw new UnsupportedOperationException();
	}

	/**
	 * The retained-earnings view type is byte-coded like the other view types above, and refused
	 * in the same way.
	 */
	@Override
	public byte getRetainedEarningsPositionViewType() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void setRetainedEarningsPositionViewType(byte retainedEarningsPositionViewType) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Throws instead of doing nothing. Code that disposes configurations in bulk must not call
	 * kill on this object, or must catch the exception.
	 */
	@Override
	public void kill() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Throws, while createBusinessEventCopy at the top returns null. The two copy routes therefore
	 * fail differently.
	 */
	@Override
	public ViewConfig createCopy() {
		throw new UnsupportedOperationException();
	}

	/**
	 * Persistence is refused both ways, so this object cannot be written to or restored from a
	 * persistent map.
	 */
	@Override
	public Map<String,Object> storeToPersistent() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void loadFromPersistent(Map<String, Object> persistentMap) {
		throw new UnsupportedOperationException();
	}

	/**
	 * No per-section dimension switch is kept, and the section id is not read.
	 */
	@Override
	public boolean isDimensionPropertyEnabled(String sectionId) {
		throw new UnsupportedOperationException();
	}

	/**
	 * Help topic language choices are not stored; the topic id and language list are ignored.
	 */
	@Override
	public void setHelpTopicSelectedLanguageKeys(Long helpTopicId, List<String> selectedLanguageKeys) {
		throw new UnsupportedOperationException();
	}

	@Override
	public List<String> getHelpTopicSelectedLanguageKeys(Long helpTopicId) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * The translation view config cannot be read or replaced here.
	 */
	@Override
	public TranslationViewConfig getTranslationViewConfig() {
		throw new UnsupportedOperationException();
	}
	
	@Override
	public void setTranslationViewConfig(TranslationViewConfig translationViewConfig) {
		throw new UnsupportedOperationException();
	}

	/**
	 * The employee form explanation flag is refused in both directions.
	 */
	@Override
	public boolean isShowEmployeeFormExplanations() {
		throw new UnsupportedOperationException();
	}

	@Override
	public void setShowEmployeeFormExplanations(boolean showEmployeeFormExplanations) {
		throw new UnsupportedOperationException();
	}

	/**
	 * One of the tolerant accessors: it returns null instead of throwing. Callers must treat null
	 * as "no journal group chosen".
	 */
	@Override
	public IdentifiableView getConsolidatedStatementJournalGroup() {
		return null;
	}

	/**
	 * The argument is dropped, so a later getter call still returns null, and no property change
	 * event is fired.
	 */
	@Override
	public void setConsolidatedStatementJournalGroup(IdentifiableView consolidatedStatementJournalGroup) {
		//not needed here
	}

	/**
	 * Returns null in the same way as the journal group getter, and the setter below ignores its
	 * argument.
	 */
	@Override
	public IdentifiableView getConsolidatedStatementJournalTimeLevel() {
		return null;
	}

	@Override
	public void setConsolidatedStatementJournalTimeLevel(IdentifiableView consolidatedStatementJournalTimelevel) {
		//not needed here
	}

	/**
	 * Reports that the configured consolidatables do not differ, which is what callers get when
	 * nothing is configured.
	 */
	@Override
	public boolean areConfiguredConsolidablesDifferent() {
		return false;
	}
	
	/**
	 * Reports no difference between the configured valuation levels, matching the consolidatables
	 * check above.
	 */
	@Override
	public boolean areConfiguredValuationLevelsDifferent() {
		return false;
	}

	/**
	 * The taxonomy configuration cannot be read from this object.
	 */
	@Override
	public TaxonomyConfigurationViewConfig getTaxonomyConfigurationViewConfig() {
		throw new UnsupportedOperationException();
	}

	/**
	 * The selection map is ignored for any entityId. The matching getter returns null afterwards,
	 * never an empty map.
	 */
	@Override
	public void setMultidimensionalSelectionMap(long entityId, Map<String, Long> selectedIds) {
		//not needed here
	}

	/**
	 * Returns null for every entityId. Callers must check for null before looking up a dimension
	 * key.
	 */
	@Override
	public Map<String, Long> getMultidimensionalSelectionMap(long entityId) {
		return null;
	}
	
	/**
	 * Generic key lookup is refused for any key, including null.
	 */
	public Object getProperty(String key) {
		throw new UnsupportedOperationException();
	}
	
	/**
	 * Declared to return whether the value was stored, but it throws before returning, so callers
	 * never see true or false from this object.
	 */
	public boolean setProperty(String key, Object value) {
		throw new UnsupportedOperationException();
	}
}
