/*
 * Tests a sub ledger "Nebenbuch" created under "Hauptbuch" through LedgerPanelServlet, with each
 * test repeating the same creation call with mnemonic "NB" under "Berichten und Analysieren". Two
 * tests write a carried-forward account into the ledger's panel data map and read back the
 * transaction type the server fills in. Two others open the ledger in a window-less DetailPanel
 * with the workspace manager controller and drive Speichern, answering or closing its modal
 * dialogs from a repeating Swing timer while commitChanges waits on them, so they need a display.
 * The last test creates an account in the ledger and renames it through its properties panel.
 */
package com.calnolio.sarah.client.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;
import static org.junit.jupiter.api.Assumptions.assumeFalse;

import java.awt.GraphicsEnvironment;
import java.awt.Window;

import java.lang.reflect.Constructor;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JOptionPane;
import javax.swing.SwingUtilities;
import javax.swing.Timer;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.SectionManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.datamodel.WorkspaceLicenseFilteredDataModelGenerator;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.misc.ObjectDataModelGeneratorParameter;
import com.calnolio.summa.client.ClarkUserViewConfig;
import com.calnolio.summa.client.sections.accountview.AccountViewDetailPanelController;
import com.calnolio.summa.client.sections.sectionconfiguration.controllers.WorkspaceManagerDetailPanelController;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.communication.datamodel.StatisticsDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.LedgerPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.PositionServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.PropertiesPanelServlet;
import com.calnolio.summa.shared.container.ParentPositionChangeProperties;
import com.calnolio.summa.shared.container.accounttype.DefaultAccountType;
import com.calnolio.summa.shared.ledger.GeneralLedgerCarriedForwardAccountContainer;
import com.calnolio.summa.shared.ledger.LedgerCreationInfo;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.text.Name;

/**
 * A sub ledger (made behind the licence check, as the client's action does) whose tab Übertrag holds a Übertragskonto but
 * no Bewegungsart (saved so, it takes the default type): its panel links the Hauptbuch by name, and Neues Konto in it opens its dialog on the fixed type.
 * A flow account made in it with a Übertragskonto takes a new name from Eigenschaften.
 */
class SubLedgerCarriedForwardTest {

	@Test
	void aSubLedgersCarriedForwardAccountWithoutATypeOpensNewAccountAndItsPanelLinksTheLedgerByName(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			// The account that becomes the ledger's Übertragskonto; the same node is later handed
			// to the account dialog.
			AccountTreeDataNode carried = TestServer.BookingModel.account("4711 Aufwand", DebitCreditType.DEBIT);
			TreeDataModel workspace = DataModelAccess.get(WorkspaceLicenseFilteredDataModelGenerator.class);
			// newSubLedger takes the Hauptbuch node, and the second argument of createNewLedger is
			// the object id of the workspace folder the new ledger is placed in.
			ServletAccess.get(LedgerPanelServlet.class).createNewLedger(new LedgerCreationInfo.Builder().newSubLedger(TestServer.find(workspace, "Hauptbuch"))
					.setName("Nebenbuch").setMnemonic("NB").setDebitEqualsCredit(true).build(), TestServer.find(workspace, "Berichten und Analysieren").getObjectID());
			TreeDataNode subLedger = TestServer.find(workspace, "Nebenbuch");
			PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
			// Copied into a HashMap so the map read from the server can be changed; the whole map,
			// with only this one key replaced, is written back.
			Map<String, Object> tab = new HashMap<>(panels.readPanelData(subLedger.getObjectID()));
			tab.put("subLedgersGeneralLedgerCarriedForwardAccount", carried);
			panels.updateByPanelData(subLedger.getObjectID(), tab);
			// saved without a Bewegungsart, the Übertragskonto takes the default type, which the backup of its accounts needs
			assertEquals(1501L, ((TransactionTypeTreeDataNode) panels.readPanelData(subLedger.getObjectID())
					.get("subLedgersGeneralLedgerCarriedForwardTransactionType")).getObjectID());

			// Administration › Arbeitsbereiche, the sub ledger chosen: its Hauptbuch link
			UIController.install(new UIController(new ClarkUserViewConfig(), stored -> { }));
			UIController.getInstance().setCurrentUIContainer(new ExtrasMenuClientTest.Container(new SectionManager()));
			DetailPanel panel = new DetailPanel();
			panel.setDetailPanelContext(new SummaClientTest.Context(subLedger, panel));
			panel.setDetailPanelController(new WorkspaceManagerDetailPanelController());
			// Both calls run on the event dispatch thread and invokeAndWait returns only after
			// both; sectionSelected comes after explorerNodeChanged, which builds the sections.
			SwingUtilities.invokeAndWait(() -> {
				panel.explorerNodeChanged();
				panel.sectionSelected();
			});
			// The link is found with contains and then compared whole, so the assertion checks the
			// exact underlined HTML form of the ledger's name.
			assertEquals("<html><u>Hauptbuch</u></html>", JournalEntryPanelsTest.components(panel, LNHyperlink.class).stream()
					.filter(link -> link.getText().contains("Hauptbuch")).findFirst().orElseThrow().getText());

			// Neues Konto on the sub ledger's root, with the container the sub ledger hands it
			PositionTreeDataNode root = (PositionTreeDataNode) DataModelAccess.<TreeDataModel>get(StatisticsDataModelGenerator.class,
					new ObjectDataModelGeneratorParameter(StatisticsDataModelGenerator.class, subLedger.getObjectID())).getRoot();
			// The dialog is reached through reflection: loaded by name, its eight-parameter
			// constructor looked up by exact parameter types and made accessible.
			Class<?> dialog = Class.forName("com.calnolio.summa.client.sections.position.CustomAccountDialog");
			Constructor<?> open = dialog.getDeclaredConstructor(UIContext.class, com.calnolio.summa.shared.container.accounttype.AccountType.class,
					boolean.class, Byte.class, PositionTreeDataNode.class, DebitCreditType.class, GeneralLedgerCarriedForwardAccountContainer.class, Map.class);
			open.setAccessible(true);
			// A one-element array lets the lambda run on the event dispatch thread hand the new
			// dialog back to the test thread.
			Object[] made = new Object[1];
			SwingUtilities.invokeAndWait(() -> {
				try {
					// The carry-forward container holds the account but a null type, and the last
					// Map argument is null; the assertions below check what the dialog derives
					// from this.
					made[0] = open.newInstance(new SummaClientTest.Context(root, panel), DefaultAccountType.createCurrencyAccountType((byte) 2), true, (byte) 0,
							root, DebitCreditType.DEBIT, new GeneralLedgerCarriedForwardAccountContainer(carried, null, false), null);
				} catch (ReflectiveOperationException e) {
					// Rethrown unchecked because Runnable.run cannot throw checked exceptions;
					// invokeAndWait then reports it wrapped in an InvocationTargetException.
					throw new IllegalStateException(e);
				}
			});
			// The dialog's private field "model" is read reflectively to see the values it preset.
			java.lang.reflect.Field model = dialog.getDeclaredField("model");
			model.setAccessible(true);
			PanelModel values = (PanelModel) model.get(made[0]);
			assertEquals(carried, values.get("accountsGeneralLedgerCarriedForwardAccount"));
			// Same type id as the ledger got when saved, although the container passed in had no
			// type.
			assertEquals(1501L, ((TransactionTypeTreeDataNode) values.get("accountsGeneralLedgerCarriedForwardTransactionType")).getObjectID());
		}
	}

	/** Übertrag's "Dimension 'Partner' in den Übertrag einbeziehen" changed is asked about at Speichern: Nein keeps it unsaved, Ja saves it. */
	@Test
	void aChangedPartnerCarryForwardIsSavedOnlyWhenTheQuestionIsAnsweredJa(@TempDir Path data) throws Exception {
		// asked before the session makes the client headless, which then keeps the display the question needs
		assumeFalse(GraphicsEnvironment.isHeadless(), "the question needs a display");
		try (TestSession session = TestSession.start(data)) {
			TreeDataModel workspace = DataModelAccess.get(WorkspaceLicenseFilteredDataModelGenerator.class);
			ServletAccess.get(LedgerPanelServlet.class).createNewLedger(new LedgerCreationInfo.Builder().newSubLedger(TestServer.find(workspace, "Hauptbuch"))
					.setName("Nebenbuch").setMnemonic("NB").setDebitEqualsCredit(true).build(), TestServer.find(workspace, "Berichten und Analysieren").getObjectID());
			TreeDataNode subLedger = TestServer.find(workspace, "Nebenbuch");
			UIController.install(new UIController(new ClarkUserViewConfig(), stored -> { }));
			UIController.getInstance().setCurrentUIContainer(new ExtrasMenuClientTest.Container(new SectionManager()));
			DetailPanel panel = new DetailPanel();
			panel.setDetailPanelContext(new SummaClientTest.Context(subLedger, panel));
			panel.setDetailPanelController(new WorkspaceManagerDetailPanelController());
			SwingUtilities.invokeAndWait(() -> {
				panel.explorerNodeChanged();
				panel.sectionSelected();
			});
			// The value is changed directly in the first section's model, not through its widget.
			assertTrue(panel.getPanelStateController().enterEditMode());
			panel.getCurrentDPSections().get(0).getDPSectionModel().set("subLedgersGeneralLedgerCarriedForwardUsesOriginalPartner", true);
			// Nein runs first: the test expects the refused commit to leave the edit in place, so
			// the Ja pass then saves the same change.
			for (String answer : List.of("Nein", "Ja")) {
				// A javax.swing.Timer repeats by default, so every 500 ms it looks for a showing
				// JDialog and clicks each button whose text is the current answer, until it is
				// stopped.
				Timer click = new Timer(500, event -> {
					for (Window window : Window.getWindows()) {
						if (window instanceof JDialog && window.isShowing()) {
							JournalEntryPanelsTest.components(window, JButton.class).stream().filter(button -> answer.equals(button.getText())).forEach(JButton::doClick);
						}
					}
				});
				click.start();
				// commitChanges returns only after the question is answered, with false for Nein
				// and true for Ja.
				assertEquals(answer.equals("Ja"), panel.getPanelStateController().commitChanges());
				// Stopped before the next pass so this timer cannot click the previous answer in
				// the next dialog.
				click.stop();
				// The stored value equals the answer: false after Nein, true after Ja.
				assertEquals(answer.equals("Ja"), ServletAccess.get(PanelDataServlet.class).readPanelData(subLedger.getObjectID())
						.get("subLedgersGeneralLedgerCarriedForwardUsesOriginalPartner"));
			}
		}
	}

	/** A Nebenbuch's Kürzel emptied, Speichern: the server's refusal (it has no error code) shows its message in the error box. */
	@Test
	void anEmptiedKuerzelIsRefusedWithItsMessage(@TempDir Path data) throws Exception {
		assumeFalse(GraphicsEnvironment.isHeadless(), "the error box needs a display");
		try (TestSession session = TestSession.start(data)) {
			TreeDataModel workspace = DataModelAccess.get(WorkspaceLicenseFilteredDataModelGenerator.class);
			ServletAccess.get(LedgerPanelServlet.class).createNewLedger(new LedgerCreationInfo.Builder().newSubLedger(TestServer.find(workspace, "Hauptbuch"))
					.setName("Nebenbuch").setMnemonic("NB").setDebitEqualsCredit(true).build(), TestServer.find(workspace, "Berichten und Analysieren").getObjectID());
			UIController.install(new UIController(new ClarkUserViewConfig(), stored -> { }));
			UIController.getInstance().setCurrentUIContainer(new ExtrasMenuClientTest.Container(new SectionManager()));
			DetailPanel panel = new DetailPanel();
			panel.setDetailPanelContext(new SummaClientTest.Context(TestServer.find(workspace, "Nebenbuch"), panel));
			panel.setDetailPanelController(new WorkspaceManagerDetailPanelController());
			SwingUtilities.invokeAndWait(() -> {
				panel.explorerNodeChanged();
				panel.sectionSelected();
			});
			assertTrue(panel.getPanelStateController().enterEditMode());
			// An empty string as Kürzel, which the server refuses on save.
			panel.getCurrentDPSections().get(0).getDPSectionModel().set("key_mnemonic", "");
			List<Object> messages = new ArrayList<>();
			// Every 300 ms, the JOptionPane messages of each showing dialog are collected as
			// strings and the dialog is disposed, which lets the pending commit go on.
			Timer close = new Timer(300, event -> {
				for (Window window : Window.getWindows()) {
					if (window instanceof JDialog && window.isShowing()) {
						JournalEntryPanelsTest.components(window, JOptionPane.class).forEach(message -> messages.add(String.valueOf(message.getMessage())));
						window.dispose();
					}
				}
			});
			close.start();
			assertFalse(panel.getPanelStateController().commitChanges());
			// Waits up to 30 × 100 ms = 3 s for the timer to record a message, stopping early once
			// one is there, so the check does not depend on whether the box closed before or after
			// commitChanges returned.
			for (int i = 0; i < 30 && messages.isEmpty(); i++) {
				Thread.sleep(100);
			}
			close.stop();
			// Exactly one message, the server's text, is expected; a second box would make this
			// list comparison fail.
			assertEquals(List.of("Bitte geben Sie ein Kürzel für den Arbeitsbereich 'Nebenbuch' an!"), messages);
		}
	}

	@Test
	void aSubLedgerFlowAccountsNameIsChangedByEigenschaften(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			// A credit account this time, used as the carry-forward account of both the ledger and
			// the new account.
			AccountTreeDataNode carried = TestServer.BookingModel.account("8400 Erlöse", DebitCreditType.CREDIT);
			TreeDataModel workspace = DataModelAccess.get(WorkspaceLicenseFilteredDataModelGenerator.class);
			ServletAccess.get(LedgerPanelServlet.class).createNewLedger(new LedgerCreationInfo.Builder().newSubLedger(TestServer.find(workspace, "Hauptbuch"))
					.setName("Nebenbuch").setMnemonic("NB").setDebitEqualsCredit(true).build(), TestServer.find(workspace, "Berichten und Analysieren").getObjectID());
			TreeDataNode node = TestServer.find(workspace, "Nebenbuch");
			PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
			Map<String, Object> tab = new HashMap<>(panels.readPanelData(node.getObjectID()));
			tab.put("subLedgersGeneralLedgerCarriedForwardAccount", carried);
			panels.updateByPanelData(node.getObjectID(), tab);
			// The type the server filled in when the ledger was saved without one; it is passed on
			// in the new account's container.
			TransactionTypeTreeDataNode type = (TransactionTypeTreeDataNode) panels.readPanelData(node.getObjectID())
					.get("subLedgersGeneralLedgerCarriedForwardTransactionType");
			// The ledger's own statistics model, whose root becomes the parent of the new account.
			TreeDataModel subLedger = DataModelAccess.get(StatisticsDataModelGenerator.class,
					new ObjectDataModelGeneratorParameter(StatisticsDataModelGenerator.class, node.getObjectID()));
			// Neues Konto with Übertragskonto 8400 and Periodentyp Verkehrszahl, as its dialog makes it
			AccountTreeDataNode account = ServletAccess.get(PositionServlet.class).createAccount(DefaultAccountType.CURRENCY_DELTA, subLedger.getRoot().getObjectID(),
					ParentPositionChangeProperties.getAllTrue(), false, Name.valueOf("NB1"), null, Map.of(), true, DebitCreditType.DEBIT,
					new GeneralLedgerCarriedForwardAccountContainer(carried, type, false));
			// Eigenschaften, as the account's popup opens it, only the name changed, OK (its Währungsumrechnung stays off)
			UIController.install(new UIController(new ClarkUserViewConfig(), stored -> { }));
			UIController.getInstance().setCurrentUIContainer(new ExtrasMenuClientTest.Container(new SectionManager()));
			// GeneralLedgerSectionTest.dialog opens the account's properties as a DetailPanel
			// driven by AccountViewDetailPanelController.
			DetailPanel properties = GeneralLedgerSectionTest.dialog(account, new AccountViewDetailPanelController(true));
			// The name is set as NameAndAttributes here, not as the plain Name used in other
			// panels.
			properties.getCurrentDPSections().get(0).getDPSectionModel().set("name", NameAndAttributes.valueOf(Name.valueOf("NB1 neu")));
			assertTrue(properties.getPanelStateController().commitChanges());
			// The properties panel is destroyed after the commit, before the name is read back
			// through PropertiesPanelServlet.
			properties.destroy();
			assertEquals("NB1 neu", ServletAccess.get(PropertiesPanelServlet.class).readPanelData(account.getObjectID()).get("name").toString());
		}
	}
}
