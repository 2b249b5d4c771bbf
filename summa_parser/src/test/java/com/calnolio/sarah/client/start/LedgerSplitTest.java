package com.calnolio.sarah.client.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JSplitPane;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.summa.client.sections.position.FinancialSection;

/**
 * The Hauptbuch's grid beside its detail panel, shown as in a window of 1400 x 1000 (the grid placed by the preferred sizes
 * at 555 px), with an account chosen, whose chart asks the detail panel for more room than it has.
 */
class LedgerSplitTest {

	@Test
	void choosingAnAccountKeepsTheGridWhereItWasFirstPlaced(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			FinancialSection ledger = shown();
			int first = ledger.getExplorer().getWidth();
			chosen(ledger);
			assertTrue(ledger.getDetailPanel().getPreferredSize().width > ledger.getDetailPanel().getWidth());
			assertEquals(first, ledger.getExplorer().getWidth());
		}
	}

	@Test
	void theDetailPanelHiddenAndShownAgainLeavesTheGridWhereItWasAndItsDividerMovable(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			FinancialSection ledger = shown();
			chosen(ledger);
			List<Integer> widths = new ArrayList<>();
			SwingUtilities.invokeAndWait(() -> {
				widths.add(ledger.getExplorer().getWidth());
				ledger.setDetailPanelVisible(false);
				ConsolidationStepValuesTest.layOut(ledger);
				ledger.setDetailPanelVisible(true);
				ConsolidationStepValuesTest.layOut(ledger);
				widths.add(ledger.getExplorer().getWidth());
				// as far as the divider may be dragged to the right, over the chart's row of buttons
				JSplitPane split = (JSplitPane) ledger.getExplorer().getParent();
				widths.add(split.getUI().getMaximumDividerLocation(split) - split.getUI().getMinimumDividerLocation(split));
			});
			assertEquals(widths.get(0), widths.get(1));
			assertTrue(widths.get(2) > 500, widths.get(2) + " px");
		}
	}

	/** The Hauptbuch with a value booked, laid out and painted in the section's room of a 1400 x 1000 window, as the client shows it. */
	private static FinancialSection shown() throws Exception {
		ValueCellPopupTest.bookedInTheUnitsArea(TestServer.BookingModel.create(), 150000);
		FinancialSection ledger = PositionPopupTest.open();
		SwingUtilities.invokeAndWait(() -> {
			ledger.setSize(1069, 860);
			ConsolidationStepValuesTest.layOut(ledger);
			ledger.paint(new BufferedImage(1069, 860, BufferedImage.TYPE_INT_RGB).getGraphics());
		});
		return ledger;
	}

	/** The account chosen as a click on its value chooses it, its chart shown, and the section laid out again. */
	private static void chosen(FinancialSection ledger) throws Exception {
		PositionPopupTest.popup(ledger, 1, "4711 Aufwand");
		SwingUtilities.invokeAndWait(() -> {
			ConsolidationStepValuesTest.layOut(ledger);
			ConsolidationStepValuesTest.layOut(ledger);
		});
	}
}
