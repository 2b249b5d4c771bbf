/*
 * Collects the keys, codes and small enums that this program's parts share: text keys for section
 * parameters and panel models, fully qualified class names held as strings, fixed object and
 * domain ids, change-event codes, XML element names and error-key prefixes. Nested classes only
 * group related values into separate namespaces, so one literal such as "name" can appear in
 * several of them, and a caller reaches a value by its full nesting path. Every String or
 * primitive field set from a literal is a compile-time constant, which Java copies into each class
 * that reads it, so a changed value only reaches a caller once that caller is recompiled. Fields
 * built from objects (cell types, UI names, Name.NIL, enum constants) are instead created once,
 * when their nested class is first initialised.
 */
package com.calnolio.summa.shared;

import com.calnolio.lisa.license.LicenseModule;
import com.calnolio.lisa.resources.SymbolOwner;
import com.calnolio.lisa.widgets.table.LNTableCellType;

import java.util.Arrays;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;

/**
 * Holds nothing but nested classes and enums; every caller refers to a value through its nesting
 * path, such as SummaKeys.DPSectionParams.SuSaImportDPSection.NAME, so moving a constant into
 * another nested class changes that path for every user of it.
 */
public final class SummaKeys {

	/**
	 * Private so that no code outside can call it; the throw also stops creation through
	 * reflection with setAccessible, because any route that runs this constructor ends in the
	 * exception.
	 */
	private SummaKeys() {
		throw new UnsupportedOperationException("No instance allowed!");
	}

	/**
	 * Keys for a frame that compares two periods; the first block holds the first period's
	 * settings, the second block the compared period's. The key strings follow no single suffix
	 * rule: DISPLAY_CURRENCY1 is "displayCurrency1" and DISPLAY_CURRENCY2 is "displayCurrency2",
	 * but CONSOLIDATABLE1 is plain "consolidatable" while CONSOLIDATABLE2 is
	 * "compareConsolidatable", so a second-period key cannot be built by swapping a digit and must
	 * be taken from its field.
	 */
	public static final class ClarkAppFrameViewConfig {
		// columns for first period
		public static final String DISPLAY_CURRENCY1 = "displayCurrency1";
		public static final String TRANSACTION_CURRENCY1 = "transactionCurrency1";
		public static final String LEGALENTITYPARTNER1 = "legalEntityPartner1";
		/**
		 * The unsuffixed values here ("consolidatable", "timeLevel", "valuationLevel") are the
		 * same strings that Constants.Dimension returns from getPanelModelkey for Consolidatables,
		 * TimeLevels and ValuationLevels, so changing one side alone makes the two stop matching.
		 */
		public static final String CONSOLIDATABLE1 = "consolidatable";
		public static final String TIMELEVEL1 = "timeLevel";
		public static final String VALUATIONLEVEL1 = "valuationLevel";
		/**
		 * PERIODICITY, MONTHRANGE1 and FINANCIAL_VIEW_CONFIG have no counterpart among the
		 * second-period keys, so each of these settings has one key for the whole frame rather
		 * than one per period.
		 */
		public static final String PERIODICITY = "periodicity";
		public static final String MONTHRANGE1 = "monthRange";
		public static final String FINANCIAL_VIEW_CONFIG = "financialViewConfig";

		// columns for second period
		public static final String DISPLAY_CURRENCY2 = "displayCurrency2";
		public static final String TRANSACTION_CURRENCY2 = "transactionCurrency2";
		public static final String LEGALENTITYPARTNER2 = "legalEntityPartner2";
		public static final String CONSOLIDATABLE2 = "compareConsolidatable";
		public static final String TIMELEVEL2 = "compareTimeLevel";
		public static final String VALUATIONLEVEL2 = "compareValuationLevel";

		public static final String VIEW_TYPE = "viewType";
		/**
		 * The value is "showDefaultTTColumn" although the field speaks of all columns; lookups
		 * compare the string, so the value as written is the key that counts.
		 */
		public static final String SHOW_ALL_TT_COLUMNS = "showDefaultTTColumn";

		/**
		 * Stands apart from both period blocks and has its own value, distinct from
		 * "consolidatable" and "compareConsolidatable".
		 */
		public static final String JOURNAL_CONSOLIDATABLE = "journalConsolidatable";
	}

	/**
	 * Fully qualified names of section classes, kept as plain strings. Because nothing here refers
	 * to the classes themselves, this shared module compiles without them, but the compiler cannot
	 * detect a renamed or moved class; the mismatch only appears when a string is resolved at
	 * runtime, where Class.forName, for instance, throws ClassNotFoundException for an unknown
	 * name. Each string must therefore be kept in step with its class by hand.
	 */
	public static final class DPSections {

		/**
		 * The report section names all sit under com.calnolio.summa.client.sections.report, except
		 * the change-event one, which lies one package deeper under report.changeevent.
		 */
		public static final String IMPORT_STATUS_REPORT_DP_SECTION = "com.calnolio.summa.client.sections.report.ImportStatusReportDPSection";

		public static final String CONSOLIDATION_STATUS_REPORT_DP_SECTION = "com.calnolio.summa.client.sections.report.ConsolidationStatusReportDPSection";

		public static final String TRANSACTION_TYPE_STATUS_REPORT_DP_SECTION = "com.calnolio.summa.client.sections.report.TransactionTypeStatusReportDPSection";

		public static final String LNTD_EXPORT_DP_SECTION = "com.calnolio.summa.client.sections.report.LNTDExportDPSection";

		public static final String SILGAN_MAGNITUDE_REPORT_DPSECTION = "com.calnolio.summa.client.sections.report.SilganMagnitudeReportDPSection";

		public static final String OSTCHEM_SAGELINE500_REPORT_DPSECTION = "com.calnolio.summa.client.sections.report.OstchemSageLine500ReportDPSection";

		public static final String RDBMS_EXPORT_DPSECTION = "com.calnolio.summa.client.sections.report.RDBMSExportDPSection";

		public static final String MANUFACTUM_DBEXPORT_DPSECTION = "com.calnolio.summa.client.sections.report.ManufactumDBExportDPSection";

		public static final String SUMMA_CHANGEEVENT_REPORT_DPSECTION = "com.calnolio.summa.client.sections.report.changeevent.SummaChangeEventReportDPSection";

		public static final String LECHWERKE_RACE_EXPORT_DPSECTION = "com.calnolio.summa.client.sections.report.LechwerkeRACEExportDPSection";

		public static final String COGNOS_EXPORT_DPSECTION = "com.calnolio.summa.client.sections.report.CognosExportDPSection";

		/**
		 * The journal section names spread over several subpackages of sections.journal
		 * (defaultbe, formbe.gui, legalconsolidation, credit, creditlineinterest,
		 * balanceleadover), so the package part of each string must match the class's real package
		 * and not just the common prefix.
		 */
		public static final String DEFAULT_BE_DPSECTION = "com.calnolio.summa.client.sections.journal.defaultbe.DefaultBEDPSection";

		public static final String FORM_BE_DPSECTION = "com.calnolio.summa.client.sections.journal.formbe.gui.FormBEDPSection";

		public static final String IC_PROFIT_ELIMINATION_IN_STOCKS_BE_DPSECTION = "com.calnolio.summa.client.sections.journal.legalconsolidation.icprofiteliminationinstocks.ICProfitEliminationInStocksBEDPSection";

		public static final String ACCOUNT_CONSOLIDATION_BE_DPSECTION = "com.calnolio.summa.client.sections.journal.legalconsolidation.accountConsolidation.AccountConsolidationBEDPSection";

		public static final String INTER_COMPANY_CONSOLIDATION_BE_DPSECTION = "com.calnolio.summa.client.sections.journal.legalconsolidation.intercompanyconsolidation.InterCompanyConsolidationBEDPSection";

		public static final String PARTNER_ACCOUNT_CONSOLIDATION_BE_DPSECTION = "com.calnolio.summa.client.sections.journal.legalconsolidation.partnerAccountConsolidation.PartnerAccountConsolidationBEDPSection";

		public static final String CREDIT_BE_DPSECTION = "com.calnolio.summa.client.sections.journal.credit.CreditBEDPSection";

		public static final String CREDIT_LINE_INTEREST_BE_DPSECTION = "com.calnolio.summa.client.sections.journal.creditlineinterest.CreditLineInterestBEDPSection";

		/**
		 * Points into sections.excel rather than sections.journal, although its field name ends in
		 * BE_DPSECTION like the journal entries above it.
		 */
		public static final String EXCEL_BE_DPSECTION = "com.calnolio.summa.client.sections.excel.ExcelPlanningBEDPSection";

		/**
		 * Points into the fi.fi_currency2 tree of the client, not into client.sections like most
		 * of its neighbours.
		 */
		public static final String HISTORICAL_RATE_JOURNAL_HANDLER_DPSECTION = "com.calnolio.summa.client.fi.fi_currency2.gui.detailpanels.historicalrate.HistoricalRateJournalHandlerDPSection";

		public static final String SUSA_IMPORT_DPSECTION = "com.calnolio.summa.client.sections.importconfiguration.SuSaImportDPSection";

		public static final String AUDIT_TRAIL_DPSECTION = "com.calnolio.summa.client.sections.audittrail.AuditTrailDPSection";

		public static final String BALANCE_LEAD_OVER_BE_DPSECTION = "com.calnolio.summa.client.sections.journal.balanceleadover.BalanceLeadOverBEDPSection";

		/**
		 * These names sit under fi.fi_conso2.dpsections.consolidatedstatement, while the
		 * smart-accounting financial statement section one further down sits under
		 * sections.smartaccounting; similar field names do not imply a shared package.
		 */
		public static final String CONSOLIDATED_FINANCIAL_STATEMENT_NODE_DPSECTION = "com.calnolio.summa.client.fi.fi_conso2.dpsections.consolidatedstatement.ConsolidatedFinancialStatementNodeDPSection";

		/**
		 * Points into the fi.fi_conso3 tree, unlike the fi_conso2 entries around it.
		 */
		public static final String FICO_3_ASSISTANT_DEPSECTION = "com.calnolio.summa.client.fi.fi_conso3.dpsections.Fico3AssistantNodeDPSection";

		public static final String SCRIPT_PROGRAM_NODE_DPSECTION = "com.calnolio.summa.client.fi.fi_conso2.dpsections.consolidatedstatement.ScriptProgramElementDPSection";

		public static final String MULTIDIMENSIONAL_TASKABLE_FOLDER_NODE_DPSECTION = "com.calnolio.summa.client.fi.fi_conso2.dpsections.consolidatedstatement.MultidimensionalTaskableFolderNodeDPSection";

		public static final String SMART_ACCOUNTING_MULTIDIMENSIONAL_TASKABLE_FOLDER_NODE_DPSECTION = "com.calnolio.summa.client.fi.fi_conso2.dpsections.consolidatedstatement.SmartAccountingMultidimensionalTaskableFolderNodeDPSection";

		public static final String SMART_ACCOUNTING_FINANCIAL_STATEMENT_NODE_DPSECTION = "com.calnolio.summa.client.sections.smartaccounting.SmartAccountingFinancialStatementNodeDPSection";

		/**
		 * The publishing section names share the package
		 * com.calnolio.summa.client.sections.publishing.
		 */
		public static final String BOOK_NODE_DPSECTION = "com.calnolio.summa.client.sections.publishing.BookNodeDPSection";

		public static final String LIBRARY_NODE_DPSECTION = "com.calnolio.summa.client.sections.publishing.LibraryNodeDPSection";

		public static final String TOC_NODE_DPSECTION = "com.calnolio.summa.client.sections.publishing.TOCNodeDPSection";

		public static final String TOPIC_NODE_DPSECTION = "com.calnolio.summa.client.sections.publishing.TopicNodeDPSection";

		public static final String CHAPTER_TOPIC_NODE_DPSECTION = "com.calnolio.summa.client.sections.publishing.ChapterTopicNodeDPSection";

		public static final String IMAGE_NODE_DPSECTION = "com.calnolio.summa.client.sections.publishing.ImageNodeDPSection";

		public static final String ONLINE_DOCUMENTATION_NODE_DPSECTION = "com.calnolio.summa.client.sections.publishing.OnlineDocumentationNodeDPSection";

		public static final String DASHBOARD_NODE_DPSECTION = "com.calnolio.summa.client.sections.dashboard.DashboardNodeDPSection";

		public static final String SCENE_LIBRARY_NODE_DPSECTION = "com.calnolio.summa.client.sections.dashboard.SceneLibraryNodeDPSection";

		/**
		 * Unlike every other entry here, this one names a class under com.calnolio.sarah, so the
		 * class sits in a different package tree; searching only the summa client tree will not
		 * find it.
		 */
		public static final String FOLDER_DP_SECTION = "com.calnolio.sarah.client.sections.folder.FolderDPSection";

		/**
		 * The app and assistant section names all sit in com.calnolio.summa.client.program.
		 */
		public static final String APP_NODE_DPSECTION = "com.calnolio.summa.client.program.AppNodeDPSection";

		public static final String APP_WORKSPACE_DPSECTION = "com.calnolio.summa.client.program.AppWorkspaceDPSection";

		public static final String ASSISTANT_NODE_DPSECTION = "com.calnolio.summa.client.program.AssistantNodeDPSection";

		public static final String YOUNIVERSAL_APP_ASSISTANT_NODE_DPSECTION = "com.calnolio.summa.client.program.YouniversalAppAssistantNodeDPSection";

		public static final String ASSISTANT_REPORT_NODE_DPSECTION = "com.calnolio.summa.client.program.AssistantReportNodeDPSection";

		public static final String DIRECTORY_STRUCTURE_TASKABLE_FOLDER_NODE_DPSECTION = "com.calnolio.summa.client.sections.directorystructure.DirectoryStructureTaskableFolderNodeDPSection";
	}

	/**
	 * Fully qualified names of model, folder and business-event classes, as strings. They span the
	 * database, server, client, user and sarah package trees; as with the section names there is
	 * no compile-time link, so a refactoring that renames or moves a class must update the
	 * matching string here by hand.
	 */
	public static final class JavaClassNames {
		public static final String BII_FINANCIAL_DIMENSION_SUBSETS = "com.calnolio.summa.database.model.biintegration.financialdimensions.FinancialDimensionSubset";
		public static final String BII_PERIOD_DIMENSION_SUBSETS = "com.calnolio.summa.database.model.biintegration.financialdimensions.PeriodDimensionSubset";
		public static final String BII_ACCOUNT_DIMENSION_SUBSETS = "com.calnolio.summa.database.model.biintegration.financialdimensions.AccountDimensionSubset";
		/**
		 * Names a class under com.calnolio.summa.server.model, while the other dimension subset
		 * entries around it name classes under com.calnolio.summa.database.model.
		 */
		public static final String BII_DEFAULT_IDENTIFIABLE_DIMENSION_SUBSETS = "com.calnolio.summa.server.model.biintegration.financialdimensions.DefaultIdentifiableDimensionSubset";
		public static final String BII_DEFAULT_DIMENSION_SUBSETS = "com.calnolio.summa.database.model.biintegration.financialdimensions.DefaultDimensionSubset";
		public static final String BII_CONSOLIDATABLE_DIMENSION_SUBSETS = "com.calnolio.summa.database.model.biintegration.financialdimensions.ConsolidatableDimensionSubset";
		public static final String BII_LEGALENTITYPARTNER_DIMENSION_SUBSETS = "com.calnolio.summa.database.model.biintegration.financialdimensions.LegalEntityPartnerDimensionSubset";
		public static final String BII_FINANCIAL_DIMENSION_SUBSETS_FOLDER = "com.calnolio.summa.database.model.biintegration.financialdimensions.FinancialDimensionFolder";
		public static final String BII_FINANCIAL_CUBE_FOLDER = "com.calnolio.summa.database.model.biintegration.financialcubes.FinancialCubeFolder";
		public static final String BII_FINANCIAL_VIEW_CUBE = "com.calnolio.summa.database.model.biintegration.financialcubes.FinancialViewCube";
		public static final String BII_FINANCIAL_POSTING_CUBE = "com.calnolio.summa.database.model.biintegration.financialcubes.FinancialPostingCube";
		public static final String BII_FINANCIAL_VIRTUAL_DATABASE = "com.calnolio.summa.database.model.biintegration.virtualdatabases.VirtualDatabase";
		public static final String BII_FINANCIAL_VIRTUAL_DATABASE_FOLDER = "com.calnolio.summa.database.model.biintegration.virtualdatabases.VirtualDatabaseFolder";
		/**
		 * The position class names (empty, statistic, ledger, calculated, reference) come from
		 * three packages: statistic, financial.ledger and the financial.calculated and
		 * financial.reference subpackages.
		 */
		public static final String EMPTY_POSITION = "com.calnolio.summa.database.model.statistic.EmptyPosition";
		public static final String STATISTIC_POSITION = "com.calnolio.summa.database.model.statistic.StatisticPosition";
		public static final String LEDGER_POSITION = "com.calnolio.summa.database.model.financial.ledger.LedgerPosition";
		public static final String CALCULATED_POSITION = "com.calnolio.summa.database.model.financial.calculated.CalculatedPosition";
		public static final String REFERENCE_POSITION = "com.calnolio.summa.database.model.financial.reference.ReferencePosition";
		/**
		 * The currency entries pair each persistent class with its folder class; all six share the
		 * package fi.fi_currency2.businesslogic, split into currencyconversion, displaycurrency
		 * and transactioncurrency.
		 */
		public static final String CURRENCY_CONVERSION = "com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.currencyconversion.PersistentCurrencyConversion";
		public static final String CURRENCY_CONVERSION_FOLDER = "com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.currencyconversion.PersistentCurrencyConversionFolder";
		public static final String DISPLAY_CURRENCY = "com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.displaycurrency.PersistentDisplayCurrency";
		public static final String DISPLAY_CURRENCY_FOLDER = "com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.displaycurrency.PersistentDisplayCurrencyFolder";
		public static final String TRANSACTION_CURRENCY = "com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.transactioncurrency.PersistentTransactionCurrency";
		public static final String TRANSACTION_CURRENCY_FOLDER = "com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.transactioncurrency.PersistentTransactionCurrencyFolder";
		/**
		 * Valuation level and time level classes, with their folders, share the package datalevel.
		 */
		public static final String VALUATION_LEVEL_DELTA = "com.calnolio.summa.database.model.datalevel.ValuationLevelDelta";
		public static final String VALUATION_LEVEL_GROUP = "com.calnolio.summa.database.model.datalevel.ValuationLevelGroup";
		public static final String VALUATION_LEVEL_GROUP_FOLDER = "com.calnolio.summa.database.model.datalevel.ValuationLevelGroupFolder";
		public static final String VALUATION_LEVEL_DELTA_FOLDER = "com.calnolio.summa.database.model.datalevel.ValuationLevelDeltaFolder";
		public static final String TIME_LEVEL = "com.calnolio.summa.database.model.datalevel.TimeLevel";
		public static final String TIME_LEVEL_FOLDER = "com.calnolio.summa.database.model.datalevel.TimeLevelFolder";
		public static final String ACTUAL_TIME_LEVEL = "com.calnolio.summa.database.model.datalevel.ActualTimeLevel";
		public static final String PLANNING_TIME_LEVEL = "com.calnolio.summa.database.model.datalevel.PlanningTimeLevel";
		/**
		 * Transaction type, group, category and model classes all share
		 * businessevent.transactiontype; CURRENCY_DIFFERENCE_TRANSACTION_TYPE further down lives
		 * in the same package.
		 */
		public static final String DEFAULT_TRANSACTION_TYPE = "com.calnolio.summa.database.model.businessevent.transactiontype.DefaultTransactionType";
		public static final String CATEGORIZED_QUERY_TRANSACTION_TYPE = "com.calnolio.summa.database.model.businessevent.transactiontype.CategorizedQueryTransactionType";
		public static final String NO_CATEGORIZED_QUERY_TRANSACTION_TYPE = "com.calnolio.summa.database.model.businessevent.transactiontype.NonCategorizedQueryTransactionType";
		public static final String USER_DEFINED_TRANSACTION_TYPE = "com.calnolio.summa.database.model.businessevent.transactiontype.UserDefinedTransactionType";
		public static final String TRANSACTION_TYPE = "com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType";
		public static final String TRANSACTION_GROUP = "com.calnolio.summa.database.model.businessevent.transactiontype.TransactionGroup";
		public static final String TRANSACTION_CATEGORY = "com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory";
		public static final String TRANSACTION_TYPE_MODEL = "com.calnolio.summa.database.model.businessevent.transactiontype.TransactionTypeModel";
		public static final String YEAR_TO_DATE_MODEL = "com.calnolio.summa.database.model.yeartodate.YearToDateModel";
		public static final String YEAR_TO_DATE_VALUE = "com.calnolio.summa.database.model.yeartodate.YearToDateValue";
		/**
		 * Legal consolidation manager, folders and configs; each config type lives in its own
		 * subpackage of legalconsolidation, and the matching BE class names further down reuse
		 * those subpackages.
		 */
		public static final String CONSOLIDATION_CIRCLE = "com.calnolio.summa.database.model.legalconsolidation.ConsolidationCircle";
		public static final String LEGAL_CONSOLIDATION_MANAGER = "com.calnolio.summa.database.model.legalconsolidation.LegalConsolidationManager";
		public static final String LEGAL_CONSOLIDATION_FOLDER = "com.calnolio.summa.database.model.legalconsolidation.LegalConsolidationFolder";
		public static final String LEGAL_CONSOLIDATION_CONFIG_FOLDER = "com.calnolio.summa.database.model.legalconsolidation.LegalConsolidationConfigFolder";
		public static final String PARTNER_ACCOUNT_CONSOLIDATION_CONFIG = "com.calnolio.summa.database.model.legalconsolidation.partneraccountconsolidation.PartnerAccountConsolidationConfig";
		public static final String ACCOUNT_CONSOLIDATION_CONFIG = "com.calnolio.summa.database.model.legalconsolidation.accountconsolidation.AccountConsolidationConfig";
		public static final String INTER_COMPANY_CONSOLIDATION_CONFIG = "com.calnolio.summa.database.model.legalconsolidation.intercompanyconsolidation.InterCompanyConsolidationConfig";
		public static final String IC_PROFIT_ELIMINATION_IN_STOCKS_CONFIG = "com.calnolio.summa.database.model.legalconsolidation.icprofiteliminationinstocks.ICProfitEliminationInStocksConfig";
		public static final String LEGAL_ENTITY_PARTNER_ITEM = "com.calnolio.summa.database.model.fi.fi_conso2.partner_module.businesslogic.PersistentLegalEntityPartnerItem";
		public static final String LEGAL_ENTITY_PARTNER_FOLDER = "com.calnolio.summa.database.model.fi.fi_conso2.partner_module.businesslogic.PersistentLegalEntityPartnerFolder";
		public static final String LEGAL_ENTITY_PARTNER_GROUP = "com.calnolio.summa.database.model.fi.fi_conso2.partner_module.businesslogic.PersistentLegalEntityPartnerGroup";
		public static final String SALES_TAX = "com.calnolio.summa.database.model.fi.fi_salestax.businesslogic.PersistentSalesTax";
		/**
		 * Names a class in the client widgets package, although it sits among database model
		 * names.
		 */
		public static final String SALES_TAX_DIALOG_CLASS_NAME = "com.calnolio.summa.client.widgets.SalesTaxDialogCreator";
		public static final String ACCOUNTING_AREA = "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentAccountingArea";
		public static final String CONSOLIDATION_ACCOUNTING_AREA = "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentConsolidationAccountingArea";
		public static final String ACCOUNTING_AREA_FOLDER = "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentAccountingAreaFolder";
		public static final String BUSINESS_UNIT = "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentBusinessUnit";
		public static final String BUSINESS_UNIT_GROUP = "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentBusinessUnitGroup";
		public static final String BUSINESS_UNIT_SUBTOTAL = "com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentBusinessUnitSubTotal";
		/**
		 * Organisation element classes share
		 * fi.fi_conso2.organisationelement_module.businesslogic; the reference variants here have
		 * plain counterparts under accountingarea_module and group_module.
		 */
		public static final String ORGANISATION_GROUP = "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentOrganisationGroup";
		public static final String ORGANISATION_FOLDER = "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentOrganisationFolder";
		public static final String ORGANISATION_SUB_TOTAL = "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentOrganisationSubTotal";
		public static final String ACCOUNTING_AREA_REFERENCE = "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentAccountingAreaReference";
		public static final String CONSOLIDATION_ACCOUNTING_AREA_REFERENCE = "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationAccountingAreaReference";
		public static final String BUSINESS_UNIT_REFERENCE = "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentBusinessUnitReference";
		public static final String BUSINESS_UNIT_GROUP_REFERENCE = "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentBusinessUnitGroupReference";
		public static final String BUSINESS_UNIT_GROUP_INDIVIDUAL = "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentBusinessUnitGroupIndividual";
		public static final String CONSOLIDATION_AREA_REFERENCE = "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationAreaReference";
		public static final String CONSOLIDATION_UNIT_GROUP_REFERENCE = "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationUnitGroupReference";
		public static final String CONSOLIDATION_UNIT_GROUP_INDIVIDUAL = "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationUnitGroupIndividual";
		public static final String CONSOLIDATION_UNIT_GROUP_AUTO = "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationUnitGroupAuto";
		public static final String CONSOLIDATION_UNIT_REFERENCE = "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationUnitReference";
		public static final String CONSOLIDATION_UNIT_STORNO_REFERENCE = "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentConsolidationUnitStornoReference";
		public static final String RESIDUAL_VALUE = "com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.PersistentResidualValue";

		/**
		 * Group module classes, with separate subpackages for consolidation dimension and
		 * consolidation area types.
		 */
		public static final String GROUP = "com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.PersistentGroup";
		public static final String GROUP_FOLDER = "com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.PersistentGroupFolder";
		public static final String CONSOLIDATION_DIMENSION_FOLDER = "com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationdimension.PersistentConsolidationDimensionFolder";
		public static final String CONSOLIDATION_DIMENSION = "com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationdimension.PersistentConsolidationDimension";
		public static final String CONSOLIDATION_DIMENSION_ELEMENT_FOLDER = "com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationdimension.PersistentConsolidationDimensionElementFolder";
		public static final String CONSOLIDATION_DIMENSION_ELEMENT = "com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationdimension.PersistentConsolidationDimensionElement";
		public static final String CONSOLIDATION_AREA_FOLDER = "com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationAreaFolder";
		public static final String CONSOLIDATION_AREA = "com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationArea";
		public static final String CONSOLIDATION_UNIT = "com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationUnit";
		public static final String CONSOLIDATION_UNIT_GROUP = "com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationUnitGroup";
		public static final String CONSOLIDATION_UNIT_SUBTOTAL = "com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea.PersistentConsolidationUnitSubTotal";
		public static final String BOOKABLE_ACCOUNT = "com.calnolio.summa.database.model.account.BookableAccount";
		public static final String POSITION_ACCOUNT = "com.calnolio.summa.database.model.account.PositionAccount";
		public static final String DEFAULT_BUSINESS_EVENT = "com.calnolio.summa.database.model.businessevent.defaultbusinessevent.DefaultBusinessEvent";
		public static final String FORM_BUSINESS_EVENT = "com.calnolio.summa.database.model.businessevent.form.FormBusinessEvent";
		public static final String PARTNER_ACCOUNT_CONSOLIDATION_BE = "com.calnolio.summa.database.model.legalconsolidation.partneraccountconsolidation.PartnerAccountConsolidationBE";
		public static final String ACCOUNT_CONSOLIDATION_BE = "com.calnolio.summa.database.model.legalconsolidation.accountconsolidation.AccountConsolidationBE";
		public static final String INTER_COMPANY_CONSOLIDATION_BE = "com.calnolio.summa.database.model.legalconsolidation.intercompanyconsolidation.InterCompanyConsolidationBE";
		public static final String IC_PROFIT_ELIMINATION_IN_STOCKS_BE = "com.calnolio.summa.database.model.legalconsolidation.icprofiteliminationinstocks.ICProfitEliminationInStocksBE";

		/**
		 * Credit, credit line interest and balance lead-over BEs each sit in their own subpackage
		 * of businessevent.
		 */
		public static final String CREDIT_BE = "com.calnolio.summa.database.model.businessevent.credit.CreditBE";
		public static final String CREDIT_LINE_CALC_BE = "com.calnolio.summa.database.model.businessevent.creditlineinterestcalc.CreditLineInterestCalcBE";
		public static final String BALANCE_LEAD_OVER_BE = "com.calnolio.summa.database.model.businessevent.balanceleadover.BalanceLeadOverBE";

		public static final String PLANNING_START_VALUE_SYNC_BE = "com.calnolio.summa.database.model.businessevent.PlanningStartValueSynchronizer";

		public static final String HISTORICAL_RATE_BE = "com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.PersistentHistoricalRateBE";
		/**
		 * Uses the binary name with '$' for the nested class NoBooking inside CounterBookingData.
		 * This is the form that Class.forName expects and Class.getName returns; the dotted
		 * canonical form ending in CounterBookingData.NoBooking would not load through
		 * Class.forName.
		 */
		public static final String NO_BOOKING_COUNTER_BOOKING_DATA = "com.calnolio.summa.database.model.automaticbooking.CounterBookingData$NoBooking";
		public static final String SIMPLE_COUNTER_BOOKING_DATA = "com.calnolio.summa.database.model.automaticbooking.SimpleCounterBookingData";
		public static final String ACCRUAL_BOOKING_DATA = "com.calnolio.summa.database.model.automaticbooking.AccrualBookingData";
		public static final String INVESTMENT_BOOKING_DATA = "com.calnolio.summa.database.model.automaticbooking.InvestmentBookingData";
		public static final String PAYMENT_BOOKING_DATA = "com.calnolio.summa.database.model.automaticbooking.PaymentBookingData";
		public static final String JOURNAL_FOLDER = "com.calnolio.summa.database.model.businessevent.report.JournalFolder";
		public static final String HISTORICAL_RATE_JOURNAL_HANDLER = "com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.PersistentHistoricalRateJournalHandler";
		public static final String CANCELLATION_SYNC_BE = "com.calnolio.summa.database.model.businessevent.cancellation.CancellationSyncBE";

		/**
		 * The import-related names from here down to DATA_SOURCE_CONFIGURATION_LIST mostly share
		 * the database.model.susaimport package.
		 */
		public static final String SUSA_IMPORT = "com.calnolio.summa.database.model.susaimport.SuSaImport";
		public static final String SUSA_ASSIGNMENT_TABLE = "com.calnolio.summa.database.model.susaimport.SuSaAssignmentTable";
		public static final String IMPORT_FOLDER = "com.calnolio.summa.database.model.susaimport.ImportFolder";

		public static final String DATA_SOURCE = "com.calnolio.summa.database.model.susaimport.DataSource";
		public static final String LN_SCRIPT_DATA_SOURCE = "com.calnolio.summa.database.model.susaimport.LNScriptDataSource";
		/**
		 * Field names and class names differ: LN_FW_DATA_SOURCE names LNFWHDataSource and
		 * LN_PROGRAM_DATA_SOURCE names LNAppDataSource, so a search by field name will not find
		 * the class.
		 */
		public static final String LN_FW_DATA_SOURCE = "com.calnolio.summa.database.model.susaimport.LNFWHDataSource";
		public static final String LN_PROGRAM_DATA_SOURCE = "com.calnolio.summa.database.model.susaimport.LNAppDataSource";

		public static final String ACCOUNT_FRAMEWORK = "com.calnolio.summa.database.model.susaimport.AccountFramework";

		/**
		 * The two ETL process nodes live under com.calnolio.summa.database.etl.fsa, outside the
		 * model package.
		 */
		public static final String DOM_ETL_PROCESS = "com.calnolio.summa.database.etl.fsa.DOMETLProcessNode";

		public static final String PROGRAM_ETL_PROCESS = "com.calnolio.summa.database.etl.fsa.AppETLProcessNode";
		/**
		 * Names PersistentApp in the sarah tree, although the field name speaks of an ETL script.
		 */
		public static final String PROGRAM_ETL_SCRIPT = "com.calnolio.sarah.database.apps.PersistentApp";

		public static final String IMPORT_CONFIGURATION_FOLDER = "com.calnolio.summa.database.model.susaimport.ImportConfigurationFolder";
		public static final String DATA_SOURCE_CONFIGURATION_LIST = "com.calnolio.summa.database.model.susaimport.DataSourceRootConfigurationFolder";
		public static final String ACCOUNT_FRAMEWORK_CONFIGURATION_FOLDER = "com.calnolio.summa.database.model.susaimport.AccountFrameworkRootConfigurationFolder";
		public static final String ASSIGNMENT_TABLE_CONFIGURATION_FOLDER = "com.calnolio.summa.database.model.susaimport.AssignmentTableRootConfigurationFolder";
		/**
		 * Names a class under summa.server.model, while its three neighbours name classes under
		 * summa.database.model.
		 */
		public static final String ETL_PROCESS_CONFIGURATION_FOLDER = "com.calnolio.summa.server.model.susaimport.ETLProcessRootConfigurationFolder";

		/**
		 * Import warehouse classes share database.model.importwarehouse.
		 */
		public static final String DATA_TRANSFORMATION = "com.calnolio.summa.database.model.importwarehouse.DataTransformation";
		public static final String DATA_TRANSFORMATION_FOLDER = "com.calnolio.summa.database.model.importwarehouse.DataTransformationFolder";
		public static final String EXECUTION_CONFIGURATION = "com.calnolio.summa.database.model.importwarehouse.ExecutionConfiguration";
		public static final String EXECUTION_CONFIGURATION_FOLDER = "com.calnolio.summa.database.model.importwarehouse.ExecutionConfigurationFolder";
		public static final String ETL_PROCESS_NODE_FOLDER = "com.calnolio.summa.database.model.importwarehouse.ETLProcessNodeFolder";

		public static final String CURRENCY_DIFFERENCE_TRANSACTION_TYPE = "com.calnolio.summa.database.model.businessevent.transactiontype.CurrencyDifferenceTransactionType";
		public static final String STATISTIC_MODEL = "com.calnolio.summa.database.model.statistic.StatisticModel";
		public static final String GENERAL_LEDGER = "com.calnolio.summa.database.model.financial.ledger.GeneralLedger";
		public static final String SUB_LEDGER = "com.calnolio.summa.database.model.financial.ledger.SubLedger";
		/**
		 * Names a client section class, although it sits among model class names.
		 */
		public static final String EXCEL_REPORT_DPSECTION = "com.calnolio.summa.client.sections.excel.reporting.ExcelReportNodeDPSection";
		public static final String FINANCIAL_VIEW_CONFIG_FOLDER = "com.calnolio.summa.database.model.financial.viewconfig.PersistentFinancialViewConfigFolder";
		public static final String FINANCIAL_VIEW_CONFIG = "com.calnolio.summa.database.model.financial.viewconfig.PersistentFinancialViewConfig";
		public static final String BUSINESS_EVENT_AUDIT_TRAIL = "com.calnolio.summa.database.model.businessevent.audittrail.BusinessEventAuditTrail";
		public static final String CURRENCY_CONVERSION_AUDIT_TRAIL = "com.calnolio.summa.database.model.businessevent.audittrail.CurrencyConversionAuditTrail";
		public static final String AUDIT_TRAIL_FOLDER = "com.calnolio.summa.database.model.businessevent.audittrail.AuditTrailFolder";
		public static final String SCRIPT_FOLDER = "com.calnolio.summa.database.model.script.ScriptFolder";
		public static final String SCRIPT_NODE = "com.calnolio.summa.database.model.script.ScriptNode";
		public static final String SCRIPT_HIERARCHY_ELEMENT = "com.calnolio.summa.database.model.script.ScriptHierarchyElement";
		public static final String DASHBOARD_NODE = "com.calnolio.summa.database.model.dashboard.DashboardNode";
		/**
		 * Names a class in the sarah tree.
		 */
		public static final String CORPORATE_DESIGN_FONT_RESOURCE = "com.calnolio.sarah.database.model.corporatedesign.elements.CorporateDesignFontResource";
		public static final String STYLE_SHEET_NODE = "com.calnolio.summa.database.model.stylesheet.StyleSheetNode";
		/**
		 * App and script workspace classes share com.calnolio.summa.database.apps, outside the
		 * model package.
		 */
		public static final String APP_PROGRAM_WORKSPACE = "com.calnolio.summa.database.apps.AppWorkspace";
		public static final String SCRIPT_PROGRAM_WORKSPACE = "com.calnolio.summa.database.apps.ScriptAppWorkspace";
		public static final String SCRIPT_PROGRAM_NODE = "com.calnolio.summa.database.apps.ScriptProgramNode";
		public static final String CONSOLIDATED_FINANCIAL_STATEMENT_NODE = "com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.businesslogic.ConsolidatedFinancialStatementNode";
		public static final String SMART_ACCOUNTING_FINANCIAL_STATEMENT_NODE = "com.calnolio.summa.database.model.smartaccounting.SmartAccountingFinancialStatementNode";
		/**
		 * The two user classes live in the com.calnolio.user tree, and LN_CONSULTING_USER in the
		 * sarah tree.
		 */
		public static final String USER = "com.calnolio.user.database.model.User";
		public static final String USER_GROUP = "com.calnolio.user.database.model.UserGroup";
		public static final String LN_CONSULTING_USER = "com.calnolio.sarah.database.model.user.LNConsultingUser";

	}

	/**
	 * Class names of workspace elements, a tree data model filter and a section generator, again
	 * as strings; they span database, server and client packages, so each string must track its
	 * own class separately.
	 */
	public static final class GeneratorNames {
		public static final String CURRENCY2_WORKSPACE_ELEMENT = "com.calnolio.summa.database.model.workspace.CurrencyConversion2_0_WorkspaceElement";
		public static final String CONSOLIDATION_AREA_WORKSPACE_ELEMENT = "com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.ConsolidationAreaElementWorkspaceElement";
		public static final String ACCOUNTING_AREA_WORKSPACE_ELEMENT = "com.calnolio.summa.database.model.workspace.AccountingAreaWorkspaceElement";
		public static final String ORGANISATION_ELEMENT_WORKSPACE_ELEMENT = "com.calnolio.summa.database.model.workspace.ConsolidationHierarchyWorkspaceElement";
		public static final String CURRENCY2_TREE_FILTER = "com.calnolio.summa.server.servlet.generators.fi.fi_currency2.gui.Currency2TreeDataModelFilter";

		public static final String STATISTIC_SECTION_GENERATOR = "com.calnolio.summa.client.sections.position.sectiongenerator.StatisticSectionGenerator";
	}

	/**
	 * Each value spells its own field name exactly, so searching the code for the string found in
	 * a message or log leads straight to this declaration.
	 */
	public static final class ReceiverIDs {
		public static final String TIME_LEVEL_SYNCHRONISATION = "TIME_LEVEL_SYNCHRONISATION";
		public static final String TIME_LEVEL_SET_MONTH_RANGE = "TIME_LEVEL_SET_MONTH_RANGE";
	}

	/**
	 * Parameter keys for sections, grouped by the section that uses them. Each nested class is its
	 * own namespace, and several reuse one literal (NAME is "name" in PropertiesDPSection,
	 * SuSaImportDPSection, ValuationLevelDPSection, TimeLevelDPSection and others); that only
	 * matters if keys from two of them end up in one shared map, where the later put replaces the
	 * earlier value.
	 */
	public static final class DPSectionParams {
		/**
		 * Declared directly in DPSectionParams rather than in a section class; the value keeps the
		 * KEY_ prefix as part of the key.
		 */
		public static final String EXCEL_REPORTING_PLACEHOLDER_MAP = "KEY_EXCEL_REPORTING_PLACEHOLDER_MAP";

		/**
		 * Keys for the historical rate journal handler section; each value is the exact map key,
		 * so any spelling in a value must be kept as written for lookups to match.
		 */
		public static final class HistoricalRateJournalHandlerDPSection {
			public static final String HISTORICAL_RATE_BE_DATA_CONTAINERS = "historicalRateContainers";
			public static final String AVAILABLE_TRANSACTION_CURRENCY_TO_DISPLAY_CURRENCY_CONVERSIONS = "availableTransactionCurrencyToDisplayCurrencyConversions";
			public static final String ALL_ACTIVE_TARGET_DISPLAY_CURRENCIES = "allActiveTargetDisplayCurrencies";
			public static final String HISTORICAL_RATE_BE_HANDLER_TYPE = "hsitoricalRateBEHandlerType";
			public static final String REMOVE_ALL_HISTORICAL_RATE_BE_HANDLERS_IF_NECESSARY = "removeAllHistoricalRateIfNecessary";
		}

		/**
		 * Keys for the properties section of positions and accounts. Many values differ from their
		 * field names, for example IS_DISCLOSURE_ACCOUNT_ACTIVATED is "isDisclosure",
		 * ACCOUNT_TYPE_DATA is "accountTypeString" and IS_TRANSACTION_CATEGORY_EDITABLE is
		 * "transactionCategoryChoosable", and some contain spaces, so a key must always come from
		 * its field rather than be derived from the field's name.
		 */
		public static final class PropertiesDPSection {

			public static final String NAME = "name";

			public static final String COLOR = "color";

			public static final String SYMBOL = "symbol";

			public static final String ROW_FORMAT_ID = "rowFormatID";

			public static final String SHOW_EXPANDED_VALUES = "showExpandedValues";

			public static final String DESCRIPTION = "description";

			public static final String PROFIT_CENTER = "profitCenter";

			/**
			 * PARENT_POSITION and NEG_PARENT_POSITION contain spaces; they are ordinary map keys,
			 * but they are the only keys in this class that are not single words.
			 */
			public static final String PARENT_POSITION = "parent position";

			public static final String NEG_PARENT_POSITION = "negative parent position";

			public static final String POSITION_SALDOSWITCH_CONTAINER = "positionSaldoSwitchContainer";

			public static final String IS_SALDOSWITCH_ACTIVATION_POSITION = "isSaldoSwitchActivationPosition";

			public static final String IS_DISCLOSURE_ACCOUNT_ACTIVATED = "isDisclosure";
			public static final String ACCOUNT_FRAMEWORK_DATA = "accountFrameworkData";
			public static final String ACCOUNT_FRAMEWORK_ENABLED = "accountFrameworkEnabled";
			public static final String IS_CREATE_FOLDERS_ALLOWED = "isCreateFoldersAllowed";

			/**
			 * The value is "positionModel", without the "Type" of the field name.
			 */
			public static final String POSITION_MODEL_TYPE = "positionModel";

			/**
			 * Uses snake case ("children_available") while the keys around it use camel case;
			 * string comparison is exact, so "childrenAvailable" would miss.
			 */
			public static final String CHILDREN_AVAILABLE = "children_available";

			public static final String ELEMENT_TYPE = "elementType";

			public static final String FORCE_NAME_CHANGE = "forceNameChange";

			public static final String ACCOUNT_TYPE_PARENT = "accountTypeParent";
			public static final String ACCOUNT_TYPE = "accountType";
			public static final String TRANSACTION_CATEGORY = "transactionCategory";
			public static final String IS_TRANSACTION_CATEGORY_EDITABLE = "transactionCategoryChoosable";
			public static final String EMPTY_POSITION_MODE = "emptyPositionMode";

			/**
			 * The value is "legalEntityPartnerList" although the field speaks of a report.
			 */
			public static final String LEGAL_ENTITY_PARTNER_REPORT = "legalEntityPartnerList";

			public static final String IS_TOGGLE_ACCOUNT_TYPE_ENABLED = "toggleAccountTypeEnabled";
			public static final String IS_ACCOUNT_TYPE_EDITABLE = "accountTypeEditable";
			public static final String ACCOUNT_TYPE_DATA = "accountTypeString";
			public static final String IS_ACCOUNT_TYPE_UNIT_TYPE_EDITABLE = "accountTypeUnitTypeEditable";

			public static final String IS_NAME_AND_COLORS_EDITABLE = "isNameAndColorsEditable";

			public static final String IS_DISCLOSURE_ACCOUNT_EDITABLE = "isDisclosureAccountEditable";

			/**
			 * Unlike most keys in this class, these two carry a KEY_ prefix, as does
			 * CALCULATION_DELEGATE below; the prefix is part of the key, so a lookup without it
			 * misses.
			 */
			public static final String PARENT_VALUE_PERCENTAGE_CONTAINER = "KEY_prant_valuePercentageContainer";
			public static final String VALUE_PERCENTAGE_CONTAINER = "KEY_valuePercentageContainer";
			public static final String CAN_DERIVE_VALUE_PERNCENTAGE_CONTAINER_BY_PARENT = "canDeriveValuePercentageContainerByParent";

			public static final String IS_CURRENCY_DIFFERENCE_ACCOUNT = "isCurrencyDifferenceAccount";
			public static final String CURRENCY_DIFFERENCE_MASTER_ACCOUNT = "currencyDifferenceMasterAccount";
			public static final String CURRENCY_DIFFERENCE_ACCOUNT = "currencyDifferenceAccount";

			/**
			 * Keys for calculated positions: a calculation delegate, per-position time range and
			 * period view, sign inversion, drill-down and original comments.
			 */
			public static final String CALCULATION_DELEGATE = "KEY_calculationDelegate";
			public static final String INDIVIDUAL_CALCULATION_TIME_RANGE = "individualCalculationTimeRange";
			public static final String INDIVIDUAL_CALCULATION_PERIOD_VIEW = "individualCalculationPeriodView";
			public static final String INVERT_SIGN = "invertSign";
			public static final String DRILL_DOWN_ENABLED = "drillDownEnabled";
			public static final String SHOW_ORIGINAL_COMMENTS = "showOriginalComments";

			/**
			 * Keys for reference positions. REFERENCE_MODEL_OID starts with an upper-case letter
			 * ("ReferencePositionModelOID") while POSITION_MODEL_OID is "positionModelOID", so the
			 * two differ by more than a prefix.
			 */
			public static final String REFERENCE_CONTAINER = "referenceContainer";
			public static final String IS_DIRECT_REFERENCE = "isDirectReference";
			public static final String IS_INDIVIDUAL_TRANSACTION_TYPES = "isIndividualTTs";
			public static final String POSITION_EXCEPTION_OIDS = "positionExceptionOIDs";
			public static final String TRANSACTION_TYPE_OIDS = "transactionTypeOIDs";
			public static final String INDIVIDUAL_SETTINGS = "individualSettings";
			public static final String VALUE_HOLDER_OID = "valueHolderOID";
			public static final String POSITION_MODEL_OID = "positionModelOID";
			public static final String REFERENCE_MODEL_OID = "ReferencePositionModelOID";

			/**
			 * Retained-earnings and carried-forward keys; the three carried-forward keys here have
			 * counterparts in SubLedgerDPSection with a "subLedgersGeneralLedger" prefix instead
			 * of "accountsGeneralLedger".
			 */
			public static final String IS_DEFAULT_RETAINED_EARNINGS_ACCOUNT = "isDefaultRetainedEarningsAccount";
			public static final String RETAINED_EARNINGS_TRANSACTION_TYPE = "retainedEarningsTransactionType";
			public static final String ACCOUNTS_GENERAL_LEDGER_CARRIED_FORWARD_ACCOUNT = "accountsGeneralLedgerCarriedForwardAccount";
			public static final String ACCOUNTS_GENERAL_LEDGER_CARRIED_FORWARD_TRANSACTIONTYPE = "accountsGeneralLedgerCarriedForwardTransactionType";
			public static final String ACCOUNTS_GENERAL_LEDGER_CARRIED_FORWARD_USES_ORIGINAL_TRANSACTION_TYPE = "accountsGeneralLedgerCarriedForwardUsesOriginalTransactionType";

			/**
			 * Keys for the saldo switch section, nested inside PropertiesDPSection. The field
			 * names speak of debit and credit accounts while the values use active and passive:
			 * CREDIT_TRANSACTION_TYPE_FOR_DEBIT_ACCOUNT is "activeCreditTransactionType" and
			 * CREDIT_TRANSACTION_TYPE_FOR_CREDIT_ACCOUNT is "passiveCreditTransactionType", so
			 * every debit-account key starts with "active" and every credit-account key with
			 * "passive".
			 */
			public static final class SaldoSwitchDPSection {

				public static final String CREDIT_TRANSACTION_TYPE_FOR_DEBIT_ACCOUNT = "activeCreditTransactionType";
				public static final String DEBIT_TRANSACTION_TYPE_FOR_DEBIT_ACCOUNT = "activeDebitTransactionType";

				public static final String CREDIT_TRANSACTION_TYPE_FOR_CREDIT_ACCOUNT = "passiveCreditTransactionType";
				public static final String DEBIT_TRANSACTION_TYPE_FOR_CREDIT_ACCOUNT = "passiveDebitTransactionType";

				public static final String SALDO_SWITCH_ACTIVATION_ACCOUNT = "saldoSwitchActivationAccount";
				/**
				 * Snake case, unlike the keys around it; comparison is exact, so the underscores
				 * are part of the key.
				 */
				public static final String OPPOSITE_PARENT_POSITION = "opposite_parent_position";

				public static final String DISPLAY_VALUE_TYPE = "displayValueType";
				public static final String IS_POSITION_SALDO_SWITCH_ACCOUNT = "isPositionSaldoSwitchAccount";

				/**
				 * OTHER_POSITION's value is "secondPosition", pairing it with FIRST_POSITION's
				 * "firstPosition".
				 */
				public static final String FIRST_POSITION = "firstPosition";
				public static final String OTHER_POSITION = "secondPosition";

			}
		}

		/**
		 * Mixes long ids with text keys for the import section. Of the four ids, three are
		 * negative and EXISTING_IMPORTS_OID (2201) is positive, one above
		 * Constants.ObjectIDs.IMPORT_MANAGER_OID (2200); nothing in the declarations ties the two,
		 * so changing one leaves the other as it was.
		 */
		public static final class SuSaImportDPSection {

			public static final long IMPORT_ROOT_OID = -75;
			public static final long NEW_IMPORT_OID = -11;
			public static final long NEW_PARSER_OID = -50;
			public static final long EXISTING_IMPORTS_OID = 2201;

			public static final String NAME = "name";

			public static final String DESCRIPTION_MEDIA_DOC = "descriptionMediaDocument";

			public static final String ASSIGNMENT_TABLE = "assignmentTable";

			public static final String IMPORT_CONTEXT = "importContext";

			public static final String IMPORT_CONFIG = "importConfig";

			/**
			 * The value is "asInitialConsolidation", not the "isInitialConsolidation" the field
			 * name suggests.
			 */
			public static final String IS_INITIAL_CONSOLIDATION = "asInitialConsolidation";

			public static final String CARRY_FORWARD_ACCOUNT = "carryForwardAccount";

			public static final String BOOKING_PERIOD = "bookingPeriod";

			public static final String SUBLEDGER = "subLedger";
			/**
			 * HAS_ENTRIES here is "entryHandlerHasEntries", while EntryHandler.HAS_ENTRIES is
			 * "hasEntries"; the two fields share a simple name but are different keys.
			 */
			public static final String HAS_ENTRIES = "entryHandlerHasEntries";
			public static final String ENTRY_HANDLER_REPORT = "entryHandlerReport";

			public static final String PARSER_ID = "parserID";

			public static final String DATA_SOURCE = "dataSource";

			public static final String ORIGINAL_DATA_SOURCE = "originalDataSource";

			/**
			 * DRILLDOWN_ID ("drilldownID") and DRILL_DOWN ("drillDown") are separate keys for the
			 * id and the drill-down value itself.
			 */
			public static final String DRILLDOWN_ID = "drilldownID";
			public static final String DRILL_DOWN = "drillDown";

			public static final String PARSER_CONTEXT = "parserContext";

			public static final String ASSIGNMENT_TABLE_CONTAINER = "assignmentTableContainer";

			/**
			 * The value carries a "key" prefix ("keyAccountFramework"), unlike the other keys in
			 * this class.
			 */
			public static final String ACCOUNT_FRAMEWORK = "keyAccountFramework";

			public static final String DMS_DRILLDOWN = "dmsDrilldown";

			public static final String RENAME_TO_SOURCE = "renameToSource";

			public static final String SPLIT_IMPORT_OPTIONS = "splitImportOptions";

			public static final String SUSA_IMPORT_OID = "susaImportOID";

			/**
			 * Each constant bundles a parent OID, a flag for whether the import section lists it,
			 * a folder display name with German text, and the license modules it needs. Only
			 * DrillDown is left out of the import section and only DrillDown needs two modules
			 * (FI_BASIS and POWER_IMPORT); the other three need FI_BASIS alone. The parent OIDs
			 * -2501, -2503, -2505 and -2506 are all different, so a parent OID picks out one
			 * constant when values() is scanned.
			 */
			public static enum ImportConfigurationType {
				DataSource(-2501L, true, UIName.DE("Datenquellen"), LicenseModule.FI_BASIS),
				DrillDown(-2503L, false, UIName.DE("Drill-Down"), LicenseModule.FI_BASIS, LicenseModule.POWER_IMPORT),
				AssignmentTable(-2505L, true, UIName.DE("Zuordnungstabellen"), LicenseModule.FI_BASIS),
				AccountFramework(-2506L, true, UIName.DE("Kontenrahmen"), LicenseModule.FI_BASIS);

				private final long parentOID;
				private final boolean shownInImportSection;
				private final UIName folderName;
				/**
				 * Not final, yet only the constructor assigns it; it holds the varargs array built
				 * for that constant's declaration, and Java creates a new array for each such
				 * call, so no two constants share one array.
				 */
				private LicenseModule[] necessaryModules;

				/**
				 * Varargs parameter: a constant declared with no modules would receive an empty
				 * array, not null, and getNecessaryModules would then return an empty list.
				 */
				private ImportConfigurationType(long parentOID, boolean shownInImportSection, UIName folderName, LicenseModule... necessaryModules) {
					this.parentOID = parentOID;
					this.shownInImportSection = shownInImportSection;
					this.folderName = folderName;
					this.necessaryModules = necessaryModules;
				}

				public long getParentOID() {
					return parentOID;
				}

				public boolean isShownInImportSection() {
					return shownInImportSection;
				}

				public UIName getFolderName() {
					return folderName;
				}

				/**
				 * Wraps the stored array with Arrays.asList, which does not copy it; the list has
				 * a fixed size, so add or remove throw UnsupportedOperationException, while set
				 * writes straight into this constant's array and so changes what every later call
				 * returns.
				 */
				public List<LicenseModule> getNecessaryModules() {
					return Arrays.asList(necessaryModules);
				}
			}
		}

		/**
		 * IMPORT_WAREHOUSE_ROOT_OID (-77) is a separate value from
		 * Constants.ObjectIDs.IMPORT_WAREHOUSE_OID (2275), and sits close to
		 * SuSaImportDPSection.IMPORT_ROOT_OID (-75); nothing here stops two such negative ids from
		 * colliding, so a new one has to be checked against the others by hand.
		 */
		public static final class ImportWarehouseDPSection {
			public static final long IMPORT_WAREHOUSE_ROOT_OID = -77;

			public static final String TRANSFORMATION_TYPE = "transformationType";

			/**
			 * The value is "transformationList" although the field name is singular.
			 */
			public static final String TRANSFORMATION = "transformationList";

			public static final String ETL_PROCESS_NODE = "etlProcessNode";

			public static final String EXECUTION_PARAMETER = "executionparamters";

			public static final String EXECUTION_INSTANCE_ID = "executionInstanceID";

			public static final String DESCRIPTION = "description";
		}

		/**
		 * Its key "valuationLevelList" equals DBExportDPSection.VALUATIONLEVEL_LIST, but
		 * ReportConfigDPSection.VALUATIONLEVEL_LIST is "valuationlevelList"; string comparison is
		 * case-sensitive, so the latter is a different key.
		 */
		public static final class ValuationLevelGroupDPSection {
			public static final String VALUATION_LEVEL_LIST = "valuationLevelList";

		}

		/**
		 * Keys for the sales tax section: rates, relative date, the expense switch, base and the
		 * three accounts.
		 */
		public static final class SalesTaxDPSection {

			public static final String PERCENTAGE = "percentage";

			public static final String EXPENSE_PERCENTAGE = "expensePercentage";

			public static final String RELATIVE_DATE = "relativeDate";

			public static final String EXPENSE_ACTIVATED = "expenseActivated";

			public static final String BASE = "base";

			public static final String CASH_ACCOUNT = "cashAccount";

			public static final String SALES_TAX_ACCOUNT = "salesTaxAccount";

			public static final String EXPENSE_ACCOUNT = "expenseAccount";

			public static final String USAGES_REPORT = "usagesReport";
		}

		/**
		 * VALUATION_LEVEL_DELTA_TYPE's value is "valuationLevelType", without "Delta".
		 */
		public static final class ValuationLevelDPSection {

			public static final String NAME = "name";

			public static final String DESCRIPTION_MEDIA_DOCUMENT = "mediaDocumentDescription";

			public static final String IS_LOCKED_FOR_MANUAL_BOOKING = "isLockedForManualBookings";

			public static final String IS_DEFAULT_IMPORT_VALUATION_LEVEL = "isDefaultImportValuationLevel";

			public static final String VALUATION_LEVEL_DELTA_TYPE = "valuationLevelType";
		}

		/**
		 * The values show that the transaction currency is the source and the display currency the
		 * target of a conversion: TRANSACTION_CURRENCY is "sourceCurrency" and DISPLAY_CURRENCY is
		 * "targetCurrency". RATES_MAP and CALCULATION_METHODS begin with an upper-case letter,
		 * unlike the rest.
		 */
		public static final class CurrencyConversionDPSection {

			public static final String RATES_MAP = "RatesList";

			public static final String CALCULATION_METHODS = "CalculationMethods";

			public static final String TRANSACTION_CURRENCY = "sourceCurrency";

			public static final String DISPLAY_CURRENCY = "targetCurrency";

			public static final String IS_USED_FOR_BOOKING_FROM_CALC_MANAGER_STANDPOINT = "isUdsedForBookingFromCalculationManagerStandPoint";

			public static final String IS_USED_FOR_BOOKING_FROM_YTD_BEGIN_MANAGER_STANDPOINT = "isUdsedForBookingFromYearToDateBeginManagerStandPoint";

			public static final String YTD_BEGIN_MONTHS = "ytdBeginMonths";

		}

		/**
		 * Shares its simple name with Constants.Currency2, so code that uses both must qualify at
		 * least one of them; a single-type import of each by simple name would not compile.
		 */
		public static final class Currency2 {

			public static final String DECIMAL_DIGITS = "decimalDigits";

			public static final class DisplayCurrencyDPSection {
				public static final String REFERENCE_TRANSACTION_CURRENCY = "referenceTransactionCurrency";
			}

			public static final class TransactionCurrencyDPSection {
				public static final String DIRECT_DISPLAY_CURRENCY = "directDisplayCurrency";
			}
		}

		/**
		 * MONTHRANGE's "monthRange" is the same literal as ClarkAppFrameViewConfig.MONTHRANGE1 and
		 * ConsolidatedFinancialStatementDPSection.MONTH_RANGE.
		 */
		public static final class TimeLevelDPSection {

			public static final String NAME = "name";

			public static final String DESCRIPTION_MEDIA_DOCUMENT = "descriptionMediaDocument";

			public static final String MONTHRANGE = "monthRange";

			public static final String ARCHIVED = "archived";

			public static final String CLOSED = "closed";

		}

		/**
		 * OID_KEY's "oidKey" is the same literal as LegalConsolidationConfig.OID_KEY, and COLOR
		 * and NAME repeat PropertiesDPSection's values.
		 */
		public static final class TransactionTypeDPSection {

			public static final String NAME = "name";

			public static final String DIFF_START_VALUE_TT = "differingStartValuesTransactionType";

			public static final String TRANSACTION_CATEGORY = "transactionCategory";

			public static final String COLOR = "color";

			public static final String SHOW_ALWAYS = "showAlways";

			public static final String TYPE_KEY = "typeLabelKey";

			public static final String OID_KEY = "oidKey";

			public static final String SYMBOL_KEY = "symbolKey";

			/**
			 * The four keys for the transaction types used on addition, separation, initial and
			 * final consolidation.
			 */
			public static final String ADDITION_TRANSACTION_TYPE = "additionTransactionType";
			public static final String SEPARATION_TRANSACTION_TYPE = "separationTransactionType";
			public static final String CONSOLIDATION_INITIAL_TRANSACTION_TYPE = "consolidationInitialTransactionType";
			public static final String CONSOLIDATION_END_TRANSACTION_TYPE = "consolidationEndTransactionType";

		}

		/**
		 * Keys for the year-to-date section.
		 */
		public static final class YearToDateDPSection {

			public static final String YTD_MONTH = "ytdMonth";

			public static final String YEARTODATE_LABEL = "yearToDateLabel";

			public static final String DESCRIPTION = "description";
		}

		/**
		 * Each setting comes as a pair of keys, one with a SALDO prefix and one with a DELTA
		 * prefix, for example PAYMENT_MODE "SALDO_KEY_paymentMode" and DELTA_PAYMENT_MODE
		 * "DELTA_KEY_paymentMode". The rest of the key does not follow one pattern (some pairs
		 * include KEY_, the cash and liability account pairs do not), so a DELTA key must be taken
		 * from its field and not built by swapping the prefix.
		 */
		public static final class CounterBookingRulesDPSections {
			public static final String PAYMENT_MODE_LIST = "SALDO_KEY_paymentModeList";
			public static final String DELTA_PAYMENT_MODE_LIST = "DELTA_KEY_paymentModeList";
			public static final String PAYMENT_MODE = "SALDO_KEY_paymentMode";
			public static final String DELTA_PAYMENT_MODE = "DELTA_KEY_paymentMode";
			public static final String PART_SET = "SALDO_partSet";
			public static final String DELTA_PART_SET = "DELTA_partset";

			public static final String PARTIAL_PAYMENT_LIST = "SALDO_KEY_partialPaymentList";
			public static final String DELTA_PARTIAL_PAYMENT_LIST = "DELTA_KEY_partialPaymentList";

			public static final String SALES_TAX = "SALDO_KEY_salesTax";
			public static final String DELTA_SALES_TAX = "DELTA_KEY_salesTax";

			public static final String CASH_ACCOUNT = "SALDO_cashAccount";
			public static final String DELTA_CASH_ACCOUNT = "DELTA_cashAccount";

			public static final String LIABILITY_ACCOUNT = "SALDO_liabilityAccount";
			public static final String DELTA_LIABILITY_ACCOUNT = "DELTA_liabilityAccount";
		}

		/**
		 * Here the pairs use "SaldoWithPeriodicUpdate" and "Delta" as word prefixes without
		 * underscores, unlike the SALDO_ and DELTA_ prefixes in CounterBookingRulesDPSections.
		 */
		public static final class SimpleCounterBookingDPSection {
			public static final String COUNTER_BOOKING_DETAIL = "SaldoWithPeriodicUpdateCounterBookingDetail";

			public static final String DISABLE_MANUAL_LEGAL_ENTITY_PARTNER = "SaldoWithPeriodicUpdateDisableManualLegalEntityPartner";

			public static final String COUNTER_BOOKING_DETAIL_FOR_DELTA = "DeltaCounterBookingDetail";

			public static final String DISABLE_MANUAL_LEGAL_ENTITY_PARTNER_FOR_DELTA = "DeltaDisableManualLegalEntityPartner";

		}

		public static final class AccrualBookingDPSection {
			/**
			 * Three SALDO and DELTA pairs: period, auto-repeat flag and percentage repeat list.
			 */
			public static final String PERIOD = "SALDO_KEY_period";
			public static final String DELTA_PERIOD = "DELTA_KEY_period";
			public static final String IS_AUTO_REPEAT = "SALDO_KEY_isAutoRepeat";
			public static final String DELTA_IS_AUTO_REPEAT = "DELTA_KEY_isAutoRepeat";
			public static final String PERCENTAGE_REPEAT_LIST = "SALDO_KEY_percentageRepeatList";
			public static final String DELTA_PERCENTAGE_REPEAT_LIST = "DELTA_KEY_percentageRepeatList";

			/**
			 * The one key in this class without a SALDO or DELTA prefix and without a partner.
			 */
			public static final String DELTA_ACCOUNT = "deltaAccountforsaldowithperiodicupdate";
		}

		/**
		 * Only SPREAD has a DELTA partner; the depreciation and provision account keys exist only
		 * in their SALDO form.
		 */
		public static final class InvestmentBookingDPSection {
			public static final String SPREAD = "SALDO_KEY_spread";
			public static final String DELTA_SPREAD = "DELTA_KEY_spread";

			public static final String DEPRECIATION_ACCOUNT = "SALDO_KEY_depreciationAccount";

			public static final String PROVISION_ACCOUNT = "SALDO_KEY_provisionAccount";

		}

		/**
		 * DEPOSIT_ACCOUNT and FINANCIAL_YEAR_MODES_AVAILABLE carry only a KEY_ prefix, while the
		 * base period mode has a SALDO and a DELTA key.
		 */
		public static final class PaymenBookingDPSection {
			public static final String DEPOSIT_ACCOUNT = "KEY_despositAccount";
			public static final String BASE_PERIOD_MODE = "SALDO_KEY_basePeriodMode";
			public static final String DELTA_BASE_PERIOD_MODE = "DELTA_KEY_basePeriodMode";
			public static final String FINANCIAL_YEAR_MODES_AVAILABLE = "KEY_financialYearModesAvailable";
		}

		/**
		 * Keys for ledger sections; GeneralLedgerDPSection and SubLedgerDPSection below hold the
		 * keys specific to each kind of ledger.
		 */
		public static final class LedgerDPSection {
			public static final String DEBIT_EQUALS_CREDIT = "debitEqualsCredit";
		}

		public static final class GeneralLedgerDPSection {
			public static final String CURRENCY_ROUNDING_ERROR_ACCOUNT = "currencyRoundingErrorAccount";

			public static final String CONSOLIDATION_ROUNDING_ERROR_ACCOUNT = "consolidationRoundingErrorAccount";

			public static final String GS_MNEMONIC = "gsMnemonic";
			public static final String ASSIGNED_SUBLEDGERS = "assignedSubLedgers";
		}

		public static final class SubLedgerDPSection {
			/**
			 * The assigned general ledger is given by two keys, one for its OID and one for the
			 * navigation target; both values use snake case.
			 */
			public static final String SUB_LEDGERS_ASSIGNED_GENERAL_LEDGER_OID = "assigned_general_ledger_OID";
			public static final String SUB_LEDGERS_ASSIGNED_GENERAL_LEDGER_NAVIGATION_POINT = "assigned_general_ledger";
			public static final String SUB_LEDGERS_GENERAL_LEDGER_CARRIED_FORWARD_ACCOUNT = "subLedgersGeneralLedgerCarriedForwardAccount";
			public static final String SUB_LEDGERS_GENERAL_LEDGER_CARRIED_FORWARD_TRANSACTION_TYPE = "subLedgersGeneralLedgerCarriedForwardTransactionType";
			public static final String SUB_LEDGERS_GENERAL_LEDGER_CARRIED_FORWARD_USES_ORIGINAL_TRANSACTION_TYPE = "subLedgersGeneralLedgerCarriedForwardUsesOriginalTransactionType";
			public static final String SUB_LEDGER_CARRY_FORWARD_PARTNER_INFORMATION = "subLedgersGeneralLedgerCarriedForwardUsesOriginalPartner";
		}

		/**
		 * Keys for the statistic model section. CONFIG_CONTAINER is "container", the same literal
		 * as BusinessEventDPSection.CONTAINER, and TRANSACTION_CATEGORY repeats
		 * PropertiesDPSection's value.
		 */
		public static final class StatisticModelDPSection {

			public static final String NAME = "name";

			public static final String ICON = "icon";

			public static final String DESCRIPTION = "description";

			public static final String DESCRIPTION_MEDIA_DOCUMENT = "descriptionMediaDocument";

			public static final String CONFIG_CONTAINER = "container";

			public static final String ASSIGNMENT_SET = "assignmentSet";

			public static final String CREATABLE_ELEMENTS = "creatableElements";

			public static final String IS_REFERENCE_SELECTION_RESTRICTED = "isReferenceSelectionRestricted";

			public static final String POSSIBLE_REFERENCES = "possibleReferences";

			public static final String ELEMENTS_PER_WORKSPACE_EDITABLE = "elementsPerWorkspaceEditable";

			public static final String REFERENCES_ELEMENTS_EDITABLE = "referencesElementsEditable";

			public static final String CHECK_ASSIGNMENT_STATE = "checkAssignmentState";

			public static final String CONFIG_CONTAINER_TYPE = "configContainerType";

			public static final String IS_REFERENCE_PERMITTED = "isReferencePermitted";

			public static final String TRANSACTION_CATEGORY = "transactionCategory";

		}

		/**
		 * Keys for business-event sections. TARGET_VALUATION_LEVEL is "valuationLevel" here, while
		 * LegalConsolidationConfig.TARGET_VALUATION_LEVEL is "targetValuationLevel"; same field
		 * name, different key.
		 */
		public static final class BusinessEventDPSection {

			public static final String BUSINESS_EVENT_OID = "BusinessEventOID";

			public static final String BASE_VALUATION_LEVEL = "baseValuationLevel";

			public static final String BUSINESSEVENT_NUMBER = "businessEventNumber";

			public static final String CONTAINER = "container";

			/**
			 * The value is "descriptionString", not "description" as in several other sections.
			 */
			public static final String DESCRIPTION = "descriptionString";

			public static final String PERIODS = "periods";

			public static final String PROFIT_CENTER = "profitCenter";

			public static final String TRANSACTION_CURRENCY = "transactionCurrency";

			public static final String TIME_LEVEL = "timeLevel";

			public static final String CONSOLIDATE_EVERY_MONTH = "consolidateEveryMonth";

			public static final String USER_MUST_UPDATE_BE = "userMustUpdateBE";

			public static final String CONFIG = "config";

			public static final String TARGET_VALUATION_LEVEL = "valuationLevel";

			public static final String OLD_TARGET_VALUATION_LEVEL = "oldValuationLevel";

			public static final String WIZARD_CONFIG_CONTAINER = "wizardConfigContainer";

			public static final String BUSINESS_EVENT_STATE = "businessEventState";

			public static final String BUSINESS_EVENT_PARENT = "businessEventParent";

			public static final String JOURNAL_FOLDER = "journalFolder";

		}

		/**
		 * Keys and booking-side codes for the default BE section.
		 */
		public static final class DefaultBEDPSection {

			public static final String BLOCK_CONTAINERS = "blocks";

			public static final String CANCEL_BOOKING = "cancelBooking";

			public static final String NAVIGATION_POINT = "navigationPoint";

			public static final String IS_DESIGN_MODE_PERMITTED = "isDesignModePermitted";

			public static final String DEFAULT_CONSOLIDATABLE_ELEMENT = "defaultConsolidatableElement";

			/**
			 * Not a compile-time constant: it refers to Name.NIL, so reading it reads that object
			 * when DefaultBEDPSection is initialised, unlike the String and long constants here,
			 * which are copied into callers.
			 */
			public static final Name SINGLE_BLOCK_EMPTY_NAME = Name.NIL;

			/**
			 * Each autocomplete code is the negation of its plain one: DEBIT_AUTOCOMPLETE is
			 * -DEBIT (-1717) and CREDIT_AUTOCOMPLETE is -CREDIT (-1818). The combined debit/credit
			 * codes -101 and -102 do not follow that pattern, so their autocomplete form cannot be
			 * found by negation.
			 */
			public static final long DEBIT = 1717;
			public static final long CREDIT = 1818;
			public static final long DEBIT_AUTOCOMPLETE = -1717;
			public static final long CREDIT_AUTOCOMPLETE = -1818;
			public static final long DEBIT_CREDIT = -101;
			public static final long DEBIT_CREDIT_AUTOCOMPLETE = -102;
		}

		/**
		 * Keys for the credit BE section, covering the amount, partner, type, interest method,
		 * term and the switches for optional parts of the credit.
		 */
		public static final class CreditBEDPSection {

			public static final String AMORTIZATION_TYPE = "amortizationType";

			public static final String CALCULATION_RESULT = "calculationResult";

			public static final String COMMITMENT_INTEREST_ENABLED = "commitmentInterestEnabled";

			public static final String CREDIT_AMOUNT = "creditAmount";

			public static final String CREDIT_PARTNER_NAME = "creditPartnerName";

			public static final String CREDIT_TYPE = "creditType";

			public static final String FEES_ENABLED = "feesEnabled";

			public static final String INTER_COMPANY_FINANCIAL_AREA = "interCompanyFinancialArea";

			public static final String INTER_COMPANY_CONSOLIDATION_UNIT = "interCompanyConsolidationUnit";

			public static final String INTER_COMPANY_CREDIT_BE = "interCompanyCreditBE";

			public static final String INTEREST_CALCULATION_METHOD = "interestCalculationMethod";

			public static final String MONTH_COUNT = "monthCount";

			public static final String REMAINDER_DEBT_AMOUNT = "remainderDebtAmount";

			public static final String REMAINDER_AMORTIZATION_ENABLED = "remainderAmortizationEnabled";

			public static final String START_DAY = "startDay";

			public static final String SUBSEQUENT_BORROWING_ENABLED = "subsequentBorrowingEnabled";

			public static final String UNSCHEDULED_REPAYMENT_ENABLED = "unscheduledRepaymentEnabled";
		}

		public static final class CreditLineInterestBEDPSection {

			/**
			 * Set to Long.MAX_VALUE, the largest long; adding even 1 to it wraps round to
			 * Long.MIN_VALUE, so it can only be compared, not used in sums.
			 */
			public static final long REST_SALDO = Long.MAX_VALUE;
			/**
			 * A plain int (7), distinct from DECIMAL_DIGIT below, which is the text key
			 * "decimalDigit".
			 */
			public static final int INTEREST_RATE_DECIMAL_DIGIT = 7;

			public static final String CREDITLINE_CALCULATION_RESULT = "creditLineCalculationResult";

			public static final String MONTHRANGE_CONFIGURATION = "monthRangeConfiguration";

			public static final String RATE_CONFIGURATION = "rateConfiguration";

			public static final String BASE_VALUE_HOLDERS = "baseValueHolders";

			public static final String DECIMAL_DIGIT = "decimalDigit";

			public static final String ACCRUAL_BANK = "accrualBank";

			public static final String SALDO_TYPE = "saldoType";

			public static final String BANK_INTERESTS_BOOKING_PERIOD = "bankInterestBookingPeriod";

			public static final String DELTA_INTERESTS_BOOKING_PERIOD = "deltaInterestBookingPeriod";

			/**
			 * The value is "invalidMonths" although the field speaks of expired months.
			 */
			public static final String EXPIRED_MONTHS = "invalidMonths";
			public static final String BOOKED_VALUES = "bookedValues";

			/**
			 * Four interest rate keys: positive and negative, each for the bank side and the GuV
			 * side.
			 */
			public static final String INTEREST_RATE_POSITIVE_BANK = "interestRatePositiveBank";

			public static final String INTEREST_RATE_NEGATIVE_BANK = "interestRateNegativeBank";

			public static final String INTEREST_RATE_POSITIVE_GUV = "interestRatePositiveGuV";

			public static final String INTEREST_RATE_NEGATIVE_GUV = "interestRateNegativeGuV";

			public static final String CALCULATE_GRADUATED_INTERESTS = "calculateGraduatedInterests";
		}

		/**
		 * Both keys here are plain strings; DESCRIPTION_MEDIA_DOCUMENT repeats the literal used by
		 * several other sections.
		 */
		public static final class ExcelReportDPSection {
			public static final String FILE_NAME_EXTENSION_OF_EXCEL_REPORT = "fileNameExtensionOfExcelReport";
			public static final String DESCRIPTION_MEDIA_DOCUMENT = "descriptionMediaDocument";
		}

		/**
		 * Keys for the form BE section: month, form data and form context.
		 */
		public static final class FormBEDPSection {

			public static final String MONTH_KEY = "monthKey";

			public static final String FORM_DATA = "formData";

			public static final String FORM_CONTEXT = "formContext";
		}

		public static final class LegalConsolidation {

			public static final String MAIN_TYPE = "consolidationMainType";

			public static final String USE_BOOKING_LOGIC_UNTIL_80 = "useBookingLogicUntil80";
		}

		/**
		 * Keys for the consolidation circle section; the three process status keys split the
		 * configuration into capital, debts and income/expense.
		 */
		public static final class ConsolidationCircleDPSection {
			public static final String MEMBER_LIST = "memberList";

			public static final String SUB_CIRCLE_LIST = "subCircleList";

			public static final String CONSOLIDATION_LEGAL_ENTITY = "consolidationBen";

			public static final String CAPITAL_PROCESS_STATUS_CONFIG = "capitalProcessStatusConfig";

			public static final String DEBTS_PROCESS_STATUS_CONFIG = "debtsProcessStatusConfig";

			public static final String INCOME_EXPENSE_PROCESS_STATUS_CONFIG = "incomeExpenseProcessStatusConfig";

			public static final String TRANSACTION_CURRENCY = "transactionCurrency";

			public static final String FINANCIAL_POSITION_MODEL = "financialPositionModel";
		}

		/**
		 * Keys shared by legal consolidation configs; BUSINESS_UNIT is "businessUnit".
		 */
		public static final class LegalConsolidationConfig {
			public static final String BASE_VALUATION_LEVEL = "baseValuationLevel";
			public static final String TARGET_VALUATION_LEVEL = "targetValuationLevel";
			public static final String TYPE_DESCRIPTION = "typeDescription";
			public static final String OID_KEY = "oidKey";
			public static final String BUSINESS_UNIT = "businessUnit";

		}

		public static final class LegalEntityPartnerDPSection {
			public static final String LEGAL_ENTITY_PARTNER_HOLDER = "legalEntityPartnerHolder";

			public static final String ACCOUNT_SIMPLE_TABLE_REPORT = "accountList";
		}

		/**
		 * Keys for the balance lead-over BE, split into four nested groups; the delta, rule and
		 * manual groups each have their own enabled flag key.
		 */
		public static final class BalanceLeadOverBE {

			public static final class ReceivableAndLiabilitiesData {
				public static final String RECEIVABLE_ACCOUNT_OR_POSITION = "ReceivableAccountOrPosition";
				public static final String PLAN_START_VALUES = "planStartValues";
			}

			public static final class DeltaLeadOverData {
				public static final String LEAD_OVER_DELTA_ENABLED = "LeadOverDeltaEnabled";
				public static final String BOOKING_RULE_LIST = "BookingRuleList";
				public static final String LEAD_OVER_DELTA_PROVIDE_SUB_POSITION_AND_ACCOUNT = "LeadOverDeltaProvideSubPositionAndAccount";
			}

			public static final class RuleLeadOverData {
				public static final String LEAD_OVER_RULE_ENABLED = "LeadOverRuleEnabled";
				public static final String RULE_CASH_ACCOUNT = "RuleCashAccount";
				public static final String PAYMENT_RULE = "PaymentRule";
			}

			public static final class ManualLeadOverData {
				public static final String LEAD_OVER_MANUAL_ENABLED = "LeadOverManualEnabled";
				public static final String MANUAL_CASH_ACCOUNT = "ManualCashAccount";
				public static final String MANUAL_VALUES = "manualValues";
			}
		}

		/**
		 * HAS_ENTRIES here is "hasEntries"; SuSaImportDPSection.HAS_ENTRIES is a different key,
		 * "entryHandlerHasEntries".
		 */
		public static final class EntryHandler {
			public static final String HAS_ENTRIES = "hasEntries";
		}

		/**
		 * Keys for the standard legal consolidation section; deferred taxes, GuV regrouping and
		 * balance regrouping each have a use flag key plus debit, credit and value keys.
		 */
		public static final class StandardLegalConsolidationDPSection {

			public static final String DEFERRED_TAXES_BALANCE_OR_DEBIT = "deferredTaxesBalanceOrDebit";

			public static final String DEFERRED_TAXES_BALANCE_CREDIT = "deferredTaxesBalanceCredit";

			public static final String DEFERRED_TAXES_DELTA = "deferredTaxesDelta";

			public static final String USE_DEFERRED_TAXES = "useDeferredTaxes";

			public static final String TAX_RATE_VALUE = "taxRateValue";

			public static final String RELATIONS_LIST = "relationsList";

			public static final String PROFIT_ADDITIONS_VALUE = "profitAdditionsValue";

			public static final String PROFIT_ADDITIONS_MATERIAL_COSTS = "profitAdditionsMaterialCosts";

			public static final String USE_REGROUP_GUV = "useRegroupGuV";

			public static final String REGROUP_GUV_DEBIT = "regroupGuVDebit";

			public static final String REGROUP_GUV_CREDIT = "regroupGuVCredit";

			public static final String REGROUP_GUV_VALUE = "regroupGuVValue";

			public static final String USE_REGROUP_BALANCE = "useRegroupBalance";

			public static final String REGROUP_BALANCE_DEBIT = "regroupBalanceDebit";

			public static final String REGROUP_BALANCE_CREDIT = "regroupBalanceCredit";

			public static final String REGROUP_BALANCE_VALUE = "regroupBalanceValue";

			public static final String COMBINATION_LIST = "combinationList";
		}

		/**
		 * Keys for the standard legal consolidation config section; POSITION_LIST is
		 * "financialPositionList".
		 */
		public static final class StandardLegalConsolidationConfigDPsection {

			public static final String POSITION_LIST = "financialPositionList";

			public static final String PARENT_CONS_CIRCLE_BEN = "parentConsCircleBen";

			public static final String PARENT_CC_BEN_PROFIT_CENTERS = "parentCCBenProfitCenters";

			public static final String CIRCLE_TREE = "circleTree";

		}

		/**
		 * The default difference account keys here are "defaultDifferenceAccountOrDebit" and
		 * "defaultDifferenceAccountCredit", while AccountConsolidationConfigDPSection uses
		 * "defaultDifferenceOrDebitAccount" and "defaultDifferenceCreditAccount"; a key copied
		 * from one class will not match in the other, although DEFAULT_CRITICAL_VALUE is the same
		 * literal in both.
		 */
		public static final class PartnerAccountConsolidationConfigDPSection {

			public static final String DEFAULT_CRITICAL_VALUE = "defaultCriticalValue";

			public static final String DEFAULT_DIFFERENCE_OR_DEBIT = "defaultDifferenceAccountOrDebit";

			public static final String DEFAULT_DIFFERENCE_CREDIT = "defaultDifferenceAccountCredit";

		}

		public static final class AccountConsolidationConfigDPSection {
			public static final String DEFAULT_CRITICAL_VALUE = "defaultCriticalValue";
			public static final String DEFAULT_DIFFERENCE_OR_DEBIT_ACCOUNT = "defaultDifferenceOrDebitAccount";
			public static final String DEFAULT_DIFFERENCE_CREDIT_ACCOUNT = "defaultDifferenceCreditAccount";
			public static final String ACCOUNT_LIST = "accountList";
			public static final String ACCOUNT_CONSOLIDATION_UNIT_MAP = "accountConsolidationUnitMap";

			public static final String DIRECT_AND_INDIRECT_CONSOLIDATION_UNIT_LIST = "directAndIndirectConsolidationUnitList";

			public static final String DIRECT_CONSOLIDATION_UNIT_LIST = "directConsolidationUnitList";

			public static final String FINANCIAL_POSITION_MODEL_OID = "financialPositionModelOID";

		}

		/**
		 * Shares three literals with AccountConsolidationConfigDPSection:
		 * "accountConsolidationUnitMap", "directAndIndirectConsolidationUnitList" and
		 * "directConsolidationUnitList".
		 */
		public static final class InterCompanyConsolidationConfigDPSection {

			public static final String BASE_LIST = "baseList";
			public static final String TARGET_LIST = "targetList";
			public static final String ACCOUNT_CONSOLIDATION_UNIT_MAP = "accountConsolidationUnitMap";
			public static final String DIRECT_AND_INDIRECT_CONSOLIDATION_UNIT_LIST = "directAndIndirectConsolidationUnitList";
			public static final String DIRECT_CONSOLIDATION_UNIT_LIST = "directConsolidationUnitList";

		}

		public static final class AccountViewDPSection {
			/**
			 * A UIName object with German text, built once when AccountViewDPSection is first
			 * initialised, not a compile-time constant.
			 */
			public static final UIName ROOT_NODE_NAME = UIName.DE("Alle Arbeitsbereiche, die eigene Konten enthalten können");
		}

		/**
		 * Keys for the account framework section; most values carry a "key" prefix, while
		 * FINANCIAL_POSITION_MODEL repeats ConsolidationCircleDPSection's
		 * "financialPositionModel".
		 */
		public static final class AccountFrameworkDPSection {
			public static final String FIRST_RANGE_INDEX = "keyFirstRangeIndex";

			public static final String LAST_RANGE_INDEX = "keyLastRangeIndex";

			public static final String ASSIGNED_NUMBER_RANGES = "keyAssignedNumberRanges";

			public static final String NOT_ASSIGNED_NUMBER_RANGES = "keyNotAssignedNumberRanges";

			public static final String IS_VALID = "keyIsValid";

			public static final String FINANCIAL_POSITION_MODEL = "financialPositionModel";

		}

		/**
		 * Keys for a database export section, from selection lists to connection settings; USER,
		 * PASSWORD, DRIVER and URL use the same literals as SuSaParser and ReportConfigDPSection.
		 */
		public static final class DBExportDPSection {

			public static final String CONSOLIDATION_UNIT_LIST = "consolidationUnitList";

			public static final String WORKSPACE_LIST = "workspaceList";

			public static final String VALUATIONLEVEL_LIST = "valuationLevelList";

			public static final String TIMELEVEL_MAP = "timeLevelMap";

			/**
			 * OBJECT_ID is "objectID", distinct from the "keyOID" and "oid" keys used in other
			 * sections.
			 */
			public static final String OBJECT_ID = "objectID";

			public static final String HOST_NAME = "hostName";

			public static final String PORT = "port";

			public static final String DATABASE_NAME = "database";

			public static final String USER = "user";

			public static final String PASSWORD = "password";

			public static final String DRIVER = "driver";

			public static final String URL = "url";

		}

		/**
		 * Several values here are all lower case ("timelevel", "monthrange", "valuationlevel")
		 * while the same words are camel case elsewhere ("timeLevel", "monthRange"); comparison is
		 * case-sensitive, so these are different keys.
		 */
		public static final class ReportConfigDPSection {

			public static final String TIMELEVEL = "timelevel";
			public static final String CIRCLE = "circle";
			public static final String CIRCLE_HAS_PARENT_CONSOLIDATION_UNIT = "circleHasParentConsolidationUnit";
			public static final String CIRCLE_HAS_CONSOLIDATION_BEN = "circleHasConsolidationBen";
			public static final String MONTHRANGE = "monthrange";
			public static final String VALUATIONLEVEL = "valuationlevel";
			public static final String VALUATIONLEVEL_LIST = "valuationlevelList";

			public static final String ORGANISATION_ELEMENT_LIST = "consolidationUnitElementList";
			public static final String WORKSPACE_ELEMENT_LIST = "workspaceElementList";
			public static final String WORKSPACE_ELEMENT_CONTAINER_LIST = "workspaceElementContainerList";

			public static final String FINANCIAL_AREA_LIST = "fianncialAreaList";

			public static final String USER = "user";

			public static final String DRIVER = "driver";

			public static final String URL = "url";

			public static final String ACCOUNT_LANGUAGE = "accountLanguage";

		}

		/**
		 * Keys for the ETL process section. SCRIPT_NODES ("scriptNodes") and SCRIPT ("scriptNode")
		 * differ by one letter and are two separate entries; APP_CONTAINERS is
		 * "programContainers".
		 */
		public static final class ETLProcessDPSection {

			public static final String METAINFO_ID = "metaInfoID";

			public static final String TEMPORARY_LNFWH = "temporaryLNFWH";

			public static final String LNFWH = "LNFWH";

			public static final String DESCRIPTION = "description";

			public static final String CONNECTION_LIST = "connectionList";

			public static final String USERDEFINED_PARAMETER_LIST = "userDefinedParameterList";

			public static final String PARAMETER_LIST_CHANGED = "parameterListChanged";

			public static final String USERDEFINED_PARAMETERS_TABLEREPORT = "userDefinedParametersTableReport";

			public static final String SCRIPT_NODES = "scriptNodes";
			public static final String APP_CONTAINERS = "programContainers";
			public static final String BLUEPRINT_CONTAINERS = "blueprintContainers";

			public static final String INTERNAL_PARAMETERS = "internalParameters";

			public static final String ETL_PROCESS_NODES = "etlProcessNodes";
			public static final String DATA_TRANSFORMATION_NODES = "dataTransformationNodes";

			/**
			 * Column keys nested in ETLProcessDPSection; ChangeEvent.ColumnKeys is a different
			 * class with the same simple name.
			 */
			public static final class ColumnKeys {
				public static final String VALUE_KEY = "value";

				public static final String EDIT_KEY = "edit";

			}

			public static final String INDIVIDUAL_THREADS_CONFIGURATION = "individualThreadsConfiguration";

			public static final String INDIVIDUAL_THREADS_COUNT = "individualThreadsCount";

			public static final String SCRIPT = "scriptNode";

			public static final String IGNORE_ERRORS = "ignoreErrors";

		}

		/**
		 * Keys for a repository section; the build keys carry a "key" prefix while the first three
		 * do not.
		 */
		public static final class IDERepositoryDPSection {
			public static final String MASTER_ID = "masterID";

			public static final String HEAD = "headRevision";

			public static final String REVISION_LIST = "revisionList";

			public static final String BUILD_PROJECT = "keyBuildProject";

			public static final String BUILD_REVISION_CONTAINER = "keyBuildRevisionContainer";

			public static final String BUILD_MAIN_CLASS = "keyBuildMainClass";

			public static final String BUILD_PROGRAM_ID = "keyBuildProgramID";

		}

		/**
		 * Keys for a checkout section, naming its parent repository and revisions.
		 */
		public static final class IDECheckoutDPSection {
			public static final String PARENT_REPOSITORY = "parentRepository";

			public static final String PARENT_NAME = "parentRepositoryName";

			public static final String BASE_REVISION = "baseRevision";

			public static final String PARENT_HEAD_REVISION = "parentHeadRevision";

		}

		public static final class DashboardNodeDPSection {
			public static final String NAVIGATION_URL = "navigationURL";
		}

		/**
		 * Byte codes 1 to 7 for the kinds of column a financial view config can hold, plus text
		 * keys. Zero is not among them, so a byte field that was never set, which Java starts at
		 * 0, matches none of the seven.
		 */
		public static final class FinancialViewConfigDPSection {
			public static final byte ABS_DIFF_COLUMN_CONFIG = 1;
			public static final byte PER_DIFF_COLUMN_CONFIG = 2;
			public static final byte TL_DIFF_COLUMN_CONFIG = 3;
			public static final byte VALUE_COLUMN_CONFIG = 4;
			public static final byte VALUE_PERCENTAGE_COLUMN_CONFIG = 5;
			public static final byte CURRENCY_RATE_COLUMN_CONFIG = 6;
			public static final byte COMMENT_COLUMN_CONFIG = 7;

			public static final String NAME = "name";
			public static final String AVAILABLE_AS_WEB_REPORT = "availableAsWebReport";
			public static final String COLUMN_CONFIGS = "columnConfigs";

			/**
			 * Keys for a single column configuration, from headline and values to dimension
			 * configs and sparkline settings.
			 */
			public static final class ColumnConfig {
				public static final String MANUAL_HEADLINE = "manualHeadline";
				public static final String MANUAL_HEADLINE_ENABLED = "manualHeadlineEnabled";
				public static final String REF_VALUE = "refValue";
				public static final String COMP_VALUE = "compValue";
				public static final String HIGHLIGHT_COLUMN = "highlightColumn";
				public static final String DECIMALS = "decimals";
				public static final String PERIOD_DIMENSION_CONFIG = "periodDimensionConfig";
				public static final String DIFF_MONTHS = "diffMonths";
				public static final String TIMELEVEL_DIMENSION_CONFIG = "timeLevelDimensionConfig";
				public static final String VALUATIONLEVEL_DIMENSION_CONFIG = "valuationlevelDimensionConfig";
				public static final String CONSOLIDATABLE_DIMENSION_CONFIG = "consolidatableDimensionConfig";
				public static final String DISPLAY_CURRENCY_DIMENSION_CONFIG = "displayCurrencyDimensionConfig";
				public static final String TRANSACTION_CURRENCY_DIMENSION_CONFIG = "transactionCurrencyDimensionConfig";
				public static final String LEGALENTITYPARTNER_DIMENSION_CONFIG = "legalEntityPartnerDimensionConfig";
				public static final String YEAR_TO_DATE = "yearToDate";
				public static final String SPARKLINE_ENABLED = "isSparklineEnabled";
				public static final String SPARKLINE_VALUE_ORDER = "sparklineValueOrder";
				public static final String SPARKLINE_TYPE = "sparklineType";
			}
		}

		/**
		 * Keys for the BI integration section. OID is "keyOID", and DESCRIPTION repeats the plain
		 * "description" literal of other sections.
		 */
		public static final class BIIntegrationDPSection {

			public static final String TYPE = "type";

			public static final String DIMENSION_TYPE = "dimensionType";

			public static final String CUBE_LIST = "cubeList";

			public static final String ATTRIBUTE_LIST = "attributeList";

			public static final String ELEMENT_ID_ATTRIBUTE = "elementIDAttribute";

			public static final String ELEMENT_NAME_ATTRIBUTE = "elementNameAttribute";

			public static final String DIMENSION_LIST = "dimensionList";

			public static final String DESCRIPTION = "description";

			public static final String SHORT_DESCRIPTION = "shortDescription";

			public static final String IS_LOCKED = "isLocked";

			public static final String SLICE = "slice";

			public static final String IS_VALID = "isValid";

			public static final String ELEMENT_CONFIGURATION = "elementConfiguration";

			public static final String PERIOD_CONFIGURATION = "periodConfiguration";

			public static final String AGGREGATION_YEAR = "aggregationYear";

			public static final String AGGREGATION_QUARTER = "aggregationQuarter";

			public static final String START_OF_YEAR = "startOfYear";

			public static final String OID = "keyOID";
			public static final String MONTH_FORMAT = "monthFormat";
			public static final String QUARTER_FORMAT = "quarterFormat";
			public static final String YEAR_FORMAT = "yearFormat";
			public static final String DATA_AREA_SUMMARY_REPORT = "dataAreaSummaryReport";

			public static final String LOCKED_DIMENSION_MEMBERS = "lockedDimensionMembers";

		}

		/**
		 * Key for the filter list of a feature filter node section.
		 */
		public static final class FeatureFilterNodeDPSection {

			public static final String FILTER_LIST = "filterList";

		}

		/**
		 * Keys shared by account and position sections. PERIODIC_UPDATE is
		 * "valueSaldoperiodicUpdate", and the two saldo switch containers are split into positive
		 * and negative.
		 */
		public static final class AccountAndPositionDPSections {

			public static final String PERIODIC_UPDATE = "valueSaldoperiodicUpdate";

			public static final String DECIMALS = "decimals";

			public static final String SALDO_SWITCH_ACTIVATED = "saldoSwitchActivated";

			public static final String SALDO_SWITCH_PER_LEGALENTITYPARTNER = "saldoSwitchPerLegalEntityPartner";

			public static final String UNIT_TYPE = "unitType";

			public static final String DEBIT_CREDIT_TYPE = "debitCreditType";

			public static final String VALUE_TYPE = "valueType";

			public static final String POSITIVE_SALDOSWITCH_CONTAINER = "positiveSaldoswitchContainer";

			public static final String NEGATIVE_SALDOSWITCH_CONTAINER = "negativeSaldoswitchContainer";

		}

		/**
		 * Keys for the audit trail section. Each selection list has a companion flag key:
		 * VALUATION_LEVELS with ARE_ALL_VALUATION_LEVELS, CURRENCY_CONVERSIONS with
		 * ARE_ALL_CURRENCY_CONVERSIONS, and the consolidation and accounting area lists with one
		 * shared ARE_ALL_FINANCIAL_AREAS.
		 */
		public static final class AuditTrailDPSection {

			public static final String NAME = "name";

			public static final String OID = "oid";

			public static final String DESCRIPTION = "description";

			public static final String TYPE = "type";

			public static final String TIME_LEVEL = "timeLevel";

			public static final String PERIOD = "period";

			public static final String IS_WHOLE_PERIOD = "isWholePeriod";

			public static final String VALUATION_LEVELS = "valuationLevels";

			public static final String ARE_ALL_VALUATION_LEVELS = "areAllValuationLevels";

			public static final String CONSOLIDATION_AREAS = "consolidationAreas";

			public static final String CONSOLIDATION_AREA_FOLDERS = "consolidationAreaFolders";

			public static final String SUBSIDIARY_CONSOLIDATION_AREAS = "subsidiaryConsolidationAreas";

			public static final String ACCOUNTING_AREAS = "accountingAreas";

			public static final String ACCOUNTING_AREA_FOLDERS = "accountingAreaFolders";

			public static final String SUBSIDIARY_ACCOUNTING_AREAS = "subsidiaryAccountingAreas";

			public static final String ARE_ALL_FINANCIAL_AREAS = "areAllFinancialAreas";

			public static final String CURRENCY_CONVERSIONS = "currencyConversionsies";

			public static final String ARE_ALL_CURRENCY_CONVERSIONS = "areAllCurrencyConversions";

			public static final String PERMISSION_SUPPORT = "permissionSupport";

			public static final String LOCKED = "locked";

			public static final String UNLOCKING_REASON = "unlockingReason";

			public static final String CHECKPOINTS = "checkPoints";

		}

		/**
		 * Keys and enums for the taxonomy configuration section. Most text keys carry a "key"
		 * prefix, but not all (for example "stateReportHyperLink", "lastUpdate", "checkSum"), so
		 * each key must come from its field.
		 */
		public static final class TaxonomyConfigurationDPSection {
			public static final String STATE_REPORT_HYPERLINK = "stateReportHyperLink";

			public static final String DOCUMENT_COLLECTION_STATE = "keyDocumentCollectionState";

			public static final String DOCUMENT_STATE = "keyDocumentState";

			public static final String IC_DATA_COLLECTED = "iCDataCollected";

			public static final String TAXONOMY_WORKSPACE_TYPE = "taxonomyWorkspaceType";

			public static final String INSTANCE_DOCUMENT_COLLECTION = "instanceDocumentCollection";

			public static final String CURRENCY_LIST = "keyCurrencyList";

			public static final String SELECTED_CURRENCY = "keySelectedCurrency";

			public static final String REFERENCES = "keyReferences";

			public static final String DATA_COLLECTION_USERS = "keyDataCollectionUsers";

			public static final String APPROVE_USERS = "keyApproveUsers";

			public static final String SEND_USERS = "keySendUsers";

			public static final String ACTIVATE_TASK_MANAGEMENT = "keyActivateTaskManagement";

			public static final String TASK_TYPE = "keyTaskType";

			public static final String DATA_COLLECTION_TASK_CONTAINER = "keyDataCollectionTaskContainer";

			public static final String APPROVE_TASK_CONTAINER = "keyApproveTaskContainer";

			public static final String SEND_TASK_CONTAINER = "keySendTaskContainer";

			public static final String IS_IC_ADJUSTMENT_ACTIVATED = "keyIsICAdjustmentActivated";

			public static final String IS_IC_ADJUSTMENT_COMPLETED = "keyIsICAdjustmentCompleted";

			public static final String HAS_GROUP_CURRENCY_RECONCILIATION_ELEMENT = "keyHasGroupCurrencyReconciliationElement";

			public static final String ERIC_VERSION = "keyEricVersion";

			public static final String LAST_UPDATE = "lastUpdate";

			public static final String CHECKSUM = "checkSum";

			public static final String LEAST_AVAILABLE_VERSION = "leastAvailableVersion";

			public static final String PASSWORD_CONFIGURATION = "passwordConfiguration";

			public static final String USE_TEMPLATE = "useTemplate";

			public static final String TEMPLATE_COLLECTION = "templateCollection";

			public static final String TEMPLATE_REPORT_UNIT = "templateReportUnit";

			public static final String TEMPLATE_REPORT_UNIT_DATA = "templateReportUnitData";

			public static final String TEMPLATE_ASSIGNMENT_TABLES = "templateAssignmentTables";

			public static final String TEMPLATE_DATA_SOURCES = "templateDataSources";

			public static final String RECONCILIATION_TYPE = "keyReconciliationType";

			public static final String CURRENCY_CONVERSION_LIST = "currencyConversionList";

			public static final String TREE_OID = "keyTreeOID";

			public static final String PARENT_COLLECTION = "parentCollection";

			public static final String REVISION_NUMBER_MAP = "revisionNumberMap";

			public static final String REVISION_STRING = "revisionString";

			public static final String DATA_SOURCES_INFO = "dataSourcesInfo";

			public static final String IS_ARCHIVED = "isArchived";

			public static final String TAXONOMY_STRUCTURE_INVALID = "taxonomyStructureInvalid";

			/**
			 * Three task set-ups, each holding a display text and a structure IO name that differs
			 * from the constant's name: Collect maps to "Edit", CollectAndApprove to "EditApprove"
			 * and CollectAndApproveAndSend to "EditApproveSend". Code that stores a constant must
			 * use getStructureIOName, because valueOf("EditApprove") would throw
			 * IllegalArgumentException.
			 */
			public enum TaskType {

				Collect(UIText.DE("Erfassen"), "Edit"), CollectAndApprove(UIText.DE("Erfassen und Freigeben"), "EditApprove"), CollectAndApproveAndSend(UIText.DE("Erfassen, Freigeben und Senden"), "EditApproveSend");

				private final UIText displayText;

				private final String structureIOName;

				private TaskType(@NotNull UIText displayText, String structureIOName) {
					this.displayText = displayText;
					this.structureIOName = structureIOName;
				}

				/**
				 * Formats the display text through DisplayDataFormatContextManager, so the result
				 * depends on the current display context and is meant for showing, not for storing
				 * or comparing.
				 */
				@Override
				public String toString() {
					return DisplayDataFormatContextManager.toDisplayString((Data) displayText);
				}

				public String getStructureIOName() {
					return structureIOName;
				}

				public @NotNull UIText getDisplayName() {
					return displayText;
				}
			}

			/**
			 * Has no fields or methods; callers can only use name() or ordinal(), and ordinal()
			 * changes if the constants are reordered.
			 */
			public enum UserTaskType {
				COLLECT, APPROVE, SEND
			}

			/**
			 * Holds a column label for each kind of user; as with any enum, the constructor is
			 * implicitly private even without the keyword.
			 */
			public enum UserType {
				EDITOR(UIText.DE("Bearbeiter")), WATCHER(UIText.DE("Beobachter"));

				@NotNull
				private final Data columnLabel;

				UserType(@NotNull Data columnLabel) {
					this.columnLabel = columnLabel;
				}

				@NotNull
				public Data getColumnLabel() {
					return columnLabel;
				}
			}

			/**
			 * Implements SymbolOwner: toData returns the display text that toString formats, and
			 * getSymbol the task symbol. Open maps to the IO name "Open" and Closed to "Closed".
			 */
			public enum InstanceDocumentCollectionState implements SymbolOwner {
				Open(UIText.DE("aktiv"), Symbol.TASK_OPEN_16, "Open"), Closed(UIText.DE("geschlossen"), Symbol.TASK_CLOSED_16, "Closed");

				private final Data displayText;

				private final Symbol symbol;
				private final String structureIOName;

				private InstanceDocumentCollectionState(@NotNull Data displayText, Symbol symbol, String structureIOName) {
					this.displayText = displayText;
					this.symbol = symbol;
					this.structureIOName = structureIOName;
				}

				@Override
				public String toString() {
					return DisplayDataFormatContextManager.toDisplayString(displayText);
				}

				@Override
				public @NotNull Data toData() {
					return displayText;
				}

				@Override
				public @NotNull Symbol getSymbol() {
					return symbol;
				}

				public String getStructureIOName() {
					return structureIOName;
				}
			}

			public enum InstanceDocumentState implements SymbolOwner {

				/**
				 * Four document states, each with state text, symbol and IO name. The IO names do
				 * not always match the constants: COLLECTED maps to "Closed" and SEND to "Sent".
				 * COLLECTED and APPROVED use symbols built by Symbol.createCascadingSymbol, which
				 * runs once when the enum is initialised.
				 */
				OPEN(UIText.DE("In Arbeit"), Symbol.EDIT_16, "Open"), COLLECTED(UIText.DE("Datenerfassung beendet"), Symbol.createCascadingSymbol(Symbol.EDIT_16, Symbol.SMALL_STOP_16), "Closed"), APPROVED(UIText.DE("Daten freigegeben"), Symbol.createCascadingSymbol(Symbol.EDIT_16, Symbol.SMALL_OK_16), "Approved"), SEND(UIText.DE("Daten gesendet"), Symbol.MAIL_OK_16, "Sent");

				private final Data stateText;

				private final Symbol symbol;
				private final String structureIOName;

				private InstanceDocumentState(@NotNull Data stateText, Symbol symbol, String structureIOName) {
					this.stateText = stateText;
					this.symbol = symbol;
					this.structureIOName = structureIOName;
				}

				@Override
				public @NotNull Symbol getSymbol() {
					return symbol;
				}

				public @NotNull Data getStateText() {
					return stateText;
				}

				/**
				 * Returns the formatted state text for display; getStructureIOName is the stable
				 * text form.
				 */
				@Override
				public String toString() {
					return DisplayDataFormatContextManager.toDisplayString(stateText);
				}

				public String getStructureIOName() {
					return structureIOName;
				}

			}

			/**
			 * Three report states with no data, used only by name or ordinal.
			 */
			public enum InstanceDocumentReportState {
				VALID, WARNING, INVALID
			}
		}

		/**
		 * Keys for the instance document data source section. SCRIPT_NODE's value is the plural
		 * "scriptNodes", the same literal as ETLProcessDPSection.SCRIPT_NODES.
		 */
		public static final class InstanceDocumentDataSourceDPSection {

			public static final String SCRIPT_NODE = "scriptNodes";

			public static final String SCRIPT_VERSION_STRING = "scriptVersionString";

			public static final String USER_DEFINED_PARAMETER_CONTAINER = "userDefinedParameterContainer";

			public static final String ASSIGNMENT_TABLE = "assignmentTable";

			public static final String ASSIGNMENT_TABLE_NAME = "assignmentTableName";

			public static final String ASSIGNMENT_TABLE_CONTAINER = "assignmentTableContainer";

			public static final String ASSIGNMENT_TABLE_ROOT_FOLDER = "assignmentTableRootFolder";

			public static final String PARENT_COLLECTION = "parentCollection";

			public static final String ALL_INSTANCE_DOCUMENTS = "allInstanceDocuments";

			public static final String INSTANCE_DOCUMENT_LIST = "instanceDocumentList";

			public static final String REPORT_UNIT_ROOT_FOLDER = "instanceDocumentRootFolder";

			public static final String PARENT_COLLECTION_STATE = "parentCollectionState";
		}

		public static final class InstanceDocumentAssignmentTableDPSection {

			public static final String ONLY_EDITABLE_BY_ADMIN = "only_editable_by_admin";

		}

		/**
		 * Declared without final, unlike its sibling key classes, so it can be subclassed.
		 */
		public static class InstanceDocumentTaskNodeDPSection {

			/**
			 * These task keys use snake case with a "task_" prefix.
			 */
			public static final String TASK_PROCESS_TYPE = "task_processType";

			public static final String TASK_INSTANCE_DOCUMENT = "task_instanceDocument";

			public static final String TASK_INSTANCE_DOCUMENT_COLLECTION = "task_instanceDocumentCollection";
		}

		/**
		 * Keys for book and library sections; each value carries a "book" or "bookOrLibrary"
		 * prefix, except the publish script container list.
		 */
		public static final class PublishingDPSection {

			public static final String IS_CLOSED = "bookOrLibraryIsclosed";

			public static final String STATE = "bookOrLibraryState";

			public static final String SHOW_CAPTION = "bookShowCaption";

			public static final String USED_LIBRARIES = "bookUsedLibraries";

			public static final String EMBED_USED_LIBRARIES = "bookEmbedUsedLibraries";

			public static final String PUBLISH_SCRIPT_CONTAINER_LIST = "publishScriptContainerList";

		}

		/**
		 * Keys for a table-of-contents section; LEVEL_COUNT_TYPE holds a LevelCountType, and
		 * LEVEL_COUNT holds the count used with LIMITED.
		 */
		public static final class TOCDPSection {

			public static final String LEVEL_COUNT_TYPE = "levelCountType";

			public static final String LEVEL_COUNT = "levelCount";

			public enum LevelCountType {
				UNLIMITED, LIMITED
			}
		}

		/**
		 * Keys for topic sections: own title, help id, chapter TOC settings, state and last
		 * update.
		 */
		public static final class TopicDPSection {

			public static final String OWN_TITLE = "ownTitle";

			public static final String USE_OWN_TITLE = "useOwnTitle";

			public static final String HELP_ID = "helpID";

			public static final String SET_HELP_ID = "setHelpID";

			public static final String CREATE_CHAPTER_TOC = "createChapterTOC";

			public static final String TOC_RADIO_BUTTON = "tocRadioButton";

			public static final String DEPTH_FOR_TOCS = "depthForTOCs";

			public static final String TOPIC_STATE = "topicState";

			public static final String LAST_UPDATE_STRING = "lastUpdateString";

			public static final String PARENT_PUBLISHING_NODE_OID = "parentPublishingNodeOID";
		}

		/**
		 * Keys for image node sections; every value carries a "key" prefix.
		 */
		public static final class ImageNodeDPSection {

			public static final String IMAGE_CONTAINER = "keyImageContainer";

			public static final String IMAGE_PARTS = "keyImageParts";

			public static final String IMAGE_CAPTION_TYPE = "keyImageCaptionType";

			public static final String INDIVIDUAL_IMAGE_CAPTION = "keyIndividualImageCaption";

			public static final String STATE = "keyState";

			public static final String LAST_CHANGE_INFO = "keyLastChangeInfo";
		}

		/**
		 * Keys for online documentation node sections; every value carries an "onlineDoc" prefix.
		 */
		public static final class OnlineDocumentationNodeDPSection {

			public static final String FILE_NAME = "onlineDocFileName";

			public static final String TIP_OF_THE_DAY = "onlineDocTOTD";

			public static final String BOOK_LIST = "onlineDocBookList";

		}

		/**
		 * Keys shared by finance sections, with module-specific groups nested below.
		 * DEFAULT_TRANSACTION_CURRENCY's value starts with an upper-case letter
		 * ("DefaultTransactionCurrency"), and it has an "InitialNull" companion, as does
		 * SINGLE_LEGAL_ENTITY_PARTNER in GroupModule.
		 */
		public static final class FI {

			public static final String ACTIVE_CURRENCY_CONVERSION_OIDS = "activeCurrencyConversionOIDs";

			public static final String CALC_TO_PREV_SUBTOTAL = "calcToPrevSubtotal";

			public static final String CANCEL_CARRY_FORWARD = "cancelCarryForward";

			public static final String CURRENCY_CONVERSIONS = "currencyConversions";

			public static final String DEFAULT_CONSOLIDATION_UNIT = "defaultConsolidationUnit";

			public static final String DEFAULT_PROFIT_CENTER_CONTAINER = "defaultProfitCenterContainer";

			public static final String DEFAULT_TRANSACTION_CURRENCY = "DefaultTransactionCurrency";

			public static final String DEFAULT_TRANSACTION_CURRENCY_INITIAL_NULL = "DefaultTransactionCurrencyInitialNull";

			public static final String FINANCIAL_AREA = "financialArea";

			public static final String FIRST_MONTH_OF_FINANCIAL_YEAR = "firstMonthOfFinancialYear";

			public static final String GENERAL_LEDGER = "generalLedger";

			public static final String LEGAL_ENTITY_PARTNERS_MEDIA_DOCUMENT = "legalEntityPartnersMediaDocument";

			public static final String REFERENCE_TARGET_ROWS = "referenceTargetRows";

			public static final String STANDARD_DISPLAY_CURRENCY = "standardDisplayCurrency";

			public static final String TARGET = "target";

			public static final String USER_DEFINED_PROPERTIES = "userDefinedProperties";

			/**
			 * AccountingAreaModule.IS_REFERENCE and GroupModule.IS_REFERENCE are the same literal
			 * "isReference".
			 */
			public static final class AccountingAreaModule {
				public static final String IS_REFERENCE = "isReference";
				public static final String CONSOLIDATION_CIRCLE = "legalConsolidationCircle";
			}

			public static final class GroupModule {
				public static final String CONSOLIDATION_DIMENSION_ELEMENT_KEY = "consolidationDimensionElement";

				public static final String CONSOLIDATION_DIMENSION_KEY = "consolidationDimension";

				public static final String CONSOLIDATION_UNIT_REPORT = "consolidationUnitReport";

				public static final String SHOULD_ASSIGN_LEGAL_ENTITY_PARTNER = "shouldAssignLegalEntityPartner";

				public static final String SINGLE_LEGAL_ENTITY_PARTNER = "singleLegalEntityPartner";

				public static final String SINGLE_LEGAL_ENTITY_PARTNER_INITIAL_NULL = "singleLegalEntityPartnerInitialNull";

				public static final String IS_REFERENCE = "isReference";
			}

			/**
			 * Keys for the organisation element module, including three reference creation targets
			 * and a reference structure key.
			 */
			public static final class OrganisationElementModule {

				public static final String BOOKING_VALUATIONLEVEL_TYPE = "bookingValuationLevelType";
				public static final String IS_BOOKINGVALUATIONLEVELTYPE_EDITABLE = "isBookingValuationLevelTypeEditable";

				/**
				 * Snake case ("breakdown_available"), unlike its neighbours.
				 */
				public static final String BREAKDOWN_AVAILABLE = "breakdown_available";

				public static final String OPTIONALLY_STORED_DISPLAY_CURRENCIES = "optionallyStoredDisplayCurrencies";

				public static final String QUOTE = "quote";

				public static final String QUOTE_EDITABLE = "quoteEditable";

				public static final String DEFAULT_REFERENCE_CREATION_TARGET = "defaultReferenceCreationTarget";

				public static final String CONSOLIDATION_BOOKING_REFERENCE_CREATION_TARGET = "consolidationBookingReferenceCreationTarget";

				public static final String INDIVIDUAL_FINANCIAL_STATEMENT_REFERENCE_CREATION_TARGET = "individualFinancialStatementReferenceCreationTarget";

				public static final String REFERENCE_STRUCTURE = "referenceStructure";

				public static final String USER_DEFINED_PROPERTIES_CONFIG_AVAILABLE = "userDefinedPropertiesAvailable";
			}
		}

		/**
		 * Keys for style sheet node sections: scope, whether to use it for the current workspace,
		 * and the workspace list.
		 */
		public static final class StyleSheetNodeDPSection {
			public static final String SCOPE = "scope";

			public static final String USE_FOR_CURRENT_WORKSPACE = "useForCurrentWorkspace";

			public static final String WORKSPACES = "workspaces";
		}

		/**
		 * Both values repeat literals used elsewhere: "monthRange" and "timeLevel".
		 */
		public static final class ConsolidatedFinancialStatementDPSection {
			public static final String MONTH_RANGE = "monthRange";

			public static final String TIME_LEVEL = "timeLevel";
		}

		/**
		 * Keys shared by taskable node sections: execution and configuration state, warnings,
		 * hints, error handling and help.
		 */
		public static final class AbstractTaskableNodeDPSection {
			public static final String EXECUTION_STATE = "executionState";
			public static final String CONFIGURATION_STATE = "configurationState";
			public static final String WARNINGS = "warnings";
			public static final String HINTS = "hints";
			public static final String CONTINUE_EXECUTION_ON_ERROR = "continueExecutionOnError";
			public static final String PROGRAM_HAS_HELP = "programHasHelp";
		}

		/**
		 * Keys for assistant node sections; ASSISTANT_MODEL_BYTE_ARRAY names a key whose value is
		 * a byte array.
		 */
		public static final class AssistantNodeDPSection {
			public static final String CONFIGURATION_CONTAINER = "configurationContainer";

			public static final String APP_ID = "appId";

			public static final String APP_VERSION = "appVersion";

			public static final String BROKEN = "broken";

			public static final String ASSISTANT_MODEL_BYTE_ARRAY = "assistantModelByteArray";

			public static final String CONSOLIDATION_MONTH_RANGE = "consolidationMonthRange";
		}
	}

	/**
	 * Fixed ids, codes and enums grouped by subject, separate from the text keys in
	 * DPSectionParams.
	 */
	public static final class Constants {
		/**
		 * Small int ids, starting at 1 within each nested class. The same number recurs across
		 * classes (1 appears in every one), so a domain id only has meaning together with its
		 * class.
		 */
		public static final class DomainIDs {
			public static final class AccountingAreaFolder {
				public static final int ACCOUNTING_AREA_MODEL_ROOT_DOMAIN_ID = 1;
			}

			public static final class OrganisationFolder {
				public static final int ORGANISATION_ELEMENT_MODEL_ROOT_DOMAIN_ID = 1;
			}

			/**
			 * The three valuation level domain ids are 1, 2 and 3; ObjectIDs holds separate long
			 * OIDs for the same three items.
			 */
			public static final class ValuationLevelFolder {

				public static final int ROOT_VALUATION_LEVEL_FOLDER_DOMAIN_ID = 1;

				public static final int ROOT_VALUATION_LEVEL_GROUP_FOLDER_DOMAIN_ID = 2;

				public static final int VALUATION_LEVEL_MODEL_DOMAIN_ID = 3;

			}

			public static final class GroupFolder {

				public static final int CONSOLIDATION_AREA_ELEMENT_ROOT_DOMAIN_ID = 1;
			}

			public static final class TimeLevelFolder {

				public static final int TIME_LEVEL_ROOT_DOMAIN_ID = 1;

			}

			/**
			 * Four currency domain ids, 1 to 4, for the model and the transaction, display and
			 * conversion root folders.
			 */
			public static final class CurrencyFolder {

				public static final int CURRENCY_2_MODEL_DOMAIN_ID = 1;

				public static final int TRANSACTION_CURRENCY_FOLDER_ROOT_DOMAIN_ID = 2;

				public static final int DISPLAY_CURRENCY_FOLDER_ROOT_DOMAIN_ID = 3;

				public static final int CURRENCY_CONVERSION_FOLDER_ROOT_DOMAIN_ID = 4;

			}

			public static final class TransactionCurrency {
				public static final int ALL_TRANSACTION_CURRENCIES_DOMAIN_ID = 1;

				public static final int DEFAULT_TRANSACTION_CURRENCY_DOMAIN_ID = 2;

				public static final int TECHNICAL_PERCENTAGE_TRANSACTION_CURRENCY_DOMAIN_ID = 3;

				public static final int TECHNICAL_QUANTITY_TRANSACTION_CURRENCY_DOMAIN_ID = 4;
			}

			public static final class DisplayCurrency {
				public static final int DEFAULT_DISPLAY_CURRENCY_DOMAIN_ID = 1;
			}

			public static final class Position {
				public static final int CANCEL_CARRY_FORWARD_SPECIAL_POSITION_DOMAIN_ID = 1;
			}

			/**
			 * Domain ids 1 to 4 for the default, start, change and end query types;
			 * TransactionTypes holds the matching long OIDs 1511 to 1514.
			 */
			public static final class NonCategorizedQueryTransactionType {
				public static final int DEFAULT_QUERY_CAT_NONE_DOMAIN_ID = 1;

				public static final int START_QUERY_CAT_NONE_DOMAIN_ID = 2;

				public static final int CHANGE_QUERY_CAT_NONE_DOMAIN_ID = 3;

				public static final int END_QUERY_CAT_NONE_DOMAIN_ID = 4;

			}

			public static final class TransactionTypeCategory {

				public static final int TRANSACTION_CAT_NONE_DOMAIN_ID = 1;

				public static final int TRANSACTION_TYPE_MODEL_DOMAIN_ID = 2;
			}

			public static final class DefaultTransactionType {

				public static final int NO_TYPE_DOMAIN_ID = 1;
			}

			public static final class LegalEntityPartner {

				public static final int DEFAULT_PARTNER_DOMAIN_ID = 1;

				public static final int QUERY_LEGAL_ENTITY_PARTNER_DOMAIN_ID = 2;

			}

			public static final class LegalEntityPartnerFolder {

				public static final int ROOT_FOLDER_DOMAIN_ID = 1;
			}
		}

		/**
		 * Fixed long OIDs of model and root objects, plus a few negative ones.
		 * CARRY_FORWARD_SYNCHRONIZATION (-1) has the same value as
		 * BIIntegration.BI_INTEGRATION_OID, so a bare -1 does not tell which is meant.
		 */
		public static final class ObjectIDs {

			public static final long CURRENCY_2_MODEL_OID = 1302;

			/**
			 * Model and root OIDs sit next to each other in several pairs, for example 1400 and
			 * 1401 for the accounting area model and 1452 and 1453 for the organisation element
			 * model.
			 */
			public static final long ACCOUNTING_AREA_MODEL_OID = 1400;
			public static final long ACCOUNTING_AREA_MODEL_ROOT_OID = 1401;

			public static final long ORGANISATION_ELEMENT_MODEL_OID = 1452;
			public static final long ORGANISATION_ELEMENT_MODEL_ROOT_OID = 1453;

			public static final long IMPORT_MANAGER_OID = 2200;

			public static final long IMPORT_CONFIGURATION_MANAGER_OID = 2250;

			public static final long IMPORT_WAREHOUSE_OID = 2275;

			public static final long LEDGER_SALDO_SWITCH_HANDLER_OID = 3301;
			public static final long GENERAL_LEDGER_CARRIED_FORWARD_ACCOUNT_HANDLER_OID = 3302;

			public static final long ROOT_VALUATION_LEVEL_GROUP_FOLDER_OID = 1126;

			public static final long ROOT_VALUATION_LEVEL_FOLDER_OID = 1127;

			public static final long VALUATION_LEVEL_MODEL_OID = 1100;

			public static final long TRANSACTION_TYPE_MODEL_OID = 1500;

			public static final long LEGAL_CONSOLIDATION_MANAGER_OID = 3400;

			public static final long AUDIT_TRAIL_OID = 4400;

			public static final long CONSOLIDATION_AREA_ELEMENT_MODEL_OID = 4600;
			public static final long GROUPS_FICO3_MODEL_OID = 4700;

			public static final long CONSOLIDATION_AREA_ELEMENT_ROOT_OID = 4601;

			public static final long SCRIPT_MODEL_OID = 4750;

			public static final long ACCOUNT_CALCULATION_BASE_MANAGER_OID = 3303;

			/**
			 * The three negative OIDs here (-5000, -5233, -5234) are set apart from the positive
			 * model OIDs above.
			 */
			public static final long FAKE_WORKSPACE_ADMIN_SECTIONS_OID = -5000;

			public static final long FINANCIAL_DEBIT_CREDIT_CACHE_OID = -5234;

			public static final long FINANCIAL_POSITION_MODEL_CACHE_OID = -5233;

			public static final long CARRY_FORWARD_SYNCHRONIZATION = -1;
		}

		/**
		 * Section key texts. Most end with an underscore, so a value appended to one stays
		 * separated from it: TIMELEVEL + 7 gives "timeLevelSection_7".
		 */
		public static final class SectionKeys {
			public static final String JOURNAL = "journal";

			public static final String CONSOLIDATED_STATEMENT = "consolidatedStatement_";

			public static final String COUNTER_BOOKING_RULES_KEY = "planningConfigKey";

			/**
			 * Has no public modifier, so only code in com.calnolio.summa.shared can read it,
			 * unlike every other field here.
			 */
			static final String SALES_TAX_KEY = "salesTaxKey";

			public static final String IMPORT_WAREHOUSE = "importFinancialWarehouseSection_";

			public static final String IMPORT = "importCombinedSection_";

			public static final String SCRIPT = "scriptSection_";

			public static final String LEGAL_ENTITY_PARTNER = "legalEntityPartnerSection_";

			public static final String ACCOUNT_VIEW = "accountViewSection_";
			public static final String CONSOLIDATION = "consolidationSection_";
			public static final String ORGANISATION_ELEMENT = "consolidationHierarchySection_";
			public static final String TIMELEVEL = "timeLevelSection_";
			public static final String VALUATION_LEVEL = "valuationLevelSection_";
			public static final String TRANSACTION_TYPE = "transactionTypesSection_";
			public static final String YEAR_TO_DATE = "yearToDateSection_";
			public static final String CURRENCY2 = "currency2Section_";
			public static final String FINANCIAL_VIEW_CONFIG = "financialViewConfigSection_";
			public static final String AUDIT_TRAIL = "auditTrailSection_";
			public static final String CORPORATE_GROUP = "corporateGroupSection_";
			public static final String LEGAL_CONSOLIDATION = "consolidationCircleSection_";

			/**
			 * Starts and ends with an underscore, unlike the other section keys.
			 */
			public static final String CONSOLIDATABLE_ELEMENT_HOLDER_SECTION = "_consolidatableElementHolderElement_";
		}

		public static final class DialogSectionKeys {
			/**
			 * "salesTax" is a different key from SectionKeys.SALES_TAX_KEY ("salesTaxKey").
			 */
			public static final String SALES_TAX = "salesTax";
		}

		/**
		 * Three time level OIDs: model 1200, actual time level 1201 and root 1202.
		 */
		public static final class TimeLevelStatus {

			public static final long TIME_LEVEL_ROOT_OID = 1202;

			public static final long TIME_LEVEL_MODEL_OID = 1200;

			public static final long ACTUAL_TIME_LEVEL_OID = 1201;

		}

		/**
		 * Three sync states, of which only OK counts as synchronised; SYNCHRONIZING and
		 * UNSYNCHRONIZED both return false from isSynchronized.
		 */
		public enum TimeLevelSyncStatus {
			OK(true),
			SYNCHRONIZING(false),
			UNSYNCHRONIZED(false);

			/**
			 * Not final, but only the constructor assigns it and no method changes it.
			 */
			private boolean synchronizedFlag;

			private TimeLevelSyncStatus(boolean synchronizedFlag) {
				this.synchronizedFlag = synchronizedFlag;
			}

			public boolean isSynchronized() {
				return synchronizedFlag;
			}
		}

		/**
		 * Sales tax model and root OIDs, 4800 and 4801.
		 */
		public static final class SalesTax {
			public static final long SALES_TAX_MODEL_OID = 4800;

			public static final long SALES_TAX_ROOT_OID = 4801;

		}

		/**
		 * Currency OIDs and a default rate. DEFAULT_RATE is 1.0, so converting with it leaves an
		 * amount unchanged.
		 */
		public static final class Currency2 {

			public static final double DEFAULT_RATE = 1D;

			public static final long DISPLAY_CURRENCY_FOLDER_ROOT_OID = 1350;

			public static final long TRANSACTION_CURRENCY_FOLDER_ROOT_OID = 1351;

			public static final long CURRENCY_CONVERSION_FOLDER_ROOT_OID = 1324;

			public static final long ALL_TRANSACTION_CURRENCIES_OID = 1355;

			public static final long DEFAULT_TRANSACTION_CURRENCY_OID = 1356;

			/**
			 * Two display currency OIDs, 1320 and 1357, are kept side by side; nothing here links
			 * one to the other.
			 */
			public static final long DEFAULT_DISPLAY_CURRENCY_OID = 1320;
			public static final long LEGACY_DEFAULT_DISPLAY_CURRENCY_OID = 1357;

			public static final long TECHNICAL_PERCENTAGE_TRANSACTION_CURRENCY = 1358;

			public static final long TECHNICAL_QUANTITY_TRANSACTION_CURRENCY = 1359;

			/**
			 * The only OID here declared as a byte; compared with a long it widens with its sign,
			 * so it matches -123L.
			 */
			public static final byte TECHNICAL_DISPLAY_CURRENCY_OID = -123;
		}

		/**
		 * CANCEL_CARRY_FORWARD_SPECIAL_POSITION is a long OID, while the four empty-position codes
		 * are bytes 1 to 4.
		 */
		public static final class PositionConstants {

			public static final long CANCEL_CARRY_FORWARD_SPECIAL_POSITION = 1714;

			public static final byte EMPTY_POSITION_WHOLELINE = 1;

			public static final byte EMPTY_POSITION_HALFLINE = 2;

			public static final byte EMPTY_POSITION_SEVERALLINE = 3;

			public static final byte EMPTY_POSITION_DOUBLELINE = 4;

		}

		/**
		 * VIEW_DEFAULT is 0, the value Java gives an unset byte field, so such a field reads as
		 * the default view.
		 */
		public static final class ValuePercentage {
			public static final byte VIEW_DEFAULT = 0;
			public static final byte VIEW_MULTIPLY_BY_MINUS_ONE = 1;
			public static final byte VIEW_ALWAYS_POSITIVE = 2;
		}

		/**
		 * Mixes long OIDs with byte type codes. ALL_TYPES (-9999) and
		 * NO_TRANSACTION_TYPE_RESTRICTION_OID (-20918) are negative, while NO_TYPE (1501) and the
		 * query and category OIDs (1510 to 1514, 1560) are positive.
		 */
		public static final class TransactionTypes {

			public static final long ALL_TYPES = -9999;

			public static final long NO_TYPE = 1501;

			/**
			 * TYPE_CURRENCY_DIFFERENCE and TYPE_OTHER are byte codes, not OIDs; 1 is not taken in
			 * this class.
			 */
			public static final byte TYPE_CURRENCY_DIFFERENCE = 2;

			public static final byte TYPE_OTHER = 3;

			public static final long QUERY_TRANSACTION_TYPE_FOLDER = 1560;

			public static final long DEFAULT_QUERY_CAT_NONE = 1511;

			public static final long START_QUERY_CAT_NONE = 1512;

			public static final long CHANGE_QUERY_CAT_NONE = 1513;

			public static final long END_QUERY_CAT_NONE = 1514;

			public static final long TRANSACTION_CAT_NONE = 1510;
			public static final long NO_TRANSACTION_TYPE_RESTRICTION_OID = -20918;

		}

		/**
		 * Two separate byte code sets that both start at 1, one for the calculation type and one
		 * for the format type, so a value is only meaningful with the field it came from.
		 */
		public static final class CalculatedPosition {

			public static final byte CALC_TYPE_SUB_TOTAL = 1;
			public static final byte CALC_TYPE_FORMULA = 2;
			public static final byte CALC_TYPE_TIME_SERIES = 3;

			public static final byte FORMAT_TYPE_NUMBER = 1;

			public static final byte FORMAT_TYPE_CHECK_SUM = 2;

			public static final byte FORMAT_TYPE_PERCENTAGE = 3;
		}

		/**
		 * Dimensions with a persistent text code and a panel model key. The codes are "1" to "8",
		 * "10" and "11"; "9" is not assigned, so fromPersistent("9") returns null.
		 */
		public static enum Dimension implements ValueSourceOrDimension {
			TimeLevels("1", "timeLevel"), ValuationLevels("2", "valuationLevel"), ValueHolders("3", "valueHolder"), Consolidatables("4", "consolidatable"), TransactionTypes("5", "transactionType"), DisplayCurrencies(
					"6",
					"displayCurrency"), Periods("7", "period"), LegalEntityPartner("8", "legalEntityPartner"), GetTypes("10", "getType"), TransactionCurrencies("11", "transactionCurrency");

			private final String persistentValue;

			private final String panelModelKey;

			/**
			 * The parameter is called persVal but is stored in persistentValue, the text that
			 * toPersistent returns.
			 */
			private Dimension(String persVal, String panelModelKey) {
				this.persistentValue = persVal;
				this.panelModelKey = panelModelKey;
			}

			/**
			 * Returns the key a panel model uses for this dimension; for example TimeLevels gives
			 * "timeLevel".
			 */
			public String getPanelModelkey() {
				return panelModelKey;
			}

			public String toPersistent() {
				return persistentValue;
			}

			/**
			 * Scans all constants and returns the first whose code equals the argument exactly.
			 * For "5" it returns TransactionTypes; for " 5", "05" or any unassigned code it
			 * returns null, and a null argument also returns null without an exception, because
			 * the constant's code calls equals and not the argument.
			 */
			public static Dimension fromPersistent(String persistentValue) {
				for (Dimension dim : Dimension.values()) {
					if (dim.toPersistent().equals(persistentValue)) {
						return dim;
					}
				}
				return null;
			}
		}

		/**
		 * A separate list from Dimension: it has one Currencies entry where Dimension has
		 * DisplayCurrencies and TransactionCurrencies, lacks GetTypes, and adds NO_DIFF and
		 * MULTI_DIFF.
		 */
		public static enum DiffDimensions {
			TimeLevels, ValuationLevels, ValueHolders, Consolidatables, TransactionTypes, Currencies, Periods, LegalEntityPartner, NO_DIFF, MULTI_DIFF
		}

		/**
		 * Two negative fixed OIDs (-2 and -3) next to the model (3700) and public root (3701)
		 * OIDs.
		 */
		public static final class FinancialViewConfig {
			public static final long FINANCIAL_VIEW_CONFIG_STANDARD_FAKE_OID = -2;
			public static final long FINANCIAL_VIEW_CONFIG_MODEL_OID = 3700;
			public static final long FINANCIAL_VIEW_CONFIG_MODEL_PUBLIC_ROOT_OID = 3701;
			public static final long FINANCIAL_VIEW_CONFIG_ROOT_FAKED_OID = -3;
		}

		/**
		 * OIDs of the technical account name config model (3900) and three of its configs (3901,
		 * 3904, 3905), plus two key prefixes; each prefix is a string to which further text can be
		 * appended.
		 */
		public static final class TechnicalAccountConstants {

			public static final long TECHNICAL_ACCOUNT_NAME_CONFIG_MODEL = 3900;

			public static final long POSITION_ACCOUNT_NAME_CONFIG_OID = 3901;
			public static final long POSITION_SALDO_SWITCH_ACCOUNT_NAME_CONFIG_OID = 3904;
			public static final long CURRENCY_DIFFERENCE_ACCOUNT_NAME_CONFIG_OID = 3905;

			public static final String GLOBAL_NAME_KEY_PREFIX = "TechnicalAccountGlobalName";

			public static final String ATTRIBUTE_VALUE_MAP_KEY_PREFIX = "TechnicalAccountValueMap";
		}

		/**
		 * Year-to-date model OID 4000 and its actual entry 4001.
		 */
		public static final class YearToDate {

			public static final long YEAR_TO_DATE_MODEL_OID = 4000;
			public static final long YEAR_TO_DATE_ACTUAL_OID = 4001;

		}

		/**
		 * BI integration OIDs: -1 for the integration itself, then 4100 for the manager and 4110,
		 * 4120 and 4130 for subsets, cubes and virtual databases.
		 */
		public static final class BIIntegration {

			public static final long BI_INTEGRATION_OID = -1;

			public static final long BI_INTEGRATION_MANAGER_OID = 4100;

			public static final long FINANCIAL_DIMENSION_SUBSETS_OID = 4110;

			public static final long FINANCIAL_CUBES_OID = 4120;

			public static final long VIRTUAL_DB_OID = 4130;
		}

		/**
		 * Shares its simple name with DomainIDs.LegalEntityPartner, which holds domain ids 1 and 2
		 * for the same items whose OIDs here are 4201 and 4203; the two classes must be qualified
		 * when both are used.
		 */
		public static final class LegalEntityPartner {
			public static final long LEGAL_ENTITY_PARTNER_MODEL_OID = 4200;

			public static final long DEFAULT_PARTNER_OID = 4201;

			public static final long ROOT_FOLDER_OID = 4202;

			public static final long QUERY_LEGAL_ENTITY_PARTNER_OID = 4203;

		}

		/**
		 * Lock types with no data of their own, used only by name or ordinal.
		 */
		public enum LockType {
			EDIT_DATA,
			SAVE_DATA,
			SHOW_IMPORT,
			IMPORT_DATA,
			EDIT_TAXONOMY,
			USER
		}
	}

	/**
	 * Table cell types. Unlike the text constants, these are objects created once when CellTypes
	 * is first initialised.
	 */
	public static final class CellTypes {

		/**
		 * Refers to the library's DOUBLE_CELL_TYPE, so the two names denote the same object and a
		 * reference comparison between them is true.
		 */
		public static final LNTableCellType VALUE_CELL_TYPE = LNTableCellType.DOUBLE_CELL_TYPE;

		/**
		 * Each of these is a new LNTableCellType with its own key text; code that compares cell
		 * types by reference has to use these fields, since another instance with the same key
		 * would be a separate object.
		 */
		public static final LNTableCellType ASSIGNMENT_STATE_CELL_TYPE = new LNTableCellType("KEY_assignment");

		public static final LNTableCellType PERCENTAGE_CELL_TYPE = new LNTableCellType("KEY_percentage");

		public static final LNTableCellType PROFIT_CENTER_CELL_TYPE = new LNTableCellType("KEY_profitCenter");

		public static final LNTableCellType TRANSACTION_TYPE_CELL_TYPE = new LNTableCellType("KEY_transactionType");

		public static final LNTableCellType BOOKING_TEXT_CELL_TYPE = new LNTableCellType("KEY_bookingText");

		public static final LNTableCellType GROUPING_CELL_TYPE = new LNTableCellType("KEY_groupingText");

		public static final LNTableCellType SOLL_HABEN_CELL_TYPE = new LNTableCellType("KEY_sollHaben");

		public static final LNTableCellType LEGAL_ENTITY_PARTNER_TYPE = new LNTableCellType("KEY_legalEntityPartner");
	}

	/**
	 * Byte codes for reading account values: 21, 23 and 25 for start, changes and end, and 100 to
	 * 102 for the individual variants; all lie within the byte range of -128 to 127.
	 */
	public static final class AccountValue {
		public static final byte GET_START = 21;
		public static final byte GET_INC_AND_DEC = 23;
		public static final byte GET_END = 25;

		public static final byte INDIVIDUAL_AGGREGATION = 100;
		public static final byte INDIVIDUAL_MEAN = 101;
		public static final byte INDIVIDUAL_LAST = 102;
	}

	/**
	 * XML element names. The value, not the field name, is the text compared, so
	 * ACCOUNTING_AREA_MANAGER is "ConsolidationManager", CONSOLIDATION_AREA_MANAGER is
	 * "ConsolidationElementHolderManager" and ORGANISATION_ELEMENT_MANAGER is
	 * "ConsolidationHierarchyManager".
	 */
	public static final class XML {

		public static final String CURRENCY_2_MODEL = "Currency2Model";

		public static final String LEGACY_FP_BALANCE_MODEL = "FPBalanceModel";

		public static final String LEGACY_FP_DELTA_MODEL = "FPDeltaModel";

		public static final String STATISTIC_MODELS = "StatisticModels";

		public static final String LEDGER_MODELS = "LedgerModels";

		public static final String VALUATION_LEVEL_MODEL = "ValuationLevelModel";

		public static final String TIME_LEVEL_MODEL = "TimeLevelModel";

		public static final String TRANSACTION_TYPE_MODEL = "TransactionTypeModel";

		public static final String ACCOUNT_MODEL = "AccountModel";

		/**
		 * LEGACY_SALDO_SWITCH_HANDLER ("SaldoSwitchHandler") and LEDGER_SALDO_SWITCH_HANDLER
		 * ("ledgerSaldoSwitchHandler") differ in the first letter's case as well as the prefix.
		 */
		public static final String LEGACY_SALDO_SWITCH_HANDLER = "SaldoSwitchHandler";

		public static final String LEDGER_SALDO_SWITCH_HANDLER = "ledgerSaldoSwitchHandler";

		public static final String JOURNAL = "Journal";

		public static final String IMPORT_MANAGER = "ImportManager";

		public static final String IMPORT_CONFIGURATION_MANAGER = "ImportConfigurationManager";

		public static final String REPORT_MANAGER = "ReportManager";

		public static final String SALES_TAX_MODEL = "SalesTaxModel";

		public static final String LEGAL_CONSOLIDATION_MANAGER = "LegalConsolidationManager";

		public static final String LEGAL_ENTITY_PARTNER_MANAGER = "LegalEntityPartnerManager";

		public static final String FINANCIAL_VIEW_CONFIG_MODEL = "FinancialViewConfigModel";

		public static final String TECHNICAL_ACCOUNT_NAME_CONFIG_MODEL = "TechnicalAccountNameConfigModel";

		public static final String YEAR_TO_DATE_MODEL = "YearToDateModel";

		public static final String BI_INTEGRATION_MANAGER = "BusinessIntelligenceIntegrationmanager";

		public static final String CONSOLIDATION_AREA_MANAGER = "ConsolidationElementHolderManager";

		public static final String ACCOUNTING_AREA_MANAGER = "ConsolidationManager";

		public static final String ORGANISATION_ELEMENT_MANAGER = "ConsolidationHierarchyManager";

		public static final String AUDIT_TRAIL_MANAGER = "AuditTrailManager";

		public static final String SCRIPT_MODEL = "ScriptModel";

		public static final String IMPORT_WAREHOUSE_MODEL = "ImportWarehouseModel";
	}

	/**
	 * Error key texts. Some end with ": " (colon and space), some with ":" alone and some with
	 * neither, so a message built by concatenation depends on the exact constant: RESULT_TOO_BIG +
	 * "42" gives "KEY_ResultTooBig: 42", while DIFFERING_ACCOUNT_TYPES + "42" gives
	 * "KEY_DifferingAccountTypes:42".
	 */
	public static final class ErrorCodes {
		public static final String RESULT_TOO_BIG = "KEY_ResultTooBig: ";

		/**
		 * Begins with "Key_", not "KEY_"; case-sensitive matching treats it as a different prefix
		 * from the others.
		 */
		public static final String TIME_LEVEL_HAS_BOOKINGS = "Key_TimeLevelHasBookings: ";

		public static final String CANNOT_KILL = "KEY_CannotKill: ";

		public static final String DIFFERING_ACCOUNT_TYPES = "KEY_DifferingAccountTypes:";

		public static final String CANT_CHANGE_ACCOUNT_TYPE = "KEY_CantChangeAccountType:";

		public static final String PARENT_POSITION_CHANGE_ERROR = "KEY_ParentPositionChangeError";

		public static final String CREDIT_DEBIT_DIFFERENCE = "KEY_DifferingInBalanceAndDelta_";

		public static final String TIME_LEVEL_UNSYNCHRONIZED = "KEY_TimeLevelUnsynchronized";

		public static final String JOURNAL_COPY = "KEY_JournalCopy";

		public static final String JOURNAL_COPY_ASK_FOR_CHANGE = "KEY_JournalCopyAskForChange";

		public static final String JOURNAL_COPY_ASK_FOR_AUTO_ADJUSTMENTS = "KEY_JournalCopyAskForAutoAdjustments";

		public static final String TIME_LEVEL_COPY = "KEY_TimeLevelCopy";

		public static final String ACTIVATE_SALDO_SWITCH = "KEY_ActivateSaldoSwitch";

		public static final String CREATE_SPLIT_UP = "KEY_CreateSplitUp";

		public static final String SUSA_IMPORT = "KEY_SusaImport";

		public static final String INVERT_VIEW_VALUES = "KEY_InvertViewValues";

		public static final String TRANSACTION_TYPE_FOR_BALANCE_PLANNING = "KEY_TransactionTypeForBalancePlanning";

		public static final String CONSOLIDATION_CONFIG_USER_PERMISSION_DENIED = "KEY_ConsolidationConfigUserPermissionDenied";

		public static final String JOURNAL_COPY_ASK_FOR_TIME_LEVEL_SYNCHRONISATION = "KEY_JournalCopyAskForTimeLevelSynchronisation";

		/**
		 * Carries no KEY_ prefix at all, unlike the other error keys.
		 */
		public static final String CONSOLIDATION_DIMENSION_ELEMENT_IN_USE = "ConsolidationDimensionElementInUse";

		public static final String MISSING_PERMISSION_FOR_POSITION_MODEL = "KEY_MissingPermissionForPositionModel";
	}

	/**
	 * Keys for the connection and selection settings of a parser; URL and PASSWORD are the same
	 * literals as DBExportDPSection's, while USERNAME is "userName", not "user".
	 */
	public static final class SuSaParser {

		public static final String DRIVER_JAVACLASSNAME = "driverJavaClassName";

		public static final String URL = "url";

		public static final String USERNAME = "userName";

		public static final String PASSWORD = "password";

		public static final String CATALOG = "catalog";

		public static final String SCHEME = "scheme";

		public static final String COMPANY_LIST = "companyList";
		public static final String SQL_VIEW_LIST = "sqlViewList";

		public static final String SQL_FUNCTION_NODE_LIST = "sqlFunctionNodeList";

		public static final String LOAD_PROFIT_CENTERS = "loadProfitCenters";
	}

	/**
	 * Numeric codes for change events, grouped by category, search category, action, parameter,
	 * report context and reason, plus column keys.
	 */
	public static final class ChangeEvent {
		/**
		 * Short category codes from 50 to 160. They are all different, with gaps at 61, 62, 70, 86
		 * to 88, 93 to 96, 105, 117 and 133 to 139; a new code that repeated one of these would be
		 * indistinguishable wherever only the number is compared.
		 */
		public static final class CategoryID {
			public static final short ACCOUNT = 50;
			public static final short POSITION = 51;

			public static final short ACCOUNTINGAREA = 52;
			public static final short BUSINESSUNIT = 53;

			public static final short ACTUALTIMELEVEL = 54;
			public static final short PLANNINGTIMELEVEL = 55;
			public static final short LEGACY_VALUATIONLEVEL = 56;
			public static final short LEGACY_VALUATIONLEVEL_GROUP = 57;
			public static final short TRANSACTIONTYPE = 58;
			public static final short TRANSACTIONGROUP = 59;
			public static final short TRANSACTIONCATEGORY = 60;
			public static final short BUSINESSEVENT = 63;
			public static final short HISTORICAL_RATE_BE = 64;
			public static final short LEGACY_SUSA_IMPORT = 65;
			public static final short LEGACY_BIINTEGRATION = 66;
			public static final short YEARTODATE = 67;
			public static final short LEGALENTITYPARTNER = 68;
			public static final short LEGALENTITYPARTNER_FOLDER = 69;
			public static final short LEGACY_AUDIT_TRAIL = 71;

			public static final short FOLDERTIMELEVEL = 72;
			public static final short JOURNALFOLDER = 73;

			public static final short CONSOLIDATIONACCOUNTINGAREA = 74;

			public static final short BUSINESSUNITGROUP = 75;
			public static final short CONSOLIDATABLE_SUBTOTAL = 76;

			public static final short CONSOLIDATABLE_FOLDER = 77;
			public static final short ORGANISATIONELEMENT_REFERENCE = 78;
			public static final short ORGANISATIONELEMENT_GROUP = 79;
			public static final short ORGANISATIONELEMENT_SUBTOTAL = 80;
			public static final short ORGANISATIONELEMENT_FOLDER = 81;
			public static final short GROUP_GROUP = 82;

			public static final short LEGACY_TAXONOMY = 83;

			public static final short SCRIPT = 84;

			public static final short LEGACY_TAXONOMY_FOLDER = 85;

			public static final short CORPORATE_GROUP_COMPANY = 89;
			public static final short CORPORATE_LEGAL_CONSOLIDATION_AREA = 90;
			public static final short GROUP_FOLDER = 91;

			public static final short SALES_TAX = 92;

			public static final short CONSOLIDATED_STATEMENT = 97;

			public static final short SHARE_OWNER_SHIP_RATIO = 98;
			public static final short ACCOUNTING_MODE = 99;

			public static final short CONTEXTUAL_BUSINESS_EVENT_FOLDER = 100;
			public static final short ENTRIES_FOLDER = 101;
			public static final short ENTRIES_GENERATOR = 102;
			public static final short REPORT_GENERATOR = 103;

			public static final short VALUATIONLEVEL_GROUP_FOLDER = 104;
			public static final short CURRENCY_CONVERSION_FOLDER = 106;
			public static final short SUSA_ASSIGNMENT_TABLE = 107;

			public static final short DATASOURCE = 108;

			public static final short ETL_PROCESS_NODE = 109;

			public static final short DMS_DRILLDOWN_NODE = 110;

			public static final short ACCOUNT_FRAMEWORK = 111;

			public static final short SUSA_FOLDER = 112;

			public static final short SUSA_IMPORT = 113;

			public static final short AUDIT_TRAIL_BUSINESS_EVENT = 114;

			public static final short AUDIT_TRAIL_CURRENCY_CONVERSION = 115;

			public static final short AUDIT_TRAIL_FOLDER = 116;

			public static final short CURRENCY_CONVERSION_TABLE = 118;

			public static final short VALUATIONLEVEL_GROUP = 119;

			public static final short VALUATIONLEVEL = 120;

			public static final short VALUATIONLEVEL_FOLDER = 121;

			public static final short LEGACY_BI_INTEGRATION_FOLDER = 122;

			public static final short FINANCIAL_VIEW_CUBE = 123;
			public static final short FINANCIAL_DIMENSION_SUBSET = 124;
			public static final short VIRTUAL_DATABASE = 125;

			public static final short COUNTER_BOOKING = 126;

			public static final short LEGACY_IMPORT_WAREHOUSE = 127;

			public static final short COMMENT = 128;

			public static final short DRILLDOWN_NODE = 129;

			public static final short EXECUTION_CONFIGURATION = 130;

			public static final short DATA_TRANSFORMATION = 131;

			public static final short SCRIPT_FOLDER = 132;

			public static final short GROUP_CONSOLIDATION_DIMENSION_ELEMENT = 140;

			public static final short DISPLAY_CURRENCY_FOLDER = 141;
			public static final short TRANSACTION_CURRENCY_FOLDER = 142;
			public static final short DISPLAY_CURRENCY = 143;
			public static final short TRANSACTION_CURRENCY = 144;

			public static final short GROUP_CONSOLIDATION_AREA = 145;
			public static final short GROUP_CONSOLIDATION_UNIT = 146;
			public static final short GROUP_CONSOLIDATION_UNIT_GROUP = 147;
			public static final short GROUP_CONSOLIDATION_UNIT_SUBTOTAL = 148;
			public static final short ORGANISATIONELEMENT_RESIDUAL_VALUE = 149;
			public static final short GROUP_CONSOLIDATION_DIMENSION = 150;

			public static final short CONSOLIDATED_STATEMENT_ASSISTANT = 151;
			public static final short CONSOLIDATED_STATEMENT_FINANCIAL_STATEMENT = 152;
			public static final short CONSOLIDATED_STATEMENT_FOLDER = 153;
			public static final short LEGALENTITYPARTNER_GROUP = 154;

			public static final short SMART_ACCOUNTING_STATEMENT = 155;

			public static final short FINANCIAL_VIEW = 156;
			public static final short FINANCIAL_VIEW_FOLDER = 157;

			public static final short CONSOLIDATION_CIRCLE = 158;

			public static final short CONSOLIDATION_CIRCLE_FOLDER = 159;

			public static final short CONSOLIDATION_CONFIG = 160;
		}

		/**
		 * Byte codes from 50 to 77 with 70 absent. They overlap CategoryID's numbers (50 is
		 * ACCOUNT there and ACCOUNT_HIERARCHY_INDEX here), so a bare number does not tell which
		 * table it belongs to.
		 */
		public static final class SearchCategory {

			public static final byte ACCOUNT_HIERARCHY_INDEX = 50;

			public static final byte CONSOLIDATABLE_INDEX = 51;
			public static final byte TIMELEVEL_INDEX = 52;
			public static final byte VALUATIONLEVEL_INDEX = 53;
			public static final byte TRANSACTION_TYPES_INDEX = 54;
			public static final byte CURRENCY_INDEX = 55;
			public static final byte CURRENCY_CONVERSION_TABLE_INDEX = 56;

			public static final byte BOOKING_INDEX = 57;
			public static final byte HISTORICAL_RATE_INDEX = 58;

			public static final byte SUSAIMPORT_INDEX = 59;
			public static final byte BIINTEGRATION_INDEX = 60;
			public static final byte YEARTODATE_INDEX = 61;

			public static final byte LEGALENTITYPARTNER_INDEX = 62;
			public static final byte AUDIT_TRAIL_INDEX = 63;

			public static final byte ORGANISATIONELEMENT_INDEX = 64;

			public static final byte COUNTER_BOOKING_INDEX = 65;

			public static final byte LEGACY_TAXONOMY_INDEX = 66;

			public static final byte GROUP_REPORTING_COLLECTION_INDEX = 67;

			public static final byte GROUP_INDEX = 68;

			public static final byte SALES_TAX_INDEX = 69;

			public static final byte CONSOLIDATED_STATEMENTS_INDEX = 71;
			public static final byte COMMENT_INDEX = 72;

			public static final byte SCRIPT_INDEX = 73;

			public static final byte E_BALANCE_COLLECTION_INDEX = 74;

			public static final byte SMART_ACCOUNTING_INDEX = 75;

			public static final byte FINANCIAL_VIEW_INDEX = 76;

			public static final byte CONSOLIDATION_CIRCLE_INDEX = 77;
		}

		/**
		 * Int action codes from 5000 to 5047, with 5023 absent. They share numbers with
		 * ParameterID, so 5000 is ACTIVATE_DISCLOSURE here and SOURCE_CURRENCY_OID there.
		 */
		public static final class ActionID {
			public static final int ACTIVATE_DISCLOSURE = 5000;
			public static final int ACTIVATE_TIMELEVEL = 5001;
			public static final int ACTIVATE_SALDO_SWITCH = 5002;
			public static final int ACTIVATE_STANDARD_FOR_IMPORT = 5003;
			public static final int ADJUST_MONTHRANGE = 5004;
			public static final int CLOSE_BUSINESS_EVENT = 5005;
			public static final int CLOSE_PERIOD = 5006;
			public static final int CLOSE_TIMELEVEL = 5007;
			public static final int DEACTIVATE_DISCLOSURE = 5008;
			public static final int DEACTIVATE_PARTNERCODE = 5009;
			public static final int DEACTIVATE_SALDO_SWITCH = 5010;
			public static final int DEACTIVATE_STANDARD_FOR_IMPORT = 5011;
			public static final int DEACTIVATE_TIMELEVEL = 5012;
			public static final int EDIT_BOOKING_ENTRIES = 5013;
			public static final int OPEN_PERIOD = 5014;
			public static final int OPEN_TIMELEVEL = 5015;
			public static final int MERGE_ACCOUNT = 5016;
			public static final int MERGE_BUSINESSUNIT = 5017;
			public static final int MERGE_VALUATION_LEVEL = 5018;
			public static final int SET_PARTNERCODE = 5019;
			public static final int SYNCHRONIZE = 5020;
			public static final int EDIT_DETAILS = 5021;
			public static final int CREATE_HELPFILE = 5022;

			public static final int CURRENCY_CONVERSION_METHOD = 5024;

			public static final int SHARE_OWNER_CREATE = 5025;
			public static final int SHARE_OWNER_EDIT = 5026;
			public static final int SHARE_OWNER_KILL = 5027;

			public static final int ACCOUNTING_MODE_CREATE = 5028;
			public static final int ACCOUNTING_MODE_EDIT = 5029;
			public static final int ACCOUNTING_MODE_KILL = 5030;

			public static final int ADD_BASE_VALUATION_LEVEL = 5031;
			public static final int REMOVE_BASE_VALUATION_LEVEL = 5032;
			public static final int ADD_TARGET_VALUATION_LEVEL = 5033;
			public static final int REMOVE_TARGET_VALUATION_LEVEL = 5034;

			public static final int EDIT_TAXONOMY_FILE = 5035;
			public static final int EDIT_INSTANCE_DOCUMENT_FILE = 5036;

			public static final int EDIT_EBALANCE_TAXONOMY_FILE = 5037;

			public static final int CHANGED_SCRIPT = 5038;

			public static final int PHASE_STATE_CHANGED = 5039;

			public static final int EDIT_DATA_AREA_FILE = 5040;

			public static final int SUCCESSFUL_EXECUTED = 5041;

			public static final int RFC_STATE_CHANGED = 5042;
			public static final int RFC_TITLE_CHANGED = 5043;
			public static final int RFC_AUTHOR_CHANGED = 5044;

			public static final int CANCEL_SCHEDULED_VALUATION_LEVEL_MERGE = 5045;
			public static final int SCHEDULE_VALUATION_LEVEL_MERGE = 5046;

			public static final int RESET_SIGNATURES = 5047;
		}

		/**
		 * Int parameter codes from 5000 to 5039, with 5002, 5017, 5029 and 5032 absent.
		 */
		public static final class ParameterID {
			public static final int SOURCE_CURRENCY_OID = 5000;
			public static final int TARGET_CURRENCY_OID = 5001;
			public static final int DECIMAL_DIGITS = 5003;
			public static final int DURATION_RATE = 5004;
			public static final int ID = 5005;
			public static final int INSTANT_RATE = 5006;
			public static final int LEGACY_MONTH_RANGE = 5007;
			public static final int NEGATIVE_PARENT_OID = 5008;
			public static final int PARTNERCODE_OID = 5009;
			public static final int POSITIVE_PARENT_OID = 5010;
			public static final int REASON = 5011;
			public static final int TARGET_ACCOUNT_OID = 5012;
			public static final int TARGET_BUSINESSUNIT_OID = 5013;
			public static final int TARGET_VALUATIONLEVEL_OID = 5014;
			public static final int TEMPLATE_OID = 5015;
			public static final int TRANSACTION_CATEGORY_OID = 5016;

			public static final int POSITIVE_POSITION_OID = 5018;
			public static final int NEGATIVE_POSITION_OID = 5019;

			public static final int CURRENCY_RATE = 5020;
			public static final int MONTH_RANGE = 5021;

			public static final int LEGAL_ENTITY_PARTNER_OID = 5022;

			public static final int YTD_RATE = 5023;

			public static final int TARGET_LEGALENTITYPARTNER_OID = 5024;

			public static final int AUDIT_TRAIL_REASON = 5025;
			public static final int CONVERSION_TYPE = 5026;

			public static final int YTD_BEGIN = 5027;

			public static final int COUNTER_BOOKING_TYPE = 5028;

			public static final int SHARE_OWNER_SHIP_OID = 5030;
			public static final int SHARE_OWNER_OID = 5031;

			public static final int TARGET_CONTEXTUAL_BEFOLDER_VALUATIONLEVEL_OID = 5033;
			public static final int BASE_CONTEXTUAL_BEFOLDER_VALUATIONLEVEL_OID = 5034;

			public static final int PHASE = 5035;
			public static final int PHASE_STATE = 5036;
			public static final int RFC_STATE = 5037;
			public static final int RFC_TITLE = 5038;
			public static final int RFC_AUTHOR = 5039;
		}

		/**
		 * Byte codes from 50 to 58, overlapping SearchCategory's range, so the same number can
		 * stand for different things in the two tables.
		 */
		public static final class ReportContextType {

			public static final byte ACCOUNT_HIERARCHY = 50;
			public static final byte CURRENCY_RATE = 51;
			public static final byte BOOKING = 52;
			public static final byte HISTORICAL_RATE = 53;
			public static final byte COUNTER_BOOKING = 54;
			public static final byte SALES_TAX = 55;
			public static final byte CONSOLIDATED_STATEMENTS = 56;
			public static final byte COMMENT = 57;
			public static final byte SMART_ACCOUNTING = 58;
		}

		/**
		 * Byte reason codes 1 to 8 with no gaps.
		 */
		public static final class ReasonValue {
			public static final byte MERGE_BUSINESSUNIT = 1;
			public static final byte MERGE_ACCOUNT = 2;
			public static final byte MERGE_VALUATIONLEVEL = 3;
			public static final byte CHANGE_TRANSACTION_CATEGORY = 4;
			public static final byte ADJUST_TIMELEVEL_MONTHRANGE = 5;
			public static final byte REVALIDATION = 6;
			public static final byte MANUAL_REVALIDATION = 7;
			public static final byte EXCEL_TO_DEFAULT_BE_CONVERSION = 8;
		}

		/**
		 * Column keys for change-event parameters. Most follow the pattern camelCase name +
		 * "ParameterColumnKey", but the last five use a different style ("PhaseKey",
		 * "RFCStateKey"), so they cannot be derived from the parameter name.
		 */
		public static final class ColumnKeys {
			public final static String CURRENCY_RATE_PARAMETER_COLUMN_KEY = "currencyRateParameterColumnKey";

			public final static String DECIMAL_DIGITS_PARAMETER_COLUMN_KEY = "decimalDigitsParameterColumnKey";

			public final static String DURATION_RATE_PARAMETER_COLUMN_KEY = "durationRateParameterColumnKey";

			public final static String ID_PARAMETER_COLUMN_KEY = "idParameterColumnKey";

			public final static String INSTANT_RATE_PARAMETER_COLUMN_KEY = "instantRateParameterColumnKey";

			public final static String MONTH_RANGE_PARAMETER_COLUMN_KEY = "monthRangeParameterColumnKey";

			public final static String NEGATIVE_PARENT_PARAMETER_COLUMN_KEY = "negativeParentParameterColumnKey";

			public final static String NEGATIVE_POSITION_PARAMETER_COLUMN_KEY = "negativePositionParameterColumnKey";

			public final static String LEGAL_ENTITY_PARTNER_PARAMETER_COLUMN_KEY = "legalEntityPartnerParameterColumnKey";

			public final static String POSITIVE_PARENT_PARAMETER_COLUMN_KEY = "positiveParentParameterColumnKey";

			public final static String POSITIVE_POSITION_PARAMETER_COLUMN_KEY = "positivePositionParameterColumnKey";

			public final static String REASON_PARAMETER_COLUMN_KEY = "reasonParameterColumnKey";

			public final static String AUDIT_TRAIL_REASON_PARAMETER_COLUMN_KEY = "auditTrailReasonParameterColumnKey";

			public final static String TARGET_ACCOUNT_PARAMETER_COLUMN_KEY = "targetAccountParameterColumnKey";

			public final static String TARGET_BUSINESS_UNIT_PARAMETER_COLUMN_KEY = "targetBusinessUnitParameterColumnKey";

			public final static String TARGET_VALUATION_LEVEL_PARAMETER_COLUMN_KEY = "targetValuationLevelParameterColumnKey";

			public final static String TEMPLATE_PARAMETER_COLUMN_KEY = "templateParameterColumnKey";

			public final static String TRANSACTION_CATEGORY_PARAMETER_COLUMN_KEY = "transactionCategoryParameterColumnKey";

			public final static String VALUATION_LEVEL_PARAMETER_COLUMN_KEY = "valuationLevelParameterColumnKey";

			public final static String YTD_RATE_PARAMETER_COLUMN_KEY = "ytdRateParameterColumnKey";

			public final static String CONVERSION_TYPE_PARAMETER_COLUMN_KEY = "conversionTypeParameterColumnKey";

			public final static String YTD_BEGIN_PARAMETER_COLUMN_KEY = "ytdBeginParameterColumnKey";

			public final static String COUNTER_BOOKING_PARAMETER_COLUMN_KEY = "counterBookingParameterColumnKey";

			public final static String SHARE_OWNER_SHIP_PARAMETER_COLUMN_KEY = "shareOwnerShipParameterColumnKey";

			public final static String SHARE_OWNER_PARAMETER_COLUMN_KEY = "shareOwnerParameterColumnKey";

			public final static String COMPANY_GROUP_PARAMETER_COLUMN_KEY = "companyGroupParameterColumnKey";

			public final static String TARGET_CONTEXTUAL_BE_FOLDER_VALUATION_LEVEL_PARAMETER_COLUMN_KEY = "targetContextualBEFolderValuationLevelParameterColumnKey";
			public final static String BASE_CONTEXTUAL_BE_FOLDER_VALUATION_LEVEL_PARAMETER_COLUMN_KEY = "baseContextualBEFolderValuationLevelParameterColumnKey";

			public final static String PHASE_COLUMN_KEY = "PhaseKey";
			public final static String PHASE_STATE_COLUMN_KEY = "PhaseStateKey";
			public final static String RFC_STATE_COLUMN_KEY = "RFCStateKey";
			public final static String RFC_TITLE_COLUMN_KEY = "RFCTitleKey";
			public final static String RFC_AUTHOR_COLUMN_KEY = "RFCAuthorKey";
		}
	}

	public static final class Translation {

		public static final byte NON_LANGUAGE_SPECIFIC_COLUMNS = 2;

		public static final String JIRA_BASE_URL = "https://tracker.example/";
	}

	/**
	 * The controller class name is held as a string, with no compile-time link to the client
	 * class.
	 */
	public static final class Publishing {
		public static final String PUBLISHING_ADDITIONAL_USER_ACTION_LIST_CONTROLLER = "com.calnolio.summa.client.misc.PublishingAdditionalUserActionListController";
	}

	public static final class UserObjectKeys {

		/**
		 * The key is "isLicensed", used as a user object key.
		 */
		public static final String LICENSING_KEY = "isLicensed";
	}
}
