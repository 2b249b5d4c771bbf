/*
 * Builds the travel allowance part of a time report sheet: five extra columns for 8 to 24 hour
 * trips, 24 hour trips, and breakfast, lunch and dinner deductions. Each added column gets a
 * matching column in the sum sheet. Each day row and each assignment row gets cell formulas that
 * read and write fields of DefaultTravelTimeHandlerContainer through getter and setter pairs. The
 * travel columns are edited with a travel country field and the meal columns with a check box.
 * Entering a value through these cells clears the same kind of entry on every other assignment of
 * the row.
 */
package com.calnolio.adam.client.sections.project;

import com.calnolio.adam.shared.develop.SimpleCategories;
import com.calnolio.adam.shared.timereport.DefaultTravelTimeHandlerContainer;
import com.calnolio.adam.shared.timereport.TimeReportProjectAssignmentContainer;
import com.calnolio.adam.shared.timereport.TimeReportRowContainer;
import com.calnolio.adam.shared.timereport.TravelTimeHandlerContainer;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.sheet.CellFormula;
import com.calnolio.lisa.widgets.sheet.Column;
import com.calnolio.lisa.widgets.sheet.ColumnLabels;
import com.calnolio.lisa.widgets.sheet.Row;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;
import com.calnolio.summa.client.widgets.SimpleCategorySelectionField;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Default time report detail panel.
 */
public class DefaultTimeReportDPSection extends AbstractTimeReportDPSection {

    /**
     * Cell editor for both travel columns, shared through the format that
     * initDefaultPauschColumnCellFormats builds.
     */
    private SimpleCategorySelectionField travelCountryField;

    @Override
    public void initDPSection() {
        // The field is created before the superclass initialization runs, so any pausch formats
        // built during that step already find their editor.
        travelCountryField = SimpleCategorySelectionField.createForDialog(SimpleCategories.TRAVEL_COUNTRIES, context, false);
        // Null is allowed so a travel cell can be emptied; a null view only resets the edited
        // assignment's property and clears no other assignment.
        travelCountryField.setNullAllowed(true);
        super.initDPSection();
    }

    @Override
    public void activate() {
        super.activate();
    }

    @Override
    public void deactivate() {
        super.deactivate();
    }

    @Override
    protected void updateSheetWithPauschColumn(ColumnLabels firstLabels, ColumnLabels secondLabels) {
        // The column order here must match the cell order written by both row methods: 8-24h, 24h,
        // breakfast, lunch, dinner. Each added column also gets a sum column, so the sheet and the
        // sum sheet grow together.
        Column columnTravel8To24 = addTypedColumn(
                "8_24Column_CellType",
                UIText.DE("8 - 24h"),
                travel8To24SumFormula(),
                firstLabels);

        // The second label row puts one header over both travel columns, set on the first of them
        // and spanning two cells.
        secondLabels.getLabelCell(columnTravel8To24.getColumnIndex()).setValue(UIText.DE("Dienstreise"));
        secondLabels.getLabelCell(columnTravel8To24.getColumnIndex()).setSpanning(2);

        addTypedColumn(
                "24Column_CellType",
                UIText.DE("24h"),
                travel24SumFormula(),
                firstLabels);

        Column columnBreakfast = addTypedColumn(
                "breakfastColumn_CellType",
                UIText.DE("Frühstück"),
                breakfastSumFormula(),
                firstLabels);

        // One header likewise spans the three meal columns, starting at the breakfast column.
        secondLabels.getLabelCell(columnBreakfast.getColumnIndex()).setValue(UIText.DE("Kürzung"));
        secondLabels.getLabelCell(columnBreakfast.getColumnIndex()).setSpanning(3);

        // Lunch and dinner reuse the breakfast cell type id, so all three meal columns share one
        // cell type.
        addTypedColumn(
                "breakfastColumn_CellType",
                UIText.DE("Mittagessen"),
                lunchSumFormula(),
                firstLabels);

        addTypedColumn(
                "breakfastColumn_CellType",
                UIText.DE("Abendessen"),
                dinnerSumFormula(),
                firstLabels);
    }

    @Override
    protected int updateRowWithPauschColumn(Row newRow, TimeReportRowContainer rowContainer, int recurrLoopIndex,
            int firstColumnIndex, DayRowFormats dayWeekendFormats) {
        // Writes five cells starting at firstColumnIndex and returns the index after the last one:
        // firstColumnIndex 8 writes cells 8 to 12 and returns 13. The last argument picks
        // pauschFormats entry 0, the country editor, for the travel cells and entry 1, the check
        // box, for the meal cells.
        int rowCellIndex = firstColumnIndex;
        setRowCell(newRow, rowCellIndex++, travel8To24Formula(rowContainer, recurrLoopIndex), dayWeekendFormats, 0);
        setRowCell(newRow, rowCellIndex++, travel24Formula(rowContainer, recurrLoopIndex), dayWeekendFormats, 0);
        setRowCell(newRow, rowCellIndex++, breakfastFormula(rowContainer, recurrLoopIndex), dayWeekendFormats, 1);
        setRowCell(newRow, rowCellIndex++, lunchFormula(rowContainer, recurrLoopIndex), dayWeekendFormats, 1);
        setRowCell(newRow, rowCellIndex++, dinnerFormula(rowContainer, recurrLoopIndex), dayWeekendFormats, 1);
        return rowCellIndex;
    }

    @Override
    protected int updateRowWithPauschColumnForAssignments(Row newAssignmentRow, TimeReportRowContainer rowContainer,
            int recurrLoopIndex, int rowCellIndex, AssignmentRowFormats assignmentFormats) {
        // Writes the same five formulas with the same format indices and in the same order as the
        // day row, but with assignment formats. The returned index points past the last cell
        // written.
        setAssignmentCell(
                newAssignmentRow,
                travel8To24Formula(rowContainer, recurrLoopIndex),
                rowContainer,
                recurrLoopIndex,
                rowCellIndex++,
                assignmentFormats,
                0);
        setAssignmentCell(
                newAssignmentRow,
                travel24Formula(rowContainer, recurrLoopIndex),
                rowContainer,
                recurrLoopIndex,
                rowCellIndex++,
                assignmentFormats,
                0);
        setAssignmentCell(
                newAssignmentRow,
                breakfastFormula(rowContainer, recurrLoopIndex),
                rowContainer,
                recurrLoopIndex,
                rowCellIndex++,
                assignmentFormats,
                1);
        setAssignmentCell(
                newAssignmentRow,
                lunchFormula(rowContainer, recurrLoopIndex),
                rowContainer,
                recurrLoopIndex,
                rowCellIndex++,
                assignmentFormats,
                1);
        setAssignmentCell(
                newAssignmentRow,
                dinnerFormula(rowContainer, recurrLoopIndex),
                rowContainer,
                recurrLoopIndex,
                rowCellIndex++,
                assignmentFormats,
                1);
        return rowCellIndex;
    }

    @Override
    protected int[] getWidths() {
        return new int[] { 180, 50, 50, 50, 50, 70, 100, 100, 50, 50, 50, 50, 50, 200 };
    }

    @Override
    protected TravelTimeHandlerContainer getNewTravelTimeHandlerContainer() {
        // Every formula in this class casts the travel handler container to
        // DefaultTravelTimeHandlerContainer, so assignments must carry the type created here.
        return new DefaultTravelTimeHandlerContainer();
    }

    @Override
    protected void initDefaultPauschColumnCellFormats(List<LNCellFormat> pauschFormats) {
        // Entry 0 is the left-aligned travel country format. The row methods address entries by
        // index, so the order of the adds matters.
        LNCellFormat format0 = LNCellFormatFactory.FORMAT_TRAVERSABLE_LEFT.cloneFormat();
        format0.setCellEditor(travelCountryField);
        pauschFormats.add(format0);

        // Entry 1 is a centered check box, which uses its own renderer to draw the stored Boolean
        // of a meal cell.
        LNCellFormat format1 = LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER.cloneFormat();
        LNCheckBox mealCheckBox = new LNCheckBox();
        format1.setCellEditor(mealCheckBox);
        format1.setCellRenderer(mealCheckBox.getCellRenderer());
        pauschFormats.add(format1);
    }

    /**
     * Adds a column to the sheet and a matching sum column to the sum sheet.
     * 
     * @param cellTypeId the cell type of the new column
     * @param title the label of the new column
     * @param sumFormula the formula of the sum column
     * @param group the labels that receive the title
     * @return the created column
     */
    private Column addTypedColumn(String cellTypeId, @NotNull Data title, CellFormula sumFormula, ColumnLabels group) {
        // Adding the sum sheet column in the same call keeps equal column indices in both sheets;
        // setRowCell relies on this when it formats sum sheet row 0 at the same index.
        Column column = sheet.addColumn();
        column.setCellType(new LNTableCellType(cellTypeId));
        group.getLabelCell(column.getColumnIndex()).setValue(title);
        sumSheet.addColumn().setFormula(sumFormula);
        return column;
    }

    private void setRowCell(Row newRow, int i, CellFormula formula, DayRowFormats dayWeekendFormats, int formatIndex) {
        newRow.getCell(i).setFormula(formula);
        newRow.getCell(i).setFormat(dayWeekendFormats.pauschFormats.get(formatIndex));
        // Sum sheet row 0 gets the daily sum format at the same index as the day row cell.
        sumSheet.getRow(0).getCell(i).setFormat(dayWeekendFormats.dailySumFormat);
    }

    private CellFormula travel24SumFormula() {
        // A travel column counts an assignment when it holds any view, whatever country that view
        // names.
        return createSumFormula(container -> container.getTravel24View() != null);
    }

    private CellFormula travel8To24SumFormula() {
        return createSumFormula(container -> container.getTravel8To24View() != null);
    }

    private CellFormula breakfastSumFormula() {
        // The meal sums test the stored flags directly.
        return createSumFormula(DefaultTravelTimeHandlerContainer::hadBreakfast);
    }

    private CellFormula lunchSumFormula() {
        return createSumFormula(DefaultTravelTimeHandlerContainer::hadLunch);
    }

    private CellFormula dinnerSumFormula() {
        return createSumFormula(DefaultTravelTimeHandlerContainer::hadDinner);
    }

    private CellFormula createSumFormula(Predicate<DefaultTravelTimeHandlerContainer> test) {
        return new AbstractSumCellFormula() {
            @Override
            protected int getCellValue(TimeReportProjectAssignmentContainer container) {
                // This cast relies on getNewTravelTimeHandlerContainer having created the handler;
                // any other handler type fails here with a ClassCastException.
                DefaultTravelTimeHandlerContainer travelTimeHandlerContainer =
                        (DefaultTravelTimeHandlerContainer) container.getTravelTimeHandlerContainer();
                // Each assignment adds 1 when the test passes and 0 otherwise; for example, two
                // assignments with a 24h view and one without give 1, 1 and 0.
                return test.test(travelTimeHandlerContainer) ? 1 : 0;
            }
        };
    }

    private CellFormula travel8To24Formula(TimeReportRowContainer rowContainer, int recurringLoopIndex) {
        return createViewFormula(
                rowContainer,
                recurringLoopIndex,
                DefaultTravelTimeHandlerContainer::setTravel8To24View,
                DefaultTravelTimeHandlerContainer::getTravel8To24View);
    }

    private CellFormula travel24Formula(TimeReportRowContainer rowContainer, int recurringLoopIndex) {
        return createViewFormula(
                rowContainer,
                recurringLoopIndex,
                DefaultTravelTimeHandlerContainer::setTravel24View,
                DefaultTravelTimeHandlerContainer::getTravel24View);
    }

    /**
     * The setter and getter pick which travel property a cell edits, so one body serves both
     * travel columns.
     */
    private CellFormula createViewFormula(
            TimeReportRowContainer rowContainer,
            int recurringLoopIndex,
            BiConsumer<DefaultTravelTimeHandlerContainer, IdentifiableView> propertySetter,
            Function<DefaultTravelTimeHandlerContainer, IdentifiableView> valueGetter) {
        return new AbstractValueCellFormula(rowContainer, recurringLoopIndex) {
            @Override
            protected void updateContainer(TimeReportProjectAssignmentContainer container, Object value) {
                DefaultTravelTimeHandlerContainer travelTimeHandlerContainer =
                        (DefaultTravelTimeHandlerContainer) container.getTravelTimeHandlerContainer();
                IdentifiableView view = (IdentifiableView) value;
                // The flag is true exactly when a country was entered; emptying a cell skips the
                // clearing.
                boolean clear = view != null;
                if (clear) {
                    // delete other views
                    clearTravelViews();
                }
                // Example: assignment A holds a 24h view and the user enters a country in the
                // 8-24h cell of assignment B. clearTravelViews empties both travel views on A and
                // on B, and then B gets the new 8-24h view. Entering null only sets B's property
                // to null.
                propertySetter.accept(travelTimeHandlerContainer, view);
            }

            @Override
            protected Object getProjectValue(TimeReportProjectAssignmentContainer container) {
                return valueGetter.apply((DefaultTravelTimeHandlerContainer) container.getTravelTimeHandlerContainer());
            }

            @Override
            protected Object getDayRelatedValue() {
                // The day row shows the first non-null view of this column, taken in assignment
                // order, or null when no assignment has one.
                for (int i = 0; i < container.getProjectAssignmentSize(); i++) {
                    DefaultTravelTimeHandlerContainer travelTimeHandlerContainer =
                            (DefaultTravelTimeHandlerContainer) container.getProjectAssignment(i).getTravelTimeHandlerContainer();
                    IdentifiableView defaultView = valueGetter.apply(travelTimeHandlerContainer);
                    if (defaultView != null) {
                        return defaultView;
                    }
                }
                return null;
            }

            private void clearTravelViews() {
                // Both travel properties are cleared on every assignment, so entering a country
                // leaves one travel view for the whole row across both columns.
                for (int i = 0; i < container.getProjectAssignmentSize(); i++) {
                    DefaultTravelTimeHandlerContainer travelTimeHandlerContainer =
                            (DefaultTravelTimeHandlerContainer) container.getProjectAssignment(i).getTravelTimeHandlerContainer();
                    travelTimeHandlerContainer.setTravel8To24View(null);
                    travelTimeHandlerContainer.setTravel24View(null);
                }
            }
        };
    }

    private CellFormula breakfastFormula(TimeReportRowContainer rowContainer, int recurringLoopIndex) {
        return createBooleanFormula(
                rowContainer,
                recurringLoopIndex,
                DefaultTravelTimeHandlerContainer::setHadBreakfast,
                DefaultTravelTimeHandlerContainer::hadBreakfast);
    }

    private CellFormula lunchFormula(TimeReportRowContainer rowContainer, int recurringLoopIndex) {
        return createBooleanFormula(
                rowContainer,
                recurringLoopIndex,
                DefaultTravelTimeHandlerContainer::setHadLunch,
                DefaultTravelTimeHandlerContainer::hadLunch);
    }

    private CellFormula dinnerFormula(TimeReportRowContainer rowContainer, int recurringLoopIndex) {
        return createBooleanFormula(
                rowContainer,
                recurringLoopIndex,
                DefaultTravelTimeHandlerContainer::setHadDinner,
                DefaultTravelTimeHandlerContainer::hadDinner);
    }

    /**
     * Same read and write pattern as createViewFormula, but for one meal flag, shown as a check
     * box.
     */
    private CellFormula createBooleanFormula(
            TimeReportRowContainer rowContainer,
            int recurringLoopIndex,
            BiConsumer<DefaultTravelTimeHandlerContainer, Boolean> propertySetter,
            Function<DefaultTravelTimeHandlerContainer, Boolean> valueGetter) {
        return new AbstractValueCellFormula(rowContainer, recurringLoopIndex) {
            @Override
            protected void updateContainer(TimeReportProjectAssignmentContainer container, Object value) {
                // A null value counts as unchecked.
                boolean enabled = value != null && (Boolean) value;
                if (enabled) {
                    // Checking a box first resets this meal's flag on all assignments and leaves
                    // the other meals alone, so each meal ends up marked on one assignment at
                    // most. Example: breakfast is set on A and the user checks it on B, so A
                    // becomes false and then B becomes true. Unchecking B sets only B to false.
                    resetFlags(propertySetter);
                }
                propertySetter.accept(
                        (DefaultTravelTimeHandlerContainer) container.getTravelTimeHandlerContainer(),
                        enabled);
            }

            @Override
            protected Object getProjectValue(TimeReportProjectAssignmentContainer container) {
                return valueGetter.apply((DefaultTravelTimeHandlerContainer) container.getTravelTimeHandlerContainer());
            }

            @Override
            protected Object getDayRelatedValue() {
                // The day row shows checked when any assignment has this flag set.
                for (int i = 0; i < container.getProjectAssignmentSize(); i++) {
                    DefaultTravelTimeHandlerContainer travelTimeHandlerContainer =
                            (DefaultTravelTimeHandlerContainer) container.getProjectAssignment(i).getTravelTimeHandlerContainer();
                    Boolean value = valueGetter.apply(travelTimeHandlerContainer);
                    if (value) {
                        return true;
                    }
                }
                return false;
            }

            // This parameter shadows the outer propertySetter, but the only call passes that same
            // setter.
            private void resetFlags(BiConsumer<DefaultTravelTimeHandlerContainer, Boolean> propertySetter) {
                for (int i = 0; i < container.getProjectAssignmentSize(); i++) {
                    propertySetter.accept(
                            (DefaultTravelTimeHandlerContainer) container.getProjectAssignment(i).getTravelTimeHandlerContainer(),
                            false);
                }
            }
        };
    }

    private void setAssignmentCell(
            Row assignmentRow,
            CellFormula formula,
            TimeReportRowContainer rowContainer,
            int recurringLoopIndex,
            int assignmentRowCellIndex,
            AssignmentRowFormats assignmentFormats,
            int formatIndex) {
        // Unlike setRowCell, this method leaves the sum sheet untouched.
        assignmentRow.getCell(assignmentRowCellIndex).setFormula(formula);
        assignmentRow.getCell(assignmentRowCellIndex).setFormat(assignmentFormats.pauschFormats.get(formatIndex));
    }
}
