package com.calnolio.sarah.client.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.awt.HeadlessException;
import java.nio.file.Path;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.lisa.applicationframe.section.ExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel;
import com.calnolio.lisa.applicationframe.section.explorer.Explorer;
import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.lisa.widgets.treetable.LNTreeTableContext;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.summa.client.misc.SectionGenerators;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.communication.servlet.imdb.CounterBookingPanelServlet;
import com.calnolio.summa.shared.container.automaticbooking.CounterBookingContainerValueType;
import com.calnolio.summa.shared.container.automaticbooking.NoBookingRulesDataContainer;
import com.calnolio.summa.shared.container.automaticbooking.SimpleCounterBookingRulesDataContainer;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import ln.base_data.i18n.UIName;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.NameData;

/**
 * Buchungsregeln on an accounting area made behind its licence check: the rule 4711 → 8400 the server holds (set behind
 * its check as the rent form sets it) shows in the tree and panel of a client opened after it (another rule chosen in
 * Bearbeiten asks first), and "nicht aktiviert" saved
 * on 1200 Bank shows at once in the open client's tree and, reselected, in its panel; deleted, it leaves the open tree.
 */
class CounterBookingRulesTreeTest {

	@Test
	void theRulesTreeAndPanelShowTheSavedRuleAndDeactivation(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			AccountTreeDataNode bank = TestServer.BookingModel.account("1200 Bank", DebitCreditType.DEBIT);
			long area = TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), model.euro().getObjectID(), 1700L);
			model.bookRentForm("tester", area);
			ExplorerDetailSection section = FinancialAreaPanelsTest.open("Buchungsregeln", new SectionGenerators.CounterBookingRulesSectionGenerator(), "4711");
			Explorer explorer = section.getExplorer();

			assertEquals("Gegenkonto: 8400 Erlöse", rules(explorer, "4711"));
			// 1200 Bank chosen while 4711 is in Bearbeiten: "Sollen die Änderungen gespeichert werden?" is asked first (no box
			// can be shown here), and 4711 stays until it is answered
			DetailPanel rentPanel = section.getDetailPanel();
			SwingUtilities.invokeAndWait(() -> {
				Object rent = explorer.getCurrentExplorerNode();
				assertTrue(rentPanel.getPanelStateController().enterEditMode());
				assertThrows(HeadlessException.class, () -> explorer.setCurrentExplorerNode(
						explorer.getTreePath(FinancialAreaPanelsTest.node(explorer.getViewModel(), explorer.getViewModel().getRoot(), "1200 Bank")), 0));
				assertEquals(rent, explorer.getCurrentExplorerNode());
				assertTrue(rentPanel.getPanelStateController().isEditing() && rentPanel.getPanelStateController().abortChanges());
			});
			select(explorer, "1200 Bank");
			select(explorer, "4711");
			assertInstanceOf(SimpleCounterBookingRulesDataContainer.class, container(section.getDetailPanel()));

			// 1200 Bank chosen, "nicht aktiviert", Speichern: the tree says so at once, and so does the panel chosen again
			select(explorer, "1200 Bank");
			DetailPanel panel = section.getDetailPanel();
			boolean[] saved = new boolean[2];
			SwingUtilities.invokeAndWait(() -> {
				saved[0] = panel.getPanelStateController().enterEditMode();
				panel.getCurrentDPSections().get(0).getDPSectionModel().set("SaldoWithPeriodicUpdateContainer",
						new NoBookingRulesDataContainer(CounterBookingContainerValueType.SALDO_PERIODIC_UPDATE));
				saved[1] = panel.getPanelStateController().commitChanges();
			});
			assertTrue(saved[0] && saved[1]);
			assertEquals("Die automatische Gegenbuchung ist deaktiviert.", rules(explorer, "1200 Bank"));
			select(explorer, "4711");
			select(explorer, "1200 Bank");
			assertInstanceOf(NoBookingRulesDataContainer.class, container(section.getDetailPanel()));

			// the popup's Konfiguration löschen on 4711 asks first (no box can be shown here), then calls the server as below
			UserAction[] delete = new UserAction[1];
			SwingUtilities.invokeAndWait(() -> {
				Object rent = FinancialAreaPanelsTest.node(explorer.getViewModel(), explorer.getViewModel().getRoot(), "4711");
				explorer.getTreeTable().getControlModel().getUserActionList(new LNTreeTableContext(null,
						new LNTreeTableSelection(explorer.getTreePath(rent), 0), null, null)).applyToActions(
						action -> "Konfiguration löschen".equals(String.valueOf(action.getName())), action -> delete[0] = action);
				assertTrue(delete[0].isEnabled());
				assertThrows(HeadlessException.class, () -> delete[0].executeNow(null));
			});

			// Konfiguration löschen on 1200 Bank, as the popup's action calls the server: the open tree shows no rule there
			ServletAccess.get(CounterBookingPanelServlet.class).deleteCounterBookings(area, model.actual().getObjectID(), Set.of(bank), "Löschen");
			assertNull(rules(explorer, "1200 Bank"));
		}
	}

	@Test
	void bearbeitenOnTheRootEditsAndSpeichernAndAbbrechenReleaseItsLock(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			TestServer.createAccountingArea("tester", (NameData) UIName.DE("BK1"), model.euro().getObjectID(), 1700L);
			ExplorerDetailSection section = FinancialAreaPanelsTest.open("Buchungsregeln", new SectionGenerators.CounterBookingRulesSectionGenerator(), null);
			// before a node is chosen the hidden root, the area, which owns no rules, isn't chosen for the panel
			SwingUtilities.invokeAndWait(() -> assertNull(section.getExplorer().getCurrentExplorerNode()));
			FinancialAreaPanelsTest.select(section.getExplorer(), "Hauptbuch");
			DetailPanel panel = section.getDetailPanel();
			// the tab Verkehrszahl, not yet shown, takes the usable state once it is chosen; "nicht aktiviert" needs no licence
			boolean[] done = new boolean[4];
			SwingUtilities.invokeAndWait(() -> {
				done[0] = panel.getPanelStateController().enterEditMode();
				panel.getCurrentDPSections().get(0).getDPSectionModel().set("SaldoWithPeriodicUpdateContainer",
						new NoBookingRulesDataContainer(CounterBookingContainerValueType.SALDO_PERIODIC_UPDATE));
				done[1] = panel.getPanelStateController().commitChanges();
				done[2] = panel.getPanelStateController().enterEditMode();
				done[3] = panel.getPanelStateController().abortChanges() && panel.getPanelStateController().enterEditMode();
			});
			assertTrue(done[0] && done[1] && done[2] && done[3]);
		}
	}

	/** The second column of the account's row, once the client holds the rules the server sent (within a few seconds). */
	private static String rules(Explorer explorer, String account) throws Exception {
		String[] shown = new String[1];
		for (int i = 0; i < 50; i++) {
			SwingUtilities.invokeAndWait(() -> {
				Object text = explorer.getViewModel().getDataItem(FinancialAreaPanelsTest.node(explorer.getViewModel(), explorer.getViewModel().getRoot(), account), 1);
				shown[0] = text == null ? null : DisplayDataFormatContextManager.toDisplayString((ln.base_data.Data<?>) text);
			});
			if (shown[0] != null && !shown[0].contains("übergeordnet")) {
				break;
			}
			Thread.sleep(100);
		}
		return shown[0];
	}

	private static void select(Explorer explorer, String name) throws Exception {
		SwingUtilities.invokeAndWait(() -> explorer.setCurrentExplorerNode(
				explorer.getTreePath(FinancialAreaPanelsTest.node(explorer.getViewModel(), explorer.getViewModel().getRoot(), name)), 0));
		SwingUtilities.invokeAndWait(() -> { });
	}

	private static Object container(DetailPanel panel) {
		return panel.getCurrentDPSections().get(0).getDPSectionModel().get("SaldoWithPeriodicUpdateContainer");
	}
}
