/*
 * Models a persistent category member that carries a name and an archived flag, stored in a
 * transactional object store. The flag is read and written through the current Transaction's
 * change manager at absolute field slot 3, after the three slots handled by the superclass. The
 * _ln_ methods expose raw slots by absolute index, delegating indices below 3 to the superclass.
 * Instances are built from a name, an XML element, a view, or a log or instance constructor
 * element, and are turned back into views or XML with the flag included.
 */
package com.calnolio.adam.database.model.develop;

import com.calnolio.adam.shared.develop.SimpleCategoryMemberIdentifiableView;
import com.calnolio.adam.shared.numberedelement.CategoryMember;
import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.summa.shared.SummaPermissions;

import java.io.Serializable;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public class SimpleCategoryMember
        extends DefaultIdentifiable
        implements PersistentListenerSubject, CategoryMember, DefaultObjectGraphMember {
    /**
     * The single permission in this set is what getWriteAccessPermissions reports for this class.
     */
    private static Set<Permission> editPermissions = Set.of(
            SummaPermissions.EDIT_SIMPLE_CATEGORIES_PERMISSION
    );

    /**
     * Raw backing slot for absolute index 3; in this class only _ln_getFieldValue and
     * _ln_setFieldValue touch it directly, while isArchived and setArchived go through the change
     * manager.
     */
    private boolean archived;

    // index of the archived field among the fields declared by this class
    private static int archivedFieldIndex = 0;
    // number of fields declared by this class
    private static int declaredFieldCount = 1;

    public SimpleCategoryMember(NameData name) {
        this(name, false);
    }


    /**
     * Uses Transaction.current(), so an active transaction is needed; the name is set without
     * firing listeners before the flag is written.
     */
    private SimpleCategoryMember(NameData name, boolean archived) {
        super(name.getDataType());
        Transaction transaction = Transaction.current();
        setNameWithoutFiring(name);
        writeField(Boolean.valueOf(archived), archivedFieldIndex, transaction);
    }

    protected SimpleCategoryMember(LNElement element) {
        super(element);
        Transaction transaction = Transaction.current();
        // A missing isArchived attribute falls back to false.
        writeField(Boolean.valueOf(XMLUtil.getBoolean(element, "isArchived", false)), archivedFieldIndex, transaction);
    }

    protected SimpleCategoryMember(SimpleCategoryMemberIdentifiableView view) {
        this(view.getNameData(), view.isArchived());
    }

    /**
     * Unlike the name, XML and view constructors, this one writes no archived value itself.
     */
    public SimpleCategoryMember(LogConstructorElement element) {
        super(element);
    }

    public SimpleCategoryMember(InstanceConstructorElement element) {
        super(element);
    }


    public void updateBy(IdentifiableView identifiable) {
        // The name is applied before the type check, so a view of the wrong type still renames
        // this member before the exception is thrown.
        setName(identifiable.getNameData());
        if (identifiable instanceof SimpleCategoryMemberIdentifiableView) {
            setArchived(((SimpleCategoryMemberIdentifiableView) identifiable).isArchived());
        } else {
            throw new IllegalStateException("snh: Tried to update SimpleCategoryMember by object of wrong type: " + identifiable.toString());
        }
    }

    @Override
    public SimpleCategoryMemberIdentifiableView createIdentifiableView() {
        Transaction tx = Transaction.current();
        // The flag is read through the same slot as isArchived, so the view reflects this
        // transaction's value.
        return new SimpleCategoryMemberIdentifiableView(getObjectID(), getNameData(), getClass().getName(), (Boolean) readField(archivedFieldIndex, tx), IdentifiableUtil.getURIPath(this));
    }

    public boolean isArchived() {
        Transaction transaction = Transaction.current();
        return (Boolean) readField(archivedFieldIndex, transaction);
    }

    public void setArchived(boolean archived) {
        Transaction transaction = Transaction.current();
        writeField(Boolean.valueOf(archived), archivedFieldIndex, transaction);
    }

    @Override
    public Serializable toSerializable() {
        return createIdentifiableView();
    }

    @Override
    public Name getName() {
        return super.getName();
    }

    @Override
    @NotNull
    public Set<Permission> getWriteAccessPermissions() {
        return editPermissions;
    }

    /**
     * Left empty, so this class adds no reasons to the list.
     */
    protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> list) {

    }

    public LNElement getLNXMLElement() {
        Transaction transaction = Transaction.current();
        LNElement lnxmlElement = super.getLNXMLElement(null, false);
        // Writes the attribute name that the LNElement constructor reads back, so an XML round
        // trip keeps the flag.
        lnxmlElement.setAttribute("isArchived", XMLUtil.toString(((Boolean) readField(archivedFieldIndex, transaction)).booleanValue()));
        return lnxmlElement;
    }

    // indices below 3 belong to the superclass
    @Override
    public Object _ln_getFieldValue(int i) {
        if (i < 3) {
            return super._ln_getFieldValue(i);
        }
        // Example: i = 3 gives case 0 and returns archived; i = 4 gives i - 3 = 1, falls to
        // default and throws.
        switch (i - 3) {
            case 0:
                return archived;
            default:
                break;
        }
        throw new IllegalStateException(new StringBuilder().append("wrong index: ").append(i).toString());
    }

    @Override
    public void _ln_setFieldValue(int i, Object value) {
        if (i < 3) {
            super._ln_setFieldValue(i, value);
            return;
        }
        switch (i - 3) {
            case 0:
                // The cast unboxes the value, so a null value throws here rather than being
                // stored.
                this.archived = (Boolean) value;
                return;
            default:
                break;
        }
        throw new IllegalStateException(new StringBuilder().append("wrong index: ").append(i).toString());
    }

    @Override
    public int _ln_getFieldCount() {
        // Three superclass slots plus the one declared here; this count must agree with the offset
        // of 3 used by the index checks and by readField and writeField.
        return 4;
    }

    @Override
    public String _ln_getFieldName(int i) {
        if (i < 3) {
            return super._ln_getFieldName(i);
        }
        switch (i - 3) {
            case 0:
                // Same name as the XML attribute used by getLNXMLElement and the LNElement
                // constructor.
                return "isArchived";
            default:
                break;
        }
        throw new IllegalStateException(new StringBuilder().append("wrong index: ").append(i).toString());
    }

    @Override
    public boolean _ln_isSwappedField(int i) {
        if (i < 3) {
            return super._ln_isSwappedField(i);
        }
        switch (i - 3) {
            case 0:
                return false;
            default:
                break;
        }
        throw new IllegalStateException(new StringBuilder().append("wrong index: ").append(i).toString());
    }

    private Object readField(int i, Transaction transaction) {
        // Maps a local index to an absolute slot with a fixed offset of 3; for example,
        // archivedFieldIndex 0 becomes slot 3.
        return _ln_getChangeManager(transaction).getFieldValue(this, i + 3, transaction);
    }

    private void writeField(Object value, int i, Transaction transaction) {
        _ln_getChangeManager(transaction).setFieldValue(this, i + 3, value, transaction);
    }

    private Object readSwapField(int i, Transaction transaction) {
        // Swap slots are offset by the superclass's field count at call time rather than by the
        // fixed 3 used for ordinary fields.
        return transaction.readSwapData(this, i + super._ln_getFieldCount());
    }

    private void writeSwapField(Object value, int i, Transaction transaction) {
        // The value is cast to Data, so a value of any other type throws ClassCastException here.
        transaction.writeSwapData(this, i + super._ln_getFieldCount(), (Data) value);
    }
}
