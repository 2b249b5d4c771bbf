/*
 * Keeps an account's naming state: whether it carries an individual name, and how names are
 * derived for currency difference and saldo switch accounts. Reads and writes of the flag pass
 * through the current transaction's change manager by field index, and the name and attribute
 * changes reach the owning account through the mediator. Turning the flag off re-derives the saldo
 * switch name, and currency difference names are built by putting the master account's name into
 * templates from a technical name config. The flag is also written to and read from an XML
 * attribute that defaults to true.
 */
package com.calnolio.summa.database.model.account.bookableaccounthandler;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.NameManagerPostDatabaseAccessRunner;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.attribute.AttributeValueModel;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.account.TechnicalAccountNameConfig;
import com.calnolio.summa.database.model.account.saldoswitch.LedgerSaldoSwitchHandler;

import java.util.HashMap;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_util.StringUtil;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

@Persistent
public final class NamingDetailsHandler extends DefaultPersistentObject implements NamingDetailsCapable, DefaultObjectGraphMember
{
    /**
     * Supplies the owning account and its currency difference links, so every naming method
     * depends on it being set.
     */
    private DetailsHandlerMediatorCapable mediator;
    private boolean hasIndividualName;

    /**
     * Writes the flag through the change manager under the current transaction before storing the
     * mediator, so a new handler starts with an individual name.
     */
    NamingDetailsHandler(DetailsHandlerMediatorCapable mediator)
    {
        super();
        this.setStoredField(true, hasIndividualNameIndex);
        this.mediator = mediator;
    }

    @Override
    public boolean hasIndividualName()
    {
        // Reads the transactional value through the change manager, not the plain field.
        return (boolean) this.getStoredField(hasIndividualNameIndex);
    }

    @Override
    public boolean setIndividualName(boolean individualName)
    {
        // Returns false and schedules no event when the flag already has the requested value.
        if (this.hasIndividualName() != individualName)
        {
            this.setStoredField(individualName, hasIndividualNameIndex);
            // Only clearing the flag renames the account; setting it keeps the current name.
            if (!individualName)
            {
                Name saldoSwitchName = this.computeSaldoSwitchName();

                // A NIL name, which is returned for accounts that are not saldo switch accounts,
                // leaves the existing name in place.
                if (!saldoSwitchName.isNIL())
                {
                    this.mediator.getOwner().setName(saldoSwitchName, true);
                }
            }

            this.mediator.getOwner().scheduleModelEditEvent();
            return true;
        }

        return false;
    }

    /**
     * @param fireEvent   <code>true</code> if the account model edit event should be fired,
     *                    <code>false</code> otherwise
     */
    @Override
    public void nameChanged(boolean fireEvent)
    {
        BookableAccount owner = this.mediator.getOwner();
        // The name manager is told in every case; only the account model edit event depends on the
        // flag.
        NameManagerPostDatabaseAccessRunner.getInstance().nameChanged(owner, true);

        // Before the model is initialized no event is fired, even when fireEvent is true.
        if (ModelRoot.isModelInitialized() && fireEvent)
        {
            owner.fireAccountModelEditEvent();
        }
    }

    /**
     * Used to compute a currency difference account's name.
     * The name is computed by inserting the name of the master account (without surrounding braces)
     * into the global name of the technical account name config.
     */
    @Override
    public void setInitialNameOnCurrencyDifferenceAccount()
    {
        BookableAccount owner = this.mediator.getOwner();

        // Does nothing for accounts that are not currency difference accounts.
        if (this.mediator.isCurrencyDifferenceAccount())
        {
            Account masterAccount = this.mediator.getCurrencyDifferenceMasterAccount();
            assert masterAccount != null;
            String masterAccountName = masterAccount.getNameAsString();

            // For example "{Cash}" becomes "Cash", so a global name of "Diff %1" yields "Diff
            // Cash"; a name braced on one side only is kept as it is.
            if (masterAccountName.startsWith("{") && masterAccountName.endsWith("}"))
            {
                masterAccountName = masterAccountName.substring(1, masterAccountName.length() - 1);
            }

            TechnicalAccountNameConfig nameConfig = this.getTechnicalAccountNameConfig();
            // Each "%1" in the config's global name is replaced by the master account's name.
            String newName = StringUtil.replace(nameConfig.getNameData().getGlobalName().stringValue(),
                                                "%1",
                                                masterAccountName);

            owner.setName(Name.safeValueOf(newName), true);

            // Events are scheduled only once the model is initialized, which lets this run while
            // the model is still being built.
            if (ModelRoot.isModelInitialized())
            {
                owner.scheduleAccountModelEditEvent(false);
                owner.scheduleModelEditEvent();
            }
        }
    }

    @Override
    public void setInitialDynamicAttributeNamesOnCurrencyDifferenceAccount()
    {
        if (this.mediator.isCurrencyDifferenceAccount())
        {
            AttributeValueModel attributeValueModel = ModelRoot.current().getAttributeValueModel();
            Account masterAccount = this.mediator.getCurrencyDifferenceMasterAccount();
            assert masterAccount != null;
            TechnicalAccountNameConfig nameConfig = this.getTechnicalAccountNameConfig();
            Map<String, String> dynamicAttributesUpdates = new HashMap<>();

            // Each entry maps an attribute name to a template, and each template gets the value
            // from the master account for the same attribute.
            for (Map.Entry<String, Object> entry : nameConfig.getNameConfigMap().entrySet())
            {
                // Attribute values are data; their text is what the templates hold.
                String dynamicValueTemplate = String.valueOf(entry.getValue());
                String configDynamicAttributeName = entry.getKey();
                Object valueOnMaster = attributeValueModel.getAttributeValue(masterAccount, configDynamicAttributeName);
                String valueOnMasterAccount = valueOnMaster == null ? null : valueOnMaster.toString();
                // When the master has no value for the attribute, its name is used, so "%1" is
                // always replaced by some text.
                String attributeValue = valueOnMasterAccount != null ? valueOnMasterAccount : masterAccount.getNameAsString();

                String newDynamicAttributeValue =
                        StringUtil.replace(dynamicValueTemplate, "%1",
                                           attributeValue);
                // Updates are gathered first and applied to the owner in one call after the loop.
                dynamicAttributesUpdates.put(configDynamicAttributeName, newDynamicAttributeValue);
            }

            attributeValueModel.updateAttributeValues(this.mediator.getOwner(), dynamicAttributesUpdates);
        }
    }

    @Override
    public void legalEntityPartnerNameChanged()
    {
        // Passes the change on to the linked currency difference account, if there is one.
        if (this.mediator.hasCurrencyDifferenceAccount())
        {
            this.mediator.getCurrencyDifferenceAccount().legalEntityPartnerNameChanged();
        }
    }

    @NotNull
    @Override
    public NameData getCurrencyDifferenceMasterAccountName()
    {
        NameData masterAccountName;

        // Callers must make sure the master exists; without one this throws instead of returning
        // null.
        if (this.mediator.hasCurrencyDifferenceMasterAccount())
        {
            Account masterAccount = this.mediator.getCurrencyDifferenceMasterAccount();
            assert masterAccount != null;
            masterAccountName = masterAccount.getNameData();
        }
        else
        {
            throw new IllegalStateException("snh: currency difference master account must exist before trying to get its name!");
        }

        return masterAccountName;
    }

    /**
     * Works out the name a saldo switch account takes when it loses its individual name, or NIL
     * when the account is neither kind of switch account.
     */
    private Name computeSaldoSwitchName()
    {
        BookableAccount account = this.mediator.getOwner();
        LedgerSaldoSwitchHandler saldoSwitchHandler = LedgerSaldoSwitchHandler.getInstance();

        if (saldoSwitchHandler.isPositionSaldoSwitchAccount(account))
        {
            // A position switch account is named after its parent position's account.
            return Name.safeValueOf(saldoSwitchHandler.getPositionAccountName(account.getParentPosition()));
        }
        else if (saldoSwitchHandler.isAccountSaldoSwitchAccount(account))
        {
            // An account switch account takes the opposite name of its activation account, based
            // on that account's booking information.
            BookableAccount activationAccount = saldoSwitchHandler.getSaldoSwitchActivationAccount(account);

            return saldoSwitchHandler.getNameForOppositeAccount(activationAccount,
                    saldoSwitchHandler.getSaldoSwitchBookingInformationForAccount(activationAccount));
        }
        else
        {
            return Name.NIL;
        }
    }

    private TechnicalAccountNameConfig getTechnicalAccountNameConfig()
    {
        // Looks up the config by a fixed identifier and casts it, so the identifier must refer to
        // a TechnicalAccountNameConfig.
        return (TechnicalAccountNameConfig)
                IdentifiableManager.current().getIdentifiableThrowRuntimeException(3905L);
    }

    void writeIndividualNameAttribute(LNElement dataRoot)
    {
        // Reads the stored field within the current transaction and writes it as XML text.
        dataRoot.setAttribute("individualName", XMLUtil.toString((boolean) this.getStoredField(hasIndividualNameIndex)));
    }

    void readIndividualNameAttribute(LNElement dataRoot)
    {
        // When the attribute is missing, true is read, the same default the constructor sets.
        this.setStoredField(XMLUtil.getBoolean(dataRoot, "individualName", true), hasIndividualNameIndex);
    }


    // generated code
    private static int mediatorIndex = 0;
    /**
     * These indexes are the keys the change manager uses for each field.
     */
    private static int hasIndividualNameIndex = 1;
    private static int ownerIndex = 2;

    @SuppressWarnings("unused")
    public NamingDetailsHandler(LogConstructorElement logElement) { super(logElement); }

    @SuppressWarnings("unused")
    public NamingDetailsHandler(InstanceConstructorElement instanceElement) { super(instanceElement);}

    @Override
    public int _ln_getFieldCount()
    {
        // Counts the mediator and the flag only, the two fields handled by the index accessors
        // below.
        return 2;
    }

    /**
     * Maps each counted field index to its field name; any other index throws.
     */
    public String _ln_getFieldName(int index)
    {
        switch (index)
        {
            case 0:
                return "mediator";
            case 1:
                return "hasIndividualName";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * Neither field is kept as swap data; both go through the change manager.
     */
    public boolean _ln_isSwappedField(int index)
    {
        switch (index)
        {
            case 0:
                return false;
            case 1:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * Returns the plain Java field, not the value held by the change manager.
     */
    public Object _ln_getFieldValue(int index)
    {
        switch (index)
        {
            case 0:
                return this.mediator;
            case 1:
                return this.hasIndividualName;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * Writes the plain Java field directly, casting the value to that field's type.
     */
    public void _ln_setFieldValue(int index, Object value)
    {
        switch (index)
        {
            case 0:
                this.mediator = (com.calnolio.summa.database.model.account.bookableaccounthandler.DetailsHandlerMediatorCapable) value;
                break;
            case 1:
                this.hasIndividualName = (boolean) value;
                break;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    private Object getStoredField(int index, Transaction txn)
    {
        // Stored fields use the index unchanged, since this class adds no offset to its own
        // fields.
        return _ln_getChangeManager(txn).getFieldValue(this, index + 0, txn);
    }

    private void setStoredField(Object value, int index, Transaction txn)
    {
        _ln_getChangeManager(txn).setFieldValue(this, index + 0, value, txn);
    }

    private Object readSwapField(int index, Transaction txn)
    {
        // Swap data is kept after the superclass's fields, so the index is shifted by the
        // superclass's field count.
        return txn.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapField(Object data, int index, Transaction txn)
    {
        txn.writeSwapData(this, index + super._ln_getFieldCount(), (ln.base_data.Data) data);
    }

    private Object getStoredField(int index)
    {
        // The one-argument forms always use the transaction current at the time of the call.
        Transaction txn = Transaction.current();
        return getStoredField(index, txn);
    }

    private void setStoredField(Object value, int index)
    {
        Transaction txn = Transaction.current();
        setStoredField(value, index, txn);
    }
}
