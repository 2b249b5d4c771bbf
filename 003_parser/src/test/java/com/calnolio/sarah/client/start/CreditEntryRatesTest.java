package com.calnolio.sarah.client.start;

import static com.calnolio.sarah.server.start.TestServer.find;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Container;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.List;
import java.util.zip.ZipFile;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField;
import com.calnolio.lisa.widgets.listeditor.ListEditorModel;
import com.calnolio.lisa.widgets.tabbedpane.LNTabbedPane;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.summa.shared.communication.datamodel.TimeLevelDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.BusinessEventPanelServlet;
import com.calnolio.summa.shared.container.businessevent.BookingDataDetailContainer;
import com.calnolio.summa.shared.container.businessevent.credit.CreditBEBookingDataContainer;
import com.calnolio.summa.shared.container.businessevent.credit.CreditBEDataContainer;
import com.calnolio.summa.shared.container.businessevent.credit.RateElementContainer;
import com.calnolio.summa.shared.container.businessevent.credit.RunningRateDataContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import ln.base_data.text.Name;
import ln.base_data.time.point.Date;

/**
 * The running rates of a credit, edited in its tab Raten und Zinsen as the client opens the credit in the journal of a
 * planning time level and an accounting area, both made behind their licence checks (a new end month is asked in a
 * dialog, which needs the client's window and was tried there). In a class of its own: the client keeps the journals
 * of its first session.
 */
class CreditEntryRatesTest {

	@Test
	@SuppressWarnings("unchecked")
	void aCreditsRateTakesItsPayingMethodAndAmountAndIsWrittenToTheBackup(@TempDir Path data) throws Exception {
		long credit;
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			FinancialAreaTreeDataNode area = JournalEntryPanelsTest.area(model);
			// a credit over the year, in a planning time level made behind its licence check, as the credit dialog makes it
			long plan = TestServer.createPlanningTimeLevel("tester", "Plan", new MonthRange(Month.create(TestServer.YEAR, 1), Month.create(TestServer.YEAR, 12)));
			TimeLevelTreeDataNode planLevel = find(DataModelAccess.get(TimeLevelDataModelGenerator.class), "Plan", TimeLevelTreeDataNode.class, plan);
			CreditBEDataContainer container = CreditBEDataContainer.getDefaultContainer(model.euro());
			container.getBookingContainer().setValuationLevel(model.valuationLevel());
			for (CreditBEBookingDataContainer.Key key : CreditBEBookingDataContainer.Key.values()) {
				container.getBookingContainer().put(key, new BookingDataDetailContainer(key.isDeltaAccount() ? model.expense() : model.revenue(), null));
			}
			container.setBasicData(planLevel, area, Name.valueOf("Kredit"));
			container.setTransactionCurrency(model.euro());
			container.setStartDay(Date.valueOf(TestServer.YEAR, 1, 1));
			container.setMonthCount(11);
			container.setRunningRateContainer(RunningRateDataContainer.getDefaultContainer(Month.create(TestServer.YEAR, 12),
					CreditBEDataContainer.ANNUITY_AMORTIZATION, 2));
			credit = ServletAccess.get(BusinessEventPanelServlet.class).createBE(null, container, Name.valueOf("Kredit"), null).getObjectID();

			DetailPanel panel = JournalEntryPanelsTest.open(JournalEntryPanelsTest.journal(planLevel, area), "Kredit");
			assertTrue(panel.getPanelStateController().enterEditMode());
			SwingUtilities.invokeAndWait(() -> {
				// Raten und Zinsen: the rate is paid every third month, 2,700.00 each
				LNTabbedPane tabs = JournalEntryPanelsTest.components(panel, LNTabbedPane.class).get(0);
				tabs.setCurrentTab(tabs.getTabAt(1));
				ListEditorModel rates = JournalEntryPanelsTest.editors((Container) tabs.getCurrentTab()).get(0).getListEditorModel();
				assertTrue(rates.getCellFormat(0, 1).getCellEditor() instanceof TreeSelectionField);
				rates.setValue(0, 1, RateElementContainer.METHOD_EVERY_3_MONTH);
				rates.setValue(0, 2, new FormattedNumber(270000L, 2, true));
			});
			assertTrue(panel.getPanelStateController().commitChanges());
			RateElementContainer rate = ((List<RateElementContainer>) ServletAccess.get(PanelDataServlet.class).readPanelData(credit)
					.get(RunningRateDataContainer.RR_RATE_ELEMENTS)).get(0);
			assertEquals(RateElementContainer.METHOD_EVERY_3_MONTH, rate.getRatePayingMethod());
		}
		// the backup written at the stop holds the rate (a restart is refused by the accounting areas' licence check)
		try (ZipFile backup = new ZipFile(data.resolve("model.zip").toFile())) {
			String rates = backup.stream().filter(file -> file.getName().startsWith("Journal_")).map(file -> {
				try {
					return new String(backup.getInputStream(file).readAllBytes(), StandardCharsets.UTF_8);
				} catch (java.io.IOException e) {
					throw new IllegalStateException(e);
				}
			}).reduce("", String::concat);
			assertTrue(rates.matches("(?s).*<RateElement (?=[^>]*ratePayingMethod=\"4\")(?=[^>]*annuity=\"270000\").*"), rates);
		}
	}
}
