/*
 * Round-trips one currency conversion table through the Excel export and import. The test creates
 * EUR and USD transaction currencies and a EUR → USD conversion, exports that table for November
 * from the actual time level, and downloads the workbook. It then edits the closing-rate column
 * with Apache POI, uploads the file and has the server import it. Finally it reads the table's
 * stored rates back: November must carry the edited 3.0 while January's end rate stays 1.0, so the
 * import wrote only the month the file names.
 */
package com.calnolio.sarah.client.start;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.nio.file.Path;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Cell;
import org.apache.poi.ss.usermodel.Sheet;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.time.Month;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.sarah.shared.web.FileContextType;
import com.calnolio.sarah.shared.web.FileTransmissionContext;
import com.calnolio.sarah.shared.web.FileTransmissionType;
import com.calnolio.summa.shared.communication.datamodel.ActualTimeLevelDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.Currency2TreeFilteredDelegatingTreeDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.Currency2PanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.CurrencyModelServlet;
import com.calnolio.summa.shared.datamodel.ActualTimeLevelDataModel;
import com.calnolio.summa.shared.fi.fi_currency2.currencyconversion.CurrencyRateContainer;
import com.calnolio.summa.shared.fi.fi_currency2.datamodel.CurrencyTreeDataModel;
import com.calnolio.summa.shared.fi.fi_currency2.gui.DisplayCurrencyTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.CurrencyConversionTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import calnolio.service.excel.ExcelVersion;

/**
 * The rate export's file, changed as a user changes it, is read back by the rate import as the client's toolbar
 * uploads it, into the month it names.
 */
class CurrencyRateImportTest {

	@Test
	@SuppressWarnings("unchecked")
	void theExportsFileChangedIsImportedIntoItsMonth(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			Currency2PanelServlet currencies = ServletAccess.get(Currency2PanelServlet.class);
			// Both codes are created under folder 1351. The conversion below takes its source from
			// that folder and its target from folder 1350, so child must find each name in the
			// folder it is given, or it throws NoSuchElementException.
			currencies.createTransactionCurrencies(1351L, new String[] {"EUR", "USD"}, 2, false);
			CurrencyTreeDataModel model = DataModelAccess.get(Currency2TreeFilteredDelegatingTreeDataModelGenerator.class);
			currencies.createCurrencyConversion(List.of((TransactionCurrencyTreeDataNode) child(model, 1351L, "EUR")),
					List.of((DisplayCurrencyTreeDataNode) child(model, 1350L, "USD")), 1324L);
			// Clearing the client's models before fetching the tree again lets the lookup below
			// see the conversion the server has just created.
			DataModelAccess.clear();
			CurrencyConversionTreeDataNode table = (CurrencyConversionTreeDataNode) child(
					DataModelAccess.get(Currency2TreeFilteredDelegatingTreeDataModelGenerator.class), 1324L, "EUR -> USD");
			TimeLevelTreeDataNode actual = DataModelAccess.<ActualTimeLevelDataModel>get(ActualTimeLevelDataModelGenerator.class).getActualTimeLevel();
			Month november = Month.create(TestServer.YEAR, 11);

			// exported for November and downloaded as the export dialog does, its closing rate changed to 3.0
			File file = data.resolve("Kurse.xlsx").toFile();
			// The servlet call builds the export, and the synchronous download has written it to
			// the file before the workbook below opens it.
			SarahAccessBridge.getInstance().getFileDownloadService().downloadFromServerSynchronously(null, ServletAccess.get(CurrencyModelServlet.class)
					.readAndExportCurrencyConversions(List.of(actual), november, ExcelVersion.EXCEL_2007, List.of(table)), file, false);
			// The XSSFWorkbook constructor reads the whole stream into memory, so the same file
			// can be overwritten further down while the workbook is still open.
			try (XSSFWorkbook workbook = new XSSFWorkbook(new FileInputStream(file))) {
				Sheet sheet = workbook.getSheetAt(0);
				// The header row is scanned for the column by its label rather than by a fixed
				// index. Only row 1, the data row of the single exported table, is changed.
				for (Cell header : sheet.getRow(0)) {
					if ("Stichtagskurs".equals(header.getStringCellValue())) {
						sheet.getRow(1).getCell(header.getColumnIndex()).setCellValue(3.0);
					}
				}
				try (FileOutputStream out = new FileOutputStream(file)) {
					workbook.write(out);
				}
			}
			// The upload returns an identifier string, which the import call takes to find the
			// file on the server. The context type marks the upload as a currency conversion.
			String upload = SarahAccessBridge.getInstance().getFileUploadService().upload(
					new FileTransmissionContext(file.toPath(), FileTransmissionType.Upload, FileContextType.LNCurrencyConversion), null);
			ServletAccess.get(CurrencyModelServlet.class).createImportOfCurrencyConversionsFromExcel(upload);

			// The first value of "RatesList" is taken, so this relies on the table holding one
			// rate container. The unchecked cast is why the method suppresses the warning.
			CurrencyRateContainer rates = ((Map<Object, CurrencyRateContainer>) ServletAccess.get(PanelDataServlet.class)
					.readPanelData(table.getObjectID()).get("RatesList")).values().iterator().next();
			assertEquals(List.of(3.0, 1.0), List.of(rates.getEndRate(november), rates.getEndRate(Month.create(TestServer.YEAR, 1))));
		}
	}

	/**
	 * Returns the first child whose name equals the given one exactly, and throws if the folder
	 * has none.
	 */
	static TreeDataNode child(CurrencyTreeDataModel model, long folder, String name) {
		return model.getCurrencyElement(folder).getChildren().stream().filter(node -> name.equals(node.getName())).findFirst().orElseThrow();
	}
}
