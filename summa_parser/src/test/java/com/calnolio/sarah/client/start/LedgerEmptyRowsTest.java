package com.calnolio.sarah.client.start;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.summa.client.sections.position.FinancialSection;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.viewconfig.HideElementsConfiguration;

/**
 * Ansicht konfigurieren's boxes for rows with only zero values on the Hauptbuch: a box hides the empty rows of its kind only.
 * Printed, a grid narrower than its view shows all its columns as they are laid out.
 */
class LedgerEmptyRowsTest {

	@Test
	void eachBoxHidesTheEmptyRowsOfItsKindAndThePrintShowsAllColumns(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			ValueCellPopupTest.bookedInTheUnitsArea(model, 10000);
			TestServer.BookingModel.account("1213 Leer", DebitCreditType.DEBIT);
			FinancialSection ledger = PositionPopupTest.open();
			for (String row : List.of("4711", "8400", "1213", "Rundungsfehler aus W", "Rundungsfehler aus Q")) {
				LedgerPeriodicityTest.shown(ledger, row, 1);
			}
			// only Summen/Zwischensummen, as the dialog's OK sets it: the empty accounts stay; Konten too: they go
			List<String> all = List.of("Hauptbuch", "Rundungsfehler aus Währungsumrechnung", "Rundungsfehler aus Quotenkonsolidierung", "4711 Aufwand",
					"8400 Erlöse", "1213 Leer");
			assertEquals(all, rows(ledger, new HideElementsConfiguration(false, false, true, false, false, false, false, false, false, false), all));
			List<String> booked = List.of("Hauptbuch", "4711 Aufwand", "8400 Erlöse");
			assertEquals(booked, rows(ledger, new HideElementsConfiguration(true, false, true, false, false, false, false, false, false, false), booked));
			// printed as wide as the grid's columns are laid out in a wide window
			int[] widths = new int[2];
			SwingUtilities.invokeAndWait(() -> {
				ledger.setSize(4000, 900);
				LedgerPeriodicityTest.layOut(ledger);
				widths[0] = GeneralLedgerSectionTest.table(ledger.getExplorer().getTreeTable()).getWidth();
				widths[1] = ledger.getPrintableComponent().getPrintSize().width;
			});
			assertEquals(widths[0], widths[1]);
		}
	}

	/** The names of the grid's rows once the configuration is set in the ledger's view settings (at most ten seconds for the expected). */
	private static List<String> rows(FinancialSection ledger, HideElementsConfiguration hide, List<String> expected) throws Exception {
		SwingUtilities.invokeAndWait(() -> ((ClarkAppFrameViewConfig) ledger.getExplorerContext().getAppFrameViewConfig()).setHideElementsConfiguration(hide));
		List<String> rows = new ArrayList<>();
		for (long end = System.currentTimeMillis() + 10_000; !rows.equals(expected) && System.currentTimeMillis() < end; Thread.sleep(100)) {
			SwingUtilities.invokeAndWait(() -> {
				rows.clear();
				JTable grid = GeneralLedgerSectionTest.table(ledger.getExplorer().getTreeTable());
				for (int i = 0; i < grid.getRowCount(); i++) {
					rows.add(String.valueOf(grid.getValueAt(i, 0)));
				}
			});
		}
		return rows;
	}
}
