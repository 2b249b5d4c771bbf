package com.calnolio.sarah.client.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.lang.reflect.Constructor;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.stream.Collectors;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.report.SimpleTableReportViewer;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.util.PercentageNumber;
import com.calnolio.lisa.widgets.listeditor.ListEditorModel;
import com.calnolio.lisa.widgets.tabbedpane.LNTabbedPane;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.container.businessevent.credit.InterestElementContainer;
import com.calnolio.summa.shared.container.businessevent.credit.RunningRateDataContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;

/**
 * The interest rates of a credit, edited in its tab Raten und Zinsen as the client opens the credit in the journal of a
 * planning time level and an accounting area, both made behind their licence checks (a new row is asked by its start
 * month in a dialog, which needs the client's window and was tried there). In a class of its own: the client keeps the
 * journals of its first session.
 */
class CreditInterestRatesTest {

	@Test
	@SuppressWarnings("unchecked")
	void aCreditsInterestRatesAreEditedInItsTabKeptAndBookedIntoThePlan(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			FinancialAreaTreeDataNode area = JournalEntryPanelsTest.area(model);
			AccountTreeDataNode interest = TestServer.BookingModel.account("7300 Zinsaufwand", DebitCreditType.DEBIT);
			// a rate of 1,000.00 a month, and three interest rows of 0 %
			RunningRateDataContainer rates = CreditEntryRatesTest.rates(1000, 12);
			rates.getInterestElements().add(0, InterestElementContainer.getDefaultContainer(Month.create(TestServer.YEAR, 3)));
			rates.getInterestElements().add(0, InterestElementContainer.getDefaultContainer(Month.create(TestServer.YEAR, 1)));
			TimeLevelTreeDataNode plan = CreditEntryRatesTest.plan();
			long credit = CreditEntryRatesTest.credit(model, area, plan, model.revenue(), interest, rates);

			DetailPanel panel = JournalEntryPanelsTest.open(JournalEntryPanelsTest.journal(plan, area), "Kredit");
			assertTrue(panel.getPanelStateController().enterEditMode());
			SwingUtilities.invokeAndWait(() -> {
				// Raten und Zinsen: the first interest row removed (the next one takes its months), 12 % up to March, 6 % then
				LNTabbedPane tabs = JournalEntryPanelsTest.components(panel, LNTabbedPane.class).get(0);
				tabs.setCurrentTab(tabs.getTabAt(1));
				ListEditorModel interests = JournalEntryPanelsTest.editors((Container) tabs.getCurrentTab()).get(1).getListEditorModel();
				interests.removeRows(List.of(0));
				interests.setValue(0, 1, new PercentageNumber(0.12, 5, true));
				interests.setValue(1, 1, new PercentageNumber(0.06, 5, true));
			});
			assertTrue(panel.getPanelStateController().commitChanges());
			List<String> kept = new ArrayList<>();
			for (InterestElementContainer element : (List<InterestElementContainer>) ServletAccess.get(PanelDataServlet.class).readPanelData(credit)
					.get(RunningRateDataContainer.RR_INTEREST_ELEMENTS)) {
				kept.add(element.getEndMonth().getMonthOfYear() + ": " + element.getInterestInPercent().doubleValue());
			}
			assertEquals(List.of("3: 0.12", "12: 0.06"), kept);
			// January's interest on 10,000.00 (1 % of it on the 1st, of the rest after the rate later) is booked in the plan
			assertEquals(9121L, CreditEntryRatesTest.movements(model, area, plan, interest).get(0));

			// Zinsberechnung anzeigen: the dialog's report lists each stretch with its days, debt, rate and interest
			Constructor<?> dialog = Class.forName("com.calnolio.summa.client.sections.journal.credit.InterestCalculationDialog")
					.getDeclaredConstructor(DPSectionModel.class);
			dialog.setAccessible(true);
			List<String> shown = new ArrayList<>();
			SwingUtilities.invokeAndWait(() -> {
				try {
					Object created = dialog.newInstance(panel.getCurrentDPSections().get(0).getDPSectionModel());
					Field viewer = created.getClass().getDeclaredField("reportViewer");
					viewer.setAccessible(true);
					SimpleTableReport report = ((SimpleTableReportViewer) viewer.get(created)).getSimpleTable();
					for (SimpleTableReport.Row row : report.getRows().subList(0, 2)) {
						shown.add(row.getCells().stream().limit(7).map(cell -> cell.getValue() instanceof Data
								? DisplayDataFormatContextManager.toDisplayString((Data<?>) cell.getValue()) : String.valueOf(cell.getValue()))
								.collect(Collectors.joining(" | ")));
					}
				} catch (ReflectiveOperationException e) {
					throw new IllegalStateException(e);
				}
			});
			assertEquals(List.of("01.01.Y | 01.01.Y | 1 | 1 | 10.000,00 | 12,00 % | 3,33", "02.01.Y | 31.01.Y | 30 | 29 | 9.091,21 | 12,00 % | 87,88"),
					shown.stream().map(row -> row.replace(String.valueOf(TestServer.YEAR), "Y")).collect(Collectors.toList()));
		}
	}
}
