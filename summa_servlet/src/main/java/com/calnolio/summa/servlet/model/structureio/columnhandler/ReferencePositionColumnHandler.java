/*
 * Applies three optional columns of a row to a financial-position element handler: the
 * direct-reference and show-descendants flags, and a sign factor. A column is applied only when it
 * yields a non-null string, so an absent value leaves the handler's current setting unchanged.
 */
package com.calnolio.summa.servlet.model.structureio.columnhandler;

import com.calnolio.summa.servlet.web.action.LNActionException;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

import org.jetbrains.annotations.NotNull;

public class ReferencePositionColumnHandler extends AbstractColumnHandler<ElementHandler<?>> {

    static final String DIRECT_REFERENCE = "DirectReference";
    static final String SHOW_DESCENDANTS = "ShowDescendants";
    static final String FACTOR = "Factor";

    public ReferencePositionColumnHandler(List<String> rowColumns) throws LNActionException {
        super(rowColumns, new ArrayList<Column>() {
            {
                add(new Column(DIRECT_REFERENCE, false));
                add(new Column(SHOW_DESCENDANTS, false));
                add(new Column(FACTOR, false));
            }
        });
    }

    @Override
    protected void handleCheckedRow(@NotNull RowContext<ElementHandler<?>> rowContext) throws LNActionException {

        // The cast relies on the row's handler being a FinancialPositionModelElementHandler, the
        // only type isCorrectHandler accepts.
        FinancialPositionModelElementHandler handler = (FinancialPositionModelElementHandler) rowContext.getHandler();

        String directReference = getStringValueFor(DIRECT_REFERENCE, rowContext);
        if (directReference != null) {
            // Boolean.valueOf gives true only for "true" in any letter case, so values such as
            // "yes" or "1" set the flag to false.
            handler.setDirectReference(Boolean.valueOf(directReference));
        }
        String showDescendants = getStringValueFor(SHOW_DESCENDANTS, rowContext);
        if (showDescendants != null) {
            handler.setShowDescendants(Boolean.valueOf(showDescendants));
        }
        String factor = getStringValueFor(FACTOR, rowContext);
        if (factor != null) {
            int factorVal = getIntValueFor(factor);
            // Only 1 and -1 pass: "-1" sets invertSign to true, "1" sets it to false, and "0" or
            // "2" throw before the handler is changed.
            if (Math.abs(factorVal) != 1) {
                throw LNActionException.createInternalError(UIText.textDE("In der Spalte '%1' sind nur die Werte '1' und '-1' zulässig!")
                        .param("%1", Text.valueOf(FACTOR)).build());
            }
            handler.setInvertSign(factorVal == -1);
        }
    }

    @Override
    protected boolean isCorrectHandler(ObjectHandler<?> handler) {
        return handler instanceof FinancialPositionModelElementHandler;
    }
}
