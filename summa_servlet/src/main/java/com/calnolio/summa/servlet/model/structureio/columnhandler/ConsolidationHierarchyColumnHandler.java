package com.calnolio.summa.servlet.model.structureio.columnhandler;

import com.calnolio.summa.servlet.web.action.LNActionException;

import java.util.ArrayList;
import java.util.List;

import ln.base_util.StringUtil;

import org.jetbrains.annotations.NotNull;

/**
 * A column handler which extends functionality of superclass by handling default settings columns
 */
public class ConsolidationHierarchyColumnHandler extends AbstractColumnHandler<ElementHandler<?>> {
    /**
     * This one name is used both to declare the column and to read its value, so the two always
     * match.
     */
    static final String quoteColumnName = "Quote";

    /**
     * Creates a new column handler based on given columns. Adds the columns "DisplayCurrency", "Quote",
     * "TransactionCurrency" and "DefaultDisplayCurrency".
     * 
     * @param aFields all used columns
     * @throws LNActionException if creation fails
     */
    public ConsolidationHierarchyColumnHandler(List<String> aFields) throws LNActionException {
        super(aFields, new ArrayList<Column>() {

            {
                add(new Column("DisplayCurrency", false));
                add(new Column(quoteColumnName, false));
                add(new Column("TransactionCurrency", false));
                add(new Column("DefaultDisplayCurrency", false));
            }
        });
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected boolean isCorrectHandler(ObjectHandler<?> aHandler) {
        return aHandler instanceof ConsolidationHierarchyElementHandler;
    }

    /**
     * {@inheritDoc}
     */
    @Override
    protected void handleCheckedRow(@NotNull RowContext<ElementHandler<?>> aRowContext) throws LNActionException {
        ElementHandler<?> aHandler = aRowContext.getHandler();
        // the quote column holds a percentage
        double aQuote = getDoubleValueFor(quoteColumnName, aRowContext);
        // The column is a percentage stored as a fraction, e.g. 50 becomes 0.5. Zero, negative
        // values, values above 100 and NaN fail this test and leave the current quote unchanged.
        if (aQuote > 0 && aQuote <= 100.0) {
            ((ConsolidationHierarchyElementHandler) aHandler).setConsolidationQuote(aQuote / 100.0d);
        }
        String aDefaultCurrency = getStringValueFor("DefaultDisplayCurrency", aRowContext);
        // An empty default currency leaves the current value unchanged.
        if (!StringUtil.isEmpty(aDefaultCurrency)) {
            ((ConsolidationHierarchyElementHandler) aHandler).setDefaultTransactionCurrency2(aDefaultCurrency);
        }
    }
}
