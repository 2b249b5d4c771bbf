package com.calnolio.summa.servlet.communication.imdb.servlet.misc;

import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.excel.export.ExcelExporter;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.sarah.server.memory.TransientCacheManager;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.database.accountvalue.database.PersistentValue;
import com.calnolio.summa.database.accountvalue.database.ValueDatabaseFacade;
import com.calnolio.summa.database.model.DeveloperSettings;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.datalevel.ValuationLevelGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.PersistentAccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.susaimport.SuSaImport;
import com.calnolio.summa.servlet.communication.imdb.servlet.misc.analyser.BookingEntriesDumpAnalyser;
import com.calnolio.summa.servlet.communication.imdb.servlet.misc.analyser.BreakdownAnalyser;
import com.calnolio.summa.servlet.communication.imdb.servlet.misc.analyser.LargeBusinessEventReportCreator;
import com.calnolio.summa.servlet.communication.imdb.servlet.misc.analyser.NoBookingDumpAnalyser;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.ValueAnalyzerAggregationLevel;
import com.calnolio.summa.shared.ValueSourceOrDimension;
import com.calnolio.summa.shared.communication.servlet.imdb.DevelopActionsServlet;
import com.calnolio.summa.shared.container.ReopenClosedSuSaImportsContainer;
import com.calnolio.summa.shared.container.consolidation.ValuationLevelDeltaType;
import com.calnolio.summa.shared.container.businessevent.ReopenClosedBusinessEventsContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;

import java.io.File;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Comparator;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Random;
import java.util.TreeMap;

import ln.base_data.Data;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_data.uri.URIPath;
import ln.base_util.StringUtil;
import ln.imdb.DatabaseAccess;
import ln.imdb.DatabaseAccessPostRunner;
import ln.imdb.caching.TransientCache;
import ln.imdb.txn.Transaction;

import calnolio.plaf.jre.service.excel.JREExcelUtil;
import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelHandler;
import calnolio.service.excel.ExcelVersion;
import calnolio.service.excel.ExcelWorkbook;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The developer and support actions: analyses and reports of the running model, the developer
 * settings of the server and the transient caches. Server file paths are given by the caller.
 */
public class DevelopActionsServletImpl extends AbstractIMDBServlet implements DevelopActionsServlet {

	@NotNull
	private static <T extends Identifiable> T get(long oid) throws ServerAccessException {
		try {
			return IdentifiableManager.current().getIdentifiable(oid);
		}
		catch (IdentifiableNotFoundException e) {
			throw new ServerAccessException(e);
		}
	}

	@NotNull
	private static DeveloperSettings settings() {
		return SummaRoot.current().getDeveloperSettings();
	}

	/** Answer of the actions this server can't carry out, with what is missing. */
	@NotNull
	private static ServerAccessException notSupported(@NotNull String action, @NotNull String missing) {
		return new ServerAccessException((Data) Text.safeValueOf("The server does not support the developer action '" + action + "': "
				+ missing + "."));
	}

	/** The values sheet read last by readExcelSheetWithValues, compared by readComparisonExcelTableExportedToFile. */
	@Nullable
	private static volatile PersistentValueExcelExportTable readValuesSheet;
	@Nullable
	private static volatile File readValuesFile;

	@NotNull
	private static MonthRange valuesMonthRange() {
		return SummaRoot.current().getTimeLevelModel().getTotalTimeLevelMonthRange();
	}

	/** Reads the first sheet of a values export (the layout of PersistentValueExcelExportTable). */
	@Override
	public void readExcelSheetWithValues(String filePath) throws ServerAccessException {
		File file = new File(filePath);
		try {
			ExcelWorkbook workbook = ExcelHandler.get().createWorkbook(JREExcelUtil.getFileURI(file));
			PersistentValueExcelExportTable sheet = new PersistentValueExcelExportTable(workbook.getSheet(0), valuesMonthRange());
			synchronized (DevelopActionsServletImpl.class) {
				readValuesSheet = sheet;
				readValuesFile = file;
			}
		}
		catch (ExcelException e) {
			throw new ServerAccessException(e);
		}
	}

	@Override
	@NotNull
	public Map<String, SimpleTableReport> readLargeBusinessEvents(long maxDurationInMinutes) {
		// The client sends the minimum number of entries an event must have to be listed.
		Map<String, SimpleTableReport> result = new HashMap<>();
		result.put("Large business events", new LargeBusinessEventReportCreator().create(maxDurationInMinutes));
		return result;
	}

	@Override
	@NotNull
	public Map<String, SimpleTableReport> readAnalysisOfBookingEntriesDump(String path) {
		return new BookingEntriesDumpAnalyser().readAnalysisOfBookingEntriesDumpCreated(path);
	}

	@Override
	@NotNull
	public Map<String, SimpleTableReport> readAnalysisOfNoBookingDataDump(@NotNull String path) {
		return new NoBookingDumpAnalyser().readAnalysisOfNoBookingDataDump(path);
	}

	@Override
	public void readNoBookingDataDump(@NotNull String path) {
		new NoBookingDumpAnalyser().createNoBookingDataDump(path);
	}

	/** The client sends the old and the new breakdown file. */
	@Override
	public SimpleTableReport readAnalysisOfBreakDowns(@NotNull String dumpPath, @NotNull String separator) {
		return new BreakdownAnalyser().analyseBreakDowns(dumpPath, separator);
	}

	@Override
	@NotNull
	public SimpleTableReport readMissingCarriedForwardAccounts() {
		return new FindMissingCarriedForwardAccountsReportCreator().create();
	}

	@Override
	@NotNull
	public SimpleTableReport readRestUriPaths(@NotNull List<String> exceptionUriPaths, @NotNull String endpoint) {
		// One row per path: the object it addresses (empty where none) and its address below the endpoint.
		SimpleTableReport report = new SimpleTableReport();
		report.addColumn(SimpleTableReport.ALIGN_LEFT, new Data[]{(Data) Text.valueOf("URI path")}, false);
		report.addColumn(SimpleTableReport.ALIGN_LEFT, new Data[]{(Data) Text.valueOf("Object")}, false);
		report.addColumn(SimpleTableReport.ALIGN_RIGHT, new Data[]{(Data) Text.valueOf("OID")}, false);
		report.addColumn(SimpleTableReport.ALIGN_LEFT, new Data[]{(Data) Text.valueOf("Type")}, false);
		report.addColumn(SimpleTableReport.ALIGN_LEFT, new Data[]{(Data) Text.valueOf("Address")}, false);
		for (String path : exceptionUriPaths) {
			URIPath uriPath = URIPath.parse(path.trim());
			Identifiable found;
			try {
				found = IdentifiableUtil.getNullableIdentifiable(Identifiable.class, uriPath);
			}
			catch (IllegalArgumentException e) {
				found = null;
			}
			SimpleTableReport.Row row = report.addRow();
			row.addValue(uriPath.stringValue(), Symbol.NIL, null, false);
			row.addValue(found == null ? "" : found.getNameAsString(), Symbol.NIL, null, false);
			row.addValue(found == null ? null : found.getObjectID());
			row.addValue(found == null ? "" : found.getClass().getSimpleName(), Symbol.NIL, null, false);
			row.addValue(endpoint + uriPath.stringValue(), Symbol.NIL, null, false);
		}
		return report;
	}

	/** One row per statistic; nested statistics are shown in their text form. */
	@Override
	@NotNull
	public SimpleTableReport readDatabaseAnalyser() {
		SimpleTableReport report = new SimpleTableReport();
		report.addColumn(SimpleTableReport.ALIGN_LEFT, new Data[]{(Data) Text.valueOf("Statistic")}, false);
		report.addColumn(SimpleTableReport.ALIGN_LEFT, new Data[]{(Data) Text.valueOf("Value")}, false);
		for (Map.Entry<String, Object> entry : new TreeMap<>(new DatabaseAnalyser().getDatabaseStats()).entrySet()) {
			SimpleTableReport.Row row = report.addRow();
			row.addValue(entry.getKey(), Symbol.NIL, null, false);
			row.addValue(String.valueOf(entry.getValue()), Symbol.NIL, null, false);
		}
		return report;
	}

	@Override
	@NotNull
	public SimpleTableReport readValueDatabaseAnalyzer(Map<SummaKeys.Constants.Dimension, Long> valuesAndDimensions,
			Map<SummaKeys.Constants.Dimension, ValueAnalyzerAggregationLevel> dimensionsAndDataAggregationLevel,
			ValueSourceOrDimension inputOrigin) {
		return new PersistentValueCountReport().buildReport(valuesAndDimensions, dimensionsAndDataAggregationLevel, inputOrigin);
	}

	@Override
	@NotNull
	public String readComparisonExcelTableExportedToFile(String separator) throws ServerAccessException {
		PersistentValueExcelExportTable sheet;
		File sheetFile;
		synchronized (DevelopActionsServletImpl.class) {
			sheet = readValuesSheet;
			sheetFile = readValuesFile;
		}
		if (sheet == null || sheetFile == null) {
			throw new ServerAccessException((Data) Text.safeValueOf("No values sheet has been read (readExcelSheetWithValues)."));
		}
		// The comparison walks both tables in the order of their key columns, so the current values
		// are sorted by those (as the export sorts them).
		MonthRange range = valuesMonthRange();
		List<PersistentValue> values = new ArrayList<>();
		ValueDatabaseFacade.getIteratorOverAllDatabaseValues().forEachRemaining(values::add);
		PersistentValueExcelExportTable unsorted = new PersistentValueExcelExportTable(values, range);
		List<Integer> order = new ArrayList<>();
		for (int i = 0; i < values.size(); i++) {
			order.add(i);
		}
		order.sort(Comparator.comparing(i -> keyOf(unsorted, i)));
		List<PersistentValue> sorted = new ArrayList<>();
		for (int i : order) {
			sorted.add(values.get(i));
		}
		PersistentValueExcelExportTable current = new PersistentValueExcelExportTable(sorted, range);
		ComparisonExportTable comparison = new ComparisonExportTable(sheet, current, sheetFile.getName(), "Datenbank");
		String baseName = sheetFile.getName().replaceFirst("\\.[^.]*$", "");
		File target = new File(sheetFile.getAbsoluteFile().getParentFile(),
				baseName + separator + "Vergleich." + ExcelVersion.EXCEL_2007.getFileExtension());
		try {
			ExcelExporter.createExporter(ExcelVersion.EXCEL_2007).execute(comparison, target, true, true);
		}
		catch (ExcelException e) {
			throw new ServerAccessException(e);
		}
		return target.getAbsolutePath();
	}

	/** The key columns (all but the value) of the row, joined for sorting. */
	@NotNull
	private static String keyOf(@NotNull PersistentValueExcelExportTable table, int row) {
		StringBuilder key = new StringBuilder();
		for (int column = 0; column < 8; column++) {
			key.append(table.getDataItem(row, column)).append('\u0000');
		}
		return key.toString();
	}

	@Override
	@NotNull
	public List<String> readFinancialPositionAndGenerateExcelReports() throws ServerAccessException {
		throw notSupported("readFinancialPositionAndGenerateExcelReports",
				"nothing tells which financial positions are read nor where the reports are written");
	}

	/** The change events of the object with the oid (the client sends any oid). */
	@Override
	@Nullable
	public SimpleTableReport readChangeEventsForOID(long financialAreaOID) throws ServerAccessException {
		Identifiable identifiable = get(financialAreaOID);
		return SummaRoot.current().getChangeEventManager().getChangeEventSimpleTableReportCreatorForIdentifiable(identifiable, true)
				.create(Comparator.comparing(String::valueOf));
	}

	@Override
	@NotNull
	public String readNameForOID(long oid) throws ServerAccessException {
		Identifiable identifiable = get(oid);
		return identifiable.getNameAsString();
	}

	/** The closed events of the area's journals, by event number; marked ones are assigned. */
	@Override
	@NotNull
	public List<ReopenClosedBusinessEventsContainer> readSortedClosedBusinessEventsForFinancialAreaOID(long financialAreaOid)
			throws ServerAccessException {
		FinancialArea financialArea = get(financialAreaOid);
		List<BusinessEvent> closed = new ArrayList<>();
		Iterator<TimeLevel> levels = SummaRoot.current().getTimeLevelModel().getTimeLevelIterator(false);
		while (levels.hasNext()) {
			Iterator<BusinessEvent> events = levels.next().getJournal(financialArea).getBusinessEvents();
			while (events.hasNext()) {
				BusinessEvent event = events.next();
				if (event.isClosed()) {
					closed.add(event);
				}
			}
		}
		closed.sort(Comparator.comparingInt(BusinessEvent::getBusinessEventNumber));
		List<ReopenClosedBusinessEventsContainer> result = new ArrayList<>();
		for (BusinessEvent event : closed) {
			result.add(new ReopenClosedBusinessEventsContainer(event.getNameAsString(), event.getBusinessEventNumber(),
					event.getObjectID(), settings().isMarkedToBeOpenedBusinessEvent(event)));
		}
		return result;
	}

	@Override
	public void createListOfBusinessEventsMarkedToBeReopened(@Nullable List<Long> businessEventOids) {
		settings().markBusinessEventsToBeReopened(businessEventOids);
	}

	/** The closed imports by name; marked ones are assigned. */
	@Override
	@NotNull
	public List<ReopenClosedSuSaImportsContainer> readSortedClosedSuSaImports() {
		List<SuSaImport> closed = new ArrayList<>();
		Iterator<SuSaImport> imports = SummaRoot.current().getSuSaImportManager().getAllSuSaImports();
		while (imports.hasNext()) {
			SuSaImport suSaImport = imports.next();
			if (suSaImport.isClosed()) {
				closed.add(suSaImport);
			}
		}
		closed.sort(Comparator.comparing(SuSaImport::getNameAsString));
		List<ReopenClosedSuSaImportsContainer> result = new ArrayList<>();
		for (SuSaImport suSaImport : closed) {
			result.add(new ReopenClosedSuSaImportsContainer(suSaImport.getNameAsString(), suSaImport.getObjectID(),
					settings().isMarkedToBeOpenedSuSaImport(suSaImport)));
		}
		return result;
	}

	@Override
	public void createListOfSuSaImportsMarkedToBeReopened(@Nullable List<Long> sortedSuSaImportsOidsToReopen) {
		settings().markSuSaImportsToBeReopened(sortedSuSaImportsOidsToReopen);
	}

	@Override
	@NotNull
	public List<FinancialAreaTreeDataNode> readChangedFirstMonthLegalEntityTDNList() throws ServerAccessException {
		throw notSupported("readChangedFirstMonthLegalEntityTDNList",
				"the model keeps no changed first month of the financial year beside a legal entity's current one");
	}

	@Override
	public void createChangedFirstMonths(@NotNull Map<Long, Integer> firstMonthForLegalEntityOid) throws ServerAccessException {
		for (Map.Entry<Long, Integer> entry : firstMonthForLegalEntityOid.entrySet()) {
			PersistentAccountingArea legalEntity = get(entry.getKey());
			legalEntity.setFirstMonthOfFinancialYear(entry.getValue());
		}
	}

	@Override
	@Nullable
	public File readRecordAccountValuesFile() {
		return settings().readRecordAccountValuesFile();
	}

	@Override
	public void executeWritingRecordAccountValue(@Nullable File file) {
		settings().recordAccountValues(file);
	}

	@Override
	public void executeWritingStopRecordingAccountValues() {
		settings().recordAccountValues(null);
	}

	@NotNull
	@SuppressWarnings({"rawtypes", "unchecked"})
	private static List<TransientCache<?, ?>> caches() {
		return TransientCacheManager.getCaches(Transaction.current().getIMDB());
	}

	@Override
	@NotNull
	@SuppressWarnings({"rawtypes", "unchecked"})
	public MediaDocument readTransientCaches() {
		return TransientCacheStatusFactory.createStatusMediaDocument((Collection) caches());
	}

	@Override
	public void executeWritingClearTransientCaches() {
		for (TransientCache<?, ?> cache : caches()) {
			cache.clearAll(Transaction.current().getRevision());
		}
	}

	@Override
	public void updateServerSideTransientCachesEnabledSetting(boolean isServerSideTransientCachingEnabled) {
		settings().updateServerSideTransientCachesEnabledSetting(isServerSideTransientCachingEnabled);
	}

	@Override
	public boolean readIsServerSideTransientCachesEnabled() {
		return settings().readIsServerSideTransientCachesEnabled();
	}

	@Override
	public void updateParallelValuesFetchingEnabledSetting(boolean isParallelValuesFetchingEnabled) {
		settings().updateParallelValuesFetchingEnabledSetting(isParallelValuesFetchingEnabled);
	}

	@Override
	public boolean readIsParallelValuesFetchingEnabled() {
		return settings().readIsParallelValuesFetchingEnabled();
	}

	/** One row per transient cache, in the order its index is used by the cache limit updates. */
	@Override
	@NotNull
	public SimpleTableReport createCacheReport() {
		SimpleTableReport report = new SimpleTableReport();
		report.addColumn(SimpleTableReport.ALIGN_RIGHT, new Data[]{(Data) Text.valueOf("Index")}, false);
		report.addColumn(SimpleTableReport.ALIGN_LEFT, new Data[]{(Data) Text.valueOf("Cache")}, false);
		report.addColumn(SimpleTableReport.ALIGN_RIGHT, new Data[]{(Data) Text.valueOf("Size (bytes)")}, false, true);
		report.addColumn(SimpleTableReport.ALIGN_RIGHT, new Data[]{(Data) Text.valueOf("Limit (bytes)")}, false);
		report.addColumn(SimpleTableReport.ALIGN_RIGHT, new Data[]{(Data) Text.valueOf("Computing")}, false);
		List<TransientCache<?, ?>> caches = caches();
		for (int i = 0; i < caches.size(); i++) {
			TransientCache<?, ?> cache = caches.get(i);
			SimpleTableReport.Row row = report.addRow();
			row.addValue(i);
			row.addValue(cache.getName(), Symbol.NIL, null, false);
			row.addValue(cache.getMemorySize());
			row.addValue(cache.getMemoryLimit());
			row.addValue(cache.currentlyComputingSize());
		}
		return report;
	}

	/** The client sends the cache's index (see createCacheReport) and the new limit in bytes. */
	@Override
	public void updateCacheLimit(int newLimit, long timeout) throws ServerAccessException {
		cache(newLimit).setMemoryLimit(timeout);
	}

	/** The client sends the cache's index (see createCacheReport). */
	@Override
	public void updateReduceCacheSizeToHalf(int currentSize) throws ServerAccessException {
		cache(currentSize).reduceToHalf();
	}

	@NotNull
	private static TransientCache<?, ?> cache(int index) throws ServerAccessException {
		List<TransientCache<?, ?>> caches = caches();
		if (index < 0 || index >= caches.size()) {
			throw new ServerAccessException((Data) Text.safeValueOf("There is no transient cache with index " + index + "."));
		}
		return caches.get(index);
	}

	@Override
	public void createComplexConsolidatedStatementScenario(Name financialPositionSetName, int financialPositionCount,
			int realFinancialPositionCount, long consolidationPoolOID) throws ServerAccessException {
		throw notSupported("createComplexConsolidatedStatementScenario",
				"its executable folders need the licences FI_BASIS and FI_CONSOLIDATION_2, and this server has no licence");
	}

	@Override
	public void createRepositoryTree() throws ServerAccessException {
		throw notSupported("createRepositoryTree",
				"nothing tells what the repository tree holds");
	}

	@Override
	public void createPseudoWorkspaces(int numberOfWorkspaces, int numberOfValuationLevels) throws ServerAccessException {
		throw notSupported("createPseudoWorkspaces",
				"nothing tells which kind of workspace to create, nor what the second number (a depth of 0 to 2 in the client) means for it");
	}

	@Override
	public void createPseudoValuationLevelGroups(int numberOfValuationLevelGroups) {
		List<String> names = namesOf(SummaRoot.current().getValuationLevelModel().getAllValuationLevelGroups());
		for (int i = 1; i <= numberOfValuationLevelGroups; i++) {
			ValuationLevelGroup.create(Name.valueOf(uniqueName(names, "Pseudo-Bewertungsebenengruppe " + i)), false, null);
		}
	}

	@NotNull
	private static List<String> namesOf(@NotNull Collection<? extends Identifiable> elements) {
		List<String> names = new ArrayList<>();
		for (Identifiable element : elements) {
			names.add(element.getNameAsString());
		}
		return names;
	}

	/** The name made unique among the names, which then include it. */
	@NotNull
	private static String uniqueName(@NotNull List<String> names, @NotNull String name) {
		String unique = StringUtil.createUniqueName(names, name);
		names.add(unique);
		return unique;
	}

	@Override
	public void createPseudoValuationLevels(int numberOfValuationLevels) {
		List<String> names = namesOf(SummaRoot.current().getValuationLevelModel().getAllDeltaValuationLevels());
		for (int i = 1; i <= numberOfValuationLevels; i++) {
			ValuationLevelDelta.create(Name.valueOf(uniqueName(names, "Pseudo-Bewertungsebene " + i)), false,
					ValuationLevelDeltaType.DEFAULT_DELTA, null);
		}
	}

	@Override
	public void executeReadingDummyTransaction(long numberOfTransactions) {
		scheduleDummyTransactions(numberOfTransactions, false);
	}

	@Override
	public void executeWritingDummyTransaction(long numberOfTransactions) {
		scheduleDummyTransactions(numberOfTransactions, true);
	}

	/**
	 * Schedules the number of empty database accesses to run after this one, each in its own
	 * transaction (write ones one at a time), to load the transaction handling.
	 */
	private static void scheduleDummyTransactions(long count, boolean write) {
		DatabaseAccess current = DatabaseAccess.current();
		for (long i = 0; i < count; i++) {
			String name = (write ? "dummy write transaction " : "dummy read transaction ") + i + " of " + current.getName();
			current.addScheduledPostDatabaseAccessRunner(name, new DatabaseAccessPostRunner() {
				@Override
				public DatabaseAccess createDatabaseAccess() {
					return new DatabaseAccess(name) {
						@Override
						protected void execute() {
							// The transaction itself is the work.
						}

						@Override
						public boolean isWriteAccess() {
							return write;
						}
					};
				}

				@Override
				public void run() {
					// The executor runs the access of createDatabaseAccess instead.
				}
			});
		}
	}

	@Override
	public void executeWritingSetEnableBoolinator(boolean boolinatorEnabled) {
		settings().setBoolinatorEnabled(boolinatorEnabled);
	}

	@Override
	public boolean executeReadingIsEnableBoolinator() {
		return settings().isBoolinatorEnabled();
	}

	@Override
	public void executeReadingBeerFest() throws ServerAccessException {
		throw notSupported("executeReadingBeerFest",
				"nothing tells what the action does");
	}

	@Override
	public Map<IdentifiableView, Map<IdentifiableView, Integer>> executeWritingCreateComments(int numberOfBusinessEvents)
			throws ServerAccessException {
		throw notSupported("executeWritingCreateComments",
				"nothing tells what the comments are written on nor what the counts in the answer count");
	}

	@Override
	public void executeWritingCreateRandomChangeEvents(int numberOfRandomChangeEvents) throws ServerAccessException {
		List<Identifiable> owners = IdentifiableManager.current().getAllIdentifiables();
		if (owners.isEmpty()) {
			throw new ServerAccessException((Data) Text.safeValueOf("The model holds no objects to record change events on."));
		}
		Random random = new Random();
		for (int i = 0; i < numberOfRandomChangeEvents; i++) {
			// The model's own actions are 5000 to 5047; 5023 and 5038 are unused.
			int actionID;
			do {
				actionID = 5000 + random.nextInt(48);
			} while (actionID == 5023 || actionID == 5038);
			ChangeEventService.get().create(owners.get(random.nextInt(owners.size())), actionID);
		}
	}
}
