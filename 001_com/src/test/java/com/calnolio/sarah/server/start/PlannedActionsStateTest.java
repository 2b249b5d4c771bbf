package com.calnolio.sarah.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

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
import com.calnolio.sarah.shared.datamodel.MapDataModel;
import com.calnolio.sarah.shared.delayedExecution.DelayedExecutionConfigurationType;
import com.calnolio.sarah.shared.delayedExecution.SchedulableRequestMethodParameter;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.StateType;
import com.calnolio.summa.shared.communication.servlet.plain.TimeLevelSyncServlet;
import com.calnolio.summa.shared.container.StatisticModelAssignment;
import com.calnolio.summa.shared.container.StatisticModelAssignmentSet;

import ln.base_data.i18n.UIText;

/**
 * The state folder "Geplante Aktionen" the client holds open lists a call as soon as it is planned and drops it once it
 * is removed.
 */
class PlannedActionsStateTest {

	private static final long SETTINGS = 3807L;

	@Test
	@SuppressWarnings("unchecked")
	void theOpenStateFollowsThePlannedActions(@TempDir Path data) throws Exception {
		String base = TestServer.configure(data, "planner", "secret");
		SummaServer server = SummaServer.start(ServerSettings.load());
		try {
			TestServer.open(base, "planner", "secret");
			DataModelAccess.clear();
			MapDataModel<Object, TreeDataNode> states = DataModelAccess.get(StateDataModelGenerator.class);
			PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
			panels.updateByPanelData(SETTINGS, Map.of("delayedExecutionEnabled", true, "noUsersLoggedInOptionEnabled", true));
			ServletAccess.get(TimeLevelSyncServlet.class, new SchedulableServletRequestAbortController(null))
					.executeSynchronizeAllPlanningTimeLevels(new SchedulableRequestMethodParameter(
							DelayedExecutionConfigurationType.SYNCHRONIZE_ALL_TIME_LEVELS, UIText.DE("Alle Plan-Datenebenen synchronisieren")));
			assertEquals(1, plannedCount(states, 1));

			TreeDataNode task = states.get(SarahKeys.Constants.StateType.ScheduledTasks).getChild(0);
			ServletAccess.get(DelayedExecutionServlet.class).deletePlannedTask(task.getObjectID());
			assertEquals(0, plannedCount(states, 0));
		} finally {
			ServerConnection.close();
			server.stop();
			DataModelAccess.clear();
		}
	}

	/** Speichern of the Hauptbuch's Zuordnungsstatus checks it at once: with 4711 and 1210 assigned it is listed, without assignments no more. */
	@Test
	void theOpenStateFollowsAWorkspacesSavedAssignments(@TempDir Path data) throws Throwable {
		TestServer.runLoggedIn(TestServer.configure(data, "tester", "secret"), "tester", "secret", () -> {
			TestServer.BookingModel model = TestServer.BookingModel.create();
			MapDataModel<Object, TreeDataNode> states = DataModelAccess.get(StateDataModelGenerator.class);
			StatisticModelAssignmentSet assignments = new StatisticModelAssignmentSet();
			assignments.putAssignment(model.expense(), StatisticModelAssignment.ALL_TRANSACTIONTYPES, StatisticModelAssignment.State.POSITIVE_ASSIGN);
			assignments.putAssignment(TestServer.BookingModel.account("1210 Forderungen", DebitCreditType.DEBIT), StatisticModelAssignment.ALL_TRANSACTIONTYPES,
					StatisticModelAssignment.State.POSITIVE_ASSIGN);
			for (StatisticModelAssignmentSet saved : List.of(assignments, new StatisticModelAssignmentSet())) {
				PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
				Map<String, Object> ledger = new HashMap<>(panels.readPanelData(1700L));
				ledger.put("assignmentSet", saved);
				panels.updateByPanelData(1700L, ledger);
				int expected = saved.isEmpty() ? 0 : 1;
				assertEquals(expected, count(states, StateType.StatisticModelAssignments, expected));
			}
		});
	}

	/** The planned actions the open state lists, once it lists the expected count or after a few seconds. */
	private static int plannedCount(MapDataModel<Object, TreeDataNode> states, int expected) throws Exception {
		return count(states, SarahKeys.Constants.StateType.ScheduledTasks, expected);
	}

	/** The entries the open state of the type lists, once it lists the expected count or after a few seconds. */
	private static int count(MapDataModel<Object, TreeDataNode> states, Object type, int expected) throws Exception {
		long end = System.currentTimeMillis() + 5_000;
		while (true) {
			// a request fetches the changes the server has for the client, which are applied on the event thread
			ServletAccess.get(PanelDataServlet.class).readPanelData(SETTINGS);
			SwingUtilities.invokeAndWait(() -> { });
			int count = states.get(type).getChildCount();
			if (count == expected || System.currentTimeMillis() > end) {
				return count;
			}
			Thread.sleep(200);
		}
	}
}
