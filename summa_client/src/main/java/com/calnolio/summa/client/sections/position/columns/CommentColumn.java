/*
 * Supplies a table column whose cells show the comments attached to each row node's dimension
 * objects, joined into one string. The numeric value behind a cell comes from the value provider
 * instead. The header label and the sparkline settings come from the column's own comment config
 * context. The value provider is used both for the value and for finding the dimension objects the
 * comments belong to.
 */
package com.calnolio.summa.client.sections.position.columns;

import com.calnolio.lisa.widgets.util.SparkLine;
import com.calnolio.summa.client.sections.journal.wizard.comment.DimObjectsWrapper;
import com.calnolio.summa.client.sections.position.columns.financialViewConfig.CommentFinancialViewConfigContext;
import com.calnolio.summa.client.sections.position.columns.financialViewConfig.FinancialViewConfigContext;
import com.calnolio.summa.client.sections.position.multidim.MultiDimNode;
import com.calnolio.summa.shared.ValueElement;
import com.calnolio.summa.shared.container.comment.CommentContainer;
import com.calnolio.summa.shared.container.financialviewconfig.SparklineConfig;

import java.util.Iterator;
import java.util.List;

import ln.base_data.Translatable;

import org.jetbrains.annotations.NotNull;

public final class CommentColumn extends AbstractValueColumn {

    private final ValueColumnProvider valueProvider;

    private final Formatter formatter;

    private final CommentFinancialViewConfigContext configContext;

    public CommentColumn(ColumnGroup group, ValueColumnProvider valueProvider,
            CommentFinancialViewConfigContext configContext) {
        // Wraps the formatter the column group creates for this column in a ValueFormatter, so
        // every cell of the column uses the same formatter.
        this.formatter = new ValueFormatter(group.createFormatter(this));
        this.valueProvider = valueProvider;
        this.configContext = configContext;
    }

    @Override
    public Formatter getFormatter() {
        return formatter;
    }

    @Override
    public @NotNull
    Translatable getLabel(final FinancialViewConfigContext context) {
        // The label ignores the passed context and takes the headline from this column's own
        // config context, asking for it with a null argument.
        return configContext.getHeadline(null);
    }

    @Override
    public Object getDataItem(MultiDimNode rowItem, FinancialViewConfigContext context) {
        // The displayed cell data is the joined comment text, not the ValueElement that doGetValue
        // returns.
        return getCommentText(context, rowItem);
    }

    @Override
    public @NotNull
    CommentFinancialViewConfigContext getColumnConfigContext() {
        return configContext;
    }

    @Override
    protected int getSparkLineWidth() {
        return SparkLine.getWidth(0, true);
    }

    @Override
    protected SparklineConfig getSparkLineConfig() {
        return configContext.getSparkLineConfig();
    }

    @Override
    protected ValueElement doGetValue(MultiDimNode rowItem, FinancialViewConfigContext context) {
        return valueProvider.getValueElement(rowItem, context);
    }

    // Joins all comments attached to the node's dimension objects, separated by "; ".
    private Object getCommentText(FinancialViewConfigContext context, MultiDimNode rowItem) {
        // The provider maps the row to its dimension objects, and the context's comment support
        // then looks up the comments for exactly those objects.
        final DimObjectsWrapper dimObjectsWrapper = valueProvider.getDimObjectsWrapper(rowItem, context);

        List<CommentContainer> commentList
                = context.getCommentSupport().getComments(dimObjectsWrapper);

        StringBuilder sb = new StringBuilder();
        Iterator<CommentContainer> iterator = commentList.iterator();
        while (iterator.hasNext()) {
            CommentContainer commentContainer = iterator.next();
            sb.append(commentContainer.getComment());
            // The separator is added only between comments. Comments "a" and "b" give "a; b", and
            // an empty list gives an empty string.
            if (iterator.hasNext()) {
                sb.append("; ");
            }
        }
        return sb.toString();
    }

}
