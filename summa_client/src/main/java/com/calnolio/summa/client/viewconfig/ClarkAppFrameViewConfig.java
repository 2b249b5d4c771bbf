/*
 * Declares the client-side view configuration contract, joining the Sarah frame settings and the
 * shared Clark settings into one interface. It also adds String keys that name individual view
 * settings, and small int and byte codes that select display modes. Most settings come as getter
 * and setter pairs. Several selections, including every numbered first and second selection, also
 * have a force method beside the setter, so callers choose between two entry points for the same
 * value. Interface constants are implicitly public static final compile-time constants that are
 * copied into calling classes when they compile, so changing a value means recompiling every user.
 */
package com.calnolio.summa.client.viewconfig;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.History;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.time.Periodicity;
import com.calnolio.sarah.client.viewconfig.SarahAppFrameViewConfig;
import com.calnolio.summa.client.misc.splitup.AccountValueSplitUpDialogViewProperties;
import com.calnolio.summa.client.sections.journal.creditlineinterest.CreditLineInterestSummaryReportBuilder;
import com.calnolio.summa.client.sections.journal.formbe.periodform.context.PeriodFormViewState;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;
import com.calnolio.summa.shared.viewconfig.ClarkSharedAppFrameViewConfig;
import com.calnolio.summa.shared.viewconfig.DigitAndPeriodViewConfig;
import com.calnolio.summa.shared.viewconfig.HideElementsConfiguration;

import java.awt.Rectangle;
import java.util.Map;
import java.util.Set;

/**
 * Any implementation must also provide every method of SarahAppFrameViewConfig and
 * ClarkSharedAppFrameViewConfig, and a reference of this type can be passed wherever either parent
 * type is expected.
 */
public interface ClarkAppFrameViewConfig extends SarahAppFrameViewConfig, ClarkSharedAppFrameViewConfig {

    /**
     * Keys for the first selection set: three of these strings end in 1, while consolidatable,
     * time level, valuation level and month range use the bare name, so a new key must copy the
     * exact string rather than follow the constant name.
     */
    String DISPLAY_CURRENCY1 = "displayCurrency1";
    String TRANSACTION_CURRENCY1 = "transactionCurrency1";
    String LEGALENTITYPARTNER1 = "legalEntityPartner1";
    String CONSOLIDATABLE1 = "consolidatable";
    String TIMELEVEL1 = "timeLevel";
    String VALUATIONLEVEL1 = "valuationLevel";
    String MONTHRANGE1 = "monthRange";

    String VIEW_TYPE = "viewType";

    String FINANCIAL_VIEW_CONFIG = "financialViewConfig";

    /**
     * View type codes run from 1 to 7 and then jump to 11, with 8 to 10 not declared here;
     * setViewType takes a plain int, so its signature does not restrict callers to these values.
     */
    int PERIOD_VIEW = 1;
    int CONSOLIDATION_VIEW = 2;
    int NO_COLUMNS_VIEW = 3;
    int SINGLE_PROFITCENTER_VIEW = 4;
    int CONSOLIDATION_SUMMARY_VIEW = 5;
    int VALUATION_LEVEL_VIEW = 6;
    int LEGALENTITYPARTNER_VIEW = 7;
    //Admin View
    int ADMIN_VIEW = 11;

    String ACCOUNT_SHOW_TYPE = "accountShowType";

    /**
     * Account show codes 1 to 5 fit the byte-typed account show getters and setters declared
     * below, whose signatures accept any byte, not only these five.
     */
    byte ALL_ACCOUNTS = 1;
    byte BOOKED_ACCOUNTS = 2;
    byte NO_ACCOUNTS = 3;
    byte ALL_ACCOUNTS_WITHOUT_PROFIT_CENTERS = 4;
    byte BOOKED_ACCOUNTS_WITHOUT_PROFIT_CENTERS = 5;

    String INVERT_RATES = "invertRates";

    String SHOW_FIVE_DIGITS_FOR_CURRENCY_RATES = "showFiveDigitsForCurrencyRates";

    /**
     * A byte holds at most eight independent flag bits, whereas the credit line variant below
     * keeps its choices as a Set of SummaryReportOption values, so the two accessor pairs are not
     * interchangeable.
     */
    byte getEnabledCreditBESummaryBlocks();
    void setEnabledCreditBESummaryBlocks(byte summaryBlockBitmask);

    Set<CreditLineInterestSummaryReportBuilder.SummaryReportOption> getEnabledCreditLineBESummaryReportBlocks();
    void setEnabledCreditLineBESummaryReportBlocks(Set<CreditLineInterestSummaryReportBuilder.SummaryReportOption> summaryBlocks);

    String SHOW_COMMENTS = "showComments";

    String SHOW_DEFAULT_BE_DEBIT_CREDIT = "showDefaultBEDebitCredit";
    
    String SHOW_HISTORICAL_RATES = "showHistoricalRates";

	 String LEDGER_GET_TYPE = "ledgerGetType";

    String PERIODICITY = "periodicity";

    String HIDE_ELEMENTS_CONFIGURATION = "hideElementsConfiguration";

    String VIEW_CONFIG_COLUMN_WIDTH_CONFIGURATION = "viewConfigColumnWidthConfiguration";

    /**
     * Second-set keys: the currency and partner strings end in 2, while the others put a compare
     * prefix on the first-set string; for example "consolidatable" becomes "compareConsolidatable"
     * and "monthRange" becomes "compareMonthRange".
     */
    String DISPLAY_CURRENCY2 = "displayCurrency2";
    String TRANSACTION_CURRENCY2 = "transactionCurrency2";
    String LEGALENTITYPARTNER2 = "legalEntityPartner2";
    String CONSOLIDATABLE2 = "compareConsolidatable";
    String TIMELEVEL2 = "compareTimeLevel";
    String VALUATIONLEVEL2 = "compareValuationLevel";
    String MONTHRANGE2 = "compareMonthRange";

    /**
     * The string "compareConfiguration" does not match the constant name, so a search for the
     * stored key text must use that string.
     */
    String TRAFFIC_LIGHT_CONFIGURATION = "compareConfiguration";

    String COLUMN_LABEL = "columnLabel";

    /**
     * Digit codes are 1, 3 and 4; no code 2 is declared, so code that maps these values by
     * position would be off by one after the first entry.
     */
    byte DIGIT_STANDARD = 1;
    byte DIGIT_THOUSANDS = 3;
    byte DIGIT_MILLIONS = 4;

    /**
     * The value is negative, so it is distinct from any decimal digit count of zero or more passed
     * through setFormBEDecimalDigits.
     */
    int DECIMAL_DIGITS_SHOW = -1;

    String ASSIGNMENT_TABLE_VIEW_CONFIG = "keyAssignmentTableViewConfig";

    AssignmentTableViewConfig getAssignmentTableViewConfig();
    void setAssignmentTableViewConfig(AssignmentTableViewConfig configuration);

    String FINANCIAL_SECTION_COLUMN_WIDTHS = "financialSectionColumnWidths";

    String FINANCIAL_CHART_CONFIG = "financialChartConfig";

    String RETAINEDEARNINGS_POSITION_VIEW_TYPE = "retainedEarningsPositionViewType";
    /**
     * Three codes, 1 to 3, for the byte returned by getRetainedEarningsPositionViewType and
     * accepted by its setter further down.
     */
    byte RETAINEDEARNINGS_POSITION_VIEW_TYPE_ONLY_FORMULAS = 1;
    byte RETAINEDEARNINGS_POSITION_VIEW_TYPE_ACCOUNTS_AND_POSITIONS = 2;
    byte RETAINEDEARNINGS_POSITION_VIEW_TYPE_ALL = 3;

    void setExternalBookingDialogConfig(ExternalBookingDialogConfig config);
    ExternalBookingDialogConfig getExternalBookingDialogConfig();


    String ACCOUNTOVERVIEW_ACCOUNT_SHOW_TYPE = "accountOverviewAccountShowType";
    String ACCOUNTOVERVIEW_CONSOLIDATABLE = "accountOverviewConsolidatable";

    void setFormChartConfig(FinancialChartViewConfig config);
    FinancialChartViewConfig getFormChartConfig();

    /**
     * Keys for the dialog geometry read and written through the Rectangle bounds accessors and the
     * two int split pane location accessor pairs declared further down.
     */
    String FVC_DIALOG_BOUNDS = "financialViewConfigDialogBounds";
    String FVC_DIALOG_SPLITPANE_LOC = "financialViewConfigDialogSplitpaneLoc";
    String FVC_COLUMNTAB_SPLITPANE_LOC = "financialViewConfigColumnTabSplitpaneLoc";

    String ACCOUNT_VALUE_SPLIT_UP_DIALOG_VIEW_PROPERTIES = "accountValueSplitUpDialogViewProperties";

    byte getRetainedEarningsPositionViewType();
    void setRetainedEarningsPositionViewType(byte viewType);

    String VALUE_COLUMN_WIDTH = "valueColumnWidth";

    boolean isInvertRates();

    void setInvertRates(boolean invertRates);

    boolean isShowFiveDigitsForCurrencyRates();

    void setShowFiveDigitsForCurrencyRates(boolean showFiveDigitsForCurrencyRates);

    boolean shouldShowComments();

    void setShouldShowComments(boolean showShowComments);
    		
    String JOURNAL_TIMELEVEL = "journalTimeLevel";
    String JOURNAL_CONSOLIDATABLE = "journalConsolidatable";
    String JOURNAL_SYNCHRONIZATION = "journalSynchronization";
    String JOURNAL_CUMULATED_VALUES = "journalCumulatedValues";
    String JOURNAL_ACCOUNT_SHOW_TYPE = "journalAccountShowType";

    String DEFAULT_BOOKING_VALUATIONLEVEL = "defaultBookingValuationLevel";
    String DEFAULT_BOOKING_MONTHRANGE = "defaultBookingMonthRange";
    String DEFAULT_BOOKING_BASE_VALUATIONLEVEL = "defaultBookingBaseValuationLevel";

    /**
     * Unlike the other keys, this string ends in an underscore, so any text appended to it stays
     * separated from the word Journal.
     */
    String MULTI_JOURNAL = "multiDimensionalJournal_";


    /**
     * The return types match the parameter types of setDisplayCurrency1 and
     * setTransactionCurrency1, so a result from these methods can be passed straight to those
     * setters or to their force variants.
     */
    DisplayCurrencyTreeDataNode getFirstEnabledDisplayCurrency();
    TransactionCurrencyTreeDataNode getFirstEnabledTransactionCurrency();

    DisplayCurrencyTreeDataNode getDisplayCurrency1();

    /**
     * Each first and second currency selection has both a set and a force method with identical
     * signatures; which one a caller uses matters only by what the implementation does, since the
     * signatures cannot tell them apart.
     */
    void setDisplayCurrency1(DisplayCurrencyTreeDataNode displayCurrency);
    void forceDisplayCurrency1(DisplayCurrencyTreeDataNode displayCurrency);

    DisplayCurrencyTreeDataNode getDisplayCurrency2();

    void setDisplayCurrency2(DisplayCurrencyTreeDataNode displayCurrency);
    void forceDisplayCurrency2(DisplayCurrencyTreeDataNode displayCurrency);

    TransactionCurrencyTreeDataNode getTransactionCurrency1();

    void setTransactionCurrency1(TransactionCurrencyTreeDataNode transactionCurrency);
    void forceTransactionCurrency1(TransactionCurrencyTreeDataNode transactionCurrency);

    TransactionCurrencyTreeDataNode getTransactionCurrency2();

    void setTransactionCurrency2(TransactionCurrencyTreeDataNode transactionCurrency);
    void forceTransactionCurrency2(TransactionCurrencyTreeDataNode transactionCurrency);

    String CONSOLIDATED_STATEMENT_JOURNAL_GROUP = "consolidatedStatementsJournalGroup";
    String CONSOLIDATED_STATEMENT_JOURNAL_TIMELEVEL = "consolidatedStatementsJournalTimeLevel";

    void setDebitCreditView(boolean debitCreditView);

    boolean isDebitCreditView();

    IdentifiableView getFirstEnabledTimeLevel();

    IdentifiableView getTimeLevel1();

    void setTimeLevel1(IdentifiableView timeLevel);
    void forceTimeLevel1(IdentifiableView timeLevel);

    TreeDataNode getFirstEnabledConsolidatable();

    /**
     * The consolidatable selection is read either as a single node or as a TreeDataNode array, and
     * both the set and force methods take the whole array, so replacing the selection means
     * passing every node of the path.
     */
    TreeDataNode getConsolidatable1();
    TreeDataNode[] getConsolidatablePath1();

    void setConsolidatablePath1(TreeDataNode[] consolidatablePath);
    void forceConsolidatablePath1(TreeDataNode[] consolidatablePath);

    IdentifiableView getFirstEnabledValuationLevel();

    IdentifiableView getValuationLevel1();

    void setValuationLevel1(IdentifiableView valuationLevel);
    void forceValuationLevel1(IdentifiableView valuationLevel);

    IdentifiableView getFirstEnabledLegalEntityPartner();

    IdentifiableView getLegalEntityPartner1();

    void setLegalEntityPartner1(IdentifiableView legalEntityPartner);
    void forceLegalEntityPartner1(IdentifiableView legalEntityPartner);

    ValuationLevelTreeDataNode getDefaultBookingValuationLevel();

    void setLastSelectedBookingValuationLevel(ValuationLevelTreeDataNode valuationLevel);

    /**
     * The selection map is addressed by a long form template id, so each template id gets its own
     * String-to-Long map, and reading back needs the same id that was used when setting.
     */
    void setMultidimensionalSelectionMap(long formTemplateId, Map<String, Long> selectionMap);

    Map<String, Long> getMultidimensionalSelectionMap(long formTemplateId);

    void setLastSelectedMonthRange(MonthRange monthRange);

    MonthRange getLastSelectedMonthRange();

    ValuationLevelTreeDataNode getLastSelectedBaseValuationLevel();
    void setDefaultBookingBaseValuationLevel(ValuationLevelTreeDataNode valuationLevel);

    MonthRange getMonthRange1();

    void setMonthRange1(MonthRange monthRange);
    void forceMonthRange1(MonthRange monthRange);

    /**
     * The financial view config, journal time level and currency time level follow the same set
     * and force pairing as the numbered selections.
     */
    IdentifiableView getFinancialViewConfig();

	  void setFinancialViewConfig(IdentifiableView financialViewConfig);
	  void forceFinancialViewConfig(IdentifiableView financialViewConfig);

    IdentifiableView getJournalTimeLevel();

    void setJournalTimeLevel(IdentifiableView journalTimeLevel);
    void forceJournalTimeLevel(IdentifiableView journalTimeLevel);

    Rectangle getFinancialViewConfigDialogBounds();

    void setFinancialViewConfigDialogBounds(Rectangle bounds);

    int getFinancialViewConfigColumnTabSplitpaneLocation();
    void setFinancialViewConfigColumnTabSplitpaneLocation(int location);

    int getFinancialViewConfigDialogSplitpaneLocation();
    void setFinancialViewConfigDialogSplitpaneLocation(int location);

    IdentifiableView getCurrencyTimeLevel();

    void setCurrencyTimeLevel(IdentifiableView currencyTimeLevel);
    void forceCurrencyTimeLevel(IdentifiableView currencyTimeLevel);

    /**
     * The journal and account overview consolidatables mirror the first-set pattern, with a
     * single-node getter beside array-based path accessors, but they have no first-enabled getter.
     */
    TreeDataNode getJournalConsolidatable();

    TreeDataNode[] getJournalConsolidatablePath();

    void setJournalConsolidatablePath(TreeDataNode[] consolidatablePath);
    void forceJournalConsolidatablePath(TreeDataNode[] consolidatablePath);

    TreeDataNode getAccountOverviewConsolidatable();
    void setAccountOverviewConsolidatablePath(TreeDataNode[] consolidatablePath);
    TreeDataNode[] getAccountOverviewConsolidatablePath();
    void forceAccountOverviewConsolidatablePath(TreeDataNode[] consolidatablePath);
    
    boolean isJournalPropertiesSynchronized();

    void setJournalPropertiesSynchronized(boolean synchronize);

    /**
     * Read-only accessors for view mode codes, display helpers and second-set selections; the
     * matching setters for the second set are declared further down, each with a force variant.
     */
    int getViewType();
    byte getLedgerGetType();
    byte getAccountShowType();
    byte getAccountOverviewAccountShowType();
    Periodicity getPeriodicity();
    byte getFormBEDigitType();
    int getFormBEDecimalDigits();
    HideElementsConfiguration getHideElementsConfiguration();
    TrafficLightConfiguration getTrafficLightConfiguration();
    DigitAndPeriodViewConfig getDigitAndPeriodViewConfig();
    TreeDataNode getConsolidatable2();

    TreeDataNode[] getConsolidatablePath2();
    MonthRange getMonthRange2();
    IdentifiableView getTimeLevel2();
    IdentifiableView getValuationLevel2();
    /**
     * This boolean getter uses a get prefix instead of is, so JavaBeans introspection does not
     * pair it with setJournalCumulatedValues as one boolean property.
     */
    boolean getJournalCumulatedValues();
    byte getJournalAccountShowType();

    FinancialSectionColumnWidths getFinancialSectionColumnWidths();

    void setFinancialSectionColumnWidths(FinancialSectionColumnWidths financialSectionColumnWidths);

    void setJournalAccountShowType(byte journalAccountShowType);
    void setJournalCumulatedValues(boolean journalCumulatedValues);
    /**
     * The setter and getter names differ (setHistoricalRatesPanel against isShowHistoricalRates),
     * so bean introspection treats them as separate properties; the same applies to
     * setShouldShowComments and the quarter and year sub-total setters below.
     */
    void setHistoricalRatesPanel(boolean showHistoricalRates);
    
    boolean isShowHistoricalRates();
    
	 String FORM_BE_CHART_CONFIG = "formBEChartConfig";
    String FORM_BE_DIGIT_TYPE = "formBEDigitType";
    String FORM_BE_DECIMAL_DIGITS = "formBEDecimalDigits";
    String FORM_BE_PERIOD_STATE = "periodFormViewState";
    String FORM_BE_COLUMN_WIDTHS = "formBEColumnWidths";

    String ABSOLUTE_DIFFERENCE_COLUMNS = "absoluteDifferenceColumns";
    String RELATIVE_DIFFERENCE_COLUMNS = "relativeDifferenceColumns";
    String QUARTER_SUB_TOTAL_COLUMNS = "quarterSubTotalColumns";
    String YEAR_SUB_TOTAL_COLUMNS = "yearSubTotalColumns";

    String CLASSIC_BE_COLUMN_WIDTHS = "classicBEColumnWidths";
    String EXCEL_BE_COLUMN_WIDTHS = "excelBEColumnWidths";
    String BALANCE_LEAD_OVER_BE_COLUMN_WIDTHS = "balanceLeadOverBEColumnWidths";
    String SPLITUP_COLUMN_WIDTHS = "splitUpColumnWidths";
    String EXTERNAL_BOOKING_DIALOG_CONFIG = "externalBookingDialogConfig";
    String PARTNER_ACCOUNT_CONSOLIDATION_BE_COLUMN_WIDTHS = "partnerAccountConsolidationBEColumnWidths";
    String PARTNER_ACCOUNT_CONSOLIDATION_BE_HORIZONTAL_DIVIDER_POSITION = "partnerAccountConsolidationBEDividerPosition";
    String PARTNER_ACCOUNT_CONSOLIDATION_BE_VERTICAL_DIVIDER_POSITION ="partnerAccountConsolidationBEVerticalDividerPosition";
    String PARTNER_ACCOUNT_CONSOLIDATION_BE_SHOW_ONLY_COMBINATIONS_WITH_VALUES = "partnerAccountConsolidationBEShowOnlyCombinationsWithValues";

    /**
     * Three codes, 1 to 3, kept as bytes like the account show codes above.
     */
    byte SHOW_DEFAULT_CURRENCY_ONLY = 1;
    byte SHOW_BOTH_CURRENCIES = 2;
    byte SHOW_LOCAL_CURRENCY_ONLY = 3;

    PartnerAccountConsolidationBEColumnWidths getPartnerAccountConsolidationBEColumnWidths();

    void setPartnerAccountConsolidationBEColumnWidths(PartnerAccountConsolidationBEColumnWidths columnWidths);

    boolean getPartnerAccountConsolidationBEShowOnlyCombinationsWithValues();

    void setPartnerAccountConsolidationBEShowOnlyCombinationsWithValues(boolean findCombinationsWithValues);

    int getPartnerAccountConsolidationBEHorizontalDividerPosition();

    void setPartnerAccountConsolidationBEHorizontalDividerPosition(int dividerPosition);

    int getPartnerAccountConsolidationBEVerticalDividerPosition();

    void setPartnerAccountConsolidationBEVerticalDividerPosition(int dividerPosition);

    String CURRENCY_TIMELEVEL = "currencyTimelevel";
    
    String STATISTIC_MODEL_ASSIGNMENT_POSITION_COLUMN_WIDTH = "statisticModelAssignmentPositionColumnWidth";

    int getStatisticModelAssignmentPositionColumnWidth();

    void setStatisticModelAssignmentPositionColumnWidth(int columnWidth);

    /**
    *
    * @param viewType
    *            The viewType to set.
    */
   void setViewType(int viewType);

   /**
    *
    * @param accountShowType
    *            The accountShowType to set.
    */
   void setAccountShowType(byte accountShowType);

   void setAccountOverviewAccountShowType(byte accountShowType);

   void setLedgerGetType(byte ledgerGetType);

   /**
    *
    * @param periodicity
    *            The periodicity to set.
    */
   void setPeriodicity(Periodicity periodicity);

   void setHideElementsConfiguration(HideElementsConfiguration hideElementsConfiguration);

    /**
     * Column widths are addressed by a String key, so one setter and one getter serve several
     * tables, and getViewConfigColumnWidths must receive the same key string to read back what was
     * set.
     */
    void setViewConfigColumnWidths(String viewConfigKey, BusinessEventColumnWidths viewConfigColumnWidths);
    PeriodFormViewState getPeriodFormViewState();
    
   /**
    * Both the financial chart setter here and the form chart accessors above take
    * FinancialChartViewConfig, while FINANCIAL_CHART_CONFIG and FORM_BE_CHART_CONFIG are separate
    * keys.
    */
   void setFinancialChartViewConfig(FinancialChartViewConfig chartViewConfig);

   void setTrafficLightConfiguration(TrafficLightConfiguration comparatorConfiguration);

   void setDigitAndPeriodViewConfig(DigitAndPeriodViewConfig digitAndPeriodViewConfig);

   void setConsolidatablePath2(TreeDataNode[] consolidatablePath2);
   void forceConsolidatablePath2(TreeDataNode[] consolidatablePath2);

   void setMonthRange2(MonthRange monthRange2);
   void forceMonthRange2(MonthRange monthRange2);

   void setTimeLevel2(IdentifiableView timeLevel2);
   void forceTimeLevel2(IdentifiableView timeLevel2);

   void setValuationLevel2(IdentifiableView valuationLevel2);
   void forceValuationLevel2(IdentifiableView valuationLevel2);

   IdentifiableView getLegalEntityPartner2();

   void setLegalEntityPartner2(IdentifiableView legalEntityPartner2);
   void forceLegalEntityPartner2(IdentifiableView legalEntityPartner2);

   void setFormBEDigitType(byte formBEDigitType);

   void setFormBEDecimalDigits(int formBEDecimalDigits);

   History getHistory();

   FinancialChartViewConfig getFinancialChartViewConfig();

   BusinessEventColumnWidths getViewConfigColumnWidths(String viewConfigKey);
   /**
    * Unlike the other setters, this one returns a boolean and takes a second flag, so callers get
    * a result back from setting the period form view state.
    */
   boolean setPeriodFormViewState(PeriodFormViewState stateDiff, boolean preventRelativeDifferenceSideEffect);
    
   /**
    * The copy is typed as this interface, so it supports every accessor declared here.
    */
   ClarkAppFrameViewConfig createBusinessEventCopy();
   boolean isShowRelativeDifferenceColumns();
   void setShowRelativeDifferenceColumns(boolean showRelativeDifferenceColumns);
   boolean isShowAbsoluteDifferenceColumns();

   void setShowAbsoluteDifferenceColumns(boolean showAbsoluteDifferenceColumns);

   boolean isShowQuarterSubTotalColumns();

   void setQuarterSubTotalColumns(boolean showQuarterSubColumns);

   boolean isShowYearSubTotalColumns();

   void setYearSubTotalColumns(boolean showYearSubTotalColumns);

	 void setAccountValueSplitupDialogViewProperties(AccountValueSplitUpDialogViewProperties properties);
	 AccountValueSplitUpDialogViewProperties getAccountValueSplitupDialogViewProperties();

   String SEARCH_ACCOUNTS = "searchAccounts";
   String SEARCH_POSITIONS = "searchPositions";

   boolean isSearchAccounts();

   void setSearchAccounts(boolean searchAccounts);

   boolean isSearchPositions();

   void setSearchPositions(boolean searchPositions);

   /**
    * The property is passed as a plain String, so the compiler does not limit callers to the keys
    * declared in this interface.
    */
   boolean isDimensionPropertyEnabled(String property);

   TranslationViewConfig getTranslationViewConfig();

   void setTranslationViewConfig(TranslationViewConfig translationViewConfig);

   String TRANSLATION_VIEW_CONFIG = "keyTranslationViewConfig";

   String AUDIT_TRAIL_PERMISSION_TABLE_FIRST_COLUMN_WIDTH = "auditTrailPermissionTableFirstColumnWidth";

   void setAuditTrailPermissionTableFirstColumnWidth(int auditTrailPermissionTableFirstColumnWidth);

   int getAuditTrailPermissionTableFirstColumnWidth();

   IdentifiableView getConsolidatedStatementJournalGroup();

   void setConsolidatedStatementJournalGroup(IdentifiableView journalGroup);

   IdentifiableView getConsolidatedStatementJournalTimeLevel();

   void setConsolidatedStatementJournalTimeLevel(IdentifiableView timeLevel);
   /**
    * Neither method takes an argument, so both answer from values the configuration already holds
    * for its consolidatable and valuation level selections.
    */
   boolean areConfiguredConsolidablesDifferent();
   boolean areConfiguredValuationLevelsDifferent();

   /**
    * These two key strings differ in their first letter's case, one lowercase and one capitalised,
    * and string keys compare case-sensitively, so each must be copied exactly.
    */
   String CREDIT_SUMMARY_PANEL_ENABLED_BLOCKS = "summaryPanelEnabledBlocks";
   String CREDITLINEINTEREST_SUMMARY_PANEL_ENABLED_BLOCKS = "CreditLineInterestSummaryPanelEnabledBlocks";

   /**
    * The certificate path is kept as a plain String with no type-level checks, and callers must
    * handle whatever the getter returns, including null.
    */
   String CERTIFICATE_PATH = "certificatePath";
   String getCertificatePath();
   void setCertificatePath(String certificatePath);

   /**
    * Follows the key-plus-accessors layout used by the other boolean settings, with an is getter
    * and a set method.
    */
   String EMPLOYEE_FORM_SHOW_EXPLANATIONS = "employeeFormShowExplanations";
   boolean isShowEmployeeFormExplanations();
   void setShowEmployeeFormExplanations(boolean showEmployeeFormExplanations);

}
