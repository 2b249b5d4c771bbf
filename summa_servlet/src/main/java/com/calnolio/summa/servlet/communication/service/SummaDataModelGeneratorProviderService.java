/*
 * Builds the lookup table the framework uses to create Summa's data-model generators, keyed by an
 * Integer per generator interface. getAccessCreators is the only method, and it keeps no state in
 * the service: each call fills a new HashMap with one put per interface and returns it. Every
 * value is a constructor reference, so no generator object exists until the caller invokes the
 * AccessCreator. Keys come from getGeneratorKey, which this class inherits through
 * DataModelGeneratorProviderService and applies to the shared interface class. Values point at the
 * servlet-side implementation classes.
 */
package com.calnolio.summa.servlet.communication.service;

import com.calnolio.sarah.server.communication.framework.datamodel.ImdbAccessDataModelGenerator;
import com.calnolio.sarah.server.communication.framework.internal.AccessCreator;
import com.calnolio.sarah.server.communication.framework.service.DataModelGeneratorProviderService;
import com.calnolio.sarah.shared.communication.datamodel.WorkspaceAccessFilteredDataModelGenerator;
import com.calnolio.sarah.shared.communication.datamodel.WorkspaceLicenseFilteredDataModelGenerator;
import com.calnolio.sarah.shared.datamodel.app.AppsDataModelGenerator;
import com.calnolio.summa.servlet.communication.imdb.datamodel.AccountDataModelGeneratorImpl;
import com.calnolio.summa.servlet.communication.imdb.datamodel.ActualTimeLevelDataModelGeneratorImpl;
import com.calnolio.summa.servlet.communication.imdb.datamodel.AppsDataModelGeneratorImpl;
import com.calnolio.summa.servlet.communication.imdb.datamodel.BIIntegrationAttributeDataModelGeneratorImpl;
import com.calnolio.summa.servlet.communication.imdb.datamodel.BIIntegrationDataModelGeneratorImpl;
import com.calnolio.summa.servlet.communication.imdb.datamodel.BIIntegrationFilteredDelegatingTreeDataModelGeneratorImpl;
import com.calnolio.summa.servlet.communication.imdb.datamodel.CommentDataModelGeneratorImpl;
import com.calnolio.summa.servlet.communication.imdb.datamodel.CounterBookingDataModelGeneratorImpl;
import com.calnolio.summa.servlet.communication.imdb.datamodel.DataSourceDataModelGeneratorImpl;
import com.calnolio.summa.servlet.communication.imdb.datamodel.DataTransformationDataModelGeneratorImpl;
import com.calnolio.summa.servlet.communication.imdb.datamodel.ETLProcessNodeDataModelGeneratorImpl;
import com.calnolio.summa.servlet.communication.imdb.datamodel.ExternalDrilldownDataModelGeneratorImpl;
import com.calnolio.summa.servlet.communication.imdb.datamodel.FinancialViewConfigDMGImpl;
import com.calnolio.summa.servlet.communication.imdb.datamodel.ImportWarehouseSectionDataModelGeneratorImpl;
import com.calnolio.summa.servlet.communication.imdb.datamodel.JournalDataModelGeneratorImpl;
import com.calnolio.summa.servlet.communication.imdb.datamodel.LegalConsolidationTreeDataModelGeneratorImpl;
import com.calnolio.summa.servlet.communication.imdb.datamodel.OrganisationElementDataModelGeneratorImpl;
import com.calnolio.summa.servlet.communication.imdb.datamodel.OrganisationElementFilteredDelegatingTreeDataModelGeneratorImpl;
import com.calnolio.summa.servlet.communication.imdb.datamodel.SalesTaxDataModelGeneratorImpl;
import com.calnolio.summa.servlet.communication.imdb.datamodel.ScriptSectionDataModelGeneratorImpl;
import com.calnolio.summa.servlet.communication.imdb.datamodel.StatisticsDataModelGeneratorImpl;
import com.calnolio.summa.servlet.communication.imdb.datamodel.SuSaAssignmentTableListDataModelGeneratorImpl;
import com.calnolio.summa.servlet.communication.imdb.datamodel.SuSaImportDataModelGeneratorImpl;
import com.calnolio.summa.servlet.communication.imdb.datamodel.SuSaParserDataModelGeneratorImpl;
import com.calnolio.summa.servlet.communication.imdb.datamodel.TimeLevelDataModelGeneratorImpl;
import com.calnolio.summa.servlet.communication.imdb.datamodel.TimeLevelFilteredDelegatingTreeDataModelGeneratorImpl;
import com.calnolio.summa.servlet.communication.imdb.datamodel.TransactionTypeDataModelGeneratorImpl;
import com.calnolio.summa.servlet.communication.imdb.datamodel.ValuationLevelDataModelGeneratorImpl;
import com.calnolio.summa.servlet.communication.imdb.datamodel.ValuationLevelFilteredDelegatingTreeDataModelGeneratorImpl;
import com.calnolio.summa.servlet.communication.imdb.datamodel.ValuePercentageDataModelGeneratorImpl;
import com.calnolio.summa.servlet.communication.imdb.datamodel.WorkspaceAccessFilteredDataModelGeneratorImpl;
import com.calnolio.summa.servlet.communication.imdb.datamodel.WorkspaceLicenseFilteredDataModelGeneratorImpl;
import com.calnolio.summa.servlet.communication.imdb.datamodel.YearToDateDataModelGeneratorImpl;
import com.calnolio.summa.servlet.communication.imdb.datamodel.audittrail.AuditTrailDataModelGeneratorImpl;
import com.calnolio.summa.servlet.communication.imdb.datamodel.fi.fi_conso2.accountingarea_module.AccountingAreaElementDataModelGeneratorImpl;
import com.calnolio.summa.servlet.communication.imdb.datamodel.fi.fi_conso2.accountingarea_module.AccountingAreaFilteredDelegatingTreeDataModelGeneratorImpl;
import com.calnolio.summa.servlet.communication.imdb.datamodel.fi.fi_conso2.group_module.ConsolidationAreaElementDataModelGeneratorImpl;
import com.calnolio.summa.servlet.communication.imdb.datamodel.fi.fi_conso2.group_module.ConsolidationAreaFilteredDelegatingTreeDataModelGeneratorImpl;
import com.calnolio.summa.servlet.communication.imdb.datamodel.fi.fi_conso2.partner_module.LegalEntityPartnerTreeDataModelGeneratorImpl;
import com.calnolio.summa.servlet.communication.imdb.datamodel.fi.fi_currency2.gui.Currency2TreeDataModelGeneratorImpl;
import com.calnolio.summa.servlet.communication.imdb.datamodel.fi.fi_currency2.gui.Currency2TreeFilteredDelegatingTreeDataModelGeneratorImpl;
import com.calnolio.summa.servlet.communication.imdb.datamodel.fi.ledger.FinancialPositionModelDataModelGeneratorImpl;
import com.calnolio.summa.shared.communication.datamodel.AccountDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.AccountingAreaElementDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.AccountingAreaFilteredDelegatingTreeDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.ActualTimeLevelDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.AuditTrailDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.BIIntegrationAttributeDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.BIIntegrationDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.BIIntegrationFilteredDelegatingTreeDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.CommentDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.ConsolidationAreaElementDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.ConsolidationAreaFilteredDelegatingTreeDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.CounterBookingDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.Currency2TreeDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.Currency2TreeFilteredDelegatingTreeDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.DataSourceDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.DataTransformationDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.ETLProcessNodeDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.ExternalDrilldownDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.FinancialPositionModelDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.FinancialViewConfigDMG;
import com.calnolio.summa.shared.communication.datamodel.ImportWarehouseSectionDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.JournalDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.LegalConsolidationTreeDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.LegalEntityPartnerTreeDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.OrganisationElementDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.OrganisationElementFilteredDelegatingTreeDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.SalesTaxDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.ScriptSectionDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.StatisticsDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.SuSaAssignmentTableListDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.SuSaImportDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.SuSaParserDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.TimeLevelDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.TimeLevelFilteredDelegatingTreeDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.TransactionTypeDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.ValuationLevelDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.ValuationLevelFilteredDelegatingTreeDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.ValuePercentageDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.YearToDateDataModelGenerator;

import java.util.HashMap;
import java.util.Map;

import org.jetbrains.annotations.NotNull;

/**
 * Service implementation of {@link DataModelGeneratorProviderService} providing Summa's DataModelGenerators.
 */
public class SummaDataModelGeneratorProviderService implements DataModelGeneratorProviderService {

    /**
     * The map holds 42 entries when every key is distinct. It holds one fewer for each key that
     * getGeneratorKey maps to an Integer already used, because HashMap.put replaces the earlier
     * factory and keeps only the later one. The result is never null, as the annotation declares.
     * Since the map is rebuilt on each call, changes a caller makes to it are not seen by later
     * calls.
     */
    @NotNull
    public Map<Integer, AccessCreator<ImdbAccessDataModelGenerator>> getAccessCreators() {
        // A HashMap keeps no insertion order, so the grouping and blank lines below only aid
        // reading. Reordering the puts changes nothing unless two keys collide, in which case the
        // last put wins.
        Map<Integer, AccessCreator<ImdbAccessDataModelGenerator>> providers = new HashMap<>();
        // The two workspace entries key interfaces from the shared sarah communication package
        // rather than Summa's own datamodel package. Each is still paired with a Summa-side
        // implementation.
        providers.put(getGeneratorKey(WorkspaceLicenseFilteredDataModelGenerator.class), WorkspaceLicenseFilteredDataModelGeneratorImpl::new);
        // Both workspace entries are keyed by their interface class, not by the Impl class, so a
        // lookup must use the key derived from the interface type.
        providers.put(getGeneratorKey(WorkspaceAccessFilteredDataModelGenerator.class), WorkspaceAccessFilteredDataModelGeneratorImpl::new);

        // The apps interface also comes from a shared sarah package, while its factory is Summa's
        // own implementation. Removing this line leaves the framework with no Summa factory for
        // that key.
        providers.put(getGeneratorKey(AppsDataModelGenerator.class), AppsDataModelGeneratorImpl::new);

        // From here to the blank line, each key is a Summa shared datamodel interface and each
        // value the implementation with the same name plus an Impl suffix, some in nested fi
        // subpackages. That naming is the only visible link between the two. The compiler checks
        // only that each constructor fits AccessCreator's functional method, not that the
        // implementation belongs to the keyed interface.
        providers.put(getGeneratorKey(OrganisationElementDataModelGenerator.class), OrganisationElementDataModelGeneratorImpl::new);
        // The implementation lives in the fi_conso2 accountingarea_module subpackage, while the
        // key still comes from the shared datamodel package. The split matters only to the
        // imports.
        providers.put(getGeneratorKey(AccountingAreaElementDataModelGenerator.class), AccountingAreaElementDataModelGeneratorImpl::new);
        providers.put(getGeneratorKey(ConsolidationAreaElementDataModelGenerator.class), ConsolidationAreaElementDataModelGeneratorImpl::new);
        // TimeLevel and ActualTimeLevel get separate keys, so the framework can create either one
        // on its own. If getGeneratorKey ever gave both the same Integer, only the ActualTimeLevel
        // factory would remain.
        providers.put(getGeneratorKey(TimeLevelDataModelGenerator.class), TimeLevelDataModelGeneratorImpl::new);
        providers.put(getGeneratorKey(ActualTimeLevelDataModelGenerator.class), ActualTimeLevelDataModelGeneratorImpl::new);
        providers.put(getGeneratorKey(ValuationLevelDataModelGenerator.class), ValuationLevelDataModelGeneratorImpl::new);
        providers.put(getGeneratorKey(BIIntegrationDataModelGenerator.class), BIIntegrationDataModelGeneratorImpl::new);
        providers.put(getGeneratorKey(TransactionTypeDataModelGenerator.class), TransactionTypeDataModelGeneratorImpl::new);
        providers.put(getGeneratorKey(YearToDateDataModelGenerator.class), YearToDateDataModelGeneratorImpl::new);
        providers.put(getGeneratorKey(LegalConsolidationTreeDataModelGenerator.class), LegalConsolidationTreeDataModelGeneratorImpl::new);
        // The legal entity partner tree's implementation sits in the fi_conso2 partner_module
        // subpackage, apart from the legal consolidation tree registered just above.
        providers.put(getGeneratorKey(LegalEntityPartnerTreeDataModelGenerator.class), LegalEntityPartnerTreeDataModelGeneratorImpl::new);
        // This interface uses the short DMG suffix instead of DataModelGenerator but is keyed the
        // same way. A search by the longer suffix will miss it.
        providers.put(getGeneratorKey(FinancialViewConfigDMG.class), FinancialViewConfigDMGImpl::new);
        providers.put(getGeneratorKey(BIIntegrationAttributeDataModelGenerator.class), BIIntegrationAttributeDataModelGeneratorImpl::new);
        // The audit trail implementation comes from its own audittrail subpackage.
        providers.put(getGeneratorKey(AuditTrailDataModelGenerator.class), AuditTrailDataModelGeneratorImpl::new);
        providers.put(getGeneratorKey(SalesTaxDataModelGenerator.class), SalesTaxDataModelGeneratorImpl::new);
        providers.put(getGeneratorKey(ScriptSectionDataModelGenerator.class), ScriptSectionDataModelGeneratorImpl::new);
        providers.put(getGeneratorKey(ImportWarehouseSectionDataModelGenerator.class), ImportWarehouseSectionDataModelGeneratorImpl::new);
        providers.put(getGeneratorKey(DataTransformationDataModelGenerator.class), DataTransformationDataModelGeneratorImpl::new);
        // The Currency2 tree implementation comes from the fi_currency2 gui subpackage. Its
        // filtered tree counterpart is registered in the last block.
        providers.put(getGeneratorKey(Currency2TreeDataModelGenerator.class), Currency2TreeDataModelGeneratorImpl::new);
        // Three SuSa generators (parser, assignment table list, import) are spread across this
        // block. Their positions have no effect on lookups.
        providers.put(getGeneratorKey(SuSaParserDataModelGenerator.class), SuSaParserDataModelGeneratorImpl::new);
        providers.put(getGeneratorKey(ExternalDrilldownDataModelGenerator.class), ExternalDrilldownDataModelGeneratorImpl::new);
        providers.put(getGeneratorKey(SuSaAssignmentTableListDataModelGenerator.class), SuSaAssignmentTableListDataModelGeneratorImpl::new);
        providers.put(getGeneratorKey(DataSourceDataModelGenerator.class), DataSourceDataModelGeneratorImpl::new);
        providers.put(getGeneratorKey(StatisticsDataModelGenerator.class), StatisticsDataModelGeneratorImpl::new);
        providers.put(getGeneratorKey(ValuePercentageDataModelGenerator.class), ValuePercentageDataModelGeneratorImpl::new);
        providers.put(getGeneratorKey(CommentDataModelGenerator.class), CommentDataModelGeneratorImpl::new);
        // The financial position model implementation comes from the fi ledger subpackage.
        providers.put(getGeneratorKey(FinancialPositionModelDataModelGenerator.class), FinancialPositionModelDataModelGeneratorImpl::new);
        providers.put(getGeneratorKey(JournalDataModelGenerator.class), JournalDataModelGeneratorImpl::new);
        providers.put(getGeneratorKey(AccountDataModelGenerator.class), AccountDataModelGeneratorImpl::new);
        providers.put(getGeneratorKey(SuSaImportDataModelGenerator.class), SuSaImportDataModelGeneratorImpl::new);
        providers.put(getGeneratorKey(ETLProcessNodeDataModelGenerator.class), ETLProcessNodeDataModelGeneratorImpl::new);
        // This is the last entry of the element-level block. A new generator of this kind needs
        // one more put of the same form, plus imports for both its interface and its
        // implementation.
        providers.put(getGeneratorKey(CounterBookingDataModelGenerator.class), CounterBookingDataModelGeneratorImpl::new);

        // Each of the seven FilteredDelegatingTree keys below shares a name stem with a generator
        // registered above: AccountingArea, BIIntegration, ConsolidationArea, Currency2Tree,
        // OrganisationElement, TimeLevel and ValuationLevel. Each still gets its own key and
        // factory, so the map lists the filtered tree and the base generator as separate entries.
        providers.put(getGeneratorKey(AccountingAreaFilteredDelegatingTreeDataModelGenerator.class), AccountingAreaFilteredDelegatingTreeDataModelGeneratorImpl::new);
        providers.put(getGeneratorKey(BIIntegrationFilteredDelegatingTreeDataModelGenerator.class), BIIntegrationFilteredDelegatingTreeDataModelGeneratorImpl::new);
        providers.put(getGeneratorKey(ConsolidationAreaFilteredDelegatingTreeDataModelGenerator.class), ConsolidationAreaFilteredDelegatingTreeDataModelGeneratorImpl::new);
        providers.put(getGeneratorKey(Currency2TreeFilteredDelegatingTreeDataModelGenerator.class), Currency2TreeFilteredDelegatingTreeDataModelGeneratorImpl::new);
        providers.put(getGeneratorKey(OrganisationElementFilteredDelegatingTreeDataModelGenerator.class), OrganisationElementFilteredDelegatingTreeDataModelGeneratorImpl::new);
        providers.put(getGeneratorKey(TimeLevelFilteredDelegatingTreeDataModelGenerator.class), TimeLevelFilteredDelegatingTreeDataModelGeneratorImpl::new);
        providers.put(getGeneratorKey(ValuationLevelFilteredDelegatingTreeDataModelGenerator.class), ValuationLevelFilteredDelegatingTreeDataModelGeneratorImpl::new);

        // The HashMap goes back without wrapping, so the caller receives a mutable map.
        return providers;
    }
}
