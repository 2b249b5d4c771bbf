/*
 * Gathers the RQL managers and services that the summa database model exposes, so that callers
 * obtain each one through a getter instead of constructing it themselves. Most are held in final
 * fields filled while the handler is constructed, which makes them the handler's own, and each
 * getter hands back the same object on every call. The others are read in their getters from a
 * static INSTANCE on their type and are therefore shared by all handlers. There are no setters and
 * nothing is built lazily, so the set of objects is fixed once construction ends. No call order is
 * needed: any getter may be used as soon as the handler exists, and no getter calls another.
 */
package com.calnolio.summa.database.model;

import com.calnolio.summa.database.model.rql.OIDLookupRQLService;
import com.calnolio.summa.database.model.rql.URIPathLookupRQLService;
import com.calnolio.summa.database.model.businessevent.report.rql.JournalFolderRQLCapable;
import com.calnolio.adam.database.model.employee.InterviewFormRQLManager;
import com.calnolio.adam.database.model.employee.InterviewFormRQLService;
import com.calnolio.adam.database.model.employee.SatisfactionRQLService;
import com.calnolio.adam.database.model.translation.rql.LocaleRQLManager;
import com.calnolio.adam.database.model.translation.rql.SourceRQLManager;
import com.calnolio.adam.database.model.translation.rql.TranslationEntryRQLManager;
import com.calnolio.identifiable.database.model.DomainIDManager;
import com.calnolio.sarah.database.model.tree.FileNodes;
import com.calnolio.sarah.database.model.workspace.rql.service.DeleteMultiElementRQLService;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.rql.CurrencyAccountValueRQLService;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.rql.ReadValueRQLService;
import com.calnolio.summa.database.model.businessevent.report.rql.PostingDirectoryFoldersRQLManager;
import com.calnolio.summa.database.model.businessevent.rql.AuditTrailRQLService;
import com.calnolio.summa.database.model.businessevent.rql.DefaultPostingsRQLManager;
import com.calnolio.summa.database.model.businessevent.rql.OldPathRQLService;
import com.calnolio.summa.database.model.businessevent.rql.PathRQLService;
import com.calnolio.summa.database.model.businessevent.rql.PostingDirectoriesRQLManager;
import com.calnolio.summa.database.model.businessevent.rql.PostingRQLService;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.categories.TransactionCategoryRQLManager;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.groups.TransactionGroupRQLManager;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.types.PostingTransactionTypeRQLManager;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.types.QueryTransactionTypeRQLManager;
import com.calnolio.summa.database.model.connection.rql.ConnectionRQLManager;
import com.calnolio.summa.database.model.datalevel.rql.ConsolidationValuationLevelDeltaRQLManager;
import com.calnolio.summa.database.model.datalevel.rql.DefaultValuationLevelDeltaRQLManager;
import com.calnolio.summa.database.model.datalevel.rql.PlanningTimeLevelRQLManager;
import com.calnolio.summa.database.model.datalevel.rql.PlanningTimeLevelRestSynchronizer;
import com.calnolio.summa.database.model.datalevel.rql.TimeLevelFolderRQLManager;
import com.calnolio.summa.database.model.datalevel.rql.TimeLevelRQLManager;
import com.calnolio.summa.database.model.datalevel.rql.ValuationLevelFolderRQLManager;
import com.calnolio.summa.database.model.datalevel.rql.ValuationLevelGroupRQLManager;
import com.calnolio.summa.database.model.directorystructure.rql.DirectoryStructureTaskableFolderRQLManager;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql.AccountingAreaRQLManager;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql.BusinessUnitSubTotalRQLManager;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql.CostCenterGroupsRQLManager;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql.CostCentersRQLManager;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql.folder.AccountingAreaWorkspaceFoldersRQLManager;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.folder.ExecutableConsolidatedStatementFolderRQLManager;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.journal.ConsolidatedStatementJournalRQLManager;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.nodes.ConsolidatedStatementRQLManager;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.nodes.ConsolidationApplicationRQLManager;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.nodes.ConsolidationAssistantRQLManager;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.workspace.ConsolidatedStatementWorkspaceRQLCapable;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationarea.ConsolidationAreaRQLManager;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationarea.ConsolidationUnitGroupRQLManager;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationarea.ConsolidationUnitRQLManager;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationarea.ConsolidationUnitSubTotalRQLManager;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationdimension.ConsolidationDimensionElementRQLManager;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationdimension.ConsolidationDimensionRQLManager;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.folder.GroupFolderRQLManager;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.group.GroupRQLManager;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql.OrganisationFolderRQLManager;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql.OrganisationGroupRQLManager;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql.OrganisationReferenceRQLManager;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql.OrganisationSubTotalRQLManager;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql.ResidualValueRQLManager;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.historicalrate.rql.TranslationAtHistoricalRateRQLManager;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.currencyconversion.CurrencyConversionRQLManager;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.displaycurrency.DisplayCurrencyRQLManager;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.folder.CurrencyFolderRQLManager;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.transactioncurrency.TransactionCurrencyRQLManager;
import com.calnolio.summa.database.model.fi.smartaccounting.rql.folder.ExecutableSmartAccountingStatementFolderRQLManager;
import com.calnolio.summa.database.model.fi.smartaccounting.rql.journal.SmartAccountingStatementJournalRQLManager;
import com.calnolio.summa.database.model.fi.smartaccounting.rql.nodes.SmartAccountingApplicationRQLManager;
import com.calnolio.summa.database.model.fi.smartaccounting.rql.nodes.SmartAccountingAssistantRQLManager;
import com.calnolio.summa.database.model.fi.smartaccounting.rql.nodes.SmartAccountingStatementRQLManager;
import com.calnolio.summa.database.model.fi.smartaccounting.rql.workspace.SmartAccountingStatementWorkspaceRQLCapable;
import com.calnolio.summa.database.model.financial.rql.account.AccountRQLManager;
import com.calnolio.summa.database.model.financial.rql.financialpositionmodel.FinancialPositionModelGroupRQLManager;
import com.calnolio.summa.database.model.financial.rql.financialpositionmodel.FinancialPositionModelRQLManager;
import com.calnolio.summa.database.model.financial.rql.position.AccountHierarchyFolderRQLManager;
import com.calnolio.summa.database.model.financial.rql.position.AccountHierarchyTotalLineRQLManager;
import com.calnolio.summa.database.model.financial.rql.position.FormulaRQLManager;
import com.calnolio.summa.database.model.financial.rql.position.PositionRQLManager;
import com.calnolio.summa.database.model.financial.rql.reference.ReferencePositionRQLManager;
import com.calnolio.summa.database.model.financial.rql.timeseries.TimeSeriesRQLManager;
import com.calnolio.summa.database.model.imdb.rql.IMDBModulesRQLManager;
import com.calnolio.summa.database.model.legalEntityPartner.rql.LegalEntityPartnerFolderRQLManager;
import com.calnolio.summa.database.model.legalEntityPartner.rql.LegalEntityPartnerGroupRQLManager;
import com.calnolio.summa.database.model.legalEntityPartner.rql.LegalEntityPartnerRQLManager;
import com.calnolio.summa.database.model.legalEntityPartner.rql.LegalEntityWorkspaceRQLManager;
import com.calnolio.summa.database.model.nameandattributes.SearchRQLService;
import com.calnolio.summa.database.model.workspace.rql.ApplicationRQLManager;
import com.calnolio.summa.database.model.workspace.rql.AssistantRQLManager;

/**
 * Holds the REST resource managers and services of the summa model, one of each; the enum
 * singletons are handed out as they are.
 */
public class SummaRQLManagerAndServiceHandler {

	/**
	 * All fields are final and initialised where declared, so Java builds them in the order
	 * written while the handler's constructor runs. If any of these constructors throws, no
	 * handler is created; once construction returns, every field is set and never reassigned.
	 * Because the references are final, another thread that obtains the handler after construction
	 * sees them already assigned.
	 */
	private final AccountHierarchyFolderRQLManager accountHierarchyFolderRestManager = new AccountHierarchyFolderRQLManager();
	private final AccountHierarchyTotalLineRQLManager accountHierarchyTotalLineRQLManager = new AccountHierarchyTotalLineRQLManager();
	private final AccountRQLManager accountRestManager = new AccountRQLManager();
	private final AccountingAreaRQLManager accountingAreaRestManager = new AccountingAreaRQLManager();
	private final AccountingAreaWorkspaceFoldersRQLManager accountingAreaWorkspaceFoldersRestManager = new AccountingAreaWorkspaceFoldersRQLManager();
	/**
	 * Application and assistant managers for the workspace are built per handler. The
	 * consolidation and smart-accounting application managers are instead fetched from a static
	 * INSTANCE in their getters, so only those are shared across handlers.
	 */
	private final ApplicationRQLManager applicationRQLManager = new ApplicationRQLManager();
	private final AssistantRQLManager assistantRQLManager = new AssistantRQLManager();
	private final BusinessUnitSubTotalRQLManager businessUnitSubTotalRQLManager = new BusinessUnitSubTotalRQLManager();
	/**
	 * The consolidated-statement journal, workspace and statement managers are three separate
	 * objects. The matching executable folder manager is not held here but read from its static
	 * INSTANCE in getExecutableConsolidatedStatementFolderRestManager.
	 */
	private final ConsolidatedStatementJournalRQLManager consolidatedStatementJournalsRestManager = new ConsolidatedStatementJournalRQLManager();
	/**
	 * Declared and exposed by its concrete RQLCapable class, so callers receive that class itself;
	 * the field and getter call it a RestResourceManager.
	 */
	private final ConsolidatedStatementWorkspaceRQLCapable consolidatedStatementWorkspaceRestResourceManager = new ConsolidatedStatementWorkspaceRQLCapable();
	private final ConsolidatedStatementRQLManager consolidatedStatementsRestManager = new ConsolidatedStatementRQLManager();
	private final ConsolidationAreaRQLManager consolidationAreaRestManager = new ConsolidationAreaRQLManager();
	private final ConsolidationAssistantRQLManager consolidationAssistantRQLManager = new ConsolidationAssistantRQLManager();
	private final ConsolidationDimensionElementRQLManager consolidationDimensionElementRestManager = new ConsolidationDimensionElementRQLManager();
	private final ConsolidationDimensionRQLManager consolidationDimensionRestManager = new ConsolidationDimensionRQLManager();
	private final ConsolidationUnitGroupRQLManager consolidationUnitGroupRestManager = new ConsolidationUnitGroupRQLManager();
	private final ConsolidationUnitRQLManager consolidationUnitRestManager = new ConsolidationUnitRQLManager();
	private final ConsolidationUnitSubTotalRQLManager consolidationUnitSubTotalRestManager = new ConsolidationUnitSubTotalRQLManager();
	/**
	 * Consolidation and default valuation-level delta managers are distinct fields of unrelated
	 * types, one of each per handler, and callers choose between them by getter.
	 */
	private final ConsolidationValuationLevelDeltaRQLManager consolidationValuationLevelDeltaManager = new ConsolidationValuationLevelDeltaRQLManager();
	private final CostCenterGroupsRQLManager costCenterGroupsRestManager = new CostCenterGroupsRQLManager();
	private final CostCentersRQLManager costCentersRestManager = new CostCentersRQLManager();
	private final CurrencyConversionRQLManager currencyConversionsRestManager = new CurrencyConversionRQLManager();
	private final CurrencyFolderRQLManager currencyFoldersRestManager = new CurrencyFolderRQLManager();
	/**
	 * Held per handler. The other posting-related objects reached from this class (the
	 * directories, directory folders and posting service) come from static INSTANCE values and are
	 * shared by all handlers.
	 */
	private final DefaultPostingsRQLManager defaultPostingsManager = new DefaultPostingsRQLManager();
	private final DefaultValuationLevelDeltaRQLManager defaultValuationLevelDeltaManager = new DefaultValuationLevelDeltaRQLManager();
	/**
	 * Service from the sarah workspace package, built here like the managers. The getter returns
	 * this one object, so every delete issued through one handler goes through the same service
	 * instance.
	 */
	private final DeleteMultiElementRQLService deleteMultiElementService = new DeleteMultiElementRQLService();
	private final DisplayCurrencyRQLManager displayCurrencyManager = new DisplayCurrencyRQLManager();
	/**
	 * FileNodes is stored under a manager-style name, and getFileNodesRQLManager exposes it under
	 * that name rather than its type's.
	 */
	private final FileNodes fileNodesRQLManager = new FileNodes();
	private final FinancialPositionModelGroupRQLManager financialPositionModelGroupRestManager = new FinancialPositionModelGroupRQLManager();
	private final FormulaRQLManager formulaRQLManager = new FormulaRQLManager();
	private final GroupFolderRQLManager groupFolderRestManager = new GroupFolderRQLManager();
	private final GroupRQLManager groupRestManager = new GroupRQLManager();
	private final IMDBModulesRQLManager iMDBModulesRestManager = new IMDBModulesRQLManager();
	/**
	 * Interview forms have both a manager and a service, kept as two independent objects; neither
	 * is passed to the other here.
	 */
	private final InterviewFormRQLManager interviewFormManager = new InterviewFormRQLManager();
	private final InterviewFormRQLService interviewFormRQLService = new InterviewFormRQLService();
	/**
	 * The type argument limits this DomainIDManager to JournalFolderRQLCapable values, and the
	 * diamond lets the compiler infer it from the field type. This class only creates it; any use
	 * happens through the object returned by getJournalFolderDomainIDManager.
	 */
	private final DomainIDManager<JournalFolderRQLCapable> journalFolderDomainIDManager = new DomainIDManager<>();
	private final LegalEntityPartnerFolderRQLManager legalEntityPartnerFolderManager = new LegalEntityPartnerFolderRQLManager();
	private final LegalEntityPartnerGroupRQLManager legalEntityPartnerGroupRQLManager = new LegalEntityPartnerGroupRQLManager();
	private final LegalEntityPartnerRQLManager legalEntityPartnerRestManager = new LegalEntityPartnerRQLManager();
	/**
	 * This is the only field filled from a static factory rather than a constructor. getInstance
	 * is called once while the handler is built, and the getter returns that stored reference
	 * instead of calling getInstance again.
	 */
	private final LegalEntityWorkspaceRQLManager legalEntityWorkspaceManager = LegalEntityWorkspaceRQLManager.getInstance();
	/**
	 * Locale, source and translation-entry managers come from the adam translation package; each
	 * is plainly constructed and owned by this handler.
	 */
	private final LocaleRQLManager localeRQLManager = new LocaleRQLManager();
	private final OrganisationFolderRQLManager organisationFoldersManager = new OrganisationFolderRQLManager();
	private final OrganisationGroupRQLManager organisationGroupsManager = new OrganisationGroupRQLManager();
	private final OrganisationReferenceRQLManager organisationReferencesManager = new OrganisationReferenceRQLManager();
	private final OrganisationSubTotalRQLManager organisationSubTotalsRestManager = new OrganisationSubTotalRQLManager();
	/**
	 * Per-handler manager. The planning time-level synchronizer and the time-level manager are
	 * instead read from static INSTANCE fields in their getters, so among the three only this one
	 * is separate for each handler.
	 */
	private final PlanningTimeLevelRQLManager planningTimeLevelRestManager = new PlanningTimeLevelRQLManager();
	private final PositionRQLManager positionRestManager = new PositionRQLManager();
	private final PostingTransactionTypeRQLManager postingTransactionTypeRestManager = new PostingTransactionTypeRQLManager();
	private final QueryTransactionTypeRQLManager queryTransactionTypeManager = new QueryTransactionTypeRQLManager();
	private final ReferencePositionRQLManager referencePositionRestManager = new ReferencePositionRQLManager();
	private final ResidualValueRQLManager residualValuesRestManager = new ResidualValueRQLManager();
	/**
	 * The field and its getter carry a rest prefix that the related group manager, held in
	 * financialPositionModelGroupRestManager, does not; callers reach it through
	 * getRestFinancialPositionModelManager.
	 */
	private final FinancialPositionModelRQLManager restFinancialPositionModelManager = new FinancialPositionModelRQLManager();
	/**
	 * Satisfaction service from the adam employee package, built here alongside the interview form
	 * objects.
	 */
	private final SatisfactionRQLService satisfactionRQLService = new SatisfactionRQLService();
	/**
	 * The smart-accounting assistant, journal, workspace and statement objects mirror the
	 * consolidated-statement set above, one field each. The smart-accounting application and
	 * executable folder managers are static INSTANCE values instead.
	 */
	private final SmartAccountingAssistantRQLManager smartAccountingAssistantRQLManager = new SmartAccountingAssistantRQLManager();
	private final SmartAccountingStatementJournalRQLManager smartAccountingJournalRQLManager = new SmartAccountingStatementJournalRQLManager();
	private final SmartAccountingStatementWorkspaceRQLCapable smartAccountingStatementWorkspaceRQLResourceManager = new SmartAccountingStatementWorkspaceRQLCapable();
	private final SmartAccountingStatementRQLManager smartAccountingStatementsRQLManager = new SmartAccountingStatementRQLManager();
	private final SourceRQLManager sourceRQLManager = new SourceRQLManager();
	/**
	 * The time-level folder manager is owned by this handler, but getTimeLevelRestService returns
	 * a TimeLevelRQLManager shared through its static INSTANCE.
	 */
	private final TimeLevelFolderRQLManager timeLevelFolderRestManager = new TimeLevelFolderRQLManager();
	private final TimeSeriesRQLManager timeSeriesRQLManager = new TimeSeriesRQLManager();
	/**
	 * Transaction categories, transaction groups and the posting and query transaction types each
	 * have a separate per-handler manager.
	 */
	private final TransactionCategoryRQLManager transactionCategoryRestManager = new TransactionCategoryRQLManager();
	private final TransactionCurrencyRQLManager transactionCurrencyManager = new TransactionCurrencyRQLManager();
	private final TransactionGroupRQLManager transactionGroupRestManager = new TransactionGroupRQLManager();
	private final TranslationAtHistoricalRateRQLManager translationAtHistoricalRateManager = new TranslationAtHistoricalRateRQLManager();
	private final TranslationEntryRQLManager translationEntryRQLManager = new TranslationEntryRQLManager();
	/**
	 * Valuation-level folder and group managers close the list; like the rest, they are created
	 * before any getter can run.
	 */
	private final ValuationLevelFolderRQLManager valuationLevelFolderManager = new ValuationLevelFolderRQLManager();
	private final ValuationLevelGroupRQLManager valuationLevelGroupManager = new ValuationLevelGroupRQLManager();

	/**
	 * Getters backed by a field return the same reference on each call and never create a new
	 * object. Any state kept inside the manager is therefore shared by all code using this
	 * handler.
	 */
	public AccountHierarchyFolderRQLManager getAccountHierarchyFolderRestManager() {
		return accountHierarchyFolderRestManager;
	}

	public AccountHierarchyTotalLineRQLManager getAccountHierarchyTotalLineRQLManager() {
		return accountHierarchyTotalLineRQLManager;
	}

	public AccountRQLManager getAccountRestManager() {
		return accountRestManager;
	}

	public AccountingAreaRQLManager getAccountingAreaRestManager() {
		return accountingAreaRestManager;
	}

	public AccountingAreaWorkspaceFoldersRQLManager getAccountingAreaWorkspaceFoldersRestManager() {
		return accountingAreaWorkspaceFoldersRestManager;
	}

	public ApplicationRQLManager getApplicationRQLManager() {
		return applicationRQLManager;
	}

	public AssistantRQLManager getAssistantRQLManager() {
		return assistantRQLManager;
	}

	/**
	 * No backing field: returns the static AuditTrailRQLService.INSTANCE, which belongs to the
	 * class, so two different handlers hand out the same service.
	 */
	public AuditTrailRQLService getAuditTrailRQLService() {
		return AuditTrailRQLService.INSTANCE;
	}

	public BusinessUnitSubTotalRQLManager getBusinessUnitSubTotalRQLManager() {
		return businessUnitSubTotalRQLManager;
	}

	/**
	 * Also a static INSTANCE; the connection manager has no per-handler copy.
	 */
	public ConnectionRQLManager getConnectionRQLManager() {
		return ConnectionRQLManager.INSTANCE;
	}

	public ConsolidatedStatementJournalRQLManager getConsolidatedStatementJournalsRestManager() {
		return consolidatedStatementJournalsRestManager;
	}

	public ConsolidatedStatementWorkspaceRQLCapable getConsolidatedStatementWorkspaceRestResourceManager() {
		return consolidatedStatementWorkspaceRestResourceManager;
	}

	public ConsolidatedStatementRQLManager getConsolidatedStatementsRestManager() {
		return consolidatedStatementsRestManager;
	}

	/**
	 * Shared application manager, unlike the per-handler consolidation assistant returned by
	 * getConsolidationAssistantRQLManager.
	 */
	public ConsolidationApplicationRQLManager getConsolidationApplicationRQLManager() {
		return ConsolidationApplicationRQLManager.INSTANCE;
	}

	public ConsolidationAreaRQLManager getConsolidationAreaRestManager() {
		return consolidationAreaRestManager;
	}

	public ConsolidationAssistantRQLManager getConsolidationAssistantRQLManager() {
		return consolidationAssistantRQLManager;
	}

	public ConsolidationDimensionElementRQLManager getConsolidationDimensionElementRestManager() {
		return consolidationDimensionElementRestManager;
	}

	public ConsolidationDimensionRQLManager getConsolidationDimensionRestManager() {
		return consolidationDimensionRestManager;
	}

	public ConsolidationUnitGroupRQLManager getConsolidationUnitGroupRestManager() {
		return consolidationUnitGroupRestManager;
	}

	public ConsolidationUnitRQLManager getConsolidationUnitRestManager() {
		return consolidationUnitRestManager;
	}

	public ConsolidationUnitSubTotalRQLManager getConsolidationUnitSubTotalRestManager() {
		return consolidationUnitSubTotalRestManager;
	}

	public ConsolidationValuationLevelDeltaRQLManager getConsolidationValuationLevelDeltaManager() {
		return consolidationValuationLevelDeltaManager;
	}

	public CostCenterGroupsRQLManager getCostCenterGroupsRestManager() {
		return costCenterGroupsRestManager;
	}

	public CostCentersRQLManager getCostCentersRestManager() {
		return costCentersRestManager;
	}

	/**
	 * Returns the static CurrencyAccountValueRQLService.INSTANCE under a getter name that leaves
	 * out the RQL part of the type.
	 */
	public CurrencyAccountValueRQLService getCurrencyAccountValueService() {
		return CurrencyAccountValueRQLService.INSTANCE;
	}

	public CurrencyConversionRQLManager getCurrencyConversionsRestManager() {
		return currencyConversionsRestManager;
	}

	public CurrencyFolderRQLManager getCurrencyFoldersRestManager() {
		return currencyFoldersRestManager;
	}

	public DefaultPostingsRQLManager getDefaultPostingsManager() {
		return defaultPostingsManager;
	}

	public DefaultValuationLevelDeltaRQLManager getDefaultValuationLevelDeltaManager() {
		return defaultValuationLevelDeltaManager;
	}

	public DeleteMultiElementRQLService getDeleteMultiElementService() {
		return deleteMultiElementService;
	}

	/**
	 * Directory-structure taskable folder manager from its static INSTANCE; its class is imported
	 * only for this getter.
	 */
	public DirectoryStructureTaskableFolderRQLManager getDirectoryStructureTaskableFolderRQLManager() {
		return DirectoryStructureTaskableFolderRQLManager.INSTANCE;
	}

	public DisplayCurrencyRQLManager getDisplayCurrencyManager() {
		return displayCurrencyManager;
	}

	/**
	 * Executable consolidated-statement folder manager, read from the static INSTANCE on each call
	 * rather than stored in a field.
	 */
	public ExecutableConsolidatedStatementFolderRQLManager getExecutableConsolidatedStatementFolderRestManager() {
		return ExecutableConsolidatedStatementFolderRQLManager.INSTANCE;
	}

	/**
	 * Smart-accounting counterpart of the previous getter, also a static INSTANCE.
	 */
	public ExecutableSmartAccountingStatementFolderRQLManager getExecutableSmartAccountingStatementFolderRQLManager() {
		return ExecutableSmartAccountingStatementFolderRQLManager.INSTANCE;
	}

	public FileNodes getFileNodesRQLManager() {
		return fileNodesRQLManager;
	}

	public FinancialPositionModelGroupRQLManager getFinancialPositionModelGroupRestManager() {
		return financialPositionModelGroupRestManager;
	}

	public FormulaRQLManager getFormulaRQLManager() {
		return formulaRQLManager;
	}

	public GroupFolderRQLManager getGroupFolderRestManager() {
		return groupFolderRestManager;
	}

	public GroupRQLManager getGroupRestManager() {
		return groupRestManager;
	}

	public IMDBModulesRQLManager getIMDBModulesRestManager() {
		return iMDBModulesRestManager;
	}

	public InterviewFormRQLManager getInterviewFormManager() {
		return interviewFormManager;
	}

	public InterviewFormRQLService getInterviewFormRQLService() {
		return interviewFormRQLService;
	}

	/**
	 * Returns the manager with its type argument intact, so the compiler keeps
	 * JournalFolderRQLCapable as the element type for calls made on it.
	 */
	public DomainIDManager<JournalFolderRQLCapable> getJournalFolderDomainIDManager() {
		return journalFolderDomainIDManager;
	}

	public LegalEntityPartnerFolderRQLManager getLegalEntityPartnerFolderManager() {
		return legalEntityPartnerFolderManager;
	}

	public LegalEntityPartnerGroupRQLManager getLegalEntityPartnerGroupRQLManager() {
		return legalEntityPartnerGroupRQLManager;
	}

	public LegalEntityPartnerRQLManager getLegalEntityPartnerRestManager() {
		return legalEntityPartnerRestManager;
	}

	/**
	 * Returns the reference stored at construction; getInstance is not consulted here.
	 */
	public LegalEntityWorkspaceRQLManager getLegalEntityWorkspaceManager() {
		return legalEntityWorkspaceManager;
	}

	public LocaleRQLManager getLocaleRQLManager() {
		return localeRQLManager;
	}

	/**
	 * Object-ID lookup service from a static INSTANCE; the URI path lookup further down is a
	 * separate shared object.
	 */
	public OIDLookupRQLService getOIDLookupRQLService() {
		return OIDLookupRQLService.INSTANCE;
	}

	/**
	 * OldPathRQLService and PathRQLService are distinct types, each served from its own static
	 * INSTANCE; this getter exposes the old one under a Rest name.
	 */
	public OldPathRQLService getOldPathRestService() {
		return OldPathRQLService.INSTANCE;
	}

	public OrganisationFolderRQLManager getOrganisationFoldersManager() {
		return organisationFoldersManager;
	}

	public OrganisationGroupRQLManager getOrganisationGroupsManager() {
		return organisationGroupsManager;
	}

	public OrganisationReferenceRQLManager getOrganisationReferencesManager() {
		return organisationReferencesManager;
	}

	public OrganisationSubTotalRQLManager getOrganisationSubTotalsRestManager() {
		return organisationSubTotalsRestManager;
	}

	/**
	 * Path service, from its static INSTANCE and shared across handlers.
	 */
	public PathRQLService getPathRQLService() {
		return PathRQLService.INSTANCE;
	}

	/**
	 * The getter name speaks of a planning data level service, but it returns the static
	 * PlanningTimeLevelRestSynchronizer.INSTANCE; callers reach it only by this name.
	 */
	public PlanningTimeLevelRestSynchronizer getPlanningDataLevelRestSynchronizerService() {
		return PlanningTimeLevelRestSynchronizer.INSTANCE;
	}

	public PlanningTimeLevelRQLManager getPlanningTimeLevelRestManager() {
		return planningTimeLevelRestManager;
	}

	public PositionRQLManager getPositionRestManager() {
		return positionRestManager;
	}

	/**
	 * Posting directories and posting directory folders come from two static INSTANCE values in
	 * different packages.
	 */
	public PostingDirectoriesRQLManager getPostingDirectoriesRestManager() {
		return PostingDirectoriesRQLManager.INSTANCE;
	}

	public PostingDirectoryFoldersRQLManager getPostingDirectoryFoldersRestManager() {
		return PostingDirectoryFoldersRQLManager.INSTANCE;
	}

	/**
	 * Shared posting service, also taken from a static INSTANCE.
	 */
	public PostingRQLService getPostingRQLService() {
		return PostingRQLService.INSTANCE;
	}

	public PostingTransactionTypeRQLManager getPostingTransactionTypeRestManager() {
		return postingTransactionTypeRestManager;
	}

	public QueryTransactionTypeRQLManager getQueryTransactionTypeManager() {
		return queryTransactionTypeManager;
	}

	public ReferencePositionRQLManager getReferencePositionRestManager() {
		return referencePositionRestManager;
	}

	public ResidualValueRQLManager getResidualValuesRestManager() {
		return residualValuesRestManager;
	}

	public FinancialPositionModelRQLManager getRestFinancialPositionModelManager() {
		return restFinancialPositionModelManager;
	}

	/**
	 * Returns the static ReadValueRQLService.INSTANCE under a Rest-prefixed name.
	 */
	public ReadValueRQLService getRestReadValueService() {
		return ReadValueRQLService.INSTANCE;
	}

	public SatisfactionRQLService getSatisfactionRQLService() {
		return satisfactionRQLService;
	}

	/**
	 * Search service from the name-and-attributes package, taken from its static INSTANCE.
	 */
	public SearchRQLService getSearchService() {
		return SearchRQLService.INSTANCE;
	}

	/**
	 * Shared smart-accounting application manager, parallel to
	 * getConsolidationApplicationRQLManager.
	 */
	public SmartAccountingApplicationRQLManager getSmartAccountingApplicationRQLManager() {
		return SmartAccountingApplicationRQLManager.INSTANCE;
	}

	public SmartAccountingAssistantRQLManager getSmartAccountingAssistantRQLManager() {
		return smartAccountingAssistantRQLManager;
	}

	public SmartAccountingStatementJournalRQLManager getSmartAccountingJournalRQLManager() {
		return smartAccountingJournalRQLManager;
	}

	public SmartAccountingStatementWorkspaceRQLCapable getSmartAccountingStatementWorkspaceRQLResourceManager() {
		return smartAccountingStatementWorkspaceRQLResourceManager;
	}

	public SmartAccountingStatementRQLManager getSmartAccountingStatementsRQLManager() {
		return smartAccountingStatementsRQLManager;
	}

	public SourceRQLManager getSourceRQLManager() {
		return sourceRQLManager;
	}

	public TimeLevelFolderRQLManager getTimeLevelFolderRestManager() {
		return timeLevelFolderRestManager;
	}

	/**
	 * Named as a service, but returns the static TimeLevelRQLManager.INSTANCE, which is the same
	 * for every handler, unlike the per-handler timeLevelFolderRestManager.
	 */
	public TimeLevelRQLManager getTimeLevelRestService() {
		return TimeLevelRQLManager.INSTANCE;
	}

	public TimeSeriesRQLManager getTimeSeriesRQLManager() {
		return timeSeriesRQLManager;
	}

	public TransactionCategoryRQLManager getTransactionCategoryRestManager() {
		return transactionCategoryRestManager;
	}

	public TransactionCurrencyRQLManager getTransactionCurrencyManager() {
		return transactionCurrencyManager;
	}

	public TransactionGroupRQLManager getTransactionGroupRestManager() {
		return transactionGroupRestManager;
	}

	public TranslationAtHistoricalRateRQLManager getTranslationAtHistoricalRateManager() {
		return translationAtHistoricalRateManager;
	}

	public TranslationEntryRQLManager getTranslationEntryRQLManager() {
		return translationEntryRQLManager;
	}

	/**
	 * Static URI path lookup service, paired with getOIDLookupRQLService.
	 */
	public URIPathLookupRQLService getURIPathLookupRQLService() {
		return URIPathLookupRQLService.INSTANCE;
	}

	public ValuationLevelFolderRQLManager getValuationLevelFolderManager() {
		return valuationLevelFolderManager;
	}

	/**
	 * Last getter. The handler has no setters, so the objects returned here stay fixed for the
	 * handler's lifetime.
	 */
	public ValuationLevelGroupRQLManager getValuationLevelGroupManager() {
		return valuationLevelGroupManager;
	}
}
