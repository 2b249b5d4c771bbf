/*
 * Persistent holder of a bookable account's debit/credit setting, reached through a mediator that
 * supplies the owning account and its currency difference links. The stored type is field index 1
 * and is only read and written through the current transaction's change manager. The type returned
 * to callers depends on the owner's parent: no parent gives DEBIT, a folder parent gives the
 * stored value, and any other parent passes down its own type. Setting a new type validates it,
 * propagates it, checks it against a master account and schedules a client event; XML import and
 * export map the stored type to a boolean attribute.
 */
package com.calnolio.summa.database.model.account.bookableaccounthandler;

import com.calnolio.sarah.database.modelaccess.NotificationHandler;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.account.BookableAccountValidator;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.notification.AccountValueClientNotificationEvent;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

@Persistent
public final class DebitCreditDetailsHandler extends DefaultPersistentObject implements DebitCreditDetailsCapable, DefaultObjectGraphMember {

    /**
     * Index 0 of the persistent field layout; gives access to the owning account and its currency
     * difference accounts.
     */
    private DetailsHandlerMediatorCapable mediator;
    /**
     * Index 1; accessed through readField and writeField so that changes go through the
     * transaction.
     */
    private DebitCreditType debitCreditType;

    private static int spareIndex = 2;
    private static int mediatorIndex = 0;
    private static int debitCreditTypeIndex = 1;

    /**
     * Needs an active transaction, because the initial stored type DEBIT is written through its
     * change manager.
     */
    DebitCreditDetailsHandler(DetailsHandlerMediatorCapable mediator) {
        Transaction transaction = Transaction.current();
        this.writeField(DebitCreditType.DEBIT, debitCreditTypeIndex, transaction);
        this.mediator = mediator;
    }

    @Override
    public DebitCreditType getDebitCreditType() {
        // Example: an account under a folder parent returns its own stored CREDIT, while the same
        // account under a non-folder parent with DEBIT returns DEBIT whatever is stored.
        Transaction transaction = Transaction.current();
        FinancialPosition parent = this.mediator.getOwner().getParentPosition();
        if (parent == null) {
            return DebitCreditType.DEBIT;
        } else if (parent.isFolder()) {
            return (DebitCreditType) this.readField(debitCreditTypeIndex, transaction);
        }
        return parent.getDebitCreditType();
    }

    @Override
    public void setDebitCreditType(DebitCreditType debitCreditType) {
        // The comparison uses the effective type, so setting the value already returned does
        // nothing: no validation, write or notification. If validation throws, nothing is written.
        Transaction transaction = Transaction.current();
        DebitCreditType currentType = this.getDebitCreditType();
        if (currentType != debitCreditType) {
            BookableAccount owner = this.mediator.getOwner();
            BookableAccountValidator.validateForNewDebitCreditConfiguration(owner, debitCreditType);
            this.writeField(debitCreditType, debitCreditTypeIndex, transaction);

            if (owner.hasACurrencyDifferenceAccount()) {
                // Reads back the value just written, so the difference account receives the new
                // type.
                this.mediator.setDebitCreditTypeForCurrencyDifferenceAccount((DebitCreditType) this.readField(DebitCreditDetailsHandler.debitCreditTypeIndex, transaction));
            }
            // Runs after the write. If this owner is itself a currency difference account whose
            // type now differs from its master's, it throws an IllegalStateException with a
            // message naming both accounts.
            if (owner.isCurrencyDifferenceAccount() && mediator.getDebitCreditTypeForCurrencyDifferenceMasterAccount() != getDebitCreditType()) {
                UIText textDE = UIText.textDE("Die Soll=Haben-Einstellung des Delta-Währungskontos '%1' entspricht nicht der Soll=Haben-Einstellung des zugehörigen Kontos '%2'!").param("%1", owner.getName())
                        .param("%2", mediator.getCurrencyDifferenceMasterAccountName())
                        .build();
                throw new IllegalStateException(DisplayDataFormatContextManager.toDisplayString(textDE));
            }
            // Schedules a clear-all account value client event for the current revision; only
            // reached when the type changed and all checks passed.
            NotificationHandler.current().schedule(AccountValueClientNotificationEvent.clearAllEvent(Transaction.current().getRevision().getRevisionID()));
        }

    }

    @Override
    public boolean hasIndividualDebitCreditType() {
        FinancialPosition parent = this.mediator.getOwner().getParentPosition();
        return parent != null && parent.isFolder();
    }

    @Override
    public void setDebitCreditTypeForCurrencyDifferenceAccount(DebitCreditType debitCreditTypeForCurrencyDifferenceAccount) {
        // Delegates to the difference account's own setDebitCreditType, so that account runs its
        // own validation and master check.
        this.mediator.getCurrencyDifferenceAccount().setDebitCreditType(debitCreditTypeForCurrencyDifferenceAccount);
    }

    /**
     * A missing isDebitAccount attribute counts as true and so gives DEBIT; the result overwrites
     * the stored field.
     */
    final void readDebitAccountFlag(LNElement element) {
        DebitCreditType debitCreditType;
        Transaction transaction = Transaction.current();
        boolean value = XMLUtil.getBoolean(element, "isDebitAccount", true);
        debitCreditType = value ? DebitCreditType.DEBIT : DebitCreditType.CREDIT;
        this.writeField(debitCreditType, debitCreditTypeIndex, transaction);
    }

    /**
     * Exports the stored field, not the effective type, so an inherited type is not what gets
     * written. A null stored type makes the enum switch throw NullPointerException.
     */
    final void writeDebitAccountFlag(LNElement element) {
        Transaction transaction = Transaction.current();
        DebitCreditType type = (DebitCreditType) this.readField(debitCreditTypeIndex, transaction);
        boolean value = false;
        switch (type) {
            case DEBIT:
                value = true;
                break;
            case CREDIT:
                value = false;
                break;
            default:
                throw new IllegalStateException("snh: an account must be debit or credit!");
        }
        element.setAttribute("isDebitAccount", XMLUtil.toString(value));
    }

    /**
     * Raw field access by index: 0 is mediator and 1 is debitCreditType; any other index throws.
     */
    public Object _ln_getFieldValue(int index) {
        switch (index) {
            case 0: {
                return this.mediator;
            }
            case 1: {
                return this.debitCreditType;
            }
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    public void _ln_setFieldValue(int index, Object value) {
        switch (index) {
            case 0: {
                this.mediator = (DetailsHandlerMediatorCapable) value;
                return;
            }
            case 1: {
                this.debitCreditType = (DebitCreditType) value;
                return;
            }
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    @Override
    public int _ln_getFieldCount() {
        return 2;
    }

    public String _ln_getFieldName(int index) {
        switch (index) {
            case 0: {
                return "mediator";
            }
            case 1: {
                return "debitCreditType";
            }
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    /**
     * No field uses swap storage.
     */
    public boolean _ln_isSwappedField(int index) {
        switch (index) {
            case 0: {
                return false;
            }
            case 1: {
                return false;
            }
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    /**
     * Persistent fields start at offset 0, so the index goes to the change manager unchanged.
     */
    private Object readField(int index, Transaction transaction) {
        return _ln_getChangeManager(transaction).getFieldValue(this, index + 0, transaction);
    }

    private void writeField(Object value, int index, Transaction transaction) {
        _ln_getChangeManager(transaction).setFieldValue(this, index + 0, value, transaction);
    }

    private Object readSwapField(int index, Transaction transaction) {
        // Swap data indices are offset past the superclass's field count.
        return transaction.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapField(Object value, int index, Transaction transaction) {
        transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    public DebitCreditDetailsHandler(LogConstructorElement log) {
        super(log);
    }

    public DebitCreditDetailsHandler(InstanceConstructorElement instance) {
        super(instance);
    }
}
