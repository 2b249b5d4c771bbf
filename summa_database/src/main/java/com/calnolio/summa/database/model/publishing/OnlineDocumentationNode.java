/*
 * Represents an online documentation node that stores a file name, an ordered list of BookNode
 * references, an optional tip-of-the-day book and a persistent description document. Every read
 * and write goes through readField and writeField, which pass the transaction's change manager a
 * slot offset by the 11 inherited persistent fields. The _ln_ methods at the end map these same
 * indices onto the four Java fields. The node registers its books as listener subjects and drops a
 * book from both the list and the tip slot when subjectKilled is called for it. Panel data, XML
 * export and import, and copying all move the same four values, and createHelpFile turns the node
 * into a downloadable file for the current session.
 */
package com.calnolio.summa.database.model.publishing;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListener;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.doc.MediaDocumentProvider;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.locale.UILocale;
import com.calnolio.sarah.database.model.nodetype.NodeMetaInfo;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.TaskableNode;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.server.session.LNFCSession;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.summa.shared.NodeIDs;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.other.Symbol;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public class OnlineDocumentationNode extends TaskableNode implements PersistentListener, MediaDocumentProvider, DefaultObjectGraphMember {
   /**
    * These fields back persistent indices 11 to 14. The _ln_ accessors touch them directly, while
    * all other code goes through readField and writeField.
    */
   private String fileName;
   private PersistentList<BookNode> books;
   private BookNode tipOfTheDayBook;
    private PersistentMediaDocument description;

    /**
     * Slot numbers are offsets past the 11 inherited fields. For example, TIP_BOOK_SLOT 2 becomes
     * field index 13, and _ln_getFieldValue maps 13 back through 13 - 11 = 2 to tipOfTheDayBook.
     */
    private static int FILE_NAME_SLOT = 0;
    private static int BOOKS_SLOT = 1;
    private static int TIP_BOOK_SLOT = 2;
    private static int DESCRIPTION_SLOT = 3;
    private static int RESERVED_SLOT = 4;

    public OnlineDocumentationNode() {
        super();
        // Each slot gets its initial value here: an empty file name, an empty book list, no tip
        // book and an empty description.
        final Transaction t = Transaction.current();
        writeField("", FILE_NAME_SLOT, t);
        writeField(new PersistentArrayList<BookNode>(), BOOKS_SLOT, t);
        writeField(null, TIP_BOOK_SLOT, t);
        writeField(new PersistentMediaDocument(), DESCRIPTION_SLOT, t);
    }

    @SuppressWarnings({"UnusedDeclaration"})
    public OnlineDocumentationNode(final LNElement element) {
        super(element);
        final Transaction t = Transaction.current();

        // Defaults are written before loading because loadFromXMLElement appends to the existing
        // book list and sets the tip book only when its attribute is present.
        writeField("", FILE_NAME_SLOT, t);
        writeField(new PersistentArrayList<BookNode>(), BOOKS_SLOT, t);
        writeField(null, TIP_BOOK_SLOT, t);
        writeField(new PersistentMediaDocument(), DESCRIPTION_SLOT, t);

        this.loadFromXMLElement(element);
    }

    @Override
    public NodeID getNodeID() {
        return NodeIDs.ONLINE_DOC;
    }

    @Override
    public void register(ListenerRegistrationHelper helper) {
          // Registers the tip book, which is null by default, and each listed book with the
          // helper; subjectKilled is then told when one of these subjects is killed.
          final Transaction t = Transaction.current();
          helper.register((BookNode) readField(TIP_BOOK_SLOT, t));
          helper.registerAll((PersistentList<BookNode>) readField(BOOKS_SLOT, t));
    }

   public void subjectKilled(PersistentListenerSubject subject) {
      final Transaction t = Transaction.current();
      boolean changed = false;
      // A killed subject is cleared from both places it can appear, because one book can be the
      // tip book and also sit in the list.
      if (Util.equals((BookNode) readField(TIP_BOOK_SLOT, t), subject)) {
          writeField(null, TIP_BOOK_SLOT, t);
          changed = true;
      }
       if (((PersistentList) readField(BOOKS_SLOT, t)).remove(subject)) {
          changed = true;
      }
      // A model edit event is scheduled only if the tip slot was cleared or the list actually lost
      // an entry, so unrelated subjects cause no event.
      if (changed) {
            try {
                this.scheduleModelEditEvent();
            } catch (IllegalStateException x) {
                throw unwrapISE(x);
            }
      }
   }

    @Override
    @NotNull
    public Map<String, Object> getPanelData() {
        final Transaction t = Transaction.current();
        Map<String, Object> panelData = super.getPanelData();
        try {
            // The panel carries the type name, object ID, description, file name and book views
            // under fixed keys that setPanelData reads back.
            panelData.put("key_type", NodeMetaInfo.getNodeMetaInfo(NodeIDs.ONLINE_DOC).getTypeName());
            panelData.put("oid", this.getObjectID());

            panelData.put("descriptionMediaDocument", PersistentMediaDocument.toMediaDocument((PersistentMediaDocument) readField(DESCRIPTION_SLOT, t)));
            panelData.put("onlineDocFileName", (String) readField(FILE_NAME_SLOT, t));
            panelData.put("onlineDocBookList", this.createBookViews());
        } catch (IllegalStateException x) {
            throw unwrapISE(x);
        }
        // The tip book is sent as a tree data node, or as null when none is set.
        TreeDataNode totd = (BookNode) readField(TIP_BOOK_SLOT, t) != null ? ((BookNode) readField(TIP_BOOK_SLOT, t)).createTreeDataNode() : null;
        panelData.put("onlineDocTOTD", totd);
        return panelData;
    }

    @Override
    public void setPanelData(Map<String, Object> panelData) {
        final Transaction t = Transaction.current();

        // Each panel key replaces its slot. The description is merged into the existing persistent
        // document through updateBy under this node's object ID, and the book list becomes a new
        // persistent list built from the supplied list.
        this.writeField((String) panelData.get("onlineDocFileName"), FILE_NAME_SLOT, t);
        this.writeField(PersistentMediaDocument.updateBy((PersistentMediaDocument) readField(DESCRIPTION_SLOT, t), (MediaDocument) panelData.get("descriptionMediaDocument"), this.getObjectID()), DESCRIPTION_SLOT, t);

        this.writeField(new PersistentArrayList(((List<BookNode>) panelData.get("onlineDocBookList"))), BOOKS_SLOT, t);
        this.writeField(((BookNode) panelData.get("onlineDocTOTD")), TIP_BOOK_SLOT, t);

        // Listeners are notified after the book list and tip book have been written, and before
        // the superclass applies its own panel keys.
        fireListenerModified();

        super.setPanelData(panelData);
    }

    public File createHelpFile(List<String> languages) throws IOException {
        OnlineHelpFileCreator fileCreator = new OnlineHelpFileCreator();
        return fileCreator.createHelpFile(this, languages);
    }

    public String createHelpFile() throws IOException {
        final Transaction t = Transaction.current();

        // The help file is built for German only. It is registered as a download in the current
        // session under an ID made from the current millisecond time and named after the stored
        // file name plus ".jar", and that ID is returned. An IOException from file creation
        // propagates before any download is registered.
        List<String> lang = Collections.singletonList(UILocale.German.getKey());
        File f = new OnlineHelpFileCreator().createHelpFile(this, lang);
        String downloadID = "download_" + System.currentTimeMillis();
        LNFCSession session = (LNFCSession) SessionManager.currentSession();
        session.getDownloadManager().createDownload(downloadID, f, (String) readField(FILE_NAME_SLOT, t) + ".jar", true);
        return downloadID;
    }

    @Override
    @NotNull
    public Symbol getOriginSymbol() {
        NodeMetaInfo nmi = NodeMetaInfo.getNodeMetaInfo(NodeIDs.ONLINE_DOC);
        return nmi.getSymbol();
    }

    @Override
    public MediaDocument getMediaDocument() {
        final Transaction t = Transaction.current();
        return PersistentMediaDocument.toMediaDocument((PersistentMediaDocument) readField(DESCRIPTION_SLOT, t));
    }

    @Override
    protected void doKill(Set<OptionalStructureChangeHint> hints) {
        final Transaction t = Transaction.current();
        // The superclass kill runs first; then the description is deleted and whatever delete
        // returns is stored back into the description slot.
        super.doKill(hints);

        writeField(PersistentMediaDocument.delete((PersistentMediaDocument) readField(DESCRIPTION_SLOT, t)), DESCRIPTION_SLOT, t);
    }

    protected AddableChildrenConfig getAddableChildrenConfig() {
        // An online documentation node accepts no child node types.
        return AddableChildrenConfig.empty();
    }

    @Override
    protected HierarchyElement newInstance(CopyContext copyContext) {
            // Returns a node holding the default slot values; configureNode below copies this
            // node's state into a given node.
            return new OnlineDocumentationNode();
    }

    @SuppressWarnings({"unchecked"})
    protected void configureNode(@NotNull CopyContext copyContext, @NotNull Node node) {
        final Transaction t = Transaction.current();
        OnlineDocumentationNode newNode = (OnlineDocumentationNode) node;
        // The target gets its own list object holding the same book references, the same file name
        // and tip book, and a description copy created under the target's object ID.
        newNode.writeField(new PersistentArrayList((PersistentList<BookNode>) readField(BOOKS_SLOT, t)), BOOKS_SLOT, t);
        newNode.writeField((String) readField(FILE_NAME_SLOT, t), FILE_NAME_SLOT, t);
        newNode.writeField(((BookNode) readField(TIP_BOOK_SLOT, t)), TIP_BOOK_SLOT, t);
        newNode.writeField(PersistentMediaDocument.createCopy((PersistentMediaDocument) readField(DESCRIPTION_SLOT, t), newNode.getObjectID()), DESCRIPTION_SLOT, t);

        // Listeners of the target are notified once all four slots have been written.
        newNode.fireListenerModified();
    }

    @SuppressWarnings({"unchecked"})
    protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
        return DPSectionJavaClassNameInfo.create(
                new String[]{"com.calnolio.summa.client.sections.publishing.OnlineDocumentationNodeDPSection"}
        );
    }

    Collection<BookNode> getBooks() {
        final Transaction t = Transaction.current();
        // Gives package callers a read-only view over the persistent book list; changes attempted
        // through it throw UnsupportedOperationException.
        return Collections.unmodifiableCollection((PersistentList<BookNode>) readField(BOOKS_SLOT, t));
    }

    BookNode getTipOfTheDayBook() {
        final Transaction t = Transaction.current();
        return (BookNode) readField(TIP_BOOK_SLOT, t);
    }

    private List<IdentifiableView> createBookViews() {
        final Transaction t = Transaction.current();
        // Builds one identifiable view per book, in list order.
        List<IdentifiableView> views = new ArrayList<IdentifiableView>();
        for (Iterator iterator = ((PersistentList) readField(BOOKS_SLOT, t)).iterator(); iterator.hasNext();) {
            BookNode book = (BookNode) iterator.next();
            views.add(book.createIdentifiableView());
        }
        return views;
    }

    //==================================================================================================================
    // XML
    //==================================================================================================================

    @SuppressWarnings({"unchecked"})
    protected void fillXMLElement2(LNElement element) {
        final Transaction t = Transaction.current();
        try {
            // fileName is always written. The tip book is written as its object ID only when it is
            // set, which loadFromXMLElement mirrors by checking for that attribute.
            element.setAttribute("fileName", (String) readField(FILE_NAME_SLOT, t));

            if ((BookNode) readField(TIP_BOOK_SLOT, t) != null) {
                element.setAttribute(
                        "tipOfTheDayBook",
                        XMLUtil.toString(((BookNode) readField(TIP_BOOK_SLOT, t)).getObjectID()));
            }
        } catch (IllegalStateException x) {
            throw unwrapISE(x);
        }

        // Each book becomes a BookNode child element that carries only its object ID.
        for (Iterator iterator = ((PersistentList) readField(BOOKS_SLOT, t)).iterator(); iterator.hasNext();) {
            BookNode book = (BookNode) iterator.next();
            LNElement e = new LNElement("BookNode");
            e.setAttribute("objectID", XMLUtil.toString(book.getObjectID()));
            element.addChild(e);
        }

        // The description is written under the name "Description", the same name
        // loadFromXMLElement reads.
        PersistentMediaDocument.fillXMLElement(
                element,
                (PersistentMediaDocument) readField(DESCRIPTION_SLOT, t),
                "Description");
    }

    @SuppressWarnings({"unchecked"})
    private void loadFromXMLElement(LNElement e) {
        final Transaction t = Transaction.current();
        try {
            this.writeField(XMLUtil.getString(e, "fileName"), FILE_NAME_SLOT, t);

            // Object IDs from the XML are turned back into BookNode instances through the
            // identifiable manager and cast.
            if (XMLUtil.containsAttribute(e, "tipOfTheDayBook")) {
                this.writeField(
                        ((BookNode) IdentifiableManager.current().getIdentifiableThrowRuntimeException(
                                XMLUtil.getLong(e, "tipOfTheDayBook"))),
                        TIP_BOOK_SLOT, t);
            }
        } catch (IllegalStateException x) {
            throw unwrapISE(x);
        }
        // Books are appended, in document order, to the list the constructor already created.
        for (LNElement le : (List<LNElement>) (List) e.getChildren("BookNode")) {
             ((PersistentList<BookNode>) readField(BOOKS_SLOT, t)).add((BookNode) IdentifiableManager.current().getIdentifiableThrowRuntimeException(
                        XMLUtil.getLong(le, "objectID")));
        }

        this.writeField(
                PersistentMediaDocument.fromXMLElement(e, "Description", null, this.getObjectID()),
                DESCRIPTION_SLOT, t);
    }

    //==================================================================================================================
    // Persistent field access
    //==================================================================================================================

    @Override
    public Object _ln_getFieldValue(int index) {
        // Indices below 11 belong to the superclass and 11 to 14 map to this class's four fields;
        // for example, 12 - 11 = 1 returns books. Any other index throws.
        if (index < 11) {
            return super._ln_getFieldValue(index);
        }
        switch (index - 11) {
            case 0:
                return fileName;
            case 1:
                return books;
            case 2:
                return tipOfTheDayBook;
            case 3:
                return description;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public void _ln_setFieldValue(int index, Object value) {
        // Uses the same index split as the getter: below 11 goes to the superclass, and 11 to 14
        // assign the field cast to its type.
        if (index < 11) {
            super._ln_setFieldValue(index, value);
            return;
        }
        switch (index - 11) {
            case 0:
                fileName = (String) value;
                return;
            case 1:
                books = (PersistentList) value;
                return;
            case 2:
                tipOfTheDayBook = (BookNode) value;
                return;
            case 3:
                description = (PersistentMediaDocument) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // Counts the inherited fields plus this class's own: 11 + 4 = 15.
        return 15;
    }

    @Override
    public String _ln_getFieldName(int index) {
        // The names returned for indices 11 to 14 match the Java field names.
        if (index < 11) {
            return super._ln_getFieldName(index);
        }
        switch (index - 11) {
            case 0:
                return "fileName";
            case 1:
                return "books";
            case 2:
                return "tipOfTheDayBook";
            case 3:
                return "description";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public boolean _ln_isSwappedField(int index) {
        // None of the four fields of this class is treated as swapped.
        if (index < 11) {
            return super._ln_isSwappedField(index);
        }
        switch (index - 11) {
            case 0:
                return false;
            case 1:
                return false;
            case 2:
                return false;
            case 3:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    // The fields of this class follow the 11 inherited persistent fields.
    private Object readField(int slot, Transaction t) {
        // Reads use index slot + 11 through the transaction's change manager, which must stay
        // aligned with the switch cases in the _ln_ methods.
        return _ln_getChangeManager(t).getFieldValue(this, slot + 11, t);
    }

    private void writeField(Object value, int slot, Transaction t) {
        _ln_getChangeManager(t).setFieldValue(this, slot + 11, value, t);
    }

    private Object readSwapField(int slot, Transaction t) {
        return t.readSwapData(this, slot + super._ln_getFieldCount());
    }

    private void writeSwapField(Object value, int slot, Transaction t) {
        t.writeSwapData(this, slot + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * Like the constructor below, this one only delegates to the superclass and writes no default
     * slot values.
     */
    public OnlineDocumentationNode(LogConstructorElement element) {
        super(element);
    }

    public OnlineDocumentationNode(InstanceConstructorElement element) {
        super(element);
    }

    private static IllegalStateException unwrapISE(IllegalStateException x) {
        return x;
    }
}
