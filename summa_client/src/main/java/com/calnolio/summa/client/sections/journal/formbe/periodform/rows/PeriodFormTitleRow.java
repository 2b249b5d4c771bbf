/*
 * Provides the title row of a period form block. Only the row-label column gets a cell backed by
 * the title metadata; other columns get plain cells. The title can be edited only in design mode,
 * and a real change notifies the form that block data changed.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.rows;

import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.client.sections.journal.formbe.Cell;
import com.calnolio.summa.client.sections.journal.formbe.CellMetaData;
import com.calnolio.summa.client.sections.journal.formbe.Column;
import com.calnolio.summa.client.sections.journal.formbe.blockform.BlockFormRow;
import com.calnolio.summa.client.sections.journal.formbe.editors.Editor;
import com.calnolio.summa.client.sections.journal.formbe.format.CellFormat;
import com.calnolio.summa.client.sections.journal.formbe.format.RowFormat;
import com.calnolio.summa.client.sections.journal.formbe.periodform.PeriodFormBlock;
import com.calnolio.summa.client.sections.journal.formbe.periodform.columns.PeriodFormRowLabelColumn;
import com.calnolio.summa.client.sections.journal.formbe.periodform.context.PeriodFormViewContext;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;

public class PeriodFormTitleRow extends BlockFormRow {

	/**
	 * Read by the title metadata each time one of its methods runs, so a design-mode switch takes
	 * effect without rebuilding the row.
	 */
	private PeriodFormViewContext viewContext;

	public PeriodFormTitleRow(PeriodFormBlock block, int rowType, PeriodFormViewContext viewContext) {
		super(block, rowType);
		this.viewContext = viewContext;
	}

	/**
	 * This initializer runs before the constructor body sets viewContext, which works because the
	 * anonymous class only reads viewContext later, when its methods are called.
	 */
	private CellMetaData titleCellMetaData = new CellMetaData() {

		@Override
		public LNTableCellType getCellType(Cell cell) {
			return LNTableCellType.STRING_CELL_TYPE;
		}

		@Override
		public CellFormat getFormat(Cell cell, FormValueContext context) {
			return CellFormat.DEFAULT;
		}

		@Override
		public Editor getEditor(Cell cell) {
			// Outside design mode no editor is returned, so the title cell is read-only.
			if (viewContext.isDesignMode()) {
				return Editor.STRING_EDITOR;
			} else {
				return null;
			}
		}

		@Override
		public Object getValue(Cell cell, FormValueContext context) {
			return getBlock().getTitle();
		}

		@Override
		public boolean setValue(Cell cell, FormValueContext context, Object value) {
			// Writes are refused outside design mode even if an editor was obtained earlier.
			if (!viewContext.isDesignMode()) {
				return false;
			} else {
				// The value is cast to String, so a non-String value throws here.
				boolean valueChanged = getBlock().setTitle((String) value);
				// The form is notified only when setTitle reports a change, so writing the same
				// title fires nothing.
				if (valueChanged) getBlock().getForm().blockDataChanged();
				return valueChanged;
			}
		}

	};

	/**
	 * {@inheritDoc}
	 */
	@Override
	public RowFormat getRowFormat() {
		return new RowFormat(RowFormat.FORMAT_TYPE_ITALIC_BLUE);
	}

	@Override
	public Cell getCell(Column column) {
		if (column instanceof PeriodFormRowLabelColumn) {
			// A new cell is created on each call; only the label column carries the title
			// metadata.
			return new Cell(column, this, titleCellMetaData);
		} else {
			return new Cell(column, this);
		}
	}

	/**
	 * {@inheritDoc}
	 */
	@Override
	public boolean isChartRow() {
		// Title rows are never included in charts.
		return false;
	}
}
