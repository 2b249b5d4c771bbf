/*
 * Handles the optional Partner column for consolidation dimension elements. For each checked row,
 * it resolves the Partner value through findPartner, passing the text used when no partner is
 * found. It sets the result as the element's legal-entity partner item only when a value is
 * present.
 */
package com.calnolio.summa.servlet.model.structureio.columnhandler;

import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationdimension.ConsolidationDimensionElement;
import com.calnolio.summa.servlet.web.action.LNActionException;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * A column handler for consolidation dimension elements.
 */
public final class ConsolidationDimensionElementColumnHandler extends AbstractColumnHandler<ElementHandler<?>> implements GroupElementHandler.ElementCorrectHandlerSupport, GroupElementHandler.ConsolidationAreaSupport, GroupElementHandler.TransactionCurrencyLookup {

    public ConsolidationDimensionElementColumnHandler(@NotNull List<String> columns) throws LNActionException {
        // The double-brace initialiser declares a single column, "Partner", marked as not
        // necessary.
        super(columns, new ArrayList<Column>() {
            {
                add(new Column("Partner", false));
            }
        });
    }

    @Override
    protected void handleCheckedRow(@NotNull RowContext<ElementHandler<?>> context) throws LNActionException {
        final ConsolidationDimensionElement element = getElement(context);
        handleOptionalColumn("Partner", columnAccess(this, context), UIText.textDE("Der Partner '%1' konnte nicht gefunden werden!"), this::findPartner).ifPresent(element::setLegalEntityPartnerItem);
    }

    @Override
    public boolean isCorrectHandler(ObjectHandler<?> handler) {
        // Delegates to the default from ElementCorrectHandlerSupport, so that interface decides
        // which handlers this column handler applies to.
        return GroupElementHandler.ElementCorrectHandlerSupport.super.isCorrectHandler(handler);
    }
}
