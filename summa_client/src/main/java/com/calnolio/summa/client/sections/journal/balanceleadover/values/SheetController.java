/*
 * Builds the values sheet from a SheetContext and keeps it in step with the section model.
 * activate adds one listener under each watched key and rebuilds at once, and deactivate removes
 * it again. Every fired change calls update, which clears the sheet and adds a row per sorted
 * partner item, the start value column, and per visible month its manual, rule and rest columns.
 * Cells store nothing: each column's ValueFormula asks the context on every read, and a manual
 * cell's write goes back to the context, whose model change starts the next rebuild.
 * setSheetContext must come before activate or update, since both read the context.
 */
package com.calnolio.summa.client.sections.journal.balanceleadover.values;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.widgets.field.FormattedNumberField;
import com.calnolio.lisa.widgets.sheet.Cell;
import com.calnolio.lisa.widgets.sheet.CellFormula;
import com.calnolio.lisa.widgets.sheet.Column;
import com.calnolio.lisa.widgets.sheet.ColumnLabels;
import com.calnolio.lisa.widgets.sheet.RowLabels;
import com.calnolio.lisa.widgets.sheet.Sheet;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.summa.client.viewconfig.BusinessEventColumnWidths;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;

import java.beans.PropertyChangeListener;
import java.util.List;

import org.jetbrains.annotations.Nullable;

/**
 * Builds the values sheet from the {@link SheetContext} and rebuilds it whenever the values in the
 * section model change while the tab is active.
 */
final class SheetController
{
	/** Told around every rebuild of the sheet. */
	interface SheetUpdateListener
	{
		/**
		 * Called before the sheet is cleared, so the listener still sees the old rows and columns.
		 */
		void beforeUpdate();

		/**
		 * Called after fireSheetChanged, when the new rows and columns are in place.
		 */
		void afterUpdate();
	}

	/** The model keys whose change rebuilds the sheet. */
	private static final String[] WATCHED_KEYS = { SheetContext.PLAN_START_VALUES, SheetContext.MANUAL_VALUES,
		SheetContext.MANUAL_ENABLED, SheetContext.RULE_ENABLED, SheetContext.PAYMENT_RULE, SheetContext.DELTA_ENABLED,
		SheetContext.BOOKING_RULES, "transactionCurrency", "container" };

	/**
	 * Created once and only cleared and refilled by update, so a caller holding it from getSheet
	 * keeps a valid reference.
	 */
	private final Sheet sheet = new Sheet();

	private SheetContext sheetContext;

	@Nullable
	private SheetUpdateListener sheetUpdateListener;

	/**
	 * Created on the first update, not at construction, because it needs the view config of the
	 * context, which is set later.
	 */
	private SheetColumnWidthController columnWidthController;

	/**
	 * One listener instance serves all watched keys, so deactivate can remove exactly what
	 * activate added.
	 */
	private final PropertyChangeListener modelListener = event -> update();

	Sheet getSheet()
	{
		return this.sheet;
	}

	SheetContext getSheetContext()
	{
		return this.sheetContext;
	}

	void setSheetContext(SheetContext sheetContext)
	{
		this.sheetContext = sheetContext;
	}

	void setSheetUpdateListener(@Nullable SheetUpdateListener sheetUpdateListener)
	{
		this.sheetUpdateListener = sheetUpdateListener;
	}

	void activate()
	{
		for (String key : WATCHED_KEYS)
		{
			// The context must be set before this, because it supplies the section model.
			this.sheetContext.getSectionModel().getPropertyChangeFacade().addPropertyChangeListener(key, this.modelListener);
		}
		update();
	}

	void deactivate()
	{
		for (String key : WATCHED_KEYS)
		{
			this.sheetContext.getSectionModel().getPropertyChangeFacade().removePropertyChangeListener(key, this.modelListener);
		}
	}

	/** Rebuilds rows, columns and labels from the context. */
	void update()
	{
		if (this.sheetUpdateListener != null)
		{
			this.sheetUpdateListener.beforeUpdate();
		}
		if (this.columnWidthController == null)
		{
			this.columnWidthController =
				new SheetColumnWidthController(this.sheetContext.getViewConfig(), this.sheet, "BalanceLeadOverValues");
			this.sheet.setColumnWidthController(this.columnWidthController);
		}

		// Everything is dropped and rebuilt, so rows and columns always match the current items,
		// months and enabled flags.
		this.sheet.clear();
		List<LegalEntityPartnerItemTreeDataNode> items = this.sheetContext.getSortedLegalEntityPartnerItems();
		RowLabels rowLabels = this.sheet.addRowLabels();
		rowLabels.setFormat(LNCellFormatFactory.FORMAT_ROW_LABEL_COLUMN);
		this.columnWidthController.registerColumnType(rowLabels, BusinessEventColumnWidths.ACCOUNT_COLUMN_WIDTH);
		for (LegalEntityPartnerItemTreeDataNode item : items)
		{
			this.sheet.addRow().setUserObject(item);
			// The row just appended is the last, so its label index is the row count minus one.
			rowLabels.getLabelCell(this.sheet.getRowCount() - 1).setValue(item);
		}

		// Label row 0 holds the month over the first column of its group, label row 1 the column type.
		ColumnLabels monthLabels = this.sheet.addColumnLabels();
		ColumnLabels typeLabels = this.sheet.addColumnLabels();
		monthLabels.setFormat(LNCellFormatFactory.FORMAT_COLUMN_LABEL_LEFT);
		typeLabels.setFormat(LNCellFormatFactory.FORMAT_COLUMN_LABEL_CENTER);

		// The start value column comes first and carries no month, so its cell in the month label
		// row stays empty.
		addColumn(monthLabels, typeLabels, this.sheetContext.getStartValueColumnType(), null);
		for (Month month : this.sheetContext.getVisibleMonths())
		{
			// Remembers where this month's group starts, so the month label can be put over its
			// first column.
			int firstColumn = this.sheet.getColumnCount();
			for (SheetContext.ColumnType type : new SheetContext.ColumnType[] {
				this.sheetContext.getManualColumnType(), this.sheetContext.getRuleColumnType(), this.sheetContext.getRestColumnType() })
			{
				// Checks the column type's enabled flag in the model and whether the month is
				// among the visible months.
				if (type.showColumn(month))
				{
					addColumn(monthLabels, typeLabels, type, month);
				}
			}
			// A month whose group got no column gets no label, which keeps the label from landing
			// on the next group's column.
			if (firstColumn < this.sheet.getColumnCount())
			{
				monthLabels.getLabelCell(firstColumn).setValue(month);
			}
		}

		// Fired once after the full rebuild, so views see a single change.
		this.sheet.fireSheetChanged();
		if (this.sheetUpdateListener != null)
		{
			this.sheetUpdateListener.afterUpdate();
		}
	}

	private void addColumn(ColumnLabels monthLabels, ColumnLabels typeLabels, SheetContext.ColumnType type,
		@Nullable Month month)
	{
		Column column = this.sheet.addColumn();
		// The column's month, or null for the start value column; the formula keeps its own copy.
		column.setUserObject(month);
		typeLabels.getLabelCell(column.getIndex()).setValue(type);
		this.columnWidthController.registerColumnType(column, BusinessEventColumnWidths.VALUE_COLUMN_WIDTH);

		// Column types are compared by identity; only manual columns can be edited.
		boolean editable = type == this.sheetContext.getManualColumnType();
		// Cloned so that setting an editor does not change the format shared through the factory.
		LNCellFormat format = (editable ? LNCellFormatFactory.FORMAT_TRAVERSABLE_RIGHT
			: LNCellFormatFactory.FORMAT_NONE_TRAVERSABLE_RIGHT).cloneFormat();
		if (editable)
		{
			format.setCellEditor(new FormattedNumberField());
		}
		column.setFormat(format);
		column.setFormula(new ValueFormula(type, month));
	}

	/** Reads the value of a cell from the context; manual cells write entered values back. */
	private final class ValueFormula implements CellFormula
	{
		private final SheetContext.ColumnType type;

		@Nullable
		private final Month month;

		ValueFormula(SheetContext.ColumnType type, @Nullable Month month)
		{
			this.type = type;
			this.month = month;
		}

		@Override
		public Object getValue(Cell cell)
		{
			// The row's user object is the partner item that update put there.
			LegalEntityPartnerItemTreeDataNode item = (LegalEntityPartnerItemTreeDataNode) cell.getRow().getUserObject();
			SheetContext context = SheetController.this.sheetContext;
			long value;
			if (this.type == context.getStartValueColumnType())
			{
				value = context.getStartValue(item);
			}
			else if (this.type == context.getManualColumnType())
			{
				value = context.getManualValue(item, this.month);
			}
			else if (this.type == context.getRuleColumnType())
			{
				value = context.getRuleValue(item, this.month);
			}
			else
			{
				value = context.getRestValue(item, this.month);
			}
			// Shown with the currency's decimal digits, or 0 digits when the model has no
			// transaction currency.
			return new FormattedNumber(value, context.getDecimalDigits(), true);
		}

		@Override
		public boolean setValue(Cell cell, Object value)
		{
			SheetContext context = SheetController.this.sheetContext;
			if (this.type != context.getManualColumnType())
			{
				return false;
			}
			LegalEntityPartnerItemTreeDataNode item = (LegalEntityPartnerItemTreeDataNode) cell.getRow().getUserObject();
			// A cleared cell counts as 0, so it writes a 0 entry rather than removing the month.
			long newValue = value == null ? 0L : ((FormattedNumber) value).longValue();
			// An unchanged value makes no model change, so no rebuild starts.
			if (newValue == context.getManualValue(item, this.month))
			{
				return false;
			}
			// The model fires a change of the manual values, which rebuilds the sheet.
			context.setManualValue(item, this.month, newValue);
			return true;
		}
	}
}
