package com.calnolio.sarah.client.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.File;
import java.io.OutputStream;
import java.lang.reflect.Constructor;
import java.lang.reflect.Method;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.apache.poi.ss.usermodel.Row;
import org.apache.poi.ss.usermodel.Workbook;
import org.apache.poi.ss.usermodel.WorkbookFactory;
import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.apache.poi.xssf.usermodel.XSSFWorkbookType;
import org.junit.jupiter.api.Test;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.CTCell;
import org.openxmlformats.schemas.spreadsheetml.x2006.main.STCellType;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.SectionManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.util.filehandling.LisaFileSupport;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.LockServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.sarah.shared.misc.NodeCreationConfig;
import com.calnolio.sarah.shared.web.FileContextType;
import com.calnolio.sarah.shared.web.FileTransmissionContext;
import com.calnolio.sarah.shared.web.FileTransmissionType;
import com.calnolio.summa.client.ClarkUserViewConfig;
import com.calnolio.summa.client.sections.excel.CreateExcelReportNodeUserAction;
import com.calnolio.summa.shared.NodeIDs;
import com.calnolio.summa.shared.communication.servlet.imdb.ExcelReportServlet;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderKey;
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

			// Bericht erzeugen on each report
			List<String> written = new ArrayList<>();
			for (TreeDataNode report : new ArrayList<>(WorkspaceTreeNodeKindsTest.children(tree, 2))) {
				written.add(report.getName() + ": " + written(data, report, Map.of()));
			}
			written.sort(null);
			assertEquals(List.of("Makros: Umsatz", "Umsatz: Umsatz"), written);
		}
	}

	/** ~Datenebene is written as the time level's name, as the report's panel shows it, also over an inline string. */
	@Test
	void theTimeLevelPlaceholderIsWrittenAsItsName(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			// the cell holds its text as an inline string, as the program's own Excel export writes it
			File template = data.resolve("Inline.xlsx").toFile();
			try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(template.toPath())) {
				CTCell cell = book.createSheet("Bericht").createRow(0).createCell(0).getCTCell();
				cell.setT(STCellType.INLINE_STR);
				cell.addNewIs().setT("~Datenebene");
				book.write(out);
			}
			TreeDataNode report = ExcelReportConfigureTest.report(WorkspaceTreeNodeKindsTest.createTree("Berichte"), template);
			// the actual time level chosen in the report's panel
			assertEquals("Dummy", written(data, report, Map.of(placeholders(report).getPlaceholders().get(0), new IdentifiableView(1201L))));
		}
	}

	/** ~Datenebene->en_US, a language alone: a level without a name in that language is written by its own name. */
	@Test
	void aTimeLevelFormattedWithALanguageAloneIsWrittenByItsName(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			// the language's names are those set in it, here one of another level
			TestServer.write("tester", "Name in English", () -> {
				ModelRoot.current().getAttributeValueModel().updateAttributeValues(1202L, Map.of("en_US", "Levels"));
				return 0L;
			});
			TreeDataNode report = ExcelReportConfigureTest.report(data, WorkspaceTreeNodeKindsTest.createTree("Berichte"), "~Datenebene->en_US");
			assertEquals("Dummy", written(data, report, Map.of(placeholders(report).getPlaceholders().get(0), new IdentifiableView(1201L))));
		}
	}

	/**
	 * Weitere Optionen › Berichtsvorlage ersetzen: the report takes the new template's placeholders and is written from it; a
	 * template with an unknown placeholder is refused with the check's message, and the report keeps its template.
	 */
	@Test
	void berichtsvorlageErsetzenTakesTheNewTemplateAndRefusesAWrongOne(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			long tree = WorkspaceTreeNodeKindsTest.createTree("Berichte");
			TreeDataNode report = ExcelReportConfigureTest.report(data, tree, "~Zeitraum");
			UIController.install(new UIController(new ClarkUserViewConfig(), stored -> { }));
			UIController.getInstance().setCurrentUIContainer(new ExtrasMenuClientTest.Container(new SectionManager()));
			String pkg = "com.calnolio.summa.client.sections.excel.reporting.";
			Class<?> panelClass = Class.forName(pkg + "ExcelReportingDetailPanel");
			Constructor<?> listener = Class.forName(pkg + "ReportTemplateMenuListener").getDeclaredConstructor(panelClass);
			listener.setAccessible(true);
			Method upload = listener.getDeclaringClass().getDeclaredMethod("uploadTemplate", File.class, IdentifiableView.class);
			upload.setAccessible(true);
			File jahr = ExcelReportConfigureTest.template(data, "Jahr.xlsx", "Jahresbericht");
			DetailPanel[] panel = new DetailPanel[1];
			SwingUtilities.invokeAndWait(() -> panel[0] = WorkspaceTreeNodeKindsTest.open(tree, report));
			upload.invoke(listener.newInstance(JournalEntryPanelsTest.components(panel[0], panelClass).get(0)), jahr, report);
			List<String> labels = new ArrayList<>();
			SwingUtilities.invokeAndWait(() -> JournalEntryPanelsTest.components(panel[0], JLabel.class).forEach(label -> labels.add(label.getText())));
			// the open panel shows the new template's placeholders: none, so no Zeitraum
			assertTrue(labels.contains("Name:") && !labels.contains("Zeitraum:"), labels.toString());
			assertEquals(List.of(), placeholders(report).getPlaceholders());
			assertEquals("Jahresbericht", written(data, report, Map.of()));

			String wrong = SarahAccessBridge.getInstance().getFileUploadService().upload(new FileTransmissionContext(
					ExcelReportConfigureTest.template(data, "Falsch.xlsx", "~Unsinn").toPath(), FileTransmissionType.Upload, FileContextType.LNExcelReporting), null);
			ServerAccessException refused = assertThrows(ServerAccessException.class,
					() -> ServletAccess.get(LockServlet.class).createFileUpload(report.getObjectID(), wrong));
			assertTrue(refused.getMessage().contains("'Unsinn' ist weder eine gültige Funktion noch ein gültiger Platzhalter"), refused.getMessage());
			assertEquals("Jahresbericht", written(data, report, Map.of()));
		}
	}

	/** A rate whose two currencies stand in two cells is taken with both: the report asks for them, and for its defaults. */
	@Test
	void aRateTakesItsCurrenciesFromTwoCells(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			long tree = WorkspaceTreeNodeKindsTest.createTree("Berichte");
			File template = data.resolve("Kurs.xlsx").toFile();
			try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(template.toPath())) {
				Row row = book.createSheet("Bericht").createRow(0);
				row.createCell(0).setCellValue("~Kurs(Durchschnittskurs;B1;C1)");
				row.createCell(1).setCellValue("Transaktionswährung");
				row.createCell(2).setCellValue("Anzeigewährung");
				book.write(out);
			}
			String upload = SarahAccessBridge.getInstance().getFileUploadService().upload(new FileTransmissionContext(template.toPath(),
					FileTransmissionType.Upload, FileContextType.LNExcelReporting), null);
			ServletAccess.get(ExcelReportServlet.class).createAndUploadExcelReport(upload, WorkspaceTreeNodeKindsTest.tree(tree).getRoot().getObjectID(),
					NodeIDs.EXCEL_REPORT);
			List<String> asked = new ArrayList<>();
			placeholders(WorkspaceTreeNodeKindsTest.children(tree, 1).get(0)).getPlaceholders().forEach(key -> asked.add(key.toString()));
			assertEquals(List.of("Datenebene", "Zeitraum", "Transaktionswährung", "Anzeigewährung"), asked);
		}
	}

	private static ExcelReportingPlaceholderMap placeholders(TreeDataNode report) throws Exception {
		return (ExcelReportingPlaceholderMap) ServletAccess.get(PanelDataServlet.class).readPanelData(report.getObjectID())
				.get("KEY_EXCEL_REPORTING_PLACEHOLDER_MAP");
	}

	/** Bericht erzeugen, as ExecuteReportDialogCreator runs it: the server writes it, the client downloads it; its first cell. */
	private static String written(Path data, TreeDataNode report, Map<ExcelReportingPlaceholderKey, Object> values) throws Exception {
		String download = ServletAccess.get(ExcelReportServlet.class).readCreateAndDownloadReport(report.getObjectID(), placeholders(report), values);
		File target = data.resolve(report.getName() + "-Bericht").toFile();
		SarahAccessBridge.getInstance().getFileDownloadService().downloadFromServerSynchronously(null, download, target, false);
		try (Workbook book = WorkbookFactory.create(target)) {
			return book.getSheetAt(0).getRow(0).getCell(0).getStringCellValue();
		}
	}
}
