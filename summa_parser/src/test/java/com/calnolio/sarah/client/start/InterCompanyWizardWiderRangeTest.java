/*
 * Checks that an intercompany wizard entry read for January and then widened to January and
 * February shows and saves the total of both months. InterCompanyWizardTest.configuration books
 * 2.750,00 in January, and a second journal entry named Februar books 1.000,00 more on the same
 * accounts for Mutter AG. The entry is opened for January and its periods are then changed in the
 * first detail section's model. rows polls the Werte table until the new total shows, and then
 * commitChanges saves the entry.
 */
package com.calnolio.sarah.client.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.lisa.applicationframe.section.ExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.widgets.treetable.LNTreeTable;
import com.calnolio.lisa.widgets.treetable.LNTreeTableModel;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.summa.shared.communication.datamodel.AccountingAreaElementDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.BusinessEventPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.LegalConsolidationServlet;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import ln.base_data.text.Name;

/**
 * The wizard of {@link InterCompanyWizardTest} over January, its range widened to February, where Mutter AG books 1.000,00
 * more. In a class of its own: the client keeps the journals of its first session.
 */
class InterCompanyWizardWiderRangeTest {

	@Test
	void anEntryWhoseRangeIsWidenedShowsAndBooksTheSumOfTheWiderRange(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			FinancialAreaTreeDataNode consolidation = ConsolidationWizardTest.consolidationStep(model);
			List<AccountTreeDataNode> accounts = new ArrayList<>();
			long config = InterCompanyWizardTest.configuration(model, consolidation, accounts);
			// Mutter AG's node, looked up by name and class, is the area that the Februar entry
			// books for.
			FinancialAreaTreeDataNode parent = TestServer.find(DataModelAccess.get(AccountingAreaElementDataModelGenerator.class), "Mutter AG",
					FinancialAreaTreeDataNode.class);
			// 100000 and -100000 are 1.000,00 in cents, booked on the target 4731 and against the
			// base 8431.
			ServletAccess.get(BusinessEventPanelServlet.class).createBE(null, TestServer.journalEntry("Februar", parent, model.actual(), model.valuationLevel(),
					model.euro(), 2, accounts.get(1), accounts.get(0), 100000, -100000), Name.valueOf("Februar"), null);
			ExplorerDetailSection section = JournalEntryPanelsTest.journal(model.actual(), consolidation);
			InterCompanyWizardTest.open(section, ServletAccess.get(LegalConsolidationServlet.class).readInterCompanyConsolidationBEDataContainer(
					consolidation.getObjectID(), config, new Month[] {ConsolidationWizardTest.JANUARY}, model.actual().getObjectID()), model, consolidation);
			DetailPanel panel = section.getDetailPanel();
			LNTreeTableModel values = JournalEntryPanelsTest.components(panel, LNTreeTable.class).get(0).getModel();
			String january = "8431 IC Erlöse | null | 2.750,00 | H";
			// Before the range is widened, only January's 2.750,00 is read.
			assertEquals(List.of(january, "4731 IC Aufwand | 100 % | 2.750,00 | H"), InterCompanyWizardTest.rows(values, january));

			// the range widened to January – February: the sum of both months, which Speichern books
			DPSectionModel general = panel.getCurrentDPSections().get(0).getDPSectionModel();
			// Setting periods on the event thread makes the entry read the wider range again.
			SwingUtilities.invokeAndWait(() -> general.set("periods", new Month[] {ConsolidationWizardTest.JANUARY, Month.create(TestServer.YEAR, 2)}));
			String wider = "8431 IC Erlöse | null | 3.750,00 | H";
			// 2.750,00 from January plus 1.000,00 from February gives 3.750,00 on both rows.
			assertEquals(List.of(wider, "4731 IC Aufwand | 100 % | 3.750,00 | H"), InterCompanyWizardTest.rows(values, wider));
			boolean[] saved = new boolean[1];
			// The result of commitChanges leaves the lambda through a one-element array.
			SwingUtilities.invokeAndWait(() -> saved[0] = panel.getPanelStateController().commitChanges());
			assertTrue(saved[0]);
		}
	}
}
