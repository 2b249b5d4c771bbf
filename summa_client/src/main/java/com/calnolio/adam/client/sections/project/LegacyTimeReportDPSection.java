/*
 * Adds three travel time columns, 8–14h, 14–24h and 24h, to the time report sheet of
 * AbstractTimeReportDPSection, edited as check boxes. updateSheetWithPauschColumn creates the
 * columns together with matching sum columns; the row update methods then fill the same three
 * columns, in the same order, with formulas for the day row and for each project assignment. Every
 * value formula comes from createTravelFormula using a setter and getter pair of
 * LegacyTravelTimeHandlerContainer; setting one flag to true first clears all three flags on every
 * assignment of the day. The sum formulas count, per assignment, whether a flag is set.
 */
package com.calnolio.adam.client.sections.project;

import com.calnolio.adam.shared.timereport.LegacyTravelTimeHandlerContainer;
import com.calnolio.adam.shared.timereport.TimeReportProjectAssignmentContainer;
import com.calnolio.adam.shared.timereport.TimeReportRowContainer;
import com.calnolio.adam.shared.timereport.TravelTimeHandlerContainer;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.lisa.widgets.sheet.CellFormula;
import com.calnolio.lisa.widgets.sheet.Column;
import com.calnolio.lisa.widgets.sheet.ColumnLabels;
import com.calnolio.lisa.widgets.sheet.Row;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.table.LNCellFormatFactory;
import com.calnolio.lisa.widgets.table.LNTableCellType;

import java.util.List;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * Time report detail panel which uses the so called legacy columns for travel times.
 */
public class LegacyTimeReportDPSection extends AbstractTimeReportDPSection {

    /**
     * Columns are created in the order 8–14h, 14–24h, 24h; the row methods write their formulas in
     * that same order, so reordering one side mislabels the values.
     */
    @Override
    protected void updateSheetWithPauschColumn(ColumnLabels columnLabels, ColumnLabels summaryColumnLabels) {
        // travel hrs columns
        Column firstColumn = addTravelTimeColumn("8_14hTravelTimeCellType", UIText.DE("8 - 14h"), travel8To14SumFormula(), columnLabels);
        // Puts the group caption on the summary label above the first travel column.
        summaryColumnLabels.getLabelCell(firstColumn.getColumnIndex()).setValue(UIText.DE("Dienstreise"));
        // Spans exactly the three travel columns added by this method; adding or removing a column
        // here requires changing this count.
        summaryColumnLabels.getLabelCell(firstColumn.getColumnIndex()).setSpanning(3);

        addTravelTimeColumn("14_24hTravelTimeCellType", UIText.DE("14 - 24h"), travel14To24SumFormula(), columnLabels);
        addTravelTimeColumn("24hTravelTimeCellType", UIText.DE("24h"), travel24SumFormula(), columnLabels);
    }


    @Override
    protected int updateRowWithPauschColumn(Row dailyRow, TimeReportRowContainer container,
                                            int index, int col, DayRowFormats formats) {
        // Post-increment writes to col, col+1 and col+2 and returns col+3; for example col 5 fills
        // cells 5, 6 and 7 and the caller continues at 8.
        setPauschCellFormula(dailyRow, col++, travel8To14Formula(container, index), formats);
        setPauschCellFormula(dailyRow, col++, travel14To24Formula(container, index), formats);
        setPauschCellFormula(dailyRow, col++, travel24Formula(container, index), formats);
        return col;
    }


    @Override
    protected int updateRowWithPauschColumnForAssignments(Row row, TimeReportRowContainer container,
                                                          int assignmentIndex, int col, AssignmentRowFormats formats) {
        // Same three columns for an assignment row; unlike the day row, no sum row format is set
        // here.
        setAssignmentCellFormula(row, travel8To14Formula(container, assignmentIndex),
          container, assignmentIndex, col++, formats);
        setAssignmentCellFormula(row, travel14To24Formula(container, assignmentIndex),
          container, assignmentIndex, col++, formats);
        setAssignmentCellFormula(row, travel24Formula(container, assignmentIndex),
          container, assignmentIndex, col++, formats);
        return col;
    }


    @Override
    protected int[] getWidths() {
        return new int[] { 180, 50, 50, 50, 50, 70, 50, 50, 50, 50, 50, 200 };
    }


    @Override
    protected TravelTimeHandlerContainer getNewTravelTimeHandlerContainer() {
        // Every formula in this class casts the travel time handler to
        // LegacyTravelTimeHandlerContainer, so the container created here must have that type or
        // those casts fail.
        return new LegacyTravelTimeHandlerContainer();
    }

    @Override
    protected void initDefaultPauschColumnCellFormats(List<LNCellFormat> pauschFormats) {
        // Clones the shared factory format before attaching a check box editor and renderer, so
        // the factory constant itself is left as it was.
        LNCellFormat editableFormat = LNCellFormatFactory.FORMAT_TRAVERSABLE_CENTER.cloneFormat();
        LNCheckBox cb = new LNCheckBox();
        editableFormat.setCellEditor(cb);
        editableFormat.setCellRenderer(cb.getCellRenderer());
        // Adds exactly one format; the cell setters below always take the first pausch format.
        pauschFormats.add(editableFormat);
    }


    private Column addTravelTimeColumn(String cellTypeName,
                                       @NotNull Data columnLabel,
                                       CellFormula labelCellFormula,
                                       ColumnLabels columnLabels) {
        // Adds a column to the main sheet and, below, one to sumSheet, keeping the column indexes
        // of both sheets aligned.
        Column column = sheet.addColumn();
        column.setCellType(new LNTableCellType(cellTypeName));
        columnLabels.getLabelCell(column.getColumnIndex()).setValue(columnLabel);

        // The sum column carries the formula that totals this travel flag.
        sumSheet.addColumn().setFormula(labelCellFormula);
        return column;
    }

    
    /**
     * Relies on the aligned columns: the same index is used in the day row and in row 0 of
     * sumSheet.
     */
    private void setPauschCellFormula(Row row, int col, CellFormula formular, DayRowFormats formats) {
        row.getCell(col).setFormula(formular);
        row.getCell(col).setFormat(formats.pauschFormats.get(0));
        sumSheet.getRow(0).getCell(col).setFormat(formats.dailySumFormat);
    }

    private void setAssignmentCellFormula(Row dailyRow, CellFormula formular, TimeReportRowContainer container,
                                          int index, int col, AssignmentRowFormats formats) {
        // Gets the same check box format as the day row cells.
        dailyRow.getCell(col).setFormula(formular);
        dailyRow.getCell(col).setFormat(formats.pauschFormats.get(0));
    }


    /**
     * Each of these three wrappers binds one flag's setter and getter to the shared formula.
     */
    private CellFormula travel8To14Formula(TimeReportRowContainer container, int projectAssignmentIndex) {
        return createTravelFormula(container, projectAssignmentIndex,
                                   LegacyTravelTimeHandlerContainer::setTravel_8_to_14_hours,
                                   LegacyTravelTimeHandlerContainer::isTravel_8_to_14_hours);
    }

    private CellFormula travel14To24Formula(TimeReportRowContainer container, int projectAssignmentIndex) {
        return createTravelFormula(container, projectAssignmentIndex,
                                   LegacyTravelTimeHandlerContainer::setTravel_14_to_24_hours,
                                   LegacyTravelTimeHandlerContainer::isTravel_14_to_24_hours);
    }

    private CellFormula travel24Formula(TimeReportRowContainer container, int projectAssignmentIndex) {
        return createTravelFormula(container, projectAssignmentIndex,
                                   LegacyTravelTimeHandlerContainer::setTravel_24_hours,
                                   LegacyTravelTimeHandlerContainer::isTravel_24_hours);
    }

    /**
     * Creates a formula for a single day related travel time value (like "travel of 8 to 14 hour").
     * The resulting value is shown on project assigment data sources and on the daily source.
     * <p>
     *     When the value is set to true, all travel time flags of every project assignment of the
     *     daily row are cleared first.
     *
     * @param container the daily row container
     * @param projectAssignmentIndex the relevant row inside this container
     * @param setter setter for the relevant travel time value ("8 - 14h"," 14 - 24h") of the
     *               the LegacyTravelTimeHandlerContainer.
     * @param getter getter for the relevant travel time value ("8 - 14h"," 14 - 24h") of the
     *               the LegacyTravelTimeHandlerContainer.
     * @return the cell formula
     */
    private CellFormula createTravelFormula(TimeReportRowContainer container,
                                            int projectAssignmentIndex,
                                            BiConsumer<LegacyTravelTimeHandlerContainer, Boolean> setter,
                                            Function<LegacyTravelTimeHandlerContainer, Boolean> getter) {

        // Assignment cells read and write their own assignment; the day cell reports whether any
        // assignment of the row has the flag.
        return new AbstractValueCellFormula(container, projectAssignmentIndex) {

            @Override
            protected void updateContainer(TimeReportProjectAssignmentContainer container, Object value) {
                LegacyTravelTimeHandlerContainer tc = (LegacyTravelTimeHandlerContainer)
                                                      container.getTravelTimeHandlerContainer();
                // A null cell value is treated as false.
                boolean travelValue = value == null ? false : (boolean) value;

                // Clears all flags before the setter runs; in the opposite order the newly set
                // flag would be cleared again. Passes the formula's day row, not the assignment
                // parameter that shadows it.
                if (travelValue) {
                    clearOtherTravelFlags(this.container);
                }

                // Setting false only clears this flag and leaves the others unchanged.
                setter.accept(tc, travelValue);
            }

            @Override
            protected Object getProjectValue(TimeReportProjectAssignmentContainer container) {
                LegacyTravelTimeHandlerContainer tc = (LegacyTravelTimeHandlerContainer)
                                                      container.getTravelTimeHandlerContainer();
                return getter.apply(tc);
            }

            @Override
            protected Object getDayRelatedValue() {
                // Returns true on the first assignment whose flag is set; a row with no
                // assignments yields false.
                for (int idx = 0; idx < container.getProjectAssignmentSize(); ++idx) {
                    LegacyTravelTimeHandlerContainer tc = (LegacyTravelTimeHandlerContainer)
                                                          container.getProjectAssignment(idx).getTravelTimeHandlerContainer();
                    if (getter.apply(tc)) {
                        return true;
                    }
                }

                return false;
            }

            private void clearOtherTravelFlags(TimeReportRowContainer container) {
                for (int idx = 0; idx < container.getProjectAssignmentSize(); ++idx) {
                    LegacyTravelTimeHandlerContainer tc = (LegacyTravelTimeHandlerContainer)
                                                          container.getProjectAssignment(idx).getTravelTimeHandlerContainer();
                    // All three flags are cleared on every assignment, so after setting one flag
                    // through these cells the day has at most one flag set.
                    tc.setTravel_8_to_14_hours(false);
                    tc.setTravel_14_to_24_hours(false);
                    tc.setTravel_24_hours(false);
                }
            }
        };
    }

    private CellFormula travel8To14SumFormula() {
        return createSumFormula(LegacyTravelTimeHandlerContainer::isTravel_8_to_14_hours);
    }

    private CellFormula travel14To24SumFormula() {
        return createSumFormula(LegacyTravelTimeHandlerContainer::isTravel_14_to_24_hours);
    }

    private CellFormula travel24SumFormula() {
        return createSumFormula(LegacyTravelTimeHandlerContainer::isTravel_24_hours);
    }

    /**
     * Each assignment contributes 1 when the predicate holds for its travel handler and 0
     * otherwise.
     */
    private CellFormula createSumFormula(Predicate<LegacyTravelTimeHandlerContainer> check) {
        return new AbstractSumCellFormula() {
            @Override
            protected int getCellValue(TimeReportProjectAssignmentContainer container) {
                LegacyTravelTimeHandlerContainer tc = (LegacyTravelTimeHandlerContainer) container.getTravelTimeHandlerContainer();
                return check.test(tc) ? 1 : 0;
            }
        };
    }
}
