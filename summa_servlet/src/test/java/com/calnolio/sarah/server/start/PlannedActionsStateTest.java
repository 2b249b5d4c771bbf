/*
 * Checks that the client's open state model follows server-side changes, and checks one delete
 * refusal. One test plans a time level synchronisation and then deletes the planned task. One
 * saves a ledger's assignment set, first filled and then empty. One assigns a statistic's position
 * and then references it into the statistic. One deletes a category that a statistic uses. The
 * first test starts and stops the server itself, and the others run inside TestServer.runLoggedIn.
 * The count helper polls: it makes a request so the client receives pending changes, drains the
 * Swing event thread, and reads the state folder's child count until it equals the expected count
 * or five seconds pass.
 */
package com.calnolio.sarah.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.client.communication.framework.ServerConnection;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.communication.framework.servlet.SchedulableServletRequestAbortController;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.SarahKeys;
import com.calnolio.sarah.shared.communication.datamodel.StateDataModelGenerator;
import com.calnolio.sarah.shared.communication.servlet.imdb.DelayedExecutionServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.SessionServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.TreeEditServlet;
import com.calnolio.sarah.shared.datamodel.MapDataModel;
import com.calnolio.sarah.shared.delayedExecution.DelayedExecutionConfigurationType;
import com.calnolio.sarah.shared.delayedExecution.SchedulableRequestMethodParameter;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.StateType;
import com.calnolio.summa.shared.communication.servlet.plain.TimeLevelSyncServlet;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.sarah.shared.communication.datamodel.WorkspaceLicenseFilteredDataModelGenerator;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.misc.ObjectDataModelGeneratorParameter;
import com.calnolio.summa.shared.communication.datamodel.StatisticsDataModelGenerator;
import com.calnolio.summa.shared.communication.datamodel.TransactionTypeDataModelGenerator;
import com.calnolio.summa.shared.communication.servlet.imdb.FinancialPositionModelServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.FinancialPositionServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.PositionServlet;
import com.calnolio.summa.shared.communication.servlet.imdb.TransactionTypeServlet;
import com.calnolio.summa.shared.container.FinancialPositionModelConfigContainer;
import com.calnolio.summa.shared.container.ParentPositionChangeProperties;
import com.calnolio.summa.shared.container.StatisticModelAssignment;
import com.calnolio.summa.shared.container.TransactionCategoryStatisticModelConfigContainer;
import com.calnolio.summa.shared.container.accounttype.DefaultAccountType;
import com.calnolio.summa.shared.container.accountupdate.DataTypeContainer;
import com.calnolio.summa.shared.container.positionupdate.GeneralPositionInformationContainer;
import com.calnolio.summa.shared.container.StatisticModelAssignmentSet;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

/**
 * The state folder "Geplante Aktionen" the client holds open lists a call as soon as it is planned and drops it once it
 * is removed.
 */
class PlannedActionsStateTest {

	/**
	 * Settings object whose panel data turns on delayed execution; count also reads it just to
	 * make a round trip.
	 */
	private static final long SETTINGS = 3807L;

	@Test
	@SuppressWarnings("unchecked")
	void theOpenStateFollowsThePlannedActions(@TempDir Path data) throws Exception {
		String base = TestServer.configure(data, "planner", "secret");
		SummaServer server = SummaServer.start(ServerSettings.load());
		try {
			TestServer.open(base, "planner", "secret");
			// Cleared after login so the state model below is fetched by this session.
			DataModelAccess.clear();
			MapDataModel<Object, TreeDataNode> states = DataModelAccess.get(StateDataModelGenerator.class);
			PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
			// Both options are set before the planned call is made.
			panels.updateByPanelData(SETTINGS, Map.of("delayedExecutionEnabled", true, "noUsersLoggedInOptionEnabled", true));
			SchedulableServletRequestAbortController planned = new SchedulableServletRequestAbortController(null);
			planned.setPlanned(true); // the user chose to plan it
			// Because the controller is passed here, the sync call goes through it marked as
			// planned, which the next check expects to show up as one scheduled task.
			ServletAccess.get(TimeLevelSyncServlet.class, planned)
					.executeSynchronizeAllPlanningTimeLevels(new SchedulableRequestMethodParameter(
							DelayedExecutionConfigurationType.SYNCHRONIZE_ALL_TIME_LEVELS, UIText.DE("Alle Plan-Datenebenen synchronisieren")));
			assertEquals(1, plannedCount(states, 1));

			// The only child of the scheduled tasks folder is the planned call; its object id is
			// what gets deleted.
			TreeDataNode task = states.get(SarahKeys.Constants.StateType.ScheduledTasks).getChild(0);
			ServletAccess.get(DelayedExecutionServlet.class).deletePlannedTask(task.getObjectID());
			assertEquals(0, plannedCount(states, 0));
		} finally {
			// The connection is closed before the server stops, and the cached models are cleared
			// last.
			ServerConnection.close();
			server.stop();
			DataModelAccess.clear();
		}
	}

	/** Speichern of the Hauptbuch's Zuordnungsstatus checks it at once: with 4711 and 1210 assigned it is listed, without assignments no more. */
	@Test
	void theOpenStateFollowsAWorkspacesSavedAssignments(@TempDir Path data) throws Throwable {
		// runLoggedIn wraps the lambda in a started server and a logged-in session, which is why
		// the test declares Throwable.
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			MapDataModel<Object, TreeDataNode> states = DataModelAccess.get(StateDataModelGenerator.class);
			StatisticModelAssignmentSet assignments = new StatisticModelAssignmentSet();
			// Two positions, the model's expense position and account "1210 Forderungen", are each
			// assigned for all transaction types.
			assignments.putAssignment(model.expense(), StatisticModelAssignment.ALL_TRANSACTIONTYPES, StatisticModelAssignment.State.POSITIVE_ASSIGN);
			assignments.putAssignment(TestServer.BookingModel.account("1210 Forderungen", DebitCreditType.DEBIT), StatisticModelAssignment.ALL_TRANSACTIONTYPES,
					StatisticModelAssignment.State.POSITIVE_ASSIGN);
			// The filled set is saved first and the empty set second, so the second pass shows
			// that the entry is removed, not just never added.
			for (StatisticModelAssignmentSet saved : List.of(assignments, new StatisticModelAssignmentSet())) {
				PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
				// A mutable copy, so that only assignmentSet is replaced and every other panel
				// entry is saved back as read.
				Map<String, Object> ledger = new HashMap<>(panels.readPanelData(1700L));
				ledger.put("assignmentSet", saved);
				panels.updateByPanelData(1700L, ledger);
				// The ledger is expected as one entry for the filled set even though it holds two
				// assignments.
				int expected = saved.isEmpty() ? 0 : 1;
				assertEquals(expected, count(states, StateType.StatisticModelAssignments, expected));
			}
		});
	}

	/**
	 * A statistic's position ticked in its Zuordnungsstatus grid (a cell sets every type, also those of another category) is
	 * listed until a reference to it is pasted into the statistic, then no more.
	 */
	@Test
	void aStatisticLeavesTheOpenStateOnceItsAssignmentIsReferenced(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			MapDataModel<Object, TreeDataNode> states = DataModelAccess.get(StateDataModelGenerator.class);
			ServletAccess.get(TransactionTypeServlet.class).createTransactionCategory(NameAndAttributes.valueOf(Name.valueOf("Lager")), false, 1,
					Symbol.ACCOUNT_ACCRUAL_YELLOW_16, Map.of());
			// The category is looked up by name to get the view that the statistic and the
			// position refer to.
			IdentifiableView category = TestServer.find(DataModelAccess.get(TransactionTypeDataModelGenerator.class), "Lager");
			TreeDataModel workspaces = DataModelAccess.get(WorkspaceLicenseFilteredDataModelGenerator.class);
			ServletAccess.get(FinancialPositionModelServlet.class).createStatisticModel(TransactionCategoryStatisticModelConfigContainer.getDefault(
					category.getObjectID()), Name.valueOf("Lagerspiegel"), true, Symbol.BULLET_BLUE_16, "LS", TestServer.find(workspaces,
					"Berichten und Analysieren").getObjectID());
			// "Vorräte" goes under the root of the Hauptbuch position tree and is tied to the new
			// category; the account "1300 Rohstoffe" is created below it.
			IdentifiableView stock = ServletAccess.get(FinancialPositionServlet.class).createLedgerPosition(root(workspaces, "Hauptbuch"), new GeneralPositionInformationContainer(
					(NameData) NameAndAttributes.valueOf(Name.valueOf("Vorräte")), Symbol.BULLET_BLUE_16, null), new DataTypeContainer(
					DefaultAccountType.CURRENCY_SALDO_PERIODIC_UPDATE, DebitCreditType.DEBIT), Map.of("transactionCategory", category),
					ParentPositionChangeProperties.getDefault());
			ServletAccess.get(PositionServlet.class).createAccount(DefaultAccountType.createCurrencyAccountType((byte) 2), stock.getObjectID(),
					ParentPositionChangeProperties.getAllTrue(), false, Name.valueOf("1300 Rohstoffe"), null, Map.of(), true, DebitCreditType.DEBIT, null);
			StatisticModelAssignmentSet assignments = new StatisticModelAssignmentSet();
			// Each root child of the transaction type tree is a category, and the children of its
			// first child are taken as its types. Every type of every category is assigned to the
			// stock position, including those of categories other than "Lager".
			for (TreeDataNode each : ((TreeDataModel) DataModelAccess.get(TransactionTypeDataModelGenerator.class)).getRoot().getChildren()) {
				for (TreeDataNode type : each.getChild(0).getChildren()) {
					assignments.putAssignment(stock, type.getObjectID(), StatisticModelAssignment.State.POSITIVE_ASSIGN);
				}
			}
			long statistic = TestServer.find(workspaces, "Lagerspiegel").getObjectID();
			Map<String, Object> panel = ServletAccess.get(PanelDataServlet.class).readPanelData(statistic);
			// A clone of the configuration as read is passed back together with the new assignment
			// set, so only the assignments change.
			FinancialPositionModelConfigContainer config = ((FinancialPositionModelConfigContainer) panel.get("container")).createClone();
			ServletAccess.get(FinancialPositionModelServlet.class).updateStatisticModel(statistic, (NameData) panel.get("name"), false, null,
					Symbol.BULLET_BLUE_16, Map.of(), "LS", false, List.of(), config, assignments);
			// One entry is expected once the assigned but unreferenced position is saved.
			assertEquals(1, count(states, StateType.StatisticModelAssignments, 1));
			// The reference goes under the root of the statistic's own position tree, after which
			// no entry is expected.
			ServletAccess.get(PositionServlet.class).createReferences(new IdentifiableView[] {stock}, root(workspaces, "Lagerspiegel"));
			assertEquals(0, count(states, StateType.StatisticModelAssignments, 0));
		});
	}

	/** Löschen of the category a statistic's Zuordnungsstatus uses is refused, and the reason names the statistic. */
	@Test
	void aCategoryAStatisticUsesIsRefusedNamingTheStatistic(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			ServletAccess.get(TransactionTypeServlet.class).createTransactionCategory(NameAndAttributes.valueOf(Name.valueOf("Lagerarten Nord")), false, 1,
					Symbol.ACCOUNT_ACCRUAL_YELLOW_16, Map.of());
			long category = TestServer.find(DataModelAccess.get(TransactionTypeDataModelGenerator.class), "Lagerarten Nord").getObjectID();
			ServletAccess.get(FinancialPositionModelServlet.class).createStatisticModel(TransactionCategoryStatisticModelConfigContainer.getDefault(category),
					Name.valueOf("Lagerspiegel"), true, Symbol.BULLET_BLUE_16, "LS", TestServer.find(DataModelAccess.get(
					WorkspaceLicenseFilteredDataModelGenerator.class), "Berichten und Analysieren").getObjectID());
			// The deleted category's id is expected in the returned set, and the refusal reason is
			// then read for that same id.
			assertEquals(Set.of(category), ServletAccess.get(TreeEditServlet.class).deleteObjects(List.of(category)));
			// String.valueOf is used to compare the refusal reason by its text.
			assertEquals("Lagerspiegel", String.valueOf(ServletAccess.get(SessionServlet.class).readKillRefusal(category)));
		});
	}

	/** The root of the named workspace's position tree. */
	private static long root(TreeDataModel workspaces, String name) throws Exception {
		// The position tree is fetched with the workspace's object id as its generator parameter,
		// and its root node's id is returned.
		return ((TreeDataModel) DataModelAccess.get(StatisticsDataModelGenerator.class, new ObjectDataModelGeneratorParameter(
				StatisticsDataModelGenerator.class, TestServer.find(workspaces, name).getObjectID()))).getRoot().getObjectID();
	}

	/** The planned actions the open state lists, once it lists the expected count or after a few seconds. */
	private static int plannedCount(MapDataModel<Object, TreeDataNode> states, int expected) throws Exception {
		return count(states, SarahKeys.Constants.StateType.ScheduledTasks, expected);
	}

	/** The entries the open state of the type lists, once it lists the expected count or after a few seconds. */
	private static int count(MapDataModel<Object, TreeDataNode> states, Object type, int expected) throws Exception {
		// Deadline five seconds from now; with the 200 ms pause this allows about 25 rounds.
		long end = System.currentTimeMillis() + 5_000;
		while (true) {
			// a request fetches the changes the server has for the client, which are applied on the event thread
			ServletAccess.get(PanelDataServlet.class).readPanelData(SETTINGS);
			// An empty task waited for on the event thread returns only after the tasks queued
			// before it have run, so the applied changes are visible in the model.
			SwingUtilities.invokeAndWait(() -> { });
			int count = states.get(type).getChildCount();
			// After the deadline the actual count is returned anyway, so the caller's assertEquals
			// reports the wrong value instead of waiting forever.
			if (count == expected || System.currentTimeMillis() > end) {
				return count;
			}
			// Pause before the next round trip.
			Thread.sleep(200);
		}
	}
}
