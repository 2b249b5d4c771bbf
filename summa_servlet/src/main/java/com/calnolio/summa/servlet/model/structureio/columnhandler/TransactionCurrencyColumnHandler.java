/*
 * Sets a consolidation-area element's transaction currency from the single TransactionCurrency
 * column. It uses the shared lookup and the TransactionCurrencyHandler defaults from
 * StructureColumnHandler.
 */
package com.calnolio.summa.servlet.model.structureio.columnhandler;

import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.servlet.web.action.LNActionException;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public final class TransactionCurrencyColumnHandler extends AbstractColumnHandler<ElementHandler<?>> implements
        GroupElementHandler.ElementCorrectHandlerSupport,
        GroupElementHandler.ConsolidationAreaSupport,
        GroupElementHandler.TransactionCurrencyLookup,
        StructureColumnHandler.TransactionCurrencyHandler {

    public TransactionCurrencyColumnHandler(@NotNull List<String> rowColumns) throws LNActionException {
        super(rowColumns, new ArrayList<Column>() {{
            add(new Column("TransactionCurrency", false));
        }});
    }

    @Override
    protected void handleCheckedRow(@NotNull RowContext<ElementHandler<?>> rowContext) throws LNActionException {
        // The element is fetched before the column is parsed, through getElement from the
        // implemented support interfaces.
        ConsolidationAreaElement element = getElement(rowContext);
        // handleOptionalColumn resolves the cell through findTransactionCurrency and carries the
        // given message for unknown values. The setter runs only when a currency results, and it
        // writes only if the value differs.
        handleOptionalColumn("TransactionCurrency",
                columnAccess(this, rowContext),
                UIText.textDE("Die Transaktionswährung '%1' konnte nicht gefunden werden!"),
                this::findTransactionCurrency)
                .ifPresent(currency -> setTransactionCurrency(element, currency));
    }

    @Override
    public boolean isCorrectHandler(ObjectHandler<?> handler) {
        // Delegates to the ElementCorrectHandlerSupport default, so that interface decides which
        // handlers are accepted.
        return GroupElementHandler.ElementCorrectHandlerSupport.super.isCorrectHandler(handler);
    }
}
