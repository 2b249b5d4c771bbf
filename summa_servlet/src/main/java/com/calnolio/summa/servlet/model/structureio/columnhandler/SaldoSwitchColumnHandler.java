/*
 * Turns a row's NegativeParentID column into enabling, re-pointing or disabling the saldo switch
 * of a financial-position element. The keyword "[DELETE]" disables it. Any other value is passed
 * on together with a parent attribute resolved through the row context.
 */
package com.calnolio.summa.servlet.model.structureio.columnhandler;

import com.calnolio.summa.servlet.web.action.LNActionException;

import java.util.ArrayList;
import java.util.List;

import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

public class SaldoSwitchColumnHandler extends AbstractColumnHandler<ElementHandler<?>> {

    static final String NEGATIVE_PARENT_ID = "NegativeParentID";
    static final String NEGATIVE_PARENT_ID_ATTRIBUTE = "NegativeParentID_Attribute";
    static final String NEGATIVE_CHILD_INDEX = "NegativeChildIndex";

    public SaldoSwitchColumnHandler(List<String> rowColumns) throws LNActionException {
        super(rowColumns, new ArrayList<Column>() {
            {
                // NegativeParentID is the only column here declared with a true flag;
                // NegativeChildIndex is declared but not read in this handler's code.
                add(new Column(NEGATIVE_PARENT_ID, true));
                add(new Column(NEGATIVE_PARENT_ID_ATTRIBUTE, false));
                add(new Column(NEGATIVE_CHILD_INDEX, false));
            }
        });
    }

    @Override
    protected void handleCheckedRow(@NotNull RowContext<ElementHandler<?>> rowContext) throws LNActionException {

        // The cast matches the only handler type isCorrectHandler accepts.
        FinancialPositionModelElementHandler handler = (FinancialPositionModelElementHandler) rowContext.getHandler();

        /*
         * Disabling Saldo-Switch, if NegativeParentID equals DELETE keyword. Otherwise enable Saldo-Switch.
         */

        String negativeParentId = getStringValueFor(NEGATIVE_PARENT_ID, rowContext);

        if (Util.equals(negativeParentId, "[DELETE]")) {
            handler.disableSaldoSwitch();
        } else {

            /*
             * Otherwise enable/edit Saldo-Switch.
             */
            String parentAttribute = rowContext.getAttribute(getStringValueFor(NEGATIVE_PARENT_ID_ATTRIBUTE, rowContext));
            handler.enableSaldoSwitch(parentAttribute, negativeParentId, rowContext);
        }
    }

    @Override
    protected boolean isCorrectHandler(ObjectHandler<?> handler) {
        return handler instanceof FinancialPositionModelElementHandler;
    }
}
