/*
 * Gathers size figures about the current in-memory database into one nested map and renders a
 * subset of them as a three-column table with traffic-light bullets. getDatabaseStats calls one
 * helper per area, merges the small map each helper returns, and then adds counts from pluggable
 * statistics services and per-class instance counts from the database snapshot. createReport adds
 * the columns and calls fillReport, which reads the counts back out of that map by key. Each read
 * casts to the exact boxed type the helper stored, so a key and its type must change together.
 * trafficLightFor both returns a bullet and lowers the shared trafficLightLevel field, which the
 * database-name row then shows as the worst level seen; since rows accumulate in the report field,
 * one instance serves one report.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc;

import com.calnolio.identifiable.database.model.search.SearchElement;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.summa.database.accountvalue.database.ValueDatabaseFacade;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.account.saldoswitch.LedgerSaldoSwitchHandler;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.JournalIterator;
import com.calnolio.summa.database.model.businessevent.listener.ValueDependentBE;
import com.calnolio.summa.database.model.businessevent.transactiontype.UserDefinedTransactionType;
import com.calnolio.summa.database.model.datalevel.PlanningTimeLevel;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingAreaFacade;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.ConsolidationAccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationArea;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.ConsolidationAreaElementManager;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.BusinessUnitGroupReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.BusinessUnitReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.ConsolidationAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.quotesupport.QuoteSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.HistoricalRateJournalHandler;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.database.modelutil.BusinessEventManager;
import com.calnolio.summa.shared.container.accounttype.AccountType;

import java.text.DecimalFormat;
import java.time.Instant;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.ServiceLoader;
import java.util.Set;
import java.util.function.Supplier;
import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.other.Symbol;
import ln.base_lang.ServiceProvider;
import ln.base_util.IteratorUtil;
import ln.base_util.Tree;
import ln.imdb.DatabaseAccess;
import ln.imdb.SnapshotReport;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.NotNull;

public class DatabaseAnalyser {

    /**
     * Keys of the map built by getDatabaseStats, also used inside the nested per-area maps;
     * fillReport looks several of them up again, so renaming a value changes both the exported map
     * and the report lookups.
     */
    private final static String transactionTypeCountKey = "transactionTypeCount";
    private final static String databaseNameKey = "databaseName";
    private final static String businessUnitGroupRefCountKey = "businessUnitGroupRefCount";
    private final static String accountSaldoSwitchCountKey = "accountSaldoSwitchCount";
    private final static String enhancedPersistentValueCountKey = "enhancedPersistentValueCount";
    private final static String activeJournalCountKey = "activeJournalCount";
    private final static String transactionCurrencyCountKey = "transactionCurrencyCount";
    private final static String currencyConversionCountKey = "currencyConversionCount";
    private final static String transactionTypeCategoryCountKey = "transactionTypeCategoryCount";
    private final static String businessEventCountKey = "businessEventCount";
    private final static String businessUnitRefCountKey = "businessUnitRefCount";
    private final static String organisationElementCountKey = "organisationElementCount";
    private final static String quotedReferenceCountKey = "quotedReferenceCount";
    private final static String nestedReferenceRootsKey = "nestedReferenceRoots";
    private final static String nestedReferenceCountKey = "nestedReferenceCount";
    private final static String deepestNestedReferencesKey = "deepestNestedReferences";
    private final static String nestedLevelKey = "nestedLevel";
    private final static String referenceElementsKey = "referenceElements";
    private final static String dependentBusinessEventCountKey = "dependentBusinessEventCount";
    private final static String accountingAreaCountKey = "accountingAreaCount";
    private final static String businessUnitCountKey = "businessUnitCount";
    private final static String consolidationAreasKey = "consolidationAreas";
    private final static String nameKey = "name";
    private final static String profitCenterCountKey = "profitCenterCount";
    private final static String accountingAreasKey = "accountingAreas";
    private final static String consolidationAccountingAreasKey = "consolidationAccountingAreas";
    private final static String deactivatedTimeLevelCountKey = "deactivatedTimeLevelCount";
    private final static String valuationLevelCountKey = "valuationLevelCount";
    private final static String accountCountKey = "accountCount";
    private final static String accountTopicsCountKey = "accountTopicsCount";
    private final static String closedTimeLevelCountKey = "closedTimeLevelCount";
    private final static String valuationLevelGroupCountKey = "valuationLevelGroupCount";
    private final static String consoSaldoSwitchCountKey = "consoSaldoSwitchCount";
    private final static String positionCountKey = "positionCount";
    private final static String reallyDependentBusinessEventCountKey = "reallyDependentBusinessEventCount";
    private final static String positionSaldoSwitchCountKey = "positionSaldoSwitchCount";
    private final static String allJournalCountKey = "allJournalCount";
    private final static String persistentValueCountKey = "persistentValueCount";
    private final static String planningTimeLevelCountKey = "planningTimeLevelCount";
    private final static String displayCurrencyCountKey = "displayCurrencyCount";
    private final static String historicalRateBusinessEventCountKey = "historicalRateBusinessEventCount";
    private final static String journalStatisticsKey = "journalStatistics";
    private final static String journalTitleKey = "journalTitle";
    private final static String userDefinedPartnerCountKey = "userDefinedPartnerCount";
    private final static String partnerGroupsCountKey = "partnerGroupsCount";

    /**
     * Cap on how many classes getInstanceCountPerClass lists by name; every class beyond the cap
     * is folded into the OTHER_CLASSES entry.
     */
    public static final int MAX_CLASSES_REPORTED = 100;
    public static final String OTHER_CLASSES = "other";
    /**
     * Present in the stats map only when the database returns a snapshot report; consumers must
     * tolerate its absence.
     */
    private final static String instanceCountPerClassKey = "instanceCountPerClass";
    /**
     * Holds a nested map whose single entry is the latest consolidation posting time as epoch
     * milliseconds in a string, or null when there is none.
     */
    private final static String conso1StatsKey = "conso1Stats";
    private final static String conso1LastCreatedKey = "conso1LastCreated";



    /**
     * Worst traffic-light level seen so far while filling the report: 3 is green, 2 yellow, 1 red.
     * It starts green and trafficLightFor only ever lowers it, so after all rows it reflects the
     * most severe row.
     */
    private int trafficLightLevel = 3;

    /**
     * Shared by createReport, fillReport and the row helpers; every call of createReport appends
     * columns and rows to this same instance.
     */
    private final SimpleTableReport report = new SimpleTableReport();

    /**
     * Builds the report in place: the three headers here match the three values addRowValues
     * writes per row (label, formatted value, bullet), so columns and row cells must stay in the
     * same order.
     */
    SimpleTableReport createReport() {
        report.addColumn((byte) 1, new Data[]{ln.base_data.text.Text.valueOf("Aspekt")}, false);
        report.addColumn((byte) 3, new Data[]{ln.base_data.text.Text.valueOf("Wert")}, false);
        report.addColumn((byte) 2, new Data[]{ln.base_data.text.Text.valueOf("Ampel")}, false);
        fillReport();
        return report;
    }

    /**
     * Generates a Map with the database stats.
     */
    public Map<String, Object> getDatabaseStats() {
        // Fetched once and passed to the helpers that take it; the other helpers look up
        // SummaRoot.current() themselves.
        SummaRoot summaRoot = SummaRoot.current();

        // Later putAll calls overwrite earlier entries with the same key, so service statistics
        // can replace any built-in figure merged before them, while the puts after
        // collectServiceStatistics win over service values with the same key.
        Map<String, Object> dbStats = new HashMap<>();
        dbStats.put(positionCountKey, getPositionCount());
        dbStats.putAll(getAccountStats());
        dbStats.putAll(getAccountingAreaStats(summaRoot));
        dbStats.putAll(getConsolidationAreaStats());
        dbStats.putAll(getOrganisationStats(summaRoot));
        dbStats.putAll(getTimeLevelStats(summaRoot));
        dbStats.putAll(getJournalStats());
        dbStats.putAll(getSaldoSwitchStats(summaRoot));
        dbStats.putAll(getConsolidationStats(summaRoot));
        collectServiceStatistics(dbStats);
        dbStats.put(valuationLevelCountKey, getValuationLevelCount());
        dbStats.put(valuationLevelGroupCountKey, getValuationLevelGroupCount());
        dbStats.put(transactionTypeCountKey, getUserDefinedTransactionTypeCount());
        dbStats.put(transactionTypeCategoryCountKey, getTransactionCategoryCount());
        dbStats.put(displayCurrencyCountKey, getDisplayCurrencyCount());
        dbStats.put(transactionCurrencyCountKey, getTransactionCurrencyCount());
        dbStats.put(currencyConversionCountKey, getConversionCount());
        dbStats.put(persistentValueCountKey, getPersistentValueCount());
        dbStats.put(enhancedPersistentValueCountKey, getEnhancedValueCount());
        dbStats.put(userDefinedPartnerCountKey, getUserDefinedPartnerCount());
        dbStats.put(partnerGroupsCountKey, getPartnerGroupCount());

        // Falls back to an empty string when the database has no model key, so the name entry is
        // always present.
        String databaseKeyName = Optional.ofNullable(DatabaseAccess.current().getModelKey())
                .map(k -> k.getName().stringValue()).orElse("");
        dbStats.put(databaseNameKey, databaseKeyName);

        // Without a snapshot report the per-class instance counts are left out rather than stored
        // as null or empty.
        SnapshotReport snapshotReport = Transaction.current().getIMDB().getSnapshotReport();
        if (snapshotReport != null) {
            dbStats.put(instanceCountPerClassKey, getInstanceCountPerClass(snapshotReport));
        }

        return dbStats;
    }

    /**
     * Merges the maps returned by every statistics service the iterator yields; a provider later
     * in iteration order overwrites keys of an earlier one. The supplier creates a ServiceLoader
     * over this class's own class loader and is handed to ServiceProvider together with the
     * service type.
     */
    private void collectServiceStatistics(Map<String, Object> stats) {
        Supplier<ServiceLoader<StatisticsProviderService>> factory = () -> ServiceLoader.load(StatisticsProviderService.class, getClass().getClassLoader());
        Iterator<StatisticsProviderService> serviceIterator = ServiceProvider.getServiceIteratorIfPresent(StatisticsProviderService.class, factory);
        serviceIterator.forEachRemaining(service -> stats.putAll(service.generateStatistics()));
    }

    private void fillReport() {
        // All counts below are cast from this map, and the cast must match what the helper stored:
        // Long for counts kept in long variables or produced by stream count(), Integer for
        // collection sizes. A mismatch fails with ClassCastException at runtime.
        Map<String, Object> dbStats = getDatabaseStats();

        // This row is reserved first but filled only at the end of the method, once
        // trafficLightLevel has seen every other row.
        SimpleTableReport.Row row = report.addRow();
        // Taken straight from AccountUtil instead of from the accountCount entry, which
        // getAccountStats stores as an Integer.
        long countOfAllAccounts = AccountUtil.getAccountCount();
        // Example: below 10000 accounts the bullet is green, 10000 to 49999 yellow, 50000 or more
        // red.
        addReportRow(report, "Anzahl aller Konten", countOfAllAccounts, trafficLightFor(countOfAllAccounts, 10000, 50000));

        long countOfAllPositions = (long) dbStats.get(positionCountKey);
        addReportRow(report, "Anzahl (Financial) Positionen", countOfAllPositions, trafficLightFor(countOfAllPositions, 5000l, 20000l));

        // Stored by getSaldoSwitchStats as a collection size, hence an Integer, and so added
        // unformatted by addRowValues.
        int countOfAllAccountSaldoSwitch = (int) dbStats.get(accountSaldoSwitchCountKey);
        addReportRow(report, "Anzahl Kontensaldowechsel", countOfAllAccountSaldoSwitch, trafficLightFor(countOfAllAccountSaldoSwitch, 100, 200));

        int countOfAllPositionSaldoSwitch = (int) dbStats.get(positionSaldoSwitchCountKey);
        addReportRow(report, "Anzahl Positionssaldowechsel", countOfAllPositionSaldoSwitch, trafficLightFor(countOfAllPositionSaldoSwitch, 50, 100));

        // This one comes from a stream count() and is therefore a Long, unlike the two saldo
        // switch counts above.
        long countOfAllConsolidationPositionSaldoSwitch = (long) dbStats.get(consoSaldoSwitchCountKey);
        addReportRow(report, "Anzahl Konsolidierungssaldowechsel", countOfAllConsolidationPositionSaldoSwitch, trafficLightFor(countOfAllConsolidationPositionSaldoSwitch, 10, 20));

        long countOfAccountingAreas = (long) dbStats.get(accountingAreaCountKey);
        addReportRow(report, "Anzahl Buchungskreise/K-Spalten", countOfAccountingAreas, trafficLightFor(countOfAccountingAreas, 1000, 2000));

        long countOfBusinessUnit = (long) dbStats.get(businessUnitCountKey);
        addReportRow(report, "Anzahl Kostenstellen", countOfBusinessUnit, trafficLightFor(countOfBusinessUnit, 5000, 20000));

        long countOfOrganisationElement = (long) dbStats.get(organisationElementCountKey);
        addReportRow(report, "Anzahl Organisationselemente", countOfOrganisationElement, trafficLightFor(countOfOrganisationElement, 8000, 12000));

        long countOfBusinessUnitRef = (long) dbStats.get(businessUnitRefCountKey);
        addReportRow(report, "Anzahl Kostenstellenreferenzen", countOfBusinessUnitRef, trafficLightFor(countOfBusinessUnitRef, 5000, 20000));

        long countOfBusinessUnitGroupRef = (long) dbStats.get(businessUnitGroupRefCountKey);
        addReportRow(report, "Anzahl Kostenstellengruppenreferenzen", countOfBusinessUnitGroupRef, trafficLightFor(countOfBusinessUnitGroupRef, 2000, 4000));

        // Computed again here rather than read from the userDefinedPartnerCount entry of the map.
        long countOfUserDefinedPartner = getUserDefinedPartnerCount();
        addReportRow(report, "Anzahl benutzerdefinierter Partner", countOfUserDefinedPartner, trafficLightFor(countOfUserDefinedPartner, 100, 1000));

        long countOfPlanningTimeLevel = (long) dbStats.get(planningTimeLevelCountKey);
        addReportRow(report, "Anzahl Plan-Datenebenen", countOfPlanningTimeLevel, trafficLightFor(countOfPlanningTimeLevel, 100, 200));

        // Closed and archived levels are counted independently in getTimeLevelStats, so one
        // planning level can appear in both rows.
        long countOfClosedPlanningTimeLevel = (long) dbStats.get(closedTimeLevelCountKey);
        addReportRow(report, "Anzahl geschlossener Plan-Datenebenen", countOfClosedPlanningTimeLevel, trafficLightFor(countOfClosedPlanningTimeLevel, 200, 500));

        long countOfDeactivatedPlanningTimeLevel = (long) dbStats.get(deactivatedTimeLevelCountKey);
        addReportRow(report, "Anzahl archivierter Plan-Datenebenen", countOfDeactivatedPlanningTimeLevel, trafficLightFor(countOfDeactivatedPlanningTimeLevel, 200, 400));

        long countOfAllJournals = (long) dbStats.get(allJournalCountKey);
        addReportRowWithText(report, "Anzahl aller Journale", countOfAllJournals, trafficLightFor(countOfAllJournals, 5000, 20000), ln.base_data.text.Text.valueOf("Inklusive Journale archivierter Plan-Datenebenen."));

        long countOfActiveJournals = (long) dbStats.get(activeJournalCountKey);
        addReportRowWithText(report, "Anzahl aktiven Journale", countOfActiveJournals, trafficLightFor(countOfActiveJournals, 5000, 20000), ln.base_data.text.Text.valueOf("Exklusive Journale archivierter Plan-Datenebenen."));

        long countOfValuationLevels = (long) dbStats.get(valuationLevelCountKey);
        addReportRow(report, "Anzahl Bewertungsebenen", countOfValuationLevels, trafficLightFor(countOfValuationLevels, 50, 150));

        long countOfValuationLevelGroups = (long) dbStats.get(valuationLevelGroupCountKey);
        addReportRow(report, "Anzahl Bewertungsebenengruppen", countOfValuationLevelGroups, trafficLightFor(countOfValuationLevelGroups, 50, 150));

        // Computed again instead of taking the transactionTypeCount entry from the map.
        long countOfAllTransactionTypeModelAttributables = getUserDefinedTransactionTypeCount();
        addReportRow(report, "Anzahl benutzerdefinierter Bewegungsarten", countOfAllTransactionTypeModelAttributables, trafficLightFor(countOfAllTransactionTypeModelAttributables, 200, 500));

        long countOfAllTransactionCategories = (long) dbStats.get(transactionTypeCategoryCountKey);
        addReportRow(report, "Anzahl Bewegungsartenkategorien", countOfAllTransactionCategories, trafficLightFor(countOfAllTransactionCategories, 50, 100));

        long countOfAllDisplayCurrencies = (long) dbStats.get(displayCurrencyCountKey);
        addReportRow(report, "Anzahl benutzerdefinierter Anzeigewährungen", countOfAllDisplayCurrencies, trafficLightFor(countOfAllDisplayCurrencies, 100, 400));

        long countOfAllTransactionCurrencies = (long) dbStats.get(transactionCurrencyCountKey);
        addReportRow(report, "Anzahl benutzerdefinierter Transaktionswährungen", countOfAllTransactionCurrencies, trafficLightFor(countOfAllTransactionCurrencies, 100, 400));

        long countOfCurrencyConversions = (long) dbStats.get(currencyConversionCountKey);
        addReportRow(report, "Anzahl Wechselkurse", countOfCurrencyConversions, trafficLightFor(countOfCurrencyConversions, 400, 1000));

        long countOfAllBusinessEvents = (long) dbStats.get(businessEventCountKey);
        addReportRowWithText(report, "Anzahl aller Belege", countOfAllBusinessEvents, trafficLightFor(countOfAllBusinessEvents, 50000, 500000), ln.base_data.text.Text.valueOf("Alle Geschäftsvorfälle aller Journale."));

        long countOfAllBusinessEventDependent = (long) dbStats.get(dependentBusinessEventCountKey);
        addReportRowWithText(report, "Anzahl allgemein abhängiger Belege", countOfAllBusinessEventDependent, trafficLightFor(countOfAllBusinessEventDependent, 250, 1000), ln.base_data.text.Text.valueOf("Implementiert das Interface ValueDependentBE und gilt damit als allgemein werteabhängiger Geschäftsvorfall."));

        long countOfReallyDependentBusinessEvents = (long) dbStats.get(reallyDependentBusinessEventCountKey);
        addReportRowWithText(report, "Anzahl wirklich abhängiger Belege", countOfReallyDependentBusinessEvents, trafficLightFor(countOfReallyDependentBusinessEvents, 250, 1000), ln.base_data.text.Text.valueOf("Implementiert das Interface ValueDependentBE und ist wirklich auch von einem anderen Wert abhängig. Z.B. ein Formular mit einem Block 'In Abhängigkeit einer anderen Zahl'."));

        long countOfPersistentValues = (long) dbStats.get(persistentValueCountKey);
        addReportRowWithText(report, "Anzahl normaler Werte", countOfPersistentValues, trafficLightFor(countOfPersistentValues, 1000000, 50000000), ln.base_data.text.Text.valueOf("Anzahl aller PersistentValue."));

        long countOfEnhancedValues = (long) dbStats.get(enhancedPersistentValueCountKey);
        addReportRowWithText(report, "Anzahl Enhancer-Werte", countOfEnhancedValues, trafficLightFor(countOfEnhancedValues, 1000000, 50000000), ln.base_data.text.Text.valueOf("Anzahl aller EnhancePersistentValues und PersistentPositionSaldoSwitchValue."));

        // Sum of the two previous rows, judged against the same thresholds as each part, so it can
        // be red while each part alone is only yellow.
        long countOfAllValues = countOfPersistentValues + countOfEnhancedValues;
        addReportRowWithText(report, "Anzahl aller Werte", countOfAllValues, trafficLightFor(countOfAllValues, 1000000, 50000000), ln.base_data.text.Text.valueOf("Anzahl aller PersistentValue, EnhancePersistentValues und PersistentPositionSaldoSwitchValue."));

        // The value here is the model key object, not a Long, so it is shown as is; the bullet is
        // the overall level, e.g. yellow when at least one row was yellow and none red.
        addRowValues(row, "Datenbankname", DatabaseAccess.current().getModelKey(), bulletFor(trafficLightLevel), ln.base_data.text.Text.NIL);
    }

//<editor-fold desc="Trafficlights">

    private Symbol trafficLightFor(long value, long yellow, long red) {
        // Compares with strict less-than, so a value equal to the yellow threshold is already
        // yellow and one equal to red is red. Example: 7000 with thresholds 5000/20000 gives
        // yellow and lowers trafficLightLevel from 3 to 2; a later green row never raises it back.
        Symbol retVal;
        if (value < yellow) {
            retVal = bulletFor(3);
        } else if (value < red) {
            // Only a green overall level is lowered here, so an earlier red is kept.
            if (trafficLightLevel == 3) {
                trafficLightLevel = 2;
            }
            retVal = bulletFor(2);
        } else {
            if (trafficLightLevel > 1) {
                trafficLightLevel = 1;
            }
            retVal = bulletFor(1);
        }
        return retVal;
    }

    /**
     * Maps levels 1 to 3 to red, yellow and green bullets; any other level throws.
     * trafficLightLevel only takes the values 1, 2 and 3, so the final call in fillReport stays
     * within range.
     */
    private Symbol bulletFor(int level) {
        switch (level) {
            case 1:
                return Symbol.BULLET_RED_16;
            case 2:
                return Symbol.BULLET_YELLOW_16;
            case 3:
                return Symbol.BULLET_GREEN_16;
            default:
                throw new UnsupportedOperationException("snh");
        }
    }

//</editor-fold>

    private Map<String, Object> getTimeLevelStats(SummaRoot summaRoot) {
        // Walks every time level once and, in the same pass, every business event of that level,
        // producing three time-level counts and three event counts.
        Map<String, Object> retVal = new HashMap<>();

        long planningTimeLevelCount = 0;
        long closedTimeLevelCount = 0;
        long deactivatedTimeLevelCount = 0;

        long businessEventCountOverall = 0;
        long dependentBusinessEventCountOverall = 0;
        long reallyDependentBusinessEventCountOverall = 0;


        Iterator<TimeLevel> timeLevelIterator = summaRoot.getTimeLevelModel().getTimeLevelIterator(false);
        while (timeLevelIterator.hasNext()) {
            TimeLevel tl = timeLevelIterator.next();
            // Only planning levels are counted; archived and closed are separate checks, not
            // exclusive categories.
            if (tl instanceof PlanningTimeLevel) {
                planningTimeLevelCount++;
                if (tl.isArchived()) {
                    deactivatedTimeLevelCount++;
                }
                if (tl.isClosed()) {
                    closedTimeLevelCount++;
                }
            }

            // Business events are counted for every time level returned, not only for planning
            // levels.
            Iterator<BusinessEvent> businessEvents = BusinessEventManager.getBusinessEvents(tl);
            while (businessEvents.hasNext()) {
                businessEventCountOverall++;
                BusinessEvent event = businessEvents.next();
                // Every ValueDependentBE is counted as dependent, and those reporting
                // isReallyValueDependent form a subset of that count.
                if (event instanceof ValueDependentBE) {
                    dependentBusinessEventCountOverall++;
                    if (((ValueDependentBE) event).isReallyValueDependent()) {
                        reallyDependentBusinessEventCountOverall++;
                    }
                }
            }
        }
        retVal.put(planningTimeLevelCountKey, planningTimeLevelCount);
        retVal.put(closedTimeLevelCountKey, closedTimeLevelCount);
        retVal.put(deactivatedTimeLevelCountKey, deactivatedTimeLevelCount);
        retVal.put(businessEventCountKey, businessEventCountOverall);
        retVal.put(dependentBusinessEventCountKey, dependentBusinessEventCountOverall);
        retVal.put(reallyDependentBusinessEventCountKey, reallyDependentBusinessEventCountOverall);
        return retVal;
    }

    /**
     * Walks the whole organisation element tree from its root, counting element kinds and
     * measuring how deeply consolidation area references sit inside other consolidation area
     * references.
     */
    private Map<String, Object> getOrganisationStats(SummaRoot summaRoot) {
        Map<String, Object> retVal = new HashMap<>();

        long organisationElementCount = 0;
        long quotedReferenceCount = 0;
        long deepestReferenceSize = 0;
        long businessUnitRefCount = 0;
        long businessUnitGroupRefCount = 0;
        Map<ConsolidationAreaReference, Long> referenceNestingSizeMap = new HashMap<>();
        List<ConsolidationAreaReference> nestedReferenceRoots = new ArrayList<>();

        // The anonymous Tree supplies the root and each element's children; the iterator returned
        // by IteratorUtil yields the root as well, which is why the total is reduced by one
        // further down.
        Iterator<OrganisationElement> oeIterator = IteratorUtil.getTreeIterator(new Tree<OrganisationElement>() {
            @Override
            public OrganisationElement getRoot() {
                return summaRoot.getOrganisationElementFacade().getRoot();
            }

            @Override
            public Iterator<OrganisationElement> getChildren(OrganisationElement t) {
                return t.getChildParentSupport().getChildIterator();
            }
        });

        while (oeIterator.hasNext()) {
            OrganisationElement element = oeIterator.next();
            organisationElementCount++;
            // An element is counted as at most one of the two reference kinds, since the group
            // check runs only when the first check fails.
            if (element instanceof BusinessUnitReference) {
                businessUnitRefCount++;
            } else if (element instanceof BusinessUnitGroupReference) {
                businessUnitGroupRefCount++;
            }
            // Any element holding financial values is checked for quoting, independent of the
            // reference checks above.
            if (element instanceof FinancialValueHolder) {
                if (QuoteSupport.isQuoted((FinancialValueHolder) element)) {
                    quotedReferenceCount++;
                }
            }
            if (element instanceof ConsolidationAreaReference) {
                ConsolidationAreaReference candidate = (ConsolidationAreaReference) element;
                long countPredecessorRefs = 0;
                SearchElement predecessor = candidate;
                // Climbs the parent chain while parents are consolidation area references; the
                // loop ends at the first parent of another type or at null, as instanceof is false
                // for null. Example: a reference under a reference under a plain element gets a
                // count of 1.
                while ((predecessor = predecessor.getParent()) instanceof ConsolidationAreaReference) {
                    countPredecessorRefs++;
                }
                // References with no reference above them become roots, including ones with no
                // nested references below; only references with at least one enclosing reference
                // enter the nesting map.
                if (countPredecessorRefs > 0) {
                    referenceNestingSizeMap.put(candidate, countPredecessorRefs);
                } else {
                    nestedReferenceRoots.add(candidate);
                }
            }
        }

        // Discounts the tree root yielded by the iterator; the guard keeps an empty walk at 0
        // instead of going negative.
        if (organisationElementCount > 0) {
            organisationElementCount--; // ignore root element...
        }

        // Finds the largest nesting depth and every reference at that depth. All stored depths are
        // at least 1 and the maximum starts at 0, so the first entry always sets it; ties are
        // appended. With no nested references the level stays 0 and the list is empty.
        List<ConsolidationAreaReference> deepestReferences = new ArrayList<>();
        for (ConsolidationAreaReference ref : referenceNestingSizeMap.keySet()) {
            Long nestingSize = referenceNestingSizeMap.get(ref);
            if (deepestReferenceSize < nestingSize) {
                deepestReferenceSize = nestingSize;
                deepestReferences.clear();
                deepestReferences.add(ref);
            } else if (deepestReferenceSize == nestingSize) {
                deepestReferences.add(ref);
            }
        }
        Map<String, Object> deepestReferenceMap = new HashMap<>();
        deepestReferenceMap.put(nestedLevelKey, deepestReferenceSize);
        deepestReferenceMap.put(referenceElementsKey, deepestReferences.stream().map(e -> e.getName().stringValue()).collect(Collectors.toList()));

        retVal.put(organisationElementCountKey, organisationElementCount);
        retVal.put(quotedReferenceCountKey, quotedReferenceCount);
        retVal.put(nestedReferenceRootsKey, nestedReferenceRoots.stream().map(e -> e.getName().stringValue()).collect(Collectors.toList()));
        // Counts only references that have at least one enclosing reference, i.e. the entries of
        // the nesting map.
        retVal.put(nestedReferenceCountKey, referenceNestingSizeMap.size());
        retVal.put(deepestNestedReferencesKey, deepestReferenceMap);
        retVal.put(businessUnitRefCountKey, businessUnitRefCount);
        retVal.put(businessUnitGroupRefCountKey, businessUnitGroupRefCount);

        return retVal;
    }

    /**
     * Counts plain and consolidation accounting areas in one pass, records each area's name and
     * profit center count, and sums business units over all areas.
     */
    private Map<String, Object> getAccountingAreaStats(SummaRoot summaRoot) {
        Map<String, Object> retVal = new HashMap<>();

        long accountingAreaCount = 0;
        long businessUnitCount = 0;

        // Chains the two iterators so the plain areas come first, then the consolidation ones, and
        // one loop handles both.
        IteratorUtil.MultipleIterator<AccountingArea> allAccountingAreasIterator = new IteratorUtil.MultipleIterator<>();
        AccountingAreaFacade accountingAreaFacade = summaRoot.getAccountingAreaFacade();
        allAccountingAreasIterator.addIterator(accountingAreaFacade.getAccountingAreasWithoutConsolidationAreas());
        allAccountingAreasIterator.addIterator(accountingAreaFacade.getConsolidationAccountingAreas());

        List<Map<String, Object>> nonConsoAreas = new ArrayList<>();
        List<Map<String, Object>> consoAreas = new ArrayList<>();


        while (allAccountingAreasIterator.hasNext()) {
            AccountingArea ac = allAccountingAreasIterator.next();
            accountingAreaCount++;

            Map<String, Object> accountingAreaStats = new HashMap<>();
            accountingAreaStats.put(nameKey, ac.getName().stringValue());
            accountingAreaStats.put(profitCenterCountKey, IteratorUtil.getIterationCount(ac.getAllProfitCenters()));
            // The same per-area map shape is sorted into one of two lists by the area's runtime
            // type.
            if (ac instanceof ConsolidationAccountingArea) {
                consoAreas.add(accountingAreaStats);
            } else {
                nonConsoAreas.add(accountingAreaStats);
            }

            // The iterator is drained only to count; the total adds each area's units, so a unit
            // reachable from several areas is counted once per area.
            Iterator<?> businessUnitIterator = ac.getBusinessUnitIterator();
            while (businessUnitIterator.hasNext()) {
                businessUnitIterator.next();
                businessUnitCount++;
            }
        }

        retVal.put(accountingAreaCountKey, accountingAreaCount);
        retVal.put(businessUnitCountKey, businessUnitCount);
        retVal.put(accountingAreasKey, nonConsoAreas);
        retVal.put(consolidationAccountingAreasKey, consoAreas);

        return retVal;
    }

    /**
     * Produces one name and profit center count map per consolidation area, in the order the
     * element manager returns them.
     */
    private Map<String, Object> getConsolidationAreaStats() {
        Map<String, Object> retVal = new HashMap<>();
        List<Map<String, Object>> consolidationAreaMaps = new ArrayList<>();

        Iterator<ConsolidationArea> iterator = ConsolidationAreaElementManager.getCurrent().getConsolidationAreas();
        while (iterator.hasNext()) {
            ConsolidationArea consoArea = iterator.next();
            Map<String, Object> consolidationAreaStats = new HashMap<>();
            consolidationAreaStats.put(nameKey, consoArea.getName().stringValue());
            consolidationAreaStats.put(profitCenterCountKey, IteratorUtil.getIterationCount(consoArea.getAllProfitCenters()));
            consolidationAreaMaps.add(consolidationAreaStats);
        }
        retVal.put(consolidationAreasKey, consolidationAreaMaps);
        return retVal;
    }

    /**
     * Counts all journals and those whose time level is not archived, and builds one map per
     * journal with its event count, title and historical rate event count.
     */
    private Map<String, Object> getJournalStats() {
        Map<String, Object> retVal = new HashMap<>();
        List<Map<String, Object>> journalStatsList = new ArrayList<>();

        long allJournalCount = 0;
        long activeJournalCount = 0;

        Iterator<Journal> allJournalsIterator = JournalIterator.getAllJournalsIterator(true);
        while (allJournalsIterator.hasNext()) {
            Journal j = allJournalsIterator.next();
            allJournalCount++;
            if (!j.getTimeLevel().isArchived()) {
                activeJournalCount++;
            }

            // Per-journal event count is stored as an Integer under the same key the top-level map
            // uses for its Long total; the two live in different maps.
            int journalEventCount = IteratorUtil.getIterationCount(j.getBusinessEvents());
            // The title is the string form of the journal's root folder.
            String title = j.getJournalFolderHandler().getRootFolder().toString();
            Map<String, Object> journalStats = new HashMap<>();

            journalStats.put(businessEventCountKey, journalEventCount);
            journalStats.put(journalTitleKey, title);

            // Adds up the sizes of the historical rate business event sets of all handlers of this
            // journal; with no handlers the sum is 0.
            int historicalRateBECount = j.getJournalFolderHandler().getAllHistoricalRateJournalHandlers().stream()
                    .map(HistoricalRateJournalHandler::getAllHistoricalRateBEs)
                    .mapToInt(Set::size)
                    .sum();
            journalStats.put(historicalRateBusinessEventCountKey, historicalRateBECount);

            journalStatsList.add(journalStats);
        }
        retVal.put(journalStatisticsKey, journalStatsList);
        retVal.put(allJournalCountKey, allJournalCount);
        retVal.put(activeJournalCountKey, activeJournalCount);
        return retVal;
    }

    /**
     * Position counts come from a single set of debit saldo switch positions: the total is its
     * size and the consolidation count is the subset the handler flags as consolidation saldo
     * switches.
     */
    private Map<String, Object> getSaldoSwitchStats(SummaRoot summaRoot) {
        Map<String, Object> retVal = new HashMap<>();
        LedgerSaldoSwitchHandler ledgerSaldoSwitchHandler = summaRoot.getLedgerSaldoSwitchHandler();
        retVal.put(accountSaldoSwitchCountKey, ledgerSaldoSwitchHandler.getAllSaldoSwitchActivationAccounts().size());
        Set<FinancialPosition> allDebitSaldoSwitchPositions = ledgerSaldoSwitchHandler.getAllDebitSaldoSwitchPositions();
        retVal.put(positionSaldoSwitchCountKey, allDebitSaldoSwitchPositions.size());
        // Stream count() yields a long, so this entry is a Long while the two size() entries above
        // are Integers.
        retVal.put(consoSaldoSwitchCountKey, allDebitSaldoSwitchPositions.stream().filter(ledgerSaldoSwitchHandler::isConsolidationPositionSaldoSwitch).count());
        return retVal;
    }

    /**
     * Returns the latest legal consolidation posting time as epoch milliseconds in a string, e.g.
     * an instant one second after the epoch gives "1000", or null when none exists.
     */
    private @NotNull Map<String, Object> getConsolidationStats(@NotNull SummaRoot summaRoot) {
        Instant instant = summaRoot.getLegalConsolidationManager().getLatestPostingCreatedInstant();
        var epochMilli = Optional.ofNullable(instant).map(Instant::toEpochMilli).map(Object::toString).orElse(null);

        // A HashMap is used for the inner map because it accepts the null value; the outer Map.of
        // is immutable, which is fine since the caller only copies it with putAll.
        Map<String, Object> conso1Stats = new HashMap<>();
        conso1Stats.put(conso1LastCreatedKey, epochMilli);

        return Map.of(conso1StatsKey, conso1Stats);
    }

    /**
     * Counts by running the currency conversion iterator to its end.
     */
    private long getConversionCount() {
        return IteratorUtil.getIterationCount(SummaRoot.current().getCurrencyFacade().getCurrencyConversionIterator());
    }

    private long getDisplayCurrencyCount() {
        return IteratorUtil.getIterationCount(SummaRoot.current().getCurrencyFacade().getDisplayCurrencyIterator(false));
    }

    private long getTransactionCurrencyCount() {
        return IteratorUtil.getIterationCount(SummaRoot.current().getCurrencyFacade().getTransactionCurrencyIterator(false, false, false));
    }

    /**
     * Convenience form of addReportRowWithText with no tooltip.
     */
    private void addReportRow(SimpleTableReport report, String text, Object value, @NotNull Symbol trafficLight) {
        addReportRowWithText(report, text, value, trafficLight, ln.base_data.text.Text.NIL);
    }

    private void addReportRowWithText(SimpleTableReport report, String text, Object value, @NotNull Symbol trafficLight, @NotNull ln.base_data.text.Text tooltip) {
        SimpleTableReport.Row row = report.addRow();
        addRowValues(row, text, value, trafficLight, tooltip);
    }

    /**
     * Writes the three cells of one row in column order: label with its tooltip, value, then an
     * empty text carrying the bullet.
     */
    private void addRowValues(SimpleTableReport.Row row, String text, Object value, @NotNull Symbol trafficLight, @NotNull ln.base_data.text.Text tooltip) {
        row.addValue(text, Symbol.NIL, null, false, tooltip);
        // Only Long values are formatted with a default-locale DecimalFormat, which adds grouping
        // separators; Integer values such as the saldo switch counts are added raw without
        // grouping.
        if (value instanceof Long) {
            row.addValue(new DecimalFormat().format(value));
        } else {
            row.addValue(value);
        }
        row.addValue("", trafficLight, null);
    }

    private long getTransactionCategoryCount() {
        return SummaRoot.current().getTransactionTypeModel().getTransactionCategories().size();
    }

    /**
     * Counts only those attributables of the transaction type model that are user-defined
     * transaction types.
     */
    private long getUserDefinedTransactionTypeCount() {
        Iterator<Attributable> iteratorForUDTT = SummaRoot.current().getTransactionTypeModel().getAllAttributables();
        long count = 0;
        while (iteratorForUDTT.hasNext()) {
            Attributable element = iteratorForUDTT.next();
            if (element instanceof UserDefinedTransactionType) {
                count++;
            }
        }
        return count;
    }

    private long getValuationLevelGroupCount() {
        return SummaRoot.current().getValuationLevelModel().getAllValuationLevelGroups().size();
    }

    /**
     * Counts delta valuation levels only, as returned by the valuation level model.
     */
    private long getValuationLevelCount() {
        return SummaRoot.current().getValuationLevelModel().getAllDeltaValuationLevels().size();
    }

    /**
     * Counts the legal entity partners for which isUserDefined returns true, by filtering the full
     * partner iterator.
     */
    private long getUserDefinedPartnerCount() {
        return IteratorUtil.getIterationCount(new IteratorUtil.FilterIterator<LegalEntityPartnerItem>(SummaRoot.current().getLegalEntityPartnerFacade().getAllLegalEntityPartner()) {
            @Override
            public boolean accept(LegalEntityPartnerItem t) {
                return t.isUserDefined();
            }
        });
    }

    private long getPartnerGroupCount() {
        return IteratorUtil.getIterationCount(SummaRoot.current().getLegalEntityPartnerFacade().getAllLegalEntityPartnerGroups());
    }

    /**
     * Counts all accounts and, for those with an account type, sorts them into unit-type and
     * value-type buckets stored in a nested map.
     */
    private Map<String, Object> getAccountStats() {
        Map<String, Object> retVal = new HashMap<>();

        // Held as int, so the accountCount entry is an Integer while the topic counts are Longs.
        int countOfAllAccounts = 0;
        long accountWithUnitPercentage = 0;
        long accountWithUnitQuantity = 0;
        long accountWithTopicValueTypeDelta = 0;
        long accountWithTopicValueTypeSaldo = 0;
        long accountWithTopicValueTypeSaldoPeriodicUpdate = 0;

        Iterator<Account> allAccounts = AccountUtil.getAllAccounts();
        while (allAccounts.hasNext()) {
            countOfAllAccounts++;
            AccountType accountType = allAccounts.next().getAccountType();
            // Accounts without a type still count towards the total but fall into no bucket.
            if (accountType == null) {
                continue;
            }
            // only accounts of unit type 11 are counted by value type
            switch (accountType.getUnitType()) {
                case 11:
                    break;
                case 12: {
                    accountWithUnitPercentage++;
                    continue;
                }
                case 13: {
                    accountWithUnitQuantity++;
                    continue;
                }
                default:
                    continue;
            }
            // Value types 1, 2 and 3 each feed one bucket; any other value type adds nothing.
            switch (accountType.getValueType()) {
                case 1: {
                    accountWithTopicValueTypeDelta++;
                    break;
                }
                case 2: {
                    accountWithTopicValueTypeSaldoPeriodicUpdate++;
                    break;
                }
                case 3: {
                    accountWithTopicValueTypeSaldo++;
                    break;
                }
            }
        }

        retVal.put(accountCountKey, countOfAllAccounts);
        Map<String, Object> topicStats = new HashMap<>();
        topicStats.put("unitPercentage", accountWithUnitPercentage);
        topicStats.put("unitQuantity", accountWithUnitQuantity);
        topicStats.put("valueTypeDelta", accountWithTopicValueTypeDelta);
        topicStats.put("valueTypeSaldoPeriodicUpdate", accountWithTopicValueTypeSaldoPeriodicUpdate);
        topicStats.put("valueTypeSaldo", accountWithTopicValueTypeSaldo);
        retVal.put(accountTopicsCountKey, topicStats);
        return retVal;
    }

    /**
     * Sums over every financial position model the number of FinancialPosition nodes in its
     * position tree.
     */
    private long getPositionCount() {
        long countOfAllPositions = 0;

        Iterator<FinancialPositionModel> allModels = SummaIndexManager.current().getFinancialPositionModelClassIndex().getAllElements();
        while (allModels.hasNext()) {
            FinancialPositionModel financialPositionModel = allModels.next();
            // The tree iterator includes the model's root, so the root is counted too when it is
            // itself a FinancialPosition.
            Iterator<Position> positionTreeIterator = IteratorUtil.getTreeIterator(new Tree<Position>() {
                @Override
                public Position getRoot() {
                    return financialPositionModel.getRoot();
                }

                @Override
                public Iterator<Position> getChildren(Position t) {
                    return t.getChildren().iterator();
                }
            });
            int iterationCount = IteratorUtil.getIterationCount(new IteratorUtil.FilterIterator<Position>(positionTreeIterator) {
                @Override
                public boolean accept(Position t) {
                    return t instanceof FinancialPosition;
                }
            });
            countOfAllPositions += iterationCount;
        }
        return countOfAllPositions;
    }

    private long getPersistentValueCount() {
        return ValueDatabaseFacade.getAllDatabaseValueCount();
    }

    private long getEnhancedValueCount() {
        // Adds the two separate counts from AnalyserUtil to give one enhanced value figure.
        return AnalyserUtil.getEnhancedPersistentValueCount() + AnalyserUtil.getPositionSaldoSwitchValuesCount();
    }

    /**
     * Generates a Map with the number of instances per class name
     * in the system.
     */
    private Map<String, Integer> getInstanceCountPerClass(SnapshotReport snapshotReport) {
        // Sorts the snapshot's per-class counts from largest to smallest; among classes with equal
        // counts at the cut-off, which ones are kept depends on the source map's iteration order.
        var sorted = snapshotReport.getInstanceCountPerClass().entrySet().stream()
            .sorted(Map.Entry.<String, Integer>comparingByValue(Comparator.reverseOrder()))
            .iterator();
        Map<String, Integer> transformed = new HashMap<>();
        // we report only the stats of 100 classes with the largest number of instances
        for (int i = 0; i < MAX_CLASSES_REPORTED && sorted.hasNext(); i++) {
            Map.Entry<String, Integer> e = sorted.next();
            transformed.put(e.getKey(), e.getValue());
        }
        // the remaining classes are summed up
        int counter = 0;
        while (sorted.hasNext()) {
            counter += sorted.next().getValue();
        }
        transformed.put(OTHER_CLASSES, counter);
        return transformed;
    }

}
