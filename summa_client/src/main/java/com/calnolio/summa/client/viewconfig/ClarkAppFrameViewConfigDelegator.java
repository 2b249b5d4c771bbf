/*
 * Wraps another ClarkAppFrameViewConfig and presents itself as that object, so reads and writes
 * through the wrapper act on the delegate's state. Every public method except the two facade
 * getters forwards its arguments to the delegate unchanged and returns the delegate's result.
 * Listener registration is the one place where the wrapper differs. The facade getters return
 * inner forwarders that pass add and remove calls on to the delegate's own facades, but they
 * silently drop any name-specific registration whose property name is in the ignore list given at
 * construction. Listeners registered without a property name are never filtered.
 */
package com.calnolio.summa.client.viewconfig;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.DialogBoundsConfig;
import com.calnolio.lisa.application.viewconfig.History;
import com.calnolio.lisa.application.viewconfig.TaskViewConfig;
import com.calnolio.lisa.application.viewconfig.TaxonomyConfigurationViewConfig;
import com.calnolio.lisa.application.viewconfig.ViewConfig;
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
import java.beans.PropertyChangeListener;
import java.beans.VetoableChangeListener;
import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Stores no view settings itself, so a value set through the wrapper is read back from the
 * delegate, and code holding the delegate directly sees the same values. Its only own state is the
 * copied ignore list and the two forwarder instances built at field initialisation.
 */
public class ClarkAppFrameViewConfigDelegator implements ClarkAppFrameViewConfig {

	/**
	 * Target of every forwarded call. It is assigned once in the constructor and never
	 * null-checked, so a null delegate only shows up as a NullPointerException on the first
	 * forwarded call or listener registration.
	 */
	private ClarkAppFrameViewConfig delegate;
	/**
	 * The forwarder is created during field initialisation, before the constructor body has
	 * assigned delegate. This works because the forwarder reads delegate afresh inside each method
	 * call rather than in its constructor.
	 */
	private PropertyChangeFacade propertyChangeFacade = new PropertyChangeForwarder();
	/**
	 * Built the same way as the property forwarder and filtered by the same ignore list, so a name
	 * ignored for change listeners is also ignored for vetoable listeners.
	 */
	private VetoableChangeFacade vetoableChangeFacade = new VetoableChangeForwarder();
	
	/**
	 * Property names whose name-specific listener registrations are dropped. It is consulted only
	 * by isIgnoredProperty and is never used to filter getProperty, setProperty or any typed
	 * setter.
	 */
	private String[] ignoredProperties;
	
	/**
	 * A null ignoredProperties array throws a NullPointerException here when length is read. An
	 * empty array leaves the forwarders passing every registration through.
	 */
	public ClarkAppFrameViewConfigDelegator(ClarkAppFrameViewConfig delegate, String[] ignoredProperties) {
		super();
		this.delegate = delegate;
		// The copy decouples the wrapper from the caller's array. For example, if the caller
		// passes {"a"} and later overwrites that element with "b", this wrapper still ignores "a"
		// and not "b". The strings themselves are shared, which is harmless because strings are
		// immutable.
		this.ignoredProperties = Arrays.copyOf(ignoredProperties, ignoredProperties.length);
	}

	/**
	 * This getter, like every plain accessor below it, keeps nothing locally. The divider location
	 * returned is whatever the delegate currently holds, including values set through other
	 * references to the delegate.
	 */
	public int getNavigatorDetailDividerLocation() {
		return delegate.getNavigatorDetailDividerLocation();
	}

	public void setNavigatorDetailDividerLocation(int value) {
		delegate.setNavigatorDetailDividerLocation(value);
	}

	public int getNavigatorDividerLocation() {
		return delegate.getNavigatorDividerLocation();
	}

	public void setNavigatorDividerLocation(int value) {
		delegate.setNavigatorDividerLocation(value);
	}

	public void setNavigatorDetailsVisibility(boolean value) {
		delegate.setNavigatorDetailsVisibility(value);
	}

	public boolean isNavigatorDetailVisible() {
		return delegate.isNavigatorDetailVisible();
	}

	public void setNavigatorVisible(boolean value) {
		delegate.setNavigatorVisible(value);
	}

	public boolean isNavigatorVisible() {
		return delegate.isNavigatorVisible();
	}

	public void setNavigatorFixed(boolean value) {
		delegate.setNavigatorFixed(value);
	}

	public boolean isNavigatorFixed() {
		return delegate.isNavigatorFixed();
	}

	/**
	 * No range check on the byte is made here, on either read or write. Any value set through the
	 * wrapper reaches the delegate as given.
	 */
	public byte getEnabledCreditBESummaryBlocks() {
		return delegate.getEnabledCreditBESummaryBlocks();
	}

	public void setEnabledCreditBESummaryBlocks(byte value) {
		delegate.setEnabledCreditBESummaryBlocks(value);
	}

	public void setExternalBookingDialogConfig(ExternalBookingDialogConfig config) {
		delegate.setExternalBookingDialogConfig(config);
	}

	/**
	 * The set is handed back exactly as the delegate returns it, with no copy made by the wrapper.
	 */
	public Set<CreditLineInterestSummaryReportBuilder.SummaryReportOption> getEnabledCreditLineBESummaryReportBlocks() {
		return delegate.getEnabledCreditLineBESummaryReportBlocks();
	}

	public void setEnabledCreditLineBESummaryReportBlocks(Set<CreditLineInterestSummaryReportBuilder.SummaryReportOption> creditLineBESummaryReportBlocks) {
		delegate.setEnabledCreditLineBESummaryReportBlocks(creditLineBESummaryReportBlocks);
	}

	public ExternalBookingDialogConfig getExternalBookingDialogConfig() {
		return delegate.getExternalBookingDialogConfig();
	}

	/**
	 * The returned copy comes straight from the delegate and is not wrapped. It therefore carries
	 * no ignore list, and name-specific listeners for ignored names can be registered on it.
	 */
	public ClarkAppFrameViewConfig createBusinessEventCopy() {
		return delegate.createBusinessEventCopy();
	}

	public AssignmentTableViewConfig getAssignmentTableViewConfig() {
		return delegate.getAssignmentTableViewConfig();
	}

	public void setAssignmentTableViewConfig(AssignmentTableViewConfig config) {
		delegate.setAssignmentTableViewConfig(config);
	}

	public int getStatisticModelAssignmentPositionColumnWidth() {
		return delegate.getStatisticModelAssignmentPositionColumnWidth();
	}

	public void setStatisticModelAssignmentPositionColumnWidth(int width) {
		delegate.setStatisticModelAssignmentPositionColumnWidth(width);
	}

	public void setFormChartConfig(FinancialChartViewConfig cfg) {
		delegate.setFormChartConfig(cfg);
	}

	public FinancialChartViewConfig getFormChartConfig() {
		return delegate.getFormChartConfig();
	}

	public boolean isInvertRates() {
		return delegate.isInvertRates();
	}

	public void setInvertRates(boolean invertRates) {
		delegate.setInvertRates(invertRates);
	}

	public boolean isShowFiveDigitsForCurrencyRates() {
		return delegate.isShowFiveDigitsForCurrencyRates();
	}

	public boolean shouldShowComments() {
		return delegate.shouldShowComments();
	}

	public void setShouldShowComments(boolean showComments) {
		delegate.setShouldShowComments(showComments);
	}

	public void setDebitCreditView(boolean debitCreditView) {
		delegate.setDebitCreditView(debitCreditView);
	}

	public boolean isDebitCreditView() {
		return delegate.isDebitCreditView();
	}

	public void setShowFiveDigitsForCurrencyRates(boolean show) {
		delegate.setShowFiveDigitsForCurrencyRates(show);
	}

	/**
	 * Both the set variant and the force variant below forward the path unchanged. Any difference
	 * in how they validate or notify is decided entirely by the delegate.
	 */
	public void setConsolidatablePath1(TreeDataNode[] path) {
		delegate.setConsolidatablePath1(path);
	}

	/**
	 * Forwarded without any ignore-list check. Calling the force variant through the wrapper has
	 * the same effect as calling it on the delegate.
	 */
	public void forceConsolidatablePath1(TreeDataNode[] path) {
		delegate.forceConsolidatablePath1(path);
	}

	public DisplayCurrencyTreeDataNode getFirstEnabledDisplayCurrency() {
		return delegate.getFirstEnabledDisplayCurrency();
	}

	public TransactionCurrencyTreeDataNode getFirstEnabledTransactionCurrency() {
		return delegate.getFirstEnabledTransactionCurrency();
	}

	public DisplayCurrencyTreeDataNode getDisplayCurrency1() {
		return delegate.getDisplayCurrency1();
	}

	public void setDisplayCurrency1(DisplayCurrencyTreeDataNode currency) {
		delegate.setDisplayCurrency1(currency);
	}

	public void forceDisplayCurrency1(DisplayCurrencyTreeDataNode currency) {
		delegate.forceDisplayCurrency1(currency);
	}

	public DisplayCurrencyTreeDataNode getDisplayCurrency2() {
		return delegate.getDisplayCurrency2();
	}

	public void setDisplayCurrency2(DisplayCurrencyTreeDataNode currency) {
		delegate.setDisplayCurrency2(currency);
	}

	public void forceDisplayCurrency2(DisplayCurrencyTreeDataNode currency) {
		delegate.forceDisplayCurrency2(currency);
	}

	public TransactionCurrencyTreeDataNode getTransactionCurrency1() {
		return delegate.getTransactionCurrency1();
	}

	public void setTransactionCurrency1(TransactionCurrencyTreeDataNode currency) {
		delegate.setTransactionCurrency1(currency);
	}

	public void forceTransactionCurrency1(TransactionCurrencyTreeDataNode currency) {
		delegate.forceTransactionCurrency1(currency);
	}

	public TransactionCurrencyTreeDataNode getTransactionCurrency2() {
		return delegate.getTransactionCurrency2();
	}

	public void setTransactionCurrency2(TransactionCurrencyTreeDataNode currency) {
		delegate.setTransactionCurrency2(currency);
	}

	public void forceTransactionCurrency2(TransactionCurrencyTreeDataNode currency) {
		delegate.forceTransactionCurrency2(currency);
	}

	public IdentifiableView getFirstEnabledTimeLevel() {
		return delegate.getFirstEnabledTimeLevel();
	}

	public IdentifiableView getTimeLevel1() {
		return delegate.getTimeLevel1();
	}

	public void setTimeLevel1(IdentifiableView timeLevel) {
		delegate.setTimeLevel1(timeLevel);
	}

	public void forceTimeLevel1(IdentifiableView timeLevel) {
		delegate.forceTimeLevel1(timeLevel);
	}

	public TreeDataNode getFirstEnabledConsolidatable() {
		return delegate.getFirstEnabledConsolidatable();
	}

	public TreeDataNode getConsolidatable1() {
		return delegate.getConsolidatable1();
	}

	/**
	 * The path array is returned as the delegate provides it, with no defensive copy. This differs
	 * from the constructor, which does copy the ignore array.
	 */
	public TreeDataNode[] getConsolidatablePath1() {
		return delegate.getConsolidatablePath1();
	}

	public IdentifiableView getFirstEnabledValuationLevel() {
		return delegate.getFirstEnabledValuationLevel();
	}

	public IdentifiableView getValuationLevel1() {
		return delegate.getValuationLevel1();
	}

	public void setValuationLevel1(IdentifiableView valuationLevel) {
		delegate.setValuationLevel1(valuationLevel);
	}

	public void forceValuationLevel1(IdentifiableView valuationLevel) {
		delegate.forceValuationLevel1(valuationLevel);
	}

	public ValuationLevelTreeDataNode getDefaultBookingValuationLevel() {
		return delegate.getDefaultBookingValuationLevel();
	}

	public void setLastSelectedBookingValuationLevel(ValuationLevelTreeDataNode node) {
		delegate.setLastSelectedBookingValuationLevel(node);
	}

	public void setLastSelectedMonthRange(MonthRange range) {
		delegate.setLastSelectedMonthRange(range);
	}

	public MonthRange getLastSelectedMonthRange() {
		return delegate.getLastSelectedMonthRange();
	}

	public ValuationLevelTreeDataNode getLastSelectedBaseValuationLevel() {
		return delegate.getLastSelectedBaseValuationLevel();
	}

	public void setDefaultBookingBaseValuationLevel(ValuationLevelTreeDataNode node) {
		delegate.setDefaultBookingBaseValuationLevel(node);
	}

	public MonthRange getMonthRange1() {
		return delegate.getMonthRange1();
	}

	public void setMonthRange1(MonthRange monthRange) {
		delegate.setMonthRange1(monthRange);
	}

	public void forceMonthRange1(MonthRange monthRange) {
		delegate.forceMonthRange1(monthRange);
	}

	public IdentifiableView getFinancialViewConfig() {
		return delegate.getFinancialViewConfig();
	}

	public void setFinancialViewConfig(IdentifiableView config) {
		delegate.setFinancialViewConfig(config);
	}

	public void forceFinancialViewConfig(IdentifiableView config) {
		delegate.forceFinancialViewConfig(config);
	}

	public IdentifiableView getJournalTimeLevel() {
		return delegate.getJournalTimeLevel();
	}

	public void setJournalTimeLevel(IdentifiableView timeLevel) {
		delegate.setJournalTimeLevel(timeLevel);
	}

	public void forceJournalTimeLevel(IdentifiableView timeLevel) {
		delegate.forceJournalTimeLevel(timeLevel);
	}

	public Rectangle getFinancialViewConfigDialogBounds() {
		return delegate.getFinancialViewConfigDialogBounds();
	}

	public void setFinancialViewConfigDialogBounds(Rectangle bounds) {
		delegate.setFinancialViewConfigDialogBounds(bounds);
	}

	public int getFinancialViewConfigDialogSplitpaneLocation() {
		return delegate.getFinancialViewConfigDialogSplitpaneLocation();
	}

	public void setFinancialViewConfigDialogSplitpaneLocation(int location) {
		delegate.setFinancialViewConfigDialogSplitpaneLocation(location);
	}

	public int getFinancialViewConfigColumnTabSplitpaneLocation() {
		return delegate.getFinancialViewConfigColumnTabSplitpaneLocation();
	}

	public void setFinancialViewConfigColumnTabSplitpaneLocation(int location) {
		delegate.setFinancialViewConfigColumnTabSplitpaneLocation(location);
	}

	public IdentifiableView getFirstEnabledLegalEntityPartner() {
		return delegate.getFirstEnabledLegalEntityPartner();
	}

	public IdentifiableView getLegalEntityPartner1() {
		return delegate.getLegalEntityPartner1();
	}

	public void setLegalEntityPartner1(IdentifiableView legalEntityPartner) {
		delegate.setLegalEntityPartner1(legalEntityPartner);
	}

	public void forceLegalEntityPartner1(IdentifiableView legalEntityPartner) {
		delegate.forceLegalEntityPartner1(legalEntityPartner);
	}

	public IdentifiableView getLegalEntityPartner2() {
		return delegate.getLegalEntityPartner2();
	}

	public void setLegalEntityPartner2(IdentifiableView legalEntityPartner) {
		delegate.setLegalEntityPartner2(legalEntityPartner);
	}

	public void forceLegalEntityPartner2(IdentifiableView legalEntityPartner) {
		delegate.forceLegalEntityPartner2(legalEntityPartner);
	}

	public IdentifiableView getCurrencyTimeLevel() {
		return delegate.getCurrencyTimeLevel();
	}

	public void setCurrencyTimeLevel(IdentifiableView timeLevel) {
		delegate.setCurrencyTimeLevel(timeLevel);
	}

	public void forceCurrencyTimeLevel(IdentifiableView timeLevel) {
		delegate.forceCurrencyTimeLevel(timeLevel);
	}

	public TreeDataNode getJournalConsolidatable() {
		return delegate.getJournalConsolidatable();
	}

	public TreeDataNode[] getJournalConsolidatablePath() {
		return delegate.getJournalConsolidatablePath();
	}

	/**
	 * The caller's array reference is passed to the delegate as is. Whether the delegate copies it
	 * is not decided here.
	 */
	public void setJournalConsolidatablePath(TreeDataNode[] path) {
		delegate.setJournalConsolidatablePath(path);
	}

	public void forceJournalConsolidatablePath(TreeDataNode[] path) {
		delegate.forceJournalConsolidatablePath(path);
	}

	public TreeDataNode getAccountOverviewConsolidatable() {
		return delegate.getAccountOverviewConsolidatable();
	}

	public TreeDataNode[] getAccountOverviewConsolidatablePath() {
		return delegate.getAccountOverviewConsolidatablePath();
	}

	public void setAccountOverviewConsolidatablePath(TreeDataNode[] path) {
		delegate.setAccountOverviewConsolidatablePath(path);
	}

	public void forceAccountOverviewConsolidatablePath(TreeDataNode[] path) {
		delegate.forceAccountOverviewConsolidatablePath(path);
	}

	public boolean isJournalPropertiesSynchronized() {
		return delegate.isJournalPropertiesSynchronized();
	}

	public void setJournalPropertiesSynchronized(boolean synchronize) {
		delegate.setJournalPropertiesSynchronized(synchronize);
	}

	/**
	 * The int view type is passed through untranslated. Its meaning and valid range are whatever
	 * the delegate defines.
	 */
	public int getViewType() {
		return delegate.getViewType();
	}

	public byte getLedgerGetType() {
		return delegate.getLedgerGetType();
	}

	public byte getAccountShowType() {
		return delegate.getAccountShowType();
	}

	public byte getAccountOverviewAccountShowType() {
		return delegate.getAccountOverviewAccountShowType();
	}

	public Periodicity getPeriodicity() {
		return delegate.getPeriodicity();
	}

	public byte getFormBEDigitType() {
		return delegate.getFormBEDigitType();
	}

	public int getFormBEDecimalDigits() {
		return delegate.getFormBEDecimalDigits();
	}

	public HideElementsConfiguration getHideElementsConfiguration() {
		return delegate.getHideElementsConfiguration();
	}

	public TrafficLightConfiguration getTrafficLightConfiguration() {
		return delegate.getTrafficLightConfiguration();
	}

	public DigitAndPeriodViewConfig getDigitAndPeriodViewConfig() {
		return delegate.getDigitAndPeriodViewConfig();
	}

	public TreeDataNode getConsolidatable2() {
		return delegate.getConsolidatable2();
	}

	public TreeDataNode[] getConsolidatablePath2() {
		return delegate.getConsolidatablePath2();
	}

	public MonthRange getMonthRange2() {
		return delegate.getMonthRange2();
	}

	public IdentifiableView getTimeLevel2() {
		return delegate.getTimeLevel2();
	}

	public IdentifiableView getValuationLevel2() {
		return delegate.getValuationLevel2();
	}

	public boolean getJournalCumulatedValues() {
		return delegate.getJournalCumulatedValues();
	}

	public byte getJournalAccountShowType() {
		return delegate.getJournalAccountShowType();
	}

	public FinancialSectionColumnWidths getFinancialSectionColumnWidths() {
		return delegate.getFinancialSectionColumnWidths();
	}

	public void setFinancialSectionColumnWidths(FinancialSectionColumnWidths configuration) {
		delegate.setFinancialSectionColumnWidths(configuration);
	}

	public void setJournalAccountShowType(byte showType) {
		delegate.setJournalAccountShowType(showType);
	}

	public void setJournalCumulatedValues(boolean cumulated) {
		delegate.setJournalCumulatedValues(cumulated);
	}

	public void setHistoricalRatesPanel(boolean visible) {
		delegate.setHistoricalRatesPanel(visible);
	}

	public boolean isShowHistoricalRates() {
		return delegate.isShowHistoricalRates();
	}

	public PartnerAccountConsolidationBEColumnWidths getPartnerAccountConsolidationBEColumnWidths() {
		return delegate.getPartnerAccountConsolidationBEColumnWidths();
	}

	public void setPartnerAccountConsolidationBEColumnWidths(PartnerAccountConsolidationBEColumnWidths configuration) {
		delegate.setPartnerAccountConsolidationBEColumnWidths(configuration);
	}

	public boolean getPartnerAccountConsolidationBEShowOnlyCombinationsWithValues() {
		return delegate.getPartnerAccountConsolidationBEShowOnlyCombinationsWithValues();
	}

	public void setPartnerAccountConsolidationBEShowOnlyCombinationsWithValues(boolean showOnlyCombinationsWithValues) {
		delegate.setPartnerAccountConsolidationBEShowOnlyCombinationsWithValues(showOnlyCombinationsWithValues);
	}

	public int getPartnerAccountConsolidationBEHorizontalDividerPosition() {
		return delegate.getPartnerAccountConsolidationBEHorizontalDividerPosition();
	}

	public void setPartnerAccountConsolidationBEHorizontalDividerPosition(int position) {
		delegate.setPartnerAccountConsolidationBEHorizontalDividerPosition(position);
	}

	public int getPartnerAccountConsolidationBEVerticalDividerPosition() {
		return delegate.getPartnerAccountConsolidationBEVerticalDividerPosition();
	}

	public void setPartnerAccountConsolidationBEVerticalDividerPosition(int position) {
		delegate.setPartnerAccountConsolidationBEVerticalDividerPosition(position);
	}

	/**
	 * Passed on without validation. An out-of-range view type is the delegate's concern, and any
	 * listener notification for it comes from the delegate's facade.
	 */
	public void setViewType(int viewType) {
		delegate.setViewType(viewType);
	}

	public void setAccountShowType(byte accountshowType) {
		delegate.setAccountShowType(accountshowType);
	}

	public void setAccountOverviewAccountShowType(byte showType){
		delegate.setAccountOverviewAccountShowType(showType);
	}
		
	public void setLedgerGetType(byte ledgerGetType) {
		delegate.setLedgerGetType(ledgerGetType);
	}

	public void setPeriodicity(Periodicity periodicity) {
		delegate.setPeriodicity(periodicity);
	}

	public void setHideElementsConfiguration(HideElementsConfiguration configuration) {
		delegate.setHideElementsConfiguration(configuration);
	}

	/**
	 * The property key here is not checked against the ignore list. The list only affects listener
	 * registration, not which settings can be written.
	 */
	public void setViewConfigColumnWidths(String property, BusinessEventColumnWidths configuration) {
		delegate.setViewConfigColumnWidths(property, configuration);
	}

	public void setFinancialChartViewConfig(FinancialChartViewConfig configuration) {
		delegate.setFinancialChartViewConfig(configuration);
	}

	public void setTrafficLightConfiguration(TrafficLightConfiguration configuration) {
		delegate.setTrafficLightConfiguration(configuration);
	}

	public void setDigitAndPeriodViewConfig(DigitAndPeriodViewConfig configuration) {
		delegate.setDigitAndPeriodViewConfig(configuration);
	}

	public void setConsolidatablePath2(TreeDataNode[] path) {
		delegate.setConsolidatablePath2(path);
	}

	public void forceConsolidatablePath2(TreeDataNode[] path) {
		delegate.forceConsolidatablePath2(path);
	}

	public void setMonthRange2(MonthRange monthRange) {
		delegate.setMonthRange2(monthRange);
	}

	public void forceMonthRange2(MonthRange monthRange) {
		delegate.forceMonthRange2(monthRange);
	}

	public void setTimeLevel2(IdentifiableView timeLevel) {
		delegate.setTimeLevel2(timeLevel);
	}

	public void forceTimeLevel2(IdentifiableView timeLevel) {
		delegate.forceTimeLevel2(timeLevel);
	}

	public void setValuationLevel2(IdentifiableView valuationLevel) {
		delegate.setValuationLevel2(valuationLevel);
	}

	public void forceValuationLevel2(IdentifiableView valuationLevel) {
		delegate.forceValuationLevel2(valuationLevel);
	}

	public void setFormBEDigitType(byte digitType) {
		delegate.setFormBEDigitType(digitType);
	}

	public void setFormBEDecimalDigits(int decimalDigits) {
		delegate.setFormBEDecimalDigits(decimalDigits);
	}

	public History getHistory() {
		return delegate.getHistory();
	}

	public FinancialChartViewConfig getFinancialChartViewConfig() {
		return delegate.getFinancialChartViewConfig();
	}

	public BusinessEventColumnWidths getViewConfigColumnWidths(String property) {
		return delegate.getViewConfigColumnWidths(property);
	}

	public PeriodFormViewState getPeriodFormViewState() {
		return delegate.getPeriodFormViewState();
	}

	/**
	 * The boolean result is the delegate's, unchanged, together with whatever it signals about
	 * whether the state was applied.
	 */
	public boolean setPeriodFormViewState(PeriodFormViewState newState, boolean changeState) {
		return delegate.setPeriodFormViewState(newState, changeState);
	}

	public boolean isShowRelativeDifferenceColumns() {
		return delegate.isShowRelativeDifferenceColumns();
	}

	public void setShowRelativeDifferenceColumns(boolean relativeDifferences) {
		delegate.setShowRelativeDifferenceColumns(relativeDifferences);
	}

	public boolean isShowAbsoluteDifferenceColumns() {
		return delegate.isShowAbsoluteDifferenceColumns();
	}

	public void setShowAbsoluteDifferenceColumns(boolean absoluteDifferences) {
		delegate.setShowAbsoluteDifferenceColumns(absoluteDifferences);
	}

	public boolean isShowQuarterSubTotalColumns() {
		return delegate.isShowQuarterSubTotalColumns();
	}

	public void setQuarterSubTotalColumns(boolean quarterSubTotals) {
		delegate.setQuarterSubTotalColumns(quarterSubTotals);
	}

	public boolean isShowYearSubTotalColumns() {
		return delegate.isShowYearSubTotalColumns();
	}

	public void setYearSubTotalColumns(boolean yearSubTotals) {
		delegate.setYearSubTotalColumns(yearSubTotals);
	}

	public AccountValueSplitUpDialogViewProperties getAccountValueSplitupDialogViewProperties() {
		return delegate.getAccountValueSplitupDialogViewProperties();
	}

	public void setAccountValueSplitupDialogViewProperties(AccountValueSplitUpDialogViewProperties valueSplitUpViewProperties) {
		delegate.setAccountValueSplitupDialogViewProperties(valueSplitUpViewProperties);
	}

	public boolean isSearchAccounts() {
		return delegate.isSearchAccounts();
	}

	public void setSearchAccounts(boolean search) {
		delegate.setSearchAccounts(search);
	}
	
	public boolean isSearchPositions() {
		return delegate.isSearchPositions();
	}

	public void setSearchPositions(boolean search) {
		delegate.setSearchPositions(search);
	}

	/**
	 * The raw Map is forwarded without copying or type checks. Its entries reach the delegate
	 * exactly as the caller built them.
	 */
	public void setSectionProperties(String section, Map properties) {
		delegate.setSectionProperties(section, properties);
	}

	/**
	 * Returns the delegate's map for the key. A missing section yields whatever the delegate
	 * returns for it.
	 */
	public Map<String, Object> getSectionProperties(String sectionKey) {
		return delegate.getSectionProperties(sectionKey);
	}

	public ScalablePrintProperties getScalablePrintProperties(String groupName) {
		return delegate.getScalablePrintProperties(groupName);
	}

	public void setScalablePrintProperties(String groupName, ScalablePrintProperties properties) {
		delegate.setScalablePrintProperties(groupName, properties);
	}

	public TaskViewConfig getTaskViewConfig() {
		return delegate.getTaskViewConfig();
	}

	/**
	 * The list is forwarded by reference. Later changes by the caller are visible to the delegate
	 * if the delegate keeps the same list.
	 */
	public void setTaskViewConfigTaskStates(List<Byte> selectedTaskStates) {
		delegate.setTaskViewConfigTaskStates(selectedTaskStates);
	}

	public void setTaskViewConfigSortType(byte type) {
		delegate.setTaskViewConfigSortType(type);
	}

	public void setTaskViewConfigColumnTypes(List<Byte> selectedColumnTypes) {
		delegate.setTaskViewConfigColumnTypes(selectedColumnTypes);
	}

	public void setTaskViewConfigDisplayCurrentWeek(boolean display) {
		delegate.setTaskViewConfigDisplayCurrentWeek(display);
	}

	/**
	 * The boxed Integer is returned as the delegate gives it, so a null from the delegate reaches
	 * the caller unchanged.
	 */
	public Integer getTaskViewColumnWidth(byte columnType) {
		return delegate.getTaskViewColumnWidth(columnType);
	}

	public void setTaskViewColumnWidth(byte columnType, int width) {
		delegate.setTaskViewColumnWidth(columnType, width);
	}

	/**
	 * Both user ids are plain longs forwarded as given. No lookup or validation happens in the
	 * wrapper.
	 */
	public long getSelectedTasksOfUsersUser(long currentUserId) {
		return delegate.getSelectedTasksOfUsersUser(currentUserId);
	}

	public void setSelectedTasksOfUsersUser(long currentUserId, long selectedUserId) {
		delegate.setSelectedTasksOfUsersUser(currentUserId, selectedUserId);
	}

	public DialogBoundsConfig getDialogBoundConfig() {
		return delegate.getDialogBoundConfig();
	}

	public byte getRetainedEarningsPositionViewType() {
		return delegate.getRetainedEarningsPositionViewType();
	}

	public void setRetainedEarningsPositionViewType(byte viewType) {
		delegate.setRetainedEarningsPositionViewType(viewType);
		
	}
	
	/**
	 * Only the delegate is told to shut down. The wrapper keeps its reference afterwards and goes
	 * on forwarding calls to whatever state kill left behind.
	 */
	public void kill() {
		delegate.kill();
	}

	/**
	 * As with the business-event copy, the result is the delegate's own copy, not a new wrapper.
	 * The ignore list does not carry over to it.
	 */
	public ViewConfig createCopy() {
		return delegate.createCopy();
	}

	/**
	 * Persistence belongs entirely to the delegate. The ignore list is not part of the returned
	 * map and is not restored by loadFromPersistent.
	 */
	public Map<String, Object> storeToPersistent() {
		return delegate.storeToPersistent();
	}

	/**
	 * The data map goes straight to the delegate. Any listener notifications caused by loading
	 * reach listeners registered through the forwarders, because those listeners live on the
	 * delegate's facades.
	 */
	public void loadFromPersistent(Map<String, Object> data) {
		delegate.loadFromPersistent(data);
	}

	/**
	 * Returns the forwarder, not the delegate's facade. Registrations made through it end up on
	 * the delegate's facade, minus names in the ignore list.
	 */
	public PropertyChangeFacade getPropertyChangeFacade() {
		return propertyChangeFacade;
	}

	/**
	 * Returns the vetoable forwarder. Registrations follow the same rules as for property
	 * listeners: unnamed ones always pass, and named ones pass only if the name is not in the
	 * ignore list.
	 */
	public VetoableChangeFacade getVetoableChangeFacade() {
		return vetoableChangeFacade;
	}

	public boolean isDimensionPropertyEnabled(String dimensionDescriptionKey) {
		return delegate.isDimensionPropertyEnabled(dimensionDescriptionKey);
	}

	public TranslationViewConfig getTranslationViewConfig() {
		return delegate.getTranslationViewConfig();
	}

	public void setTranslationViewConfig(TranslationViewConfig config) {
		delegate.setTranslationViewConfig(config);
	}

	public void setHelpTopicSelectedLanguageKeys(Long topicId, List<String> languages) {
		delegate.setHelpTopicSelectedLanguageKeys(topicId, languages);
	}

	public List<String> getHelpTopicSelectedLanguageKeys(Long topicId) {
		return delegate.getHelpTopicSelectedLanguageKeys(topicId);
	}

	public void setAuditTrailPermissionTableFirstColumnWidth(int width) {
		delegate.setAuditTrailPermissionTableFirstColumnWidth(width);
	}

	public int getAuditTrailPermissionTableFirstColumnWidth() {
		return delegate.getAuditTrailPermissionTableFirstColumnWidth();
	}

	public IdentifiableView getConsolidatedStatementJournalGroup() {
		return delegate.getConsolidatedStatementJournalGroup();
	}

	public void setConsolidatedStatementJournalGroup(IdentifiableView journalGroup) {
		delegate.setConsolidatedStatementJournalGroup(journalGroup);
	}

	public IdentifiableView getConsolidatedStatementJournalTimeLevel() {
		return delegate.getConsolidatedStatementJournalTimeLevel();
	}

	public void setConsolidatedStatementJournalTimeLevel(IdentifiableView timeLevel) {
		delegate.setConsolidatedStatementJournalTimeLevel(timeLevel);
	}

	public boolean areConfiguredConsolidablesDifferent() {
		return delegate.areConfiguredConsolidablesDifferent();
	}

	public boolean areConfiguredValuationLevelsDifferent() {
		return delegate.areConfiguredValuationLevelsDifferent();
	}

	public TaxonomyConfigurationViewConfig getTaxonomyConfigurationViewConfig() {
		return delegate.getTaxonomyConfigurationViewConfig();
	}

	public String getCertificatePath() {
		return delegate.getCertificatePath();
	}

	public void setCertificatePath(String certificatePath) {
		delegate.setCertificatePath(certificatePath);
	}

	public boolean isShowEmployeeFormExplanations() {
		return delegate.isShowEmployeeFormExplanations();
	}

	public void setShowEmployeeFormExplanations(boolean showEmployeeFormExplanations) {
		delegate.setShowEmployeeFormExplanations(showEmployeeFormExplanations);
	}

	public void setMultidimensionalSelectionMap(long userGroupId, Map<String, Long> idMap) {
		delegate.setMultidimensionalSelectionMap(userGroupId, idMap);
	}

	public Map<String, Long> getMultidimensionalSelectionMap(long userGroupId) {
		return delegate.getMultidimensionalSelectionMap(userGroupId);
	}

	/**
	 * Reads are never filtered. An ignored property can still be read through the wrapper.
	 */
	public Object getProperty(String property) {
		return delegate.getProperty(property);
	}

	/**
	 * A write to an ignored property still reaches the delegate. For example, with ignore list
	 * {"x"}, setProperty("x", v) changes the delegate, but a listener added through the wrapper
	 * for "x" alone was never registered, so it is not notified.
	 */
	public boolean setProperty(String property, Object value) {
		return delegate.setProperty(property, value);
	}

	/**
	 * Linear scan over the copied names using String.equals, so matching is exact and
	 * case-sensitive. For example, with {"a","b"}, "b" returns true and "B" returns false. A null
	 * property returns false, because equals(null) is false. A null element in the array throws a
	 * NullPointerException when it is reached. An empty array always yields false.
	 */
	private boolean isIgnoredProperty(String property) {
		for(String ignored : ignoredProperties) {
			if(ignored.equals(property)) {
				return true;
			}
		}
		return false;
	}

	/**
	 * Inner class so it can read the outer delegate field and the ignore list at call time.
	 * Because of this, registrations always go to the facade the delegate returns at that moment.
	 */
	private class PropertyChangeForwarder extends PropertyChangeFacade {
		
		/**
		 * The base facade is constructed with null. Only the four add and remove methods below are
		 * overridden to reach the delegate; any other inherited method runs on this instance with
		 * that null argument.
		 */
		private PropertyChangeForwarder() {
			super(null);
		}
		
		/**
		 * Unnamed listeners are never filtered. They receive whatever the delegate's facade
		 * delivers to unnamed listeners, including changes to ignored property names.
		 */
		public void addPropertyChangeListener(PropertyChangeListener listener) {
			delegate.getPropertyChangeFacade().addPropertyChangeListener(listener);
		}

		/**
		 * Removal goes to the delegate's facade, where the matching add placed the listener. The
		 * wrapper itself holds no listener list.
		 */
		public void removePropertyChangeListener(PropertyChangeListener listener) {
			delegate.getPropertyChangeFacade().removePropertyChangeListener(listener);
		}

		/**
		 * The early return makes registration for an ignored name a silent no-op, so the listener
		 * never hears about that name through this path. A null propertyName is not ignored and is
		 * forwarded.
		 */
		public void addPropertyChangeListener(String propertyName, PropertyChangeListener listener) {
			if(isIgnoredProperty(propertyName)) return;
			delegate.getPropertyChangeFacade().addPropertyChangeListener(propertyName, listener);
		}

		/**
		 * The removal check mirrors the add check. A listener for an ignored name was never
		 * registered, so skipping the remove keeps the two sides consistent.
		 */
		public void removePropertyChangeListener(String propertyName, PropertyChangeListener listener) {
			if(isIgnoredProperty(propertyName)) return;
			delegate.getPropertyChangeFacade().removePropertyChangeListener(propertyName, listener);
		}
	}
	
	/**
	 * Same forwarding scheme as the property forwarder, for vetoable listeners on the delegate's
	 * vetoable facade.
	 */
	private class VetoableChangeForwarder extends VetoableChangeFacade {

		public VetoableChangeForwarder() {
			// Passes null to the base facade, just like the property forwarder. Only the add and
			// remove methods are redirected to the delegate.
			super(null);
		}

		/**
		 * Unnamed vetoable listeners pass straight through. They can therefore veto changes to
		 * ignored properties if the delegate's facade consults them for those changes.
		 */
		public void addVetoableChangeListener(VetoableChangeListener listener) {
			delegate.getVetoableChangeFacade().addVetoableChangeListener(listener);
		}
		
		public void removeVetoableChangeListener(VetoableChangeListener listener) {
			delegate.getVetoableChangeFacade().removeVetoableChangeListener(listener);
		}

		/**
		 * Skipped for ignored names, matching the add method below, which never registered them.
		 */
		public void removeVetoableChangeListener(String name, VetoableChangeListener listener) {
			if(isIgnoredProperty(name)) return;
			delegate.getVetoableChangeFacade().removeVetoableChangeListener(name, listener);
		}

		/**
		 * Dropping the registration means a named listener cannot veto changes to an ignored
		 * property through this wrapper. The write then proceeds as far as that listener is
		 * concerned.
		 */
		public void addVetoableChangeListener(String name, VetoableChangeListener listener) {
			if(isIgnoredProperty(name)) return;
			delegate.getVetoableChangeFacade().addVetoableChangeListener(name, listener);
		}
	}
}
