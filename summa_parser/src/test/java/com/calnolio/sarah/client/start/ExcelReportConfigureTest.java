/*
 * Creates a report from a one-cell .xlsx template and checks the configuration UI of its
 * placeholders. The template is written with Apache POI into the JUnit temp directory. It becomes
 * a report node through the create action's private upload step, with a row of the action's tree
 * root counted before and after. The first test binds a constraint details panel to a minimal
 * section model holding the report's placeholder map, then types a caption that must land in that
 * same map object. The second opens the report panels through a headless UIController and reads
 * which periods their combo boxes select after a yearly constraint is stored on the server.
 */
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

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.apache.poi.xssf.usermodel.XSSFWorkbook;
import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.SectionManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.AbstractDPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.Periodicity;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.sarah.shared.misc.NodeCreationConfig;
import com.calnolio.summa.client.ClarkUserViewConfig;
import com.calnolio.summa.client.sections.excel.CreateExcelReportNodeUserAction;
import com.calnolio.summa.client.sections.excel.reporting.ConstraintDetailPanel;
import com.calnolio.summa.shared.NodeIDs;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderConstraint;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderKey;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderMap;

/**
 * Weitere Optionen › Konfigurieren of an Excel report (made as ExcelReportTemplateTest makes one) from a template with the
 * placeholder Zeitraum: the placeholder details of its dialog open on the model's periodicities, the first of them
 * (months) chosen, whose unit stands beside the period count, and a caption typed is kept in the report's placeholders.
 */
class ExcelReportConfigureTest {

	/**
	 * Panel-data key of the placeholder map; the first test both reads the map under it and puts
	 * it into the section model under it.
	 */
	private static final String PLACEHOLDERS = "KEY_EXCEL_REPORTING_PLACEHOLDER_MAP";

	@Test
	void theConfigurationOpensAndKeepsATypedCaption(@TempDir Path data) throws Exception {
		// Try-with-resources closes the session even when an assertion fails.
		try (TestSession session = TestSession.start(data)) {
			long tree = WorkspaceTreeNodeKindsTest.createTree("Berichte");
			// The template's only cell holds "~Zeitraum", so the map has one placeholder and index
			// 0 below is that period.
			long report = report(data, tree, "~Zeitraum").getObjectID();
			ExcelReportingPlaceholderMap placeholders = (ExcelReportingPlaceholderMap) ServletAccess.get(PanelDataServlet.class)
					.readPanelData(report).get(PLACEHOLDERS);
			ExcelReportingPlaceholderKey period = placeholders.getPlaceholders().get(0);
			DPSectionModel model = new AbstractDPSectionModel() {
				@Override
				protected boolean doCommitChanges() {
					return true;
				}

				@Override
				protected void doAbortChanges() {
				}

				@Override
				public void loadData() {
				}
			};
			// The same map object is handed to the model; the caption assertion reads from this
			// instance, not from the server.
			model.set(PLACEHOLDERS, placeholders);
			// bind is not public, so it is reached by reflection and made accessible; without
			// setAccessible invoke throws IllegalAccessException.
			Method bind = ConstraintDetailPanel.class.getDeclaredMethod("bind", DPSectionModel.class);
			bind.setAccessible(true);

			List<String> labels = new ArrayList<>();
			// Components are built and changed on the event thread; invokeAndWait blocks until the
			// block ends, so labels and the map are complete when the assertions run.
			SwingUtilities.invokeAndWait(() -> {
				ConstraintDetailPanel details = new ConstraintDetailPanel();
				// Labels are gathered right after construction and before bind, so "Monat" must
				// already be present on the unbound panel.
				for (JLabel label : JournalEntryPanelsTest.components(details, JLabel.class)) {
					labels.add(label.getText());
				}
				try {
					bind.invoke(details, model);
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
				// Selecting the placeholder fills the caption field with its current description,
				// "Zeitraum", which the filter below looks for.
				details.setSelectedPlaceHolder(period);
				// orElseThrow fails the test when no StringField holds exactly "Zeitraum".
				JournalEntryPanelsTest.components(details, StringField.class).stream().filter(field -> field.getText().equals("Zeitraum"))
						.findFirst().orElseThrow().setText("Berichtszeitraum");
			});
			assertTrue(labels.contains("Monat"), labels.toString());
			// The cast throws ClassCastException if the first placeholder's constraint is not a
			// choosable period.
			assertEquals("Berichtszeitraum", ((ExcelReportingPlaceholderConstraint.ChoosablePeriod) placeholders.getConstraint(period)).getDescription());
		}
	}

	/**
	 * A report on a template with the placeholder Monat (one period of months): its panel opens. A Zeitraum configured
	 * yearly (as Konfigurieren's OK saves it) is offered in its panel as whole years.
	 */
	@Test
	void aPeriodPlaceholdersPanelOpensAndAYearlyRangeShowsWholeYears(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			long tree = WorkspaceTreeNodeKindsTest.createTree("Berichte");
			// A template holding "~Monat" gives a report with a single-period placeholder.
			TreeDataNode report = report(data, tree, "~Monat");
			// The panels below are opened through the global UIController, so one is installed
			// first with a windowless Container as current UI container; the lambda ignores what
			// it is handed.
			UIController.install(new UIController(new ClarkUserViewConfig(), stored -> { }));
			UIController.getInstance().setCurrentUIContainer(new ExtrasMenuClientTest.Container(new SectionManager()));
			List<String> labels = new ArrayList<>();
			SwingUtilities.invokeAndWait(() -> JournalEntryPanelsTest.components(WorkspaceTreeNodeKindsTest.open(tree, report), JLabel.class)
					.forEach(label -> labels.add(label.getText())));
			assertTrue(labels.contains("Periode:"), labels.toString());

			// A second report in the same tree; the shared template file name means its file is
			// overwritten, after the first report was already made from it.
			TreeDataNode range = report(data, tree, "~Zeitraum");
			ExcelReportingPlaceholderMap placeholders = (ExcelReportingPlaceholderMap) ServletAccess.get(PanelDataServlet.class)
					.readPanelData(range.getObjectID()).get(PLACEHOLDERS);
			// Replaces the only placeholder's constraint by a choosable period over calendar years
			// with the caption "Berichtszeitraum".
			placeholders.setConstraint(placeholders.getPlaceholders().get(0), ExcelReportingPlaceholderConstraint.createChoosablePeriodConstraint(
					"Berichtszeitraum", new Periodicity(DeviantYear.calendarYear, Periodicity.YEAR), 0));
			// Stored through the servlet, so the panel opened next reads the yearly constraint
			// from the server.
			ServletAccess.get(PanelDataServlet.class).updateByPanelData(range.getObjectID(), Map.of(PLACEHOLDERS, placeholders));
			List<String> shown = new ArrayList<>();
			// Only combo boxes whose selected item is a Month count; exactly two are expected, the
			// range's start and end.
			SwingUtilities.invokeAndWait(() -> JournalEntryPanelsTest.components(WorkspaceTreeNodeKindsTest.open(tree, range), JComboBox.class)
					.stream().filter(box -> box.getSelectedItem() instanceof Month).forEach(box -> shown.add(((Month) box.getSelectedItem()).getShortName())));
			// The year is taken at run time, so for year Y the expected pair is "01/Y" and "12/Y",
			// a whole year.
			int year = java.time.Year.now().getValue();
			assertEquals(List.of("01/" + year, "12/" + year), shown);
		}
	}

	/** The report made, as Neu › CalnoLio.Excel Reporting makes it after its file chooser, on a template holding the text. */
	static TreeDataNode report(Path data, long tree, String text) throws Exception {
		// The file name is fixed, so each call in one data directory rewrites the same template
		// file.
		return report(tree, template(data, "Perioden.xlsx", text));
	}

	/** A report made from the template. */
	static TreeDataNode report(long tree, File template) throws Exception {
		// Built as the creation menu builds it: an EXCEL_REPORT node config under the tree's root.
		CreateExcelReportNodeUserAction action = new CreateExcelReportNodeUserAction(new ExtrasMenuClientTest.Container(new SectionManager()),
				new NodeCreationConfig(NodeIDs.EXCEL_REPORT, WorkspaceTreeNodeKindsTest.tree(tree).getRoot()));
		Method upload = CreateExcelReportNodeUserAction.class.getDeclaredMethod("uploadAndCreateReport", File.class);
		upload.setAccessible(true);
		// Child count taken before the upload so the new report can be picked out afterwards.
		int before = WorkspaceTreeNodeKindsTest.tree(tree).getRoot().getChildCount();
		// uploadAndCreateReport must return Boolean true; any other result or an exception fails
		// here.
		assertEquals(true, upload.invoke(action, template));
		// Asks for one child more than before and takes the last, so the new report is expected to
		// be listed last.
		List<TreeDataNode> reports = WorkspaceTreeNodeKindsTest.children(tree, before + 1);
		return reports.get(reports.size() - 1);
	}

	/** A template of the name holding the text in its first cell. */
	static File template(Path data, String name, String text) throws Exception {
		// Resolved inside the temp directory, so the file goes away with the test.
		File template = data.resolve(name).toFile();
		// Both workbook and stream are closed by the try; write runs before either closes.
		try (XSSFWorkbook book = new XSSFWorkbook(); OutputStream out = Files.newOutputStream(template.toPath())) {
			// Single sheet "Bericht" whose cell A1 holds the text; nothing else is written.
			book.createSheet("Bericht").createRow(0).createCell(0).setCellValue(text);
			book.write(out);
		}
		return template;
	}
}
