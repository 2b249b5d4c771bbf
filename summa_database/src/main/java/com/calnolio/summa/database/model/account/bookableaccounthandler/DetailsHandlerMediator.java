/*
 * Groups the detail settings of one bookable account behind a single object. It builds five
 * handlers, one each for debit/credit side, general ledger carry-forward, currency difference,
 * naming and saldo switch, and passes each account-detail call on to one of them. Every handler is
 * built with a reference back to this mediator, and the owning account is kept here and exposed
 * through getOwner. XML import and export fan out to four of the handlers in a fixed sequence, and
 * the saldo switch handler takes no part in them. The indexed _ln_ accessors expose the owner and
 * the five handlers as six persistent fields, using indices 0 to 5 in the same order in every
 * switch.
 */
package com.calnolio.summa.database.model.account.bookableaccounthandler;

import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.ledger.GeneralLedgerCarriedForwardAccountContainer;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import ln.base_data.Data;
import ln.base_data.text.NameData;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Bundles the objects responsible for defining the details of an account.
 */
public final class DetailsHandlerMediator extends DefaultPersistentObject implements DetailsHandlerMediatorCapable,
        DefaultObjectGraphMember {

    /**
     * Account these details belong to; only the owner-taking constructor assigns it, and it is
     * persisted as field 0.
     */
    private BookableAccount                          owner;
    /**
     * The handlers are persisted as fields 1 to 5 in the order declared here, which differs from
     * the order the constructor creates them in.
     */
    private GeneralLedgerCarriedForwardDetailsHandler generalLedgerCarriedForwardDetailsHandler;
    private NamingDetailsHandler                     namingDetailsHandler;
    private DebitCreditDetailsHandler                debitCreditDetailsHandler;
    private CurrencyDifferenceDetailsHandler currencyDifferenceDetailsHandler;
    private LedgerSaldoSwitchDetailHandler ledgerSaldoSwitchDetailHandler;

    // Indices of the persistent fields, followed by their count
    private static int OWNER_FIELD = 0;
    private static int GENERAL_LEDGER_CARRIED_FORWARD_DETAILS_HANDLER_FIELD = 1;
    private static int NAMING_DETAILS_HANDLER_FIELD = 2;
    private static int DEBIT_CREDIT_DETAILS_HANDLER_FIELD = 3;
    private static int CURRENCY_DIFFERENCE_DETAILS_HANDLER_FIELD = 4;
    private static int LEDGER_SALDO_SWITCH_DETAIL_HANDLER_FIELD = 5;
    /**
     * Must equal the value returned by _ln_getFieldCount and the number of cases in each _ln_
     * switch; the switches use literals, so changing a constant alone changes no mapping.
     */
    private static int FIELD_COUNT = 6;

    /**
     * Constructs a new {@code DetailsHandlerMediator} object.
     */
    public DetailsHandlerMediator(BookableAccount owner) {
        // The owner is assigned before any handler exists, so a handler constructor that asks the
        // mediator for its owner gets the account rather than null.
        this.owner = owner;
        // Each handler receives this mediator while it is still being built: when
        // DebitCreditDetailsHandler's constructor runs, the other four handler fields are still
        // null, so reordering these lines changes which handlers a constructor could reach.
        this.debitCreditDetailsHandler = new DebitCreditDetailsHandler(this);
        this.generalLedgerCarriedForwardDetailsHandler = new GeneralLedgerCarriedForwardDetailsHandler(this);
        this.currencyDifferenceDetailsHandler = new CurrencyDifferenceDetailsHandler(this);
        this.namingDetailsHandler = new NamingDetailsHandler(this);
        this.ledgerSaldoSwitchDetailHandler = new LedgerSaldoSwitchDetailHandler(this);
    }

    /**
     * Neither this nor the InstanceConstructorElement constructor assigns any field of this class,
     * so any field that super(element) does not set stays null, and a delegating method would then
     * throw NullPointerException.
     */
    public DetailsHandlerMediator(LogConstructorElement element) {
        super(element);
    }

    public DetailsHandlerMediator(InstanceConstructorElement element) {
        super(element);
    }

    @Override
    public BookableAccount getOwner() {
        return owner;
    }

    @Override
    public void handleSaldoSwitch(AccountTreeDataNode accountTreeDataNode) {
        // The only call served by the saldo switch handler.
        ledgerSaldoSwitchDetailHandler.handleSaldoSwitch(accountTreeDataNode);
    }

    @Override
    public BookableAccount getCurrencyDifferenceAccount() {
        // This and the following currency difference methods pass their arguments unchanged to
        // currencyDifferenceDetailsHandler and return its result; the mediator adds no checks or
        // caching.
        return currencyDifferenceDetailsHandler.getCurrencyDifferenceAccount();
    }

    @Override
    public void setCurrencyDifferenceAccount(BookableAccount currencyDifferenceAccount) {
        currencyDifferenceDetailsHandler.setCurrencyDifferenceAccount(currencyDifferenceAccount);
    }

    @Override
    public void setDisclosureAccount(boolean disclosure) {
        currencyDifferenceDetailsHandler.setDisclosureAccount(disclosure);
    }

    @Override
    public boolean hasCurrencyDifferenceAccount() {
        return currencyDifferenceDetailsHandler.hasCurrencyDifferenceAccount();
    }

    @Override
    public boolean hasCurrencyDifferenceMasterAccount() {
        return currencyDifferenceDetailsHandler.hasCurrencyDifferenceMasterAccount();
    }

    @Override
    public boolean isCurrencyDifferenceAccount() {
        return currencyDifferenceDetailsHandler.isCurrencyDifferenceAccount();
    }

    @Override
    public Account getCurrencyDifferenceMasterAccount() {
        return currencyDifferenceDetailsHandler.getCurrencyDifferenceMasterAccount();
    }

    @Override
    public void setCurrencyDifferenceMasterAccount(@Nullable Account currencyDifferenceMasterAccount, boolean createCurrencyDifferenceAccount) {
        // A null master account is allowed by the annotation and is forwarded as null.
        currencyDifferenceDetailsHandler.setCurrencyDifferenceMasterAccount(currencyDifferenceMasterAccount, createCurrencyDifferenceAccount);
    }

    @Override
    public DebitCreditType getDebitCreditTypeForCurrencyDifferenceMasterAccount() {
        // Answered by the currency difference handler, not the debit/credit handler, even though
        // it returns a DebitCreditType.
        return currencyDifferenceDetailsHandler.getDebitCreditTypeForCurrencyDifferenceMasterAccount();
    }

    @Override
    public void changeAccountTypeOfCurrencyDifferenceAccount(AccountType accountTypeOfMasterAccount, boolean changeCurrencyDifferenceAccount, boolean retroactive) {
        currencyDifferenceDetailsHandler.changeAccountTypeOfCurrencyDifferenceAccount(accountTypeOfMasterAccount, changeCurrencyDifferenceAccount, retroactive);
    }

    @Override
    public void createNewCurrencyDifferenceAccount() {
        currencyDifferenceDetailsHandler.createNewCurrencyDifferenceAccount();
    }

    @Override
    public DebitCreditType getDebitCreditType() {
        return debitCreditDetailsHandler.getDebitCreditType();
    }

    @Override
    public void setDebitCreditType(DebitCreditType debitCreditType) {
        debitCreditDetailsHandler.setDebitCreditType(debitCreditType);
    }

    @Override
    public boolean hasIndividualDebitCreditType() {
        return debitCreditDetailsHandler.hasIndividualDebitCreditType();
    }

    @Override
    public void setDebitCreditTypeForCurrencyDifferenceAccount(DebitCreditType debitCreditType) {
        // Handled by the debit/credit handler, although it concerns the currency difference
        // account.
        debitCreditDetailsHandler.setDebitCreditTypeForCurrencyDifferenceAccount(debitCreditType);
    }

    @Override
    public void setGeneralLedgerCarriedForwardAccountProperties(GeneralLedgerCarriedForwardAccountContainer accountProperties, boolean removeTransactionType) {
        // This and the following carry-forward methods go to
        // generalLedgerCarriedForwardDetailsHandler, with nullable account and transaction type
        // arguments passed through as given.
        generalLedgerCarriedForwardDetailsHandler.setGeneralLedgerCarriedForwardAccountProperties(accountProperties, removeTransactionType);
    }

    @Override
    public boolean isGeneralLedgerCarriedForwardAccount() {
        return generalLedgerCarriedForwardDetailsHandler.isGeneralLedgerCarriedForwardAccount();
    }

    @Override
    public BookableAccount getGeneralLedgerCarriedForwardAccount() {
        return generalLedgerCarriedForwardDetailsHandler.getGeneralLedgerCarriedForwardAccount();
    }

    @Override
    public void setGeneralLedgerCarriedForwardAccount(@Nullable BookableAccount generalLedgerCarriedForwardAccount) {
        generalLedgerCarriedForwardDetailsHandler.setGeneralLedgerCarriedForwardAccount(generalLedgerCarriedForwardAccount);
    }

    @Override
    public TransactionType getGeneralLedgerCarriedForwardTransactionType() {
        return generalLedgerCarriedForwardDetailsHandler.getGeneralLedgerCarriedForwardTransactionType();
    }

    @Override
    public void setGeneralLedgerCarriedForwardTransactionType(@Nullable TransactionType generalLedgerCarriedForwardTransactionType) {
        generalLedgerCarriedForwardDetailsHandler.setGeneralLedgerCarriedForwardTransactionType(generalLedgerCarriedForwardTransactionType);
    }

    @Override
    public boolean usesOriginalTransactionType() {
        return generalLedgerCarriedForwardDetailsHandler.usesOriginalTransactionType();
    }

    @Override
    public void usesOriginalTransactionType(boolean useOriginalTransactionType) {
        generalLedgerCarriedForwardDetailsHandler.usesOriginalTransactionType(useOriginalTransactionType);
    }

    @Override
    public void deregisterGeneralLedgerCarriedForwardAccount() {
        generalLedgerCarriedForwardDetailsHandler.deregisterGeneralLedgerCarriedForwardAccount();
    }

    @Override
    public void resetGeneralLedgerCarriedForwardAccount() {
        generalLedgerCarriedForwardDetailsHandler.resetGeneralLedgerCarriedForwardAccount();
    }

    @Override
    public void legalEntityPartnerNameChanged() {
        // This and the following naming methods go to namingDetailsHandler, which also serves the
        // currency difference account's initial names.
        namingDetailsHandler.legalEntityPartnerNameChanged();
    }

    @Override
    public void nameChanged(boolean restoreDynamicNamingPattern) {
        namingDetailsHandler.nameChanged(restoreDynamicNamingPattern);
    }

    @Override
    public boolean hasIndividualName() {
        return namingDetailsHandler.hasIndividualName();
    }

    @Override
    public boolean setIndividualName(boolean individualName) {
        // The boolean comes from the naming handler unchanged.
        return namingDetailsHandler.setIndividualName(individualName);
    }

    @Override
    public void setInitialNameOnCurrencyDifferenceAccount() {
        namingDetailsHandler.setInitialNameOnCurrencyDifferenceAccount();
    }

    @Override
    public void setInitialDynamicAttributeNamesOnCurrencyDifferenceAccount() {
        namingDetailsHandler.setInitialDynamicAttributeNamesOnCurrencyDifferenceAccount();
    }

    @Override
    @NotNull
    public NameData getCurrencyDifferenceMasterAccountName() {
        // The @NotNull promise rests on the naming handler's result; nothing here checks it.
        return namingDetailsHandler.getCurrencyDifferenceMasterAccountName();
    }

    @Override
    public void initByXMLElement(LNElement xmlElement) {
        // Reads debit/credit, naming, currency difference and then carry-forward attributes from
        // the same element; the saldo switch handler is not involved, so its state is neither read
        // nor written as XML.
        debitCreditDetailsHandler.readDebitAccountFlag(xmlElement);
        namingDetailsHandler.readIndividualNameAttribute(xmlElement);
        currencyDifferenceDetailsHandler.importXMLAttributes(xmlElement);
        generalLedgerCarriedForwardDetailsHandler.readXmlAttributes(xmlElement);
    }

    @Override
    public void fillXMLElement(LNElement xmlElement) {
        // Writes the same four handlers' attributes, but with naming last rather than second as on
        // import.
        debitCreditDetailsHandler.writeDebitAccountFlag(xmlElement);
        currencyDifferenceDetailsHandler.exportXMLAttributes(xmlElement);
        generalLedgerCarriedForwardDetailsHandler.writeXmlAttributes(xmlElement);
        namingDetailsHandler.writeIndividualNameAttribute(xmlElement);
    }

    /**
     * Index-based read of the persistent fields: 0 is owner and 1 to 5 are the handlers in
     * declaration order, so index 4 returns currencyDifferenceDetailsHandler. Any other index,
     * such as 6 or -1, leaves the switch and ends in IllegalStateException "wrong index: 6".
     */
    public Object _ln_getFieldValue(int index) {
        try {
            switch (index) {
                case 0:
                    return owner;
                case 1:
                    return generalLedgerCarriedForwardDetailsHandler;
                case 2:
                    return namingDetailsHandler;
                case 3:
                    return debitCreditDetailsHandler;
                case 4:
                    return currencyDifferenceDetailsHandler;
                case 5:
                    return ledgerSaldoSwitchDetailHandler;
                default:
                    break;
            }
        } catch (IllegalStateException e) {
            // propagate returns its argument unchanged, so the same IllegalStateException is
            // rethrown.
            throw propagate(e);
        }
        throw new IllegalStateException(new StringBuilder().append("wrong index: ").append(index).toString());
    }

    /**
     * Uses the same index mapping as _ln_getFieldValue. Each value is cast to its field's type, so
     * a wrong type raises ClassCastException, which escapes because the catch handles only
     * IllegalStateException.
     */
    public void _ln_setFieldValue(int index, Object value) {
        try {
            switch (index) {
                case 0:
                    owner = (BookableAccount) value;
                    return;
                case 1:
                    generalLedgerCarriedForwardDetailsHandler = (GeneralLedgerCarriedForwardDetailsHandler) value;
                    return;
                case 2:
                    namingDetailsHandler = (NamingDetailsHandler) value;
                    return;
                case 3:
                    debitCreditDetailsHandler = (DebitCreditDetailsHandler) value;
                    return;
                case 4:
                    currencyDifferenceDetailsHandler = (CurrencyDifferenceDetailsHandler) value;
                    return;
                case 5:
                    ledgerSaldoSwitchDetailHandler = (LedgerSaldoSwitchDetailHandler) value;
                    return;
                default:
                    break;
            }
        } catch (IllegalStateException e) {
            throw propagate(e);
        }
        throw new IllegalStateException(new StringBuilder().append("wrong index: ").append(index).toString());
    }

    @Override
    public int _ln_getFieldCount() {
        // Counts only this class's six fields, matching FIELD_COUNT and the switch cases; adding a
        // field means updating this value, the constants and all four switches together.
        return 6;
    }

    public String _ln_getFieldName(int index) {
        try {
            switch (index) {
                case 0:
                    return "owner";
                case 1:
                    return "generalLedgerCarriedForwardDetailsHandler";
                case 2:
                    return "namingDetailsHandler";
                case 3:
                    return "debitCreditDetailsHandler";
                case 4:
                    return "currencyDifferenceDetailsHandler";
                case 5:
                    return "ledgerSaldoSwitchDetailHandler";
                default:
                    break;
            }
        } catch (IllegalStateException e) {
            throw propagate(e);
        }
        throw new IllegalStateException(new StringBuilder().append("wrong index: ").append(index).toString());
    }

    /**
     * Every valid index yields false, so no field here is marked as swapped; out-of-range indices
     * still throw.
     */
    public boolean _ln_isSwappedField(int index) {
        try {
            switch (index) {
                case 0:
                    return false;
                case 1:
                    return false;
                case 2:
                    return false;
                case 3:
                    return false;
                case 4:
                    return false;
                case 5:
                    return false;
                default:
                    break;
            }
        } catch (IllegalStateException e) {
            throw propagate(e);
        }
        throw new IllegalStateException(new StringBuilder().append("wrong index: ").append(index).toString());
    }

    /**
     * The index is passed to the transaction's change manager as is, since adding 0 leaves it
     * unchanged; writePersistentField does the same.
     */
    private Object readPersistentField(int index, Transaction transaction) {
        return _ln_getChangeManager(transaction).getFieldValue(this, index + 0, transaction);
    }

    private void writePersistentField(Object value, int index, Transaction transaction) {
        _ln_getChangeManager(transaction).setFieldValue(this, index + 0, value, transaction);
    }

    /**
     * Swap slots start after the superclass's fields: if super._ln_getFieldCount() returned 3,
     * index 2 would map to slot 5. The write casts the value to Data, so a value of another type
     * fails with ClassCastException.
     */
    private Object readSwappedField(int index, Transaction transaction) {
        return transaction.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwappedField(Object value, int index, Transaction transaction) {
        transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * Returns the exception as given; callers throw the result themselves.
     */
    private static IllegalStateException propagate(IllegalStateException e) {
        return e;
    }
}
