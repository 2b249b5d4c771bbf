/*
 * Persistent record pairing a view-type byte with a reference to a base
 * ValuePercentageConfigurationOwner. It is built from a container or from XML, and written back to
 * XML or to a container. Every read and write in the regular methods goes through loadField and
 * storeField, which pass through the current transaction's change manager. The raw fields are
 * touched only by the _ln_ index accessors. When built from XML, resolving the base holder is
 * deferred to a finalizer registered with the financial position model, and the view type is
 * stored at once.
 */
package com.calnolio.summa.database.model.financial;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.balancedeltalegacy.saldoswitchlegacy.OldSaldoSwitchLegacyFactory;
import com.calnolio.summa.shared.container.ValuePercentageConfigurationContainer;

import ln.base_data.Data;
import ln.base_util.Tuple;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

@Persistent
public class ValuePercentageConfiguration extends DefaultPersistentObject implements DefaultObjectGraphMember {

    /**
     * Deferred step that turns the OID attribute named oidName into an owner and stores it as
     * baseValueHolder. It runs in whatever transaction is current when execute is called, not when
     * it was registered.
     */
    private static class MyFinalizer implements XMLImportFinalizer.Finalizer {

        private final ValuePercentageConfiguration instance;

        private final LNElement element;

        private final String oidName;

        public MyFinalizer(ValuePercentageConfiguration instance, LNElement element, String oidName) {
            this.instance = instance;
            this.element = element;
            this.oidName = oidName;
        }

        @Override
        public void execute() {
            final Transaction txn = Transaction.current();
            try {
                //try to get Baseholder objectID from baseHolderOID field
                final ValuePercentageConfigurationOwner baseHolder = (ValuePercentageConfigurationOwner) XMLRestoreContext.getIdentifiable
                        (element, oidName);
                instance.storeField(baseHolder, baseValueHolderIndex, txn);
            } catch (final IdentifiableNotFoundException e) {
                //could fail in case of restoring old delta legacies
                final long legacyOid = XMLUtil.getLong(element, "baseValueHolderOID");
                // If the OID is a saldo-switch master, the base holder becomes the object mapped
                // from the first account of its pair. Any other OID rethrows the original lookup
                // failure as a runtime exception.
                if (OldSaldoSwitchLegacyFactory.isSaldoSwitchMasterAccountOID(legacyOid)) {
                    final Tuple<Long, Long> legacies = OldSaldoSwitchLegacyFactory.getSaldoSwitchAccountsForMaster(legacyOid);
                    final ValuePercentageConfigurationOwner baseHolder = (ValuePercentageConfigurationOwner)
                            XMLRestoreContext.getIdentifiableLegacyImportObjectMapping(legacies.getElement1());
                    instance.storeField(baseHolder, baseValueHolderIndex, txn);
                } else {
                    //pass through
                    throw e.getRuntimeException();
                }
            }
        }

    }

    /**
     * Raw storage for index 0; the rest of the class reads and writes it through loadField and
     * storeField with viewTypeIndex.
     */
    private byte viewType;

    /**
     * Raw storage for index 1, accessed the same way through baseValueHolderIndex.
     */
    private ValuePercentageConfigurationOwner baseValueHolder;

    public ValuePercentageConfiguration(final LNElement xml) {
        super();
        initFromXml(xml);
    }

    /**
     * The container's base holder is resolved by object ID, and the lookup throws a runtime
     * exception if no identifiable matches. A null base holder is stored as null.
     */
    public ValuePercentageConfiguration(final ValuePercentageConfigurationContainer container) {
        final Transaction txn = Transaction.current();
        storeField(container.getViewType(), viewTypeIndex, txn);
        storeField(container.getBaseValueHolder() == null ? null : (ValuePercentageConfigurationOwner) IdentifiableManager.current()
                .getIdentifiableThrowRuntimeException(container.getBaseValueHolder().getObjectID()), baseValueHolderIndex, txn);
    }

    /**
     * The stored owner is exported as an identifiable view rather than as the persistent object,
     * and is null when no base holder is set.
     */
    public ValuePercentageConfigurationContainer createContainer(final boolean details) {
        final Transaction txn = Transaction.current();
        return ValuePercentageConfigurationContainer.create(
                (Byte) loadField(viewTypeIndex, txn),
                loadField(baseValueHolderIndex, txn) == null ? null : ((ValuePercentageConfigurationOwner) loadField(baseValueHolderIndex, txn)).createIdentifiableView(), details);
    }

    public ValuePercentageConfigurationOwner getBaseValueHolder() {
        final Transaction txn = Transaction.current();
        return (ValuePercentageConfigurationOwner) loadField(baseValueHolderIndex, txn);
    }

    /**
     * Nothing is stored unless the element carries baseValueHolderOID. When it does, the finalizer
     * is queued and viewType is stored immediately, defaulting to 2 if absent; for example, an
     * element with only baseValueHolderOID gets viewType 2.
     */
    private void initFromXml(LNElement xml) {
        Transaction txn = Transaction.current();
        if (XMLUtil.containsAttribute(xml, "baseValueHolderOID")) {
            FinancialPositionModel.getOrCreateFinancialPositionModelFinalizer().addFinalizer(new MyFinalizer(this, xml,
                    ("baseValueHolderOID")));
            storeField(XMLUtil.getByte(xml, "viewType", (byte) 2), viewTypeIndex, txn);
        }
    }

    /**
     * Mirrors initFromXml: both attributes are written only when a base holder is set. A
     * configuration without one therefore becomes an empty element, and reading that element back
     * stores no viewType.
     */
    @Override
    public LNElement getXMLElement(String elementName) {
        final Transaction txn = Transaction.current();
        final LNElement xml = new LNElement(elementName);
        if (loadField(baseValueHolderIndex, txn) != null) {
            xml.setAttribute("baseValueHolderOID", XMLUtil.toString(((ValuePercentageConfigurationOwner)
                    loadField(baseValueHolderIndex, txn)).getObjectID()));
            xml.setAttribute("viewType", XMLUtil.toString(((Byte) loadField(viewTypeIndex, txn)).byteValue()));
        }
        return xml;
    }

    // ------------------------------------------------------------------------
    // Persistence field accessors
    // ------------------------------------------------------------------------

    private static int viewTypeIndex = 0;

    /**
     * Indexes 0 and 1 must match the case labels in the _ln_ switches and stay below the count
     * returned by _ln_getFieldCount.
     */
    private static int baseValueHolderIndex = 1;

    private static int reservedIndex = 2;

    // Field Constructors

    public ValuePercentageConfiguration(LogConstructorElement lce) {
        super(lce);
    }

    public ValuePercentageConfiguration(InstanceConstructorElement ice) {
        super(ice);
    }

    // Direct Field Access

    public Object _ln_getFieldValue(int index) {
        // Only indexes 0 and 1 are valid; any other index raises IllegalStateException, which
        // passThrough rethrows unchanged.
        try {
            switch (index) {
                case 0:
                    return viewType;
                case 1:
                    return baseValueHolder;
                default:
                    throw new IllegalStateException("wrong index: " + index);
            }
        } catch (IllegalStateException e) {
            throw passThrough(e);
        }
    }

    public void _ln_setFieldValue(int index, Object value) {
        try {
            switch (index) {
                case 0:
                    // The value must be a Byte, which is unboxed into the primitive field.
                    viewType = (Byte) value;
                    return;
                case 1:
                    baseValueHolder = (ValuePercentageConfigurationOwner) value;
                    return;
                default:
                    throw new IllegalStateException("wrong index: " + index);
            }
        } catch (IllegalStateException e) {
            throw passThrough(e);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // Must equal the number of cases handled in the index switches, here viewType and
        // baseValueHolder.
        return 2;
    }

    public String _ln_getFieldName(int index) {
        try {
            switch (index) {
                case 0:
                    return "viewType";
                case 1:
                    return "baseValueHolder";
                default:
                    throw new IllegalStateException("wrong index: " + index);
            }
        } catch (IllegalStateException e) {
            throw passThrough(e);
        }
    }

    /**
     * Both fields report false, so their values go through the change manager rather than the
     * transaction's swap data.
     */
    public boolean _ln_isSwappedField(int index) {
        try {
            switch (index) {
                case 0:
                    return false;
                case 1:
                    return false;
                default:
                    throw new IllegalStateException("wrong index: " + index);
            }
        } catch (IllegalStateException e) {
            throw passThrough(e);
        }
    }

    // Object Transactions Helper Methods

    private Object loadField(int aField, Transaction txn) {
        // Reads go through the change manager that belongs to the given transaction.
        return this._ln_getChangeManager(txn).getFieldValue(this, aField, txn);
    }

    private void storeField(Object value, int aField, Transaction txn) {
        this._ln_getChangeManager(txn).setFieldValue(this, aField, value, txn);
    }

    private Object loadSwapField(int aField, Transaction txn) {
        // Swap slots are numbered after the superclass's fields, so index aField maps to
        // super._ln_getFieldCount() + aField.
        return txn.readSwapData(this, super._ln_getFieldCount() + aField);
    }

    private void storeSwapField(Object value, int aField, Transaction txn) {
        txn.writeSwapData(this, super._ln_getFieldCount() + aField, (Data) value);
    }

    /**
     * Returns the exception as is, so the switch methods can write throw passThrough(e) and keep
     * the original exception and its message.
     */
    private static IllegalStateException passThrough(IllegalStateException e) {
        return e;
    }

}
