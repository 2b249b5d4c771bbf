package com.calnolio.sarah.client.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbookType;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.SectionManager;
import com.calnolio.lisa.util.filehandling.LisaFileSupport;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.sarah.shared.misc.NodeCreationConfig;
import com.calnolio.summa.client.sections.excel.CreateExcelReportNodeUserAction;
import com.calnolio.summa.shared.NodeIDs;
import com.calnolio.summa.shared.communication.servlet.imdb.ExcelReportServlet;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderMap;

/**
 * Neu › CalnoLio.Excel Reporting (offered only with its licence) in a Verzeichnisstruktur, just behind the check: the
 * action's steps after its file chooser take an .xlsx and an .xlsm template, each becomes a report, and Bericht erzeugen
 * has the server write it.
 */
class ExcelReportTemplateTest {

	@Test
	void xlsxAndXlsmTemplatesEachMakeAReportThatIsWritten(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			long tree = WorkspaceTreeNodeKindsTest.createTree("Berichte");
			CreateExcelReportNodeUserAction action = new CreateExcelReportNodeUserAction(new ExtrasMenuClientTest.Container(new SectionManager()),
					new NodeCreationConfig(NodeIDs.EXCEL_REPORT, WorkspaceTreeNodeKindsTest.tree(tree).getRoot()));
			Method upload = CreateExcelReportNodeUserAction.class.getDeclaredMethod("uploadAndCreateReport", File.class);
			upload.setAccessible(true);
			for (String name : List.of("Umsatz.xlsx", "Makros.xlsm")) {
				File template = data.resolve(name).toFile();
				try (XSSFWorkbook book = new XSSFWorkbook(name.endsWith("m") ? XSSFWorkbookType.XLSM : XSSFWorkbookType.XLSX);
						OutputStream out = Files.newOutputStream(template.toPath())) {
					book.createSheet("Bericht").createRow(0).createCell(0).setCellValue("Umsatz");
					book.write(out);
				}
				// the chosen file, as the action's doExecute takes it after the chooser
				assertTrue(LisaFileSupport.EXCEL_FILE_MACROS_ALLOWED_FILTER_LEGACY.accept(template));
				assertEquals(true, upload.invoke(action, template));
			}

			// Bericht erzeugen on each report, as ExecuteReportDialogCreator runs it: the server writes it, the client downloads it
			List<String> written = new ArrayList<>();
			for (TreeDataNode report : new ArrayList<>(WorkspaceTreeNodeKindsTest.children(tree, 2))) {
				ExcelReportingPlaceholderMap placeholders = (ExcelReportingPlaceholderMap) ServletAccess.get(PanelDataServlet.class)
						.readPanelData(report.getObjectID()).get("KEY_EXCEL_REPORTING_PLACEHOLDER_MAP");
				String download = ServletAccess.get(ExcelReportServlet.class).readCreateAndDownloadReport(report.getObjectID(), placeholders, Map.of());
				File target = data.resolve(report.getName() + "-Bericht").toFile();
				SarahAccessBridge.getInstance().getFileDownloadService().downloadFromServerSynchronously(null, download, target, false);
				try (Workbook book = WorkbookFactory.create(target)) {
					written.add(report.getName() + ": " + book.getSheetAt(0).getRow(0).getCell(0).getStringCellValue());
				}
			}
			written.sort(null);
			assertEquals(List.of("Makros: Umsatz", "Umsatz: Umsatz"), written);
		}
	}
}
