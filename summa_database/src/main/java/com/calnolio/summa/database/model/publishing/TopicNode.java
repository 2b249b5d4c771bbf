/*
 * Models a publishing topic in a tree: a node with an optional own title, an optional help ID, a
 * publishing state, a last-update stamp and a rich media document as content. Its eight persistent
 * values go through the transaction's change manager, with local indices offset by the eleven
 * fields of the superclass, so every read and write passes through readField and writeField under
 * Transaction.current(). Panel editing, copying, XML import and export and killing all read or
 * replace the content document. Content loaded from XML is attached later by a finalizer that
 * looks the node up again by its object ID.
 */
package com.calnolio.summa.database.model.publishing;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.database.model.util.usage.ElementUser;
import com.calnolio.identifiable.database.model.util.usage.UsageFactory;
import com.calnolio.identifiable.database.model.util.usage.UsageOwner;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.doc.embedded.MediaDocumentPlaceHolder;
import com.calnolio.lisa.doc.html.Chapter;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.locale.spi.UITranslationService;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.TaskableNode;
import com.calnolio.sarah.database.model.tree.TreesHierarchyXMLSupport;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.shared.publishing.PublishingState;
import com.calnolio.user.database.model.UserModel;

import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.time.TimeUtil;
import ln.base_data.time.point.DateTime;
import ln.base_data.time.point.UTC;
import ln.base_util.StringUtil;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.imdb.veto.KillingVetoer;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Subclasses supply getType, whose value goes into the panel data as key_type. The content
 * document drives the usage, vetoing and cycle checks, since each of them asks it for its
 * referenced objects.
 */
public abstract class TopicNode extends TaskableNode implements Chapter, ElementUser, KillingVetoer, UsageOwner,
        DefaultObjectGraphMember {

    /**
     * Backing storage for the persistent values; the code here touches these fields only inside
     * _ln_getFieldValue and _ln_setFieldValue, which work with indices 11 to 18.
     */
    private String ownTitle;

    private boolean useOwnTitle;

    private String helpId;

    private boolean setHelpId;

    private String state;

    private long lastUpdate;

    private String lastUpdateUser;

    private PublishingPersistentMediaDocument content;

    /**
     * Local field numbers; readField and writeField add 11, so ownTitleIndex maps to persistent
     * index 11 and contentIndex 7 maps to 18.
     */
    private static int ownTitleIndex = 0;

    private static int useOwnTitleIndex = 1;

    private static int helpIdIndex = 2;

    private static int setHelpIdIndex = 3;

    private static int stateIndex = 4;

    private static int lastUpdateIndex = 5;

    private static int lastUpdateUserIndex = 6;

    private static int contentIndex = 7;

    private static int reservedIndex = 8;

    /**
     * New nodes start with both flags false, state OPEN, lastUpdate 0 (which getLastUpdateText
     * shows as "-"), user "-" and an empty content document; ownTitle and helpId are not written
     * here.
     */
    public TopicNode() {
        super();
        Transaction transaction = Transaction.current();
        writeField(false, useOwnTitleIndex, transaction);
        writeField(false, setHelpIdIndex, transaction);
        writeField(PublishingState.OPEN.name(), stateIndex, transaction);
        writeField(0L, lastUpdateIndex, transaction);
        writeField("-", lastUpdateUserIndex, transaction);
        writeField(new PublishingPersistentMediaDocument(), contentIndex, transaction);
    }

    /**
     * Writes the same defaults as the no-argument constructor before fillFromXMLElement overrides
     * them, so attributes absent from the element keep these values; the content stays an empty
     * document until the queued finalizer replaces it.
     */
    public TopicNode(LNElement xmlElement) {
        super(xmlElement);
        Transaction transaction = Transaction.current();
        writeField(false, useOwnTitleIndex, transaction);
        writeField(false, setHelpIdIndex, transaction);
        writeField(PublishingState.OPEN.name(), stateIndex, transaction);
        writeField(0L, lastUpdateIndex, transaction);
        writeField("-", lastUpdateUserIndex, transaction);
        writeField(new PublishingPersistentMediaDocument(), contentIndex, transaction);
        fillFromXMLElement(xmlElement);
    }

    @Override
    public MediaDocument getMediaDocument() {
        // Converts the stored document on each call; getMediaDocumentLoadCompletely reads the same
        // field but converts it through toMediaDocumentLoadCompletely instead.
        return PersistentMediaDocument.toMediaDocument((PublishingPersistentMediaDocument) readField(contentIndex,
                Transaction.current()));
    }

    public MediaDocument getMediaDocumentLoadCompletely() {
        return PersistentMediaDocument.toMediaDocumentLoadCompletely((PublishingPersistentMediaDocument) readField(
                contentIndex, Transaction.current()));
    }

    @Override
    public NameData getName(UITranslationService uiTranslationService) {
        // With useOwnTitle set, the own title wins even when it is null, giving Name.NIL instead
        // of the inherited name; with it cleared, any stored ownTitle is ignored.
        Transaction transaction = Transaction.current();
        if (((Boolean) readField(useOwnTitleIndex, transaction)).booleanValue()) {
            if ((String) readField(ownTitleIndex, transaction) == null) {
                return (NameData) Name.NIL;
            }
            return Name.safeValueOf((String) readField(ownTitleIndex, transaction));
        } else {
            return getNameData();
        }
    }

    @Override
    @NotNull
    public Symbol getOriginSymbol() {
        // Goes through getState, so it throws the same way when the stored state string is not a
        // PublishingState name.
        return getState().getSymbol();
    }

    @Override
    public void setPanelData(Map<String, Object> panelData) {
        Transaction transaction = Transaction.current();
        super.setPanelData(panelData);
        writeField((String) panelData.get("ownTitle"), ownTitleIndex, transaction);
        // Each key read here must be present: the Boolean values are unboxed and the state calls
        // name(), so a missing useOwnTitle, setHelpID or topicState throws NullPointerException.
        // The content document is updated in place with this node's object ID, not replaced.
        writeField(((Boolean) panelData.get("useOwnTitle")).booleanValue(), useOwnTitleIndex, transaction);
        writeField((String) panelData.get("helpID"), helpIdIndex, transaction);
        writeField(((Boolean) panelData.get("setHelpID")).booleanValue(), setHelpIdIndex, transaction);
        writeField(((PublishingState) panelData.get("topicState")).name(), stateIndex, transaction);
        ((PublishingPersistentMediaDocument) readField(contentIndex, transaction)).updateBy(
                (MediaDocument) panelData.get("descriptionMediaDocument"), getObjectID());
        // Every save through the panel stamps the current time and user, even if no value changed;
        // getLastUpdateText later renders these two fields.
        writeField(UTC.now().toEpochMillis(), lastUpdateIndex, transaction);
        writeField(UserModel.currentUser().getName().stringValue(), lastUpdateUserIndex, transaction);
        // Comes after the content update because fillKillingVetos reports the content's referenced
        // objects, which that update may have changed.
        fireVetoerModified();
        scheduleModelEditEvent();
    }

    @Override
    @NotNull
    public Map<String, Object> getPanelData() {
        Transaction transaction = Transaction.current();
        // The parent publishing node is used without a null check for its object ID and caption
        // flag, so this method needs the topic to sit under one.
        PublishingNode parent = PublishingNode.getParentPublishingNode(this);
        Map panelData = super.getPanelData();
        panelData.put("oid", getObjectID());
        panelData.put("key_type", getType());
        panelData.put("usage", new SimpleTableReport());
        panelData.put("descriptionMediaDocument",
                PersistentMediaDocument.toMediaDocument((PublishingPersistentMediaDocument) readField(contentIndex,
                        transaction)));
        panelData.put("ownTitle", (String) readField(ownTitleIndex, transaction));
        panelData.put("useOwnTitle", ((Boolean) readField(useOwnTitleIndex, transaction)).booleanValue());
        panelData.put("helpID", (String) readField(helpIdIndex, transaction));
        panelData.put("setHelpID", ((Boolean) readField(setHelpIdIndex, transaction)).booleanValue());
        // topicState goes out as the enum itself, which setPanelData expects back, while
        // lastUpdate and its user are merged into one display value under lastUpdateString.
        panelData.put("topicState", getState());
        panelData.put("lastUpdateString", getLastUpdateText());
        panelData.put("parentPublishingNodeOID", parent.getObjectID());
        panelData.put("bookShowCaption", parent.isShowImageCaption());
        UsageFactory.addUsageToPanelData(this, panelData);
        return panelData;
    }

    @NotNull
    public abstract NameData getType();

    /** True when the children stand in the alphabetical order of their names. */
    public boolean isSortAlphabetically() {
        String previous = null;
        for (Node child : getChildren()) {
            String name = child.getNameAsString();
            // Case-insensitive and non-strict: equal names pass, so "apple" then "Apple" still
            // yields true, while "b" then "A" gives a positive compareToIgnoreCase and false. No
            // children or one child yields true.
            if (previous != null && previous.compareToIgnoreCase(name) > 0) {
                return false;
            }
            previous = name;
        }
        return true;
    }

    public PublishingState getState() {
        // The stored string must be the name() of a PublishingState constant; the constructors and
        // setPanelData write it that way, XML import copies the state attribute as it stands, and
        // Enum.valueOf throws IllegalArgumentException for any other string.
        return PublishingState.valueOf((String) readField(stateIndex, Transaction.current()));
    }

    public List<NameData> getPathToParent() {
        return getStringPathToRoot(this);
    }

    public boolean checkForCycleReference(long objectID) {
        Transaction transaction = Transaction.current();
        // Only the content document is asked; child nodes are not looked at here.
        return ((PublishingPersistentMediaDocument) readField(contentIndex, transaction))
                .referencesObject(objectID);
    }

    public Set<UsageOwner> getUsedObjects() {
        Transaction transaction = Transaction.current();
        Set<Identifiable> referencedObjects = ((PublishingPersistentMediaDocument) readField(contentIndex,
                transaction)).getReferencedObjects();
        // Keeps only referenced objects that are UsageOwner instances; other references in the
        // content are left out of the result.
        Set<UsageOwner> result = new HashSet<UsageOwner>();
        for (Identifiable referenced : referencedObjects) {
            if (referenced instanceof UsageOwner) {
                result.add((UsageOwner) referenced);
            }
        }
        return result;
    }

    // KillingVetoer

    public void fillKillingVetos(KillingVetoableSet vetoableSet) {
        Transaction transaction = Transaction.current();
        // Every object referenced by the content becomes a veto, which is why setPanelData,
        // configureNode and the XML finalizer call fireVetoerModified after changing the content.
        vetoableSet.addAll(((PublishingPersistentMediaDocument) readField(contentIndex, transaction))
                .getReferencedObjects());
    }

    // ------ Overridden and implemented methods ------

    @Override
    protected void doKill(Set<OptionalStructureChangeHint> hints) {
        Transaction transaction = Transaction.current();
        // The superclass kill runs first; the content is then deleted and replaced by a fresh
        // empty document, so later reads of contentIndex still get a document object.
        super.doKill(hints);
        PersistentMediaDocument.delete((PublishingPersistentMediaDocument) readField(contentIndex, transaction));
        writeField(new PublishingPersistentMediaDocument(), contentIndex, transaction);
    }

    @Override
    protected void setParent(HierarchyElement parent) {
        super.setParent(parent);
        // Runs after super.setParent so PublishingNode is told only once the new parent is in
        // place.
        PublishingNode.onTopicNodeParentChanged(this);
    }

    public Iterator<? extends ElementUser> getPossibleElementUsers() {
        // Every element of the topic node class index is a candidate, which is why addToIndex and
        // removeFromIndex keep that index in step with this node.
        return SummaIndexManager.current().getTopicNodeClassIndex().getAllElements();
    }

    // ------ Indexing ------

    @Override
    protected void addToIndex() {
        // The superclass index is updated before the topic node class index, and removal keeps the
        // same order.
        super.addToIndex();
        SummaIndexManager.current().getTopicNodeClassIndex().getOrAdd(this);
    }

    @Override
    protected void removeFromIndex() {
        super.removeFromIndex();
        SummaIndexManager.current().getTopicNodeClassIndex().remove(this);
    }

    protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
        return DPSectionJavaClassNameInfo.create(
                new String[]{"com.calnolio.summa.client.sections.publishing.TopicNodeDPSection"});
    }

    // ------ Copy ------

    protected void configureNode(@NotNull CopyContext context, @NotNull Node copy) {
        Transaction transaction = Transaction.current();
        // The copy must be a TopicNode too, or this cast throws ClassCastException. All eight
        // values are carried over, including state, lastUpdate and lastUpdateUser, so the copy
        // keeps the original's stamp instead of being restamped.
        TopicNode copiedTopicNode = (TopicNode) copy;
        copiedTopicNode.writeField((String) readField(ownTitleIndex, transaction), ownTitleIndex, transaction);
        copiedTopicNode.writeField(((Boolean) readField(useOwnTitleIndex, transaction)).booleanValue(),
                useOwnTitleIndex, transaction);
        copiedTopicNode.writeField((String) readField(helpIdIndex, transaction), helpIdIndex, transaction);
        copiedTopicNode.writeField(((Boolean) readField(setHelpIdIndex, transaction)).booleanValue(), setHelpIdIndex,
                transaction);
        copiedTopicNode.writeField((String) readField(stateIndex, transaction), stateIndex, transaction);
        copiedTopicNode.writeField(((Long) readField(lastUpdateIndex, transaction)).longValue(), lastUpdateIndex,
                transaction);
        copiedTopicNode.writeField((String) readField(lastUpdateUserIndex, transaction), lastUpdateUserIndex,
                transaction);
        // The content goes through PersistentMediaDocument.createCopy with the copy's object ID
        // instead of being written as the same reference; the copy's vetoes are then refreshed
        // because its content was just set.
        copiedTopicNode.writeField((PublishingPersistentMediaDocument) PersistentMediaDocument.createCopy(
                (PublishingPersistentMediaDocument) readField(contentIndex, transaction),
                copiedTopicNode.getObjectID()), contentIndex, transaction);
        copiedTopicNode.fireVetoerModified();
    }

    // -- Usage methods --

    Iterator<MediaDocumentPlaceHolder> getPlaceHolders() {
        Transaction transaction = Transaction.current();
        return ((PublishingPersistentMediaDocument) readField(contentIndex, transaction)).getPlaceHolders();
    }

    protected String getAdditionalUserActionListControllerJavaClassName() {
        return "com.calnolio.summa.client.misc.PublishingAdditionalUserActionListController";
    }

    // -- Online help methods --

    MediaDocument getOnlineHelpMediaDocument() {
        // OnlineHelpFileCreator.replaceTextReferences is applied to the document returned by
        // toMediaDocument, and that same object is returned.
        MediaDocument mediaDocument = PersistentMediaDocument
                .toMediaDocument((PublishingPersistentMediaDocument) readField(contentIndex, Transaction.current()));
        OnlineHelpFileCreator.replaceTextReferences(mediaDocument);
        return mediaDocument;
    }

    HelpID getHelpId() {
        Transaction transaction = Transaction.current();
        // Returns null when setHelpID is false, whatever helpId holds; when it is true,
        // HelpID.create receives the stored string, which may be null if none was ever set.
        return ((Boolean) readField(setHelpIdIndex, transaction)).booleanValue() ? HelpID
                .create((String) readField(helpIdIndex, transaction)) : null;
    }

    DateTime getLastUpdateDateTime() {
        Transaction transaction = Transaction.current();
        // The stored long goes through TimeUtil.legacyLongToUTC and then to local time; a value of
        // 0 gets no special case here, unlike in getLastUpdateText.
        return TimeUtil.legacyLongToUTC((Long) readField(lastUpdateIndex, transaction)).toLocalDateTime();
    }

    @NotNull
    private Data getLastUpdateText() {
        Transaction transaction = Transaction.current();
        // Zero, the constructor default, is shown as "-". Otherwise an empty user gives the bare
        // local date time, and a user "editor" gives the text "(editor am " followed by the date
        // time and ")", with %1 taking the user and %2 the date time.
        if (((Long) readField(lastUpdateIndex, transaction)).longValue() == 0) {
            return Text.valueOf("-");
        } else {
            DateTime dateTime = TimeUtil.legacyLongToUTC((Long) readField(lastUpdateIndex, transaction))
                    .toLocalDateTime();
            if (StringUtil.isEmpty((String) readField(lastUpdateUserIndex, transaction))) {
                return dateTime;
            } else {
                return UIText
                        .textDE("(%1 am %2)")
                        .param("%1", Text.safeValueOf((String) readField(lastUpdateUserIndex, transaction)))
                        .param("%2", dateTime).build();
            }
        }
    }

    // ------ XML import / export
    protected void fillXMLElement2(LNElement element) {
        Transaction transaction = Transaction.current();
        // ownTitle and helpID are written only when non-null, matching fillFromXMLElement, which
        // reads them only when the attribute is present; the remaining values are written on every
        // export.
        if ((String) readField(ownTitleIndex, transaction) != null) {
            element.setAttribute("ownTitle", (String) readField(ownTitleIndex, transaction));
        }
        element.setAttribute("useOwnTitle", XMLUtil.toString(((Boolean) readField(useOwnTitleIndex, transaction))
                .booleanValue()));
        if ((String) readField(helpIdIndex, transaction) != null) {
            element.setAttribute("helpID", (String) readField(helpIdIndex, transaction));
        }
        element.setAttribute("setHelpID", XMLUtil
                .toString(((Boolean) readField(setHelpIdIndex, transaction)).booleanValue()));
        element.setAttribute("state", (String) readField(stateIndex, transaction));
        element.setAttribute("lastUpdate", XMLUtil.toString(((Long) readField(lastUpdateIndex, transaction))
                .longValue()));
        element.setAttribute("lastUpdateUser", (String) readField(lastUpdateUserIndex, transaction));
        // The content goes out as a child element named Content, which fillFromXMLElement later
        // hands to ContentLoaderXMLFinalizer.
        element.addChild(((PublishingPersistentMediaDocument) readField(contentIndex, transaction))
                .toXMLElement("Content"));
    }

    private void fillFromXMLElement(LNElement element) {
        Transaction transaction = Transaction.current();
        if (XMLUtil.containsAttribute(element, "ownTitle")) {
            writeField(XMLUtil.getString(element, "ownTitle"), ownTitleIndex, transaction);
        }
        // Missing flag attributes default to false, while state, lastUpdate and lastUpdateUser are
        // read with no containsAttribute check.
        writeField(XMLUtil.getBoolean(element, "useOwnTitle", false), useOwnTitleIndex, transaction);
        if (XMLUtil.containsAttribute(element, "helpID")) {
            writeField(XMLUtil.getString(element, "helpID"), helpIdIndex, transaction);
        }
        writeField(XMLUtil.getBoolean(element, "setHelpID", false), setHelpIdIndex, transaction);
        writeField(XMLUtil.getString(element, "state"), stateIndex, transaction);
        writeField(XMLUtil.getLong(element, "lastUpdate"), lastUpdateIndex, transaction);
        writeField(XMLUtil.getString(element, "lastUpdateUser"), lastUpdateUserIndex, transaction);
        // The content is not built here: a finalizer holding this node's object ID and the Content
        // child is queued, and it later builds the document and writes it to contentIndex; until
        // then the node keeps the empty document from the constructor.
        TreesHierarchyXMLSupport.currentFinalizer().addFinalizer(
                new ContentLoaderXMLFinalizer(getObjectID(), element.getChild("Content")));
    }

    @Override
    public Object _ln_getFieldValue(int index) {
        // Indices 0 to 10 belong to the superclass; 11 to 18 map to this class's fields, so index
        // 15 gives 15 - 11 = 4 and returns state. Any higher index throws IllegalStateException.
        if (index < 11) {
            return super._ln_getFieldValue(index);
        }
        switch (index - 11) {
            case 0:
                return ownTitle;
            case 1:
                return useOwnTitle;
            case 2:
                return helpId;
            case 3:
                return setHelpId;
            case 4:
                return state;
            case 5:
                return lastUpdate;
            case 6:
                return lastUpdateUser;
            case 7:
                return content;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public void _ln_setFieldValue(int index, Object value) {
        // Uses the same 11-based mapping as _ln_getFieldValue; boolean and long values are
        // unboxed, so null for useOwnTitle, setHelpId or lastUpdate throws NullPointerException.
        if (index < 11) {
            super._ln_setFieldValue(index, value);
        } else {
            switch (index - 11) {
                case 0:
                    ownTitle = (String) value;
                    break;
                case 1:
                    useOwnTitle = ((Boolean) value).booleanValue();
                    break;
                case 2:
                    helpId = (String) value;
                    break;
                case 3:
                    setHelpId = ((Boolean) value).booleanValue();
                    break;
                case 4:
                    state = (String) value;
                    break;
                case 5:
                    lastUpdate = ((Long) value).longValue();
                    break;
                case 6:
                    lastUpdateUser = (String) value;
                    break;
                case 7:
                    content = (PublishingPersistentMediaDocument) value;
                    break;
                default:
                    throw new IllegalStateException("wrong index: " + index);
            }
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // Eleven inherited fields plus the eight of this class; the switches in the neighbouring
        // methods cover exactly indices 0 to 18.
        return 19;
    }

    @Override
    public String _ln_getFieldName(int index) {
        // The persistent names match the XML attribute names, so helpID and setHelpID are used
        // here rather than the Java field names helpId and setHelpId.
        if (index < 11) {
            return super._ln_getFieldName(index);
        }
        switch (index - 11) {
            case 0:
                return "ownTitle";
            case 1:
                return "useOwnTitle";
            case 2:
                return "helpID";
            case 3:
                return "setHelpID";
            case 4:
                return "state";
            case 5:
                return "lastUpdate";
            case 6:
                return "lastUpdateUser";
            case 7:
                return "content";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public boolean _ln_isSwappedField(int index) {
        // None of this class's eight fields is marked as swapped, so all of them are reached
        // through readField and writeField.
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
            case 4:
                return false;
            case 5:
                return false;
            case 6:
                return false;
            case 7:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    private Object readField(int fieldNo, Transaction txn) {
        // Adds 11 to the local field number before asking the transaction's change manager, so
        // readField(contentIndex, txn) reads persistent index 18.
        return _ln_getChangeManager(txn).getFieldValue(this, fieldNo + 11, txn);
    }

    private void writeField(Object value, int fieldNo, Transaction txn) {
        _ln_getChangeManager(txn).setFieldValue(this, fieldNo + 11, value, txn);
    }

    private Object readSwapField(int fieldNo, Transaction txn) {
        return txn.readSwapData(this, fieldNo + super._ln_getFieldCount());
    }

    private void writeSwapField(Object value, int fieldNo, Transaction txn) {
        txn.writeSwapData(this, fieldNo + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * Unlike the other two constructors, this one and the next write no defaults and only pass the
     * element on to the superclass.
     */
    public TopicNode(LogConstructorElement element) {
        super(element);
    }

    public TopicNode(InstanceConstructorElement element) {
        super(element);
    }

    /**
     * Holds only the object ID and the Content element, not the node itself, and looks the node up
     * again when it runs.
     */
    private static class ContentLoaderXMLFinalizer implements XMLImportFinalizer.Finalizer {

        private final long objectId;

        private final LNElement element;

        private ContentLoaderXMLFinalizer(long objectId, LNElement element) {
            this.objectId = objectId;
            this.element = element;
        }

        @Override
        public void execute() {
            Transaction transaction = Transaction.current();
            // The ID must resolve to a TopicNode by the time the finalizer runs; otherwise the
            // lookup or the cast fails with a runtime exception.
            TopicNode topicNode = (TopicNode) IdentifiableManager.current().getIdentifiableThrowRuntimeException(
                    objectId);

            // The new document is built from the element with the node's object ID and replaces
            // the empty one from the constructor; vetoes are refreshed because the loaded content
            // may reference other objects.
            topicNode.writeField(new PublishingPersistentMediaDocument(element, objectId), contentIndex, transaction);
            topicNode.fireVetoerModified();
        }
    }

}
