/*
 * Defines the "Diff abs." column, which holds a reference to two period columns and is neither a
 * design column nor a chart column, with a light-blue background.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.columns;

import com.calnolio.summa.client.sections.journal.formbe.format.ColumnFormat;

import ln.base_data.i18n.UIText;

public class PeriodFormDiffAbsColumn extends PeriodFormColumn {
	
	/**
	 * The two period columns that this column compares; they are set once in the constructor and
	 * only returned by the getters.
	 */
	private PeriodFormPeriodColumn preColumn;
	private PeriodFormPeriodColumn postColumn;
	
	public PeriodFormDiffAbsColumn(final PeriodFormPeriodColumn preColumn,
			final PeriodFormPeriodColumn postColumn) {
		this.preColumn = preColumn;
		this.postColumn = postColumn;
	}

	@Override
	public Object getColumnLabel() {
		return UIText.DE("Diff abs.");
	}

	@Override
	public int getColumnLabelSpanning() {
		return 1;
	}

	@Override
	public boolean isDesignColumn() {
		return false;
	}

	@Override
	public boolean isChartColumn() {
		return false;
	}

	@Override
	public ColumnFormat getColumnFormat() {
		return new ColumnFormat(ColumnFormat.BORDER_BLASS_BLAU, ColumnFormat.BACKGROUND_LIGHT_BLUE, true, 3);
	}

	public PeriodFormPeriodColumn getPreColumn() {
		return preColumn;
	}

	public PeriodFormPeriodColumn getPostColumn() {
		return postColumn;
	}

	
}
