package com.calnolio.summa.database.model.account.bookableaccounthandler;

import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.shared.ledger.GeneralLedgerCarriedForwardAccountContainer;

import org.jetbrains.annotations.Nullable;

/**
 * This interface is package-private, so only types in this package can name or implement it
 * directly. Its methods still reach other packages through the public
 * DetailsHandlerMediatorCapable, which extends it. usesOriginalTransactionType is overloaded: the
 * no-argument form reads the setting and the boolean form writes it. The carried-forward account
 * and transaction type may be null on both getter and setter. DetailsHandlerMediator forwards
 * every method here to its GeneralLedgerCarriedForwardDetailsHandler.
 */
interface GeneralLedgerCarriedForwardDetailsCapable {

    /**
     * Sets whether the account is general ledger carried forward account or not.
     * @param accountProperties properties of the account
     * @param removeTransactionType whether to remove the link to the transaction type
     */
    void setGeneralLedgerCarriedForwardAccountProperties(GeneralLedgerCarriedForwardAccountContainer accountProperties, boolean removeTransactionType);

    /**
     * Tells whether the account is a general ledger carried forward account.
     * @return true if account is general ledger carried forward account, false otherwise.
     */
    boolean isGeneralLedgerCarriedForwardAccount();

    /**
     * Returns the general ledger carried forward account where the saldo of the account is being carried over to.
     *
     * @return general ledger carried forward account
     */
    @Nullable
    BookableAccount getGeneralLedgerCarriedForwardAccount();

    /**
     * Sets the general ledger carried forward account where the saldo of the account is being carried over to.
     * @param generalLedgerCarriedForwardAccount general ledger carried forward account
     */
    void setGeneralLedgerCarriedForwardAccount(@Nullable BookableAccount generalLedgerCarriedForwardAccount);

    /**
     * Returns the transaction type that is used for all transactions that trigger the carrying over of the saldo.
     *
     * @return transaction type that is used if the saldo of the origin account is being carried over, or null
     */
    @Nullable
    TransactionType getGeneralLedgerCarriedForwardTransactionType();

    /**
     * Sets the transaction type to use for the carrying forward.
     *
     * @param generalLedgerCarriedForwardTransactionType transaction type or null
     */
    void setGeneralLedgerCarriedForwardTransactionType(@Nullable TransactionType generalLedgerCarriedForwardTransactionType);

    /**
     * Tells whether the original transaction type is used for carrying over the account saldo.
     *
     * @return true if current transaction type is used for carrying over the saldo, false otherwise
     */
    boolean usesOriginalTransactionType();

    /**
     * Sets whether the original transaction type shall be used for carrying over the saldo.
     *
     * @param useOriginalTransactionType whether original transaction type shall be used
     */
    void usesOriginalTransactionType(boolean useOriginalTransactionType);

    /**
     * Removes linking to the general ledger carried forward account.
     */
    void deregisterGeneralLedgerCarriedForwardAccount();

    /**
     * Resets general ledger carried forward settings.
     */
    void resetGeneralLedgerCarriedForwardAccount();
}
