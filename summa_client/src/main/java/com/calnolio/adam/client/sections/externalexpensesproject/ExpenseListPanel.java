/*
 * Shows a project's expenses as an editable table bound to one property of the section model, with
 * a footer that totals two amount columns and a toolbar action that reveals an expense's external
 * ID. ExpenseListPanel builds an ExpenseListModel from the section model, wraps it in a ListEditor
 * and attaches ShowExternalIdAction, which reads rows back through that same model. A row whose
 * externalId is not NIL is treated as coming from an external source: most columns show it
 * read-only, deleting it needs a permission and a confirmation, and only such rows have an ID to
 * show. New rows are started by typing a month into the master cell of the empty row. Every
 * replacement of the list flags the section model as changed.
 */
package com.calnolio.adam.client.sections.externalexpensesproject;

import com.calnolio.adam.shared.externalexpensesproject.ExpenseContainer;
import com.calnolio.common.ide.widgets.listeditormodel.ColumnBasedPanelListEditorModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.field.StringField;
import com.calnolio.lisa.widgets.field.datafield.DataFieldCellFormatFactory;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.lisa.widgets.listeditor.Column;
import com.calnolio.lisa.widgets.listeditor.ListEditor;
import com.calnolio.lisa.widgets.listeditor.ListEditorSelection;
import com.calnolio.lisa.widgets.listeditor.ListEditorUserAction;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.num.Decimal2;
import ln.base_data.other.Symbol;
import ln.base_data.other.UserDefinedDataType;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
import ln.base_data.text.VarChar;
import ln.base_data.time.point.Date;
import ln.base_data.time.point.Month;
import ln.base_encode.DecodingException;
import ln.ui_x.dialog.DialogBuilder;

import org.jetbrains.annotations.NotNull;

import static ln.base_data.i18n.UIText.DE;

/**
 * Form panel whose only content is the expense list editor.
 */
class ExpenseListPanel extends FormPanel {

    /**
     * Built in the constructor and placed by layoutComponents.
     */
    final ListEditor listEditor;

    ExpenseListPanel(DPSectionModel model, String expensesPropName) {
        super(false);

        final ExpenseListModel listEditorModel = new ExpenseListModel(model, expensesPropName);
        listEditor = new ListEditor(listEditorModel, true);
        // Rows cannot be reordered.
        listEditor.setMoveAvailable(false);
        // The action gets the same editor and model so it can map the focused table row back to an
        // entry of the model's list.
        listEditor.addListEditorUserAction(new ShowExternalIdAction(model.getContext(), listEditor, listEditorModel));

        // Runs after listEditor is assigned, because the layout adds that editor.
        layoutComponents();
    }

    private void layoutComponents() {
        VerticalFormFlowLayout.createDefault(this)
            .addCrunchableAndFillableRow(listEditor, 50);
    }

    /**
     * Column-based list model over ExpenseContainer rows. It adds external-row rules for deletion,
     * inserts rows through the month master column and computes the footer totals.
     */
    private static class ExpenseListModel extends ColumnBasedPanelListEditorModel<ExpenseContainer> {

        /** Redeclared so the actions of this panel (in the same package) may read the expenses. */
        @Override
        protected java.util.List<ExpenseContainer> getList() {
            return super.getList();
        }

        /**
         * A clone of the total-sum format. The constructor makes it traversable, and every footer
         * column returns this one instance.
         */
        private LNCellFormat footerCellFormat = LNCellFormatFactory.FORMAT_CONTENT_TOTAL_SUM_LEFT.cloneFormat();
        /**
         * Used for the owner window of the delete confirmation and for the changed flag set in
         * setList.
         */
        private DPSectionModel sectionModel;

        ExpenseListModel(DPSectionModel model, String expensesPropName) {

            // The order of this list fixes the column indices: 0 month, 1 date, 2 employee, 3
            // value, 4 billable, 5 to 7 the text columns. getFooterValue sums indices 3 and 4, so
            // reordering these columns would put the totals under the wrong columns.
            super(0, model.getContext(), model, expensesPropName,
                  List.of(
                      new MonthColumn(),
                      new DateColumn(model.getContext()),
                      new EmployeeColumn(model.getContext()),
                      new ValueColumn2(model.getContext()),
                      new BillableColumn(model.getContext()),
                      new TextColumn(model.getContext(), DE("Typ"), ExpenseContainer::type, ExpenseContainer::type),
                      new TextColumn(model.getContext(), DE("Kategorie"), ExpenseContainer::category, ExpenseContainer::category),
                      new TextColumn(model.getContext(), DE("Beschreibung"), ExpenseContainer::description, ExpenseContainer::description)
                  ),
                  ExpenseListModel::newMonthRow,
                  ExpenseContainer::new);

            this.sectionModel = model;
            // Turns the footer row on, so getFooterValue and getFooterCellFormat are consulted.
            setHasFooterRow(true);
            footerCellFormat.setTraversable(true);
        }

        @Override
        public boolean isRowRemovable(int row) {
            // A row with a NIL external ID can always be removed. An externally sourced row can be
            // removed only if the current user holds the delete-external-expenses permission.
            return getList().get(row).externalId().isNIL()
                   || com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.DELETE_EXTERNAL_EXPENSES_PERMISSION);
        }


        @Override
        public void removeRows(@NotNull List<Integer> rowIndexes)
        {
            // Asks a single yes/no question for the whole batch, and only when at least one
            // selected row is external. Purely manual selections are removed without a prompt.
            boolean hasExternalRows = false;

            List<ExpenseContainer> externalExpenses = getList();

            for (Integer row : rowIndexes) {
                if (!externalExpenses.get(row).externalId().isNIL()) {
                    hasExternalRows = true;
                    // One external row is enough to require the prompt, so the scan stops at the
                    // first one.
                    break;
                }
            }

            // Answering no removes nothing, not even the manual rows in the selection.
            if (hasExternalRows && !LNOptionPane.showYesNoDialog(
                sectionModel.getContext().getXWindow(),
                DE("Zeile löschen"),
                DE("Die ausgewählten Zeilen beinhalten Spesen aus externen Quellen. Sollen die Zeilen wirklich gelöscht werden?")))
            {
                return;
            }

            super.removeRows(rowIndexes);
        }


        @Override
        public boolean isMasterColumnValueInsertable(Object value) {
            // Gate for creating a row from the master column. Only a String that decodes to a
            // non-NIL Month is accepted, which guards the cast and decode in newMonthRow. Text
            // that fails to decode is rejected rather than thrown.
            if(!(value instanceof String)) {
                return false;
            }

            try {
                return !Month.TYPE.decode((String)value).isNIL();
            } catch (DecodingException ignore) {
                return false;
            }
        }

        @Override
        public LNTableCellType getCellTypeForMasterColumnInEmptyRow() {
            // The master cell of the empty row is a plain string cell, so the user types the month
            // as text.
            return LNTableCellType.STRING_CELL_TYPE;
        }

        @Override
        public Object getFooterValue(int columnIndex) {

            // Each total sums the internal long values of the rows and wraps the sum once with
            // Decimal2.valueOf. Case 3 is the value column and case 4 the billable column, by the
            // order given to the constructor. Every other column falls back to the superclass.
            switch (columnIndex) {
                case 3:
                    return Decimal2.valueOf(getList().stream()
                                                .map(ExpenseContainer::value)
                                                .mapToLong(Decimal2::internalValue)
                                                .sum());
                case 4:
                    return Decimal2.valueOf(getList().stream()
                                                .map(ExpenseContainer::billable)
                                                .mapToLong(Decimal2::internalValue)
                                                .sum());
            }

            return super.getFooterValue(columnIndex);
        }

        @Override
        public LNCellFormat getFooterCellFormat(int columnIndex) {
            // The same format is used for every footer column, whatever the index.
            return footerCellFormat;
        }


        @Override
        protected void setList(List<ExpenseContainer> expenseContainers) {
            super.setList(expenseContainers);

            // Every time the list is replaced, the section is flagged as changed.
            sectionModel.propHasChanged().set(true);
        }

        @NotNull
        private static ExpenseContainer newMonthRow(int row, Object value) {
            // Builds a new row from the month text entered in the empty row; every other field
            // keeps the default of the new container.
            ExpenseContainer container = new ExpenseContainer(VarChar.NIL);

            try {
                container.expenseMonth((Month) Month.TYPE.decode((String)value));
            } catch (ClassCastException | DecodingException e) {
                throw new IllegalStateException("Invalid value for month: " + value + "!");
            }

            return container;
        }
    }

    /**
     * The month is held as a Month but shown and edited as its encoded string, through a
     * StringField editor.
     */
    private static class MonthColumn implements Column<ExpenseContainer> {

        /**
         * Two separate clones of the same base format, so that setting an editor on one leaves the
         * other without an editor.
         */
        static final LNCellFormat readOnlyCellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
        static final LNCellFormat editableCellFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();

        static {
            editableCellFormat.setCellEditor(new StringField());
        }

        @Override
        public Object getValue(@NotNull ExpenseContainer rowObject, int rowIndex) {
            // Shows the encoded form of the month, which is the form updateRowObject decodes
            // again.
            return rowObject.expenseMonth().encode();
        }

        @Override
        public boolean updateRowObject(ExpenseContainer rowObject, Object cellValue, int rowIndex) {
            // Returns true only when a valid month differs from the stored one. Anything that is
            // not a String, text that fails to decode, or an equal month leaves the row unchanged
            // and returns false.
            if (!(cellValue instanceof String)) {
                return false;
            }

            try {
                Month value = Month.TYPE.decode((String) cellValue);

                if (!rowObject.expenseMonth().equals(value)) {
                    rowObject.expenseMonth(value);
                    return true;
                }
            } catch (DecodingException ignore) {
            }

            return false;
        }

        @Override
        public LNCellFormat getCellFormat(ExpenseContainer rowObject) {
            // External rows get the format without an editor, so their month cannot be changed. A
            // null row object gets the editable format.
            if(rowObject != null && !rowObject.externalId().isNIL()) {
                return readOnlyCellFormat;
            } else {
                return editableCellFormat;
            }
        }

        @Override
        @NotNull
        public Data getColumnLabel(int columnIndex) {
            return DE("Monat");
        }

        @Override
        public LNTableCellType getCellType(ExpenseContainer rowObject) {
            return LNTableCellType.STRING_CELL_TYPE;
        }
    }

    /**
     * Date column that is editable only for rows with a NIL external ID.
     */
    private static class DateColumn implements Column<ExpenseContainer> {

        private final LNCellFormat cellFormat;

        /**
         * Shared by every instance; only the editable format depends on the UI context.
         */
        private static final LNCellFormat nonEditableCellFormat =
            DataFieldCellFormatFactory.getNonEditableCellFormat(UserDefinedDataType.valueOf(Date.TYPE));

        private DateColumn(UIContext uiContext) {
            cellFormat = DataFieldCellFormatFactory.getCellFormat(uiContext, Date.TYPE);
        }

        @Override
        public Object getValue(@NotNull ExpenseContainer rowObject, int rowIndex) {
            return rowObject.expenseDate();
        }

        @Override
        public boolean updateRowObject(@NotNull ExpenseContainer rowObject, Object cellValue, int rowIndex) {
            // A cleared cell arrives as null and is stored as Date.NIL, so the date can be
            // emptied.
            if(cellValue == null) {
                cellValue = Date.NIL;
            }

            // Any value that is not a Date, or a date equal to the stored one, is ignored and
            // reported as no change.
            if(cellValue instanceof Date && !rowObject.expenseDate().equals(cellValue)) {
                rowObject.expenseDate((Date)cellValue);
                return true;
            } else {
                return false;
            }
        }

        @Override
        public LNCellFormat getCellFormat(@NotNull ExpenseContainer rowObject) {
            return rowObject.externalId().isNIL() ? cellFormat : nonEditableCellFormat;
        }

        @Override
        @NotNull
        public Data getColumnLabel(int columnIndex) {
            return DE("Datum");
        }

        @Override
        public LNTableCellType getCellType(ExpenseContainer rowObject) {
            return DataFieldCellFormatFactory.getCellType(Date.TYPE);
        }
    }

    /**
     * Employee name column that is editable only for rows with a NIL external ID.
     */
    private static class EmployeeColumn implements Column<ExpenseContainer> {

        private final LNCellFormat cellFormat;

        private static final LNCellFormat nonEditableCellFormat =
            DataFieldCellFormatFactory.getNonEditableCellFormat(UserDefinedDataType.valueOf(Name.TYPE));

        private EmployeeColumn(UIContext uiContext) {
            cellFormat = DataFieldCellFormatFactory.getCellFormat(uiContext, Name.TYPE);
        }

        @Override
        public Object getValue(@NotNull ExpenseContainer rowObject, int rowIndex) {
            return rowObject.employee();
        }

        @Override
        public boolean updateRowObject(ExpenseContainer rowObject, Object cellValue, int rowIndex) {
            // A null cell value becomes Name.NIL and a Name is taken as it is. For any other type
            // the proposal stays null and the update is rejected.
            Name theNameProposal = null;
            if(cellValue == null) {
                theNameProposal = Name.NIL;
            }
            else if(cellValue instanceof Name) {
                theNameProposal = (Name)cellValue;
            }

            if(!rowObject.employee().equals(cellValue) && theNameProposal != null) {
                rowObject.employee(theNameProposal);
                return true;
            }
            return false;
        }

        @Override
        public LNCellFormat getCellFormat(@NotNull ExpenseContainer rowObject) {
            return rowObject.externalId().isNIL() ? cellFormat : nonEditableCellFormat;
        }

        @Override
        @NotNull
        public Data getColumnLabel(int columnIndex) {
            return DE("Mitarbeiter");
        }

        @Override
        public LNTableCellType getCellType(ExpenseContainer rowObject) {
            return DataFieldCellFormatFactory.getCellType(Name.TYPE);
        }
    }

    /**
     * Amount column shown as "total". Its index 3 is summed into the footer.
     */
    private static class ValueColumn2 implements Column<ExpenseContainer> {

        private final LNCellFormat cellFormat;

        private static final LNCellFormat nonEditableCellFormat =
            DataFieldCellFormatFactory.getNonEditableCellFormat(UserDefinedDataType.valueOf(Decimal2.TYPE));

        private ValueColumn2(UIContext uiContext) {
            cellFormat = DataFieldCellFormatFactory.getCellFormat(uiContext, Decimal2.TYPE);
        }

        @Override
        public Object getValue(@NotNull ExpenseContainer rowObject, int rowIndex) {
            return rowObject.value();
        }

        @Override
        public boolean updateRowObject(@NotNull ExpenseContainer rowObject, Object cellValue, int rowIndex) {
            // A cleared cell is stored as Decimal2.NIL. Values that are not Decimal2, or that
            // equal the stored amount, give no change.
            if(cellValue == null) {
                cellValue = Decimal2.NIL;
            }

            if(!rowObject.value().equals(cellValue) && cellValue instanceof Decimal2) {
                rowObject.value((Decimal2)cellValue);
                return true;
            } else {
                return false;
            }
        }

        @Override
        public LNCellFormat getCellFormat(@NotNull ExpenseContainer rowObject) {
            return rowObject.externalId().isNIL() ? cellFormat : nonEditableCellFormat;
        }

        @Override
        @NotNull
        public Data getColumnLabel(int columnIndex) {
            return DE("total");
        }

        @Override
        public LNTableCellType getCellType(ExpenseContainer rowObject) {
            return DataFieldCellFormatFactory.getCellType(Decimal2.TYPE);
        }
    }

    /**
     * Billable amount column, summed in the footer at index 4. Unlike the other data columns it
     * never switches to a non-editable format, so it stays editable on external rows too.
     */
    private static class BillableColumn implements Column<ExpenseContainer> {

        private final LNCellFormat cellFormat;

        private BillableColumn(UIContext uiContext) {
            cellFormat = DataFieldCellFormatFactory.getCellFormat(uiContext, Decimal2.TYPE);
        }

        @Override
        public Object getValue(@NotNull ExpenseContainer rowObject, int rowIndex) {
            return rowObject.billable();
        }

        @Override
        public boolean updateRowObject(@NotNull ExpenseContainer rowObject, Object cellValue, int rowIndex) {
            // A cleared cell is stored as Decimal2.NIL. Values that are not Decimal2, or that
            // equal the stored amount, give no change.
            if(cellValue == null) {
                cellValue = Decimal2.NIL;
            }

            if(!rowObject.billable().equals(cellValue) && cellValue instanceof Decimal2) {
                rowObject.billable((Decimal2)cellValue);
                return true;
            } else {
                return false;
            }
        }

        @Override
        public LNCellFormat getCellFormat(@NotNull ExpenseContainer rowObject) {
            return cellFormat;
        }

        @Override
        @NotNull
        public Data getColumnLabel(int columnIndex) {
            return DE("fakturierbar");
        }

        @Override
        public LNTableCellType getCellType(ExpenseContainer rowObject) {
            return DataFieldCellFormatFactory.getCellType(Decimal2.TYPE);
        }
    }

    /**
     * One class serves the type, category and description columns. Each instance reads and writes
     * its own field through the getter and setter it was built with.
     */
    private static class TextColumn implements Column<ExpenseContainer> {

        @NotNull
        private final LNCellFormat cellFormat;

        /**
         * Shared by all three text columns.
         */
        private static final LNCellFormat nonEditableCellFormat =
            DataFieldCellFormatFactory.getNonEditableCellFormat(UserDefinedDataType.valueOf(Text.TYPE));

        @NotNull
        private final UIText label;

        @NotNull
        private final Function<ExpenseContainer, Text> getter;

        @NotNull
        private final BiConsumer<ExpenseContainer, Text> setter;

        private TextColumn(@NotNull UIContext uiContext,
                           @NotNull UIText label,
                           @NotNull Function<ExpenseContainer,
                               Text> getter,
                           @NotNull BiConsumer<ExpenseContainer, Text> setter) {

            cellFormat = DataFieldCellFormatFactory.getCellFormat(uiContext, Text.TYPE);
            this.label = label;

            this.getter = getter;
            this.setter = setter;
        }

        @Override
        public Object getValue(@NotNull ExpenseContainer rowObject, int rowIndex) {
            return getter.apply(rowObject);
        }

        @Override
        public boolean updateRowObject(ExpenseContainer rowObject, Object cellValue, int rowIndex) {
            Text newValue;

            // Null clears the field to Text.NIL. Any value that is not Text is rejected without
            // touching the row.
            if (cellValue == null) {
                newValue = Text.NIL;
            } else if (cellValue instanceof Text) {
                newValue = (Text)cellValue;
            } else {
                return false;
            }

            // The setter runs only on a real change, so an unchanged value is not reported as an
            // edit.
            if (!getter.apply(rowObject).equals(newValue)) {
                setter.accept(rowObject, newValue);
                return true;
            } else {
                return false;
            }

        }

        @Override
        public LNCellFormat getCellFormat(@NotNull ExpenseContainer rowObject) {
            return rowObject.externalId().isNIL() ? cellFormat : nonEditableCellFormat;
        }

        @Override
        @NotNull
        public Data getColumnLabel(int columnIndex) {
            return label;
        }

        @Override
        public LNTableCellType getCellType(ExpenseContainer rowObject) {
            return DataFieldCellFormatFactory.getCellType(Text.TYPE);
        }
    }

    /**
     * Toolbar action with an eyeglasses icon and no name. It shows the external ID of the focused
     * expense in a read-only dialog and is usable only when that row has a non-NIL ID.
     */
    private static class ShowExternalIdAction extends ListEditorUserAction {

        private final UIContext context;
        private final ListEditor listEditor;
        private final ExpenseListModel expenseListModel;

        private ShowExternalIdAction(UIContext context, ListEditor listEditor, ExpenseListModel expenseListModel) {
            super(listEditor, Name.NIL, Symbol.EYEGLASSES_16, null);

            this.context = context;
            this.listEditor = listEditor;
            this.expenseListModel = expenseListModel;

            setTooltip(DE("Spesen-ID anzeigen"));
        }

        @Override
        protected void execute(ListEditorSelection selection) {
            // Header, footer and the empty insert row are not expenses; the same checks guard
            // isUsable.
            if (selection.isHeaderOrFooterSelected() || !isExpenseSelected(selection)) {
                return;
            }

            VarChar externalId = selectedExpense(selection).externalId();

            // Manual rows have no ID to show, so nothing happens for them.
            if (!externalId.isNIL()) {
                FormPanel formPanel = new FormPanel();

                formPanel.add(0, 0, LNLabel.createCaption(DE("Spesen-ID:")), FormAlignment.LABEL_WEST);
                formPanel.add(1, 0, new StringField(externalId.stringValue()));

                // The panel is made unusable, so the ID can be read but not edited.
                formPanel.setUsable(false);

                // A modal dialog with only the OK button visible, owned by the context's window.
                DialogBuilder.forOKCancel(context)
                             .owner(context.getXWindow())
                             .title(DE("Spesen-ID"))
                             .modal(true)
                             .cancelButtonVisible(false)
                             .content(formPanel)
                             .create().show();
            }
        }

        @Override
        protected boolean isUsable(ListEditorSelection selection) {
            if (selection.isHeaderOrFooterSelected() || !isExpenseSelected(selection)) {
                return false;
            }

            // Greys out the action unless the focused row is an external expense.
            return !selectedExpense(selection).externalId().isNIL();
        }

        @Override
        protected boolean isVisible(boolean selectionHasChanged) {
            // The action is always visible; isUsable decides whether it can be used.
            return true;
        }

        private boolean isExpenseSelected(ListEditorSelection selection) {
            // True when something is selected, the focused row is not the empty insert row, and
            // the model holds at least one expense.
            return selection.isSelected()
                   && listEditor.getEmptyRowIndex() != selection.getFocusedRow()
                   && !expenseListModel.getList().isEmpty();
        }

        // The focused row counts the empty insert row; skip it to get the list index
        private ExpenseContainer selectedExpense(ListEditorSelection selection) {
            int rowIndex = selection.getFocusedRow();

            // For example, if the empty row sits at index 0 and row 3 is focused, the expense is
            // list entry 2. If there is no empty row (-1), or it lies below the focused row, the
            // index is used as it is.
            if (listEditor.getEmptyRowIndex() != -1 && listEditor.getEmptyRowIndex() < rowIndex) {
                rowIndex--;
            }

            return expenseListModel.getList().get(rowIndex);
        }
    }
}
