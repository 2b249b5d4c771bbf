/*
 * Wraps an LNTable that uses the inner SheetModel as its table, format and control model; the
 * model reads everything from the shown Sheet. A listener registered on the sheet turns its events
 * into model resets, selection changes and the ending of edits. The table therefore shows sheet
 * changes only when the sheet fires them. Values the user enters go from the table through the
 * model into each cell's edit, and a batch that changes anything ends in one sheet data event.
 * Column widths go to the sheet's width controller first and to the columns only after that. The
 * space and down keys ask the current cell's controller first.
 */
package com.calnolio.lisa.widgets.sheet;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.util.print.PrintContext;
import com.calnolio.lisa.util.print.PrintableComponent;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.table.AbstractLNTableModelAndFormatModel;
import com.calnolio.lisa.widgets.table.ColumnWidthContainer;
import com.calnolio.lisa.widgets.table.DataItem;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNTable;
import com.calnolio.lisa.widgets.table.LNTableCell;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.lisa.widgets.table.LNTableContext;
import com.calnolio.lisa.widgets.table.LNTableControlModel;
import com.calnolio.lisa.widgets.table.LNTableModelEvent;
import com.calnolio.lisa.widgets.table.LNTableSelection;
import com.calnolio.lisa.widgets.table.LNTableSelectionListener;
import com.calnolio.lisa.widgets.table.LNTableSelectionModel;
import com.calnolio.lisa.widgets.table.LNTableUserInteractionEvent;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.KeyEvent;
import java.util.Optional;

import javax.swing.AbstractAction;
import javax.swing.Action;
import javax.swing.JComponent;
import javax.swing.JTable;
import javax.swing.KeyStroke;

import ln.base_data.Data;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows a {@link Sheet} as a table and lets the user edit its cells: values entered go to the cells' formulas, the
 * cells' controllers handle clicks, the space key and the popup menu. The table follows the sheet's change events.
 */
public class SheetTable extends LNPanel implements Usable, PrintableComponent {

	private Sheet sheet;
	private final SheetModel sheetModel = new SheetModel();
	private final LNTable table = new LNTable();
	/**
	 * Registered on one sheet at a time; setSheet moves it from the old sheet to the new one.
	 */
	private final SheetListener sheetListener = new SheetListener() {
		@Override
		public void sheetStructureChanged(byte pattern) {
			// Every sheet event becomes a total reset of the model, and the event type names the
			// kind of change.
			sheetModel.reset(LNTableModelEvent.TOTAL_RESET);
		}

		@Override
		public void sheetDataChanged(byte pattern) {
			sheetModel.reset(LNTableModelEvent.DATA_CHANGED);
		}

		@Override
		public void sheetColumnWidthChanged() {
			sheetModel.reset(LNTableModelEvent.COLUMN_WIDTH_CHANGED);
		}

		@Override
		public void currentCell(Cell cell) {
			// Label cells report negative indexes, which setCurrentCell ignores, so only data
			// cells become current.
			setCurrentCell(cell.getRowIndex(), cell.getColumnIndex());
		}

		@Override
		public void commitIfEditing() {
			commitCellEditing();
		}

		@Override
		public void abortIfEditing() {
			table.abortCellEditing();
		}
	};

	public SheetTable() {
		this(new Sheet());
	}

	public SheetTable(@NotNull Sheet sheet) {
		super(new BorderLayout());
		setOpaque(false);
		// The model is set before setSheet runs. Until then the sheet field is null, and
		// SheetModel's count methods answer 0 for it.
		table.setModel(sheetModel);
		table.setControlModel(sheetModel);
		add(table, BorderLayout.CENTER);
		installKeys();
		setSheet(sheet);
	}

	@NotNull
	public Sheet getSheet() {
		return sheet;
	}

	/** Shows another sheet. */
	public void setSheet(@NotNull Sheet sheet) {
		if (this.sheet != null) {
			// Without this, the old sheet would keep resetting this table's model.
			this.sheet.removeSheetListener(sheetListener);
		}
		this.sheet = sheet;
		sheet.addSheetListener(sheetListener);
		// Adding the listener fires nothing, so this reset is what makes the new sheet show.
		sheetModel.reset(LNTableModelEvent.TOTAL_RESET);
	}

	/** The table component that shows the sheet. */
	@NotNull
	public LNTable getTable() {
		return table;
	}

	@NotNull
	public LNTableSelectionModel getSelectionModel() {
		return table.getSelectionModel();
	}

	public void addSelectionListener(@NotNull LNTableSelectionListener listener) {
		table.getSelectionModel().addSelectionListener(listener);
	}

	public void removeSelectionListener(@NotNull LNTableSelectionListener listener) {
		table.getSelectionModel().removeSelectionListener(listener);
	}

	/** @see LNTableSelectionModel#setSelectionPolicy(int) */
	public void setSelectionPolicy(int selectionPolicy) {
		table.getSelectionModel().setSelectionPolicy(selectionPolicy);
	}

	public void setSelectionPolicy(int selectionPolicy, int columnSelectionPolicy) {
		table.getSelectionModel().setSelectionPolicy(selectionPolicy, columnSelectionPolicy);
	}

	/** The focused data cell; empty when nothing is selected. */
	@NotNull
	public Optional<LNTableCell> getCurrentCell() {
		// The focused cell may be null; the Optional carries that as empty.
		return Optional.ofNullable(table.getSelectionModel().getSelection().getFocusedCell());
	}

	/** Selects the data cell and scrolls to it. */
	public void setCurrentCell(int row, int column) {
		// Positions outside the data area, label positions included, are ignored without an error.
		if (row >= 0 && column >= 0 && row < sheet.getRowCount() && column < sheet.getColumnCount()) {
			table.getSelectionModel().setSelection(new LNTableSelection(row, column), true, true);
		}
	}

	/** The format the cell is shown with (its own, its row's or its column's); a plain one when none is set. */
	@NotNull
	public LNCellFormat getComposedCellFormat(int row, int column) {
		// cellAt accepts negative indexes, so label cells give their formats here as well.
		LNCellFormat format = sheetModel.cellAt(row, column).getEffectiveFormat();
		return format != null ? format : new LNCellFormat(javax.swing.SwingConstants.LEFT, true);
	}

	/** Ends a running edit, keeping its value. */
	public boolean commitCellEditing() {
		return table.commitCellEditing();
	}

	public void setAutoCalcPreferredColumnWidth(boolean autoCalc) {
		table.setAutoCalcPreferredColumnWidth(autoCalc);
	}

	public void setAutoCalcPreferredColumnWidthOnlyExpand(boolean onlyExpand) {
		table.setAutoCalcPreferredColumnWidthOnlyExpand(onlyExpand);
	}

	/** Whether "copy" is added to the popup menu. */
	public void setAddCPMenuItems(boolean addCPMenuItems) {
		table.setAddCPMenuItems(addCPMenuItems);
	}

	/** Gives the column widths of the sheet; null uses those set on its columns. */
	public void setColumnWidthController(@Nullable ColumnWidthController controller) {
		// The controller is stored on the sheet, so it holds for every table showing that sheet,
		// and the sheet's width event resets all of them.
		sheet.setColumnWidthController(controller);
	}

	public void addSheetListener(@NotNull SheetListener listener) {
		// Registers on the sheet shown now. A later setSheet does not move such listeners to the
		// new sheet.
		sheet.addSheetListener(listener);
	}

	public void removeSheetListener(@NotNull SheetListener listener) {
		sheet.removeSheetListener(listener);
	}

	public void setUIContext(@Nullable UIContext uiContext) {
		table.setUIContext(uiContext);
	}

	@Override
	public void setUsable(boolean usable) {
		table.setUsable(usable);
	}

	@Override
	public boolean isUsable() {
		return table.isUsable();
	}

	@Override
	public void requestFocus() {
		table.requestFocus();
	}

	@Override
	public boolean requestFocusInWindow() {
		return table.requestFocusInWindow();
	}

	/** Space goes to the current cell's controller; moving down from the last row asks it to append a row. */
	private void installKeys() {
		JTable jTable = table.getJTable();
		// Taken before the replacement below, so the new action can fall back to the table's
		// default move down.
		Action oldDown = jTable.getActionMap().get("selectNextRow");
		// The ancestor-of-focused map applies while the JTable or any component inside it has
		// focus.
		jTable.getInputMap(JComponent.WHEN_ANCESTOR_OF_FOCUSED_COMPONENT).put(KeyStroke.getKeyStroke(KeyEvent.VK_SPACE, 0), "sheetSpace");
		jTable.getActionMap().put("sheetSpace", new AbstractAction() {
			@Override
			public boolean isEnabled() {
				return !jTable.isEditing(); // a cell being edited takes the space as typed (e.g. a grouping separator)
			}

			@Override
			public void actionPerformed(ActionEvent e) {
				getCurrentCell().ifPresent(position -> {
					Cell cell = sheet.getCell(position);
					CellController controller = cell.getController();
					// A controller that returns true from spacePressed has handled the key.
					// Otherwise the cell is opened for editing.
					if (controller == null || !controller.spacePressed(cell)) {
						table.editCell(position.getRow(), position.getColumn());
					}
				});
			}
		});
		jTable.getActionMap().put("selectNextRow", new AbstractAction() {
			@Override
			public void actionPerformed(ActionEvent e) {
				Optional<LNTableCell> current = getCurrentCell();
				// Example: with 5 rows and focus in row 4, the controller is asked; with focus in
				// row 3, the default move runs.
				if (current.isPresent() && current.get().getRow() == sheet.getRowCount() - 1) {
					Cell cell = sheet.getCell(current.get());
					CellController controller = cell.getController();
					if (controller != null) {
						// The return skips the default move. The controller decides whether a row
						// is added; nothing in this table adds one.
						controller.rowAppend(cell);
						return;
					}
				}
				// Null when the JTable had no default action under that name; the key then does
				// nothing.
				if (oldDown != null) {
					oldDown.actionPerformed(e);
				}
			}
		});
	}

	// ------------------------------------------------------------------ printing

	@Override
	public Dimension getPrintSize() {
		// All the printing methods pass straight through to the LNTable.
		return table.getPrintSize();
	}

	@Override
	public void preparePrinting() {
		table.preparePrinting();
	}

	@Override
	public void print(PrintContext context) {
		table.print(context);
	}

	@Override
	public int[] getPreferredVerticalPageBreaks() {
		return table.getPreferredVerticalPageBreaks();
	}

	@Override
	public int[] getPreferredHorizontalPageBreaks() {
		return table.getPreferredHorizontalPageBreaks();
	}

	@Override
	public int getHorizontalRepeatingWidth() {
		return table.getHorizontalRepeatingWidth();
	}

	@Override
	public int getVerticalRepeatingHeight() {
		return table.getVerticalRepeatingHeight();
	}

	/**
	 * The sheet as table model, format model and control model. Label rows and columns have negative indexes, as the
	 * table gives them.
	 */
	private final class SheetModel extends AbstractLNTableModelAndFormatModel implements LNTableControlModel {

		void reset(byte type) {
			// Every kind of change goes through a total reset; the type tells the table which kind
			// it was.
			fireTableTotalReset(type);
		}

		/** The cell at the table position; negative rows and columns are labels. */
		Cell cellAt(int row, int column) {
			// Label rows count up from -1 at the lowest one. With 2 label rows, row -1 maps to
			// index 1 and row -2 to index 0. When the column is negative too, the cell is the
			// corner cell of that label row.
			if (row < 0) {
				ColumnLabels labels = sheet.getColumnLabels(row + sheet.getColumnLabelsCount());
				return column < 0 ? labels.getRowLabelCell(column + sheet.getRowLabelsCount()) : labels.getLabelCell(column);
			}
			if (column < 0) {
				// Label columns map the same way: with 3 label columns, column -1 maps to index 2,
				// the rightmost.
				return sheet.getRowLabels(column + sheet.getRowLabelsCount()).getLabelCell(row);
			}
			return sheet.getCell(row, column);
		}

		@Override
		public int getRowCount() {
			// The sheet is null only inside the constructor, before setSheet runs.
			return sheet == null ? 0 : sheet.getRowCount();
		}

		@Override
		public int getColumnCount() {
			return sheet == null ? 0 : sheet.getColumnCount();
		}

		@Override
		public int getColumnLabelRowCount() {
			return sheet == null ? 0 : sheet.getColumnLabelsCount();
		}

		@Override
		public int getRowLabelColumnCount() {
			return sheet == null ? 0 : sheet.getRowLabelsCount();
		}

		@Override
		public Object getDataItem(int row, int column) {
			// Handles data positions only; labels come through getColumnLabel and getRowLabel.
			return sheet.getCell(row, column).getValue();
		}

		@Override
		public Object getColumnLabel(int row, int column) {
			return cellAt(row, column).getValue();
		}

		@Override
		public Object getRowLabel(int row, int column) {
			return cellAt(row, column).getValue();
		}

		/** Writes the values to the cells; if any changed, the sheet's handler and tables learn of it. */
		@Override
		public void setDataItems(DataItem[] items) {
			boolean changed = false;
			for (DataItem item : items) {
				// The compound |= still calls setDataItem every time, so every item is written
				// even after the first change.
				changed |= setDataItem(item.getRow(), item.getColumn(), item.getValue());
			}
			if (changed) {
				// One notice per batch: the sheet calls its handler and then fires a data event,
				// which resets every table showing the sheet, this one included.
				sheet.dataItemsChanged();
			}
		}

		@Override
		public boolean setDataItem(int row, int column, Object value) {
			// Goes through cellAt, so label positions can be edited too; LabelCell.edit always
			// reports a change.
			return cellAt(row, column).edit(value);
		}

		@Override
		public void getSpanning(int row, int column, Dimension result) {
			Cell cell = cellAt(row, column);
			// Only label cells span more than one column, and the height is always 1.
			result.setSize(cell instanceof LabelCell ? ((LabelCell) cell).getSpanning() : 1, 1);
		}

		@Override
		public LNTableCellType getCellType(int row, int column) {
			return cellAt(row, column).getCellType();
		}

		@Override
		public String getCellComment(int row, int column, boolean withLabels) {
			return cellAt(row, column).getCellComment();
		}

		@NotNull
		@Override
		public Data getToolTip(int row, int column, boolean onLabelView) {
			Data<?> toolTip = cellAt(row, column).getToolTip();
			// The table is never given null; a missing tooltip becomes Text.NIL.
			return toolTip == null ? Text.NIL : toolTip;
		}

		@Override
		public LNCellFormat getCellFormat(int row, int column, boolean headerRow) {
			return cellAt(row, column).getEffectiveFormat();
		}

		@Override
		public LNCellFormat getRowCellFormat(int row) {
			return sheet.getRow(row).getFormat();
		}

		@Override
		public LNCellFormat getColumnCellFormat(int column, boolean isLabel) {
			if (column < 0) {
				return sheet.getRowLabels(column + sheet.getRowLabelsCount()).getFormat();
			}
			// For the label view of a data column, uses the top label row's format when there are
			// label rows. Otherwise it uses the column's own format.
			return isLabel && sheet.getColumnLabelsCount() > 0 ? sheet.getColumnLabels(0).getFormat() : sheet.getColumn(column).getFormat();
		}

		@Override
		public int getColumnWidth(int column, UIScaleContext scaleContext) {
			ColumnWidthController controller = sheet.getColumnWidthController();
			int width;
			if (column < 0) {
				int index = column + sheet.getRowLabelsCount();
				// A controller, when set, takes precedence; the label column's stored width is
				// used only when there is none.
				width = controller != null ? controller.getRowLabelWidth(index) : sheet.getRowLabels(index).getColumnWidth();
			} else {
				width = controller != null ? controller.getColumnWidth(column) : sheet.getColumn(column).getColumnWidth();
			}
			// A width of 0 or less means none is set. Example: a stored width of 0 becomes
			// DEFAULT_COLUMN_WIDTH, and only then is it scaled.
			if (width <= 0) {
				width = DEFAULT_COLUMN_WIDTH;
			}
			// Without a scale context, the width is returned in unscaled pixels.
			return scaleContext == null ? width : scaleContext.scaleValue(width);
		}

		@Override
		public int getRowHeight(int row, UIScaleContext scaleContext) {
			if (row < 0) {
				// Label rows have no Row, so their height comes from the base model.
				return super.getRowHeight(row, scaleContext);
			}
			// Row falls back to the default height while its own height is 0.
			int height = sheet.getRow(row).getRowHeight();
			return scaleContext == null ? height : scaleContext.scaleValue(height);
		}

		@Override
		public void setRowHeight(int row, int height) {
			// Label row heights are not stored, but the reset below fires either way.
			if (row >= 0) {
				sheet.getRow(row).setRowHeight(height);
			}
			reset(LNTableModelEvent.DATA_CHANGED);
		}

		@Override
		public void setColumnWidth(int column, int width) {
			ColumnWidthController controller = sheet.getColumnWidthController();
			if (column < 0) {
				int index = column + sheet.getRowLabelsCount();
				// The controller gets the first try. When there is none, or it returns false, the
				// width is stored on the label column.
				if (controller == null || !controller.setRowLabelWidth(index, width)) {
					sheet.getRowLabels(index).setColumnWidth(width);
				}
			} else if (controller == null || !controller.setColumnWidth(column, width)) {
				sheet.getColumn(column).setColumnWidth(width);
			}
			// Fires on this model only, not through the sheet's listeners.
			fireTableColumnWidthChanged();
		}

		@Override
		public void setColumnWidth(ColumnWidthContainer[] containers) {
			for (ColumnWidthContainer container : containers) {
				// Each container goes through the single setter above, so each one fires its own
				// width event.
				setColumnWidth(container.getColumn(), container.getWidth());
			}
		}

		@Override
		public double getColumnAdjustingWeight(int column) {
			ColumnWidthController controller = sheet.getColumnWidthController();
			if (column < 0) {
				int index = column + sheet.getRowLabelsCount();
				// A controller, when set, takes precedence here too, for label columns and data
				// columns alike.
				return controller != null ? controller.getRowLabelAdjustingWeight(index) : sheet.getRowLabels(index).getColumnAdjustingWeight();
			}
			return controller != null ? controller.getColumnAdjustingWeight(column) : sheet.getColumn(column).getColumnAdjustingWeight();
		}

		@Override
		public void setColumnAdjustingWidth(int column, double weight) {
			ColumnWidthController controller = sheet.getColumnWidthController();
			if (column < 0) {
				// For label columns the controller is not asked, and the weight is kept on the
				// label column.
				sheet.getRowLabels(column + sheet.getRowLabelsCount()).setColumnAdjustingWeight(weight);
			} else if (controller == null || !controller.setColumnAdjustingWeight(column, weight)) {
				sheet.getColumn(column).setColumnAdjustingWeight(weight);
			}
			fireTableColumnWidthChanged();
		}

		// -------------------------------------------------------------- control

		@Override
		public UserActionList getUserActionList(LNTableContext context) {
			LNTableCell position = context.getInteractedCell();
			// Returns an empty list, never null, when there is no cell or the cell lies in a label
			// column.
			if (position == null || position.getColumn() < 0) {
				return new UserActionList();
			}
			Cell cell = sheet.getCell(position);
			CellController controller = cell.getController();
			UserActionList actions = controller == null ? null : controller.getUserActionList(cell, context);
			// A missing controller, or a null result from it, also gives an empty list.
			return actions == null ? new UserActionList() : actions;
		}

		@Override
		public boolean isSingleClickInteractable(int row, int column) {
			Cell cell = sheet.getCell(row, column);
			CellController controller = cell.getController();
			// True only with a controller that enables pre-selection clicks for this cell.
			return controller != null && controller.isPreSelectionClickEnabled(cell);
		}

		@Override
		public void userInteracted(LNTableUserInteractionEvent event) {
			LNTableCell position = event.getTableContext().getInteractedCell();
			if (position == null) {
				return;
			}
			Cell cell = sheet.getCell(position);
			CellController controller = cell.getController();
			// Without a controller, the event is left unconsumed.
			if (controller == null) {
				return;
			}
			boolean handled;
			switch (event.getType()) {
				case LNTableUserInteractionEvent.SINGLE_CLICK_INTERACTION:
					handled = controller.preSelectionClicked(cell);
					break;
				case LNTableUserInteractionEvent.DOUBLE_CLICK:
					// A double click goes to the pre-selection or the post-selection handler,
					// depending on whether pre-selection clicks are enabled for the cell.
					handled = controller.isPreSelectionClickEnabled(cell) ? controller.preSelectionDoubleClicked(cell)
							: controller.postSelectionDoubleClicked(cell);
					break;
				default:
					// Other interactions reach postSelectionClicked only when pre-selection clicks
					// are off. A cell with pre-selection clicks takes clicks only through
					// SINGLE_CLICK_INTERACTION.
					handled = !controller.isPreSelectionClickEnabled(cell) && controller.postSelectionClicked(cell);
					break;
			}
			if (handled) {
				// The event is consumed only when the controller reports that it handled it.
				event.consume();
			}
		}
	}
}
