/*
 * Shows a feature ticket's planned and actual time as a two-row sheet, each row holding a label
 * cell and a number cell bound to a PanelModel property. bindModel stores the model and builds the
 * sheet, activate rebuilds it and registers one listener for both time properties, and deactivate
 * removes it again. Every property change calls refresh, which clears the sheet and refills it
 * from the fixed formula rows. The number cells read their values from the panel model and write
 * edits back to it, so bindModel must run before activate or any refresh.
 */
package com.calnolio.adam.client.sections.feature;

import com.calnolio.adam.client.sections.rfc.ParticipantsTableColumnWidthController;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.widgets.field.FormattedNumberField;
import com.calnolio.lisa.widgets.sheet.Cell;
import com.calnolio.lisa.widgets.sheet.CellFormula;
import com.calnolio.lisa.widgets.sheet.ColumnWidthController;
import com.calnolio.lisa.widgets.sheet.Row;
import com.calnolio.lisa.widgets.sheet.Sheet;
import com.calnolio.lisa.widgets.sheet.SheetTable;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;

import java.beans.PropertyChangeListener;
import java.util.function.Consumer;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_util.Util;
import ln.ui_node.Activatable;

import org.jetbrains.annotations.NotNull;

class TicketTimeSheetTable extends SheetTable implements Activatable {

	// ==================================================================================================================
	// inherited from Activatable
	// ==================================================================================================================

	private boolean usable;

	/**
	 * The flag is stored here because isUsable answers from this field, and the change is also
	 * passed on to the child components.
	 */
	@Override
	public void setUsable(boolean usable) {
		super.setUsable(usable);
		this.usable = usable;
		LNSwingUtilities.updateUsability(this, null, usable);
	}

	@Override
	public boolean isUsable() {
		return usable;
	}

	/**
	 * Refreshing first makes the sheet show the current values before change events start to
	 * arrive.
	 */
	@Override
	public void activate() {
		refresh();
		for (String property : propertyNames) {
			panelModel.getPropertyChangeFacade().addPropertyChangeListener(property, propertyListener);
		}
	}

	@Override
	public void deactivate() {
		for (String property : propertyNames) {
			panelModel.getPropertyChangeFacade().removePropertyChangeListener(property, propertyListener);
		}
	}

	// ==================================================================================================================

	private final RowFormula[][] rows;

	// ==================================================================================================================

	private final Consumer<ColumnWidthController> columnWidthConsumer;

	/**
	 * @param cwconsumer receives a column width controller on every refresh
	 * @param recordedTimeEditable whether the plan time can be edited
	 */
	TicketTimeSheetTable(Consumer<ColumnWidthController> cwconsumer, boolean recordedTimeEditable) {
		super(new Sheet());
		this.columnWidthConsumer = cwconsumer;

		// Each inner array is one sheet row, and refresh creates the columns from the first row's
		// length, two here. Only the plan cell can become editable, and only if
		// recordedTimeEditable is true; the actual time is always read-only.
		rows = new RowFormula[][]{
				new RowFormula[]{//
						new LabelCellFormula(UIText.DE("Plan")),
						new NumberCellFormula("ticketPlanTime", recordedTimeEditable) },//
				new RowFormula[]{//
						new LabelCellFormula(UIText.DE("Ist")),
						new NumberCellFormula("ticketActualTime", false) },//
		};
	}

	private interface RowFormula extends CellFormula {
		/**
		 * @return the format to be used by cells using this formula
		 */
		LNCellFormat getCellFormat();
	}

	/**
	 * The label's setValue accepts any value and reports success without storing it, so the cell
	 * keeps showing the fixed text.
	 */
	private static class LabelCellFormula implements RowFormula {

		private final LNCellFormat cellFormat;
		private final Data label;

		LabelCellFormula(@NotNull UIText label) {
			this.cellFormat = LNCellFormatFactory.FORMAT_ROW_LABEL_COLUMN.cloneFormat();
			this.label = label;
		}

		@NotNull
		@Override
		public Object getValue(Cell cell) {
			return label;
		}

		@Override
		public boolean setValue(Cell cell, Object value) {
			return true;
		}

		@Override
		public LNCellFormat getCellFormat() {
			return cellFormat;
		}
	}

	private class NumberCellFormula implements RowFormula {

		final LNCellFormat cellFormat;
		final FormattedNumberField numberField;
		final String propertyName;
		final boolean editable;

		NumberCellFormula(String propertyName, boolean editable) {
			this.cellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_RIGHT.cloneFormat();
			this.numberField = new FormattedNumberField(new FormattedNumber(0, 2, false), 0, Double.POSITIVE_INFINITY);
			this.propertyName = propertyName;
			this.editable = editable;

			// The editor is installed only for editable cells, and the field is made usable to
			// match the editable flag.
			if (editable) {
				cellFormat.setCellEditor(numberField);
			}
			numberField.setUsable(editable);
		}

		@Override
		public Object getValue(Cell cell) {
			// The property value is cast to Double, so the panel model must hold a Double (or
			// null) under this name.
			Double time = (Double) panelModel.getValue(propertyName);
			return new FormattedNumber(time, 2, true);
		}

		@Override
		public boolean setValue(Cell cell, Object value) {
			boolean ok = false;
			// A null value counts as 0. The model is written only when the cell is editable and
			// Util.equals reports a changed value, and true is returned only then. For example, if
			// the stored value is 2.5, entering 2.5 returns false, while entering 3 stores 3.0 and
			// returns true.
			double number = value == null ? 0 : ((FormattedNumber) value).doubleValue();
			if (editable && !Util.equals(panelModel.getValue(propertyName), (Object) number)) {
				panelModel.set(propertyName, number);
				ok = true;
			}
			return ok;
		}

		@Override
		public LNCellFormat getCellFormat() {
			return cellFormat;
		}
	}

	// ==================================================================================================================

	private PanelModel panelModel;

	/**
	 * This must be called before activate, because refresh and the number formulas read
	 * panelModel.
	 */
	void bindModel(PanelModel panelModel) {
		this.panelModel = panelModel;
		enableAutoColumnWidth();
		refresh();
	}

	/**
	 * This counts the formula rows, two, not the rows currently in the sheet.
	 */
	int getRowCount() {
		return rows.length;
	}

	private void enableAutoColumnWidth() {
		this.setAutoCalcPreferredColumnWidth(true);
	}

	// ------------------ model handling --------------------

	private final PropertyChangeListener propertyListener = e -> refresh();
	/**
	 * These names must match those given to the NumberCellFormula instances, or changes to a shown
	 * value would not trigger a refresh.
	 */
	private final String[] propertyNames = {
			"ticketPlanTime",//
			"ticketActualTime",//
	};

	// ------------------ refresh --------------------

	private void refresh() {
		// The sheet is cleared and rebuilt on every call. Columns are added only while the first
		// row is filled, so no later row may have more cells than the first.
		Sheet sheet = getSheet();
		sheet.clear();

		boolean isFirstRow = true;
		for (RowFormula[] rowFormulas : rows) {
			Row row = sheet.addRow();
			for (int i = 0; i < rowFormulas.length; ++i) {
				if (isFirstRow) {
					sheet.addColumn();
				}
				row.getCell(i).setFormat(rowFormulas[i].getCellFormat());
				row.getCell(i).setFormula(rowFormulas[i]);
			}
			isFirstRow = false;
		}

		// A new column-width controller is handed to the consumer on every refresh.
		columnWidthConsumer.accept(new ParticipantsTableColumnWidthController());

		// The sheet-changed event fires once, after the rebuild, so listeners see the finished
		// sheet.
		sheet.fireSheetChanged();
	}
}
