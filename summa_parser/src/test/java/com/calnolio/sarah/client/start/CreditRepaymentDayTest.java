package com.calnolio.sarah.client.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel;
import com.calnolio.lisa.panelwidgets.PanelFormattedNumberField;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.widgets.tabbedpane.LNTabbedPane;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.summa.shared.container.businessevent.credit.CreditBECalculationResult;
import com.calnolio.summa.shared.container.businessevent.credit.RunningRateDataContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import ln.base_data.time.interval.DateInterval;

/**
 * A credit's Zahltag der Rate, typed in its tab Raten und Zinsen as the client opens the credit in the journal of a planning time
 * level and an accounting area made behind their licence checks. In a class of its own: the client keeps the journals of its
 * first session.
 */
class CreditRepaymentDayTest {
	/** Raten und Zinsen › Zahltag der Rate: a day typed is saved, and the rates are paid on it. */
	@Test
	void theDayOfTheRateTypedIsSavedAndTheRatesArePaidOnIt(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			FinancialAreaTreeDataNode area = JournalEntryPanelsTest.area(model);
			TimeLevelTreeDataNode plan = CreditEntryRatesTest.plan();
			long credit = CreditEntryRatesTest.credit(model, area, plan, model.revenue(), model.expense(), CreditEntryRatesTest.rates(1000, 12));
			DetailPanel panel = JournalEntryPanelsTest.open(JournalEntryPanelsTest.journal(plan, area), "Kredit");
			assertTrue(panel.getPanelStateController().enterEditMode());
			SwingUtilities.invokeAndWait(() -> {
				LNTabbedPane tabs = JournalEntryPanelsTest.components(panel, LNTabbedPane.class).get(0);
				tabs.setCurrentTab(tabs.getTabAt(1));
				PanelFormattedNumberField day = JournalEntryPanelsTest.components((Container) tabs.getCurrentTab(), PanelFormattedNumberField.class).get(0);
				day.setText("15");
				try {
					day.commitEdit(); // as Enter or Tab take it
				} catch (java.text.ParseException e) {
					throw new IllegalStateException(e);
				}
			});
			assertTrue(panel.getPanelStateController().commitChanges());
			assertEquals(15, ServletAccess.get(PanelDataServlet.class).readPanelData(credit).get(RunningRateDataContainer.RR_AMORTIZATION_VALIDATION));
			List<String> days = new ArrayList<>();
			SwingUtilities.invokeAndWait(() -> {
				CreditBECalculationResult result = (CreditBECalculationResult) panel.getCurrentDPSections().get(0).getDPSectionModel().get("calculationResult");
				for (DateInterval stretch : result.getMonthData(Month.create(TestServer.YEAR, 2)).getInterestCalculationData().getDayRanges()) {
					days.add(stretch.getStart().getDay() + "-" + stretch.getEnd().getDay());
				}
			});
			// February: the debt changes with the rate paid on the 15th
			assertEquals(List.of("1-15", "16-28"), days);
		}
	}
}
