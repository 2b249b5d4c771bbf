/*
 * Drives the Financial Warehouse detail panels of ETL objects through Bearbeiten and Speichern,
 * then checks what the server stored. Each test creates its objects with ETLProcessPanelServlet
 * under a child of the import warehouse tree's root and opens the panel by name. It changes Swing
 * components on the event thread, commits, and reads the object's panel data back through
 * PanelDataServlet by its object id. The private helpers find widgets: list walks the visible
 * component tree for a ListEditor by its first column label, dummyCodes takes that list's model
 * for "Code", and periods collects the values of the panel's natural-number fields. Every change
 * needs the panel in edit mode first, and every read comes after the commit.
 */
package com.calnolio.sarah.client.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JTabbedPane;
import javax.swing.JTable;
import javax.swing.JTextField;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.Timeout;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel;
import com.calnolio.lisa.jdbc.JDBCConnectionContainer;
import com.calnolio.lisa.panelwidgets.PanelJDBCConfigPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.field.NaturalFormattedNumberField;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.listeditor.ListEditorModel;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.sections.importwarehouse.sectiongenerator.ImportWarehouseSectionGenerator;
import com.calnolio.summa.shared.communication.datamodel.ImportWarehouseSectionDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.ETLProcessPanelServlet;
import com.calnolio.summa.shared.etl.fsa.DimensionContainer;
import com.calnolio.summa.shared.etl.fsa.ExecutionParameter;
import com.calnolio.summa.shared.etl.fsa.transformation.CounterBookingLineTransformationConfiguration;
import com.calnolio.summa.shared.etl.fsa.transformation.FinancialWarehouseTransformationContainer;
import com.calnolio.summa.shared.etl.fsa.transformation.TransformationConfigType;

import ln.base_data.text.Name;

/**
 * A data transformation (made as Neu › Datentransformation makes it, which the PowerImport module offers) shows its
 * configuration in its panel; a dummy code entered there after Bearbeiten is saved with it and shown again.
 */
class DataTransformationPanelTest {

	@Test
	@Timeout(60)
	void theTransformationPanelEditsAndKeepsTheTransformationList(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TreeDataModel tree = DataModelAccess.get(ImportWarehouseSectionDataModelGenerator.class);
			// The root's second child is the folder the transformation is created in. The later
			// tests use children 0 and 2 for the process and the execution configuration.
			long folder = tree.getRoot().getChild(1).getObjectID();
			ServletAccess.get(ETLProcessPanelServlet.class).createDataTransformation(Name.valueOf("Gegenbuchung"), folder,
					TransformationConfigType.COUNTER_BOOKINGLINE);
			DetailPanel panel = FinancialAreaPanelsTest.open("Financial Warehouse", new ImportWarehouseSectionGenerator(), "Gegenbuchung")
					.getDetailPanel();
			// invokeAndWait runs the edits on the Swing event thread and returns only after they
			// are done, so the commit below sees them.
			SwingUtilities.invokeAndWait(() -> {
				assertTrue(panel.getPanelStateController().enterEditMode());
				ListEditorModel dummyCodes = dummyCodes(panel);
				// The row is inserted with the code, then column 1 of the same row gets the name.
				// The check at the end reads the code back from column 0.
				dummyCodes.insertRow(0, "D99");
				dummyCodes.setValue(0, 1, "Sammelpartner");
			});
			assertTrue(FinancialAreaPanelsTest.commit(panel));

			// The saved object is found again by its name in the tree, and its id is used to read
			// its stored data.
			long oid = GeneralLedgerSectionTest.find(tree.getRoot(), "Gegenbuchung").getObjectID();
			CounterBookingLineTransformationConfiguration saved = (CounterBookingLineTransformationConfiguration)
					((FinancialWarehouseTransformationContainer) ServletAccess.get(PanelDataServlet.class).readPanelData(oid)
							.get("transformationList")).getTransformationConfiguration();
			assertEquals("D99", saved.getDummyCode());
			assertEquals("Sammelpartner", saved.getDummyName());
			// After the commit, the panel's list still shows the saved code in row 0, column 0.
			SwingUtilities.invokeAndWait(() -> assertEquals("D99", dummyCodes(panel).getValue(0, 0)));
		}
	}

	@Test
	@Timeout(60)
	void theConfigurationTakesOneDimensionAndOneDummyCode(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TreeDataModel tree = DataModelAccess.get(ImportWarehouseSectionDataModelGenerator.class);
			ServletAccess.get(ETLProcessPanelServlet.class).createDataTransformation(Name.valueOf("Gegenbuchung"), tree.getRoot().getChild(1).getObjectID(),
					TransformationConfigType.COUNTER_BOOKINGLINE);
			DetailPanel panel = FinancialAreaPanelsTest.open("Financial Warehouse", new ImportWarehouseSectionGenerator(), "Gegenbuchung")
					.getDetailPanel();
			SwingUtilities.invokeAndWait(() -> {
				assertTrue(panel.getPanelStateController().enterEditMode());
				// the one dimension is chosen in the configuration's own row: no empty row offers a second one
				JTable dimension = JournalEntryPanelsTest.components(list(panel, "Dimension"), JTable.class).get(0);
				// Exactly one row is expected: the configuration's own dimension row, with no
				// empty row after it.
				assertEquals(1, dimension.getRowCount());
				dimension.setValueAt(new DimensionContainer("CostCenter", "Kostenstelle"), 0, 0);
				// the dummy list's empty row takes one code, and is gone then
				ListEditor dummies = list(panel, "Code");
				JTable dummyTable = JournalEntryPanelsTest.components(dummies, JTable.class).get(0);
				// Before typing, the empty row is row 0. After one code is set, getEmptyRowIndex
				// gives -1 and the table keeps one row, so no second empty row is offered.
				assertEquals(0, dummies.getEmptyRowIndex());
				dummyTable.setValueAt("D99", 0, 0);
				assertEquals(List.of(-1, 1), List.of(dummies.getEmptyRowIndex(), dummyTable.getRowCount()));
			});
			assertTrue(FinancialAreaPanelsTest.commit(panel));
			long oid = GeneralLedgerSectionTest.find(tree.getRoot(), "Gegenbuchung").getObjectID();
			// Only the dimension's key "CostCenter" is stored, not its label "Kostenstelle".
			assertEquals(List.of("CostCenter"), ((CounterBookingLineTransformationConfiguration) ((FinancialWarehouseTransformationContainer) ServletAccess
					.get(PanelDataServlet.class).readPanelData(oid).get("transformationList")).getTransformationConfiguration()).getDimensionList());
		}
	}

	@Test
	@Timeout(60)
	void anExecutionConfigurationShowsItsSavedPeriodsAndBearbeitenAndSpeichernKeepThem(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TreeDataModel tree = DataModelAccess.get(ImportWarehouseSectionDataModelGenerator.class);
			ETLProcessPanelServlet servlet = ServletAccess.get(ETLProcessPanelServlet.class);
			// The execution configuration takes the new process's id and the root's third child as
			// its two references.
			servlet.createDOMETLProcess(Name.valueOf("Hauptbuchdaten"), tree.getRoot().getChild(0).getObjectID());
			servlet.createExecutionConfiguration(Name.valueOf("Lauf April"), GeneralLedgerSectionTest.find(tree.getRoot(), "Hauptbuchdaten").getObjectID(),
					tree.getRoot().getChild(2).getObjectID());
			// saved with the Buchungsperioden 4 bis 6
			long oid = GeneralLedgerSectionTest.find(tree.getRoot(), "Lauf April").getObjectID();
			// The copy is shallow, so the ExecutionParameter in it is the same object as in the
			// map that was read. Setting its periods therefore changes what updateByPanelData
			// sends.
			Map<String, Object> saved = new HashMap<>(ServletAccess.get(PanelDataServlet.class).readPanelData(oid));
			((ExecutionParameter) saved.get("executionparamters")).setPeriodFrom(4);
			((ExecutionParameter) saved.get("executionparamters")).setPeriodTo(6);
			ServletAccess.get(PanelDataServlet.class).updateByPanelData(oid, saved);

			DetailPanel panel = FinancialAreaPanelsTest.open("Financial Warehouse", new ImportWarehouseSectionGenerator(), "Lauf April").getDetailPanel();
			// periods returns the number fields in component order, from then to, so 4 and 6 are
			// expected. They must also survive entering edit mode, which is checked next.
			assertEquals(List.of(4L, 6L), periods(panel));
			SwingUtilities.invokeAndWait(() -> assertTrue(panel.getPanelStateController().enterEditMode()));
			assertEquals(List.of(4L, 6L), periods(panel));
			assertTrue(FinancialAreaPanelsTest.commit(panel));
			// The stored periods are ints (4, 6), while the panel's were compared as longs.
			ExecutionParameter kept = (ExecutionParameter) ServletAccess.get(PanelDataServlet.class).readPanelData(oid).get("executionparamters");
			assertEquals(List.of(4, 6), List.of(kept.getPeriodFrom(), kept.getPeriodTo()));
		}
	}

	/**
	 * The Datenbanken of an ETL data source, typed in after Bearbeiten, are kept by Speichern under their keys as the
	 * connection containers ETLProcessNode reads, and shown again.
	 */
	@Test
	@Timeout(60)
	void anEtlDataSourcesDatabasesAreKeptBySpeichern(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TreeDataModel tree = DataModelAccess.get(ImportWarehouseSectionDataModelGenerator.class);
			ServletAccess.get(ETLProcessPanelServlet.class).createDOMETLProcess(Name.valueOf("Hauptbuchdaten"), tree.getRoot().getChild(0).getObjectID());
			DetailPanel panel = FinancialAreaPanelsTest.open("Financial Warehouse", new ImportWarehouseSectionGenerator(), "Hauptbuchdaten").getDetailPanel();
			SwingUtilities.invokeAndWait(() -> {
				assertTrue(panel.getPanelStateController().enterEditMode());
				// The second tab is selected before the JDBC panels are looked up by type within
				// the panel.
				JournalEntryPanelsTest.components(panel, JTabbedPane.class).get(0).setSelectedIndex(1);
				List<PanelJDBCConfigPanel> databases = JournalEntryPanelsTest.components(panel, PanelJDBCConfigPanel.class);
				// The first two database panels get URLs ending in 0 and 1 in their second text
				// field, so each stored key can be told apart.
				for (int i = 0; i < 2; i++) {
					JournalEntryPanelsTest.components(databases.get(i), JTextField.class).get(1).setText("jdbc:postgresql://127.0.0.1/fwh" + i);
				}
			});
			assertTrue(FinancialAreaPanelsTest.commit(panel));
			Map<String, Object> kept = ServletAccess.get(PanelDataServlet.class).readPanelData(GeneralLedgerSectionTest.find(tree.getRoot(), "Hauptbuchdaten").getObjectID());
			// The first panel's URL must be stored under "temporaryLNFWH" and the second's under
			// "LNFWH".
			assertEquals(List.of("jdbc:postgresql://127.0.0.1/fwh0", "jdbc:postgresql://127.0.0.1/fwh1"), List.of(
					((JDBCConnectionContainer) kept.get("temporaryLNFWH")).getConfig().getUrl(), ((JDBCConnectionContainer) kept.get("LNFWH")).getConfig().getUrl()));
			SwingUtilities.invokeAndWait(() -> {
				// After saving, the second panel still shows its URL.
				assertEquals("jdbc:postgresql://127.0.0.1/fwh1", JournalEntryPanelsTest.components(
						JournalEntryPanelsTest.components(panel, PanelJDBCConfigPanel.class).get(1), JTextField.class).get(1).getText());
				// Tabellen erzeugen and Dimensionen verwalten work from the kept settings outside Bearbeiten too (FWHDatabaseTab.shouldSetUsable)
				assertEquals(List.of(true, true), JournalEntryPanelsTest.components(panel, LNHyperlink.class).stream()
						.filter(link -> String.valueOf(link.getTextAsData()).matches("Tabellen erzeugen|Dimensionen verwalten")).map(LNHyperlink::isEnabled).toList());
			});
		}
	}

	/** The Buchungsperioden the panel shows. */
	private static List<Long> periods(DetailPanel panel) throws Exception {
		// invokeAndWait blocks until the list is filled on the event thread, so it is complete
		// when returned. A field with a null value would fail at longValue.
		List<Long> periods = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			for (NaturalFormattedNumberField field : JournalEntryPanelsTest.components(panel, NaturalFormattedNumberField.class)) {
				periods.add(((Number) field.getValue()).longValue());
			}
		});
		return periods;
	}

	/** The list of the panel's shown configuration whose first column is "Code". */
	private static ListEditorModel dummyCodes(Container container) {
		// Fails with a NullPointerException when no visible list has "Code" as its first column,
		// because list then returns null.
		return list(container, "Code").getModel();
	}

	/** The list of the panel's shown configuration whose first column is named so. */
	private static ListEditor list(Container container, String firstColumn) {
		// Depth-first search. A ListEditor whose first label differs is not searched inside, and
		// hidden containers are skipped, so lists on hidden cards or tabs are never matched.
		// String.valueOf makes a null label compare as "null" instead of throwing. Returns null
		// when nothing matches.
		for (Component component : container.getComponents()) {
			if (component instanceof ListEditor) {
				if (firstColumn.equals(String.valueOf(((ListEditor) component).getModel().getColumnLabel(0, 0)))) {
					return (ListEditor) component;
				}
			} else if (component instanceof Container && component.isVisible()) {
				ListEditor found = list((Container) component, firstColumn);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
