/*
 * A transaction type that belongs to a TransactionGroup, storing that group as its eighth
 * persistent field after the seven held by the superclass. The group is read and written through
 * the current Transaction's change manager rather than the plain field, and setTransactionGroup
 * keeps both sides linked by removing this type from the old group and adding it to the new one.
 * Category, parent and list position are all derived from the group. Deletion is guarded:
 * fillWithKillRejectingReasons refuses to kill the last bookable type of a group unless that
 * group's parent is itself being killed, and doKill detaches the type from its group. XML export
 * and import carry the group as an OID attribute.
 */
package com.calnolio.summa.database.model.businessevent.transactiontype;

import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.sarah.database.model.attribute.AttributableType;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.NameData;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractCategorizedTransactionTypeImpl extends AbstractTransactionTypeImpl implements DefaultObjectGraphMember {

    /**
     * Raw backing field, read and written directly only by the _ln_ methods; other code uses
     * readField and writeField so changes go through the transaction.
     */
    private TransactionGroup transactionGroup;
    /**
     * Local index; readField adds 7, so the group sits at absolute index 7.
     */
    private static int transactionGroupFieldIndex = 0;
    private static int persistentFieldCount = 1;

    protected AbstractCategorizedTransactionTypeImpl() {
    }

    protected AbstractCategorizedTransactionTypeImpl(long objectID, NameData name) {
        super(objectID, name);
    }

    /**
     * The group is relinked after the superclass has restored its own state.
     */
    protected AbstractCategorizedTransactionTypeImpl(LNElement typeRootEl) {
        super(typeRootEl);
        restoreTransactionGroupFromXML(typeRootEl);
    }

    public final AttributableType getAttributableType(){
        return AttributableType.ATTRIBUTE_BASED_ATTRIBUTABLE; // just return type
    }

    /**
     * Returns null when the type has no group.
     */
    public final TransactionCategory getTransactionCategory() {
        Transaction transaction = Transaction.current();
        if ((TransactionGroup) readField(transactionGroupFieldIndex, transaction) == null) {
            return null;
        }
        return ((TransactionGroup) readField(transactionGroupFieldIndex, transaction)).getTransactionCategory();
    }

    @Override
    public final long getChangeEventContextOID(){
        // Falls back to the constant -5678 when there is no category.
        return getTransactionCategory() == null ? -5678 : getTransactionCategory().getObjectID();
    }

    @Override
    public final TransactionGroup getTransactionGroup() {
        Transaction transaction = Transaction.current();
        return (TransactionGroup) readField(transactionGroupFieldIndex, transaction);
    }

    @Override
    protected LNElement getLNXMLElement(String ln_version, boolean onlySnapshotXML) {
        Transaction transaction = Transaction.current();
        LNElement root = super.getLNXMLElement(ln_version, onlySnapshotXML);

        LNElement typeEl = new LNElement("AbstractCategorizedTransactionTypeImpl");
        if ((TransactionGroup) readField(transactionGroupFieldIndex, transaction) != null) {
            typeEl.setAttribute("transactionGroupOID", XMLUtil.toString(((TransactionGroup) readField(transactionGroupFieldIndex, transaction)).getObjectID()));
        }
        root.addChild(typeEl);
        return root;
    }

    /**
     * Looks up the group object by OID through XMLRestoreContext and attaches it via
     * setTransactionGroup, so the group's type list is updated as well.
     */
    private void restoreTransactionGroupFromXML(LNElement typeRootEl) {
        LNElement thisEl = typeRootEl.getChild("AbstractCategorizedTransactionTypeImpl");
        if (XMLUtil.containsAttribute(typeRootEl, "transactionGroupOID")) {
            setTransactionGroup((TransactionGroup) XMLRestoreContext.getIdentifiableThrowRuntimeException(thisEl, "transactionGroupOID"));
        }
    }

    /**
     * Keeps the link two-way: the old group drops this type and the new group adds it; passing
     * null just detaches.
     */
    public final void setTransactionGroup(TransactionGroup group) {
        Transaction transaction = Transaction.current();
        if (Util.equals(group, (TransactionGroup) readField(transactionGroupFieldIndex, transaction))) {
            return;
        }

        // Reached only when the group actually changes, thanks to the equality check above.
        scheduleModelEditEvent();

        if ((TransactionGroup) readField(transactionGroupFieldIndex, transaction) != null) {
            ((TransactionGroup) readField(transactionGroupFieldIndex, transaction)).removeTransactionType(this);
        }
        writeField(group, transactionGroupFieldIndex, transaction);
        if ((TransactionGroup) readField(transactionGroupFieldIndex, transaction) != null) {
            ((TransactionGroup) readField(transactionGroupFieldIndex, transaction)).addTransactionType(this);
        }
    }

    @Override
    public final boolean isDefaultTransactionType() {
        return false;
    }

    @Override
    public final TransactionTypeModelElement getParent() {
        Transaction transaction = Transaction.current();
        return (TransactionGroup) readField(transactionGroupFieldIndex, transaction);
    }

    /**
     * Position within the group's type list, or -1 if the list does not contain this type.
     */
    @Override
    public int getListIndex() {
        return getTransactionGroup().getTransactionTypes().indexOf(this);
    }

    @Override
    protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> reasons) {
        super.fillWithKillRejectingReasons(reasons);
        if (!reasons.isEmpty()) {
            return;
        }

        // isRequiredInGroup returns true when deletion is allowed; the message is added only when
        // it returns false.
        if (isRequiredInGroup()) {
            return;
        }
        reasons.add(new ParagraphBlock(new TextContent(UIText.textDE("'%1' kann nicht gelöscht werden, da sie die letzte Bewegungsart der Gruppe '%2' ist, für die Buchungen angelegt werden können!")
                .param("%1", getModelLocaleName())
                .param("%2", getTransactionGroup().getModelLocaleName())
                .build())));
    }

    @Override
    protected void doKill(Set<OptionalStructureChangeHint> optionalStructureChangeHintsToAdd) {
        Transaction transaction = Transaction.current();
        // The superclass kill runs first, then the type is removed from its group.
        super.doKill(optionalStructureChangeHintsToAdd);
        if ((TransactionGroup) readField(transactionGroupFieldIndex, transaction) != null) {
            ((TransactionGroup) readField(transactionGroupFieldIndex, transaction)).removeTransactionType(this);
        }
    }

    /**
     * True if the group's parent is being killed, if this type is not bookable, or if another
     * bookable type remains. Example: group with bookable A and non-bookable B; killing B gives
     * true at once, while killing A leaves [B], which has no bookable type, so the result is
     * false.
     */
    private boolean isRequiredInGroup() {
        Transaction transaction = Transaction.current();
        if ((TransactionGroup) readField(transactionGroupFieldIndex, transaction) != null
                && ((TransactionGroup) readField(transactionGroupFieldIndex, transaction)).getParent().isWithinKillContext()) {
            return true; // allowed to delete, if the group's parent is being deleted
        } else if (!isBookable()) {
            return true; // allowed to delete NonBookableTypes
        }

        // Works on a copy so removing this type does not alter the group's own list.
        List<TransactionType> typeList = new ArrayList<>(((TransactionGroup) readField(transactionGroupFieldIndex, transaction)).getTransactionTypes());
        typeList.remove(this);
        for (TransactionType transactionType : typeList) {
            if (transactionType.isBookable()) {
                return true; // can delete this type if there is another bookable type
            }
        }
        return false; // no other bookable types, the group needs at least one!
    }

    @Override
    public Object _ln_getFieldValue(int fieldIndex) {
        // Indexes 0 to 6 belong to the superclass; index 7 is transactionGroup, and anything
        // higher throws.
        if (fieldIndex < 7) {
            return super._ln_getFieldValue(fieldIndex);
        }
        switch (fieldIndex - 7) {
            case 0:
                return transactionGroup;
            default:
                throw new IllegalStateException("wrong index: " + fieldIndex);
        }
    }

    @Override
    public void _ln_setFieldValue(int fieldIndex, Object value) {
        if (fieldIndex < 7) {
            super._ln_setFieldValue(fieldIndex, value);
            return;
        }
        switch (fieldIndex - 7) {
            case 0:
                transactionGroup = (TransactionGroup) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + fieldIndex);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // Seven inherited fields plus the group.
        return 8;
    }

    @Override
    public String _ln_getFieldName(int fieldIndex) {
        if (fieldIndex < 7) {
            return super._ln_getFieldName(fieldIndex);
        }
        switch (fieldIndex - 7) {
            case 0:
                return "transactionGroup";
            default:
                throw new IllegalStateException("wrong index: " + fieldIndex);
        }
    }

    @Override
    public boolean _ln_isSwappedField(int fieldIndex) {
        if (fieldIndex < 7) {
            return super._ln_isSwappedField(fieldIndex);
        }
        switch (fieldIndex - 7) {
            case 0:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + fieldIndex);
        }
    }

    private Object readField(final int fieldIndex, Transaction transaction) {
        // Converts a local index to an absolute one: local 0 becomes 7.
        return _ln_getChangeManager(transaction).getFieldValue(this, fieldIndex + 7, transaction);
    }

    private void writeField(final Object value, final int fieldIndex, Transaction transaction) {
        _ln_getChangeManager(transaction).setFieldValue(this, fieldIndex + 7, value, transaction);
    }

    private Object readSwapField(final int fieldIndex, Transaction transaction) {
        // Swap data is indexed after all fields the superclass reports.
        return transaction.readSwapData(this, fieldIndex + super._ln_getFieldCount());
    }

    private void writeSwapField(final Object value, final int fieldIndex, Transaction transaction) {
        transaction.writeSwapData(this, fieldIndex + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * Used by the persistence layer to rebuild instances from a log or snapshot.
     */
    public AbstractCategorizedTransactionTypeImpl(LogConstructorElement element) {
        super(element);
    }

    public AbstractCategorizedTransactionTypeImpl(InstanceConstructorElement element) {
        super(element);
    }
}
