/*
 * Declares the REST child objects reachable from the summa root, one default getter per child,
 * each tagged with a short Child key. Most getters fetch a manager or service from
 * SummaRoot.current().getRqlManagerAndServiceHandler(). Workspace getters ask the root's workspace
 * manager for all workspaces of one class and take the first. Type getters return a resource
 * constant held by the type itself. A few differ: the licences child is built fresh and becomes
 * null when its permission check fails, the actual time level comes from the time-level model, and
 * the user workspace is wrapped in a new UserWorkspaceRQLWrapper; the interface holds no state, so
 * each call resolves against whatever root is current at that moment.
 */
package com.calnolio.summa.database.model.rql;

import com.calnolio.adam.database.model.employee.InterviewFormRQLManager;
import com.calnolio.adam.database.model.employee.InterviewFormRQLService;
import com.calnolio.adam.database.model.employee.SatisfactionRQLService;
import com.calnolio.adam.database.model.translation.rql.LocaleRQLManager;
import com.calnolio.adam.database.model.translation.rql.SourceRQLManager;
import com.calnolio.adam.database.model.translation.rql.TranslationEntryRQLManager;
import com.calnolio.adam.database.model.user.UserWorkspaceRQLWrapper;
import com.calnolio.identifiable.database.model.DomainIDManager;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.lisa.locale.rql.DateFormat;
import com.calnolio.lisa.locale.rql.NegativeNumberFormat;
import com.calnolio.lisa.locale.rql.NumberFormat;
import com.calnolio.sarah.database.model.license.legacy.Licenses;
import com.calnolio.sarah.database.model.tree.FileNodes;
import com.calnolio.sarah.database.model.tree.rql.ExecutionStatus;
import com.calnolio.sarah.database.model.workspace.elements.UserAndUserGroupsWorkspaceElement;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.sarah.database.model.workspace.rql.SarahRQLFISHandler;
import com.calnolio.sarah.database.model.workspace.rql.service.DeleteMultiElementRQLService;
import com.calnolio.summa.database.model.AccountDataType;
import com.calnolio.summa.database.model.AccountHierarchyType;
import com.calnolio.summa.database.model.Colour;
import com.calnolio.summa.database.model.DebitCredit;
import com.calnolio.summa.database.model.FinancialValueHolderSplitUpType;
import com.calnolio.summa.database.model.PeriodType;
import com.calnolio.summa.database.model.PeriodView;
import com.calnolio.summa.database.model.PostingTransactionTypeType;
import com.calnolio.summa.database.model.PostingType;
import com.calnolio.summa.database.model.QueryTransactionTypeType;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.TimeSeries;
import com.calnolio.summa.database.model.ValueHolderSplitUpType;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.rql.CurrencyAccountValueRQLService;
import com.calnolio.summa.database.model.businessevent.defaultbusinessevent.rql.ReadValueRQLService;
import com.calnolio.summa.database.model.businessevent.report.rql.JournalFolderRQLCapable;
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
import com.calnolio.summa.database.model.datalevel.rql.ActualTimeLevelRQLCapable;
import com.calnolio.summa.database.model.datalevel.rql.ConsolidationValuationLevelDeltaRQLManager;
import com.calnolio.summa.database.model.datalevel.rql.DefaultValuationLevelDeltaRQLManager;
import com.calnolio.summa.database.model.datalevel.rql.PlanningTimeLevelRQLManager;
import com.calnolio.summa.database.model.datalevel.rql.PlanningTimeLevelRestSynchronizer;
import com.calnolio.summa.database.model.datalevel.rql.TimeLevelFolderRQLManager;
import com.calnolio.summa.database.model.datalevel.rql.TimeLevelRQLManager;
import com.calnolio.summa.database.model.datalevel.rql.ValuationLevelFolderRQLManager;
import com.calnolio.summa.database.model.datalevel.rql.ValuationLevelGroupRQLManager;
import com.calnolio.summa.database.model.directorystructure.rql.DirectoryStructureTaskableFolderRQLManager;
import com.calnolio.summa.database.model.fi.ConfigurationStatus;
import com.calnolio.summa.database.model.fi.MessageType;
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
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.ConsolidationAreaElementWorkspaceElement;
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
import com.calnolio.summa.database.model.fi.fi_currency2.rql.currencyconversion.DefaultConversionType;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.displaycurrency.DisplayCurrencyRQLManager;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.displaycurrency.DisplayCurrencyType;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.folder.CurrencyFolderRQLManager;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.transactioncurrency.TransactionCurrencyRQLManager;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.transactioncurrency.TransactionCurrencyType;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.workspace.CurrencyWorkspaceRQLCapable;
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
import com.calnolio.summa.database.model.nameandattributes.RequestedAttributableType;
import com.calnolio.summa.database.model.nameandattributes.SearchRQLService;
import com.calnolio.summa.database.model.user.DetailedPermissionType;
import com.calnolio.summa.database.model.user.FontSize;
import com.calnolio.summa.database.model.user.Permission;
import com.calnolio.summa.database.model.user.SalutationKey;
import com.calnolio.summa.database.model.workspace.AccountingAreaWorkspaceElement;
import com.calnolio.summa.database.model.workspace.ConsolidationHierarchyWorkspaceElement;
import com.calnolio.summa.database.model.workspace.CurrencyConversion2_0_WorkspaceElement;
import com.calnolio.summa.database.model.workspace.JournalWorkspaceElement;
import com.calnolio.summa.database.model.workspace.LegalEntityPartnerWorkspaceElement;
import com.calnolio.summa.database.model.workspace.TimeLevelWorkspaceElement;
import com.calnolio.summa.database.model.workspace.TransactionTypeWorkspaceElement;
import com.calnolio.summa.database.model.workspace.ValuationLevelWorkspaceElement;
import com.calnolio.summa.database.model.workspace.rql.ApplicationRQLManager;
import com.calnolio.summa.database.model.workspace.rql.AssistantRQLManager;
import com.calnolio.summa.database.model.workspace.rql.TimeLevelWorkspaceRQLElement;

import calnolio.api.rest.annotations.Child;

/**
 * Interface listing REST-relevant child objects.
 * <p>
 * There should be exactly one public method for each child object to be
 * accessible via rest. Additionally, a {@link Child} annotation has to be added
 * with additional information about the returned REST element.
 */
public interface RQLFISHandler extends SarahRQLFISHandler {

	/**
	 * Returns the root element of the workspace tree. We assume it is a user
	 * and groups tree, so we only have one workspace element, i.e. the root.
	 */
	public default RQLHierarchyElement getRQLHierarchyElement(FolderElement element) {

		// The assertion runs only when the JVM has assertions enabled. With them off, an element
		// of another class passes this line and fails at the cast below with a ClassCastException,
		// not with this message. Either way, callers must pass the user-and-groups workspace
		// element.
		assert (element instanceof UserAndUserGroupsWorkspaceElement) : "snh: element must be UserAndUserGroupsWorkspaceElement";

		// A new wrapper is built on every call, so two calls with the same element give two
		// distinct objects. Compare results with equals, if the wrapper defines it, rather than
		// with ==.
		return new UserWorkspaceRQLWrapper((UserAndUserGroupsWorkspaceElement) element);
	}

	/**
	 * Type-resource pattern: the getter returns a constant field of the type itself, with no
	 * lookup through SummaRoot. Its result therefore does not change with the current root, and
	 * each call yields the object held in that field.
	 */
	@Child("EE")
	public default AccountDataType.AccountDataTypeResource getAccountDataType() {
		return AccountDataType.ACCOUNT_DATA_TYPE_RESOURCE;
	}

	/**
	 * A licences child is created on each call and handed out only if Licenses.validatePermission
	 * accepts it. Otherwise the getter returns null instead of throwing, so any code using this
	 * child must handle null.
	 */
	@Child("EF")
	public default Licenses getLicensesChild() {
		Licenses licenses = new Licenses();
		// validatePermission receives the new instance itself. If it returns true, that same
		// object is returned, not a copy made by this line.
		return Licenses.validatePermission(licenses) ? licenses : null;
	}

	/**
	 * Handler pattern: the manager is read from the current root's manager-and-service handler on
	 * every call rather than kept here. An interface can hold no instance fields, so replacing the
	 * handler's instance needs no change in this file.
	 */
	@Child("EH")
	public default TimeLevelRQLManager getTimeLevelRestService() {
		// The handler getter and this one share the name getTimeLevelRestService, although the
		// type returned is TimeLevelRQLManager.
		return SummaRoot.current().getRqlManagerAndServiceHandler().getTimeLevelRestService();
	}

	@Child("EP")
	public default ConsolidationDimensionElementRQLManager getConsolidationDimensionElementRestManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getConsolidationDimensionElementRestManager();
	}

	/**
	 * One of two valuation-level delta getters. The other is getDefaultValuationLevelDeltaManager
	 * under key X; each fetches its own manager from the handler.
	 */
	@Child("EQ")
	public default ConsolidationValuationLevelDeltaRQLManager getConsolidationValuationLevelDeltaManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getConsolidationValuationLevelDeltaManager();
	}

	@Child("EU")
	public default IMDBModulesRQLManager getIMDBModulesRestManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getIMDBModulesRestManager();
	}

	/**
	 * Workspace pattern: the workspace manager is asked for every workspace of one class, and the
	 * first element its iterator yields is returned. If there is none, Iterator.next throws
	 * NoSuchElementException. If there are several, the one chosen depends on the iteration order
	 * of what getAllWorkspaces returns.
	 */
	@Child("EW")
	public default AccountingAreaWorkspaceElement getAccountingAreaWorkspace() {
		// The class literal passed to getAllWorkspaces selects the workspace and also fixes the
		// static type of the result, so it matches the declared return type with no cast.
		return SummaRoot.current().getWorkspaceManager().getAllWorkspaces(AccountingAreaWorkspaceElement.class).iterator().next();
	}

	/**
	 * Partner getters come in four: this manager, the group manager under XOP, the folder manager
	 * under QW and the workspace manager under OU. All four come from the handler.
	 */
	@Child("F")
	public default LegalEntityPartnerRQLManager getLegalEntityPartnerRestManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getLegalEntityPartnerRestManager();
	}

	@Child("XOP")
	public default LegalEntityPartnerGroupRQLManager getLegalEntityPartnerGroupRQLManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getLegalEntityPartnerGroupRQLManager();
	}

	@Child("FE")
	public default DebitCredit.DebitCreditResource getDebitCredit() {
		return DebitCredit.DEBIT_CREDIT_RESOURCE;
	}

	/**
	 * Each call fetches this manager from the handler afresh; no reference is cached in this
	 * interface between requests.
	 */
	@Child("FF")
	public default TranslationAtHistoricalRateRQLManager getTranslationAtHistoricalRateManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getTranslationAtHistoricalRateManager();
	}

	/**
	 * The planning time-level manager sits beside the synchronizer under ZU. Both come from the
	 * same handler, so they see the same root's state.
	 */
	@Child("H")
	public default PlanningTimeLevelRQLManager getPlanningTimeLevelRestManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getPlanningTimeLevelRestManager();
	}

	/**
	 * First-of-type workspace lookup for ConsolidationAreaElementWorkspaceElement. It throws
	 * NoSuchElementException when the workspace manager holds none of that class.
	 */
	@Child("HH")
	public default ConsolidationAreaElementWorkspaceElement getConsolidationAreaElementWorkspaceElement() {
		return SummaRoot.current().getWorkspaceManager().getAllWorkspaces(ConsolidationAreaElementWorkspaceElement.class).iterator().next();
	}

	/**
	 * One of three consolidation-unit getters, with the unit manager under ZP and the subtotal
	 * manager under ZX. Each fetches its own object from the handler, and they share no state
	 * here.
	 */
	@Child("HO")
	public default ConsolidationUnitGroupRQLManager getConsolidationUnitGroupRestManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getConsolidationUnitGroupRestManager();
	}

	@Child("HP")
	public default AccountRQLManager getAccountRestManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getAccountRestManager();
	}

	/**
	 * The handler method is named getExecutableSmartAccountingStatementFolderRQLManager, while
	 * this getter ends in RestManager. A search by either name alone misses the other side of the
	 * link.
	 */
	@Child("FPP")
	public default ExecutableSmartAccountingStatementFolderRQLManager getExecutableSmartAccountingStatementFolderRestManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getExecutableSmartAccountingStatementFolderRQLManager();
	}

	/**
	 * Unlike the handler getters, this one reads from the root's time-level model. The child is
	 * the model's actual time level itself, exposed through the ActualTimeLevelRQLCapable type, so
	 * changes made through it act on that model object.
	 */
	@Child("KH")
	public default ActualTimeLevelRQLCapable getActualTimeLevelRestCapable() {
		return SummaRoot.current().getTimeLevelModel().getActualTimeLevel();
	}

	@Child("KF")
	public default PostingType.PostingTypeResource getPostingType() {
		return PostingType.POSTING_TYPE_RESOURCE;
	}

	/**
	 * Source, locale and translation-entry managers come from the translation package and are
	 * exposed under KN, PN and NF. Each is fetched separately from the handler.
	 */
	@Child("KN")
	public default SourceRQLManager getSourceRQLManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getSourceRQLManager();
	}

	/**
	 * Cost-center managers come in two: this one and the group manager under TP. Both are fetched
	 * from the same handler.
	 */
	@Child("KP")
	public default CostCentersRQLManager getCostCentersRestManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getCostCentersRestManager();
	}

	/**
	 * OIDLookupRQLService is used without an import, so by Java's name rules it must be declared
	 * in this interface's own package.
	 */
	@Child("KTP")
	public default OIDLookupRQLService getOIDLookupRQLService() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getOIDLookupRQLService();
	}

	/**
	 * The interview-form service here and the interview-form manager under QN are distinct types
	 * from the same imported package, each with its own Child key.
	 */
	@Child("KUP")
	public default InterviewFormRQLService getInterviewFormRQLService() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getInterviewFormRQLService();
	}

	/**
	 * A constant resource, like the other type getters. The related value-holder split-up type
	 * under PPP is a separate constant.
	 */
	@Child("KPP")
	public default FinancialValueHolderSplitUpType.FinancialValueHolderSplitUpTypeResource getFinancialValueHolderSplitUpType() {
		return FinancialValueHolderSplitUpType.FINANCIAL_VALUE_HOLDER_SPLIT_UP_TYPE_RESOURCE;
	}

	@Child("M")
	public default TransactionCategoryRQLManager getTransactionCategoryRestManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getTransactionCategoryRestManager();
	}

	/**
	 * The handler method is getOldPathRestService, a name that differs from this getter's. Keep
	 * both in mind when renaming; the newer path service sits under TUP.
	 */
	@Child("ME")
	public default OldPathRQLService getOldPathRQLService() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getOldPathRestService();
	}

	/**
	 * Posting-related children are spread over several keys: this service, the posting directories
	 * under QQ, their folders under XQ and the default postings under VU.
	 */
	@Child("HUP")
	public default PostingRQLService getPostingRQLService() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getPostingRQLService();
	}

	@Child("MN")
	public default FormulaRQLManager getFormulaRQLManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getFormulaRQLManager();
	}

	/**
	 * Application, assistant and statement managers exist in three parallel sets, for
	 * consolidation, smart accounting and the generic workspace. Each is fetched separately from
	 * the handler.
	 */
	@Child("MO")
	public default ConsolidationApplicationRQLManager getConsolidationApplicationRQLManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getConsolidationApplicationRQLManager();
	}

	@Child("OOP")
	public default SmartAccountingApplicationRQLManager getSmartAccountingApplicationRQLManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getSmartAccountingApplicationRQLManager();
	}

	@Child("MP")
	public default GroupRQLManager getGroupRestManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getGroupRestManager();
	}

	@Child("MS")
	public default OrganisationFolderRQLManager getOrganisationFoldersManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getOrganisationFoldersManager();
	}

	/**
	 * The getter's spelling differs from the type name DetailedPermissionType; callers must use
	 * the getter name as written.
	 */
	@Child("MUP")
	public default DetailedPermissionType.DetailedPermissionTypeResource getDetailledPermissionType() {
		return DetailedPermissionType.DETAILED_PERMISSION_TYPE_RESOURCE;
	}

	/**
	 * The workspace is looked up by CurrencyConversion2_0_WorkspaceElement but returned as
	 * CurrencyWorkspaceRQLCapable. That workspace class must stay assignable to that type for this
	 * line to compile. Having none of that class throws NoSuchElementException.
	 */
	@Child("MW")
	public default CurrencyWorkspaceRQLCapable getCurrencyWorkspaceRestResource() {
		return SummaRoot.current().getWorkspaceManager().getAllWorkspaces(CurrencyConversion2_0_WorkspaceElement.class).iterator().next();
	}

	@Child("NE")
	public default PeriodType.PeriodTypeResource getPeriodType() {
		return PeriodType.PERIOD_TYPE_RESOURCE;
	}

	@Child("NF")
	public default TranslationEntryRQLManager getTranslationEntryRQLManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getTranslationEntryRQLManager();
	}

	/**
	 * The handler method is the singular getSmartAccountingJournalRQLManager, while this getter
	 * uses the plural Journals.
	 */
	@Child("NPP")
	public default SmartAccountingStatementJournalRQLManager getSmartAccountingJournalsRQLManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getSmartAccountingJournalRQLManager();

	}

	/**
	 * Looked up as TimeLevelWorkspaceElement and returned as TimeLevelWorkspaceRQLElement, so the
	 * first depends on being assignable to the second. An empty result from the workspace manager
	 * makes next throw NoSuchElementException.
	 */
	@Child("NT")
	public default TimeLevelWorkspaceRQLElement getTimeLevelWorkspaceRestElement() {
		return SummaRoot.current().getWorkspaceManager().getAllWorkspaces(TimeLevelWorkspaceElement.class).iterator().next();
	}

	@Child("NX")
	public default OrganisationSubTotalRQLManager getOrganisationSubTotalsRestManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getOrganisationSubTotalsRestManager();
	}

	/**
	 * This folder manager is served by the handler; the accounting-area workspace itself comes
	 * from the workspace lookup under EW.
	 */
	@Child("O")
	public default AccountingAreaWorkspaceFoldersRQLManager getAccountingAreaWorkspaceFoldersRestManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getAccountingAreaWorkspaceFoldersRestManager();
	}

	@Child("OF")
	public default Colour.ColourResource getColour() {
		return Colour.COLOUR_RESOURCE;
	}

	/**
	 * Served by the handler, like the read-value service under WP, which comes from the same
	 * imported package.
	 */
	@Child("ON")
	public default CurrencyAccountValueRQLService getCurrencyAccountValueService() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getCurrencyAccountValueService();
	}

	@Child("OP")
	public default PostingTransactionTypeRQLManager getPostingTransactionTypeRestManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getPostingTransactionTypeRestManager();
	}

	/**
	 * Currency children are split between folder, conversion (SW), transaction currency (V),
	 * display currency (XP) and the currency workspace (MW). Only the workspace comes from the
	 * workspace manager.
	 */
	@Child("OQ")
	public default CurrencyFolderRQLManager getCurrencyFoldersRestManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getCurrencyFoldersRestManager();
	}

	@Child("OTP")
	public default TimeSeriesRQLManager getTimeSeriesRQLManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getTimeSeriesRQLManager();
	}

	/**
	 * The partner workspace is exposed twice: this manager comes from the handler, and the
	 * workspace element under U comes from the workspace manager.
	 */
	@Child("OU")
	public default LegalEntityWorkspaceRQLManager getLegalEntityWorkspaceManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getLegalEntityWorkspaceManager();
	}
	
	/**
	 * RQL service which creates audit trail entries.
	 * 
	 * @return {@link AuditTrailRQLService}
	 */
	@Child("OUP")
	public default AuditTrailRQLService getAuditTrailRQLService() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getAuditTrailRQLService();
	}

	/**
	 * This getter returns the first ConsolidationHierarchyWorkspaceElement, with the same rule on
	 * empty and multiple results as the other workspace lookups.
	 */
	@Child("OW")
	public default ConsolidationHierarchyWorkspaceElement getOrganisationWorkspace() {
		return SummaRoot.current().getWorkspaceManager().getAllWorkspaces(ConsolidationHierarchyWorkspaceElement.class).iterator().next();
	}

	@Child("PF")
	public default PostingTransactionTypeType.PostingTransactionTypeTypeResource getPostingTransactionTypeType() {
		return PostingTransactionTypeType.POSTING_TRANSACTION_TYPE_TYPE_RESOURCE;
	}

	/**
	 * Time-level children are the manager (EH), the actual level (KH), the planning manager (H),
	 * this folder manager and the workspace (NT).
	 */
	@Child("PH")
	public default TimeLevelFolderRQLManager getTimeLevelFolderRestManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getTimeLevelFolderRestManager();
	}

	@Child("PN")
	public default LocaleRQLManager getLocaleRQLManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getLocaleRQLManager();
	}

	/**
	 * A constant resource, separate from the financial variant under KPP.
	 */
	@Child("PPP")
	public default ValueHolderSplitUpType.ValueHolderSplitUpTypeResource getValueHolderSplitUpType() {
		return ValueHolderSplitUpType.VALUE_HOLDER_SPLIT_UP_TYPE_RESOURCE;
	}

	@Child("PU")
	public default GroupFolderRQLManager getGroupFolderRestManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getGroupFolderRestManager();
	}

	@Child("QF")
	public default DefaultConversionType.DefaultConversionTypeResource getDefaultConversionType() {
		return DefaultConversionType.DEFAULT_CONVERSION_TYPE_RESOURCE;
	}

	/**
	 * First ValuationLevelWorkspaceElement from the workspace manager. The valuation-level group
	 * and folder managers under UO and ZH come from the handler instead.
	 */
	@Child("QH")
	public default ValuationLevelWorkspaceElement getValuationLevelWorkspaceElement() {
		return SummaRoot.current().getWorkspaceManager().getAllWorkspaces(ValuationLevelWorkspaceElement.class).iterator().next();
	}

	@Child("QM")
	public default FinancialPositionModelGroupRQLManager getFinancialPositionModelGroupRestManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getFinancialPositionModelGroupRestManager();
	}

	@Child("QN")
	public default InterviewFormRQLManager getInterviewFormManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getInterviewFormManager();
	}

	/**
	 * The satisfaction service comes from the same imported package as the interview-form types,
	 * and is fetched from the handler like them.
	 */
	@Child("PUP")
	public default SatisfactionRQLService getSatisfactionRQLService() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getSatisfactionRQLService();
	}

	@Child("QO")
	public default OrganisationReferenceRQLManager getOrganisationReferencesManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getOrganisationReferencesManager();
	}

	@Child("QP")
	public default ConsolidatedStatementJournalRQLManager getConsolidatedStatementJournalsRestManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getConsolidatedStatementJournalsRestManager();
	}

	/**
	 * The handler method is getSmartAccountingStatementsRQLManager; this getter ends in
	 * RestManager.
	 */
	@Child("KOP")
	public default SmartAccountingStatementRQLManager getSmartAccountingStatementsRestManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getSmartAccountingStatementsRQLManager();
	}

	@Child("QQ")
	public default PostingDirectoriesRQLManager getPostingDirectoriesRestManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getPostingDirectoriesRestManager();
	}

	/**
	 * The handler method getFileNodesRQLManager supplies this child, and its result is typed here
	 * as FileNodes. A change to that method's return type must stay assignable to FileNodes.
	 */
	@Child("QS")
	public default FileNodes getFileNodes() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getFileNodesRQLManager();
	}

	/**
	 * The trade partner hierarchy has trade partners as leafs. See
	 * {@link LegalEntityPartnerFolderRQLManager}.
	 */
	@Child("QW")
	public default LegalEntityPartnerFolderRQLManager getLegalEntityPartnerFolderManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getLegalEntityPartnerFolderManager();
	}

	/**
	 * The consolidation dimension manager sits beside its element manager under EP; both come from
	 * the handler.
	 */
	@Child("S")
	public default ConsolidationDimensionRQLManager getConsolidationDimensionRestManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getConsolidationDimensionRestManager();
	}

	@Child("SE")
	public default DisplayCurrencyType.DisplayCurrencyTypeResource getDisplayCurrencyType() {
		return DisplayCurrencyType.DISPLAY_CURRENCY_TYPE_RESOURCE;
	}

	/**
	 * Number and negative-number formats (ZOP) and the date format (VOP) are constants of types
	 * from the locale package, not of summa model types.
	 */
	@Child("SOP")
	public default NumberFormat.NumberFormatResource getNumberFormat() {
		return NumberFormat.NUMBER_FORMAT_RESOURCE;
	}

	@Child("SP")
	public default ConsolidationAreaRQLManager getConsolidationAreaRestManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getConsolidationAreaRestManager();
	}

	/**
	 * The generic assistant and application managers come from the workspace rql package, unlike
	 * the consolidation and smart-accounting variants.
	 */
	@Child("SUP")
	public default AssistantRQLManager getAssistantRQLManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getAssistantRQLManager();
	}

	@Child("SX")
	public default ExecutableConsolidatedStatementFolderRQLManager getExecutableConsolidatedStatementFolderRestManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getExecutableConsolidatedStatementFolderRestManager();
	}

	/**
	 * The handler getter uses the plural name getCurrencyConversionsRestManager, which matches
	 * this getter.
	 */
	@Child("SW")
	public default CurrencyConversionRQLManager getCurrencyConversionsRestManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getCurrencyConversionsRestManager();
	}

	/**
	 * The accounting-area manager here and the accounting-area workspace under EW are obtained
	 * differently: this one from the handler, the workspace from the workspace manager.
	 */
	@Child("T")
	public default AccountingAreaRQLManager getAccountingAreaRestManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getAccountingAreaRestManager();
	}

	@Child("TF")
	public default TimeSeries.TimeSeriesResource getTimeSeries() {
		return TimeSeries.TIME_SERIES_RESOURCE;
	}

	@Child("TH")
	public default ResidualValueRQLManager getResidualValuesRestManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getResidualValuesRestManager();
	}

	@Child("TN")
	public default SalutationKey.SalutationKeyResource getSalutationKey() {
		return SalutationKey.SALUTATION_KEY_RESOURCE;
	}

	@Child("TO")
	public default OrganisationGroupRQLManager getOrganisationGroupsManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getOrganisationGroupsManager();
	}

	/**
	 * Fetched from the handler on each call, like its sibling under KP.
	 */
	@Child("TP")
	public default CostCenterGroupsRQLManager getCostCenterGroupsRestManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getCostCenterGroupsRestManager();
	}

	/**
	 * The path service under this key and the old path service under ME come from the same package
	 * and are both served by the handler.
	 */
	@Child("TUP")
	public default PathRQLService getPathRQLService() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getPathRQLService();
	}

	/**
	 * Returns the first LegalEntityPartnerWorkspaceElement. With none registered, next throws
	 * NoSuchElementException.
	 */
	@Child("U")
	public default LegalEntityPartnerWorkspaceElement getLegalEntityPartnerWorkspaceElement() {
		return SummaRoot.current().getWorkspaceManager().getAllWorkspaces(LegalEntityPartnerWorkspaceElement.class).iterator().next();
	}

	@Child("UF")
	public default QueryTransactionTypeType.QueryTransactionTypeTypeResource getQueryTransactionTypeType() {
		return QueryTransactionTypeType.QUERY_TRANSACTION_TYPE_TYPE_RESOURCE;
	}

	/**
	 * Returns the first JournalWorkspaceElement, with the same rule on empty input as the other
	 * workspace lookups.
	 */
	@Child("UH")
	public default JournalWorkspaceElement getJournalWorkspaceElement() {
		return SummaRoot.current().getWorkspaceManager().getAllWorkspaces(JournalWorkspaceElement.class).iterator().next();
	}

	@Child("UN")
	public default Permission.PermissionResource getPermission() {
		return Permission.PERMISSION_RESOURCE;
	}

	@Child("UO")
	public default ValuationLevelGroupRQLManager getValuationLevelGroupManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getValuationLevelGroupManager();
	}

	// periodView
	@Child("UTP")
	public default PeriodView.PeriodViewResource getPeriodView() {
		return PeriodView.PERIOD_VIEW_RESOURCE;
	}

	@Child("UU")
	public default TransactionCurrencyType.TransactionCurrencyTypeResource getTransactionCurrencyType() {
		return TransactionCurrencyType.TRANSACTION_CURRENCY_TYPE_RESOURCE;
	}

	/**
	 * Returns the first TransactionTypeWorkspaceElement. The transaction type, category and group
	 * managers under OP, XO, M and W come from the handler.
	 */
	@Child("UW")
	public default TransactionTypeWorkspaceElement getTransactionTypeWorkspaceElement() {
		return SummaRoot.current().getWorkspaceManager().getAllWorkspaces(TransactionTypeWorkspaceElement.class).iterator().next();
	}

	@Child("V")
	public default TransactionCurrencyRQLManager getTransactionCurrencyManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getTransactionCurrencyManager();
	}

	/**
	 * Position, formula (MN), reference position (ZO), total line (XN) and account hierarchy
	 * folder (VP) managers all come from the same handler.
	 */
	@Child("VO")
	public default PositionRQLManager getPositionRestManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getPositionRestManager();
	}

	@Child("VOP")
	public default DateFormat.DateFormatResource getDateFormat() {
		return DateFormat.DATE_FORMAT_RESOURCE;
	}

	@Child("VP")
	public default AccountHierarchyFolderRQLManager getAccountHierarchyFolderRestManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getAccountHierarchyFolderRestManager();
	}

	/**
	 * The getter name puts Rest first, and the handler method has the same name.
	 */
	@Child("VT")
	public default FinancialPositionModelRQLManager getRestFinancialPositionModelManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getRestFinancialPositionModelManager();
	}

	@Child("VU")
	public default DefaultPostingsRQLManager getDefaultPostingsManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getDefaultPostingsManager();
	}

	@Child("VUP")
	public default ApplicationRQLManager getApplicationRQLManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getApplicationRQLManager();
	}

	/**
	 * Consolidation assistant, served from the handler. Its smart-accounting counterpart is under
	 * POP.
	 */
	@Child("VW")
	public default ConsolidationAssistantRQLManager getConsolidationAssistantRQLManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getConsolidationAssistantRQLManager();
	}

	@Child("W")
	public default TransactionGroupRQLManager getTransactionGroupRestManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getTransactionGroupRestManager();
	}

	@Child("WN")
	public default FontSize.FontSizeResource getFontSize() {
		return FontSize.FONT_SIZE_RESOURCE;
	}

	@Child("WUP")
	public default BusinessUnitSubTotalRQLManager getBusinessUnitSubTotalRQLManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getBusinessUnitSubTotalRQLManager();
	}

	@Child("ZOP")
	public default NegativeNumberFormat.NegativeNumberFormatResource getNegativeNumberFormat() {
		return NegativeNumberFormat.NEGATIVE_NUMBER_FORMAT_RESOURCE;
	}

	/**
	 * The connection manager comes from the handler on every call, so no connection state is kept
	 * in this interface.
	 */
	@Child("WOP")
	public default ConnectionRQLManager getConnectionRQLManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getConnectionRQLManager();
	}

	@Child("WP")
	public default ReadValueRQLService getRestReadValueService() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getRestReadValueService();
	}

	/**
	 * The type comes from the sarah workspace package, but like the others it is fetched through
	 * the summa root's handler.
	 */
	@Child("UUP")
	public default DeleteMultiElementRQLService getDeleteMultiElementService() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getDeleteMultiElementService();
	}

	/**
	 * URIPathLookupRQLService has no import, so it is declared in this interface's own package, as
	 * OIDLookupRQLService is.
	 */
	@Child("PTP")
	public default URIPathLookupRQLService getURIPathLookupRQLService() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getURIPathLookupRQLService();
	}

	/**
	 * Unlike the workspace getters that scan the workspace manager, this workspace resource is
	 * served by the handler. So it has no first-of-type lookup and no NoSuchElementException on an
	 * empty result.
	 */
	@Child("WQ")
	public default ConsolidatedStatementWorkspaceRQLCapable getConsolidatedStatementWorkspaceRestResourceManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getConsolidatedStatementWorkspaceRestResourceManager();
	}

	@Child("WU")
	public default ConsolidatedStatementRQLManager getConsolidatedStatementsRestManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getConsolidatedStatementsRestManager();
	}
	
	/**
	 * Served by the handler, as the consolidated-statement workspace resource under WQ is, not
	 * found by a workspace-class lookup.
	 */
	@Child("ZPP")
	public default SmartAccountingStatementWorkspaceRQLCapable getSmartAccountingStatementWorkspaceRQLResourceManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getSmartAccountingStatementWorkspaceRQLResourceManager();
	}

	@Child("X")
	public default DefaultValuationLevelDeltaRQLManager getDefaultValuationLevelDeltaManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getDefaultValuationLevelDeltaManager();
	}
	
	@Child("XF")
	public default ExecutionStatus.ExecutionStatusResource getExecutionStatus() {
		return ExecutionStatus.EXECUTION_STATUS_RESOURCE;
	}

	@Child("XN")
	public default AccountHierarchyTotalLineRQLManager getAccountHierarchyTotalLineRQLManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getAccountHierarchyTotalLineRQLManager();
	}

	/**
	 * Combines the workspace lookup with the wrapping done in getRQLHierarchyElement. It takes the
	 * first UserAndUserGroupsWorkspaceElement and wraps it in a new UserWorkspaceRQLWrapper each
	 * call. No assertion is needed, because the class filter already guarantees the type, but an
	 * empty result still throws NoSuchElementException.
	 */
	@Child("HPP")
	public default UserWorkspaceRQLWrapper getUserWorkspaceElement() {
		return new UserWorkspaceRQLWrapper(
				SummaRoot.current().getWorkspaceManager().getAllWorkspaces(UserAndUserGroupsWorkspaceElement.class).iterator().next());
	}

	@Child("QPP")
	public default SearchRQLService getSearchService() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getSearchService();
	}

	/**
	 * The Override annotation means a supertype already declares this method. This default
	 * replaces the inherited one, so callers through this interface get the summa
	 * RequestedAttributableType constant.
	 */
	@Override
	@Child("XPP")
	public default RequestedAttributableType.RequestedAttributableTypeResource getRequestedAttributeType() {
		return RequestedAttributableType.REQUESTED_ATTRIBUTABLE_TYPE_RESOURCE;
	}

	@Child("XO")
	public default QueryTransactionTypeRQLManager getQueryTransactionTypeManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getQueryTransactionTypeManager();
	}

	@Child("XP")
	public default DisplayCurrencyRQLManager getDisplayCurrencyManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getDisplayCurrencyManager();
	}

	@Child("POP")
	public default SmartAccountingAssistantRQLManager getSmartAccountingAssistantRQLManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getSmartAccountingAssistantRQLManager();
	}
	
	@Child("XQ")
	public default PostingDirectoryFoldersRQLManager getPostingDirectoryFoldersRestManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getPostingDirectoryFoldersRestManager();
	}

	@Child("ZE")
	public default AccountHierarchyType.AccountHierarchyTypeResource getAccountHierarchyType() {
		return AccountHierarchyType.ACCOUNT_HIERARCHY_TYPE_RESOURCE;
	}

	@Child("TOP")
	public default MessageType.MessageTypeResource getMessageType() {
		return MessageType.MESSAGE_TYPE_RESOURCE;
	}

	@Child("UOP")
	public default ConfigurationStatus.ConfigurationStatusResource getConfigurationStatus() {
		return ConfigurationStatus.CONFIGURATION_STATUS_RESOURCE;
	}

	@Child("ZH")
	public default ValuationLevelFolderRQLManager getValuationLevelFolderManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getValuationLevelFolderManager();
	}

	@Child("ZO")
	public default ReferencePositionRQLManager getReferencePositionRestManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getReferencePositionRestManager();
	}

	@Child("ZP")
	public default ConsolidationUnitRQLManager getConsolidationUnitRestManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getConsolidationUnitRestManager();
	}

	/**
	 * The handler method speaks of a planning data level while the returned type is
	 * PlanningTimeLevelRestSynchronizer. Search for both names when tracing it.
	 */
	@Child("ZU")
	public default PlanningTimeLevelRestSynchronizer getPlanningDataLevelRestSynchronizerService() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getPlanningDataLevelRestSynchronizerService();
	}

	@Child("ZX")
	public default ConsolidationUnitSubTotalRQLManager getConsolidationUnitSubTotalRestManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getConsolidationUnitSubTotalRestManager();
	}

	/**
	 * The directory structure folder manager is fetched from the handler like the other managers.
	 */
	@Child("QTP")
	public default DirectoryStructureTaskableFolderRQLManager getDirectoryStructureTaskableFolderRQLManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getDirectoryStructureTaskableFolderRQLManager();
	}

	/**
	 * This getter carries no Child annotation. By the rule in the interface comment it is not
	 * listed as a REST child, though Java code can still call it directly. It returns the
	 * handler's domain ID manager typed for JournalFolderRQLCapable.
	 */
	public default DomainIDManager<JournalFolderRQLCapable> getJournalFolderDomainIDManager() {
		return SummaRoot.current().getRqlManagerAndServiceHandler().getJournalFolderDomainIDManager();
	}

}
