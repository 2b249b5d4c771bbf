/*
 * Presents a transaction type as a leaf in an OLAP hierarchy and inherits a child list that
 * rejects changes. Its icon and row format are fixed, and each call reads the type label from the
 * transaction type looked up by ID.
 */
package com.calnolio.summa.database.model.biintegration.caching.structure.element;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.lisa.util.Resources;
import com.calnolio.summa.database.model.biintegration.caching.structure.dimension.LNOLAPHierarchy;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;

import ln.base_data.other.Symbol;

public class LNOLAPTransactionTypeElement extends LNOLAPNoChildrenIdentifiableElement {

    public LNOLAPTransactionTypeElement(LNOLAPHierarchy hierarchy, TransactionType transactionType, String label) {
        super(hierarchy, transactionType.getObjectID(), label);
    }

    @Override
    public String getIconID() {
        return Integer.toString(Symbol.TRANSACTIONTYPE_16.getIconID());
    }

    @Override
    public String getRowFormatID() {
        return Integer.toString(Resources.FORMAT_CONTENT_BLUE);
    }

    @Override
    public String getType() {
        TransactionType tt = IdentifiableManager.current().getIdentifiableThrowRuntimeException(this.getObjectID());
        // Query transaction types get QueryTransactionType; all others count as bookable.
        if (tt.isQueryTransactionType()) {
            return "QueryTransactionType";
        } else {
            return "BookableTransactionType";
        }
    }

}
