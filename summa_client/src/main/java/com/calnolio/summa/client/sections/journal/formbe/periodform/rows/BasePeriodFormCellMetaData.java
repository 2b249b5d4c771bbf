/*
 * Holds the state every period-form cell metadata needs: the row it describes, the view context
 * and the owning block. The constructor sets all three, and subclasses read them through the
 * protected fields.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.rows;

import com.calnolio.summa.client.sections.journal.formbe.CellMetaData;
import com.calnolio.summa.client.sections.journal.formbe.periodform.PeriodFormBlock;
import com.calnolio.summa.client.sections.journal.formbe.periodform.context.PeriodFormViewContext;

/**
 * Base class for Period Form Cell.
 */
abstract class BasePeriodFormCellMetaData implements CellMetaData {
	protected PeriodFormBlockRow blockRow;
	protected PeriodFormViewContext viewContext;
	protected PeriodFormBlock block;

	protected BasePeriodFormCellMetaData(PeriodFormBlockRow blockRow, PeriodFormViewContext viewContext, PeriodFormBlock block) {
		this.blockRow = blockRow;
		this.viewContext = viewContext;
		this.block = block;
	}
}
