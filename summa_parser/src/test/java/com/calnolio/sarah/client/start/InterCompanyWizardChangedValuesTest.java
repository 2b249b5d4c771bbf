/*
 * Checks that an intercompany wizard entry shows and saves the new base value after it is
 * discarded, Mutter AG books 1.000,00 more on 8431, and the wizard is opened again. The set-up
 * helpers of InterCompanyWizardTest build the sub ledger, the configuration and the open journal.
 * The local wizard method reads the January container from the server, hands it to the journal and
 * returns the Werte table model, which InterCompanyWizardTest.rows then polls. The first entry is
 * aborted before the further booking, and the second one is committed at the end.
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
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.widgets.treetable.LNTreeTable;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.summa.shared.communication.datamodel.AccountingAreaElementDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.LegalConsolidationServlet;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

/**
 * The wizard of {@link InterCompanyWizardTest} opened again after Mutter AG's base value changed. In a class of its own:
 * the client keeps the journals of its first session.
 */
class InterCompanyWizardChangedValuesTest {

	@Test
	void theWizardOpenedAgainAfterABaseValueChangedShowsAndBooksTheNewValue(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			FinancialAreaTreeDataNode consolidation = ConsolidationWizardTest.consolidationStep(model);
			List<AccountTreeDataNode> accounts = new ArrayList<>();
			long config = InterCompanyWizardTest.configuration(model, consolidation, accounts);
			ExplorerDetailSection section = JournalEntryPanelsTest.journal(model.actual(), consolidation);
			DetailPanel panel = section.getDetailPanel();
			String old = "8431 IC Erlöse | null | 2.750,00 | H";
			// The first read: configuration booked 275000 in cents, shown as 2.750,00 on the H
			// side, and the single target at 100 % takes all of it.
			assertEquals(List.of(old, "4731 IC Aufwand | 100 % | 2.750,00 | H"), InterCompanyWizardTest.rows(wizard(section, model, consolidation, config), old));
			// abortChanges discards the unsaved entry. It runs on the event thread, and an
			// assertion failure there comes back out of invokeAndWait as an
			// InvocationTargetException, so the test still fails.
			SwingUtilities.invokeAndWait(() -> assertTrue(panel.getPanelStateController().abortChanges()));

			// 1.000,00 more booked on 8431, then the wizard opened again: the new value as soon as it is read, and Speichern books it
			model.book(TestServer.find(DataModelAccess.get(AccountingAreaElementDataModelGenerator.class), "Mutter AG").getObjectID(), accounts.get(1),
					accounts.get(0), 100000);
			// 2.750,00 plus the 100000 just booked (1.000,00) gives 3.750,00, and rows keeps
			// polling until the base row shows this text.
			String changed = "8431 IC Erlöse | null | 3.750,00 | H";
			assertEquals(List.of(changed, "4731 IC Aufwand | 100 % | 3.750,00 | H"), InterCompanyWizardTest.rows(wizard(section, model, consolidation, config), changed));
			// A one-element array carries the result of commitChanges out of the lambda, which can
			// only capture effectively final locals.
			boolean[] saved = new boolean[1];
			SwingUtilities.invokeAndWait(() -> saved[0] = panel.getPanelStateController().commitChanges());
			assertTrue(saved[0]);
		}
	}

	/** The wizard's new entry for January, as read from the server; its Werte. */
	private static com.calnolio.lisa.widgets.treetable.LNTreeTableModel wizard(ExplorerDetailSection section, TestServer.BookingModel model,
			FinancialAreaTreeDataNode consolidation, long config) throws Exception {
		InterCompanyWizardTest.open(section, ServletAccess.get(LegalConsolidationServlet.class).readInterCompanyConsolidationBEDataContainer(
				consolidation.getObjectID(), config, new Month[] {ConsolidationWizardTest.JANUARY}, model.actual().getObjectID()), model, consolidation);
		// The first LNTreeTable found in the detail panel, searched depth first, is taken as the
		// entry's Werte table.
		return JournalEntryPanelsTest.components(section.getDetailPanel(), LNTreeTable.class).get(0).getModel();
	}
}
