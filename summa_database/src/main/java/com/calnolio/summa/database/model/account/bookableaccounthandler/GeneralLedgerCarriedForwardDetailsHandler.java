package com.calnolio.summa.database.model.account.bookableaccounthandler;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.accountvalue.changeactions.GeneralLedgerCarryForwardAccountChangedAction;
import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.Journal;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.financial.ValueHolderUtil;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.ledger.GeneralLedgerCarriedForwardAccountContainer;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionModelType;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;

import java.util.Iterator;

import ln.base_data.Data;
import ln.base_data.text.TextBlock;
import ln.base_log.Logger;
import ln.base_util.Util;
import ln.imdb.DatabaseAccess;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@Persistent
public final class GeneralLedgerCarriedForwardDetailsHandler extends DefaultPersistentObject implements GeneralLedgerCarriedForwardDetailsCapable, DefaultObjectGraphMember {

    private DetailsHandlerMediatorCapable mediator;
    @Nullable
    private BookableAccount account;
    @Nullable
    private TransactionType transactionType;
    private boolean usesOriginalTransactionTypeValue;

    private static int MEDIATOR_INDEX = 0;
    private static int ACCOUNT_INDEX = 1;
    private static int TRANSACTION_TYPE_INDEX = 2;
    private static int USES_ORIGINAL_INDEX = 3;
    private static int UNUSED_INDEX = 4;

    GeneralLedgerCarriedForwardDetailsHandler(@NotNull final DetailsHandlerMediatorCapable mediator) {
        this.mediator = mediator;
    }

    @Nullable
    @Override
    public BookableAccount getGeneralLedgerCarriedForwardAccount() {
        Transaction cTx = Transaction.current();
        return (BookableAccount) readFieldValue(ACCOUNT_INDEX, cTx);
    }

    @Override
    public void setGeneralLedgerCarriedForwardAccount(@Nullable final BookableAccount aAccount) {
        Transaction cTx = Transaction.current();
        writeFieldValue(aAccount, ACCOUNT_INDEX, cTx);
        mediator.getOwner().fireVetoerModified();
    }

    @Nullable
    @Override
    public TransactionType getGeneralLedgerCarriedForwardTransactionType() {
        Transaction cTx = Transaction.current();
        return (TransactionType) readFieldValue(TRANSACTION_TYPE_INDEX, cTx);
    }

    @Override
    public void setGeneralLedgerCarriedForwardTransactionType(@Nullable final TransactionType aTransactionType) {
        Transaction cTx = Transaction.current();
        if (aTransactionType != null) {
            ValueHolderUtil.validateTransactionType(getGeneralLedgerCarriedForwardAccount(), aTransactionType);
        }
        writeFieldValue(aTransactionType, TRANSACTION_TYPE_INDEX, cTx);
        mediator.getOwner().fireVetoerModified();
    }

    @Override
    public boolean usesOriginalTransactionType() {
        Transaction cTx = Transaction.current();
        if ((BookableAccount) readFieldValue(ACCOUNT_INDEX, cTx) == null) {
            return false;
        }
        if (!(Boolean) readFieldValue(USES_ORIGINAL_INDEX, cTx)) {
            return false;
        }
        return mediator.getOwner().getTransactionCategory().equals(((BookableAccount) readFieldValue(ACCOUNT_INDEX, cTx)).getTransactionCategory());
    }

    @Override
    public void usesOriginalTransactionType(boolean aUsesOriginalTransactionTypeValue) {
        Transaction cTx = Transaction.current();
        writeFieldValue(aUsesOriginalTransactionTypeValue, USES_ORIGINAL_INDEX, cTx);
    }

    @Override
    public void setGeneralLedgerCarriedForwardAccountProperties(@Nullable GeneralLedgerCarriedForwardAccountContainer aCarriedForwardAccountContainer, boolean aUsesOriginalTransactionTypeValue) {
        Transaction cTx = Transaction.current();
        BookableAccount cAcc = mediator.getOwner();
        AccountType cAccType = cAcc.getAccountType();
        // unit type 11 is the unit currency
        if (!aUsesOriginalTransactionTypeValue && (!cAcc.isSubLedger() || (cAccType == null) || (cAccType.getUnitType() != 11))) {
            return;
        }
        GeneralLedgerCarriedForwardAccountContainer container = new GeneralLedgerCarriedForwardAccountContainer(
                (AccountTreeDataNode) SarahServerUtil.createIdentifiableViewOrNull((BookableAccount) readFieldValue(ACCOUNT_INDEX, cTx)),
                (TransactionTypeTreeDataNode) SarahServerUtil.createIdentifiableViewOrNull((TransactionType) readFieldValue(TRANSACTION_TYPE_INDEX, cTx)),
                (Boolean) readFieldValue(USES_ORIGINAL_INDEX, cTx));
        if (DatabaseAccess.current().isNewCreated(this)
                || !Util.equals(container, aCarriedForwardAccountContainer)) {
            boolean hasJournalPosted = false;
            Iterator iter = cAcc.getBookedJournals();
            while (iter.hasNext()) {
                Journal journal = (Journal) iter.next();
                if (journal.getTimeLevel().isActualTimeLevel()) {
                    hasJournalPosted = true;
                    break;
                }
            }
            LNValueStorage.current().accountValueChange(new GeneralLedgerCarryForwardAccountChangedAction(cAcc, aCarriedForwardAccountContainer, container, hasJournalPosted));
            validateCarriedForwardAccount();
            cAcc.fireAccountModelEditEvent();
        }
    }

    @Override
    public boolean isGeneralLedgerCarriedForwardAccount() {
        return SummaRoot.current().getGeneralLedgerCarriedForwardAccountConfigManager().isGeneralLedgerCarriedForwardAccount(mediator.getOwner());
    }

    @Override
    public void deregisterGeneralLedgerCarriedForwardAccount() {
        Transaction cTx = Transaction.current();
        final AccountType accType = mediator.getOwner().getAccountType();
        assert (accType != null) : "snh: account type is null";
        if (!mediator.getOwner().isSubLedger()
                || (accType.getUnitType() != 11)) {
            return;
        }
        if ((BookableAccount) readFieldValue(ACCOUNT_INDEX, cTx) == null) {
            Logger.info(TextBlock.safeValueOf("Account " + mediator.getOwner().getNameAsString() + " (OID:" + mediator.getOwner().getObjectID() + ") is a sub ledger account with no general ledger carried forward account."));
            return;
        }
        SummaRoot.current().getGeneralLedgerCarriedForwardAccountConfigManager().
                deregisterGeneralLedgerCarriedForwardAccount((BookableAccount) readFieldValue(ACCOUNT_INDEX, cTx), mediator.getOwner());
    }

    @Override
    public void resetGeneralLedgerCarriedForwardAccount() {
        Transaction cTx = Transaction.current();
        writeFieldValue(null, ACCOUNT_INDEX, cTx);
        writeFieldValue(null, TRANSACTION_TYPE_INDEX, cTx);
        writeFieldValue(false, USES_ORIGINAL_INDEX, cTx);
    }

    void registerCarriedForwardAccount(@NotNull BookableAccount aCarriedForwardedAccount) {
        Transaction cTx = Transaction.current();
        SummaRoot.current().getGeneralLedgerCarriedForwardAccountConfigManager().registerGeneralLedgerCarriedForwardAccount((BookableAccount) readFieldValue(ACCOUNT_INDEX, cTx), aCarriedForwardedAccount);
    }

    private void validateCarriedForwardAccount() {
        Transaction cTx = Transaction.current();
        BookableAccount cAcc = mediator.getOwner();
        if (PositionModelType.Sub_Ledger == cAcc.getPositionModel().getPositionModelType()) {
            AccountType accType = cAcc.getAccountType();
            if ((BookableAccount) readFieldValue(ACCOUNT_INDEX, cTx) != null
                    && accType != null) {
                if (accType.getUnitType() != 11) {
                    throw new IllegalStateException("snh: general ledger carried forward account is only for unit currency account in sub ledger!");
                }
            } else {
                if ((BookableAccount) readFieldValue(ACCOUNT_INDEX, cTx) != null
                        || accType == null) {
                    return;
                }
                if (accType.getUnitType() != 11) {
                    return;
                }
                throw new IllegalStateException("snh: every sub ledger account with unit currency needs a general ledger carried forward account!");
            }
        }
    }

    void writeXmlAttributes(@NotNull final LNElement anElement) {
        Transaction cTx = Transaction.current();
        if (mediator.getOwner().getPositionModel().getPositionModelType() != PositionModelType.Sub_Ledger) {
            return;
        }
        if ((BookableAccount) readFieldValue(ACCOUNT_INDEX, cTx) == null) {
            return;
        }
        //consistency check
        if ((TransactionType) readFieldValue(TRANSACTION_TYPE_INDEX, cTx) == null) {
            throw new IllegalStateException("snh: Account [" + mediator.getOwner().getObjectID() + "]: generalLedgerCarriedForwardAccount must have a transaction type!");
        }
        anElement.setAttribute("generalLedgerCarriedForwardAccountOID", XMLUtil.toString(((BookableAccount) readFieldValue(ACCOUNT_INDEX, cTx)).getObjectID()));
        anElement.setAttribute("generalLedgerCarriedForwardAccountTransactiontypeOID", XMLUtil.toString(((TransactionType) readFieldValue(TRANSACTION_TYPE_INDEX, cTx)).getObjectID()));
        anElement.setAttribute("usesOriginalTransactionType", XMLUtil.toString(((Boolean) readFieldValue(USES_ORIGINAL_INDEX, cTx)).booleanValue()));
    }

    void readXmlAttributes(@NotNull final LNElement anElement) {
        Transaction cTx = Transaction.current();
        if (XMLUtil.containsAttribute(anElement, "generalLedgerCarriedForwardAccountOID")) {
            AccountUtil.XMLSequence.getOrCreateFinalizer().addFinalizer(new MyGeneralLedgerCarriedForwardConfigurationFinalizer(mediator.getOwner().getObjectID(), anElement));
        }
        if (XMLUtil.containsAttribute(anElement, "generalLedgerCarriedForwardAccountIsFixedTransactionType")) {
            // the fixed transaction type attribute holds the inverse flag
            boolean useOrigTxType = !XMLUtil.getBoolean(anElement, "generalLedgerCarriedForwardAccountIsFixedTransactionType", false);
            writeFieldValue(useOrigTxType, USES_ORIGINAL_INDEX, cTx);
        } else {
            writeFieldValue(XMLUtil.getBoolean(anElement, "usesOriginalTransactionType", false), USES_ORIGINAL_INDEX, cTx);
        }
    }

    //finalizer -----------------------------------------------------------------------------------------------------------------------------------------------------------
    private class MyGeneralLedgerCarriedForwardConfigurationFinalizer implements XMLImportFinalizer.Finalizer {

        private final long ownerOid;
        private final long accountOid;
        private final long transactionTypeOid;

        public MyGeneralLedgerCarriedForwardConfigurationFinalizer(final long aOwnerOid, @NotNull final LNElement anElement) {
            ownerOid = aOwnerOid;
            accountOid = XMLUtil.getLong(anElement, "generalLedgerCarriedForwardAccountOID");
            transactionTypeOid = XMLUtil.containsAttribute(anElement, "generalLedgerCarriedForwardAccountTransactiontypeOID") ? XMLUtil.getLong(anElement, "generalLedgerCarriedForwardAccountTransactiontypeOID") : -1L;
        }

        @Override
        public void execute() {
            Transaction ctx = Transaction.current();
            writeFieldValue((BookableAccount) XMLRestoreContext.getIdentifiableThrowRuntimeException(accountOid), ACCOUNT_INDEX, ctx);
            BookableAccount owner = (BookableAccount) IdentifiableManager.current().getIdentifiableThrowRuntimeException(ownerOid);
            registerCarriedForwardAccount(owner);
            writeFieldValue((TransactionType) XMLRestoreContext.getIdentifiableThrowRuntimeException(transactionTypeOid), TRANSACTION_TYPE_INDEX, ctx);
        }
    }

    // Generated =========================================================  Generated ================  Generated =================================

    /** @generated */
    @SuppressWarnings({"unchecked", "unused"})
    public Object _ln_getFieldValue(int aIndex) {
        switch (aIndex) {
            case 3:
                return Boolean.valueOf(usesOriginalTransactionTypeValue);
            case 2:
                return this.transactionType;
            case 1:
                return this.account;
            case 0:
                return this.mediator;
            default:
                throw new IllegalStateException("wrong index: " + aIndex);
        }
    }

    /** @generated */
    @SuppressWarnings({"unchecked", "unused"})
    public void _ln_setFieldValue(int aIndex, Object value) {
        switch (aIndex) {
            case 3:
                this.usesOriginalTransactionTypeValue = ((Boolean) value).booleanValue();
                break;
            case 2:
                this.transactionType = (TransactionType) value;
                break;
            case 1:
                this.account = (BookableAccount) value;
                break;
            case 0:
                this.mediator = (DetailsHandlerMediatorCapable) value;
                break;
            default:
                throw new IllegalStateException("wrong index: " + aIndex);
        }
    }

    /** @generated */
    @SuppressWarnings("unused")
    public int _ln_getFieldCount() {
        return 4;
    }

    /** @generated */
    @SuppressWarnings({"unchecked", "unused"})
    public String _ln_getFieldName(int aIndex) {
        switch (aIndex) {
            case 3:
                return "usesOriginalTransactionType";
            case 2:
                return "generalLedgerCarriedForwardTransactionType";
            case 1:
                return "generalLedgerCarriedForwardAccount";
            case 0:
                return "mediator";
            default:
                throw new IllegalStateException("wrong index: " + aIndex);
        }
    }

    /** @generated */
    public boolean _ln_isSwappedField(int aIndex) {
        switch (aIndex) {
            case 3:
                return false;
            case 2:
                return false;
            case 1:
                return false;
            case 0:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + aIndex);
        }
    }


    /** @generated */
    private Object readFieldValue(int aIndex, Transaction aTx) {
        // our part of the fields starts at zero ...
        return _ln_getChangeManager(aTx).getFieldValue(this, aIndex + 0, aTx);
    }

    /** @generated */
    private void writeFieldValue(Object aValue, int aIndex, Transaction aTx) {
        // our part of the fields starts at zero ...
        _ln_getChangeManager(aTx).setFieldValue(this, aIndex + 0, aValue, aTx);
    }

    /** @generated */
    @SuppressWarnings({"unused"})
    private Object readSwapField(final int aIndex, final Transaction aTx) {
        return aTx.readSwapData(this, aIndex + super._ln_getFieldCount());
    }

    /** @generated */
    @SuppressWarnings({"unused"})
    private void writeSwapField(final Object aValue, final int aIndex, final Transaction aTx) {
        aTx.writeSwapData(this, aIndex + super._ln_getFieldCount(), (Data) aValue);
    }

    /** @generated */
    public GeneralLedgerCarriedForwardDetailsHandler(LogConstructorElement aLogElement) {
        super(aLogElement);
    }

    /** @generated */
    public GeneralLedgerCarriedForwardDetailsHandler(InstanceConstructorElement aSnapshotElement) {
        super(aSnapshotElement);
    }

}
