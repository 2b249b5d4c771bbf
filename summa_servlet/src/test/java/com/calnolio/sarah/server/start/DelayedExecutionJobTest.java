package com.calnolio.sarah.server.start;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.nio.file.Path;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.client.communication.framework.ServerConnection;
import com.calnolio.sarah.client.communication.framework.servlet.SchedulableServletRequestAbortController;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.SarahKeys;
import com.calnolio.sarah.shared.communication.datamodel.StateDataModelGenerator;
import com.calnolio.sarah.shared.communication.framework.datamodel.DataModelGeneratorParameter;
import com.calnolio.sarah.shared.communication.servlet.imdb.DelayedExecutionServlet;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.sarah.shared.datamodel.DelayedExecutionTaskTreeDataNode;
import com.calnolio.sarah.shared.datamodel.MapDataModel;
import com.calnolio.sarah.shared.delayedExecution.DelayedExecutionConfigurationType;
import com.calnolio.sarah.shared.delayedExecution.SchedulableRequestMethodParameter;
import com.calnolio.summa.shared.communication.servlet.plain.TimeLevelSyncServlet;
import com.calnolio.summa.shared.container.state.ScheduledTaskStateTreeDataNode;

import ln.base_data.i18n.UIText;

/**
 * A schedulable call made while the delayed execution settings allow planned actions is planned: it is listed among
 * the planned tasks, waits while a user is logged in where the settings say so, is kept across a restart, is run by the
 * server's job after it as the user who planned it, and can be removed.
 */
class DelayedExecutionJobTest {

	private static final long SETTINGS = 3807L;

	@Test
	void plansListsRemovesAndRunsCalls(@TempDir Path data) throws Exception {
		String base = TestServer.configure(data, "planner", "secret");
		System.setProperty("summa.server.delayedExecutionInterval", "1");
		SummaServer server = SummaServer.start(ServerSettings.load());
		try {
			TestServer.open(base, "planner", "secret");
			PanelDataServlet panels = ServletAccess.get(PanelDataServlet.class);
			assertEquals(Boolean.TRUE, panels.readPanelData(SETTINGS).get("jobActivated"));
			panels.updateByPanelData(SETTINGS, Map.of("delayedExecutionEnabled", true, "noUsersLoggedInOptionEnabled", true));

			assertNull(synchronizeAll());
			Thread.sleep(2500);
			assertEquals(1, plannedTasks().size());

			// the planned call is kept in the model across a restart and then runs as its planner
			ServerConnection.close();
			server.stop();
			server = SummaServer.start(ServerSettings.load());
			TestServer.open(base, "planner", "secret");
			assertEquals(1, plannedTasks().size());
			assertEquals(SarahKeys.Constants.ScheduledTaskState.SCHEDULED, plannedTasks().get(0).getState());
			ServletAccess.get(PanelDataServlet.class).updateByPanelData(SETTINGS, Map.of("noUsersLoggedInOptionEnabled", false));
			long end = System.currentTimeMillis() + 10_000;
			while (plannedTasks().get(0).getState() == SarahKeys.Constants.ScheduledTaskState.SCHEDULED && System.currentTimeMillis() < end) {
				Thread.sleep(200);
			}
			assertEquals(SarahKeys.Constants.ScheduledTaskState.SUCCEEDED, plannedTasks().get(0).getState());
			ServletAccess.get(DelayedExecutionServlet.class).deletePlannedTask(plannedTasks().get(0).getObjectID());
			assertTrue(plannedTasks().isEmpty());
		} finally {
			ServerConnection.close();
			System.clearProperty("summa.server.delayedExecutionInterval");
			server.stop();
		}
	}

	private static Object synchronizeAll() throws Exception {
		SchedulableServletRequestAbortController planned = new SchedulableServletRequestAbortController(null);
		planned.setPlanned(true); // the user chose to plan it
		return ServletAccess.get(TimeLevelSyncServlet.class, planned)
				.executeSynchronizeAllPlanningTimeLevels(new SchedulableRequestMethodParameter(
						DelayedExecutionConfigurationType.SYNCHRONIZE_ALL_TIME_LEVELS, UIText.DE("Alle Plan-Datenebenen synchronisieren")));
	}

	/** The tasks of the state folder "Geplante Aktionen", as the client reads them. */
	@SuppressWarnings("unchecked")
	private static List<DelayedExecutionTaskTreeDataNode> plannedTasks() throws Exception {
		MapDataModel<Object, TreeDataNode> states = (MapDataModel<Object, TreeDataNode>) ServerConnection.get().readDataModel(
				DataModelGeneratorParameter.getClassKey(StateDataModelGenerator.class), new DataModelGeneratorParameter(StateDataModelGenerator.class));
		List<DelayedExecutionTaskTreeDataNode> tasks = new ArrayList<>();
		for (TreeDataNode node : states.get(SarahKeys.Constants.StateType.ScheduledTasks).getChildren()) {
			tasks.add(((ScheduledTaskStateTreeDataNode) node).getTreeDataNode());
		}
		return tasks;
	}
}
