/*
 * Represents the persistent root of a numbered element. It holds the element's number, either
 * consumed at creation or read from XML, and a pointer to one of its revision children, which
 * serves as the current revision. Almost every getter reads that pointer through the active
 * transaction and hands the call on to the revision, so the root always shows whatever revision is
 * current. The pointer is recomputed whenever a revision child is added or revisionChanged is
 * called, and VALID_FROM revisions are preferred. Both values are persisted as fields 11 and 12,
 * after the 11 inherited fields. XML import sets the pointer only later, through an import
 * finalizer.
 */
package com.calnolio.adam.database.model.numberedelement;

import com.calnolio.adam.database.model.rfc.RFCLanguageSimpleCategoryMember;
import com.calnolio.adam.shared.numberedelement.CategoryMember;
import com.calnolio.adam.shared.numberedelement.NumberedElementBackLogEntryContainer;
import com.calnolio.adam.shared.rfc.RFCState;
import com.calnolio.adam.shared.rfc.RFCStateSupplement;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.TaskableNode;
import com.calnolio.sarah.database.model.xml.XMLImportIdentifiableLambdaSetter;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.user.database.model.User;

import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.time.point.Date;
import ln.base_util.StringUtil;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.txn.WriteTransaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.imdb.veto.KillingVetoer;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base type for all root nodes of {@link NumberedElement NumberedElements}.
 */
public abstract class AbstractNumberedElementRootNode<C extends CategoryMember> extends TaskableNode implements NumberedElementRoot<C>, KillingVetoer,
        DefaultObjectGraphMember {

    /**
     * The currently active revision.
     */
    private AbstractRevisionNode<C> currentRevision;

    /**
     * The number of this element.
     */
    private int rootElementNumber;

    /**
     * Creates a new RFC node by consuming an available RFC number for this type.
     *
     * @param elementType The abstract type of this element. This type specifies under which type the next
     *                    available {@link #rootElementNumber} is to be consumed.
     */
    protected AbstractNumberedElementRootNode(String elementType) {
        super(true);
        // create number
        rootElementNumber = SummaRoot.current().getNumberedElementModel().consumeNextNumber(elementType);
    }

    /**
     * Creates a new RFC node without consuming an available RFC number. The new RFC node then depends on
     * {@link #registerRevisionImport(LNElement) registerRevisionImport()} to set its current revision after
     * the import.
     *
     * @param element The XML element to import.
     */
    protected AbstractNumberedElementRootNode(LNElement element) {
        super(element, true);
        // The older rfcNumber attribute takes precedence whenever it is present, and elementNumber
        // is read only otherwise. Because of this, XML files written in either form still import.
        if (XMLUtil.containsAttribute(element, "rfcNumber")) {
            @SuppressWarnings("removal")
            int rfcNumber = XMLUtil.getInteger(element, "rfcNumber");
            rootElementNumber = rfcNumber;
        } else {
            rootElementNumber = XMLUtil.getInteger(element, "elementNumber");
        }
        // The current revision is not set here. A finalizer registered with the import resolves
        // currentRevisionOID after the import and writes the revision then, so until that runs the
        // current-revision field stays unset.
        registerRevisionImport(element);
    }

    @Override
    public @NotNull Map<String, Object> getPanelData() {
        Transaction t1 = Transaction.current();
        // Starts from the current revision's panel data and then overlays the node's own entries.
        // Any key the superclass or the lines below also supply ends up with the root's value, not
        // the revision's.
        Map<String, Object> result = ((AbstractRevisionNode) readCurrentRevision(CURRENT_REVISION_INDEX, t1))
                .getPanelData();
        result.putAll(super.getPanelData());
        result.put("oid", Long.valueOf(getObjectID()));
        // rfcUri identifies the root, while rfcRevision identifies the current revision, so
        // callers can tell the two apart.
        result.put("rfcUri", getElementURI());
        result.put("rfcRevision", ((AbstractRevisionNode) readCurrentRevision(CURRENT_REVISION_INDEX, t1))
                .getElementURI());
        return result;
    }

    @Override
    public AbstractRevisionNode<C> getCurrentRevision() {
        // Like most getters here, it reads field 11 through the change manager of the current
        // transaction rather than from the plain currentRevision field. It then hands the result
        // on to that revision.
        Transaction t2 = Transaction.current();
        return (AbstractRevisionNode<C>) readCurrentRevision(CURRENT_REVISION_INDEX, t2);
    }

    @Override
    public NumberedElement<C> getReplace() {
        Transaction t2 = Transaction.current();
        return ((AbstractRevisionNode) readCurrentRevision(CURRENT_REVISION_INDEX, t2)).getReplace();
    }

    @Override
    public C getCategory() {
        Transaction t1 = Transaction.current();
        return (C) ((AbstractRevisionNode) readCurrentRevision(CURRENT_REVISION_INDEX, t1)).getCategory();
    }

    @Override
    public List<String> getAudience() {
        Transaction t1 = Transaction.current();
        return ((AbstractRevisionNode) readCurrentRevision(CURRENT_REVISION_INDEX, t1)).getAudience();
    }

    @Override
    public PersistentMediaDocument getContent() {
        Transaction t1 = Transaction.current();
        return ((AbstractRevisionNode) readCurrentRevision(CURRENT_REVISION_INDEX, t1)).getContent();
    }

    @Override
    public List<User> getCoAuthors() {
        Transaction t1 = Transaction.current();
        return ((AbstractRevisionNode) readCurrentRevision(CURRENT_REVISION_INDEX, t1)).getCoAuthors();
    }

    @Override
    public RFCState getState() {
        Transaction t1 = Transaction.current();
        return ((AbstractRevisionNode) readCurrentRevision(CURRENT_REVISION_INDEX, t1)).getState();
    }

    @Override
    public int getRootElementNumber() {
        // Unlike the revision-backed getters, this returns the plain field directly and does not
        // go through the change manager.
        return this.rootElementNumber;
    }

    @Override
    public int getRevisionNumber() {
        Transaction t1 = Transaction.current();
        return ((AbstractRevisionNode) readCurrentRevision(CURRENT_REVISION_INDEX, t1)).getRevisionNumber();
    }

    @Override
    public String getTitle() {
        Transaction t1 = Transaction.current();
        return ((AbstractRevisionNode<C>) readCurrentRevision(CURRENT_REVISION_INDEX, t1)).getTitle();
    }

    @Override
    public RFCStateSupplement getStateSupplement() {
        Transaction t1 = Transaction.current();
        return ((AbstractRevisionNode) readCurrentRevision(CURRENT_REVISION_INDEX, t1)).getStateSupplement();
    }

    @Override
    public Date getDate() {
        Transaction t1 = Transaction.current();
        return ((AbstractRevisionNode) readCurrentRevision(CURRENT_REVISION_INDEX, t1)).getDate();
    }

    @Override
    public String getRemark() {
        Transaction t1 = Transaction.current();
        return ((AbstractRevisionNode) readCurrentRevision(CURRENT_REVISION_INDEX, t1)).getRemark();
    }

    @Override
    public List<String> getTags() {
        Transaction t1 = Transaction.current();
        return ((AbstractRevisionNode) readCurrentRevision(CURRENT_REVISION_INDEX, t1)).getTags();
    }

    @Override
    @Nullable
    public User getAuthor() {
        Transaction t1 = Transaction.current();
        return ((AbstractRevisionNode<C>) readCurrentRevision(CURRENT_REVISION_INDEX, t1)).getAuthor();
    }

    @Override
    @Nullable
    public List<String> getAuditor() {
        Transaction t1 = Transaction.current();
        return ((AbstractRevisionNode<C>) readCurrentRevision(CURRENT_REVISION_INDEX, t1)).getAuditor();
    }

    @Override
    @Nullable
    public List<String> getDecisionMaker() {
        Transaction t1 = Transaction.current();
        return ((AbstractRevisionNode<C>) readCurrentRevision(CURRENT_REVISION_INDEX, t1)).getDecisionMaker();
    }

    @Override
    public RFCLanguageSimpleCategoryMember getLanguage() {
        Transaction t1 = Transaction.current();
        return ((AbstractRevisionNode<C>) readCurrentRevision(CURRENT_REVISION_INDEX, t1)).getLanguage();
    }

    /**
     * Called for this RFC node whenever one of its revisions changes.
     */
    public void revisionChanged() {
        // Recomputes which revision child is current. This can fire a model edit event and a
        // vetoer-modified notification.
        updateCurrentRevision();
    }

    public boolean isCustomizable() {
        return false;
    }

    @Override
    public MediaDocument getMediaDocument() {
        Transaction t1 = Transaction.current();
        return ((AbstractRevisionNode) readCurrentRevision(CURRENT_REVISION_INDEX, t1)).getMediaDocument();
    }

    public MediaDocument getMediaDocumentLoadCompletely() {
        Transaction t1 = Transaction.current();
        return ((AbstractRevisionNode<C>) readCurrentRevision(CURRENT_REVISION_INDEX, t1)).getMediaDocumentLoadCompletely();
    }

    @Override
    public Set<String> getInvolvedUsers() {
        Transaction t1 = Transaction.current();
        return ((AbstractRevisionNode<C>) readCurrentRevision(CURRENT_REVISION_INDEX, t1)).getInvolvedUsers();
    }

    @Override
    public void addChild(Node child) {
        // The child is added first so that the new revision is among the children when the current
        // revision is selected again.
        super.addChild(child);
        if (child instanceof Revision) {
            revisionChanged();
        }
    }

    @Override
    public NumberedElementBackLogEntryContainer createContainer(boolean includeJustification) {
        // The container is built by the current revision, but its link, type, object ID and name
        // are then overwritten with the root's values, so the container points at the root and not
        // at the revision.
        return getCurrentRevision().createContainer(includeJustification).setLink(createIdentifiableView()).setType(getDisplayTextOfType())
                .setObjectID(getObjectID()).setName(getName());
    }

    public void fillKillingVetos(KillingVetoableSet vetoableSet) {
        Transaction t1 = Transaction.current();
        // Only the current revision is added to the veto set. Other revision children are not
        // checked here.
        vetoableSet.add((AbstractRevisionNode<C>) readCurrentRevision(CURRENT_REVISION_INDEX, t1));
    }

    @Override
    public Name getName() {
        // Gives "URI - title" when the current revision has a title, and only the URI when the
        // title is empty. For example, a URI U and the title T give "U - T".
        return Name.valueOf(StringUtil.isEmpty(getTitle()) ? getElementURI() :
                (getElementURI() + " - " +
                        getTitle()));
    }

    @Override
    public String getNameAsString() {
        // A NIL name becomes the empty string rather than its string value.
        return getName().isNIL() ? "" : getName().stringValue();
    }

    @Override
    @NotNull
    public NameData getNameData() {
        // Relies on the Name from getName also being a NameData. Otherwise the cast throws
        // ClassCastException.
        return (NameData) getName();
    }

    @Override
    public @NotNull Symbol getOriginSymbol() {
        Transaction t1 = Transaction.current();
        return ((AbstractRevisionNode) readCurrentRevision(CURRENT_REVISION_INDEX, t1)).getOriginSymbol();
    }

    public int getNextRevisionNumber() {
        // Finds the highest revision number among the children that are revision nodes. Children
        // of other types are ignored.
        Optional<AbstractRevisionNode<C>> maxRevision = getChildren().stream()
                .filter(AbstractRevisionNode.class::isInstance)
                .map((Node r1) -> {
                    @SuppressWarnings("unchecked")
                    AbstractRevisionNode<C> result = (AbstractRevisionNode<C>) r1;
                    return result;
                })
                .max((r1, r2) -> r1.getRevisionNumber() - r2.getRevisionNumber());
        // Returns one more than the highest number, or 0 when there are no revisions. For example,
        // revisions 0, 1 and 3 give 4.
        return maxRevision.isPresent() ? maxRevision.get().getRevisionNumber() + 1 : 0;
    }

    protected void fullTextSearchableChanged() {
        // Reports this node to the current write transaction so that its full-text data can be
        // updated. This therefore needs a write transaction to be active.
        WriteTransaction.current().fullTextSearchableChanged(this);
    }

    /**
     * Creates a new {@link TreeDataNode} whose {@code userObject} map additionally contains the entry with the key
     * {@code "rfcTitle"}, holding the title of the current revision.
     */
    @Override
    protected TreeDataNode doCreateTreeDataNode() {
        TreeDataNode result = super.doCreateTreeDataNode();
        result.setUserObject("rfcTitle", getTitle());
        return result;
    }

    @SuppressWarnings("removal")
    protected void fillXMLElement2(LNElement element) {
        Transaction t3 = Transaction.current();
        // These two attributes are the ones the XML constructor and registerRevisionImport read
        // back. This needs a current revision, because its object ID is written.
        element.setAttribute("elementNumber", XMLUtil.toString(rootElementNumber));
        element.setAttribute("currentRevisionOID",
                XMLUtil.toString(((AbstractRevisionNode) readCurrentRevision(CURRENT_REVISION_INDEX, t3)).getObjectID()));
    }

    @Override
    public @NotNull Data getFacetType() {
        return super.getFacetType();
    }

    private void updateCurrentRevision() {
        Transaction t1 = Transaction.current();
        // The old value is kept so that events fire only when the selection actually changes.
        AbstractRevisionNode<C> oldCurrent = (AbstractRevisionNode<C>) readCurrentRevision(CURRENT_REVISION_INDEX, t1);
        getChildren().stream()
                .filter(AbstractRevisionNode.class::isInstance)
                .map((Node r1) -> {
                    @SuppressWarnings("unchecked")
                    AbstractRevisionNode<C> result = (AbstractRevisionNode<C>) r1;
                    return result;
                })
                .max((r1, r2) -> r1.getState() == RFCState.VALID_FROM ? (r2.getState() == RFCState.VALID_FROM ? r1.getRevisionNumber() - r2.getRevisionNumber() : 1) : (r2.getState() == RFCState.VALID_FROM ? -1 :
                        r1.getRevisionNumber() - r2.getRevisionNumber()))
                .ifPresent(r -> {
                    Transaction t2 = Transaction.current();
                    writeCurrentRevision(r, CURRENT_REVISION_INDEX, t2);
                });
        // This is a reference comparison. Listeners are notified only when a different revision
        // object has become current.
        if (oldCurrent != (AbstractRevisionNode<C>) readCurrentRevision(CURRENT_REVISION_INDEX, t1)) {
            scheduleModelEditEvent();
            fireVetoerModified();
        }
    }

    private void registerRevisionImport(LNElement element) {
        // The finalizer runs after the import. Its lambda receives this node and the object
        // resolved from the currentRevisionOID attribute, and it stores that object as the current
        // revision in the transaction current at that time.
        XMLImportFinalizer.getGlobalXMLImportFinalizer()
                .addFinalizer(new XMLImportIdentifiableLambdaSetter(this, element, "currentRevisionOID",
                        (i, o) -> {
                            Transaction t3 = Transaction.current();
                            ((AbstractNumberedElementRootNode<C>) i).writeCurrentRevision((AbstractRevisionNode) o, CURRENT_REVISION_INDEX, t3);
                        }));
    }

    /**
     * This is an offset within this class's own fields. Offset 0 maps to absolute field 11,
     * currentRevision, through the +11 in readCurrentRevision.
     */
    private static int CURRENT_REVISION_INDEX = 0;

    private static int ELEMENT_NUMBER_INDEX = 1;

    private static int RESERVED_INDEX = 2;

    // own persistent fields follow the 11 inherited ones
    @Override
    public Object _ln_getFieldValue(int i) {
        // Indices 0 to 10 belong to the superclass. This class adds two fields at 11 and 12,
        // matching the count of 13 below.
        if (i < 11) {
            return super._ln_getFieldValue(i);
        }
        switch (i - 11) {
            case 0:
                return currentRevision;
            case 1:
                return rootElementNumber;
            default:
                // Any index above 12 is rejected, because this class defines only two fields of
                // its own.
                throw new IllegalStateException("wrong index: " + i);
        }
    }

    @Override
    public void _ln_setFieldValue(int i, Object value) {
        if (i < 11) {
            super._ln_setFieldValue(i, value);
            return;
        }
        switch (i - 11) {
            case 0:
                currentRevision = (AbstractRevisionNode) value;
                return;
            case 1:
                // This unboxes to int, so a null value here would throw NullPointerException.
                rootElementNumber = (Integer) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + i);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // This is the 11 inherited fields plus currentRevision and elementNumber. It must change
        // together with the switches above whenever a field is added.
        return 13;
    }

    @Override
    public String _ln_getFieldName(int i) {
        if (i < 11) {
            return super._ln_getFieldName(i);
        }
        switch (i - 11) {
            case 0:
                return "currentRevision";
            case 1:
                // The persisted name is elementNumber, not the Java field name rootElementNumber.
                return "elementNumber";
            default:
                throw new IllegalStateException("wrong index: " + i);
        }
    }

    @Override
    public boolean _ln_isSwappedField(int i) {
        if (i < 11) {
            return super._ln_isSwappedField(i);
        }
        switch (i - 11) {
            case 0:
                // Neither of this class's two fields is stored as swapped data.
                return false;
            case 1:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + i);
        }
    }

    private Object readCurrentRevision(int i, Transaction t) {
        // Maps the offset i to the absolute field index i+11 and reads the value that the given
        // transaction's change manager holds for this node.
        return _ln_getChangeManager(t).getFieldValue(this, i + 11, t);
    }

    private void writeCurrentRevision(Object value, int i, Transaction t) {
        // Writes the value through the change manager under the absolute index i+11, so that the
        // write belongs to the given transaction.
        _ln_getChangeManager(t).setFieldValue(this, i + 11, value, t);
    }

    private Object readSwapField(int i, Transaction t) {
        return t.readSwapData(this, i + super._ln_getFieldCount());
    }

    private void writeSwapField(Object value, int i, Transaction t) {
        t.writeSwapData(this, i + super._ln_getFieldCount(), (Data)value);
    }

    public AbstractNumberedElementRootNode(LogConstructorElement element) {
        // Hands off entirely to the superclass. This path neither consumes a number nor registers
        // an import finalizer.
        super(element);
    }

    public AbstractNumberedElementRootNode(InstanceConstructorElement element) {
        // Like the log constructor, this only hands off to the superclass and leaves both of this
        // class's fields to the persistence layer.
        super(element);
    }
}
