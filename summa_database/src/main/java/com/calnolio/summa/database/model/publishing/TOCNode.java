/*
 * A table-of-contents node that persists three values: a level count type, a level count and a
 * description media document. All access goes through readField and writeField. These shift a slot
 * number past the superclass fields and use the current transaction's change manager. Values come
 * in from XML, from panel edits and from copying. They go out to XML and to the panel. The _ln_
 * methods expose the backing fields by absolute index, and doKill deletes the description after
 * the superclass kill.
 */
package com.calnolio.summa.database.model.publishing;

import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.doc.html.Chapter;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.locale.spi.UITranslationService;
import com.calnolio.lisa.util.NaturalFormattedNumber;
import com.calnolio.sarah.database.model.nodetype.NodeMetaInfo;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.TaskableNode;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.summa.shared.NodeIDs;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.SummaKeys.DPSectionParams;

import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public class TOCNode extends TaskableNode implements Chapter, DefaultObjectGraphMember {

    /**
     * Relative slots 0, 1 and 2 become absolute indexes 11, 12 and 13 once FIELDS_OFFSET is added.
     * These match switch cases 0, 1 and 2 in the _ln_ methods.
     */
    private static int levelCountTypeSlot = 0;
    private static int levelCountSlot = levelCountTypeSlot + 1;
    private static int descriptionSlot = levelCountSlot + 1;
    private static int unusedSlot = descriptionSlot + 1;

    public TOCNode() {
        super();
        final Transaction txn = Transaction.current();
        // A new node defaults to UNLIMITED with a level count of 0, and the description slot is
        // left unwritten.
        writeField(DPSectionParams.TOCDPSection.LevelCountType.UNLIMITED, levelCountTypeSlot, txn);
        writeField(0, levelCountSlot, txn);
    }

    /**
     * Constructs a TOCNode and reads its contents from an LNElement.
     *
     * @param elem An LNElement whose contents will be de-serialized into this
     * object.
     */
    public TOCNode(@NotNull final LNElement elem) {
        super(elem);
        final Transaction txn = Transaction.current();
        // The defaults are written first and then overwritten by readXMLElement with the element's
        // attribute values.
        writeField(DPSectionParams.TOCDPSection.LevelCountType.UNLIMITED, levelCountTypeSlot, txn);
        writeField(0, levelCountSlot, txn);
        readXMLElement(elem);
    }

    /**
     * Constructs the node from a LogConstructorElement.
     *
     * @param lce A LogConstructorElement which will be used to construct a new
     * object.
     */
    public TOCNode(@NotNull final LogConstructorElement lce) {
        // Unlike the two constructors above, no default slot values are written here.
        super(lce);
    }

    /**
     * Constructs the node from an InstanceConstructorElement.
     *
     * @param ice A InstanceConstructorElement which will be used to construct
     * a new object.
     */
    public TOCNode(@NotNull final InstanceConstructorElement ice) {
        super(ice);
    }

    @Override
    public NodeID getNodeID() {
        return NodeIDs.TOC;
    }

    public DPSectionParams.TOCDPSection.LevelCountType getLevelCountType(){
        final Transaction txn = Transaction.current();
        return (DPSectionParams.TOCDPSection.LevelCountType) readField(levelCountTypeSlot,txn);
    }

    public int getLevelCount(){
        final Transaction txn = Transaction.current();
        // The (int) cast unboxes an Integer, so a null slot would throw NullPointerException.
        return (int) readField(levelCountSlot,txn);
    }

    @Override
    public MediaDocument getMediaDocument() {
        // Returns a fresh empty MediaDocument on every call, not the stored description.
        return new MediaDocument();
    }

    @Override
    public NameData getName(final UITranslationService uts) {
        // The translation service is ignored; the name is always the node's own NameData.
        return getNameData();
    }

    @NotNull
    @Override
    public Symbol getOriginSymbol() {
        return NodeMetaInfo.getNodeMetaInfo(NodeIDs.TOC).getSymbol();
    }

    @Override
    protected HierarchyElement newInstance(final CopyContext cc) {
        return new TOCNode();
    }

    /**
     * The cast relies on the target being a TOCNode, which newInstance guarantees. The level count
     * and type are copied as values. The description goes through
     * PersistentMediaDocument.createCopy with the target's object ID rather than being assigned
     * directly.
     */
    protected void configureNode(@NotNull CopyContext cc, @NotNull Node node) {
        final Transaction txn = Transaction.current();
        final TOCNode target = (TOCNode) node;

        target.writeField((int) readField(levelCountSlot, txn), levelCountSlot, txn);
        target.writeField((DPSectionParams.TOCDPSection.LevelCountType) readField(levelCountTypeSlot, txn),levelCountTypeSlot, txn);
        target.writeField(PersistentMediaDocument.createCopy((PersistentMediaDocument) readField(descriptionSlot, txn),
                target.getObjectID()), descriptionSlot, txn);
    }

    protected void fillXMLElement2(LNElement target) {
        final Transaction txn = Transaction.current();
        target.setAttribute("levelCount", XMLUtil.toString((int) readField(levelCountSlot, txn)));
        // The enum is written with toString, but readXMLElement parses it with valueOf, which
        // needs the exact constant name. The round trip holds only while toString returns that
        // name; for example, UNLIMITED is written as "UNLIMITED".
        target.setAttribute("levelCountType", XMLUtil.toString(((DPSectionParams.TOCDPSection.LevelCountType) readField(levelCountTypeSlot, txn)).toString()));
        PersistentMediaDocument.fillXMLElement(target, (PersistentMediaDocument) readField(descriptionSlot, txn), "Description");
    }

    /**
     * Only text documents and files can be added under a table of contents.
     */
    protected AddableChildrenConfig getAddableChildrenConfig() {
        return AddableChildrenConfig.of(new NodeID[]{
                com.calnolio.sarah.shared.workspace.NodeIDs.TEXT_DOCUMENT,
                com.calnolio.sarah.shared.workspace.NodeIDs.FILE});
    }

    @Override
    public void setPanelData(final Map<String, Object> data) {
        final Transaction txn = Transaction.current();
        // Superclass panel data is applied first, and then this node's three slots are written.
        super.setPanelData(data);

        writeField((DPSectionParams.TOCDPSection.LevelCountType) data.get("levelCountType"), levelCountTypeSlot, txn);
        // Any Number is accepted and narrowed with intValue, so a Long 3 becomes 3. A missing
        // "levelCount" key throws NullPointerException.
        writeField(((Number) data.get("levelCount")).intValue(), levelCountSlot, txn);

        // The incoming MediaDocument is merged into the stored description by updateBy, tied to
        // this node's object ID, and the result replaces the slot.
        writeField(PersistentMediaDocument.updateBy((PersistentMediaDocument) readField(
                        descriptionSlot, txn),
                (MediaDocument) data.get("descriptionMediaDocument"),
                getObjectID()), descriptionSlot, txn);
        // The edit event is scheduled only after all three slots hold their new values.
        scheduleModelEditEvent();
    }

    @Override
    public @NotNull Map<String, Object> getPanelData() {
        final Transaction txn = Transaction.current();
        final Map<String, Object> data = super.getPanelData();
        data.put("oid", getObjectID());
        data.put("key_type", NodeMetaInfo.getNodeMetaInfo(NodeIDs.TOC).getTypeName());
        // The keys "levelCountType", "levelCount" and "descriptionMediaDocument" are the same ones
        // setPanelData reads back.
        data.put("levelCountType", (DPSectionParams.TOCDPSection.LevelCountType) readField(levelCountTypeSlot, txn));
        // The level count is wrapped for display rather than returned as a raw int.
        data.put("levelCount", new NaturalFormattedNumber((int) readField(levelCountSlot, txn), true));
        data.put("descriptionMediaDocument", PersistentMediaDocument.toMediaDocument(
                (PersistentMediaDocument) readField(descriptionSlot, txn)));
        return data;
    }

    protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
        // Names the client-side panel class by its fully qualified name.
        return DPSectionJavaClassNameInfo.create(new String[]{
                "com.calnolio.summa.client.sections.publishing.TOCNodeDPSection"
        });
    }

    @Override
    protected void doKill(Set<OptionalStructureChangeHint> hints) {
        Transaction txn = Transaction.current();
        // The superclass kill runs first. The description is then deleted, and the slot receives
        // whatever delete returns.
        super.doKill(hints);
        writeField(PersistentMediaDocument.delete((PersistentMediaDocument) readField(descriptionSlot, txn)), descriptionSlot, txn);
    }

    private void readXMLElement(LNElement elem){
        final Transaction txn = Transaction.current();
        // The attribute names "levelCountType" and "levelCount" and the "Description" child match
        // those written by fillXMLElement2.
        writeField(DPSectionParams.TOCDPSection.LevelCountType.valueOf(XMLUtil.getString(elem, "levelCountType")),levelCountTypeSlot, txn);
        writeField(XMLUtil.getInteger(elem, "levelCount"),levelCountSlot, txn);
        writeField(PersistentMediaDocument.fromXMLElement(elem, "Description", null, getObjectID()), descriptionSlot, txn);
    }

    // Number of persistent fields declared by the superclasses; this class's fields follow them.
    private static final int FIELDS_OFFSET = 11;

    /**
     * These are the raw backing fields that the persistence layer reads and writes through the
     * _ln_ methods. The getters above do not read them directly but go through the change manager.
     */
    private SummaKeys.DPSectionParams.TOCDPSection.LevelCountType levelCountType;
    private int levelCount;
    private PersistentMediaDocument descriptionMediaDocument;

    @Override
    public Object _ln_getFieldValue(final int index) {
        try {
            // Indexes below 11 belong to the superclass; 11 to 13 map to this class's fields. For
            // example, index 12 gives 12 − 11 = 1, which selects levelCount. Index 14 or higher
            // throws IllegalStateException.
            if (index < FIELDS_OFFSET) {
                return (Object) super._ln_getFieldValue(index);
            } else {
                switch (index - FIELDS_OFFSET) {
                    case 0:
                        return levelCountType;
                    case 1:
                        return levelCount;
                    case 2:
                        return descriptionMediaDocument;
                    default:
                        throw new IllegalStateException("wrong index: " + index);
                }
            }
        } catch (IllegalStateException ise) {
            // passThrough returns its argument, so any IllegalStateException, including one from
            // the superclass, is rethrown unchanged.
            throw passThrough(ise);
        }
    }

    @Override
    public void _ln_setFieldValue(final int index, Object value) {
        try {
            if (index < FIELDS_OFFSET) {
                super._ln_setFieldValue(index, value);
            } else {
                switch (index - FIELDS_OFFSET) {
                    case 0:
                        levelCountType = (DPSectionParams.TOCDPSection.LevelCountType) value;
                        break;
                    case 1:
                        // The (int) cast unboxes, so a null value throws NullPointerException.
                        levelCount = (int) value;
                        break;
                    case 2:
                        descriptionMediaDocument = (PersistentMediaDocument) value;
                        break;
                    default:
                        throw new IllegalStateException("wrong index: " + index);
                }
            }
        } catch (IllegalStateException ise) {
            throw passThrough(ise);
        }
    }

    @Override
    public String _ln_getFieldName(final int index) {
        try {
            if (index < FIELDS_OFFSET) {
                return super._ln_getFieldName(index);
            } else {
                switch (index - FIELDS_OFFSET) {
                    case 0:
                        return "levelCountType";
                    case 1:
                        return "levelCount";
                    case 2:
                        // The slot is named "description", not after its backing field
                        // descriptionMediaDocument.
                        return "description";
                    default:
                        throw new IllegalStateException("wrong index: " + index);
                }
            }
        } catch (IllegalStateException ise) {
            throw passThrough(ise);
        }
    }

    @Override
    public boolean _ln_isSwappedField(final int index) {
        try {
            if (index < FIELDS_OFFSET) {
                return super._ln_isSwappedField(index);
            } else {
                // None of the three fields of this class is swapped.
                switch (index - FIELDS_OFFSET) {
                    case 0:
                        return false;
                    case 1:
                        return false;
                    case 2:
                        return false;
                    default:
                        throw new IllegalStateException("wrong index: " + index);
                }
            }
        } catch (IllegalStateException ise) {
            throw passThrough(ise);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // 11 superclass fields plus this class's 3 gives 14 in total.
        return FIELDS_OFFSET + 3;
    }

    private Object readField(final int index, final Transaction txn) {
        // Adds FIELDS_OFFSET to a relative slot; for example, levelCountSlot 1 reads absolute
        // index 12.
        return _ln_getChangeManager(txn).getFieldValue(this, index + FIELDS_OFFSET, txn);
    }

    private void writeField(final Object value, final int index, final Transaction txn) {
        _ln_getChangeManager(txn).setFieldValue(this, index + FIELDS_OFFSET, value, txn);
    }

    private Object readSwappedField(final int index, final Transaction txn) {
        // The relative index is shifted by super._ln_getFieldCount() and read from the
        // transaction's swap data instead of the change manager.
        return txn.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwappedField(final Object value, final int index, final Transaction txn) {
        // The value must be a Data; anything else throws ClassCastException.
        txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    private static IllegalStateException passThrough(final IllegalStateException ise) {
        // Returns the same exception object.
        return ise;
    }
}
