package com.calnolio.summa.client.sections.journal.formbe.gui.assistent;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;

import java.beans.PropertyChangeEvent;
import java.lang.reflect.Proxy;

import javax.swing.FocusManager;
import javax.swing.SwingUtilities;

import org.junit.jupiter.api.Test;

import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.Periodicity;
import com.calnolio.lisa.widgets.table.LNTable;
import com.calnolio.lisa.widgets.table.LNTableModel;

/**
 * The Saisonalitätsassistent works on the Formular table that holds the focus: the focus is held by the cells inside
 * the LNTable.
 */
class GlobalSeasonalAssistentModelTest {

	@Test
	void aQuarterCellChosenInTheFocusedFormTableIsTheTarget() throws Exception {
		double[][] applied = new double[1][];
		SeasonalAssistentTableModel.TargetArea quarter = (periodicity, values) -> applied[0] = values;
		// a Formular's table model: one target area for the cells chosen, nothing else asked of it here
		LNTableModel form = (LNTableModel) Proxy.newProxyInstance(getClass().getClassLoader(),
				new Class<?>[] {LNTableModel.class, SeasonalAssistentTableModel.class}, (proxy, method, args) ->
						method.getName().equals("getTargetAreas") ? new SeasonalAssistentTableModel.TargetArea[] {quarter}
								: method.getReturnType() == int.class ? 0 : method.getReturnType() == boolean.class ? false : null);
		LNTable table = new LNTable(form, null, null);
		GlobalSeasonalAssistentModel assistant = new GlobalSeasonalAssistentModel(new Periodicity(DeviantYear.calendarYear, Periodicity.QUARTER),
				new double[] {0.1, 0.3, 0.6});
		try {
			assistant.propertyChange(new PropertyChangeEvent(FocusManager.getCurrentKeyboardFocusManager(), "focusOwner", null, table.getJTable()));
			SwingUtilities.invokeAndWait(() -> { });
			assertEquals(1, assistant.getTargetAreaCount());
			assistant.set(assistant.getColumnValues());
			assertArrayEquals(new double[] {0.1, 0.3, 0.6}, applied[0]);
		} finally {
			assistant.kill();
		}
	}
}
