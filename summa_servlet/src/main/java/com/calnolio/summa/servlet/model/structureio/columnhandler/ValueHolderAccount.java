/*
 * Wraps a value holder directly, with no reference position in between. The account ID is the
 * value holder's object ID alone. Sign inversion and the transaction type restriction apply only
 * when the value holder is itself a ReferencePosition.
 */
package com.calnolio.summa.servlet.model.structureio.columnhandler;

import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.reference.ReferencePosition;

import org.eclipse.collections.api.list.primitive.MutableLongList;
import org.eclipse.collections.impl.list.mutable.primitive.LongArrayList;

/**
 * Accounts representing a {@link ValueHolder} without reference links.
 *
 */
class ValueHolderAccount implements AccountSource {

    private final ValueHolder valueHolder;

    /**
     * Creates a ValueHolderAccount object wrapping the given value holder.
     *
     * @param valueHolder the value holder.
     */
    ValueHolderAccount(ValueHolder valueHolder) {
        this.valueHolder = valueHolder;
    }

    /* (non-Javadoc)
     * @see
     * com.calnolio.summa.servlet.model.structureio.columnhandler.AccountSource#getAccountID()
     */
    @Override
    public String getAccountID() {
        // A bare object ID, for example 345 gives "345". It contains no underscore, so it cannot
        // match a reference position account ID such as "12_345".
        return Long.toString(valueHolder.getObjectID());
    }

    /* (non-Javadoc)
     * @see
     * com.calnolio.summa.servlet.model.structureio.columnhandler.AccountSource#getValueHolder()
     */
    @Override
    public ValueHolder getValueHolder() {
        return valueHolder;
    }

    /* (non-Javadoc)
     * @see
     * com.calnolio.summa.servlet.model.structureio.columnhandler.AccountSource#invertValues()
     */
    @Override
    public boolean invertValues() {
        // False for any value holder that is not a ReferencePosition.
        return valueHolder instanceof ReferencePosition && ((ReferencePosition) valueHolder).isInvertSign();
    }

    /* (non-Javadoc)
     * @see
     * com.calnolio.summa.servlet.model.structureio.columnhandler.AccountSource#invertViewValues()
     */
    @Override
    public boolean invertViewValues() {
        // Always false; only accounts reached through a reference position can invert view values.
        return false;
    }

    /* (non-Javadoc)
     * @see
     * com.calnolio.summa.servlet.model.structureio.columnhandler.AccountSource#getTransactionTypeOIDs()
     */
    @Override
    public MutableLongList getTransactionTypeOIDs() {
        // Ordinary value holders carry no transaction type selection, so they fall through to
        // null, meaning all transactions.
        if (valueHolder instanceof ReferencePosition) {
            final ReferencePosition refPos = (ReferencePosition) valueHolder;
            if (refPos.isIndividualTTs()) {
                final long[] referencedTTs = refPos.getReferencedTransactionTypes();
                return new LongArrayList(referencedTTs);
            }
        }
        return null;
    }

    /* (non-Javadoc)
     * @see
     * com.calnolio.summa.servlet.model.structureio.columnhandler.AccountSource#getValueType()
     */
    @Override
    public byte getValueType() {
        // Unlike ReferencePositionAccount, the value type comes from the value holder's own
        // account type.
        return valueHolder.getAccountType().getValueType();
    }
}
