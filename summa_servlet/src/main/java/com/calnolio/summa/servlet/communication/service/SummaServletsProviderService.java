/*
 * Binds each servlet interface this application serves to a way of creating its server-side
 * implementation. The single method builds a fresh map on every call. Each key is the integer that
 * getServletKey derives from an interface class, and each value is a constructor reference for the
 * matching implementation. A caller can look up a key and invoke its creator, and every invocation
 * runs that constructor again, yielding a new servlet object. Keys come from interfaces in both
 * the com.calnolio.sarah.shared and com.calnolio.summa.shared packages, so some interfaces
 * declared outside this module are bound to implementations here. No state is kept between calls.
 */
package com.calnolio.summa.servlet.communication.service;

import com.calnolio.sarah.server.communication.framework.internal.AccessCreator;
import com.calnolio.sarah.server.communication.framework.service.ServletsProviderService;
import com.calnolio.sarah.server.communication.framework.servlet.ServerServlet;
import com.calnolio.sarah.servlet.communication.imdb.servlet.DefaultIdentifiableServletImpl;
import com.calnolio.sarah.shared.communication.servlet.imdb.AppsServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.DefaultIdentifiableServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.FolderServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.SarahAttributeModelServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.WorkspacePanelPermissionServlet;
import com.calnolio.summa.servlet.communication.imdb.datamodel.LegalEntityPartnerServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.apps.AppsServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.assistant.ScriptProgramNodeServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.biintegration.BIIntegrationManagerServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.changeevent.SummaChangeEventPanelServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.edgar.EdgarGetValuesServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.edgar.EdgarLegacyPlainServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.edgar.EdgarSubmitBookingsServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.etl.fsa.ETLProcessPanelServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.etl.fsa.FileBasedETLProcessServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.fi.fi_conso2.organisationelement_module.businesslogic.OrganisationElementManagerServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.fi.fi_conso2.organisationelement_module.businesslogic.OrganisationElementRepairServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.misc.AccountServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.misc.AttributeModelServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.misc.BusinessEventWizardServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.misc.ConnectionNodeServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.misc.CreditLineInterestCalcServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.misc.CurrencyModelServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.misc.DOMNodeServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.misc.DevelopActionsServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.misc.ExcelReportServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.misc.FinancialPositionPopupServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.misc.FinancialPositionServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.misc.FinancialStatementServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.misc.FinancialViewServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.misc.FinancialWarehouseServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.misc.FolderServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.misc.HistoricalRateBEWizardServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.misc.JournalServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.misc.LegalConsolidationServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.misc.ModelFileAnalyzerServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.misc.PositionServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.misc.PostingServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.misc.PublishingServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.misc.ReferencePositionServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.misc.ReportGeneratorServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.misc.SalesTaxServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.misc.ScriptNodeServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.misc.SplitUpServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.misc.StateServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.misc.StatisticStateServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.misc.StyleSheetServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.misc.SummaDatabaseParserServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.misc.TimeLevelServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.misc.ValuesServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.misc.WorkspacePanelPermissionServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.misc.comment.CommentServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.panelservlet.AccountFrameworkServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.panelservlet.AssignmentTablePanelServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.panelservlet.AuditTrailPanelServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.panelservlet.BalanceLeadOverPanelServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.panelservlet.BusinessEventPanelServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.panelservlet.CalculatedPositionPanelServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.panelservlet.CounterBookingPanelServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.panelservlet.PropertiesPanelServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.panelservlet.SuSaImportPanelServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.panelservlet.TimeLevelPanelServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.panelservlet.TransactionTypeServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.panelservlet.ValuationLevelPanelServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.panelservlet.YearToDatePanelServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.panelservlet.fi.fi_conso2.accountingarea_module.AccountingAreaServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.panelservlet.fi.fi_conso2.base_module.ConsolidatableElementServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.panelservlet.fi.fi_conso2.group_module.GroupServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.panelservlet.fi.fi_currency2.gui.Currency2PanelServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.panelservlet.ledger.LedgerPanelServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.rql.RQLServletImpl;
import com.calnolio.summa.servlet.communication.imdb.servlet.workspace.FinancialPositionModelServletImpl;
import com.calnolio.summa.servlet.communication.plain.FinancialWarehouseLockingPlainServletImpl;
import com.calnolio.summa.servlet.communication.plain.JDBCCloudBridgeServletImpl;
import com.calnolio.summa.servlet.communication.plain.RQLCompileServletImpl;
import com.calnolio.summa.servlet.communication.plain.TimeLevelSyncServletImpl;
import com.calnolio.summa.shared.communication.servlet.imdb.AccountFrameworkServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.AccountServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.AccountingAreaServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.AssignmentTablePanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.AttributeModelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.AuditTrailPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.BIIntegrationManagerServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.BalanceLeadOverPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.BusinessEventPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.BusinessEventWizardServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.CalculatedPositionPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.CommentServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.ConnectionNodeServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.ConsolidatableElementServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.CounterBookingPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.CreditLineInterestCalcServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.Currency2PanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.CurrencyModelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.DOMNodeServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.DevelopActionsServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.ETLProcessPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.EdgarGetValuesServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.ExcelReportServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.FileBasedETLProcessServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.FinancialPositionModelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.FinancialPositionPopupServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.FinancialPositionServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.FinancialStatementServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.FinancialViewServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.FinancialWarehouseServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.GroupServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.HistoricalRateBEWizardServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.JournalServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.LedgerPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.LegalConsolidationServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.LegalEntityPartnerServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.ModelFileAnalyzerServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.OrganisationElementManagerServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.OrganisationElementRepairServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.PositionServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.PostingServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.PropertiesPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.PublishingServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.RQLServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.ReferencePositionServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.ReportGeneratorServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.SalesTaxServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.ScriptNodeServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.ScriptProgramNodeServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.SplitUpServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.StateServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.StatisticStateServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.StyleSheetServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.SuSaImportPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.SummaChangeEventPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.SummaDatabaseParserServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.TimeLevelPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.TimeLevelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.TransactionTypeServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.ValuationLevelPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.ValuesServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.YearToDatePanelServlet;
import com.calnolio.summa.shared.communication.servlet.plain.EdgarLegacyPlainServlet;
import com.calnolio.summa.shared.communication.servlet.plain.EdgarSubmitBookingsServlet;
import com.calnolio.summa.shared.communication.servlet.plain.FinancialWarehouseLockingPlainServlet;
import com.calnolio.summa.shared.communication.servlet.plain.RQLCompileServlet;
import com.calnolio.summa.shared.communication.servlet.plain.TimeLevelSyncServlet;
import com.calnolio.summa.shared.communication.servlet.plain.cloud.JDBCCloudBridgeServlet;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * The class has no fields, so any instance returns equal content and getAccessCreators can be
 * called any number of times. getServletKey is not declared here and no static import supplies it,
 * so it comes from ServletsProviderService or one of its supertypes. That inherited method alone
 * decides how an interface class becomes an integer key.
 */
public class SummaServletsProviderService implements ServletsProviderService {
    /**
     * The non-null promise holds because the method always ends by returning the map it created at
     * its start and never reassigns it. The map is never empty either, since every put below runs
     * unconditionally before the return.
     */
    @NotNull
    @Override
    public Map<Integer, AccessCreator<ServerServlet>> getAccessCreators() {
        // A new HashMap is made per call rather than kept in a shared field, so a caller that adds
        // or removes entries cannot change what a later call returns. The price is rebuilding
        // seventy-four put calls each time. HashMap keeps no insertion order, so the order of the
        // lines below has no effect on lookups. It matters only when two puts produce an equal
        // key, in which case the later value replaces the earlier one.
        Map<Integer, AccessCreator<ServerServlet>> CREATOR_MAP = new HashMap<>();

        // Each ::new reference compiles only if the implementation has a constructor matching
        // AccessCreator's functional method and yields something assignable to ServerServlet. A
        // class that is not a ServerServlet is therefore rejected by the compiler. Nothing here
        // checks that the implementation fits the particular interface used as the key, so that
        // pairing rests on each line being written correctly.
        CREATOR_MAP.put(getServletKey(AttributeModelServlet.class), AttributeModelServletImpl::new);
        // The key is the interface from the sarah shared package, while the implementation is this
        // module's class from the summa misc package. Lookups for that shared interface through
        // this provider therefore create the summa implementation.
        CREATOR_MAP.put(getServletKey(WorkspacePanelPermissionServlet.class), WorkspacePanelPermissionServletImpl::new);
        CREATOR_MAP.put(getServletKey(ScriptProgramNodeServlet.class), ScriptProgramNodeServletImpl::new);
        CREATOR_MAP.put(getServletKey(JournalServlet.class), JournalServletImpl::new);
        CREATOR_MAP.put(getServletKey(SummaChangeEventPanelServlet.class), SummaChangeEventPanelServletImpl::new);
        CREATOR_MAP.put(getServletKey(ExcelReportServlet.class), ExcelReportServletImpl::new);
        CREATOR_MAP.put(getServletKey(ScriptNodeServlet.class), ScriptNodeServletImpl::new);
        CREATOR_MAP.put(getServletKey(DOMNodeServlet.class), DOMNodeServletImpl::new);
        CREATOR_MAP.put(getServletKey(FinancialStatementServlet.class), FinancialStatementServletImpl::new);
        CREATOR_MAP.put(getServletKey(StyleSheetServlet.class), StyleSheetServletImpl::new);
        // As with the permission servlet above, the key is the sarah shared AppsServlet interface
        // and the value is the summa apps implementation. The shared interface is served by a
        // class from this module.
        CREATOR_MAP.put(getServletKey(AppsServlet.class), AppsServletImpl::new);
        CREATOR_MAP.put(getServletKey(BusinessEventPanelServlet.class), BusinessEventPanelServletImpl::new);
        CREATOR_MAP.put(getServletKey(SuSaImportPanelServlet.class), SuSaImportPanelServletImpl::new);
        CREATOR_MAP.put(getServletKey(AssignmentTablePanelServlet.class), AssignmentTablePanelServletImpl::new);
        CREATOR_MAP.put(getServletKey(PropertiesPanelServlet.class), PropertiesPanelServletImpl::new);
        CREATOR_MAP.put(getServletKey(Currency2PanelServlet.class), Currency2PanelServletImpl::new);
        CREATOR_MAP.put(getServletKey(ValuationLevelPanelServlet.class), ValuationLevelPanelServletImpl::new);
        CREATOR_MAP.put(getServletKey(TimeLevelPanelServlet.class), TimeLevelPanelServletImpl::new);
        CREATOR_MAP.put(getServletKey(YearToDatePanelServlet.class), YearToDatePanelServletImpl::new);
        CREATOR_MAP.put(getServletKey(BalanceLeadOverPanelServlet.class), BalanceLeadOverPanelServletImpl::new);
        CREATOR_MAP.put(getServletKey(LedgerPanelServlet.class), LedgerPanelServletImpl::new);
        CREATOR_MAP.put(getServletKey(AuditTrailPanelServlet.class), AuditTrailPanelServletImpl::new);
        CREATOR_MAP.put(getServletKey(CounterBookingPanelServlet.class), CounterBookingPanelServletImpl::new);
        CREATOR_MAP.put(getServletKey(AccountFrameworkServlet.class), AccountFrameworkServletImpl::new);
        CREATOR_MAP.put(getServletKey(TransactionTypeServlet.class), TransactionTypeServletImpl::new);
        CREATOR_MAP.put(getServletKey(CalculatedPositionPanelServlet.class), CalculatedPositionPanelServletImpl::new);
        CREATOR_MAP.put(getServletKey(FinancialPositionModelServlet.class), FinancialPositionModelServletImpl::new);
        CREATOR_MAP.put(getServletKey(PositionServlet.class), PositionServletImpl::new);
        CREATOR_MAP.put(getServletKey(FinancialPositionServlet.class), FinancialPositionServletImpl::new);
        CREATOR_MAP.put(getServletKey(ETLProcessPanelServlet.class), ETLProcessPanelServletImpl::new);
        CREATOR_MAP.put(getServletKey(FileBasedETLProcessServlet.class), FileBasedETLProcessServletImpl::new);
        // Interfaces from the plain package use the same map and the same getServletKey scheme as
        // the imdb ones. The locking, time-level-sync, cloud-bridge, Edgar legacy and
        // submit-bookings, and RQL compile entries all fall in this group. Their keys must stay
        // distinct from every imdb key, or one put silently replaces the other's creator.
        CREATOR_MAP.put(getServletKey(FinancialWarehouseLockingPlainServlet.class), FinancialWarehouseLockingPlainServletImpl::new);
        CREATOR_MAP.put(getServletKey(FinancialWarehouseServlet.class), FinancialWarehouseServletImpl::new);
        CREATOR_MAP.put(getServletKey(BIIntegrationManagerServlet.class), BIIntegrationManagerServletImpl::new);
        CREATOR_MAP.put(getServletKey(SalesTaxServlet.class), SalesTaxServletImpl::new);
        CREATOR_MAP.put(getServletKey(AccountingAreaServlet.class), AccountingAreaServletImpl::new);
        // The manager and repair servlets for organisation elements are two separate interfaces
        // with separate implementations. Each needs its own entry, here and further below, for its
        // key to resolve.
        CREATOR_MAP.put(getServletKey(OrganisationElementManagerServlet.class), OrganisationElementManagerServletImpl::new);
        CREATOR_MAP.put(getServletKey(GroupServlet.class), GroupServletImpl::new);
        CREATOR_MAP.put(getServletKey(ConsolidatableElementServlet.class), ConsolidatableElementServletImpl::new);
        CREATOR_MAP.put(getServletKey(CreditLineInterestCalcServlet.class), CreditLineInterestCalcServletImpl::new);
        CREATOR_MAP.put(getServletKey(FinancialPositionPopupServlet.class), FinancialPositionPopupServletImpl::new);
        CREATOR_MAP.put(getServletKey(ValuesServlet.class), ValuesServletImpl::new);
        CREATOR_MAP.put(getServletKey(PostingServlet.class), PostingServletImpl::new);
        // The implementation comes from a datamodel package rather than the servlet packages the
        // other implementations use. The map does not care where a class lives, only that its
        // constructor fits AccessCreator.
        CREATOR_MAP.put(getServletKey(LegalEntityPartnerServlet.class), LegalEntityPartnerServletImpl::new);
        CREATOR_MAP.put(getServletKey(SplitUpServlet.class), SplitUpServletImpl::new);
        CREATOR_MAP.put(getServletKey(CommentServlet.class), CommentServletImpl::new);
        CREATOR_MAP.put(getServletKey(ReportGeneratorServlet.class), ReportGeneratorServletImpl::new);
        CREATOR_MAP.put(getServletKey(BusinessEventWizardServlet.class), BusinessEventWizardServletImpl::new);
        CREATOR_MAP.put(getServletKey(StateServlet.class), StateServletImpl::new);
        CREATOR_MAP.put(getServletKey(LegalConsolidationServlet.class), LegalConsolidationServletImpl::new);
        CREATOR_MAP.put(getServletKey(TimeLevelServlet.class), TimeLevelServletImpl::new);
        CREATOR_MAP.put(getServletKey(TimeLevelSyncServlet.class), TimeLevelSyncServletImpl::new);
        CREATOR_MAP.put(getServletKey(SummaDatabaseParserServlet.class), SummaDatabaseParserServletImpl::new);
        CREATOR_MAP.put(getServletKey(CurrencyModelServlet.class), CurrencyModelServletImpl::new);
        CREATOR_MAP.put(getServletKey(HistoricalRateBEWizardServlet.class), HistoricalRateBEWizardServletImpl::new);
        CREATOR_MAP.put(getServletKey(DevelopActionsServlet.class), DevelopActionsServletImpl::new);
        CREATOR_MAP.put(getServletKey(PublishingServlet.class), PublishingServletImpl::new);
        // RQLServlet here and RQLCompileServlet at the end are different interfaces, imdb and
        // plain, each with its own implementation. They occupy separate entries only because
        // getServletKey gives the two classes different integers.
        CREATOR_MAP.put(getServletKey(RQLServlet.class), RQLServletImpl::new);
        CREATOR_MAP.put(getServletKey(ConnectionNodeServlet.class), ConnectionNodeServletImpl::new);
        // AttributeModelServlet was already put at the top with the same key and the same
        // constructor. HashMap replaces the earlier value with an equal one, so the map ends up
        // with a single entry for it. If the two lines ever named different implementations, this
        // later line would decide which one is created.
        CREATOR_MAP.put(getServletKey(AttributeModelServlet.class), AttributeModelServletImpl::new);
        // The sarah-level attribute model interface reuses the summa AttributeModelServletImpl
        // constructor, so two different keys create objects of one class. The two remain separate
        // entries only while getServletKey maps the two interface classes to different integers.
        // If they collided, the later put would win, though both values here are the same
        // constructor.
        CREATOR_MAP.put(getServletKey(SarahAttributeModelServlet.class), AttributeModelServletImpl::new);
        CREATOR_MAP.put(getServletKey(FinancialViewServlet.class), FinancialViewServletImpl::new);
        CREATOR_MAP.put(getServletKey(ReferencePositionServlet.class), ReferencePositionServletImpl::new);
        // DefaultIdentifiableServletImpl is the only implementation imported from the sarah
        // servlet package rather than from this module. Without this line, this provider's map
        // would hold no creator for the shared identifiable servlet key.
        CREATOR_MAP.put(getServletKey(DefaultIdentifiableServlet.class), DefaultIdentifiableServletImpl::new);
        CREATOR_MAP.put(getServletKey(AccountServlet.class), AccountServletImpl::new);
        // FolderServlet is another sarah shared interface mapped to the summa misc implementation.
        // Requests resolved through this map receive this module's folder servlet.
        CREATOR_MAP.put(getServletKey(FolderServlet.class), FolderServletImpl::new);
        // The interface sits in a cloud subpackage of plain, but it is registered like every other
        // entry. Only the integer from getServletKey places it in the map.
        CREATOR_MAP.put(getServletKey(JDBCCloudBridgeServlet.class), JDBCCloudBridgeServletImpl::new);
        CREATOR_MAP.put(getServletKey(StatisticStateServlet.class), StatisticStateServletImpl::new);
        // These three Edgar entries mix interface packages: the legacy and submit-bookings
        // interfaces are in plain, while get-values is in imdb. All three implementations live
        // under imdb.servlet.edgar, so the interface package says nothing about where the
        // implementation sits.
        CREATOR_MAP.put(getServletKey(EdgarLegacyPlainServlet.class), EdgarLegacyPlainServletImpl::new);
        CREATOR_MAP.put(getServletKey(EdgarGetValuesServlet.class), EdgarGetValuesServletImpl::new);
        CREATOR_MAP.put(getServletKey(EdgarSubmitBookingsServlet.class), EdgarSubmitBookingsServletImpl::new);
        // Repair has its own key and implementation, separate from the organisation element
        // manager registered earlier. Removing either line leaves the other working.
        CREATOR_MAP.put(getServletKey(OrganisationElementRepairServlet.class), OrganisationElementRepairServletImpl::new);
        CREATOR_MAP.put(getServletKey(ModelFileAnalyzerServlet.class), ModelFileAnalyzerServletImpl::new);
        // A servlet interface with no put line here cannot be created through this provider.
        // Adding a servlet therefore means adding one entry with its interface class and its
        // implementation's constructor.
        CREATOR_MAP.put(getServletKey(RQLCompileServlet.class), RQLCompileServletImpl::new);



        // The map itself is returned, not a copy or an unmodifiable view. Because it was built
        // only for this call, the caller owns a mutable map that no other call shares.
        return CREATOR_MAP;
    }
}
