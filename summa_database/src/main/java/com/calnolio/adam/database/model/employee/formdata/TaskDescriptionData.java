/*
 * Keeps one task-description media document for an owner object and moves it between XML, a panel
 * map and the copy of a previous form. The document sits in transactional slot 1, which is read
 * and written through the change manager of the current Transaction. The owner ID in slot 0 is
 * assigned directly in the constructors and then passed along whenever documents are built,
 * updated or copied. The _ln_ methods expose both slots by index to the persistence layer.
 */
package com.calnolio.adam.database.model.employee.formdata;

import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.lisa.doc.html.MediaDocument;

import java.util.Map;

import ln.base_data.Data;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

public class TaskDescriptionData extends DefaultPersistentObject implements XMLAndPanelData, DefaultObjectGraphMember {
    private long ownerObjectID;
    private PersistentMediaDocument taskDescription;

    /**
     * These are global slot numbers already, so readField and writeField add 0 because no
     * inherited slots come first.
     */
    private static int ownerObjectIDIndex = 0;
    private static int taskDescriptionIndex = 1;
    private static int spareIndex = 2;

    // Constructor for creating a new instance
    public TaskDescriptionData(long ownerObjectID){
        super();
        Transaction txn = Transaction.current();

        this.ownerObjectID = ownerObjectID;

        // A new instance starts with no document.
        writeField(null, taskDescriptionIndex, txn);
    }

    public TaskDescriptionData(LNElement xmlElement, long ownerObjectID) {
        super();
        Transaction txn = Transaction.current();

        this.ownerObjectID = ownerObjectID;


        // The document is read from the "taskDescription" attribute, the same name getXMLElement
        // writes, and is bound to the given owner ID.
        writeField(PersistentMediaDocument.fromXMLElement(xmlElement, "taskDescription", null, ownerObjectID), taskDescriptionIndex, txn);
    }


    @Override
    public LNElement getXMLElement(String name) {
        Transaction txn = Transaction.current();

        // The new element holds only the document, and the owner ID is not written to it.
        LNElement element = new LNElement(name);

        PersistentMediaDocument.fillXMLElement(element, (PersistentMediaDocument)readField(taskDescriptionIndex, txn), "taskDescription");

        return element;
    }

    @Override
    public void fillPanelData(Map<String, Object> data) {
        Transaction txn = Transaction.current();

        // The "tasksDescription" key is shared with updateByPanelData, so the two methods must
        // stay in step.
        data.put("tasksDescription", PersistentMediaDocument.toMediaDocument((PersistentMediaDocument)readField(taskDescriptionIndex, txn)));
    }

    @Override
    public void updateByPanelData(Map<String, Object> data) {
        Transaction txn = Transaction.current();

        MediaDocument document = (MediaDocument) data.get("tasksDescription");

        // The static updateBy receives the current document, which may be null, together with the
        // panel document, and its return value is stored as the new slot value.
        writeField(PersistentMediaDocument.updateBy((PersistentMediaDocument)readField(taskDescriptionIndex, txn), document, this.ownerObjectID), taskDescriptionIndex, txn);
    }

    public void updateByPreviousFormData(TaskDescriptionData previousFormData) {
        Transaction txn = Transaction.current();

        // The previous form's slot is read within this transaction, and a copy bound to this
        // owner's ID replaces the current document.
        writeField(PersistentMediaDocument.createCopy((PersistentMediaDocument)previousFormData.readField(taskDescriptionIndex, txn), ownerObjectID), taskDescriptionIndex, txn);
    }


    /**
     * Slot 0 is the owner ID and slot 1 the document; any other index throws.
     */
    public Object _ln_getFieldValue(int index) {
        switch (index) {
            case 0:
                return this.ownerObjectID;
            case 1:
                return this.taskDescription;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    public void _ln_setFieldValue(int index, Object val) {
        switch (index) {
            case 0:
                this.ownerObjectID = (Long)val;
                return;
            case 1:
                this.taskDescription = (PersistentMediaDocument)val;
                return;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * This matches the two slots that _ln_getFieldValue handles.
     */
    @Override
    public int _ln_getFieldCount() {
        return 2;
    }

    public String _ln_getFieldName(int index) {
        switch (index) {
            case 0:
                return "ownerObjectID";
            case 1:
                return "persistentMediaDocument";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    /**
     * Neither slot is reported as swapped.
     */
    public boolean _ln_isSwappedField(int index) {
        switch (index) {
            case 0:
                return false;
            case 1:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    private Object readField(int index, Transaction txn) {
        return this._ln_getChangeManager(txn).getFieldValue(this, index + 0, txn);
    }

    private void writeField(Object newVal, int index, Transaction txn) {
        this._ln_getChangeManager(txn).setFieldValue(this, index + 0, newVal, txn);
    }

    /**
     * Swap slots are numbered after the superclass's field count.
     */
    private Object readSwappedField(int index, Transaction txn) {
        return txn.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwappedField(Object newVal, int index, Transaction txn) {
        txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data)newVal);
    }

    /**
     * This rebuilds the object from a log entry through the superclass constructor alone.
     */
    public TaskDescriptionData(LogConstructorElement logConstructorElement) {
        super(logConstructorElement);
    }

    public TaskDescriptionData(InstanceConstructorElement instanceConstructorElement) {
        super(instanceConstructorElement);
    }

    /**
     * The argument is returned unchanged.
     */
    private static IllegalStateException wrapException(IllegalStateException illegalStateException) {
        return illegalStateException;
    }
}
