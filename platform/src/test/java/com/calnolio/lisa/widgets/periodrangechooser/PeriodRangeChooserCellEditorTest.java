package com.calnolio.lisa.widgets.periodrangechooser;

import static org.junit.jupiter.api.Assertions.assertNull;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;

import org.junit.jupiter.api.Test;

class PeriodRangeChooserCellEditorTest {

	/** A quarter-end editor on a cell whose range starts in February, after one on March, doesn't give March back. */
	@Test
	void aCellStartingOnAMonthNotOfferedGivesNoMonthOfTheEditBefore() {
		PeriodRangeChooserCellEditor editor = PeriodRangeChooserCellEditor.createForMonthSelection(
				new MonthRange(new Month(2026, 1), new Month(2026, 12)), PeriodRangeChooserCellEditor.MonthSelectMode.QUARTER_END_MONTH);
		editor.getEditorComponent(new Month(2026, 3));
		editor.getEditorComponent(new MonthRange(new Month(2026, 2), new Month(2026, 4)));
		assertNull(editor.getCellEditorValue());
	}
}
