/*
 * Provides a row that only shows subtitle text in the label column. It carries no values or
 * editors and rejects every write, so it takes no part in period calculations.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.rows;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.client.sections.journal.formbe.editors.Editor;
import com.calnolio.summa.client.sections.journal.formbe.editors.FormValue;
import com.calnolio.summa.client.sections.journal.formbe.format.RowFormat;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.NoValuesAggregator;
import com.calnolio.summa.client.sections.journal.formbe.periodform.calculation.PeriodAggregator;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

public class PeriodFormBlockSubTitleRow extends AbstractPeriodFormBlockRow {
	/**
	 * Must not be null, since getRowFormat and getParameter use it without a check.
	 */
	private final UIName subTitle;

	public PeriodFormBlockSubTitleRow(@NotNull UIName subTitle) {
		super(null);
		this.subTitle = subTitle;
	}

	@Override
	public Editor getParameterEditor(String parameterName) {
		return null;
	}

	@Override
	public LNTableCellType getCellType() {
		return LNTableCellType.STRING_CELL_TYPE;
	}

	/**
	 * A fresh aggregator is returned on each call; it reflects that this row has no values to
	 * combine.
	 */
	@Override
	public PeriodAggregator getAggregator() {
		return new NoValuesAggregator();
	}

	@Override
	public boolean setValue(FormValueContext context, Month month, boolean percentage, double value) {
		return false;
	}


	/**
	 * {@inheritDoc}
	 */
	@Override
	protected FormValue doGetValue(FormValueContext context, Month month, boolean percentage) {
		// Always null, so the period cells of a subtitle row stay empty.
		return null;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public RowFormat getRowFormat() {
		// A NIL subtitle falls back to the default format, so an empty subtitle is not styled as a
		// heading.
		if (subTitle.isNIL()) {
			return RowFormat.DEFAULT;
		} else {
			return new RowFormat(RowFormat.FORMAT_TYPE_SUB_TITLE);
		}
	}

	@Override
	public Object getParameter(String parameterName, FormValueContext context) {
		// Only "label" yields a value, the subtitle formatted for display; every other parameter
		// reads as null.
		if (Util.equals(parameterName, "label")) {
			return DisplayDataFormatContextManager.toDisplayString((Data) subTitle);
		}
		return null;
	}

	@Override
	public boolean setParameter(String parameterName, Object value, FormValueContext context) {
		return false;
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isChartRow() {
		return false;
	}

	@Override
	public Editor getPeriodColumnEditor(boolean yearSum) {
		return null;
	}
}
