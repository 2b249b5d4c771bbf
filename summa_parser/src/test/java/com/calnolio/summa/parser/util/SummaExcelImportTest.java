package com.calnolio.summa.parser.util;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.OutputStream;
import java.nio.file.Files;
import java.nio.file.Path;
import java.time.LocalDate;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.TreeMap;

import org.apache.poi.ss.usermodel.CellStyle;
import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.widgets.processlogger.ProcessLoggerErrorLevel;
import com.calnolio.lisa.widgets.processlogger.StringBufferProcessLogger;
import com.calnolio.sarah.client.start.TestSession;
import com.calnolio.summa.client.sections.importconfiguration.ImportController;
import com.calnolio.summa.client.sections.importconfiguration.SuSaParserImportContext;
import com.calnolio.summa.parser.AccountingAreaImport;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;
import com.calnolio.summa.shared.SuSaParserMetaInfo;
import com.calnolio.summa.shared.ValueArray;
import com.calnolio.summa.shared.container.SuSaDocument;

/**
 * The Excel parser as the client runs a scheduled import (the parser by its id through the parser
 * service, the import context as kept in the model, an import controller without a dialog), logged in at a server on a free port: it reads an .xlsx file whose sheet has the rows of
 * the summa import (booking days, then one row per account), one of them without a profit center
 * and with an empty value cell; the document it reads is handed on to an accounting area as the client's import
 * section saves it.
 */
class SummaExcelImportTest {

	@Test
	void excelParserReadsTheRowsOfAWorkbookWhoseValuesAreImportedIntoAnAccountingArea(@TempDir Path data) throws Exception {
		// months of this year, the range of a new model's actual time level
		int year = LocalDate.now().getYear();
		File file = data.resolve("susa.xlsx").toFile();
		try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file.toPath())) {
			CellStyle date = book.createCellStyle();
			date.setDataFormat(book.getCreationHelper().createDataFormat().getFormat("dd.mm.yyyy"));
			Sheet sheet = book.createSheet("Daten");
			Row days = sheet.createRow(0);
			days.createCell(0).setCellValue("Buchungsdatum");
			days.createCell(5).setCellValue(LocalDate.of(year, 1, 31));
			days.getCell(5).setCellStyle(date);
			days.createCell(6).setCellValue(LocalDate.of(year, 2, 28));
			days.getCell(6).setCellStyle(date);
			account(sheet.createRow(1), "Vertrieb", "0400 Umsatzerloese", -1500.5, -100.0);
			// no profit center (the default one is taken) and no value in February (none is booked)
			account(sheet.createRow(3), "", "1200 Bank", 1500.5, null);
			// a zero books nothing either
			account(sheet.createRow(4), "Vertrieb", "1200 Bank", 0, 100.0);
			book.write(out);
		}

		SuSaParserAssignmentTableContext config = new SuSaParserAssignmentTableContext();
		config.setProperty("parserType", 2);
		try (TestSession session = TestSession.start(data.resolve("server"))) {
			AccountingAreaImport area = new AccountingAreaImport();
			IdentifiableView timeLevel = DefaultSuSaParserImportContext.getActualTimeLevel();
			IdentifiableView valuationLevel = DefaultSuSaParserImportContext.getRootValuationLevel();
			Month month = Month.create(year, 1);
			DefaultImportContext importContext = new DefaultImportContext(timeLevel, valuationLevel, valuationLevel, null, null, (byte) 2,
					month, LisaTimeUtil.toDate(month.getLastDay()), year, 1, 1, month.toMonthRange(), null, null, null, null, null, file,
					null, null, null, null, null);

			// as a scheduled import runs it: the parser by its id, the import context as kept in the model
			StringBufferProcessLogger log = new StringBufferProcessLogger();
			String persistentContext = SuSaParserImportContext.toPersistent(importContext);
			SuSaDocument document = new ImportController(SuSaParserMetaInfo.SUMMA_EXCEL_PARSER_META_INFO.getID(), persistentContext, config, log)
					.executeAutoTaskAndGetResult()
					.orElseThrow(() -> new AssertionError(log.toString()));

			Map<String, Double> values = new TreeMap<>();
			for (SuSaDocument.BusinessEvent event : document.getBusinessEvents()) {
				assertEquals(timeLevel.getObjectID(), ((SuSaDocument.ObjectIDParameter) event.getTimeLevel()).getObjectID());
				for (SuSaDocument.BusinessEvent.Entry entry : event.getEntries()) {
					values.put(event.getBookingDay().getMonth() + " " + entry.getProfitCenter() + " " + entry.getAccount(),
							entry.getDebit() - entry.getCredit());
				}
			}
			assertEquals(Map.of("1 Vertrieb 0400 Umsatzerloese", -1500.5, "1 Standard 1200 Bank", 1500.5, "2 Vertrieb 0400 Umsatzerloese", -100.0,
					"2 Vertrieb 1200 Bank", 100.0), values);

			// handed on to an accounting area, the document books its values of each month on the area's accounts, which stand
			// at these at the months' ends
			List<ValueArray> booked = area.importIntoArea(SuSaParserMetaInfo.SUMMA_EXCEL_PARSER_META_INFO, config, persistentContext, document, month);
			for (int m = 1; m <= 2; m++) {
				assertEquals(m == 1 ? -150050L : -160050L, booked.get(0).getValue(Month.create(year, m), ValueArray.GET_END));
				assertEquals(m == 1 ? 150050L : 160050L, booked.get(1).getValue(Month.create(year, m), ValueArray.GET_END));
			}
		}
	}

	/** A workbook without booking dates, run as a scheduled import runs it: no document, and the log tells why. */
	@Test
	void aWorkbookWithoutBookingDatesGivesNoDocumentAndLogsWhy(@TempDir Path data) throws Exception {
		int year = LocalDate.now().getYear();
		File file = data.resolve("susa.xlsx").toFile();
		try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(file.toPath())) {
			account(book.createSheet("Daten").createRow(1), "Vertrieb", "0400 Umsatzerloese", -1500.5, null);
			book.write(out);
		}
		SuSaParserAssignmentTableContext config = new SuSaParserAssignmentTableContext();
		config.setProperty("parserType", 2);
		try (TestSession session = TestSession.start(data.resolve("server"))) {
			IdentifiableView timeLevel = DefaultSuSaParserImportContext.getActualTimeLevel();
			IdentifiableView valuationLevel = DefaultSuSaParserImportContext.getRootValuationLevel();
			Month month = Month.create(year, 1);
			DefaultImportContext importContext = new DefaultImportContext(timeLevel, valuationLevel, valuationLevel, null, null, (byte) 2,
					month, LisaTimeUtil.toDate(month.getLastDay()), year, 1, 1, month.toMonthRange(), null, null, null, null, null, file,
					null, null, null, null, null);
			StringBufferProcessLogger log = new StringBufferProcessLogger();
			assertEquals(Optional.empty(), new ImportController(SuSaParserMetaInfo.SUMMA_EXCEL_PARSER_META_INFO.getID(),
					SuSaParserImportContext.toPersistent(importContext), config, log).executeAutoTaskAndGetResult());
			assertEquals(ProcessLoggerErrorLevel.ERROR, log.getProcessLogElement().getErrorLevel());
		}
	}

	private static void account(Row row, String profitCenter, String account, double january, Double february) {
		row.createCell(0).setCellValue("Konto");
		row.createCell(1).setCellValue(profitCenter);
		row.createCell(2).setCellValue(account);
		row.createCell(5).setCellValue(january);
		if (february != null) {
			row.createCell(6).setCellValue(february);
		}
	}
}
