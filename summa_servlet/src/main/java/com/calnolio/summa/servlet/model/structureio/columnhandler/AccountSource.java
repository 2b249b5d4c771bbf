package com.calnolio.summa.servlet.model.structureio.columnhandler;

import com.calnolio.summa.database.model.financial.ValueHolder;

import org.eclipse.collections.api.list.primitive.MutableLongList;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Represents an account containing the values of a value holder, possibly accessed through a reference
 * position.
 *
 */
interface AccountSource {

    /**
     * Gets the ID used to identify this account.
     *
     * @return the ID.
     */
    String getAccountID();

    /**
     * Determines the value holder used for the account.
     *
     * @return the value holder, never null.
     */
    @NotNull
    ValueHolder getValueHolder();

    /**
     * Determines if the transaction values to this account should be inverted.
     *
     * @return true if values should be inverted.
     */
    boolean invertValues();

    /**
     * Determines if the final values from the value flows should be inverted for the user.
     *
     * @return true if values should be inverted for the user.
     */
    boolean invertViewValues();

    /**
     * Returns a list of individual transaction types used to query the account. Null if all transactions are used.
     *
     * @return list of individual transaction types or null.
     */
    @Nullable
    MutableLongList getTransactionTypeOIDs();

    /**
     * Returns the type of values in this account.
     * @return the value type.
     */
    byte getValueType();

}
