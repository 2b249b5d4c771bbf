/*
 * Tree node for a team that adds to the inherited task-node data one persistent media document
 * used as its description. The document sits in field slot 11, right after eleven inherited slots,
 * and outside the _ln_ methods it is reached only through readMediaField and writeMediaField with
 * the current transaction. Panel data, copying, XML export and import, and deletion each convert
 * between this stored document and a MediaDocument or XML. Each of them stores whatever the
 * PersistentMediaDocument helper returns.
 */
package com.calnolio.adam.database.model.develop;

import com.calnolio.adam.shared.NodeIDs;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.doc.MediaDocumentProvider;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.database.model.nodetype.NodeMetaInfo;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.TaskableNode;
import com.calnolio.sarah.database.model.tree.Tree;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;

import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.other.Symbol;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

public class SDTeamNode extends TaskableNode implements MediaDocumentProvider, DefaultObjectGraphMember
{
    private PersistentMediaDocument mediaDocument;

    /**
     * New nodes start with an empty document, the user-group symbol and a bold folder row format.
     */
    public SDTeamNode()
    {
        super();
        Transaction tx = Transaction.current();
        writeMediaField(new PersistentMediaDocument(), MEDIA_DOCUMENT_INDEX, tx);

        setSymbol(Symbol.USER_GROUP);
        setRowFormatID(Resources.FORMAT_FOLDER_4_STANDARD_BOLD);
    }

    /**
     * The empty document written first is replaced by loadMediaDocument; this constructor does not
     * set symbol or row format itself.
     */
    public SDTeamNode(LNElement xmlElement)
    {
        super(xmlElement);
        Transaction tx = Transaction.current();

        writeMediaField(new PersistentMediaDocument(), MEDIA_DOCUMENT_INDEX, tx);

        loadMediaDocument(xmlElement);
    }

    @Override
    public NodeID getNodeID() { return NodeIDs.SD_TEAM; }
    /**
     * Adds the object ID, the SD_TEAM type name and the stored document converted to a
     * MediaDocument to the superclass's map, under oid, key_type and mediaDocument.
     */
    @NotNull
    @Override
    public Map<String, Object> getPanelData()
    {
        Transaction tx = Transaction.current();
        Map<String, Object> result = super.getPanelData();
        result.put("oid", getObjectID());
        result.put("key_type", NodeMetaInfo.getNodeMetaInfo(NodeIDs.SD_TEAM).getTypeName());
        result.put("mediaDocument", PersistentMediaDocument.toMediaDocument((PersistentMediaDocument)readMediaField(MEDIA_DOCUMENT_INDEX, tx)));
        return result;
    }
    /**
     * Merges the incoming mediaDocument entry into the stored document and stores the result
     * before the superclass applies the rest of the map.
     */
    @Override
    public void setPanelData(Map<String, Object> data)
    {
        Transaction tx = Transaction.current();
        PersistentMediaDocument newDoc = PersistentMediaDocument.updateBy(
                (PersistentMediaDocument) readMediaField(MEDIA_DOCUMENT_INDEX, tx),
                (MediaDocument)data.get("mediaDocument"),
                this.getObjectID());
        writeMediaField(newDoc, MEDIA_DOCUMENT_INDEX, tx);

        super.setPanelData(data);
    }

    @Override
    public MediaDocument getMediaDocument()
    {
    	Transaction tx = Transaction.current();
    	return PersistentMediaDocument.toMediaDocument((PersistentMediaDocument)readMediaField(MEDIA_DOCUMENT_INDEX, tx));
    }

    /**
     * The single class name listed below is wrapped into the section info that this node reports.
     */
    protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames() { return DPSectionJavaClassNameInfo.create(DP_SECTION_CLASS_NAMES); }
    private static String[] DP_SECTION_CLASS_NAMES = {
            "com.calnolio.adam.client.sections.assignment.AssignmentNodeDPSection",
    };

    /**
     * The stored document is deleted and the value returned by delete is written back before the
     * superclass kills the node.
     */
    @Override
    protected void doKill(Set<OptionalStructureChangeHint> hints)
    {
        Transaction tx = Transaction.current();
        writeMediaField(PersistentMediaDocument.delete((PersistentMediaDocument)readMediaField(MEDIA_DOCUMENT_INDEX, tx)), MEDIA_DOCUMENT_INDEX, tx);
        super.doKill(hints);
    }

    // copying
    @Override
    protected HierarchyElement newInstance(CopyContext context) { return new SDTeamNode(); }
    /**
     * Allowed children come from the tree's configuration; the assert only checks for a missing
     * tree when assertions are enabled.
     */
    @Override
    protected AddableChildrenConfig getAddableChildrenConfig() { Tree tree = getTree(); assert tree != null; return tree.getAddableChildrenConfig(); }

    /**
     * Copies name and document into target, which must be an SDTeamNode; the document copy is
     * bound to the target's object ID, not this node's.
     */
    @Override
    protected void configureNode(@NotNull CopyContext context, @NotNull Node target)
    {
        Transaction tx = Transaction.current();
        SDTeamNode newNode = (SDTeamNode)target;
        newNode.setName(getNameData());
        newNode.writeMediaField(PersistentMediaDocument.createCopy((PersistentMediaDocument)readMediaField(MEDIA_DOCUMENT_INDEX, tx), newNode.getObjectID()), MEDIA_DOCUMENT_INDEX, tx);
    }

    /**
     * Exports the document under the key Description, the same key loadMediaDocument reads back.
     */
    @Override
    protected void fillXMLElement2(LNElement xmlElement)
    {
    	Transaction tx = Transaction.current();
        PersistentMediaDocument.fillXMLElement(xmlElement, (PersistentMediaDocument)readMediaField(MEDIA_DOCUMENT_INDEX, tx), "Description");
    }

    /**
     * Builds the document from xmlElement using the keys Description and description and this
     * node's object ID, replacing the current one.
     */
    private void loadMediaDocument(LNElement xmlElement)
    {
        Transaction tx = Transaction.current();
        PersistentMediaDocument newDoc = PersistentMediaDocument.fromXMLElement(xmlElement, "Description", "description", this.getObjectID());
        writeMediaField(newDoc, MEDIA_DOCUMENT_INDEX, tx);
    }

    /**
     * These are relative slot numbers; readMediaField and writeMediaField add 11, so the media
     * document is absolute slot 11.
     */
    private static int MEDIA_DOCUMENT_INDEX = 0;
    private static int SPARE_INDEX = 1;

    /**
     * Indexes below 11 belong to the superclass, index 11 is the media document and any higher
     * index throws. Example: i = 11 gives i - 11 = 0 and returns mediaDocument.
     */
    @Override
    public Object _ln_getFieldValue(int i)
    {
        if (i < 11) {
            return super._ln_getFieldValue(i);
        }

        switch (i-11)
        {
        case 0:
            return this.mediaDocument;
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    /**
     * Uses the same split as _ln_getFieldValue; index 11 stores o cast to PersistentMediaDocument.
     */
    @Override
    public void _ln_setFieldValue(int i, Object o)
    {
        if (i < 11) {
            super._ln_setFieldValue(i, o);
            return;
        }

        switch (i-11)
        {
        case 0:
            this.mediaDocument = (PersistentMediaDocument)o;
            return;
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    /**
     * Eleven inherited slots plus the media document.
     */
    @Override
    public int _ln_getFieldCount()
    {
        return 11 + 1;
    }

    /**
     * Slot 11 reports the name description rather than the Java field name.
     */
    @Override
    public String _ln_getFieldName(int i)
    {
        if (i < 11) {
            return super._ln_getFieldName(i);
        }

        switch (i-11)
        {
        case 0:
            return "description";
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    /**
     * The media document slot is not swapped, so it is served through readMediaField and
     * writeMediaField.
     */
    @Override
    public boolean _ln_isSwappedField(int i)
    {
        if (i < 11) {
            return super._ln_isSwappedField(i);
        }

        switch (i-11)
        {
        case 0:
            return false;
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    /**
     * Offsets the relative number by the fixed eleven inherited slots, so MEDIA_DOCUMENT_INDEX 0
     * reads slot 11.
     */
    private Object readMediaField(int field, Transaction tx)
    {
        return this._ln_getChangeManager(tx).getFieldValue(this, field + 11, tx);
    }

    private void writeMediaField(Object item, int field, Transaction tx)
    {
        this._ln_getChangeManager(tx).setFieldValue(this, field + 11, item, tx);
    }

    /**
     * Swap slots are offset by the superclass field count reported at run time, not by the fixed
     * 11.
     */
    private Object readSwapField (int index, Transaction tx)
    {
        return tx.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapField (Object item, int index, Transaction tx)
    {
        tx.writeSwapData(this, index + super._ln_getFieldCount(), (Data) item);
    }

    /**
     * These marker constructors only delegate to the superclass and write no media document.
     */
    public SDTeamNode (LogConstructorElement ignored) { super (ignored); }
    public SDTeamNode (InstanceConstructorElement ignored) { super (ignored); }
}
