/*
 * Tests the commitment interest of a credit, both as edited in the journal's detail panel and
 * through the range fitting of its rate rows. The first test builds a credit with commitment
 * interest using helpers from the other journal tests and creates it through the business-event
 * servlet. It opens the credit in edit mode, types a rate into the third tab, checks the layout,
 * commits, then reads the stored rate and January's computed interest back. The second test calls
 * the static fitting method directly on a list of two rows, cutting the period twice.
 */
package com.calnolio.sarah.client.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.PercentageNumber;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.tabbedpane.LNTabbedPane;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.BusinessEventPanelServlet;
import com.calnolio.summa.shared.container.businessevent.credit.CommitmentInterestDataContainer;
import com.calnolio.summa.shared.container.businessevent.credit.CreditBECalculationResult;
import com.calnolio.summa.shared.container.businessevent.credit.CreditBEDataContainer;
import com.calnolio.summa.shared.container.businessevent.credit.InterestRateAndPaymentElementContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import ln.base_data.text.Name;
import ln.base_data.time.point.Date;

/**
 * A credit's Bereitstellungszinsen, their rate typed in its tab as the client opens the credit in the journal of a planning time
 * level and an accounting area made behind their licence checks. In a class of its own: the client keeps the journals of its
 * first session.
 */
class CreditCommitmentInterestTest {

	@Test
	@SuppressWarnings("unchecked")
	void theCommitmentInterestTakesTheRateTypedInItsTab(@TempDir Path data) throws Exception {
		// The session is closed by try-with-resources when the test ends, whether it passes or
		// fails.
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			FinancialAreaTreeDataNode area = JournalEntryPanelsTest.area(model);
			TimeLevelTreeDataNode plan = CreditEntryRatesTest.plan();
			// commitment interest in January on 20,000.00
			CreditBEDataContainer container = CreditEntryRatesTest.container(model, area, plan, model.revenue(), model.expense(),
					CreditEntryRatesTest.rates(1000, 12));
			// The period runs January 1st to 31st on 2000000 with two decimals, that is 20,000.00.
			CommitmentInterestDataContainer commitment = new CommitmentInterestDataContainer(Date.valueOf(TestServer.YEAR, 1, 1),
					Date.valueOf(TestServer.YEAR, 1, 31), false, new FormattedNumber(2000000L, 2, true), false, false);
			// One default row ending in January; the test types its rate later in the tab.
			commitment.addInterestRateAndPaymentElementContainer(InterestRateAndPaymentElementContainer.getDefaultContainer(Month.create(TestServer.YEAR, 1)));
			container.setCommitmentInterestEnabled(true);
			container.setCommitmentInterestContainer(commitment);
			// The credit's object id is kept to read its stored panel data after the commit.
			long credit = ServletAccess.get(BusinessEventPanelServlet.class).createBE(null, container, Name.valueOf("Kredit"), null).getObjectID();

			DetailPanel panel = JournalEntryPanelsTest.open(JournalEntryPanelsTest.journal(plan, area), "Kredit");
			assertTrue(panel.getPanelStateController().enterEditMode());
			// Swing components are touched on the event dispatch thread; invokeAndWait blocks
			// until the edit is done, so the commit below follows it.
			SwingUtilities.invokeAndWait(() -> {
				LNTabbedPane tabs = JournalEntryPanelsTest.components(panel, LNTabbedPane.class).get(0);
				// Tab index 2 is the third tab, holding the commitment interest table.
				tabs.setCurrentTab(tabs.getTabAt(2));
				Container tab = (Container) tabs.getCurrentTab();
				ListEditor rates = JournalEntryPanelsTest.editors(tab).get(0);
				// Row 0, column 1 takes 6 % as 0.06 with four decimals.
				rates.getListEditorModel().setValue(0, 1, new PercentageNumber(0.06, 4, true));
				// the rate table stands level with its label, at the top of the row that takes the tab's spare height
				tab.setSize(700, 600);
				ConsolidationStepValuesTest.layOut(tab);
				JLabel label = JournalEntryPanelsTest.components(tab, JLabel.class).stream().filter(l -> "Zinsen".equals(l.getText())).findFirst().get();
				// The tops of table and label, both converted into the tab's coordinates, may
				// differ by less than 10 pixels.
				assertTrue(Math.abs(SwingUtilities.convertPoint(rates, 0, 0, tab).y - SwingUtilities.convertPoint(label, 0, 0, tab).y) < 10);
			});
			assertTrue(panel.getPanelStateController().commitChanges());
			// The first row of the stored rows must hold the 0.06 typed.
			assertEquals(0.06, ((List<InterestRateAndPaymentElementContainer>) ServletAccess.get(PanelDataServlet.class).readPanelData(credit)
					.get(CommitmentInterestDataContainer.CI_INTEREST_PAYMENT_ELEMENTS)).get(0).getInterestRate().doubleValue());
			// 6 % of 20,000.00 for January's 30 days (30/360): 100.00
			long[] interest = new long[1];
			// A one-element array lets the lambda hand its result out of the event thread.
			SwingUtilities.invokeAndWait(() -> interest[0] = ((CreditBECalculationResult) panel.getCurrentDPSections().get(0).getDPSectionModel()
					.get("calculationResult")).getMonthData(Month.create(TestServer.YEAR, 1)).getExpenses_commitmentInterests());
			// 10000 in hundredths is 100.00: 20,000.00 × 0.06 × 30 / 360.
			assertEquals(10000L, interest[0]);
		}
	}

	@Test
	void aShortenedPeriodKeepsTheRateOfTheRowItEndsIn() {
		// rows of 3 % up to March and 12 % up to December; the period is cut to June, then to February
		List<InterestRateAndPaymentElementContainer> rows = new ArrayList<>();
		// Each rate is month / 100, so the March row gets 0.03 and the December row 0.12.
		for (int month : new int[] {3, 12}) {
			rows.add(InterestRateAndPaymentElementContainer.getDefaultContainer(Month.create(TestServer.YEAR, month)));
			rows.get(rows.size() - 1).setInterestRate(new PercentageNumber(month / 100., 4, true));
		}
		List<String> kept = new ArrayList<>();
		// The same list goes to both calls and is read after each of them.
		for (int end : new int[] {6, 2}) {
			CommitmentInterestDataContainer.fitInterestPaymentElementsToRange(Month.create(TestServer.YEAR, 1), Month.create(TestServer.YEAR, end), rows);
			rows.forEach(row -> kept.add(row.getEndMonth().getMonthOfYear() + ": " + row.getInterestRate().doubleValue()));
		}
		// Cut to June, the December row ends in June and keeps 12 %. Cut to February, one row
		// remains, ending in February with the March row's 3 %.
		assertEquals(List.of("3: 0.03", "6: 0.12", "2: 0.03"), kept);
	}
}
