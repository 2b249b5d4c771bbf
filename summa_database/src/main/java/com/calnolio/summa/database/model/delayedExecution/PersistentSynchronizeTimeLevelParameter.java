/*
 * Holds, as a persistent object, the two settings of a request to synchronize a time level: the
 * OID of the planning time level and a flag saying whether a change event is logged. Values come
 * in from a transient SynchronizeTimeLevelParameter or from an XML element. They go out as XML
 * attributes, as a new transient parameter, or as a one-entry UI parameter list. Every read and
 * write of the two fields goes through the current transaction's change manager by global field
 * index. The _ln_ methods map those indices onto the Java fields, placing them after the
 * superclass's first two indices.
 */
package com.calnolio.summa.database.model.delayedExecution;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.sarah.database.model.delayedexecution.DefaultParameterConfiguration;
import com.calnolio.sarah.shared.delayedExecution.ParameterList;
import com.calnolio.sarah.shared.delayedExecution.SchedulableRequestMethodParameter;
import com.calnolio.sarah.shared.delayedExecution.TaskParameter;
import com.calnolio.summa.shared.delayedexecution.SynchronizeTimeLevelParameter;

import java.util.Optional;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Model class for synchronizing time levels in the delayed execution context.
 */
public class PersistentSynchronizeTimeLevelParameter extends DefaultParameterConfiguration
        implements DefaultObjectGraphMember {

    /**
     * OID of the planning time level to be synchronized.
     * @property
     */
    private long planningTimeLevelOid;

    /**
     * Whether a change event shall be logged.
     * @property
     */
    private boolean logChangeEvent;

    /**
     * Attribute name for planning time level OID.
     */
    private static String targetOidAttribute = "targetOid";
    /**
     * Attribute name for log change event flag.
     */
    private static String logChangeEventAttribute = "logChangeEvent";

    /**
     * Index of {@link PersistentSynchronizeTimeLevelParameter#logChangeEvent}.
     * @property
     */
    private static int logChangeEvent_fieldIndex = 0;

    /**
     * Index of {@link PersistentSynchronizeTimeLevelParameter#planningTimeLevelOid}.
     * @property
     */
    private static int planningTimeLevelOid_fieldIndex = 1;

    /**
     * Index following the last persisted field.
     */
    private static int reserved_fieldIndex = 2;

    /**
     * Copies both settings from the transient parameter into the current transaction; the
     * superclass constructor runs first so the inherited fields are set before this class's own
     * fields are written.
     */
    PersistentSynchronizeTimeLevelParameter(SynchronizeTimeLevelParameter p) {
        super(p);
        Transaction txn = Transaction.current();

        // The values are written through the change manager rather than assigned to the fields, so
        // they become part of the current transaction like any other persistent change.
        writeField(p.isLogChangeEvent(), logChangeEvent_fieldIndex, txn);
        writeField(p.getPlanningTimeLevelOID(), planningTimeLevelOid_fieldIndex, txn);
    }

    /**
     * Rebuilds the settings from XML written by fillLNElement; the superclass reads its own part
     * of the element before loadFromElement reads the two attributes of this class.
     */
    PersistentSynchronizeTimeLevelParameter(LNElement xml) {
        super(xml);
        loadFromElement(xml);
    }

    /**
     * Writes the properties to be persisted to the given xml element.
     *
     * @param xml the xml element to write the properties to.
     */
    public void fillLNElement(LNElement xml) {
        // Writes the OID and the flag as string attributes under the same names that
        // loadFromElement reads, so an element filled here can be loaded again unchanged.
        Transaction txn = Transaction.current();
        long oid = (long) readField(planningTimeLevelOid_fieldIndex, txn);
        xml.setAttribute(targetOidAttribute, XMLUtil.toString(oid));
        boolean change = (boolean) readField(logChangeEvent_fieldIndex, txn);
        xml.setAttribute(logChangeEventAttribute, XMLUtil.toString(change));
    }

    /**
     * Generates a {@link ParameterList} of the properties to be shown to the user in the UI.
     *
     * @return the generated parameter list.
     */
    public Optional<ParameterList> getUIRepresentation() {
        // Resolves the stored OID to its identifiable and shows a stripped view of it under a
        // German label, so the user sees the time level rather than a bare number.
        Transaction txn = Transaction.current();
        ParameterList params = new ParameterList();
        IdentifiableManager im = IdentifiableManager.current();
        try {
            params.add(new TaskParameter(UIText.DE("Plan-Datenebene"),
                    im.getIdentifiable((long) readField(planningTimeLevelOid_fieldIndex, txn))
                            .createIdentifiableView().strip()));
        } catch (IdentifiableNotFoundException ex) {
            // If the time level no longer exists, no representation is returned at all rather than
            // a list with a missing entry.
            return Optional.empty();
        }
        return Optional.of(params);
    }

    /**
     * Converts this persistent configuration to a transient {@link SynchronizeTimeLevelParameter}.
     *
     * @return the transient configuration.
     */
    public SchedulableRequestMethodParameter toTransient() {
        Transaction txn = Transaction.current();
        // The transient constructor takes the OID first and the flag second, which is the reverse
        // of the local index order (flag 0, OID 1); the boxed casts unwrap whatever the change
        // manager returns.
        return new SynchronizeTimeLevelParameter(
                (Long) readField(PersistentSynchronizeTimeLevelParameter.planningTimeLevelOid_fieldIndex, txn),
                (Boolean) readField(PersistentSynchronizeTimeLevelParameter.logChangeEvent_fieldIndex, txn));
    }

    private void loadFromElement(LNElement xml) {
        Transaction txn = Transaction.current();
        // The OID attribute has no default, while a missing logChangeEvent attribute yields false,
        // so older or partial elements load with logging switched off.
        writeField(XMLUtil.getLong(xml, targetOidAttribute), planningTimeLevelOid_fieldIndex, txn);
        writeField(XMLUtil.getBoolean(xml, logChangeEventAttribute, false), logChangeEvent_fieldIndex, txn);
    }

    /**
     * Indices 0 and 1 belong to the superclass; this class owns 2 and 3, so for example index 3
     * gives 3 - 2 = 1 and returns planningTimeLevelOid, and any index above 3 throws.
     */
    @Override
    public Object _ln_getFieldValue(int index) {
        if (index < 2) {
            return super._ln_getFieldValue(index);
        }
        switch (index - 2) {
            case 0:
                return logChangeEvent;
            case 1:
                return planningTimeLevelOid;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * Mirrors _ln_getFieldValue with the same index split; the casts to the boxed types fail if a
     * value of another type is stored at index 2 or 3.
     */
    @Override
    public void _ln_setFieldValue(int index, Object value) {
        if (index < 2) {
            super._ln_setFieldValue(index, value);
            return;
        }
        switch (index - 2) {
            case 0:
                logChangeEvent = (Boolean) value;
                return;
            case 1:
                planningTimeLevelOid = (Long) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // Two superclass fields plus the two fields of this class, matching the highest index 3
        // handled by the switches above.
        return 4;
    }

    /**
     * Returns the names under which the framework refers to global indices 2 and 3; indices below
     * 2 are named by the superclass.
     */
    @Override
    public String _ln_getFieldName(int index) {
        if (index < 2) {
            return super._ln_getFieldName(index);
        }
        switch (index - 2) {
            case 0:
                return "logChangeEvent";
            case 1:
                return "planningTimeLevelOID";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public boolean _ln_isSwappedField(int index) {
        if (index < 2) {
            return super._ln_isSwappedField(index);
        }
        switch (index - 2) {
            case 0:
                return false;
            case 1:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * Reads a field of this class through the transaction's change manager.
     */
    private Object readField(int index, Transaction txn) {
        // Converts a local index to the global one by adding 2, so logChangeEvent_fieldIndex 0
        // becomes 2 and planningTimeLevelOid_fieldIndex 1 becomes 3, the cases the _ln_ switches
        // expect.
        return _ln_getChangeManager(txn).getFieldValue(this, index + 2, txn);
    }

    /**
     * Writes a field of this class through the transaction's change manager.
     */
    private void writeField(Object value, int index, Transaction txn) {
        _ln_getChangeManager(txn).setFieldValue(this, index + 2, value, txn);
    }

    /**
     * Offsets the local index by the superclass's reported field count and reads the value from
     * the transaction's swap data.
     */
    private Object readSwapField(int index, Transaction txn) {
        return txn.readSwapData(this, index + super._ln_getFieldCount());
    }

    /**
     * Stores the value in the transaction's swap data at the same offset used by readSwapField;
     * the value must be a Data instance because of the cast.
     */
    private void writeSwapField(Object value, int index, Transaction txn) {
        txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * Passes the log element straight to the superclass; this constructor writes neither field of
     * this class itself.
     */
    public PersistentSynchronizeTimeLevelParameter(LogConstructorElement element) {
        super(element);
    }

    public PersistentSynchronizeTimeLevelParameter(InstanceConstructorElement element) {
        super(element);
    }
}
