/*
 * Checks that the liabilities consolidation wizard shows its first difference row, 9991, with the
 * amount the units leave unbalanced. After the shared setup, Mutter AG books an extra 594,00 on
 * the step's first default account. The wizard's new-entry action is then run with the step in the
 * journal's context. A listener on the wizard's tree table records the eighth root row and its
 * value each time the model fires. Meanwhile a loop reads a unit value on the event dispatch
 * thread, stopping when the expected row is recorded or after about ten seconds.
 */
package com.calnolio.sarah.client.start;

import static com.calnolio.sarah.server.start.TestServer.find;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.ExplorerDetailSection;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.widgets.treetable.LNTreeTable;
import com.calnolio.lisa.widgets.treetable.LNTreeTableModel;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.summa.client.sections.journal.BookingTreeViewModel;
import com.calnolio.summa.client.sections.journal.JournalDPSectionController;
import com.calnolio.summa.client.sections.journal.wizard.NewLegalConsolidationBookingUserAction;
import com.calnolio.summa.shared.ConsolidationMainType;
import com.calnolio.summa.shared.communication.datamodel.AccountingAreaElementDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.LegalConsolidationServlet;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.accountconsolidation.AccountConsolidationBEDataContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

/**
 * The liabilities consolidation wizard of {@link ConsolidationWizardTest}, Mutter's 1410 booked higher than Tochter's 1610.
 * In a class of its own: the client keeps the journals of its first session.
 */
class ConsolidationWizardDifferenceRowTest {

	@Test
	void theWizardsDifferenceRowIsShownAgainOnceItTakesUpWhatTheUnitsLeaveUnbalanced(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			FinancialAreaTreeDataNode consolidation = ConsolidationWizardTest.consolidationStep(model);
			// Read for January against the liabilities consolidation config that consolidationStep
			// creates.
			AccountConsolidationBEDataContainer step = ServletAccess.get(LegalConsolidationServlet.class).readAccountConsolidationBEDataContainer(
					consolidation.getObjectID(), ConsolidationWizardTest.config(consolidation), new Period[] {ConsolidationWizardTest.JANUARY}, model.actual().getObjectID());
			step.setBasicData(model.actual(), consolidation, step.getName());
			// Mutter books 594,00 more on 1410, which the first difference row (9991) takes up
			model.book(find(DataModelAccess.get(AccountingAreaElementDataModelGenerator.class), "Mutter AG", FinancialAreaTreeDataNode.class).getObjectID(),
					(AccountTreeDataNode) step.getDefaultEntryContainerList().get(0).getAccount(), model.revenue(), 59400);
			ExplorerDetailSection section = JournalEntryPanelsTest.journal(model.actual(), consolidation);
			// Waits for the journal node, the explorer root's first child, before the wizard is
			// handed it.
			TreeDataNode journal = ConsolidationWizardTest.journal(section.getExplorer().getViewModel());
			// The detail controller's tree view model is read by reflection; getDeclaredField
			// throws NoSuchFieldException if the field is absent, failing the test at once.
			Field delegate = JournalDPSectionController.class.getDeclaredField("treeViewModelDelegate");
			// Lets the read below pass Java's access checks for a field that is not public.
			delegate.setAccessible(true);
			BookingTreeViewModel booking = (BookingTreeViewModel) delegate.get(section.getDetailPanel().getDetailPanelController());
			// Runs on the event dispatch thread; initNewEventNode opens the read step as the
			// journal's new entry.
			SwingUtilities.invokeAndWait(() -> NewLegalConsolidationBookingUserAction.createLegalConsolidationBookingUserActionInJournalContext(
					ConsolidationMainType.LIABILITIES_CONSOLIDATION, journal, section.getExplorerContext(), booking)
					.initNewEventNode(null, step));
			// An empty task: invokeAndWait returns only once every task queued on the event
			// dispatch thread before it has run.
			SwingUtilities.invokeAndWait(() -> { });

			// the row as the table reads it when told to show its rows again, the units' values read as painting reads them
			LNTreeTableModel values = JournalEntryPanelsTest.components(section.getDetailPanel(), LNTreeTable.class).get(0).getModel();
			// A copy-on-write list, because the listener adds on the event dispatch thread while
			// the test thread checks contains in the loop.
			List<String> shown = new CopyOnWriteArrayList<>();
			SwingUtilities.invokeAndWait(() -> values.addTreeTableModelListener(event -> {
				// Index 7 is the root's eighth row, where the difference row is expected; with
				// seven rows or fewer, null is recorded.
				Object difference = values.getChildCount(values.getRoot()) > 7 ? values.getChild(values.getRoot(), 7) : null;
				// Each record is the row and its value in the column before last, for example
				// "9991 Differenz 594,00", or "null null".
				shown.add(difference + " " + (difference == null ? null : values.getDataItem(difference, values.getColumnCount() - 2)));
			}));
			// At most 100 rounds, 100 ms apart.
			for (int i = 0; i < 100 && !shown.contains("9991 Differenz 594,00"); i++) {
				Thread.sleep(100);
				// The value read here is dropped; only what the model fires meanwhile is seen,
				// through the listener.
				SwingUtilities.invokeAndWait(() -> values.getDataItem(values.getChild(values.getRoot(), 2), values.getColumnCount() - 2));
			}
			// The recorded list is the failure message, so a wrong row or amount shows what was
			// seen.
			assertTrue(shown.contains("9991 Differenz 594,00"), shown.toString());
		}
	}
}
