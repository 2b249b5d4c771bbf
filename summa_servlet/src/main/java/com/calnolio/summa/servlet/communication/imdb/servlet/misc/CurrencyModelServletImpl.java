/*
 * Moves currency conversion rates between the model and the client in three ways: export to an
 * Excel download, import from date-keyed rate data, and import from an uploaded Excel workbook.
 * For export, resolved conversions and time levels become one row per time level, conversion and
 * usable month in a private table class, which the Excel exporter reads cell by cell. Both import
 * paths first refuse to run while any persistent currency conversion is locked. They then collect
 * RowValueHolder rows and the set of time levels seen, group them with
 * CurrencyConversionImportDataContainer.buildDataMap, store every container and return a report
 * document built from the same containers.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc;

import com.calnolio.file.JdkFileBridge;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.excel.export.ExcelExportTable;
import com.calnolio.lisa.excel.export.ExcelExporter;
import com.calnolio.lisa.io.temporary.DefaultTempDirManager;
import com.calnolio.lisa.io.temporary.TempDir;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.util.status.Status;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.sarah.server.file.io.UploadFile;
import com.calnolio.sarah.server.modelaccess.IMDBManager;
import com.calnolio.sarah.server.session.LNFCSession;
import com.calnolio.sarah.servlet.communication.framework.AbstractIMDBServlet;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.businessevent.SingleTransactionCurrencyCapable;
import com.calnolio.summa.database.model.datalevel.ActualTimeLevel;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConversion;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.currencyconversion.CurrencyConversionImportDataContainer;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.currencyconversion.CurrencyConversionImportDataContainer.ColumnSettings;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.currencyconversion.CurrencyConversionImportDataContainer.RowValueHolder;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.currencyconversion.CurrencyConversionImportReportBuilder;
import com.calnolio.summa.database.model.fi.fi_currency2.businesslogic.currencyconversion.PersistentCurrencyConversion;
import com.calnolio.summa.shared.communication.servlet.imdb.CurrencyModelServlet;
import com.calnolio.summa.shared.fi.fi_currency2.currencyconversion.AverageAndYearToDateRateCalculator;
import com.calnolio.summa.shared.fi.fi_currency2.currencyconversion.AverageRateProvider;
import com.calnolio.summa.shared.fi.fi_currency2.currencyconversion.EZBUtil;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.CurrencyConversionTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.SortedMap;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.time.point.Date;
import ln.imdb.locking.LockOwner;

import calnolio.plaf.jre.service.excel.JREExcelUtil;
import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelHandler;
import calnolio.service.excel.ExcelRow;
import calnolio.service.excel.ExcelSheet;
import calnolio.service.excel.ExcelVersion;
import calnolio.service.excel.ExcelWorkbook;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class CurrencyModelServletImpl extends AbstractIMDBServlet implements CurrencyModelServlet {

	/**
	 * Shared singleton; only the export path uses it, to create a fresh temporary directory and
	 * file per call.
	 */
	private final DefaultTempDirManager tempDirManager = DefaultTempDirManager.getInstance();

	@NotNull
	@Override
	public String readAndExportCurrencyConversions(@NotNull List<TimeLevelTreeDataNode> timeLevelNodes, @NotNull MonthRange range, @NotNull ExcelVersion version, @NotNull List<CurrencyConversionTreeDataNode> conversions) {
		CurrencyExportTable exportTable = new CurrencyExportTable();

		// Conversions are resolved once up front and reused for every time level. A node whose
		// object is not a CurrencyConversion fails here on the cast.
		List<CurrencyConversion> conversions2 = new ArrayList<>(conversions.size());
		for (final CurrencyConversionTreeDataNode conversionNode : conversions) {
			conversions2.add((CurrencyConversion) IdentifiableManager.current().getIdentifiableThrowRuntimeException(conversionNode.getObjectID()));
		}

		for (final TimeLevelTreeDataNode timeLevelNode : timeLevelNodes) {
			final long timeLevelId = timeLevelNode.getObjectID();
			final TimeLevel timeLevel = (TimeLevel) IdentifiableManager.current().getIdentifiableThrowRuntimeException(timeLevelId);
			for (final CurrencyConversion conversion : conversions2) {
				// The intersection is null when the requested range and the time level's usable
				// months do not overlap, and that pair then adds no rows. Example: range January
				// to December and usable July to December give 6 rows per conversion.
				MonthRange intersection = range.getInterSection(timeLevel.getUsableMonthRange());
				if (intersection != null) {
					for (final Month month : intersection) {
						exportTable.addRow(new CurrencyRateRow(timeLevel, conversion, month));
					}
				}
			}

		}


		try {
			// Each export gets its own subdirectory, so files from separate calls do not share a
			// directory.
			final TempDir tempDir = tempDirManager.createTempSubDir();
			File file = JdkFileBridge.toJdkPath(tempDirManager.createTempFile(tempDir).getFilePath()).toFile();
			final ExcelExporter exporter = ExcelExporter.createExporter(version);
			exporter.execute(exportTable, file, false, true);


			// The key is returned to the client, which fetches the file through the session's
			// download manager under that key.
			final String downloadKey = "download_" + System.currentTimeMillis();
			((LNFCSession)getSession()).getDownloadManager().createDownload(downloadKey, file, file.getName(), true);
			return downloadKey;
		} catch (IOException | ExcelException e1) {
			// IO and Excel failures are rethrown unchecked, because this method declares no
			// checked exceptions.
			throw new RuntimeException(e1);
		}

	}

	/**
	 * Datenstruktur für die Excel Tabelle.
	 */
	private static class CurrencyExportTable implements ExcelExportTable {

		private final LNCellFormat cellFormat = new LNCellFormat();
		/**
		 * Starts at 7 columns (indices 0 to 6). It becomes 9 as soon as any row belongs to an
		 * ActualTimeLevel, which adds the year-to-date rate and year-to-date begin columns for the
		 * whole table. It never goes back to 7, so rows of other time levels then also fill
		 * columns 7 and 8.
		 */
		private int columnCount = 7;
		private List<CurrencyRateRow> rows = new ArrayList<>();

		private void addRow(CurrencyRateRow row) {
			rows.add(row);
			if (row.timeLevel instanceof ActualTimeLevel) {
				columnCount = 9;
			}
		}

		@Override
		public void prepareExport() {
			// Sorting waits until the exporter asks for it, so rows come out ordered by time level
			// name, month, source currency and target currency, whatever order addRow received
			// them in.
			Collections.sort(rows);
		}

		@Override
		public int getColumnCount() {
			return columnCount;
		}

		@Override
		public int getRowCount() {
			return rows.size();
		}

		@Override
		public int getRowLabelColumnCount() {
			return 0;
		}

		@Override
		public int getColumnLabelRowCount() {
			return 1;
		}

		@Override
		public int getColumnSpanning(int i, int j) {
			return 1;
		}

		@Override
		public Object getDataItem(final int row, final int column) {
			return rows.get(row).valueAt(column);
		}

		@Override
		public Object getColumnLabel(int i, int j) {
			// j is the column index. Anything beyond 8 throws, which matches the largest column
			// count of 9.
			switch (j) {
				case 0:
					return CurrencyConversionImportDataContainer.Column.ExchangeRateTable;
				case 1:
					return CurrencyConversionImportDataContainer.Column.DataLevel;
				case 2:
					return CurrencyConversionImportDataContainer.Column.Period;
				case 3:
					return CurrencyConversionImportDataContainer.Column.SourceCurrency;
				case 4:
					return CurrencyConversionImportDataContainer.Column.TargetCurrency;
				case 5:
					return CurrencyConversionImportDataContainer.Column.ClosingExchangeRate;
				case 6:
					return CurrencyConversionImportDataContainer.Column.AverageExchangeRate;
				case 7:
					return CurrencyConversionImportDataContainer.Column.YTDExchangeRate;
				case 8:
					return CurrencyConversionImportDataContainer.Column.YTDBegin;
				default:
					throw new IllegalArgumentException("snh - unexpected column " + j);
			}
		}

		@Override
		public Object getRowLabel(int i, int j) {
			return null;
		}

		@Override
		public LNCellFormat getCellFormat(int i, int j) {
			return cellFormat;
		}

		@Override
		public int getRowHeight(int i) {
			return 13;
		}

		@Override
		public int getColumnWidth(int i) {
			return 125;
		}

		@NotNull
		@Override
		public Data getSheetName() {
			return UIName.DE("Wechselkurse");
		}

	}

	/**
	 * One export row for a time level, conversion and month. Its cell values are not stored but
	 * computed from the conversion each time the exporter reads a cell.
	 */
	private static class CurrencyRateRow implements Comparable<CurrencyRateRow> {

		private final CurrencyConversion conversion;
		private final TimeLevel timeLevel;
		private final Month month;

		private CurrencyRateRow(final TimeLevel timeLevel, final CurrencyConversion conversion, final Month month) {
			this.timeLevel = timeLevel;
			this.conversion = conversion;
			this.month = month;
		}

		@Override
		public int compareTo(@NotNull final CurrencyRateRow o) {
			// Orders by time level name, then month difference, then transaction currency name,
			// then display currency name. The conversion name in column 0 is not compared, so two
			// conversions with the same currency pair compare equal and keep their insertion
			// order, because Collections.sort is stable.
			int diff;
			if ((diff = timeLevel.getNameAsString().compareTo(o.timeLevel.getNameAsString())) != 0) {
				return diff;
			}
			if ((diff = month.subtract(o.month)) != 0) {
				return diff;
			}
			if ((diff = conversion.getTransactionCurrency().getNameAsString().compareTo(o.conversion.getTransactionCurrency().getNameAsString())) != 0) {
				return diff;
			}
			return conversion.getDisplayCurrency().getNameAsString().compareTo(o.conversion.getDisplayCurrency().getNameAsString());
		}

		@Override
		public boolean equals(@Nullable final Object o) {
			if (this == o) {
				return true;
			}
			if (o == null) {
				return false;
			}
			if (getClass() != o.getClass()) {
				return false;
			}

			final CurrencyRateRow that = (CurrencyRateRow) o;
			// Compares the same four keys as compareTo, so equal rows also compare as 0.
			return Objects.equals(timeLevel.getNameAsString(), that.timeLevel.getNameAsString()) && Objects.equals(month, that.month) && Objects.equals(conversion.getTransactionCurrency().getNameAsString(),
					that.conversion.getTransactionCurrency().getNameAsString()) && Objects.equals(conversion.getDisplayCurrency().getNameAsString(), that.conversion.getDisplayCurrency().getNameAsString());
		}

		@Override
		public int hashCode() {
			return Objects.hash(timeLevel, month, conversion.getTransactionCurrency().getNameAsString(), conversion.getDisplayCurrency().getNameAsString());
		}

		/**
		 * Column indices match getColumnLabel. Column 7 asks the conversion for a year-to-date
		 * rate by month alone, while columns 5, 6 and 8 also pass the time level. An index outside
		 * 0 to 8 gives an empty cell.
		 */
		public Object valueAt(final int column) {
			switch (column) {
				case 0:
					return conversion.getNameAsString();
				case 1:
					return timeLevel.getNameAsString();
				case 2:
					return month.toPersistent();
				case 3:
					return conversion.getTransactionCurrency().getNameAsString();
				case 4:
					return conversion.getDisplayCurrency().getNameAsString();
				case 5:
					return conversion.getEndRate(timeLevel, month);
				case 6:
					return conversion.getAverageRate(timeLevel, month);
				case 7:
					return conversion.getYearToDateRate(month);
				case 8:
					return conversion.getYearToDateBeginIndexFor(month, timeLevel);
				default:
					return "";
			}
		}

	}

	@NotNull
	@Override
	public MediaDocument createImportOfCurrencyConversionsFromEZB(@NotNull List<TimeLevelTreeDataNode> timeLevelNodes, @NotNull MonthRange range, @NotNull Map<Date, Map<String, String>> wechselkursDaten, boolean useEOM, @NotNull List<CurrencyConversionTreeDataNode> conversions) {
		// The lock check comes before any rate is calculated or stored, so a locked conversion
		// aborts the import with nothing written.
		ensureNotLocked();
		final List<PersistentCurrencyConversion> conversions2 = new ArrayList<>(conversions.size());
		for (final CurrencyConversionTreeDataNode conversionNode : conversions) {
			conversions2.add((PersistentCurrencyConversion) IdentifiableManager.current().getIdentifiableThrowRuntimeException(conversionNode.getObjectID()));
		}

		final List<RowValueHolder> allRows = new ArrayList<>();
		// Collects every time level the report should list, even those that end up with no rows.
		final Set<TimeLevel> validTimeLevels = new HashSet<>();

		if (wechselkursDaten.isEmpty()) {
			// without exchange rate data all selected time levels are still reported
			for (final IdentifiableView tln : timeLevelNodes) {
				validTimeLevels.add((TimeLevel) IdentifiableManager.current().getIdentifiableThrowRuntimeException(tln.getObjectID()));
			}
		}

		// collected average rates per conversion, used for the year-to-date rates of the actual time level
		final Map<PersistentCurrencyConversion, CurrencyRateHistory> convToHistory = new HashMap<>();

		// The month loop is outermost, so when a month's year-to-date rate is calculated, each
		// conversion's history already holds the imported average rates of the months of the range
		// visited before it.
		for (final Month month : range) {
			for (final IdentifiableView tln : timeLevelNodes) {
				final long timeLevelId = tln.getObjectID();
				final TimeLevel timeLevel = (TimeLevel) IdentifiableManager.current().getIdentifiableThrowRuntimeException(timeLevelId);
				// Each selected time level is recorded for every month, even when the month is
				// outside its usable range or has no data.
				validTimeLevels.add(timeLevel);
				// Narrows the full rate map to the entries dated in this month. A null or empty
				// result means no row for any conversion in this month.
				final SortedMap<Date, Map<String, String>> wechselkursDatenMonat = EZBUtil.getEntriesForMonth(month, wechselkursDaten);

				if (timeLevel.getUsableMonthRange().contains(month) && wechselkursDatenMonat != null && !wechselkursDatenMonat.isEmpty()) {

					for (final PersistentCurrencyConversion currConv : conversions2) {
						final TransactionCurrency transactionCurrency = currConv.getTransactionCurrency();
						final DisplayCurrency displayCurrency = currConv.getDisplayCurrency();
						final double endRate = EZBUtil.calculateEndRate(transactionCurrency.getNameAsString(), displayCurrency.getNameAsString(), wechselkursDatenMonat);
						final double averageRate = EZBUtil.calculateAverageRateFor(transactionCurrency.getNameAsString(), displayCurrency.getNameAsString(), useEOM, wechselkursDatenMonat);
						// Both rates being 0.0 is treated as no data for the currency pair, and no
						// row is created. A row is still created when only one of the two is
						// non-zero.
						if (endRate != 0.0 || averageRate != 0.0) {
							final RowValueHolder currencyConversionImportRow = new RowValueHolder(timeLevel, currConv, endRate, averageRate, month);

							// Only the actual time level gets year-to-date values. Other levels
							// keep just the end and average rates.
							if (timeLevel instanceof ActualTimeLevel) {
								// find the correct history for this conversion
								CurrencyRateHistory conversionHistory = convToHistory.get(currConv);
								if (conversionHistory == null) {
									// create an empty history for this conversion
									conversionHistory = new CurrencyRateHistory(currConv);
									convToHistory.put(currConv, conversionHistory);
								}
								// A row whose average rate is 0.0 is added with no year-to-date
								// rate or begin index, and its month is not put into the history.
								if (averageRate != 0.0) {
									// add rate, so that getAverageRate works for the history
									conversionHistory.putRate(month, averageRate);

									// The begin index comes from the stored conversion. The
									// calculator combines it with the history, which holds
									// imported averages and stored ones for other months.
									final int ytdBeginIndex = currConv.getYearToDateBeginIndexFor(month, timeLevel);
									final double yearToDateRate = AverageAndYearToDateRateCalculator
											.calculateYearToDateRate(conversionHistory, month, ytdBeginIndex, useEOM);
									currencyConversionImportRow.putYTDRate(yearToDateRate);
									currencyConversionImportRow.setYTDBegin(ytdBeginIndex);
								}
							}
							allRows.add(currencyConversionImportRow);
						}
					}
				}
			}
		}

		final Iterable<CurrencyConversionImportDataContainer> containers =
				CurrencyConversionImportDataContainer.buildDataMap(allRows, validTimeLevels, conversions2);
		storeAll(containers);
		final LNFCSession session = (LNFCSession) getSession();
		// The success status is reported to the session only after every container has been
		// stored.
		final Status status = new Status("import", UIText.DE("Die Wechselkurse wurden erfolgreich importiert."), (byte) 2);
		session.statusChanged(status);
		return new CurrencyConversionImportReportBuilder().initMediaDocument(validTimeLevels, containers);
	}

	/**
	 * AverageRateProvider over the rates imported in the current call. A month with an imported
	 * average uses it; any other month falls back to the conversion's stored average for the
	 * actual time level.
	 */
	private static class CurrencyRateHistory implements AverageRateProvider {

		private final Map<Month, Double> ratesByMonth = new HashMap<>();
		private final CurrencyConversion conv;

		private CurrencyRateHistory(final CurrencyConversion conv) {
			this.conv = conv;
		}

		private void putRate(final Month month, final double rate) {
			ratesByMonth.put(month, rate);
		}

		@Override
		public boolean hasAverageRate(final Month month) {
			// Also true for months in the actual time level's usable range that have no imported
			// rate, since getAverageRate can answer those from the stored conversion.
			return ratesByMonth.containsKey(month) || SummaRoot.current().getTimeLevelModel().getActualTimeLevel().getUsableMonthRange().contains(month);
		}

		@Override
		public double getAverageRate(final Month month) {
			// Imported rates take precedence, so a month imported earlier in the same call wins
			// over the value stored before the import.
			if (ratesByMonth.containsKey(month)) {
				return ratesByMonth.get(month);
			}
			final ActualTimeLevel tl = SummaRoot.current().getTimeLevelModel().getActualTimeLevel();
			return conv.getAverageRate(tl, month);
		}

	}

	@NotNull
	@Override
	public MediaDocument createImportOfCurrencyConversionsFromExcel(final String uploadKey) throws ServerAccessException {
		try {
			ensureNotLocked();
			// The upload is taken out of the manager, so an upload key works only once; a second
			// call with it gets null and throws below.
			final UploadFile currencyFile = (UploadFile) ((LNFCSession) getSession()).getUploadManager().getAndRemoveFile(uploadKey);
			if (currencyFile == null) {
				throw new IllegalStateException("no file for uploadKey: " + uploadKey);
			}
			final File file = currencyFile.getFile();
			final ExcelWorkbook workbook = ExcelHandler.get().createWorkbook(JREExcelUtil.getFileURI(file));

			final List<RowValueHolder> currencyConversionImportRows = new ArrayList<>();
			final List<RowValueHolder> complaintRows = new ArrayList<>();
			final Set<TimeLevel> validTimeLevels = new HashSet<>();
			final List<PersistentCurrencyConversion> exchangeRateTables = new ArrayList<>();

			// Every sheet is read except very hidden ones. A sheet whose header row fails the
			// mandatory-column check is skipped whole.
			for (int i = 0; i < workbook.getSheetCount(); ++i) {
				final ExcelSheet currSheet = workbook.getSheet(i);
				if (currSheet.isVeryHidden()) {
					continue;
				}
				final ExcelRow headerRow = currSheet.getOrCreateRow(0);
				final ColumnSettings columnSettings = new ColumnSettings(currencyFile.getFileName(), headerRow);
				if (!columnSettings.validateMandatoryParameters(currencyFile.getFileName())) {
					continue;
				}

				// Row 0 is the header, so data starts at row 1. Empty rows are neither imported
				// nor counted in the report.
				for (int nRow = 1; nRow < currSheet.getRowCount(); ++nRow) {
					final ExcelRow row = currSheet.getOrCreateRow(nRow);

					if (row.isEmpty()) {
						continue; // ignore empty row
					}

					final RowValueHolder rowValueHolder = new RowValueHolder(columnSettings, row);
					// The row's time level is recorded even when the row is invalid, so the report
					// also lists levels that appear only in rejected rows.
					validTimeLevels.add(rowValueHolder.getTimeLevel());
					if (rowValueHolder.isValid()) {
						currencyConversionImportRows.add(rowValueHolder);
						// One entry per valid row, so the same conversion can appear many times in
						// this list.
						exchangeRateTables.add(rowValueHolder.getExchangeRateTable());
					} else {
						complaintRows.add(rowValueHolder);
					}
				}

			}
			final Iterable<CurrencyConversionImportDataContainer> dataContainers =
					CurrencyConversionImportDataContainer.buildDataMap(currencyConversionImportRows, validTimeLevels, exchangeRateTables);
			storeAll(dataContainers);
			final CurrencyConversionImportReportBuilder reportBuilder = new CurrencyConversionImportReportBuilder();
			// The total passed to the report is valid plus rejected non-empty rows, and the
			// rejected rows are listed separately.
			return reportBuilder.initMediaDocument(currencyFile.getFileName(), validTimeLevels, dataContainers,
					currencyConversionImportRows.size() + complaintRows.size(), complaintRows);
		} catch (ExcelException e) {
			// Only Excel failures are wrapped. The lock check's IllegalUserActionException and the
			// missing-upload IllegalStateException pass through unchanged.
			throw new ServerAccessException(e);
		}
	}

	@NotNull
	@Override
	public TransactionCurrencyTreeDataNode readTransactionCurrency(long conversionId) {
		// The id must denote an object implementing SingleTransactionCurrencyCapable; the client
		// gets a view of its transaction currency.
		return ((SingleTransactionCurrencyCapable) IdentifiableManager.current().getIdentifiableThrowRuntimeException(conversionId)).getTransactionCurrency().createIdentifiableView();
	}

	/**
	 * Fails if the session model's lock manager holds any lock on a PersistentCurrencyConversion,
	 * whoever owns it, the current user included. The message names only the first lock found,
	 * giving its conversion's name and its owner's name.
	 */
	private void ensureNotLocked() {
		final LNFCSession session = ((LNFCSession) getSession());
		final Map<?, ?> locksByClass = IMDBManager.instance().getBaseIMDBThrowRuntimeException(session.getModelKey())
				.getLockManager().getLocksByClass(PersistentCurrencyConversion.class);
		final Iterator<? extends Map.Entry<?, ?>> iterator = locksByClass.entrySet().iterator();
		if (iterator.hasNext()) {
			Map.Entry<?, ?> next = iterator.next();
			throw new IllegalUserActionException(
					UIText.textDE("Das Objekt '%1' ist zurzeit durch den Benutzer '%2' gesperrt. \u00c4nderungen k\u00f6nnen daher nicht durchgef\u00fchrt werden.")
							.param("%1", ((CurrencyConversion) next.getKey()).getName())
							.param("%2", ((LockOwner) next.getValue()).getNameData())
							.build());
		}
	}

	private void storeAll(final Iterable<CurrencyConversionImportDataContainer> dataContainers) {
		// Calls store on each container in the iteration order of the Iterable returned by
		// buildDataMap.
		for (CurrencyConversionImportDataContainer dc : dataContainers) {
			dc.store();
		}
	}

}
