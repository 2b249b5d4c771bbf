/*
 * Marks an account's tree node with the ledger saldo switch the account belongs to. The handler
 * stores one persistent field, its mediator, through the change manager at index 0.
 * handleSaldoSwitch reads that mediator in the current transaction, takes its owner account, and
 * asks the LedgerSaldoSwitchHandler singleton which kind of switch applies. An account switch is
 * checked first and a position switch second, and a node that matches neither is left untouched.
 */
package com.calnolio.summa.database.model.account.bookableaccounthandler;

import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.account.saldoswitch.LedgerSaldoSwitchHandler;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import java.util.Iterator;

import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

/**
 * Tells the tree node of an account about the ledger saldo switch the account takes part in: an account saldo
 * switch (with its debit and credit account) or the saldo switch of a position above it.
 */
@Persistent
public final class LedgerSaldoSwitchDetailHandler extends DefaultPersistentObject implements LedgerSaldoSwitchDetailCapable, DefaultObjectGraphMember {

    /**
     * This is the only persistent field, and _ln_getFieldCount reports 1 to match.
     */
    private static final int MEDIATOR_INDEX = 0;

    private DetailsHandlerMediatorCapable mediator;

    /**
     * The mediator is written through the change manager rather than to the raw field, which only
     * _ln_setFieldValue fills.
     */
    LedgerSaldoSwitchDetailHandler(DetailsHandlerMediatorCapable mediator) {
        Transaction txn = Transaction.current();
        _ln_getChangeManager(txn).setFieldValue(this, MEDIATOR_INDEX, mediator, txn);
    }

    public LedgerSaldoSwitchDetailHandler(LogConstructorElement logElement) {
        super(logElement);
    }

    public LedgerSaldoSwitchDetailHandler(InstanceConstructorElement instanceElement) {
        super(instanceElement);
    }

    /**
     * An account saldo switch takes precedence, as in LedgerSaldoSwitchHandler.getTransactionTypeFor; the values of
     * the debit account (or of a debit saldo switch position) are shown as debit values.
     */
    @Override
    public void handleSaldoSwitch(AccountTreeDataNode accountTreeDataNode) {
        Transaction txn = Transaction.current();
        // The mediator is read through the change manager in the current transaction, the same way
        // it was written.
        BookableAccount account = ((DetailsHandlerMediatorCapable) _ln_getChangeManager(txn).getFieldValue(this, MEDIATOR_INDEX, txn)).getOwner();
        LedgerSaldoSwitchHandler handler = LedgerSaldoSwitchHandler.getInstance();
        if (handler.isAccountSaldoSwitchAccount(account)) {
            BookableAccount debitAccount = handler.getDebitSaldoSwitchAccount(account);
            BookableAccount creditAccount = handler.getCreditSaldoSwitchAccount(account);
            // The first flag is true when the owner is itself the debit account of the pair. Both
            // accounts' object IDs are passed along with it.
            accountTreeDataNode.setAccountLedgerSaldoSwitch(new AccountTreeDataNode.AccountLedgerSaldoSwitch(
                    account == debitAccount, debitAccount.getObjectID(), creditAccount.getObjectID()));
        } else if (handler.isPositionSaldoSwitchAccount(account)) {
            Iterator<FinancialPosition> positions = handler.getAllSaldoSwitchParentPositionsIncludingItself(account).iterator();
            // Only the first position the iterator yields is checked against the debit saldo
            // switch positions. With no positions at all, the node is left unset.
            if (positions.hasNext()) {
                accountTreeDataNode.setPositionLedgerSaldoSwitch(new AccountTreeDataNode.PositionLedgerSaldoSwitch(
                        handler.getAllDebitSaldoSwitchPositions().contains(positions.next())));
            }
        }
    }

    @Override
    public int _ln_getFieldCount() {
        return 1;
    }

    @Override
    public String _ln_getFieldName(int index) {
        if (index == MEDIATOR_INDEX) {
            return "mediator";
        }
        // Any index other than 0 is rejected, here and in the other _ln_ methods.
        throw new IllegalStateException("wrong index: " + index);
    }

    @Override
    public boolean _ln_isSwappedField(int index) {
        if (index == MEDIATOR_INDEX) {
            return false;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    @Override
    public Object _ln_getFieldValue(int index) {
        if (index == MEDIATOR_INDEX) {
            return mediator;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    @Override
    public void _ln_setFieldValue(int index, Object value) {
        if (index != MEDIATOR_INDEX) {
            throw new IllegalStateException("wrong index: " + index);
        }
        // The value is cast to the mediator type, so a value of any other type fails with a
        // ClassCastException.
        mediator = (DetailsHandlerMediatorCapable) value;
    }
}
