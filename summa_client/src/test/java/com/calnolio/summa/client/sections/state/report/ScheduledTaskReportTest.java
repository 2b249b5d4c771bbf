/*
 * Checks that the state report model, given a scheduled task node of a state folder, offers as its
 * hyperlink the action that deletes that planned task. The action must carry the task's ID and be
 * named "Entfernen" in the display format.
 */
package com.calnolio.summa.client.sections.state.report;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import org.junit.jupiter.api.Test;

import com.calnolio.lisa.useraction.UserAction;
import com.calnolio.sarah.shared.SarahKeys;
import com.calnolio.sarah.shared.datamodel.DelayedExecutionTaskTreeDataNode;
import com.calnolio.summa.shared.container.state.ScheduledTaskStateTreeDataNode;

import ln.base_data.i18n.UIName;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.uri.URIPath;

class ScheduledTaskReportTest {

	@Test
	void aPlannedTaskOfTheStateFolderIsShownWithTheLinkThatRemovesIt() {
		UIName name = UIName.DE("Zeitraum einer Datenebene ändern");
		// The delayed task is created with ID 4711 and state SCHEDULED, then wrapped as a state
		// node of the ScheduledTasks type.
		ScheduledTaskStateTreeDataNode node = new ScheduledTaskStateTreeDataNode(new DelayedExecutionTaskTreeDataNode(4711L, name,
				"Task", URIPath.NIL, name, SarahKeys.Constants.ScheduledTaskState.SCHEDULED), SarahKeys.Constants.StateType.ScheduledTasks);
		StateReportPanelModel model = new StateReportPanelModel(null);

		model.setStateNode(SarahKeys.Constants.StateType.ScheduledTasks, node);

		Object link = model.getValue(StateReportPanelModel.HYPERLINK_KEY);
		assertTrue(link instanceof DelayedTaskActions.DeletePlannedTaskAction);
		// Matching the ID proves the link targets this task, not merely that it has the right
		// action type.
		assertEquals(4711L, ((DelayedTaskActions.DeletePlannedTaskAction) link).taskId);
		assertEquals("Entfernen", DisplayDataFormatContextManager.toDisplayString(((UserAction) link).getName()));
	}
}
