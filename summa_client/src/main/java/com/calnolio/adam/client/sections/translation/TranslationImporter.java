/*
 * Reads translation updates from the first sheet of an Excel workbook and uploads them to the
 * server in one call. parse checks the workbook and uses the header row to build one RowReader per
 * usable column, a locale-bound reader for each known language and one for a description column.
 * It then feeds every later row through those readers, which fill translations (source text to
 * locale key to translation) and documents (source text to description document). The server call
 * runs behind a please-wait dialog. Its report is kept for getReport, and its newly completed
 * issues go to JiraCommentPoster.
 */
package com.calnolio.adam.client.sections.translation;

import com.calnolio.adam.shared.ExcelSourceCodeImportReportBuilder;
import com.calnolio.adam.shared.SourceCodeStringUpdateResult;
import com.calnolio.adam.shared.communication.servlet.imdb.SourceCodeStringServlet;
import com.calnolio.identifiable.shared.misc.TranslationUtil;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.locale.UILocale;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServerAccessCall;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;

import java.io.File;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_util.StringUtil;
import ln.base_util.Util;

import calnolio.plaf.jre.service.excel.JREExcelUtil;
import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelHandler;
import calnolio.service.excel.ExcelRow;
import calnolio.service.excel.ExcelSheet;
import calnolio.service.excel.ExcelUtil;
import calnolio.service.excel.ExcelWorkbook;

/**
 * Handles importing translation updates from Excel
 */
final class TranslationImporter {

	/**
	 * Header of columns that are ignored on import.
	 */
	private static final String OCCURRENCE_KEYWORD = "Vorkommnis"; //$NON-NLS-1$

	private final File file;
	private final UIContext uiContext;
	/**
	 * Keyed by the unescaped, trimmed source text. A later row with the same source text
	 * overwrites the earlier value for the same locale key.
	 */
	private final Map<String, Map<String, String>> translations = new HashMap<>();
	/**
	 * Keyed like translations, and a later duplicate source row replaces the earlier document.
	 */
	private final Map<String, MediaDocument> documents = new HashMap<>();
	/**
	 * Set in parse before the rows are read, and used in error messages.
	 */
	private String sheetName;
	/**
	 * Stays null until the server call returns.
	 */
	private MediaDocument report;

	/**
	 * Constructor
	 * 
	 * @param file
	 */
	TranslationImporter(File file, UIContext uiContext) {
		this.file = file;
		this.uiContext = uiContext;
	}

	/**
	 * Parse the file and upload the translation updates
	 * 
	 * @throws ExcelException
	 *             in case of any errors
	 */
	public void parse() throws ExcelException {
		// The guard only fires when an earlier parse collected at least one translation. A parse
		// that collected none can be run again.
		if (!translations.isEmpty()) {
			throw new IllegalStateException("snh: Parse only once!"); //$NON-NLS-1$
		}

		ExcelWorkbook workbook = ExcelHandler.get().createWorkbook(JREExcelUtil.getFileURI(file));

		// Returns false only for zero sheets. With several sheets, a warning is shown and the
		// import continues with the first one.
		if (!checkWorkbook(workbook)) {
			return;
		}

		ExcelSheet sheet = workbook.getSheet(0);

		this.sheetName = sheet.getName();

		// Counts the source rows read and is sent to the server with the collected data.
		ExcelSourceCodeImportReportBuilder reportBuilder = new ExcelSourceCodeImportReportBuilder(file.getAbsolutePath());

		readRows(sheet, reportBuilder);

		try {
			// Runs inside the please-wait helper. The cast below expects the servlet to return a
			// SourceCodeStringUpdateResult.
			ServerAccessCall call = () -> {
				SourceCodeStringServlet service = ServletAccess.get(SourceCodeStringServlet.class);
				return service.executeWritingDumpImportedSourceCode(translations, documents, reportBuilder);
			};
			SourceCodeStringUpdateResult updateReport = (SourceCodeStringUpdateResult) ServerAccessUIUtil
					.executeServerAccessLambdaDisplayingPleaseWaitDialog(uiContext, UIText.DE("Die Übersetzungen werden eingelesen..."), call); //$NON-NLS-1$
			report = updateReport.getReport();
			// The report is stored before commenting, so it is available even if the user cancels
			// the credential prompt.
			JiraCommentPoster.commentOnIssues(uiContext, updateReport.getNewTranslatedJiraIssues());
		} catch (ServerAccessException e) {
			ServerAccessUIUtil.showErrorMessage(uiContext, e);
			// The error is shown to the user and then rethrown wrapped, and report stays null.
			throw new ExcelException(e);
		}
	}

	/**
	 * @return the report, or <code>null</code> if the import is not (yet) complete
	 */
	MediaDocument getReport() {
		return report;
	}

	private boolean checkWorkbook(ExcelWorkbook workbook) {
		if (workbook.getSheetCount() > 1) {
			LNOptionPane.showWarningMessage(
					uiContext.getUiContainer().getXWindow(),
					UIText.DE("Übersetzungen importieren"), //$NON-NLS-1$
					UIText.DE("Es wurde mehr als eine Excel Sheet gefunden. Beim Import wird nur die erste Excel Sheet berücksichtigt!")); //$NON-NLS-1$
			return true;
		}
		if (workbook.getSheetCount() == 0) {
			LNOptionPane.showWarningMessage(
					uiContext.getUiContainer().getXWindow(),
					UIText.DE("Übersetzungen importieren"), //$NON-NLS-1$
					UIText.DE("Es wurde keine Excel Sheet gefunden! Importvorgang wird beendet.")); //$NON-NLS-1$
			return false;
		}

		return true;
	}

	private void readRows(ExcelSheet sheet, ExcelSourceCodeImportReportBuilder reportBuilder) throws ExcelException {
		List<RowReader> columnReaders = readColumnReaders(sheet);

		// Row 0 is the header and is consumed by readColumnReaders, so data starts at row 1.
		for (int i = 1; i < sheet.getRowCount(); i++) {
			ExcelRow row = sheet.getOrCreateRow(i);
			importRow(row, columnReaders, reportBuilder);
		}
	}

	private List<RowReader> readColumnReaders(ExcelSheet sheet) throws ExcelException {
		// An empty sheet has no header row to read readers from.
		if (!(sheet.getRowCount() > 0)) {
			throw new ExcelException(UIText.textDE("Das Tabellenblatt '%1' enthält keine Titelzeile!") //$NON-NLS-1$
					.param("%1", Text.safeValueOf(sheet.getName())) //$NON-NLS-1$
					.build());
		}

		ExcelRow row = sheet.getOrCreateRow(0);

		if (!(row.getColumnCount() >= 3)) {
			throw new ExcelException(UIText.textDE("Das Tabellenblatt '%1' entspricht nicht dem geforderten Format (zu wenig Spalten)!") //$NON-NLS-1$
					.param("%1", Text.safeValueOf(sheetName)) //$NON-NLS-1$
					.build());
		}

		// Column 0 must hold the source text, since readSourceCode always reads cell 0.
		if (!Util.equals(row.getOrCreateCell(0).getStringValue(), "Originaltext")) { //$NON-NLS-1$
			throw ExcelUtil.buildException(row.getOrCreateCell(0), UIText.textDE("Die Zelle enthält nicht das Schlüsselwort '%1'") //$NON-NLS-1$
					.param("%1", Text.valueOf("Originaltext")) // NON-NLS //$NON-NLS-1$ //$NON-NLS-2$
					.build());
		}

		List<RowReader> result = new ArrayList<>();

		// With a header of Originaltext, Beschreibung, Vorkommnis and a locale's section name,
		// this yields a DescriptionReader for column 1, skips column 2 and a LanguageReader for
		// column 3. Empty headers are skipped, and unknown languages only warn and are left out.
		for (int i = 1; i < row.getColumnCount(); i++) {
			String header = row.getOrCreateCell(i).getStringValue();

			if (StringUtil.isEmpty(header)) {
				continue;
			} else if (Util.equals(header, "Beschreibung")) { //$NON-NLS-1$
				result.add(new DescriptionReader(i));
				continue;
			} else if (Util.equals(header, OCCURRENCE_KEYWORD)) {
				// occurrence columns are skipped
				continue;
			}

			String language = findLocaleKey(header);
			if (language == null) {
				LNOptionPane.showWarningMessage(
						uiContext.getUiContainer().getXWindow(),
						UIText.DE("Quellcode-Strings MS Excel import"), //$NON-NLS-1$
						UIText.textDE("Die Sprache '%1' ist dem System unbekannt und wird vernachlässigt! Importvorgang wird fortgesetzt.") //$NON-NLS-1$
								.param("%1", Text.safeValueOf(header)) //$NON-NLS-1$
								.build());
			} else {
				result.add(new LanguageReader(i, language));
			}
		}

		// Throws only when no column produced any reader, and a description column counts as one.
		if (result.isEmpty()) {
			throw new ExcelException(UIText.textDE("Das Tabellenblatt '%1' enthält zu wenig Sprachspalten!") //$NON-NLS-1$
					.param("%1", Text.safeValueOf(sheetName)) //$NON-NLS-1$
					.build());
		}

		return result;
	}

	/**
	 * Matches the header against the name each translatable locale has in the translation section.
	 * The first match wins, and null means the language is unknown.
	 */
	private String findLocaleKey(String excelHeader) {
		for (UILocale locale : TranslationUtil.getAllTranslatableUILocales()) {
			if (Util.equals(TranslationUtil.getNameInTranslationSection(locale), excelHeader)) {
				return locale.getKey();
			}
		}

		return null;
	}

	private void importRow(ExcelRow row, List<RowReader> columnReaders, ExcelSourceCodeImportReportBuilder reportBuilder) throws ExcelException {
		// A blank source cell makes the row be skipped entirely: it is not counted and no reader
		// runs.
		String sourceCode = unescape(readSourceCode(row));

		if (sourceCode == null) {
			return;
		}

		reportBuilder.incrementSourceCodeReadCounter();
		for (RowReader reader : columnReaders) {
			reader.readValueFromRow(row, sourceCode, translations, documents);
		}
	}

	private String readSourceCode(ExcelRow row) throws ExcelException {
		// A row without any cells aborts the whole import instead of being skipped.
		if (row.getColumnCount() == 0) {
			throw ExcelUtil.buildException(ExcelUtil.getCellName(sheetName, row.getRowIndex(), 0), UIText.DE("Es wurde keine Quelltext-String angegeben!")); //$NON-NLS-1$
		}

		String result = row.getOrCreateCell(0).getStringValue();

		// Whitespace-only source text counts as empty and yields null.
		return result == null || result.trim().length() == 0 ? null : result;
	}

	/**
	 * Turns the literal two-character sequences \n and \t into a real line break and tab, then
	 * trims. For example, "a\nb " written with a literal backslash becomes "a", a line break and
	 * "b".
	 */
	private static String unescape(String unescaped) {
		if (unescaped == null) {
			return null;
		}

		String result = StringUtil.replace(unescaped, "\\n", "\n"); //$NON-NLS-1$ //$NON-NLS-2$
		result = StringUtil.replace(result, "\\t", "\t"); //$NON-NLS-1$ //$NON-NLS-2$

		return result.trim();
	}

	/**
	 * Base for column readers. Each reader is bound to the column index found in the header row.
	 */
	private static abstract class RowReader {

		private final int columnIndex;

		private RowReader(int columnIndex) {
			this.columnIndex = columnIndex;
		}

		abstract void readValueFromRow(ExcelRow row, String sourceCode, Map<String, Map<String, String>> translationsMap,
				Map<String, MediaDocument> documentsMap);

		/**
		 * Returns null when the row has fewer cells than the column index requires.
		 */
		String readCell(ExcelRow row) {
			return row.getColumnCount() > columnIndex ? row.getOrCreateCell(columnIndex).getStringValue() : null;
		}
	}

	private static final class LanguageReader extends RowReader {

		private final String localeKey;

		@Override
		public void readValueFromRow(ExcelRow row, String sourceCode, Map<String, Map<String, String>> translationsMap,
				Map<String, MediaDocument> documentsMap) {
			// Missing or empty translations are skipped, so they never enter the map as empty
			// strings.
			String translation = unescape(readCell(row));
			if (!StringUtil.isEmpty(translation)) {
				// The inner map is created on the first translation for a source text.
				Map<String, String> translationsForThisSourceCode = translationsMap.computeIfAbsent(sourceCode, sc -> new HashMap<>());
				translationsForThisSourceCode.put(localeKey, translation);
			}
		}

		private LanguageReader(int columnIndex, String localeKey) {
			super(columnIndex);
			this.localeKey = localeKey;
		}
	}

	private static final class DescriptionReader extends RowReader {

		@Override
		public void readValueFromRow(ExcelRow row, String sourceCode, Map<String, Map<String, String>> translationsMap,
				Map<String, MediaDocument> documentsMap) {
			// Unlike translations, a document is stored for every imported row, even when its
			// description cell is missing.
			String description = readCell(row);
			description = StringUtil.trimToZeroLength(description);
			MediaDocument document = MediaDocument.fromString(description, false);
			documentsMap.put(sourceCode, document);
		}

		private DescriptionReader(int columnIndex) {
			super(columnIndex);
		}
	}
}
