/*
 * Represents a named on/off marker that contacts can carry. It is stored as one extra slot above
 * three inherited ones, and reads and writes go through the current transaction's change manager.
 * Creating it from a name sets activated to true and registers it with the root flag model.
 * Building it from XML restores activated but leaves registration to FlagModel.importXML. Killing
 * it detaches it from each contact that holds it, then from the model.
 */
package com.calnolio.adam.database.model.sales;

import com.calnolio.adam.shared.FlagTreeDataNode;
import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.Iterator;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.permission.Permission;
import ln.base_data.text.NameData;
import ln.base_util.IteratorUtil;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public class Flag extends DefaultIdentifiable implements DefaultObjectGraphMember {
    /**
     * Shared by every instance; getWriteAccessPermissions returns this same set.
     */
    private static Set<Permission> writeAccessPermissions = Set.of(SummaPermissions.EDIT_FLAGS_PERMISSION);
    private boolean activated;

    public Flag(@NotNull NameData name) {
        super(name.getDataType());
        {
            // Written through the transaction rather than the raw field, so a new flag starts
            // activated within the current transaction.
            writeField(Boolean.valueOf(true), activatedIndex, Transaction.current());
            setName(name);
            // Registration comes after the name is set. Flag(LNElement) skips this step because
            // FlagModel.importXML adds the flag itself.
            SummaRoot.current().getFlagModel().addFlag(this);
        }
    }
    public Flag(LNElement element) {
        super(element);
         // A missing activated attribute yields true, matching the name-based constructor.
         this.loadActivated(element);
    }
    public boolean isActivated() {
        // Reads the transaction's view of slot 3 and unboxes it. The raw activated field is
        // touched only by _ln_getFieldValue and _ln_setFieldValue.
        return (Boolean) readField(activatedIndex, Transaction.current());
    }
    public void setActivated(boolean value) {
        writeField(Boolean.valueOf(value), activatedIndex, Transaction.current());
    }
    public IdentifiableView createIdentifiableView() {
        return new FlagTreeDataNode(super.getObjectID(), super.getNameData(), this.isActivated(), IdentifiableUtil.getURIPath(this));
    }
    public Iterator<Contact> getContactIterator() {
        // Scans every contact in the class index and yields those whose containsFlag accepts this
        // flag. The cost grows with the total number of contacts, not with how many carry the
        // flag.
        return new IteratorUtil.FilterIterator<Contact>(SummaIndexManager.current().getContactClassIndex().getAllElements()) {
            public boolean accept(Contact contact) { return contact.containsFlag(Flag.this);
            }
        };
    }

    public @NotNull Set<Permission> getWriteAccessPermissions() {
        return writeAccessPermissions;
    }

    /**
     * Adds no reasons, so this class never blocks its own kill.
     */
    protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> killRejectingReasonsCollector) {
    }

    protected void doKill(Set<OptionalStructureChangeHint> optionalChangeHints) {
        // Contacts lose the flag first; the model entry is removed only after the loop has visited
        // every contact found by the iterator.
        Iterator contactIterator = getContactIterator();
        while(contactIterator.hasNext()) {
            Contact contact = (Contact)contactIterator.next();
            contact.removeFlag(this);
        }
        SummaRoot.current().getFlagModel().removeFlag(this);
    }

    protected LNElement getLNXMLElement(String elementName, boolean includeCapsulated) {
        LNElement element = super.getLNXMLElement(elementName, includeCapsulated);
        // Writes the transactional value as the activated attribute that loadActivated reads back
        // on import.
        element.setAttribute("activated", XMLUtil.toString(((Boolean)readField(activatedIndex, Transaction.current())).booleanValue()));
        return element;
    }

    private void loadActivated(LNElement element) {
        writeField(Boolean.valueOf(XMLUtil.getBoolean(element, "activated", true)), activatedIndex, Transaction.current());
    }

    public Flag(LogConstructorElement _ln_logInfo) {
        super(_ln_logInfo);
    }

    public Flag(InstanceConstructorElement _ln_copyInfo) {
        super(_ln_copyInfo);
    }

    /**
     * Slots 0 to 2 belong to the superclass and slot 3 is activated; for example, field 3 gives 3
     * - 3 = 0 and returns activated. Any higher index throws IllegalStateException.
     */
    public Object _ln_getFieldValue(int field) {
        if(field < 3) {
            return super._ln_getFieldValue(field);
        } else {
            switch(field - 3) {
            case 0:
                return activated;
            default:
                throw new IllegalStateException("wrong index: " + field);
            }
        }
    }

    public void _ln_setFieldValue(int field, Object value) {
        if(field < 3) {
            super._ln_setFieldValue(field, value);
        } else {
            switch(field - 3) {
            case 0:
                // The value must be a non-null Boolean, or the cast or unboxing fails.
                activated = ((Boolean)value).booleanValue();
                return;
            default:
                throw new IllegalStateException("wrong index: " + field);
            }
        }
    }

    public int _ln_getFieldCount() {
        return 4;
    }

    public String _ln_getFieldName(int index) {
        if(index < 3) {
            return super._ln_getFieldName(index);
        } else {
            switch(index - 3) {
            case 0:
                return "activated";
            default:
                throw new IllegalStateException("wrong index: " + index);
            }
        }
    }

    public boolean _ln_isSwappedField(int index) {
        if(index < 3) {
            return super._ln_isSwappedField(index);
        } else {
            switch(index - 3) {
            case 0:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + index);
            }
        }
    }

    private Object readField(int index, Transaction txn) {
        // Adds 3 so that activatedIndex 0 addresses slot 3, the slot _ln_getFieldValue maps to
        // activated.
        return _ln_getChangeManager(txn).getFieldValue(this, index + 3, txn);
    }

    private void writeField(Object value, int index, Transaction txn) {
        _ln_getChangeManager(txn).setFieldValue(this, index + 3, value, txn);
    }

    private Object readSwapField(int index, Transaction txn) {
        return txn.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapField(Object value, int index, Transaction txn) {
        txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data)value);
    }

    private static int activatedIndex = 0;
    private static int unusedIndex = 1;
}
