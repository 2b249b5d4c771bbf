package com.calnolio.sarah.client.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.awt.HeadlessException;
import java.awt.event.KeyEvent;
import java.awt.image.BufferedImage;
import java.lang.reflect.Method;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import javax.swing.JComponent;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.lisa.chart.AbstractLNChartModel;
import com.calnolio.lisa.chart.chartcat.ChartCatChart;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.Lock;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.sections.position.FinancialSection;
import com.calnolio.summa.shared.SplitUpKey;
import com.calnolio.summa.shared.communication.datamodel.FinancialViewConfigDMG;
import com.calnolio.summa.shared.communication.datamodel.OrganisationElementDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.FinancialViewServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.OrganisationElementManagerServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.SplitUpServlet;
import com.calnolio.summa.shared.container.financialviewconfig.AbstractFinancialViewColumnConfig;
import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfig;
import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfigNode;
import com.calnolio.summa.shared.container.splitup.SplitUpFacade;
import com.calnolio.summa.shared.container.splitup.entry.SplitUpEntry;

import ln.base_data.i18n.UIName;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

/**
 * The popup of a value cell in the Hauptbuch's grid (a test run of its own, as the client's account list is read once in a run):
 * Belege anzeigen on an account's value, and hiding the value's column.
 */
class ValueCellPopupTest {

	@Test
	void aValueCellShowsItsPostingsAndHidesItsColumn(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			// booked behind the licence check, in an area referenced by the unit the Hauptbuch shows
			TestServer.BookingModel model = TestServer.BookingModel.create();
			long area = bookedInTheUnitsArea(model, 12345);
			long unit = GeneralLedgerSectionTest.find(DataModelAccess.<TreeDataModel>get(OrganisationElementDataModelGenerator.class).getRoot(), "Konzern").getObjectID();
			// the view config's column twice
			FinancialViewConfigNode config = viewConfig();
			List<AbstractFinancialViewColumnConfig> columns = new ArrayList<>(config.getConfig().getColumnConfigs());
			columns.add(columns.get(0).getCopy());
			Lock lock = new Lock();
			lock.lockObject(config.getObjectID());
			ServletAccess.get(FinancialViewServlet.class, lock, true).updateByContainer(config.getObjectID(),
					new FinancialViewConfig(Name.valueOf("WebClient View"), columns, config.getConfig().isAvailableAsWebReport()));
			lock.unlockAllObjects();
			FinancialSection ledger = PositionPopupTest.open();
			// Belege anzeigen on January's value: the dialog reads the entry booked
			assertTrue(PositionPopupTest.popup(ledger, 1, "4711 Aufwand").get("Belege anzeigen").isEnabled());
			SplitUpFacade postings = ServletAccess.get(SplitUpServlet.class).readAccountValueSplitUp(new SplitUpKey(model.expense().getObjectID(), unit, 1201L,
					model.valuationLevel().getObjectID(), 1355L, model.euro().getDisplayCurrencyOID(), 4203L, -9999L,
					new MonthRange(Month.create(TestServer.YEAR, 1), Month.create(TestServer.YEAR, 1)), false));
			assertEquals(List.of(12345L), postings.getUnmodifiableEntries().stream().map(SplitUpEntry::getDisplayCurrencyValue).collect(Collectors.toList()));
			assertEquals("Beleg", postings.getUnmodifiableEntries().get(0).getBusinessEvent().getName().toString());
			// January's second column hidden as the popup's click runs it, on the event thread: the value's chart, drawn before its model
			// follows the new columns, draws, and the grid drops the second columns at once; then all columns shown again
			UserAction hide = PositionPopupTest.popup(ledger, 2, "4711 Aufwand").get("Spalte ausblenden");
			SwingUtilities.invokeAndWait(() -> {
				JComponent chart = chart(ledger.getDetailPanel());
				chart.setSize(800, 500);
				hide.executeNow(null);
				chart.paint(new BufferedImage(800, 500, BufferedImage.TYPE_INT_RGB).getGraphics());
			});
			assertFalse(viewConfig().getConfig().getColumnConfigs().get(1).isColumnVisible());
			assertEquals(13, ledger.getExplorer().getTreeTable().getModel().getColumnCount());
			Map<String, UserAction> shown = PositionPopupTest.popup(ledger, 1, "4711 Aufwand");
			// the value's chart draws the column left: one series of its 12 months
			assertEquals(List.of(1, 12), series(ledger));
			SwingUtilities.invokeAndWait(() -> shown.get("Alle Spalten einblenden").executeNow(null));
			assertTrue(viewConfig().getConfig().getColumnConfigs().get(1).isColumnVisible());
			assertEquals(25, ledger.getExplorer().getTreeTable().getModel().getColumnCount());
		}
	}

	/** Ctrl+Space on a value cell, the shortcut its popup shows beside Belege anzeigen, opens that dialog (which needs a screen). */
	@Test
	void ctrlSpaceOnAValueCellShowsItsPostings(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			bookedInTheUnitsArea(TestServer.BookingModel.create(), 12345);
			FinancialSection ledger = PositionPopupTest.open();
			assertThrows(HeadlessException.class, () -> PositionPopupTest.press(ledger, 1, KeyEvent.VK_SPACE, "4711 Aufwand"));
		}
	}

	/** The chart the detail panel shows for the selected value. */
	private static JComponent chart(Component component) {
		if (component.getClass().getName().startsWith(ChartCatChart.class.getName())) {
			return (JComponent) component;
		}
		for (Component child : ((Container) component).getComponents()) {
			JComponent chart = chart(child);
			if (chart != null) {
				return chart;
			}
		}
		return null;
	}

	/** The series and categories of the chart the detail panel shows (its model is the chart section's own). */
	private static List<Integer> series(FinancialSection ledger) throws Exception {
		SwingUtilities.invokeAndWait(() -> { });
		Object model = ledger.getDetailPanel().getCurrentDPSections().get(0).getDPSectionModel();
		Method chartModel = model.getClass().getDeclaredMethod("getChartModel");
		chartModel.setAccessible(true);
		AbstractLNChartModel chart = (AbstractLNChartModel) chartModel.invoke(model);
		return List.of(chart.getColumnCount((byte) 0), chart.getRowCount());
	}

	private static FinancialViewConfigNode viewConfig() throws Exception {
		SwingUtilities.invokeAndWait(() -> { });
		return (FinancialViewConfigNode) DataModelAccess.<TreeDataModel>get(FinancialViewConfigDMG.class)
				.getTreeDataNode(node -> node instanceof FinancialViewConfigNode);
	}

	/** The unit "Konzern", an area it references made behind the licence check, and the amount booked there on the model's expense; the area's object id. */
	static long bookedInTheUnitsArea(TestServer.BookingModel model, long amount) throws Exception {
		OrganisationElementManagerServlet elements = ServletAccess.get(OrganisationElementManagerServlet.class);
		elements.createConsolidationGroup(1453L, (NameData) UIName.DE("Konzern"), false, Map.of(), model.euro().getDisplayCurrencyOID(), 1700L);
		long unit = GeneralLedgerSectionTest.find(DataModelAccess.<TreeDataModel>get(OrganisationElementDataModelGenerator.class).getRoot(), "Konzern").getObjectID();
		long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), model.euro().getObjectID(), 1700L);
		elements.createNewReferences(unit, List.of(area));
		model.book(area, model.expense(), model.revenue(), amount);
		return area;
	}
}
