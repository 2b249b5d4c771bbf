/*
 * Tests and shared helpers for the profit and loss intercompany consolidation wizard in the
 * journal. configuration builds a sub ledger, two accounts, a January booking by Mutter AG and a
 * configuration from 8431 to 4731, and returns the configuration's id. open hands a container read
 * from LegalConsolidationServlet to the open journal as a new entry, and rows polls that entry's
 * Werte table until the expected base row appears. Callers run configuration before they read the
 * container, and open before rows. The test here covers a range of several months and the entry's
 * name, which follows the chosen periods.
 */
package com.calnolio.sarah.client.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.lang.reflect.Field;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.ExplorerDetailSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanel;
import com.calnolio.lisa.panelwidgets.PanelDataField;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.widgets.treetable.LNTreeTable;
import com.calnolio.lisa.widgets.treetable.LNTreeTableModel;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.sarah.shared.communication.datamodel.WorkspaceLicenseFilteredDataModelGenerator;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.misc.ObjectDataModelGeneratorParameter;
import com.calnolio.summa.client.sections.journal.BookingTreeViewModel;
import com.calnolio.summa.client.sections.journal.JournalDPSectionController;
import com.calnolio.summa.client.sections.journal.wizard.NewLegalConsolidationBookingUserAction;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeHandler;
import com.calnolio.summa.shared.ConsolidationMainType;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.communication.datamodel.AccountingAreaElementDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.StatisticsDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.LedgerPanelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.LegalConsolidationServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.PositionServlet;
import com.calnolio.summa.shared.container.InterCompanyConsolidationTargetContainer;
import com.calnolio.summa.shared.container.ParentPositionChangeProperties;
import com.calnolio.summa.shared.container.accounttype.DefaultAccountType;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.intercompanyconsolidation.InterCompanyConsolidationBEDataContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.ledger.GeneralLedgerCarriedForwardAccountContainer;
import com.calnolio.summa.shared.ledger.LedgerCreationInfo;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import ln.base_data.text.Name;

/**
 * Aufwands- und Ertragskonsolidierung mit Zielkonten (Belege › Neu, behind its licence check, as
 * {@link ConsolidationWizardTest} starts the wizard): Mutter AG books the sub ledger's 4731 against 8431 in January.
 */
class InterCompanyWizardTest {

	@Test
	void theWizardOverSeveralMonthsShowsTheBaseValuesAndItsNameFollowsTheRange(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			FinancialAreaTreeDataNode consolidation = ConsolidationWizardTest.consolidationStep(model);
			List<AccountTreeDataNode> accounts = new ArrayList<>();
			long config = configuration(model, consolidation, accounts);
			LegalConsolidationServlet circles = ServletAccess.get(LegalConsolidationServlet.class);
			// the wizard for 01–11, "für den gesamten Zeitraum"
			ExplorerDetailSection section = JournalEntryPanelsTest.journal(model.actual(), consolidation);
			// The container is read for January to November; MonthRange.toArray gives the months
			// the wizard sums over.
			InterCompanyConsolidationBEDataContainer step = circles.readInterCompanyConsolidationBEDataContainer(consolidation.getObjectID(), config,
					new MonthRange(ConsolidationWizardTest.JANUARY, Month.create(TestServer.YEAR, 11)).toArray(), model.actual().getObjectID());
			open(section, step, model, consolidation);
			DetailPanel panel = section.getDetailPanel();
			LNTreeTableModel values = JournalEntryPanelsTest.components(panel, LNTreeTable.class).get(0).getModel();
			// the base row shows what 8431 holds over the range, and the target takes it
			assertEquals(List.of("8431 IC Erlöse | null | 2.750,00 | H", "4731 IC Aufwand | 100 % | 2.750,00 | H"), rows(values, "8431 IC Erlöse | null | 2.750,00 | H"));
			var general = panel.getCurrentDPSections().get(0).getDPSectionModel();
			assertEquals("Umsatz IC - Konzernkreis - Januar " + TestServer.YEAR + " \u2013 November " + TestServer.YEAR, general.get("name").toString());

			// the range chosen anew: the name field follows it
			SwingUtilities.invokeAndWait(() -> general.set("periods", new Month[] {ConsolidationWizardTest.JANUARY}));
			assertEquals(List.of("Umsatz IC - Konzernkreis - Januar " + TestServer.YEAR), JournalEntryPanelsTest.components(panel, PanelDataField.class).stream()
					.map(PanelDataField::getText).filter(text -> text.startsWith("Umsatz IC")).toList());
			boolean[] saved = new boolean[1];
			// The entry, now over January alone, must save.
			SwingUtilities.invokeAndWait(() -> saved[0] = panel.getPanelStateController().commitChanges());
			assertTrue(saved[0]);
		}
	}

	/**
	 * The sub ledger Nebenbuch with 8431 IC Erlöse and 4731 IC Aufwand (added to the list), 2.750,00 booked by Mutter AG
	 * in January, and the configuration "Umsatz IC" from 8431 to 4731; its id.
	 */
	static long configuration(TestServer.BookingModel model, FinancialAreaTreeDataNode consolidation, List<AccountTreeDataNode> accounts) throws Exception {
		TreeDataModel workspace = DataModelAccess.get(WorkspaceLicenseFilteredDataModelGenerator.class);
		// The sub ledger is created under Hauptbuch with debit equal to credit and placed under
		// the Berichten und Analysieren node. The later lookups find it by its name.
		ServletAccess.get(LedgerPanelServlet.class).createNewLedger(new LedgerCreationInfo.Builder().newSubLedger(TestServer.find(workspace, "Hauptbuch"))
				.setName("Nebenbuch").setMnemonic("NB").setDebitEqualsCredit(true).build(), TestServer.find(workspace, "Berichten und Analysieren").getObjectID());
		TreeDataModel ledger = DataModelAccess.get(StatisticsDataModelGenerator.class, new ObjectDataModelGeneratorParameter(StatisticsDataModelGenerator.class,
				TestServer.find(workspace, "Nebenbuch").getObjectID()));
		// 8431 is a credit account carried forward to the model's revenue account, and 4731 is a
		// debit account carried forward to its expense account.
		AccountTreeDataNode base = account(ledger, "8431 IC Erlöse", DebitCreditType.CREDIT, model.revenue());
		AccountTreeDataNode target = account(ledger, "4731 IC Aufwand", DebitCreditType.DEBIT, model.expense());
		// 275000 is in cents: 2.750,00 booked by Mutter AG on 4731 against 8431, the value the
		// callers' first checks expect.
		model.book(TestServer.find(DataModelAccess.get(AccountingAreaElementDataModelGenerator.class), "Mutter AG").getObjectID(), target, base, 275000);
		LegalConsolidationServlet circles = ServletAccess.get(LegalConsolidationServlet.class);
		// The configuration is created in the first consolidation circle that the servlet returns.
		circles.createInterCompanyConsolidationConfig(ConsolidationMainType.PROFIT_LOSS_CONSOLIDATION, Name.valueOf("Umsatz IC"),
				circles.readConsolidationCircles().get(0).getObjectID());
		// The id is taken from the first entry of the area's profit and loss list, and the test
		// relies on the new configuration being that entry.
		long config = circles.readLegalConsolidationList(consolidation.getObjectID(), ConsolidationMainType.PROFIT_LOSS_CONSOLIDATION, null, false).get(0).getObjectID();
		PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
		Map<String, Object> configPanel = new HashMap<>(panels.readPanelData(config));
		// Both valuation levels come from the model. The base list holds 8431, and the single
		// target takes 4731 at a quote of 1.0, shown as 100 %.
		configPanel.putAll(Map.of("baseValuationLevel", model.valuationLevel(), "targetValuationLevel", model.valuationLevel(), "baseList", List.of(base),
				"targetList", List.of(new InterCompanyConsolidationTargetContainer(target, 1.0))));
		panels.updateByPanelData(config, configPanel);
		// Order matters to callers: index 0 is the base 8431 and index 1 is the target 4731.
		accounts.addAll(List.of(base, target));
		return config;
	}

	/** The wizard's new entry for the step, handed to the open journal as Neu hands it over. */
	static void open(ExplorerDetailSection section, InterCompanyConsolidationBEDataContainer step, TestServer.BookingModel model,
			FinancialAreaTreeDataNode consolidation) throws Exception {
		// The journal controller's treeViewModelDelegate field is read by reflection, with
		// setAccessible lifting the access check. The cast fails if the detail panel controller is
		// not a JournalDPSectionController.
		Field delegate = JournalDPSectionController.class.getDeclaredField("treeViewModelDelegate");
		delegate.setAccessible(true);
		BookingTreeViewModel booking = (BookingTreeViewModel) delegate.get(section.getDetailPanel().getDetailPanelController());
		TreeDataNode journal = ConsolidationWizardTest.journal(section.getExplorer().getViewModel());
		// The container read from the server gets the model's actual time level and the
		// consolidation area, and keeps its own name.
		step.setBasicData(model.actual(), consolidation, step.getName());
		// The user action is created for the journal's context and the booking view model, and
		// initNewEventNode builds the new entry from the container on the event thread.
		SwingUtilities.invokeAndWait(() -> NewLegalConsolidationBookingUserAction.createLegalConsolidationBookingUserActionInJournalContext(
				ConsolidationMainType.PROFIT_LOSS_CONSOLIDATION, journal, section.getExplorerContext(), booking).initNewEventNode(null, step));
		// An empty task waits until the events queued on the event thread before it have run, so
		// the entry is in the panel when open returns.
		SwingUtilities.invokeAndWait(() -> { });
	}

	/** The base row and the target row of the entry's Werte, once the base row reads the value. */
	static List<String> rows(LNTreeTableModel values, String base) throws Exception {
		List<String> shown = new ArrayList<>();
		// Polls up to 100 times with 100 ms sleeps, about ten seconds, until the base row reads
		// the expected text. On time-out it returns the last rows read, and the caller's
		// assertEquals then shows them.
		for (int i = 0; i < 100 && !shown.contains(base); i++) {
			Thread.sleep(100);
			shown.clear();
			// The table model is read on the event thread. Each line is the node's text followed
			// by the values of columns 1 onwards, joined by " | ".
			SwingUtilities.invokeAndWait(() -> {
				for (int row = 0; row < values.getChildCount(values.getRoot()); row++) {
					Object node = values.getChild(values.getRoot(), row);
					StringBuilder line = new StringBuilder(String.valueOf(node));
					for (int column = 1; column < values.getColumnCount(); column++) {
						line.append(" | ").append(values.getDataItem(node, column));
					}
					// && binds before ||, so a row starting with 8431 is kept only as the first
					// entry, while every row starting with 4731 is kept; rows for 4732 and 4733
					// never appear.
					if (line.indexOf("8431") == 0 && shown.isEmpty() || line.indexOf("4731") == 0) {
						shown.add(line.toString());
					}
				}
			});
		}
		return shown;
	}

	/**
	 * Creates a currency account under the ledger's root with the given name and debit or credit
	 * side, carried forward to the account carried under a fixed transaction type, and returns the
	 * new node.
	 */
	static AccountTreeDataNode account(TreeDataModel ledger, String name, DebitCreditType type, AccountTreeDataNode carried) throws Exception {
		return ServletAccess.get(PositionServlet.class).createAccount(DefaultAccountType.createCurrencyAccountType((byte) 2), ledger.getRoot().getObjectID(),
				ParentPositionChangeProperties.getAllTrue(), false, Name.valueOf(name), null, Map.of(), true, type,
				new GeneralLedgerCarriedForwardAccountContainer(carried, TransactionTypeHandler.getInstance().getTransactionType(1501L), false));
	}
}
