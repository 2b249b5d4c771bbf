/*
 * Represents one value column of the multidim table, tied to a parent column group, a value config
 * context and a fixed set of column dimension objects. Values come from the context's value
 * operator, using those dimensions and the value context. Labels come from the group or from the
 * value context's headline. Formatting wraps the formatter that the parent group creates for this
 * column. Chart behaviour is exposed through a ChartableSupport that consults the parent group's
 * period flags.
 */
package com.calnolio.summa.client.sections.position.columns;

import com.calnolio.lisa.widgets.util.SparkLine;
import com.calnolio.summa.client.sections.journal.wizard.comment.DimObjectsWrapper;
import com.calnolio.summa.client.sections.position.columns.financialViewConfig.FinancialViewConfigContext;
import com.calnolio.summa.client.sections.position.columns.financialViewConfig.ValueFinancialViewColumnConfigContext;
import com.calnolio.summa.client.sections.position.multidim.MultiDimNode;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.ValueElement;
import com.calnolio.summa.shared.container.financialviewconfig.SparklineConfig;
import com.calnolio.summa.shared.datamodel.DimObject;
import com.calnolio.summa.shared.datamodel.DimObjects;
import com.calnolio.summa.shared.datamodel.PeriodDimObject;

import java.util.Arrays;

import ln.base_data.Translatable;

import org.jetbrains.annotations.NotNull;

public class MasterCompareColumn extends AbstractValueColumn implements DimensionColumn, ValueColumnProvider {

    private final ColumnGroup columnGroup;
    private final ValueFinancialViewColumnConfigContext valueConfigContext;

    private final Formatter formatter;
    /**
     * Dimension objects that identify this column; they are copied on construction and turned into
     * a fresh DimObjects on each getColumnDimensions call.
     */
    private final DimObject[] dimObjects;

    private ChartableSupport chartableSupport = new ChartableSupport() {

        @Override
        public ValueFinancialViewColumnConfigContext getValueFinancialViewColumnConfigContext() {
            return MasterCompareColumn.this.valueConfigContext;
        }

        @Override
        public boolean isChartable(final FinancialViewConfigContext configContext) {
            // A non-period group is always chartable; a period group is chartable only when it is
            // neither the total nor the all-periods group.
            return !(columnGroup instanceof PeriodColumnGroup) || (!((PeriodColumnGroup)columnGroup).isTotal() && !((PeriodColumnGroup)columnGroup).isAllPeriods());
        }

        @Override
        public boolean drawVerticalLineAfterColumn(final FinancialViewConfigContext configContext) {
            // Only period groups that end on the last day of the year request a divider line after
            // this column in the chart.
            return (columnGroup instanceof PeriodColumnGroup) && ((PeriodColumnGroup)columnGroup).isLastDayOfYear(configContext);
        }
    };

    public MasterCompareColumn(final ColumnGroup columnGroup, final ValueFinancialViewColumnConfigContext valueConfigContext, final DimObject dimObject) {
        // A null dimension object yields an empty array, so the column has no column dimensions
        // and its spark line uses the period of the value context.
        this(columnGroup, valueConfigContext, dimObject == null ? new DimObject[0] : new DimObject[] { dimObject });
    }

    public MasterCompareColumn(final ColumnGroup columnGroup, final ValueFinancialViewColumnConfigContext valueConfigContext, final DimObject[] dimObjects) {
        this.columnGroup = columnGroup;
        this.valueConfigContext = valueConfigContext;
        // The parent group decides the cell formatter for this column (a
        // LegalEntityPartnerColumnGroup, for example, returns its consolidatable formatter), and
        // the value formatter wraps it.
        this.formatter = new AbstractValueColumn.ValueFormatter(columnGroup.createFormatter(this));
        // Copying keeps later changes to the caller's array from altering this column's
        // dimensions.
        this.dimObjects = dimObjects == null ? null : Arrays.copyOf(dimObjects, dimObjects.length);
    }

    /**
     * For the compare column the period length is taken from the columns
     * period dimension object if there is one, otherwise it is derived from the
     * valueConfigContext.
     */
    @Override
    protected int getSparkLineWidth() {
        final int numberOfMonths;

        // Example: a period dimension whose period spans 3 months gives SparkLine.getWidth(3,
        // false); without a period dimension, the month count of the value context's period is
        // used instead.
        if (getColumnDimensions().contains(SummaKeys.Constants.Dimension.Periods)) {
            numberOfMonths = ((PeriodDimObject)getColumnDimensions().getObject(SummaKeys.Constants.Dimension.Periods)).getPeriod().getMonthCount();
        } else {
            numberOfMonths = valueConfigContext.getPeriod().getMonthCount();
        }

        return SparkLine.getWidth(numberOfMonths, false);
    }

    @Override
    public Formatter getFormatter() {
        return formatter;
    }

    /**
     * Returns the valueFinancialViewColumnConfigContext which is to be
     * used to compute the value of this column.
     */
    @Override
    @NotNull
    public ValueFinancialViewColumnConfigContext getColumnConfigContext() {
        return valueConfigContext;
    }

    /**
     * @return The label of this column.
     */
    @Override
    public
    @NotNull
    Translatable getLabel(final FinancialViewConfigContext configContext) {
        // With a single column config context the group label is enough. Otherwise the value
        // context headline tells the columns apart, and it receives the period only when the
        // column has exactly one dimension object and that object is a period.
        if (configContext.getColumnConfigContextsCount() == 1) {
            return columnGroup.getLabel(configContext);
        } else if (dimObjects == null || dimObjects.length != 1 || !(dimObjects[0] instanceof PeriodDimObject)) {
            return valueConfigContext.getHeadline(null);
        } else {
            return valueConfigContext.getHeadline((PeriodDimObject)dimObjects[0]);
        }
    }

    @Override
    public DimObjects getColumnDimensions() {
        // A new DimObjects is built on each call, so the set handed to buildDimensions in
        // getDimObjectsWrapper is not shared with other callers.
        DimObjects dimObjects = new DimObjects();
        for (DimObject dim : this.dimObjects) {
            dimObjects.add(dim);
        }

        return dimObjects;
    }

    @Override
    public ChartableSupport getChartableSupport() {
        return chartableSupport;
    }

    /**
     * @return The parent of this column.
     */
    public ColumnGroup getParent() {
        return columnGroup;
    }

    @Override
    public DimObjectsWrapper getDimObjectsWrapper(final MultiDimNode tableNode, final FinancialViewConfigContext configContext) {
        DimObjects columnDimensions = getColumnDimensions();
        configContext.getValueOperator().buildDimensions(tableNode, columnDimensions, valueConfigContext);
        return new DimObjectsWrapper(columnDimensions, tableNode);
    }

    @Override
    public ValueElement getValueElement(final MultiDimNode rowNode, final FinancialViewConfigContext configContext) {
        return getValue(rowNode, configContext);
    }

    @Override
    protected ValueElement doGetValue(final MultiDimNode rowNode, final FinancialViewConfigContext configContext) {
        // The value depends only on the row node, this column's dimensions and its value context,
        // so compare columns in the same row differ only through the last two.
        return configContext.getValueOperator().getValue(rowNode, getColumnDimensions(), valueConfigContext);
    }

    /**
     * @return The spark line configuration of the value config context.
     */
    @Override
    protected SparklineConfig getSparkLineConfig() {
        return valueConfigContext.getSparkLineConfig();
    }
}
