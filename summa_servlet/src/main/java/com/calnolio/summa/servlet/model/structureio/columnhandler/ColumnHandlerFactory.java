/*
 * Resolves the column handlers and element handlers that a structure import or export uses. Two
 * static registries are built once, when the class loads. The first maps structure-definition keys
 * and column names to creators: the built-in entries are filled in first, then those from
 * ColumnHandlerProviderService implementations. The second collects creators from
 * ReadStructureElementHandlerProviderService implementations. A column handler list starts with
 * the identify and structure handlers, followed by one handler per distinct class that the columns
 * map to. An element handler is found by key, or else by a financial position model's mnemonic.
 */
package com.calnolio.summa.servlet.model.structureio.columnhandler;

import com.calnolio.base.collection.map.WMap;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.servlet.model.structureio.columnhandler.ColumnHandlerProviderService.ColumnHandlerCreator;
import com.calnolio.summa.servlet.model.structureio.columnhandler.ColumnHandlerProviderService.ElementHandlerCreator;
import com.calnolio.summa.servlet.model.structureio.columnhandler.ColumnHandlerProviderService.LegacyElementHandlerCreator;
import com.calnolio.summa.servlet.web.action.LNActionException;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.function.Supplier;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_lang.ServiceProvider;
import ln.base_util.StringUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Central point to get all available handlers
 */
public final class ColumnHandlerFactory {

    /**
     * Static initialisers run in declaration order, so this registry, with its service loading, is
     * built before readStructureRegistry.
     */
    private static final HandlerCreatorRegistry creatorRegistry = new HandlerCreatorRegistry();

    private static final ReadStructureHandlerRegistry readStructureRegistry = new ReadStructureHandlerRegistry();

    /**
     * Factory method which returns a column handler list based on the available columns.
     *
     * @param columns the column list
     * @return the column handler list
     */
    public static List<AbstractColumnHandler<ElementHandler<?>>> getStructureColumnHandlerList(List<String> columns) throws LNActionException {
        // Keyed by handler class so that each handler class appears once; the LinkedHashMap keeps
        // insertion order, so the two fixed handlers always come first in the returned list.
        LinkedHashMap<Class, AbstractColumnHandler<ElementHandler<?>>> handlers = new LinkedHashMap<>();
        handlers.put(IdentifyElementColumnHandler.class, new IdentifyElementColumnHandler(columns));
        handlers.put(StructureColumnHandler.class, new StructureColumnHandler(columns));
        // With only the built-in registrations, columns ["Name", "IconID", "SourceName"] yield
        // Identify, Structure, one AttributeColumnHandler and one ImportMappingTableColumnHandler,
        // in that order.
        for (String column : columns) {
            addColumnHandler(column, columns, handlers);
        }
        return new ArrayList<>(handlers.values());
    }

    /**
     * Get the element handler for the input.
     *
     * @param sourceStructureDefinition The source structure definition
     * @return the element handler
     * @throws LNActionException Error during get the handler
     */
    public static ElementHandler<? extends Identifiable> getElementHandlerForInput(String sourceStructureDefinition) throws LNActionException {
        // Input uses the same lookup as output, with no additional request information.
        return getElementHandlerForOutput(sourceStructureDefinition, AdditionalRequestInfo.NO_ADDITIONAL_INFO);
    }

    /**
     * Get the element handler for the given additional column information.
     *
     * @param sourceStructureDefinition Input structure definition
     * @return the element handler
     * @throws LNActionException Error during get the handler
     */
    public static ElementHandler<? extends Identifiable> getElementHandlerForOutput(String sourceStructureDefinition, AdditionalRequestInfo additionalRequestInfo) throws LNActionException {
        // A registered creator for the exact key takes precedence; only if none exists are the
        // financial position model mnemonics searched.
        return creatorRegistry.createElementHandler(sourceStructureDefinition, additionalRequestInfo);
    }

    private ColumnHandlerFactory() {
        throw new AssertionError("snh");
    }


    /**
     * Creates one handler per financial position model, then the fixed built-in handlers, then the
     * provider-supplied ones. When readStructureOnly is true, the ledger and group handlers are
     * left out, and provider creators are kept only if includeToAll returns true.
     */
    static List<ElementHandler<? extends Identifiable>> createElementHandlers(AdditionalRequestInfo additionalRequestInfo, boolean readStructureOnly) {
        List<ElementHandler<? extends Identifiable>> elementHandlers = new ArrayList<>();

        // The workspaces are queried on every call, so the result reflects the models present at
        // that moment.
        List<FinancialPositionModel> models = SummaRoot.current().getWorkspaceManager().getAllWorkspaces(FinancialPositionModel.class);
        for (FinancialPositionModel model : models) {
            elementHandlers.add(new FinancialPositionModelElementHandler(model, additionalRequestInfo));
        }
        // Model handlers receive the whole request info, while every other handler below gets only
        // the set of additional output columns.
        Set<String> additionalColumnsForOutput = additionalRequestInfo.getAdditionalColumnsForOutput();
        elementHandlers.add(new AccountingAreaElementHandler(additionalColumnsForOutput));
        elementHandlers.add(new ConsolidationHierarchyElementHandler(additionalColumnsForOutput));
        elementHandlers.add(new ImportMappingTableElementHandler(additionalColumnsForOutput));
        elementHandlers.add(new ExchangeRateTableElementHandler(additionalColumnsForOutput));
        elementHandlers.add(new PartnerElementHandler(additionalColumnsForOutput));
        elementHandlers.add(new TimeLevelElementHandler(additionalColumnsForOutput));
        elementHandlers.add(new ValuationLevelElementHandler(additionalColumnsForOutput));
        elementHandlers.add(new TransactionTypeElementHandler(additionalColumnsForOutput));
        elementHandlers.add(new YearToDateElementHandler(additionalColumnsForOutput));
        elementHandlers.add(new CurrencyElementHandler(additionalColumnsForOutput));
        // Ledger and group handlers are added only for a full structure, not when just reading the
        // structure.
        if (!readStructureOnly) {
            elementHandlers.add(new LedgerElementHandler(additionalColumnsForOutput));
            elementHandlers.add(new GroupElementHandler(additionalColumnsForOutput));
        }

        elementHandlers.addAll(readStructureRegistry.createElementHandlers(additionalColumnsForOutput, readStructureOnly));
        return elementHandlers;
    }

    /**
     * Factory method which adds a column handler to the map.
     *
     * @param column            the column
     * @param columns           the column list
     * @param columnHandlersMap the column handlers
     */
    private static void addColumnHandler(String column, List<String> columns, LinkedHashMap<Class, AbstractColumnHandler<ElementHandler<?>>> columnHandlersMap) throws LNActionException {
        // A column with no registered creator is skipped without error, so unknown columns yield
        // no handler.
        ColumnHandlerCreator creator = creatorRegistry.getColumnHandlerCreator(column);
        if (creator != null) {
            AbstractColumnHandler<ElementHandler<?>> columnHandler = creator.createColumnHandler(columns);
            // Keyed by the handler's runtime class. When several columns map to the same class
            // (for example "Name" and "IconID"), only the first instance created is kept.
            columnHandlersMap.putIfAbsent(columnHandler.getClass(), columnHandler);
        }
    }

    /**
     * Holds two keyed tables: structure-definition key to element handler creator, and column name
     * to column handler creator.
     */
    private static class HandlerCreatorRegistry {
        private final WMap<String, ElementHandlerCreator> elementHandlerCreators = WMap.of();
        private final WMap<String, ColumnHandlerCreator> columnHandlerCreators = WMap.of();

        private HandlerCreatorRegistry() {
            // Built-in element and column creators are registered first; creators from service
            // providers are merged in afterwards.
            registerElementHandlerCreators();
            registerColumnHandlerCreators();

            loadProviderServices();
        }

        private void registerColumnHandlerCreators() {
            // Several column names share one handler constructor; addColumnHandler collapses them
            // into a single instance per handler class.
            columnHandlerCreators.inject("Name", AttributeColumnHandler::new);
            columnHandlerCreators.inject("RowFormatID", AttributeColumnHandler::new);
            columnHandlerCreators.inject("IconID", AttributeColumnHandler::new);
            columnHandlerCreators.inject("AttributeKey", AttributeColumnHandler::new);
            columnHandlerCreators.inject("AttributeValue", AttributeColumnHandler::new);

            // These keys come from the enum's column names, so the registry uses exactly the names
            // the handler itself declares.
            columnHandlerCreators.inject(ExchangeRateTableColumnHandler.ExchangeRateColumn.DATA_LEVEL_ID.getName(), ExchangeRateTableColumnHandler::new);
            columnHandlerCreators.inject(ExchangeRateTableColumnHandler.ExchangeRateColumn.DATA_LEVEL_ID_ATTRIBUTE.getName(), ExchangeRateTableColumnHandler::new);
            columnHandlerCreators.inject(ExchangeRateTableColumnHandler.ExchangeRateColumn.CLOSING_EXCHANGE_RATE.getName(), ExchangeRateTableColumnHandler::new);
            columnHandlerCreators.inject(ExchangeRateTableColumnHandler.ExchangeRateColumn.AVERAGE_EXCHANGE_RATE.getName(), ExchangeRateTableColumnHandler::new);
            columnHandlerCreators.inject(ExchangeRateTableColumnHandler.ExchangeRateColumn.YTD_EXCHANGE_RATE.getName(), ExchangeRateTableColumnHandler::new);

            columnHandlerCreators.inject("SourceName", ImportMappingTableColumnHandler::new);
            columnHandlerCreators.inject("TargetDimensionID", ImportMappingTableColumnHandler::new);
            columnHandlerCreators.inject("TargetElementID", ImportMappingTableColumnHandler::new);
            columnHandlerCreators.inject("TargetElement_Attribute", ImportMappingTableColumnHandler::new);
            columnHandlerCreators.inject("TargetFixPartnerElementID", ImportMappingTableColumnHandler::new);

            columnHandlerCreators.inject("NegativeParentID", SaldoSwitchColumnHandler::new);
            columnHandlerCreators.inject("NegativeParentID_Attribute", SaldoSwitchColumnHandler::new);
            columnHandlerCreators.inject("NegativeChildIndex", SaldoSwitchColumnHandler::new);

            // Registration order inside this method does not matter, since each key is independent
            // and lookup is by exact name.
            columnHandlerCreators.inject("ExchangeRateTableID_Attribute", ExchangeRateTableIdColumnHandler::new);
            columnHandlerCreators.inject("ExchangeRateTableID", ExchangeRateTableIdColumnHandler::new);

            columnHandlerCreators.inject("DisplayCurrency", ConsolidationHierarchyColumnHandler::new);
            columnHandlerCreators.inject("Quote", ConsolidationHierarchyColumnHandler::new);
            columnHandlerCreators.inject("DefaultDisplayCurrency", ConsolidationHierarchyColumnHandler::new);

            columnHandlerCreators.inject("ConsolidationUnitAttribute", PartnerColumnHandler::new);
            columnHandlerCreators.inject("ConsolidationUnitID", PartnerColumnHandler::new);

            columnHandlerCreators.inject("DataType", FinancialStatisticPositionColumnHandler::new);
            columnHandlerCreators.inject("FractionalDigits", FinancialStatisticPositionColumnHandler::new);
            columnHandlerCreators.inject("PeriodType", FinancialStatisticPositionColumnHandler::new);
            columnHandlerCreators.inject("TransactionTypeCategory", FinancialStatisticPositionColumnHandler::new);

            columnHandlerCreators.inject("StartMonth", TimeLevelColumnHandler::new);
            columnHandlerCreators.inject("EndMonth", TimeLevelColumnHandler::new);
            columnHandlerCreators.inject("State", TimeLevelColumnHandler::new);

            columnHandlerCreators.inject("ImportSettings", ValuationLevelDeltaColumnHandler::new);

            columnHandlerCreators.inject("AdjustmentLevelID", ValuationLevelGroupColumnHandler::new);
            columnHandlerCreators.inject("AdjustmentLevelID_Attribute", ValuationLevelGroupColumnHandler::new);

            columnHandlerCreators.inject("SuppressHideIfNull", TransactionTypeColumnHandler::new);

            columnHandlerCreators.inject("DirectReference", ReferencePositionColumnHandler::new);
            columnHandlerCreators.inject("Factor", ReferencePositionColumnHandler::new);
            columnHandlerCreators.inject("ShowDescendants", ReferencePositionColumnHandler::new);

            columnHandlerCreators.inject("TransactionCurrency", TransactionCurrencyColumnHandler::new);

            // "Partner" is also an element-definition key further down, but the column table and
            // the element table are separate maps, so the two entries do not interact.
            columnHandlerCreators.inject("Partner", ConsolidationDimensionElementColumnHandler::new);
        }

        private void registerElementHandlerCreators() {
            // LegacyElementHandlerCreator reports includeToAll as true. The ledger and project
            // entries are plain method references and keep the interface default of false. Keyed
            // lookup in this registry does not consult that flag.
            elementHandlerCreators.inject("AccountingArea", new LegacyElementHandlerCreator(AccountingAreaElementHandler::new));
            elementHandlerCreators.inject("OrganisationElements", new LegacyElementHandlerCreator(ConsolidationHierarchyElementHandler::new));
            elementHandlerCreators.inject("ExchangeRateTable", new LegacyElementHandlerCreator(ExchangeRateTableElementHandler::new));
            elementHandlerCreators.inject("ImportMappingTable", new LegacyElementHandlerCreator(ImportMappingTableElementHandler::new));
            elementHandlerCreators.inject("TransactionType", new LegacyElementHandlerCreator(TransactionTypeElementHandler::new));
            elementHandlerCreators.inject("AdjustmentLevel", new LegacyElementHandlerCreator(ValuationLevelElementHandler::new));
            elementHandlerCreators.inject("DataLevel", new LegacyElementHandlerCreator(TimeLevelElementHandler::new));
            elementHandlerCreators.inject("Partner", new LegacyElementHandlerCreator(PartnerElementHandler::new));
            elementHandlerCreators.inject("Currency", new LegacyElementHandlerCreator(CurrencyElementHandler::new));
            elementHandlerCreators.inject("YearToDate", new LegacyElementHandlerCreator(YearToDateElementHandler::new));
            elementHandlerCreators.inject("Ledger", LedgerElementHandler::new);
            elementHandlerCreators.inject("Project", ProjectFeatureNodeElementHandler::new);
            elementHandlerCreators.inject("Groups", new LegacyElementHandlerCreator(GroupElementHandler::new));
        }

        private void loadProviderServices() {
            // The supplier defers the ServiceLoader call to ServiceProvider.getServiceIterator and
            // uses the class loader of this registry class.
            final Supplier<Iterable<ColumnHandlerProviderService>> services = () -> ServiceLoader.load(ColumnHandlerProviderService.class, getClass().getClassLoader());
            Iterator<ColumnHandlerProviderService> serviceIterator = ServiceProvider.getServiceIterator(ColumnHandlerProviderService.class, services);
            while (serviceIterator.hasNext()) {
                ColumnHandlerProviderService next = serviceIterator.next();
                // Each provider's maps are merged into the tables in the order the iterator yields
                // the providers.
                next.getElementHandlerCreators().forEach(elementHandlerCreators::inject);
                next.getColumnHandlerCreators().forEach(columnHandlerCreators::inject);
            }
        }

        @NotNull
        private ElementHandler<? extends Identifiable> createElementHandler(String sourceStructureDefinition, AdditionalRequestInfo additionalRequestInfo) throws LNActionException {
            // A null result means no creator is registered for this key, so the search falls
            // through to the models.
            ElementHandlerCreator elementHandlerCreator = elementHandlerCreators.getOrNull(sourceStructureDefinition);
            if (elementHandlerCreator != null) {
                return elementHandlerCreator.createElementHandler(additionalRequestInfo.getAdditionalColumnsForOutput());
            }

            // Returns the first model, in workspace order, whose mnemonic matches
            // case-insensitively, or for a GeneralLedger whose Gs mnemonic matches. For a ledger,
            // the third argument is true whenever the definition equals the Gs mnemonic. Example:
            // with mnemonic "GL" and Gs mnemonic "GS", "gl" gives false and "gs" gives true.
            List<FinancialPositionModel> models = SummaRoot.current().getWorkspaceManager().getAllWorkspaces(FinancialPositionModel.class);
            for (FinancialPositionModel model : models) {
                if (StringUtil.equalsIgnoreCase(sourceStructureDefinition, model.getMnemonic()) ||
                        (model instanceof GeneralLedger &&
                                StringUtil.equalsIgnoreCase(sourceStructureDefinition, ((GeneralLedger) model).getGsMnemonic()))) {
                    if (model instanceof GeneralLedger) {
                        GeneralLedger generalLedger = (GeneralLedger) model;
                        return new GeneralLedgerElementHandler(generalLedger, additionalRequestInfo, StringUtil.equalsIgnoreCase(sourceStructureDefinition, generalLedger.getGsMnemonic()));
                    } else {
                        return new FinancialPositionModelElementHandler(model, additionalRequestInfo);
                    }
                }
            }
            // Reached only when neither a creator nor a model matches; the error message names the
            // definition that was searched for.
            throw LNActionException.createInternalError(
                    UIText.textDE("Es konnte keine Kontenhierarchie mit dem Kürzel '%1' gefunden werden!")
                            .param("%1", Name.valueOf(sourceStructureDefinition))
                            .build()
            );
        }

        @Nullable
        private ColumnHandlerCreator getColumnHandlerCreator(String column) {
            return columnHandlerCreators.getOrNull(column);
        }

        private static LNActionException passThrough(LNActionException e) {
            return e;
        }
    }

    /**
     * Keeps provider creators in a list with no keys, ordered first by provider and then by each
     * provider's own list.
     */
    private static class ReadStructureHandlerRegistry {
        private ReadStructureHandlerRegistry() {
            loadServices();
        }

        private void loadServices() {
            final Supplier<Iterable<ReadStructureElementHandlerProviderService>> services = () -> ServiceLoader.load(ReadStructureElementHandlerProviderService.class, getClass().getClassLoader());
            Iterator<ReadStructureElementHandlerProviderService> serviceIterator = ServiceProvider.getServiceIterator(ReadStructureElementHandlerProviderService.class, services);
            while (serviceIterator.hasNext()) {
                ReadStructureElementHandlerProviderService next = serviceIterator.next();
                // Field initialisers run before the constructor body, so creators is already an
                // empty list here even though it is declared lower down.
                creators.addAll(next.getElementHandlerCreator());
            }
        }

        private List<ElementHandler<? extends Identifiable>> createElementHandlers(Set<String> additionalColumnsForOutput, boolean readStructureOnly) {
            List<ElementHandler<? extends Identifiable>> elementHandlers = new ArrayList<>();
            for (ElementHandlerCreator creator : creators) {
                // When only reading the structure, a creator is used only if includeToAll returns
                // true. For example, a creator keeping the default of false is skipped then, but
                // included for a full structure.
                if (!readStructureOnly || creator.includeToAll()) {
                    elementHandlers.add(creator.createElementHandler(additionalColumnsForOutput));
                }
            }
            return elementHandlers;
        }

        private final List<ElementHandlerCreator> creators = new ArrayList<>();
    }
}
