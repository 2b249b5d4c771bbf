/*
 * Tests the Hauptbuch's period chooser and the grid columns its periodicity gives, and holds
 * helpers other tests reuse. Those helpers read the grid on the event thread: header gives column
 * names stripped of markup, and shown polls a cell until its value has arrived. layOut runs
 * doLayout down a whole component tree, and find returns the first component of a type in a
 * depth-first search. The test books January and March amounts, then switches the chooser's
 * periodicity and reads headers and values after each switch.
 */
package com.calnolio.sarah.client.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.lisa.time.Periodicity;
import com.calnolio.lisa.widgets.periodrangechooser.PeriodRangeChooser;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.summa.client.sections.position.FinancialSection;
import com.calnolio.summa.shared.communication.datamodel.AccountingAreaElementDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.BusinessEventPanelServlet;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;

import ln.base_data.text.Name;

/**
 * The Hauptbuch's bar below its grid: its period chooser shows all its boxes, and the periodicity chosen there gives the grid's columns.
 */
class LedgerPeriodicityTest {

	@Test
	void theChosenPeriodicityGivesMonthQuarterAndYearColumns(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			// 100,00 in January and 30,00 in March on 4711, booked behind the licence check in an area the unit references
			TestServer.BookingModel model = TestServer.BookingModel.create();
			// The returned area ID locates that area's node, needed to book a second entry in the
			// same area.
			long area = ValueCellPopupTest.bookedInTheUnitsArea(model, 10000);
			FinancialAreaTreeDataNode areaNode = TestServer.find(DataModelAccess.get(AccountingAreaElementDataModelGenerator.class), "",
					FinancialAreaTreeDataNode.class, area);
			// The March entry: month 3, 3000 on the expense and -3000 on the revenue account,
			// 30,00 as shown.
			ServletAccess.get(BusinessEventPanelServlet.class).createBE(null, TestServer.journalEntry("März", areaNode, model.actual(), model.valuationLevel(),
					model.euro(), 3, model.expense(), model.revenue(), 3000, -3000), Name.valueOf("März"), null);
			FinancialSection ledger = PositionPopupTest.open();
			// the bar laid out on a screen's width: the chooser shows its months, its periodicity and its button within it
			PeriodRangeChooser chooser = find(ledger, PeriodRangeChooser.class);
			SwingUtilities.invokeAndWait(() -> {
				ledger.setSize(1300, 900);
				layOut(ledger);
			});
			// Each child of the chooser has to end within the chooser's width and height.
			for (Component box : chooser.getComponents()) {
				assertTrue(box.getX() + box.getWidth() <= chooser.getWidth() && box.getY() + box.getHeight() <= chooser.getHeight(), box + " in " + chooser.getSize());
			}
			// Before any choice, column 1 is January of the test year: the grid starts with
			// months.
			assertEquals("01/" + TestServer.YEAR, header(ledger).get(1));
			// chosen in its periodicity box as the user chooses: quarters, then years
			choose(chooser, Periodicity.QUARTER);
			assertEquals(List.of("Q1 " + TestServer.YEAR, "Q2 " + TestServer.YEAR, "Q3 " + TestServer.YEAR, "Q4 " + TestServer.YEAR),
					header(ledger).subList(1, 5));
			// Q1 holds 100,00 from January plus 30,00 from March, 130,00; Q2 has nothing booked
			// and shows an empty text.
			assertEquals("130,00", shown(ledger, "4711 Aufwand", 1));
			assertEquals("", shown(ledger, "4711 Aufwand", 2));
			choose(chooser, Periodicity.YEAR);
			// After choosing years, one column remains after the name column.
			assertEquals(List.of(String.valueOf(TestServer.YEAR)), header(ledger).subList(1, header(ledger).size()));
			assertEquals("130,00", shown(ledger, "4711 Aufwand", 1));
		}
	}

	/**
	 * The periodicity box is the chooser's fourth component; the last item whose type matches is
	 * selected.
	 */
	private static void choose(PeriodRangeChooser chooser, byte type) throws Exception {
		SwingUtilities.invokeAndWait(() -> {
			JComboBox<?> box = (JComboBox<?>) chooser.getComponent(3);
			for (int i = 0; i < box.getItemCount(); i++) {
				if (((Periodicity) box.getItemAt(i)).getType() == type) {
					box.setSelectedIndex(i);
				}
			}
		});
		// A second, empty invokeAndWait lets events queued by the selection run before the test
		// reads the grid.
		SwingUtilities.invokeAndWait(() -> { });
	}

	/** The grid's column headers as shown. */
	static List<String> header(FinancialSection section) throws Exception {
		List<String> names = new ArrayList<>();
		SwingUtilities.invokeAndWait(() -> {
			JTable grid = GeneralLedgerSectionTest.table(section.getExplorer().getTreeTable());
			for (int column = 0; column < grid.getColumnCount(); column++) {
				// HTML tags are removed, so "<html><b>Q1</b></html>" reads as "Q1".
				names.add(grid.getColumnName(column).replaceAll("<[^>]*>", ""));
			}
		});
		return names;
	}

	/** The text the grid shows in the row's cell, once its value is received (at most ten seconds). */
	static String shown(FinancialSection section, String row, int column) throws Exception {
		// "..." is the text a cell shows before its value is received; the loop stops at any other
		// text, even "", or after ten seconds.
		String[] text = {"..."};
		for (long end = System.currentTimeMillis() + 10_000; "...".equals(text[0]) && System.currentTimeMillis() < end; Thread.sleep(100)) {
			SwingUtilities.invokeAndWait(() -> {
				JTable grid = GeneralLedgerSectionTest.table(section.getExplorer().getTreeTable());
				for (int i = 0; i < grid.getRowCount(); i++) {
					if (String.valueOf(grid.getValueAt(i, 0)).startsWith(row)) {
						// The text is taken from the renderer the grid prepares for the cell, as
						// it is painted; the last row with the prefix wins.
						text[0] = ((JLabel) grid.prepareRenderer(grid.getCellRenderer(i, column), i, column)).getText();
					}
				}
			});
		}
		// After ten seconds without a value, "..." is returned as it was.
		return text[0];
	}

	/**
	 * Laid out parent first, then each child, all the way down, as no window shown on screen
	 * validates these components.
	 */
	static void layOut(Component component) {
		component.doLayout();
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				layOut(child);
			}
		}
	}

	/**
	 * The component itself is checked before its children; null when nothing in the tree is of the
	 * type.
	 */
	static <T> T find(Component component, Class<T> type) {
		if (type.isInstance(component)) {
			return type.cast(component);
		}
		if (component instanceof Container) {
			for (Component child : ((Container) component).getComponents()) {
				T found = find(child, type);
				if (found != null) {
					return found;
				}
			}
		}
		return null;
	}
}
