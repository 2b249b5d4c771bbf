/*
 * Static helpers turn a table selection into sets of form cells, columns or rows, optionally
 * narrowed by a filter. Client user actions edit form values and row tooltips. The selection
 * helpers walk every range of the selection and collect into hash sets, so overlapping ranges
 * yield each element once and no order is kept. The value actions show a value input dialog and
 * apply its result by replacing one table item, adding an absolute amount or scaling by a
 * percentage. The tooltip action adds, changes or removes a block row's tooltip and notifies the
 * block form only when the row reports a change.
 */
package com.calnolio.summa.client.sections.journal.formbe.useractions;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.util.PercentageNumber;
import com.calnolio.lisa.widgets.table.LNTableCellRange;
import com.calnolio.lisa.widgets.table.LNTableSelection;
import com.calnolio.lisa.widgets.util.ZeroCapableNumber;
import com.calnolio.sarah.client.useraction.ClientUserAction;
import com.calnolio.summa.client.sections.journal.formbe.Cell;
import com.calnolio.summa.client.sections.journal.formbe.Column;
import com.calnolio.summa.client.sections.journal.formbe.Form;
import com.calnolio.summa.client.sections.journal.formbe.Row;
import com.calnolio.summa.client.sections.journal.formbe.blockform.AbstractBlockForm;
import com.calnolio.summa.client.sections.journal.formbe.blockform.FormBlockRow;
import com.calnolio.summa.client.sections.journal.formbe.gui.FormBETableModel;
import com.calnolio.summa.client.sections.journal.formbe.gui.TooltipContext;
import com.calnolio.summa.client.sections.journal.formbe.gui.TooltipDialogCreator;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;

import java.awt.event.ActionEvent;
import java.util.Collection;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_util.StringUtil;
import ln.ui_x.dialog.result.GenericResult;

import org.jetbrains.annotations.NotNull;

public class FormUserActions {

  public static Set getSelectedCells(LNTableSelection selection, Form form) {
    // Same as the filtered variant with no filter, so every cell of a nonnegative row in the
    // selected ranges is returned.
    return getSelectedCells(selection, form, null);
  }
  
  /**
   * Each range runs from its first to its last position inclusive in both directions, so a range
   * over rows 0 to 1 and columns 2 to 3 yields four cells. Cells are looked up through the form's
   * row and column at those indices.
   */
  public static Set<Cell> getSelectedCells(LNTableSelection selection, Form form, CellFilter filter) {
    Set selectedCells = new HashSet();
    for (int i = 0; i < selection.getRangeCount(); i++) {
      LNTableCellRange range = selection.getRangeAt(i);
      for (int row = range.getFirstPosition().getRow(); row <= range.getLastPosition().getRow(); row++) {
        // Negative row indices are skipped, so only cells of rows at index 0 or above are
        // collected.
        if (row < 0) continue;
        for (int col = range.getFirstPosition().getColumn(); col <= range.getLastPosition().getColumn(); col++) {
          Cell cell = form.getRow(row).getCell(form.getColumn(col));
          if (filter == null || filter.addCell(cell)) {
            selectedCells.add(cell);
          }
        }
      }
    }

    return selectedCells;
  }

  /**
   * Only column indices are read. A range covering many rows of one column adds that column once.
   */
  public static Set getSelectedColumns(LNTableSelection selection, Form form, ColumnFilter filter) {
    Set selectedColumns = new HashSet();
    for (int i = 0; i < selection.getRangeCount(); i++) {
      LNTableCellRange range = selection.getRangeAt(i);
      for (int col = range.getFirstPosition().getColumn(); col <= range.getLastPosition().getColumn(); col++) {
        Column column = form.getColumn(col);
        if (filter == null || filter.addColumn(column)) {
          selectedColumns.add(column);
        }
      }
    }

    return selectedColumns;
  }

  /**
   * Only row indices are read, and each row is taken from the block form by its index.
   */
  public static Set getSelectedRows(LNTableSelection selection, AbstractBlockForm form, RowFilter filter) {
    Set selectedRows = new HashSet();
    for (int i = 0; i < selection.getRangeCount(); i++) {
      LNTableCellRange range = selection.getRangeAt(i);
      for (int row = range.getFirstPosition().getRow(); row <= range.getLastPosition().getRow(); row++) {
        Row r = form.getRow(row);
        if (filter == null || filter.addRow(r)) {
          selectedRows.add(r);
        }
      }
    }

    return selectedRows;
  }

  /**
   * Returning true keeps the element; passing a null filter to the helpers keeps all of them.
   */
  public static interface CellFilter {
    public boolean addCell(Cell cell);
  }
  
  public static interface RowFilter {
    public boolean addRow(Row row);
  }

  public static interface ColumnFilter {
    public boolean addColumn(Column column);
  }

    /**
     * Edits a single table item, addressed by row and column index in the given model.
     */
    public static class ShowChangeValueDialogUserAction extends ClientUserAction {

        private int row;
        private int column;
        private FormBETableModel tableModel;

        public ShowChangeValueDialogUserAction(UIContext uiContext, int row, int column, FormBETableModel dataModel) {
          super(uiContext, UIText.DE("Wert ändern"));
          this.row = row;
          this.column = column;
          this.tableModel = dataModel;
        }

        protected void doExecute(ActionEvent ae) {
          // The dialog is prefilled with the item currently at that position.
          GenericResult result = ValueInputDialogCreator.showDialog(getUIContext(),
                  UIText.DE("Wert ändern"),
                  UIText.DE("Bitte geben Sie einen neuen Wert ein:"),
                  UIText.NIL,
                  tableModel.getDataItem(row, column));

          FormattedNumber newValue = (FormattedNumber) result.getResult();
          // A null result leaves the item unchanged.
          if (newValue == null) return;

          tableModel.setDataItem(row, column, newValue);
        }
      }

  /**
   * Adds one entered amount to each numeric value among the given cells.
   */
  public static class ShowAbsoluteValueChangeDialogUserAction extends ClientUserAction {

    private Collection cells;
    private FormValueContext valueContext;

    public ShowAbsoluteValueChangeDialogUserAction(UIContext uiContext, Collection cells, FormValueContext valueContext) {
      super(uiContext, UIText.iif(cells.size()==1).thenDE("Wert absolut ändern").otherwise("%1 Werte absolut ändern").param("%1", cells.size()).build());
      this.cells = cells;
      this.valueContext = valueContext;
    }

    protected void doExecute(ActionEvent ae) {
      GenericResult result = ValueInputDialogCreator.showDialog(getUIContext(),
              UIText.DE("Werte absolut ändern"),
              UIText.DE("Bitte geben Sie die absolute Veränderung ein:"),
              UIText.NIL,
              0);

      FormattedNumber change = (FormattedNumber) result.getResult();
      if (change == null) return;

      // Each cell is read and written through its metadata with the same value context, and values
      // that are not ZeroCapableNumber are left alone. With a change of -20, a value of 150
      // becomes 130.
      for (Iterator it = cells.iterator(); it.hasNext();) {
        Cell cell = (Cell) it.next();
        Object value = cell.getMetaData().getValue(cell, valueContext);
        if (value instanceof ZeroCapableNumber) {
          FormattedNumber fn = (FormattedNumber) value;
          double newAmount = fn.doubleValue() + change.doubleValue();
          cell.getMetaData().setValue(cell, valueContext, fn.createClone(newAmount));
        }
      }
    }
  }

  public static class ShowPercentageValueChangeDialogUserAction extends ClientUserAction {

    private Collection cells;
    private FormValueContext valueContext;

    public ShowPercentageValueChangeDialogUserAction(UIContext uiContext, Collection cells, FormValueContext valueContext) {
      super(uiContext, UIText.iif(cells.size()==1).thenDE("Wert prozentual ändern").otherwise("%1 Werte prozentual ändern").param("%1", cells.size()).build());
      this.cells = cells;
      this.valueContext = valueContext;
    }

    protected void doExecute(ActionEvent ae) {
      GenericResult result = ValueInputDialogCreator.showDialog(getUIContext(),
              UIText.DE("Werte prozentual ändern"),
              UIText.DE("Bitte geben Sie die Veränderung in Prozent ein:"),
              UIText.NIL);

      PercentageNumber change = (PercentageNumber) result.getResult();
      if (change == null) return;

      // The entered percentage's double value c is applied as the factor 1 + c. If c is 0.1, a
      // value of 200 becomes 220; if c is -1, it becomes 0.
      double c = change.doubleValue();
      for (Iterator it = cells.iterator(); it.hasNext();) {
        Cell cell = (Cell) it.next();
        Object value = cell.getMetaData().getValue(cell, valueContext);
        // Cells whose values are not FormattedNumber are skipped.
        if (value instanceof FormattedNumber) {
          FormattedNumber fn = (FormattedNumber) value;
          double newAmount = fn.doubleValue() * (1.0 + c);
          cell.getMetaData().setValue(cell, valueContext, fn.createClone(newAmount));
        }
      }
    }
  }

  /**
   * Menu action on one block row's tooltip for a given tooltip context. The action type decides
   * between clearing the tooltip and editing it in a dialog.
   */
  static public class TooltipUserAction extends ClientUserAction {

    public enum UserActionType { ADD, CHANGE, REMOVE }

    private final TooltipContext tooltipContext;
    private final FormBlockRow blockRow;
    private final AbstractBlockForm blockForm;
    private final UserActionType actionType;

    /**
     * Constructor.
     *
     * @param uiContext The context for this action.
     * @param defaultSuffix The name of the action.
     * @param blockRow The row to which the tooltip applies.
     * @param blockForm The form that owns the row.
     * @param tooltipContext The tooltip context.
     * @param actionType The type of the user action.
     * @param defaultImage The symbol of the action.
     */
    public TooltipUserAction(UIContext uiContext, @NotNull Data defaultSuffix,
                             FormBlockRow blockRow, AbstractBlockForm blockForm,
                             TooltipContext tooltipContext,
                             UserActionType actionType, @NotNull Symbol defaultImage) {
      super(uiContext, defaultSuffix, defaultImage);
      this.tooltipContext = tooltipContext;
      this.blockForm = blockForm;
      this.blockRow = blockRow;
      this.actionType = actionType;
      // ADD ends up enabled whether or not a tooltip exists, while CHANGE and REMOVE are enabled
      // only when the row has a nonempty tooltip for this context.
      setEnabled(actionType == UserActionType.ADD && StringUtil.isEmpty(blockRow.getTooltip(this.tooltipContext)) ||
                 !StringUtil.isEmpty(blockRow.getTooltip(this.tooltipContext)));
    }

    /**
     * Constructor.
     *
     * @param uiContext The context for this action.
     * @param blockRow The row to which the tooltip applies.
     * @param blockForm The form that owns the row.
     * @param tooltipContext The tooltip context.
     * @param actionType The type of the user action.
     */
    public TooltipUserAction(UIContext uiContext,
                             FormBlockRow blockRow, AbstractBlockForm blockForm,
                             TooltipContext tooltipContext, UserActionType actionType) {
      // Uses the tooltip context's content name as the action label.
      super(uiContext, tooltipContext.getContentName());
      this.tooltipContext = tooltipContext;
      this.blockForm = blockForm;
      this.blockRow = blockRow;
      this.actionType = actionType;
      setEnabled(actionType == UserActionType.ADD && StringUtil.isEmpty(blockRow.getTooltip(this.tooltipContext)) ||
                 !StringUtil.isEmpty(blockRow.getTooltip(this.tooltipContext)));
    }

    protected void doExecute(ActionEvent ae) {
      if (actionType == UserActionType.REMOVE) {
        // The form is notified only when setTooltip reports that the row changed.
        if (blockRow.setTooltip(tooltipContext, null)) {
          blockForm.blockDataChanged();
        }
      } else {
        // ADD and CHANGE both open the dialog with the current tooltip, which may be empty.
        GenericResult result = TooltipDialogCreator.showDialog(getUIContext(),
                tooltipContext, blockRow.getTooltip(tooltipContext));
        if (result.wasDialogCanceled()) return;

        String newTooltip = (String) result.getResult();
        // An empty entry is stored as null, so clearing the text removes the tooltip in the same
        // way REMOVE does.
        if (StringUtil.isEmpty(newTooltip)) {
          newTooltip = null;
        }

        if (blockRow.setTooltip(tooltipContext, newTooltip)) {
          blockForm.blockDataChanged();
        }
      }
    }
  }
}
