/*
 * Checks that the button asking for the assistant to be refreshed on an IC profit elimination in
 * stocks step is laid out wide enough for its whole text. The test builds the area with
 * ConsolidationWizardTest.consolidationStep and reads a January stocks step from the server. It
 * stores the step and opens it from the journal. Then, on the event dispatch thread, it flags the
 * step as needing an update, sizes and lays out the whole panel, and compares the width of each
 * "Bitte" button with its preferred width.
 */
package com.calnolio.sarah.client.start;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel;
import com.calnolio.lisa.time.Period;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.summa.shared.ConsolidationMainType;
import com.calnolio.summa.shared.communication.servlet.imdb.BusinessEventPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.LegalConsolidationServlet;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.icprofiteliminationinstocks.ICProfitEliminationInStocksBEDataContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;

/**
 * A Konsolidierung der Vorräte step whose assistant must be refreshed, chosen in Belege (in a class of its own: the
 * client keeps the journals of its first session): its Leistungsbeziehungen, at the split's first place, show the button's
 * whole text.
 */
class ConsolidationStocksRefreshButtonTest {

	@Test
	void theRefreshButtonOfAStepShowsItsWholeText(@TempDir Path data) throws Exception {
		// The session is closed when the block ends, also when an assertion fails.
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			FinancialAreaTreeDataNode consolidation = ConsolidationWizardTest.consolidationStep(model);
			// The id of the area's IC profit elimination config, against which the server reads
			// the stocks step.
			long config = ConsolidationPartnerValuesTest.config(consolidation, model, ConsolidationMainType.IC_PROFIT_ELIMINATION);
			ICProfitEliminationInStocksBEDataContainer step = ServletAccess.get(LegalConsolidationServlet.class).readICProfitEliminationInStocksBEDataContainer(
					consolidation.getObjectID(), config, new Period[] {ConsolidationWizardTest.JANUARY}, model.actual().getObjectID());
			// The step gets the actual booking model and the consolidation area before it is
			// created on the server.
			step.setBasicData(model.actual(), consolidation, step.getName());
			ServletAccess.get(BusinessEventPanelServlet.class).createBE(null, step, step.getName(), null);
			DetailPanel panel = JournalEntryPanelsTest.open(JournalEntryPanelsTest.journal(model.actual(), consolidation), step.getName().toString());
			List<String> shown = new ArrayList<>();
			SwingUtilities.invokeAndWait(() -> {
				// Sets the first section's flag that the step must be updated, the state in which
				// the refresh text is expected.
				panel.getCurrentDPSections().get(0).getDPSectionModel().set("userMustUpdateBE", true);
				// setSize alone lays out no children, so layOut below places every nested
				// component within these 1000×800 before widths are read.
				panel.setSize(1000, 800);
				layOut(panel);
				for (JButton button : JournalEntryPanelsTest.components(panel, JButton.class)) {
					// String.valueOf turns a null text into "null", so a button without text is
					// skipped rather than throwing.
					if (String.valueOf(button.getText()).startsWith("Bitte")) {
						// A button counts as "whole" when its laid-out width reaches its preferred
						// width; for example, 180 against a preferred 240 gives "cut".
						shown.add(button.getText() + (button.getWidth() >= button.getPreferredSize().width ? " whole" : " cut"));
					}
				}
			});
			// Exactly one matching button, shown whole; a second match or a cut one fails the
			// comparison.
			assertEquals(List.of("Bitte aktualisieren Sie zunächst den Assistenten. whole"), shown);
		}
	}

	/**
	 * Lays out the container first and then each child container, depth first, because each
	 * child's size is set by its parent's doLayout.
	 */
	private static void layOut(Container container) {
		container.doLayout();
		for (Component child : container.getComponents()) {
			if (child instanceof Container) {
				layOut((Container) child);
			}
		}
	}
}
