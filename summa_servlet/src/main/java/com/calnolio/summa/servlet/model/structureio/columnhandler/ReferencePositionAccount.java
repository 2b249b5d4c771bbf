/*
 * Wraps a value holder as seen through one reference position. Sign inversion, view inversion, the
 * transaction type restriction and the value type all come from the reference position rather than
 * from the value holder. The value holder is only returned as is and used as part of the ID.
 */
package com.calnolio.summa.servlet.model.structureio.columnhandler;

import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.reference.ReferencePosition;

import org.eclipse.collections.api.list.primitive.MutableLongList;
import org.eclipse.collections.impl.list.mutable.primitive.LongArrayList;

/**
 * Account representing a value holder which is referenced by a reference position.
 *
 */
class ReferencePositionAccount implements AccountSource {

    /**
     * The source of all flags and of the value type for this account.
     */
    private final ReferencePosition referencePosition;
    private final ValueHolder valueHolder;
    private final String accountID;

    /**
     * Creates an object.
     *
     * @param referencePosition
     *            the reference positions.
     * @param valueHolder
     *            the value holder referenced.
     */
    ReferencePositionAccount(ReferencePosition referencePosition, ValueHolder valueHolder) {
        this.referencePosition = referencePosition;
        this.valueHolder = valueHolder;
        // Built once here, because both objects are final and so the ID cannot change.
        this.accountID = buildAccountID(referencePosition, valueHolder);
    }

    /* (non-Javadoc)
     * @see
     * com.calnolio.summa.servlet.model.structureio.columnhandler.AccountSource#getAccountID()
     */
    @Override
    public String getAccountID() {
        return accountID;
    }

    /* (non-Javadoc)
     * @see
     * com.calnolio.summa.servlet.model.structureio.columnhandler.AccountSource#getValueHolder()
     */
    @Override
    public ValueHolder getValueHolder() {
        return valueHolder;
    }

    /**
     * Returns the reference position.
     *
     * @return the reference position.
     */
    public ReferencePosition getReferencePosition() {
        return referencePosition;
    }

    /* (non-Javadoc)
     * @see
     * com.calnolio.summa.servlet.model.structureio.columnhandler.AccountSource#invertValues()
     */
    @Override
    public boolean invertValues() {
        // Uses the reference position's sign flag even when the value holder has one of its own.
        return referencePosition.isInvertSign();
    }

    /* (non-Javadoc)
     * @see
     * com.calnolio.summa.servlet.model.structureio.columnhandler.AccountSource#invertViewValues()
     */
    @Override
    public boolean invertViewValues() {
        // Unlike ValueHolderAccount, which always returns false, this account can invert view
        // values.
        return referencePosition.isInvertChildViewValues();
    }

    /* (non-Javadoc)
     * @see
     * com.calnolio.summa.servlet.model.structureio.columnhandler.AccountSource#getTransactionTypeOIDs()
     */
    @Override
    public MutableLongList getTransactionTypeOIDs() {
        // When the position does not select individual transaction types, null is returned, which
        // by the AccountSource contract means all transactions are used.
        if (referencePosition.isIndividualTTs()) {
            final long[] referencedTTs = referencePosition.getReferencedTransactionTypes();
            return new LongArrayList(referencedTTs);
        }
        return null;
    }

    /* (non-Javadoc)
     * @see
     * com.calnolio.summa.servlet.model.structureio.columnhandler.AccountSource#getValueType()
     */
    @Override
    public byte getValueType() {
        // The account type of the reference position gives the value type, so a referenced value
        // holder of another type is still read with this position's type.
        return referencePosition.getAccountType().getValueType();
    }

    /**
     * Returns the ID of the reference position.
     *
     * @return the ID.
     */
    public long getReferencePositionOID() {
        return referencePosition.getObjectID();
    }

    private static String buildAccountID(ReferencePosition referencePosition, ValueHolder valueHolder) {
        final StringBuilder builder = new StringBuilder();
        // The ID joins the two object IDs with an underscore, for example position 12 and value
        // holder 345 give "12_345". One value holder reached through different reference positions
        // therefore yields different accounts.
        builder.append(referencePosition.getObjectID());
        builder.append('_');
        builder.append(valueHolder.getObjectID());
        return builder.toString();
    }
}
