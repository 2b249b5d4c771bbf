/*
 * The test creates a planning time level "Plan" over the whole test year and finds its node in the
 * time level data model. It builds the options panel over a fresh report container and initialises
 * its GUI and then its settings from a default view config. No Zeitraum is chosen; the test
 * selects the Plan node in the panel's first ListSelectionField and expects the container's time
 * level to become Plan.
 */
package com.calnolio.summa.client.sections.excel.standardreporting;

import static org.junit.jupiter.api.Assertions.assertEquals;

import java.awt.Component;
import java.awt.Container;
import java.nio.file.Path;

import org.junit.jupiter.api.Test;
import org.junit.jupiter.api.io.TempDir;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.start.TestSession;
import com.calnolio.sarah.server.start.TestServer;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfigImpl;
import com.calnolio.summa.shared.communication.datamodel.TimeLevelDataModelGenerator;
import com.calnolio.summa.shared.container.excel.standardreporting.BalanceListReportContainer;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

/** Summen- und Saldenliste: the Datenebene chosen before a Zeitraum is the list's. */
class BalanceListReportSettingsOptionsPanelTest {

	@Test
	void aDatenebeneChosenBeforeAZeitraumIsTheLists(@TempDir Path data) throws Exception {
		try (TestSession session = TestSession.start(data)) {
			long plan = TestServer.createPlanningTimeLevel("tester", "Plan", new MonthRange(Month.create(TestServer.YEAR, 1), Month.create(TestServer.YEAR, 12)));
			// The node is looked up by name, type and object ID, so it is the one just created.
			TimeLevelTreeDataNode planNode = TestServer.find(DataModelAccess.get(TimeLevelDataModelGenerator.class), "Plan", TimeLevelTreeDataNode.class, plan);
			BalanceListReportContainer container = new BalanceListReportContainer();
			BalanceListReportSettingsOptionsPanel options = new BalanceListReportSettingsOptionsPanel(container);
			options.initGUI();
			options.initFromConfig(new ClarkAppFrameViewConfigImpl());
			// The selection is set on the field's original model, as a user choice would. The test
			// relies on the Datenebene field being the first ListSelectionField found.
			timeLevelField(options.getPanel()).getOriginalModel().setSelectedItem(planNode);
			// The container must already hold the chosen level, although no Zeitraum has been set.
			assertEquals(plan, container.getTimeLevel().getObjectID());
		}
	}

	/**
	 * This is a depth-first search in component order that returns the first ListSelectionField of
	 * any element type, or null if the panel has none.
	 */
	private static ListSelectionField<?> timeLevelField(Container container) {
		for (Component child : container.getComponents()) {
			ListSelectionField<?> field = child instanceof ListSelectionField ? (ListSelectionField<?>) child
					: child instanceof Container ? timeLevelField((Container) child) : null;
			if (field != null) {
				return field;
			}
		}
		return null;
	}
}
