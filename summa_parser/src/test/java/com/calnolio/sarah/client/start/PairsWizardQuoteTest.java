/*
 * Walks the paarweise liabilities-consolidation wizard. The two partners' bookings and a
 * consolidation config with a debit difference account are written through the servlets. The step
 * container is then read for January and handed to the new-booking user action, and the wizard is
 * driven through its Swing components, found by type. After the quote is typed, the test reads the
 * entry rows and commits. Each Swing step runs on the event dispatch thread, followed by an empty
 * invokeAndWait wherever queued work must finish first.
 */
package com.calnolio.sarah.client.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.Component;
import java.awt.Container;
import java.lang.reflect.Field;
import java.nio.file.Path;
import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;
import javax.swing.tree.TreePath;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.ExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.field.FormattedNumberField;
import com.calnolio.lisa.widgets.field.PercentageNumberField;
import com.calnolio.lisa.widgets.splitpane.TopDownSplitPane;
import com.calnolio.lisa.widgets.treetable.LNTreeTable;
import com.calnolio.lisa.widgets.treetable.LNTreeTableModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.summa.client.sections.journal.BookingTreeViewModel;
import com.calnolio.summa.client.sections.journal.JournalDPSectionController;
import com.calnolio.summa.client.sections.journal.wizard.NewLegalConsolidationBookingUserAction;
import com.calnolio.summa.shared.ConsolidationMainType;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.communication.servlet.imdb.LegalConsolidationServlet;
import com.calnolio.summa.shared.container.businessevent.ExtendedBookingDataDetailContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.partneraccountconsolidation.PartnerAccountConsolidationBEDataContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;

/**
 * The paarweise Schuldenkonsolidierung's wizard over the pair of {@link ConsolidationPartnerValuesTest} (4.830,00 against
 * 4.790,00), its difference on 9981, its pair chosen, laid out in a pane as narrow as the client's. In a class of its own:
 * the client keeps the journals of its first session.
 */
class PairsWizardQuoteTest {

	@Test
	void afterQuotaleKonsolidierungIsTickedAndAQuoteTypedThePairsDifferenceFollowsTheQuoteAndTheStepIsBooked(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			FinancialAreaTreeDataNode consolidation = ConsolidationWizardTest.consolidationStep(model);
			// 483000 is 4.830,00 in cents, booked for Mutter AG on 1420 against revenue.
			ConsolidationPartnerValuesTest.book("Mutter AG", "Partner Tochter", TestServer.BookingModel.account("1420 Forderungen IC", DebitCreditType.DEBIT),
					model.revenue(), 1717L, 483000, model);
			// 479000 is 4.790,00, booked for Tochter AG on expense against 1620, which leaves a
			// pair difference of 40,00.
			ConsolidationPartnerValuesTest.book("Tochter AG", "Partner Mutter", model.expense(), TestServer.BookingModel.account("1620 Verbindlichkeiten IC",
					DebitCreditType.CREDIT), 1818L, 479000, model);
			long config = ConsolidationPartnerValuesTest.config(consolidation, model, ConsolidationMainType.LIABILITIES_CONSOLIDATION);
			PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
			// The panel data is copied into a HashMap, changed, and written back with
			// updateByPanelData.
			Map<String, Object> configPanel = new HashMap<>(panels.readPanelData(config));
			((ExtendedBookingDataDetailContainer) configPanel.get("defaultDifferenceAccountOrDebit")).setAccount(TestServer.BookingModel.account(
					"9981 Differenz IC", DebitCreditType.DEBIT));
			panels.updateByPanelData(config, configPanel);
			// The step container is read for January on the actual time level, using the config
			// just updated.
			PartnerAccountConsolidationBEDataContainer step = ServletAccess.get(LegalConsolidationServlet.class).readPartnerAccountConsolidationBEDataContainer(
					consolidation.getObjectID(), config, new Period[] {ConsolidationWizardTest.JANUARY}, model.actual().getObjectID());
			ExplorerDetailSection section = JournalEntryPanelsTest.journal(model.actual(), consolidation);
			TreeDataNode journal = ConsolidationWizardTest.journal(section.getExplorer().getViewModel());
			// The section controller's treeViewModelDelegate is private, so it is read by
			// reflection to hand the wizard the journal's BookingTreeViewModel.
			Field delegate = JournalDPSectionController.class.getDeclaredField("treeViewModelDelegate");
			delegate.setAccessible(true);
			BookingTreeViewModel booking = (BookingTreeViewModel) delegate.get(section.getDetailPanel().getDetailPanelController());
			// The basic data is set before initNewEventNode so the new node carries the time
			// level, the area and the name.
			step.setBasicData(model.actual(), consolidation, step.getName());
			SwingUtilities.invokeAndWait(() -> NewLegalConsolidationBookingUserAction.createLegalConsolidationBookingUserActionInJournalContext(
					ConsolidationMainType.LIABILITIES_CONSOLIDATION, journal, section.getExplorerContext(), booking).initNewEventNode(null, step));
			// Lets the work queued by initNewEventNode finish before the panel's components are
			// searched.
			SwingUtilities.invokeAndWait(() -> { });
			DetailPanel panel = section.getDetailPanel();
			// The first tree table in the panel is the list of pairs.
			LNTreeTable pairs = JournalEntryPanelsTest.components(panel, LNTreeTable.class).get(0);
			// Selects the first pair, child 0 of the root, at column 0, so its details are shown.
			SwingUtilities.invokeAndWait(() -> pairs.getSelectionModel().setSelection(new LNTreeTableSelection(
					new TreePath(new Object[] {pairs.getModel().getRoot(), pairs.getModel().getChild(pairs.getModel().getRoot(), 0)}), 0)));
			SwingUtilities.invokeAndWait(() -> { });

			// the pair's details above Beschreibung at the height the tab asks for (350), in a pane narrower than their tool bar
			LNCheckBox quote = JournalEntryPanelsTest.components(panel, LNCheckBox.class).stream().filter(box -> box.getText().equals("Quotale Konsolidierung"))
					.findFirst().get();
			// The quote check box's parent is the details panel, and that panel's parent is the
			// split pane above Beschreibung.
			Container details = quote.getParent();
			TopDownSplitPane split = (TopDownSplitPane) details.getParent();
			SwingUtilities.invokeAndWait(() -> {
				// The pane is made 460 wide and 600 high; the divider must still sit at 350, the
				// height the tab asks for.
				split.setSize(460, 600);
				split.doLayout();
			});
			assertEquals(350, split.getDividerLocation());

			// Quotale Konsolidierung ticked (50 %), then 65 % typed in the quote field beside it: both sides and the difference
			// at 65 %, the sum balanced
			List<String> rows = new ArrayList<>();
			SwingUtilities.invokeAndWait(() -> {
				// Ticking the box shows the quote field, so the panel is laid out again before any
				// field is measured.
				quote.doClick();
				details.doLayout();
				// The first visible PercentageNumberField is the quote field; hidden ones are
				// skipped.
				PercentageNumberField field = JournalEntryPanelsTest.components(details, PercentageNumberField.class).stream().filter(Component::isVisible)
						.findFirst().get();
				assertTrue(field.getWidth() > 0 && field.getX() + field.getWidth() <= details.getWidth(), field.getBounds().toString());
				// in the client's narrower pane (300) the quote and limit fields are as wide as the panel's minimum (100) or their
				// text where that is wider, also while a value wider than the minimum is typed in the limit field
				details.setSize(300, details.getHeight());
				FormattedNumberField limit = JournalEntryPanelsTest.components(details, FormattedNumberField.class).get(0);
				// The array is built before the first setText, so its second element is the limit
				// field's original text, which is restored after the wide value.
				for (String typed : new String[] {"123.456.789,99", limit.getText()}) {
					limit.setText(typed);
					details.doLayout();
					for (FormattedNumberField shown : JournalEntryPanelsTest.components(details, FormattedNumberField.class)) {
						// Hidden fields are skipped; each visible one must be at least its
						// preferred width and end within 300.
						assertTrue(!shown.isVisible() || shown.getWidth() >= shown.getPreferredSize().width && shown.getX() + shown.getWidth() <= 300,
								shown.getBounds().toString());
					}
				}
				field.setText("65");
				try {
					// commitEdit turns the typed 65 into the field's value; its checked
					// ParseException is rethrown unchecked because the Runnable cannot throw it.
					field.commitEdit();
				} catch (ParseException e) {
					throw new IllegalStateException(e);
				}
				// The second tree table holds the entries; each row is read with its last two
				// columns, the amount and the side.
				LNTreeTableModel entries = JournalEntryPanelsTest.components(panel, LNTreeTable.class).get(1).getModel();
				for (int i = 0; i < entries.getChildCount(entries.getRoot()); i++) {
					Object row = entries.getChild(entries.getRoot(), i);
					rows.add(row + " " + entries.getDataItem(row, entries.getColumnCount() - 2) + " " + entries.getDataItem(row, entries.getColumnCount() - 1));
				}
			});
			// 65 % of 4.830,00 is 3.139,50 on the credit side and 65 % of 4.790,00 is 3.113,50 on
			// the debit side. Their gap, 26,00 or 65 % of 40,00, goes to 9981 on the debit side,
			// which balances the sum.
			assertEquals(List.of("Mutter 3.139,50 H", "Tochter 3.113,50 S", "9981 Differenz IC 26,00 S", "Summe ok "), rows);
			boolean[] saved = new boolean[1];
			// The commit runs on the event dispatch thread, and its result is passed out through a
			// one-element array.
			SwingUtilities.invokeAndWait(() -> saved[0] = panel.getPanelStateController().commitChanges());
			assertTrue(saved[0]);
		}
	}
}
