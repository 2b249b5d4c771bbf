/*
 * Reads the SuppressHideIfNull column of an import sheet row and applies it as the show-always
 * flag of a transaction type element handler; rows that leave the cell empty don't change the
 * handler.
 */
package com.calnolio.summa.servlet.model.structureio.columnhandler;

import com.calnolio.summa.servlet.web.action.LNActionException;

import java.util.Arrays;
import java.util.List;

import ln.base_util.StringUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Column handler for the transaction type elements
 */
public class TransactionTypeColumnHandler extends AbstractColumnHandler<ElementHandler<?>> {

    /**
     * Constructor.
     *
     * @param columnNames the list of column names in the import sheet
     */
    public TransactionTypeColumnHandler(
            List<String> columnNames) throws LNActionException {
        // The handler reads this single column.
        super(columnNames, Arrays.asList(
                new Column("SuppressHideIfNull", false)));
    }

    @Override
    protected void handleCheckedRow(@NotNull RowContext<ElementHandler<?>> context)
            throws LNActionException {
        String showAlways = getStringValueFor("SuppressHideIfNull", context);
        if (!StringUtil.isEmpty(showAlways)) {
            // parseBoolean returns true only for "true" in any letter case; "yes" or "1" yield
            // false.
            boolean showAlwaysBool = Boolean.parseBoolean(showAlways);
            // The cast assumes the row's handler is the type isCorrectHandler accepts.
            TransactionTypeElementHandler handler = (TransactionTypeElementHandler) context.getHandler();
            handler.setShowAlways(showAlwaysBool);
        }
    }

    @Override
    protected boolean isCorrectHandler(ObjectHandler<?> handler) {
        // Also matches subclasses; a null handler gives false.
        return handler instanceof TransactionTypeElementHandler;
    }
}
