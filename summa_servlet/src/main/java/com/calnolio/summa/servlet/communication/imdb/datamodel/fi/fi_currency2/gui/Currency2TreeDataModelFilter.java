/*
 * Decides, node by node, what the currency tree shows: technical transaction currencies are hidden
 * and every other element is kept. Only folders contribute children, and a visible child does not
 * force its parent to be shown.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.fi.fi_currency2.gui;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.sarah.servlet.communication.imdb.datamodel.DataModelFilter;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import java.util.Collections;
import java.util.List;

/**
 * Filter for the {@link CurrencyTreeDataModel}.
 * 
 */
public class Currency2TreeDataModelFilter implements DataModelFilter {

    /* (non-Javadoc)
     * @see com.calnolio.sarah.servlet.communication.imdb.datamodel.DataModelFilter#showTreeElement(java.lang.Object)
     */
    @Override
    public boolean showTreeElement(Object element) {

        // Defaults to visible, so any element that is not a transaction currency node, null
        // included, passes the filter.
        boolean showElement = true;
        if (element instanceof TransactionCurrencyTreeDataNode) {
            // don't show technical currency nodes
            TransactionCurrencyTreeDataNode currTreeDataNode = (TransactionCurrencyTreeDataNode) element;
            if (currTreeDataNode.isTechnicalTransactionCurrency()) {
                showElement = false;
            }
        }

        return showElement;
    }

    /* (non-Javadoc)
     * @see com.calnolio.sarah.servlet.communication.imdb.datamodel.DataModelFilter#getIdentifiableChildren(com.calnolio.identifiable.database.model.Identifiable)
     */
    @Override
    public List<? extends Identifiable> getIdentifiableChildren(Identifiable identifiable) {

        // Non-folder identifiables and null yield an empty immutable list rather than null, so
        // callers can iterate without a null check but must not add to the result.
        if (identifiable instanceof Folder) {
            return ((Folder) identifiable).getChildren();
        }
        return Collections.emptyList();
    }

    /* (non-Javadoc)
     * @see com.calnolio.sarah.servlet.communication.imdb.datamodel.DataModelFilter#showParentInCaseOfVisibleChild()
     */
    @Override
    public boolean showParentInCaseOfVisibleChild() {
        return false;
    }

}
