/*
 * Declares the remote calls behind a set of developer and diagnostic actions. The interface is
 * tagged @Servlet(892), and every method carries its own distinct @MethodKey, one of the @Read,
 * @Create, @Update, @ExecuteReading or @ExecuteWriting annotations, and a ServerAccessException
 * clause. The calls fall into loose groups: dump and database analyses that return
 * SimpleTableReport tables, reopen lists for closed business events and imports, first-month
 * changes for legal entities, account value recording, switches for caches and parallel fetching,
 * and generators of pseudo or random test data. No state is declared here, so any link between
 * calls lies in the implementing server.
 */
package com.calnolio.summa.shared.communication.servlet.imdb;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.framework.annotation.Create;
import com.calnolio.sarah.shared.communication.framework.annotation.ExecuteReading;
import com.calnolio.sarah.shared.communication.framework.annotation.ExecuteWriting;
import com.calnolio.sarah.shared.communication.framework.annotation.MethodKey;
import com.calnolio.sarah.shared.communication.framework.annotation.Read;
import com.calnolio.sarah.shared.communication.framework.annotation.Servlet;
import com.calnolio.sarah.shared.communication.framework.annotation.Update;
import com.calnolio.sarah.shared.communication.framework.servlet.PackagedResponseServlet;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.ValueAnalyzerAggregationLevel;
import com.calnolio.summa.shared.ValueSourceOrDimension;
import com.calnolio.summa.shared.container.ReopenClosedSuSaImportsContainer;
import com.calnolio.summa.shared.container.businessevent.ReopenClosedBusinessEventsContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;

import java.io.File;
import java.util.List;
import java.util.Map;

import ln.base_data.text.Name;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Servlet(892)
public interface DevelopActionsServlet extends PackagedResponseServlet {

    /**
     * Returns nothing, so the outcome of reading the sheet at filePath shows only through
     * server-side effects or a thrown ServerAccessException.
     */
    @Read
    @MethodKey(743)
    void readExcelSheetWithValues(String filePath) throws ServerAccessException;

    @MethodKey(744)
    @Read
    @NotNull
    Map<String, SimpleTableReport> readLargeBusinessEvents(long maxDurationInMinutes) throws ServerAccessException;

    @MethodKey(745)
    @Read
    @NotNull
    Map<String, SimpleTableReport> readAnalysisOfBookingEntriesDump(String path) throws ServerAccessException;

    @MethodKey(746)
    @Read
    @NotNull
    Map<String, SimpleTableReport> readAnalysisOfNoBookingDataDump(@NotNull String path) throws ServerAccessException;

    /**
     * Takes the same kind of dump path as the analysis above but is void, so it yields no table to
     * the caller.
     */
    @MethodKey(747)
    @Read
    void readNoBookingDataDump(@NotNull String path) throws ServerAccessException;

    @MethodKey(748)
    @Read
    SimpleTableReport readAnalysisOfBreakDowns(@NotNull String dumpPath, @NotNull final String separator) throws ServerAccessException;

    @MethodKey(749)
    @Read
    @NotNull
    SimpleTableReport readMissingCarriedForwardAccounts() throws ServerAccessException;

    @MethodKey(750)
    @Read
    @NotNull
    SimpleTableReport readRestUriPaths(@NotNull List<String> exceptionUriPaths, @NotNull String endpoint) throws ServerAccessException;

    @MethodKey(751)
    @Read
    @NotNull
    SimpleTableReport readDatabaseAnalyser() throws ServerAccessException;

    /**
     * Takes two maps keyed by SummaKeys.Constants.Dimension: one pairs each dimension with a long
     * value, the other with a ValueAnalyzerAggregationLevel. The third argument is a
     * ValueSourceOrDimension for the input origin. Nothing in the signature forces the two maps to
     * have the same keys.
     */
    @MethodKey(752)
    @Read
    @NotNull
    SimpleTableReport readValueDatabaseAnalyzer(Map<SummaKeys.Constants.Dimension, Long> valuesAndDimensions, Map<SummaKeys.Constants.Dimension,
            ValueAnalyzerAggregationLevel> dimensionsAndDataAggregationLevel, ValueSourceOrDimension inputOrigin) throws ServerAccessException;

    @MethodKey(753)
    @Read
    @NotNull
    String readComparisonExcelTableExportedToFile(String separator) throws ServerAccessException;

    @MethodKey(754)
    @Read
    @NotNull
    List<String> readFinancialPositionAndGenerateExcelReports() throws ServerAccessException;

    @MethodKey(755)
    @Read
    @Nullable
    SimpleTableReport readChangeEventsForOID(long financialAreaOID) throws ServerAccessException;

    @MethodKey(756)
    @Read
    @NotNull
    String readNameForOID(long oid) throws ServerAccessException;

    @MethodKey(757)
    @Read
    @NotNull
    List<ReopenClosedBusinessEventsContainer> readSortedClosedBusinessEventsForFinancialAreaOID(long financialAreaOid) throws ServerAccessException;

    @MethodKey(758)
    @Create
    void createListOfBusinessEventsMarkedToBeReopened(@Nullable List<Long> businessEventOids) throws ServerAccessException;

    /**
     * Follows the same read-then-create pattern as the business events above, but for imports and
     * with no area OID argument.
     */
    @MethodKey(759)
    @Read
    @NotNull
    List<ReopenClosedSuSaImportsContainer> readSortedClosedSuSaImports() throws ServerAccessException;

    @MethodKey(760)
    @Create
    void createListOfSuSaImportsMarkedToBeReopened(@Nullable List<Long> sortedSuSaImportsOidsToReopen) throws ServerAccessException;

    @MethodKey(761)
    @Read
    @NotNull
    List<FinancialAreaTreeDataNode> readChangedFirstMonthLegalEntityTDNList() throws ServerAccessException;

    /**
     * Maps each legal entity OID to an Integer first month. The map itself must be non-null, but
     * its Integer values are boxed and carry no annotation.
     */
    @MethodKey(762)
    @Create
    void createChangedFirstMonths(@NotNull Map<Long, Integer> firstMonthForLegalEntityOid) throws ServerAccessException;

    @MethodKey(763)
    @Read
    @Nullable
    File readRecordAccountValuesFile() throws ServerAccessException;

    @MethodKey(764)
    @ExecuteWriting
    void executeWritingRecordAccountValue(@Nullable File file) throws ServerAccessException;

    @MethodKey(765)
    @ExecuteWriting
    void executeWritingStopRecordingAccountValues() throws ServerAccessException;

    @MethodKey(766)
    @Read
    @NotNull
    MediaDocument readTransientCaches() throws ServerAccessException;

    @MethodKey(767)
    @ExecuteWriting
    void executeWritingClearTransientCaches() throws ServerAccessException;

    @MethodKey(768)
    @Update
    void updateServerSideTransientCachesEnabledSetting(boolean isServerSideTransientCachingEnabled) throws ServerAccessException;

    @MethodKey(769)
    @Read
    boolean readIsServerSideTransientCachesEnabled() throws ServerAccessException;

    @MethodKey(770)
    @Update
    void updateParallelValuesFetchingEnabledSetting(boolean isParallelValuesFetchingEnabled) throws ServerAccessException;

    @MethodKey(771)
    @Read
    boolean readIsParallelValuesFetchingEnabled() throws ServerAccessException;

    @MethodKey(772)
    @NotNull
    @Create
    SimpleTableReport createCacheReport() throws ServerAccessException;

    /**
     * newLimit is an int and timeout a long; the signature gives no units or bounds for either.
     */
    @MethodKey(773)
    @Update
    void updateCacheLimit(final int newLimit, final long timeout) throws ServerAccessException;

    @MethodKey(774)
    @Update
    void updateReduceCacheSizeToHalf(final int currentSize) throws ServerAccessException;

    /**
     * Takes two separate int counts, financialPositionCount and realFinancialPositionCount,
     * together with a Name for the set and the OID of a consolidation pool.
     */
    @MethodKey(775)
    @Create
    void createComplexConsolidatedStatementScenario(final Name financialPositionSetName, final int financialPositionCount,
            final int realFinancialPositionCount, final long consolidationPoolOID) throws ServerAccessException;

    @MethodKey(776)
    @Create
    void createRepositoryTree() throws ServerAccessException;

    @MethodKey(1740)
    @Create
    void createPseudoWorkspaces(int numberOfWorkspaces, int numberOfValuationLevels) throws ServerAccessException;

    @MethodKey(1742)
    @Create
    void createPseudoValuationLevelGroups(int numberOfValuationLevelGroups) throws ServerAccessException;

    @MethodKey(1743)
    @Create
    void createPseudoValuationLevels(int numberOfValuationLevels) throws ServerAccessException;

    @MethodKey(2013)
    @ExecuteReading
    void executeReadingDummyTransaction(long numberOfTransactions) throws ServerAccessException;

    @MethodKey(2014)
    @ExecuteWriting
    void executeWritingDummyTransaction(long numberOfTransactions) throws ServerAccessException;

    @MethodKey(2787)
    @ExecuteWriting
    void executeWritingSetEnableBoolinator(boolean boolinatorEnabled) throws ServerAccessException;

    @MethodKey(2788)
    @ExecuteReading
    boolean executeReadingIsEnableBoolinator() throws ServerAccessException;

    @MethodKey(3430)
    @ExecuteReading
    void executeReadingBeerFest() throws ServerAccessException;

    @MethodKey(6349)
    @ExecuteWriting
    Map<IdentifiableView, Map<IdentifiableView, Integer>> executeWritingCreateComments(int numberOfBusinessEvents) throws ServerAccessException;

    @MethodKey(6542)
    @ExecuteWriting
    void executeWritingCreateRandomChangeEvents(int numberOfRandomChangeEvents) throws ServerAccessException;
}
