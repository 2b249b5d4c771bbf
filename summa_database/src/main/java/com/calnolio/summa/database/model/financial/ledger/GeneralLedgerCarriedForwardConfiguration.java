/*
 * Holds a sub-ledger's settings for carrying balances forward to the general ledger: a target
 * account, a transaction type, and two flags for keeping the original transaction type and the
 * original partner. Every property is read and written through the current transaction's change
 * manager by field index, and the index switch methods near the end map those indices to the Java
 * fields. Changes come in from the UI as a view map, from XML import (whose object references are
 * resolved later by a finalizer), and from listener callbacks when the account or type is deleted
 * or moved. Each change that touches stored values ends by notifying the owning sub-ledger.
 */
package com.calnolio.summa.database.model.financial.ledger;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.listener.DefaultPropertyChangeEvent;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListener;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.listener.PersistentNotificationKey;
import com.calnolio.identifiable.database.model.listener.PropertyChangeEvent;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.AccountValueStoringEngine;
import com.calnolio.summa.database.model.businessevent.BookingEntry;
import com.calnolio.summa.database.model.businessevent.BusinessEvent;
import com.calnolio.summa.database.model.businessevent.BusinessEventIterator;
import com.calnolio.summa.database.model.businessevent.EntryManager;
import com.calnolio.summa.database.model.businessevent.StructureChangeEntryUpdateValidator;
import com.calnolio.summa.database.model.businessevent.WithinUpdateRunner;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.shared.ledger.GeneralLedgerCarriedForwardAccountContainer;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;

import java.util.Iterator;
import java.util.Map;
import java.util.Set;
import java.util.function.Predicate;

import ln.base_data.Data;
import ln.base_data.i18n.UITextBlock;
import ln.base_util.IteratorUtil;
import ln.base_util.Util;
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
public class GeneralLedgerCarriedForwardConfiguration extends DefaultPersistentObject implements PersistentListener, DefaultObjectGraphMember
{
    /**
     * Index 0; together with the fields below, it is reached through readFieldValue and
     * writeFieldValue, not read directly, except in the index switch methods.
     */
    @Nullable private BookableAccount account;
    @Nullable private TransactionType transactionType;
    private boolean usesOriginalTypeFlag;
    private boolean useOriginalPartnerFlag;
    /**
     * Index 4; assigned directly in the constructors and used by notifyModified and
     * updateUseOriginalPartner to reach the owning sub-ledger.
     */
    @NotNull private SubLedger owner;

    /**
     * Both flags are written as false through the change manager so that later Boolean unboxing
     * reads never see null; account and type stay unset.
     */
    public GeneralLedgerCarriedForwardConfiguration(@NotNull SubLedger owner)
    {
        super();
        Transaction txn = Transaction.current();
        writeFieldValue(false, usesOriginalTypeIndex, txn);
        writeFieldValue(false, useOriginalPartnerIndex, txn);
        this.owner = owner;
    }

    /**
     * Same defaults as the plain constructor, then any XML values override them; a null element
     * leaves the defaults untouched.
     */
    public GeneralLedgerCarriedForwardConfiguration(@NotNull SubLedger owner, @Nullable LNElement element)
    {
        super();
        Transaction txn = Transaction.current();
        writeFieldValue(false, usesOriginalTypeIndex, txn);
        writeFieldValue(false, useOriginalPartnerIndex, txn);
        this.owner = owner;
        loadFromXML(element);
    }

    @Nullable
    public TransactionType getTransactionType()
    {
        Transaction txn = Transaction.current();
        return (TransactionType) readFieldValue(transactionTypeIndex, txn);
    }

    /**
     * Reports true only when an account is set and the flag is on; with no account the stored flag
     * is ignored, so the flag written by the setter below can read back as false.
     */
    public boolean usesOriginalTransactionType()
    {
        Transaction txn = Transaction.current();
        return readFieldValue(accountIndex, txn) != null && (Boolean) readFieldValue(usesOriginalTypeIndex, txn);
    }

    /**
     * Subscribes to the current account and transaction type, so that deleting either one reaches
     * subjectKilled and moving the account reaches propertyChange.
     */
    @Override
    public void register(ListenerRegistrationHelper register)
    {
        Transaction txn = Transaction.current();
        register.register((BookableAccount) readFieldValue(accountIndex, txn));
        register.register((TransactionType) readFieldValue(transactionTypeIndex, txn));
    }

    /**
     * Reacts only to a parent-position change event; if the old and new positions belong to
     * different position models, the whole configuration is cleared. Moving within the same model
     * keeps it.
     */
    public void propertyChange(PersistentNotificationKey notificationKey, PropertyChangeEvent eventObject)
    {
        if (Util.equals(eventObject.getPropertyName(), "ParentPositionChangeProperties.property_parentPositionChange") && eventObject instanceof DefaultPropertyChangeEvent)
        {
            // The old and new values are cast to Position, so this event must carry non-null
            // positions on both sides.
            boolean sameModel = Util.equals(((Position) ((DefaultPropertyChangeEvent) eventObject).getOldValue()).getPositionModel(),
                    ((Position) ((DefaultPropertyChangeEvent) eventObject).getNewValue()).getPositionModel());
            if (!sameModel)
            {
                resetConfiguration();
            }
        }
    }

    /**
     * A deleted account invalidates everything, so all four values are reset; a deleted
     * transaction type clears only the type and keeps the account and flags.
     */
    public void subjectKilled(PersistentListenerSubject subject)
    {
        Transaction txn = Transaction.current();
        if (Util.equals(subject, readFieldValue(accountIndex, txn)))
        {
            resetConfiguration();
        }
        else if (Util.equals(subject, readFieldValue(transactionTypeIndex, txn)))
        {
            writeFieldValue(null, transactionTypeIndex, txn);
            notifyModified();
        }
    }

    @Nullable
    public BookableAccount getAccount()
    {
        Transaction txn = Transaction.current();
        return (BookableAccount) readFieldValue(accountIndex, txn);
    }

    public void setAccount(@Nullable BookableAccount account)
    {
        writeFieldValue(account, accountIndex, Transaction.current());
    }

    public void setTransactionType(@Nullable TransactionType transactionType)
    {
        writeFieldValue(transactionType, transactionTypeIndex, Transaction.current());
    }

    public void usesOriginalTransactionType(boolean flag)
    {
        Transaction txn = Transaction.current();
        writeFieldValue(flag, usesOriginalTypeIndex, txn);
    }

    public boolean useOriginalPartner()
    {
        Transaction txn = Transaction.current();
        return (Boolean) readFieldValue(useOriginalPartnerIndex, txn);
    }

    /**
     * Keys written here are the same keys applyViewMap reads back; the flag entry goes through
     * usesOriginalTransactionType, so it is false whenever no account is set.
     */
    void fillViewMap(Map<String, Object> viewMap)
    {
        viewMap.put("subLedgersGeneralLedgerCarriedForwardAccount", SarahServerUtil.createIdentifiableViewOrNull(getAccount()));
        viewMap.put("subLedgersGeneralLedgerCarriedForwardTransactionType", SarahServerUtil.createIdentifiableViewOrNull(getTransactionType()));
        viewMap.put("subLedgersGeneralLedgerCarriedForwardUsesOriginalTransactionType", usesOriginalTransactionType());
        viewMap.put("subLedgersGeneralLedgerCarriedForwardUsesOriginalPartner", useOriginalPartner());
    }

    /**
     * Applies a UI edit and notifies the owner once at the end.
     */
    void applyViewMap(Map<String, Object> viewMap)
    {
        Transaction txn = Transaction.current();
        // Both sides are unboxed, so the view map must contain the partner flag, and a missing
        // entry fails with a NullPointerException.
        boolean partnerInformationChanged = ((Boolean) readFieldValue(useOriginalPartnerIndex, txn)).booleanValue() !=
                ((Boolean) viewMap.get("subLedgersGeneralLedgerCarriedForwardUsesOriginalPartner")).booleanValue();
        // A change to the partner flag first throws a confirmation request back to the user; the
        // client has to resend the map with the force key before the costly recalculation below is
        // allowed to start.
        if (partnerInformationChanged && !viewMap.containsKey("SUB_LEDGER_FORCE_PARTNER_CHANGE_CALCULATION"))
        {
            throw new IllegalUserActionException((Data) UITextBlock.DE("Sie haben den Übertrag für die Dimension 'Partner' geändert. Die erneute Berechnung des Übertrags kann ggf. \neinige Zeit in Anspruch nehmen. Möchten Sie fortfahren?"),
                    "ConfirmSubLedgerPartnerInformationChange");
        }

        writeFieldValue((BookableAccount) viewMap.get("subLedgersGeneralLedgerCarriedForwardAccount"), accountIndex, txn);
        // an account saved without a type takes the default type, as the accounts made from it need one
        TransactionType transactionType = (TransactionType) viewMap.get("subLedgersGeneralLedgerCarriedForwardTransactionType");
        // Example: account set and type null gives the default type; account null and type null
        // stores null; any non-null type is stored as given.
        writeFieldValue(transactionType == null && viewMap.get("subLedgersGeneralLedgerCarriedForwardAccount") != null
                ? SummaRoot.current().getTransactionTypeModel().getDefaultTransactionType() : transactionType, transactionTypeIndex, txn);
        writeFieldValue(((Boolean) viewMap.get("subLedgersGeneralLedgerCarriedForwardUsesOriginalTransactionType")).booleanValue(), usesOriginalTypeIndex, txn);
        // The partner flag is not written directly but through updateUseOriginalPartner, which
        // recalculates the affected business events when the value actually changes.
        updateUseOriginalPartner((Boolean) viewMap.get("subLedgersGeneralLedgerCarriedForwardUsesOriginalPartner"));
        notifyModified();
    }

    /**
     * Builds a shared transfer object from the account and type views and the effective
     * original-type flag; null account or type yields null views.
     */
    @NotNull
    public GeneralLedgerCarriedForwardAccountContainer createContainer()
    {
        return new GeneralLedgerCarriedForwardAccountContainer((AccountTreeDataNode) SarahServerUtil.createIdentifiableViewOrNull(getAccount()),
                (TransactionTypeTreeDataNode) SarahServerUtil.createIdentifiableViewOrNull(getTransactionType()), usesOriginalTransactionType());
    }

    /**
     * Runs only when the configured account is among the affected accounts and a type is set. The
     * type is then replaced by the default if it is already the default or no longer belongs to
     * the given category.
     */
    void resetTransactionTypeIfInvalid(Set<Account> affectedAccounts, TransactionCategory category)
    {
        Transaction txn = Transaction.current();
        if (affectedAccounts.contains(readFieldValue(accountIndex, txn)) && readFieldValue(transactionTypeIndex, txn) != null)
        {
            if (Util.equals(SummaRoot.current().getTransactionTypeModel().getDefaultTransactionType(), readFieldValue(transactionTypeIndex, txn)) ||
                    !category.containsTransactionType((TransactionType) readFieldValue(transactionTypeIndex, txn)))
            {
                writeFieldValue(SummaRoot.current().getTransactionTypeModel().getDefaultTransactionType(), transactionTypeIndex, txn);
                notifyModified();
            }
        }
    }

    /**
     * Does nothing when the requested value equals the stored flag; otherwise the write is wrapped
     * in a runner and handed to the business-event update, so the flag changes together with the
     * recalculation of the matching events.
     */
    private void updateUseOriginalPartner(final boolean shouldUsePartnerInformation)
    {
        Transaction txn = Transaction.current();
        if ((Boolean) readFieldValue(useOriginalPartnerIndex, txn) != shouldUsePartnerInformation)
        {
            WithinUpdateRunner runner = new WithinUpdateRunner()
            {
                @Override
                public boolean storeValuesBeforeExecuting()
                {
                    return true;
                }

                @Override
                public void run()
                {
                    // Inside the runner the flag is written in the transaction current at
                    // execution time, which is not necessarily the one captured by the enclosing
                    // method.
                    Transaction txn = Transaction.current();
                    writeFieldValue(shouldUsePartnerInformation, useOriginalPartnerIndex, txn);
                }
            };

            // An event qualifies if at least one of its entries has a non-default partner item and
            // is booked on a sub-ledger account; events without partner data are left out of the
            // recalculation.
            Predicate<BusinessEvent> entryFilter = event ->
            {
                Iterator<BookingEntry> entryIterator = EntryManager.getEntries(event);
                while (entryIterator.hasNext())
                {
                    BookingEntry entry = entryIterator.next();
                    if (!entry.getLegalEntityPartnerItem().isDefault() && entry.getAccount().isSubLedger())
                    {
                        return true;
                    }
                }
                return false;
            };

            // Events are collected per account of the owning sub-ledger, so one event that books
            // to two of its accounts comes out twice; the duplicate filter passes it through only
            // once.
            Iterator<Account> accountIterator = owner.getAllAccounts();
            BusinessEventIterator beIterator = new BusinessEventIterator(accountIterator, entryFilter);
            IteratorUtil.RemoveDuplicateIterator<BusinessEvent> filterDup = new IteratorUtil.RemoveDuplicateIterator<BusinessEvent>(beIterator);

            // The events are updated with the currency-difference account change validator, and
            // the runner that flips the flag is passed along with them.
            AccountValueStoringEngine.updateBusinessEvents(filterDup,
                    StructureChangeEntryUpdateValidator.getCurrencyDifferenceAccountChangeValidatorInstance(), runner);
        }
    }

    /**
     * Clears the account and type and sets both flags to false, the same state a new instance
     * starts in, then notifies the owner.
     */
    private void resetConfiguration()
    {
        Transaction txn = Transaction.current();
        writeFieldValue(null, accountIndex, txn);
        writeFieldValue(null, transactionTypeIndex, txn);
        writeFieldValue(false, usesOriginalTypeIndex, txn);
        writeFieldValue(false, useOriginalPartnerIndex, txn);
        notifyModified();
    }

    /**
     * Every mutating path ends here, so the owning sub-ledger schedules a model edit event and
     * tells its own listeners.
     */
    private void notifyModified()
    {
        owner.scheduleModelEditEvent();
        owner.fireListenerModified();
    }

    /**
     * Account and type are stored as object ID attributes only when set; both flags are always
     * written, so loadFromXML reads them back without depending on defaults.
     */
    @Override
    public LNElement getXMLElement(String tagName)
    {
        Transaction txn = Transaction.current();
        LNElement root = new LNElement(tagName);

        if (readFieldValue(accountIndex, txn) != null)
        {
            root.setAttribute("accountOID", XMLUtil.toString(((BookableAccount) readFieldValue(accountIndex, txn)).getObjectID()));
        }

        if (readFieldValue(transactionTypeIndex, txn) != null)
        {
            root.setAttribute("transactionTypeOID", XMLUtil.toString(((TransactionType) readFieldValue(transactionTypeIndex, txn)).getObjectID()));
        }

        root.setAttribute("usesOriginalTransactionType", XMLUtil.toString(((Boolean) readFieldValue(usesOriginalTypeIndex, txn)).booleanValue()));
        root.setAttribute("useOriginalPartner", XMLUtil.toString(((Boolean) readFieldValue(useOriginalPartnerIndex, txn)).booleanValue()));
        return root;
    }

    /**
     * Flags are restored immediately, but the account and type references are deferred to an
     * import finalizer that looks them up by ID when it runs.
     */
    private void loadFromXML(@Nullable LNElement root)
    {
        Transaction txn = Transaction.current();

        if (root != null)
        {
            // older data stores the inverted flag "isFixTransactionType"
            if (XMLUtil.containsAttribute(root, "isFixTransactionType"))
            {
                // The old attribute has the opposite meaning, so its value is inverted; for
                // example, isFixTransactionType="true" stores usesOriginalTransactionType as
                // false.
                writeFieldValue(!XMLUtil.getBoolean(root, "isFixTransactionType", true), usesOriginalTypeIndex, txn);
            }
            else
            {
                writeFieldValue(XMLUtil.getBoolean(root, "usesOriginalTransactionType", false), usesOriginalTypeIndex, txn);
            }
            writeFieldValue(XMLUtil.getBoolean(root, "useOriginalPartner", false), useOriginalPartnerIndex, txn);

            // A transaction type ID is restored only together with an account ID; without
            // accountOID no finalizer is registered and any transactionTypeOID is ignored.
            if (XMLUtil.containsAttribute(root, "accountOID"))
            {
                XMLImportFinalizer finalizer = AccountUtil.XMLSequence.getOrCreateFinalizer();
                finalizer.addFinalizer(new GeneralLedgerCarriedForwardConfigurationFinalizer(owner.getObjectID(), root));
            }
        }
    }


    /**
     * Used by the persistence layer to rebuild the object; no defaults are written here and the
     * owner is not set.
     */
    public GeneralLedgerCarriedForwardConfiguration(LogConstructorElement p)
    {
        super(p);
    }

    public GeneralLedgerCarriedForwardConfiguration(InstanceConstructorElement p)
    {
        super(p);
    }

    /**
     * Field indices in declaration order, 0 to 4; fieldCount becomes 5. These indices must match
     * the cases of the switch methods below.
     */
    private static int accountIndex = 0;
    private static int transactionTypeIndex = accountIndex + 1;
    private static int usesOriginalTypeIndex = transactionTypeIndex + 1;
    private static int useOriginalPartnerIndex = usesOriginalTypeIndex + 1;
    private static int ownerIndex = useOriginalPartnerIndex + 1;
    private static int fieldCount = ownerIndex + 1;

    private static IllegalUserActionException unwrapUserActionException(IllegalUserActionException e)
    {
        return e;
    }

    /**
     * Returns the raw Java field for an index from 0 to 4; any other index falls out of the switch
     * and throws IllegalStateException.
     */
    public Object _ln_getFieldValue(int index)
    {
        try
        {
            switch (index)
            {
                case 0:
                    return account;

                case 1:
                    return transactionType;

                case 2:
                    return usesOriginalTypeFlag;

                case 3:
                    return useOriginalPartnerFlag;

                case 4:
                    return owner;

                default:
                    break;
            }
        }
        catch (IllegalUserActionException e)
        {
            throw unwrapUserActionException(e);
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    /**
     * Counterpart of _ln_getFieldValue; the casts require values of the field's type, and a null
     * passed for either flag fails on unboxing.
     */
    public void _ln_setFieldValue(int index, Object value)
    {
        try
        {
            switch (index)
            {
                case 0:
                    account = (BookableAccount) value;
                    return;

                case 1:
                    transactionType = (TransactionType) value;
                    return;

                case 2:
                    usesOriginalTypeFlag = (Boolean) value;
                    return;

                case 3:
                    useOriginalPartnerFlag = (Boolean) value;
                    return;

                case 4:
                    owner = (SubLedger) value;
                    return;

                default:
                    break;
            }
        }
        catch (IllegalUserActionException e)
        {
            throw unwrapUserActionException(e);
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    @Override
    public int _ln_getFieldCount()
    {
        return fieldCount;
    }

    /**
     * Gives the persistent name of each index; indices 2 and 3 use the same names as the XML
     * attributes, not the Java field names.
     */
    public String _ln_getFieldName(int index)
    {
        try
        {
            switch (index)
            {
                case 0:
                    return "account";

                case 1:
                    return "transactionType";

                case 2:
                    return "usesOriginalTransactionType";

                case 3:
                    return "useOriginalPartner";

                case 4:
                    return "owner";

                default:
                    break;
            }
        }
        catch (IllegalUserActionException e)
        {
            throw unwrapUserActionException(e);
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    /**
     * None of the five fields is stored as swap data, so readSwapValue and writeSwapValue are not
     * reached through any of these indices.
     */
    public boolean _ln_isSwappedField(int index)
    {
        try
        {
            switch (index)
            {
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

                default:
                    break;
            }
        }
        catch (IllegalUserActionException e)
        {
            throw unwrapUserActionException(e);
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    /**
     * All property reads go through the transaction's change manager, so a value written earlier
     * in the same transaction is seen even before commit.
     */
    private Object readFieldValue(int index, Transaction txn)
    {
        return _ln_getChangeManager(txn).getFieldValue(this, index + 0, txn);
    }

    private void writeFieldValue(Object value, int index, Transaction txn)
    {
        _ln_getChangeManager(txn).setFieldValue(this, index + 0, value, txn);
    }

    /**
     * Swap slots are numbered after the superclass's fields, by adding its field count to the
     * index.
     */
    private Object readSwapValue(int index, Transaction txn)
    {
        return txn.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapValue(Object value, int index, Transaction txn)
    {
        txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * Deferred step of XML import that sets the account and transaction type once the objects
     * referenced by their IDs can be resolved.
     */
    private static class GeneralLedgerCarriedForwardConfigurationFinalizer implements XMLImportFinalizer.Finalizer
    {
        private final long subLedgerOid;
        private final long accountOid;
        private final long transactionTypeOid;

        GeneralLedgerCarriedForwardConfigurationFinalizer(long subLedgerOid, LNElement root)
        {
            this.subLedgerOid = subLedgerOid;
            accountOid = XMLUtil.getLong(root, "accountOID");
            // -1 marks an absent transaction type, and execute turns it into null.
            transactionTypeOid = XMLUtil.containsAttribute(root, "transactionTypeOID") ? XMLUtil.getLong(root, "transactionTypeOID") : -1;
        }

        @Override
        public void execute()
        {
            Transaction txn = Transaction.current();
            // The configuration is found again through the sub-ledger's ID rather than kept as a
            // reference, so the finalizer holds only IDs between registration and execution.
            GeneralLedgerCarriedForwardConfiguration configuration = ((SubLedger) IdentifiableManager.current().getIdentifiableThrowRuntimeException(subLedgerOid)).getGeneralLedgerCarriedForwardConfiguration();
            // The lookup throws a runtime exception if the account ID cannot be resolved, which
            // aborts the finalization instead of leaving the account null.
            configuration.writeFieldValue((BookableAccount) XMLRestoreContext.getIdentifiableThrowRuntimeException(accountOid), accountIndex, txn);
            configuration.writeFieldValue(transactionTypeOid == -1 ? null : (TransactionType) XMLRestoreContext.getIdentifiableThrowRuntimeException(transactionTypeOid), transactionTypeIndex, txn);
            configuration.notifyModified();
        }
    }
}
