/*
 * Adds cell comments to tree tables whose nodes are TooltipPeriodDataHolders. It marks commented
 * cells in the cell format, returns a cell's comment text, and appends edit and delete actions to
 * a context menu. Subclasses map column indexes to periods and decide which columns are period
 * columns. Both actions are built from the same walk over the selected columns and nodes: edit
 * needs exactly one holder/period pair, while delete needs at least one pair that has a comment.
 */
package com.calnolio.summa.client.sections.journal.tooltipperioddata;

import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.useraction.UserActionList;
import com.calnolio.lisa.widgets.table.LNCellBorderStyle;
import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.lisa.widgets.treetable.LNTreeTableCell;
import com.calnolio.lisa.widgets.treetable.LNTreeTableContext;
import com.calnolio.lisa.widgets.treetable.LNTreeTableSelection;
import com.calnolio.summa.shared.container.businessevent.tooltipperioddata.TooltipPeriodDataHolder;

import java.util.ArrayList;
import java.util.List;

import ln.base_util.Tuple;

public abstract class TooltipPeriodDataSupport {

    /**
     * Only a holder node with a tooltip for the column's period gets the red-corner border. The
     * incoming format is cloned, or created when null, before it is changed; in every other case
     * it is returned unchanged.
     */
    public LNCellFormat getTooltipFormat(LNCellFormat cellFormat, Object nodeOrValue, final int column) {
        if(nodeOrValue instanceof TooltipPeriodDataHolder &&
                ((TooltipPeriodDataHolder) nodeOrValue).getTooltip(getPeriodForColumn(column)) != null){
            cellFormat = (cellFormat == null? new LNCellFormat() : cellFormat.cloneFormat());
            cellFormat.setBorderStyle(4, LNCellBorderStyle.RED_CORNER);
        }
        return cellFormat;
    }

    /**
     * Returns null for a null cell, a node that is not a holder, or a column that is not a period
     * column.
     */
    public String getTooltipCellComment(LNTreeTableCell cell) {
        if(cell != null && cell.getNode() instanceof TooltipPeriodDataHolder &&
                isPeriodColumn(cell.getColumn())){
            return ((TooltipPeriodDataHolder)cell.getNode()).getTooltip(getPeriodForColumn(cell.getColumn()));
        }
        return null;
    }

    /**
     * The separator is added only when at least one action exists. Example: two commented cells
     * yield no edit action, because there are two pairs, but a delete action labelled with 2.
     */
    public void appendTooltipUserActions(UserActionList userActions, LNTreeTableContext context, TooltipDataChangedCallback callback) {

        if(hasTooltipSelection(context)){
            EditTooltipUserAction et = createEditAction(context, callback);
            DeleteTooltipUserAction dt = createDeleteAction(context, callback);
            if (et != null || dt != null) {
                userActions.addSeparator();
            }
            if (et != null) {
                userActions.add(et);
            }
            if (dt != null) {
                userActions.add(dt);
            }
        }
    }

    protected abstract boolean isPeriodColumn(final int column);

    protected abstract Period getPeriodForColumn(final int column);

    /**
     * False when there is no selection or the context is not usable; otherwise true as soon as any
     * selected node is a holder and any selected column is a period column.
     */
    private boolean hasTooltipSelection(LNTreeTableContext context) {
        LNTreeTableSelection selection = context.getSelection();
        if (selection == null) {
            return false;
        }
        if (!context.isUsable()) {
            return false;
        }

        Object[] nodes = selection.getSelectedNodes();
        int[] columns = selection.getSelectedColums();

        // The selection is treated as the cross product of selected columns and selected nodes,
        // not as individual cells.
        for (int columnIdx : columns) {
            final Integer column = columnIdx;
            for (Object nodeOrValue : nodes) {
                if (nodeOrValue instanceof TooltipPeriodDataHolder &&
                        isPeriodColumn(column)) {
                    return true;
                }
            }
        }

        return false;
    }

    private DeleteTooltipUserAction createDeleteAction(LNTreeTableContext context, TooltipDataChangedCallback callback) {
        List<Tuple<TooltipPeriodDataHolder, Period>> actionData = collectTooltipEntries(context.getSelection(), true);
        if(actionData.isEmpty()){
            return null;
        } else {
            return new DeleteTooltipUserAction(context.getUIContext(), actionData, callback);
        }
    }

    private List<Tuple<TooltipPeriodDataHolder, Period>> collectTooltipEntries(LNTreeTableSelection selection, boolean onlyTooltipCells) {
        Object[] nodes = selection.getSelectedNodes();
        List<Tuple<TooltipPeriodDataHolder, Period>> resultList = new ArrayList<Tuple<TooltipPeriodDataHolder, Period>>();
        // Pairs every selected column with every selected node, column by column: 2 holder nodes
        // and 3 period columns give 6 pairs. With onlyTooltipCells set, only pairs that already
        // have a tooltip are kept.
        for (int columnIdx : selection.getSelectedColums()) {
            final Integer column = columnIdx;

            for (Object nodeOrValue : nodes) {
                if (nodeOrValue instanceof TooltipPeriodDataHolder) {
                    final Period p = getPeriodForColumn(column);
                    TooltipPeriodDataHolder tooltipHolder = (TooltipPeriodDataHolder) nodeOrValue;
                    if (isPeriodColumn(column) &&
                            (!onlyTooltipCells || tooltipHolder.getTooltip(p) != null)) {
                        resultList.add(new Tuple<TooltipPeriodDataHolder, Period>(tooltipHolder, p));
                    }
                }
            }
        }
        return resultList;
    }

    private EditTooltipUserAction createEditAction(LNTreeTableContext context, TooltipDataChangedCallback callback) {
        List<Tuple<TooltipPeriodDataHolder, Period>> actionData = collectTooltipEntries(context.getSelection(), false);
        // Edit is offered only when exactly one pair exists, whether or not it has a comment yet,
        // e.g. one holder node in one period column.
        if(actionData.size() != 1){
            return null;
        } else {
            return new EditTooltipUserAction(context.getUIContext(), actionData.get(0).getElement1(), actionData.get(0).getElement2(), callback);
        }
    }
}
