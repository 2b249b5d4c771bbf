/*
 * Checks that a booked IC profit elimination in stocks step shows the account, the partner, the
 * eliminated value and the debit/credit mark under the right headers in its first relation's
 * entries. The test books a Tochter AG stock toward Partner Mutter and reads the stocks step. It
 * sets a 25 % profit share, creates the step on the server and opens it from the journal. It then
 * waits for the relations tree to fill and selects the first relation. Finally it polls the
 * entries table on the event dispatch thread, painting it off screen before reading headers and
 * cells.
 */
package com.calnolio.sarah.client.start;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.image.BufferedImage;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JTable;
import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.lisa.applicationframe.section.ExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.widgets.treetable.LNTreeTable;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.summa.shared.ConsolidationMainType;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.communication.servlet.imdb.BusinessEventPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.LegalConsolidationServlet;
import com.calnolio.summa.shared.container.businessevent.ExtendedBookingDataDetailContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.icprofiteliminationinstocks.ICProfitEliminationInStocksBEDataContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;

/**
 * A booked Konsolidierung der Vorräte step over the units of {@link ConsolidationWizardTest}, chosen in the journal of its
 * consolidation area (Belege). In a class of its own: the client keeps the journals of its first session.
 */
class ConsolidationStocksStepColumnsTest {

	@Test
	void aBookedStocksStepsFirstRelationShowsKontoPartnerTheValueAndSollHabenUnderTheirHeaders(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			FinancialAreaTreeDataNode consolidation = ConsolidationWizardTest.consolidationStep(model);
			// Tochter AG books 360000 hundredths, 3.600,00, on 1310 Waren IC toward Partner Mutter
			// against revenue; the 25 % share below is taken of this stock value.
			ConsolidationPartnerValuesTest.book("Tochter AG", "Partner Mutter", TestServer.BookingModel.account("1310 Waren IC", DebitCreditType.DEBIT),
					model.revenue(), 1717L, 360000, model);
			long config = ConsolidationPartnerValuesTest.config(consolidation, model, ConsolidationMainType.IC_PROFIT_ELIMINATION);
			ICProfitEliminationInStocksBEDataContainer step = ServletAccess.get(LegalConsolidationServlet.class).readICProfitEliminationInStocksBEDataContainer(
					consolidation.getObjectID(), config, new Period[] {ConsolidationWizardTest.JANUARY}, model.actual().getObjectID());
			// a profit share of 25 % in the stocks: 900,00 of the 3.600,00 taken out against the material costs
			step.getRelationsIterator().next().setProfitAdditionsValue(0.25);
			step.setProfitAdditionsMaterialCosts(new ExtendedBookingDataDetailContainer(model.expense(), null, null));
			// Basic data is set only after the relation and the material costs account are filled,
			// and before the step is created on the server.
			step.setBasicData(model.actual(), consolidation, step.getName());
			// Creating the step lists it in the area's journal, where it is opened by its name
			// below.
			ServletAccess.get(BusinessEventPanelServlet.class).createBE(null, step, step.getName(), null);

			// the step chosen in Belege, its first relation chosen: the relation's entries show Konto, Partner, the value and
			// S/H (the value's period over both) as the client paints them
			ExplorerDetailSection section = JournalEntryPanelsTest.journal(model.actual(), consolidation);
			DetailPanel panel = JournalEntryPanelsTest.open(section, step.getName().toString());
			// The first tree table in the panel is the relations tree; the entries are read from
			// the second one inside the loop.
			LNTreeTable relations = JournalEntryPanelsTest.components(panel, LNTreeTable.class).get(0);
			// Polls at most 100 times, 100 ms apart (about ten seconds), and stops as soon as the
			// root has a first child.
			for (int i = 0; i < 100 && relations.getModel().getChildCount(relations.getModel().getRoot()) == 0; i++) {
				Thread.sleep(100);
			}
			// Selects the root's first child, the first relation, in column 0 on the event
			// dispatch thread.
			SwingUtilities.invokeAndWait(() -> relations.getSelectionModel().setSelection(new LNTreeTableSelection(new TreePath(new Object[] {
					relations.getModel().getRoot(), relations.getModel().getChild(relations.getModel().getRoot(), 0)}), 0)));
			List<String> shown = new ArrayList<>();
			// Polls until the header line and the row line are read, for about ten seconds at
			// most; shown is cleared each round, so only the last read counts.
			for (int i = 0; i < 100 && shown.size() < 2; i++) {
				Thread.sleep(100);
				shown.clear();
				SwingUtilities.invokeAndWait(() -> {
					// Looked up again on each round rather than once, so a table set up after the
					// selection is still found.
					JTable entries = JournalEntryPanelsTest.components(JournalEntryPanelsTest.components(panel, LNTreeTable.class).get(1), JTable.class).get(0);
					entries.setSize(600, 200);
					// Painting into an off-screen 600×200 image runs the table's painting without
					// a display before the cells are read.
					entries.paint(new BufferedImage(600, 200, BufferedImage.TYPE_INT_RGB).getGraphics());
					List<String> headers = new ArrayList<>();
					for (int column = 0; column < entries.getColumnCount(); column++) {
						// Header values may carry HTML; the pattern strips every tag, so
						// "<html><b>Konto</b></html>" becomes "Konto".
						headers.add(String.valueOf(entries.getColumnModel().getColumn(column).getHeaderValue()).replaceAll("<[^>]*>", ""));
					}
					for (int row = 0; row < entries.getRowCount(); row++) {
						// Only rows whose first cell starts with 1310 count; each one adds both
						// lines, so a second 1310 row gives four lines and fails the comparison.
						if (String.valueOf(entries.getValueAt(row, 0)).startsWith("1310")) {
							shown.add(String.join(" | ", headers));
							// The first four columns only, joined with the same separator as the
							// headers.
							shown.add(entries.getValueAt(row, 0) + " | " + entries.getValueAt(row, 1) + " | " + entries.getValueAt(row, 2) + " | "
									+ entries.getValueAt(row, 3));
						}
					}
				});
			}
			// Both the value column and the S/H column are headed by the period as month/year,
			// here "01/" followed by the test year.
			String month = "01/" + TestServer.YEAR;
			// 900,00 is 25 % of 3.600,00, marked H for the credit side.
			assertEquals(List.of("Konto | Partner | " + month + " | " + month, "1310 Waren IC | Partner Mutter | 900,00 | H"), shown);
		}
	}
}
