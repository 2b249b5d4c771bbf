/*
 * Provides the persistent base type for valuation levels in a transactional in-memory object
 * store. Each instance holds a description media document, folder parent support and a byte id in
 * three field slots that follow the superclass's slots, and the transaction's change manager reads
 * and writes them through readField and writeField. The name-based and XML-based constructors
 * register the object with the valuation level model's indexed-identifiable manager to get the
 * byte id, and naming, creation and removal each record a change event. Subclasses supply the type
 * text, the permissions and optional parent validation. doKill undoes the setup: it deletes the
 * description, records a removal event, deregisters the byte id and notifies the comment manager.
 */
package com.calnolio.summa.database.model.datalevel;

import com.calnolio.changeevent.database.model.ChangeEventOwner;
import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.changeevent.database.model.parameter.HiddenNameParameter;
import com.calnolio.changeevent.database.model.parameter.NameParameter;
import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.identifiable.database.model.ByteIndexedIdentifiable;
import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.ManagedNameIdentifiable;
import com.calnolio.identifiable.database.model.Navigatable;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.database.model.folder.FolderElementParentSupport;
import com.calnolio.identifiable.database.model.search.SearchElement;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.database.notification.ClassNotificationKey;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.doc.html.Chapter;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.locale.spi.UITranslationService;
import com.calnolio.lisa.util.SearchContext;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.sarah.database.model.attribute.AttributableUtil;
import com.calnolio.sarah.database.model.attribute.LegacyAttributeModelInitializer;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.database.model.SummaIndexManager;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.datalevel.rql.RQLValuationLevel;
import com.calnolio.summa.database.model.financial.comment.CommentManager;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.permission.Permission;
import ln.base_data.text.NameData;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public abstract class ValuationLevel extends DefaultIdentifiable implements ManagedNameIdentifiable,
                                                                            ValuationLevelTreeElement,
                                                                            Attributable,
                                                                            ChangeEventOwner,
                                                                            Chapter,
                                                                            ByteIndexedIdentifiable,
                                                                            RQLValuationLevel,
                                                                            Navigatable,
                                                                            DefaultObjectGraphMember {

    /**
     * Keyed by ValuationLevel's class name rather than the runtime subclass, so every instance of
     * every subclass returns this same key from getNotificationKey.
     */
    public static ClassNotificationKey NOTIFICATION_KEY = new ClassNotificationKey(ValuationLevel.class.getName());

    /**
     * Own slot 0, absolute slot 3; outside the _ln_ accessors it is read and written only through
     * readField/writeField within the current transaction.
     */
    private PersistentMediaDocument descriptionMediaDocument;

    private FolderElementParentSupport<AbstractValuationLevelFolder, ValuationLevelTreeElement> parentSupport;

    /**
     * Assigned by the indexed-identifiable manager's register call and held as a Java byte, so its
     * value lies in the range -128 to 127.
     */
    private byte byteId;

    // Persistent field indices, relative to the superclass's field count
    private static int DESCRIPTION_MEDIA_DOCUMENT_FIELD = 0;
    private static int PARENT_SUPPORT_FIELD = 1;
    private static int BYTE_ID_FIELD = 2;
    /**
     * _ln_getFieldCount reports 6, which is the three superclass slots 0 to 2 plus these three own
     * slots at absolute indices 3 to 5.
     */
    private static int OWN_FIELD_COUNT = 3;

    /**
     * Order matters here: parentSupport and the byte id are set up before the creation event 1005
     * is recorded, and setName runs last. Its name event therefore follows the creation event, and
     * setName skips that event when the new name equals the current one.
     */
    ValuationLevel(@NotNull NameData name, boolean isInternal) {
        super(name.getDataType());
        parentSupport = new FolderElementParentSupport<>();

        byteId = SummaRoot.current().getValuationLevelModel().getIndexedIdentifiableManager().register(this);

        ChangeEventService.get().create(this, 1005, new ChangeEventParameter[0]);
        setName(name, isInternal);
    }

    /**
     * Unlike the name-based constructor, this one records no creation event; the base fields come
     * from super(root), and the description and legacy long name come from readFromXml.
     */
    ValuationLevel(LNElement root) {
        super(root);
        parentSupport = new FolderElementParentSupport<>();
        byteId = SummaRoot.current().getValuationLevelModel().getIndexedIdentifiableManager().register(this);
        readFromXml(root);
    }

    /**
     * This constructor and the one below only call super. Unlike the other two constructors, they
     * create no parentSupport, register no byte id and record no events.
     */
    public ValuationLevel(LogConstructorElement element) {
        super(element);
    }

    public ValuationLevel(InstanceConstructorElement element) {
        super(element);
    }

    /**
     * Casts the subclass's UIText to Data, so a getType result that is not also a Data throws
     * ClassCastException.
     */
    @Override public @NotNull Data getAttributableTypeDescription() {
        return (Data) getType();
    }

    protected abstract @NotNull UIText getType();

    /**
     * Returns the plain field directly, without going through the change manager as the
     * description reads do.
     */
    @Override public byte getByteID() {
        return byteId;
    }

    @Override public final TreeDataNode createIdentifiableView() {
        return createTreeDataNode(getSymbol(), getRowFormatID());
    }

    /**
     * Copying is unsupported; every call throws.
     */
    @Override public ValuationLevel createCopy() {
        throw new UnsupportedOperationException("snh");
    }

    /**
     * parentSupport stores a Folder, and this cast throws ClassCastException if the stored parent
     * is not an AbstractValuationLevelFolder.
     */
    @Override public AbstractValuationLevelFolder getParent() {
        return (AbstractValuationLevelFolder) parentSupport.getParent();
    }

    @Override public void setParent(Folder parent) {
        // Validation runs before parentSupport is changed, so a parent rejected by a subclass
        // override leaves the current parent in place; the base validateParent accepts anything.
        validateParent(parent);
        parentSupport.setParent(parent, this);
    }

    protected void validateParent(Folder parent) {
    }

    protected void validateName(NameData name) {
        IdentifiableUtil.validateNamePresence(name);
    }

    /**
     * Valuation levels are leaf chapters with no sub-chapters.
     */
    @Override public Chapter[] getChapterChildren() {
        return no_children;
    }

    @Override public MediaDocument getMediaDocument() {
        Transaction transaction = Transaction.current();
        // Reads the description slot in the current transaction and converts the stored
        // PersistentMediaDocument into a MediaDocument.
        return PersistentMediaDocument.toMediaDocument(
                (PersistentMediaDocument) readField(DESCRIPTION_MEDIA_DOCUMENT_FIELD, transaction));
    }

    @Override public final InternalNavigationPoint createNavigationPoint()
            throws NavigationException {
        // The navigation point combines the section prefix, the name and the object id, and it
        // requires the SHOW_VALUATION_LEVELS permission.
        return new ObjectIDNavigationPoint("valuationLevelSection_", getNameData(), getObjectID())
                .checkPermission(SummaPermissions.ValuationLevelPermissions.SHOW_VALUATION_LEVELS);
    }

    public abstract @NotNull Permission createPermission(boolean isWriteAccess);

    /**
     * Produces the keys that setPanelData reads back: name, mediaDocumentDescription,
     * attributeValueMap and oid. The attribute map is copied into a new HashMap, so adding or
     * removing entries in the result does not alter the map the attribute model returned.
     */
    public @NotNull Map<String, Object> getPanelData() {
        Transaction transaction = Transaction.current();
        Map<String, Object> result = new HashMap<>();
        result.put("name", getNameData());
        result.put("mediaDocumentDescription", PersistentMediaDocument.toMediaDocument(
                (PersistentMediaDocument) readField(DESCRIPTION_MEDIA_DOCUMENT_FIELD, transaction)));
        result.put(
                "attributeValueMap",
                new HashMap<>(ModelRoot.current().getAttributeValueModel().getAttributeValueMap(this))
        );
        result.put("oid", getObjectID());
        return result;
    }

    /**
     * Expects the keys produced by getPanelData; a missing key passes null on to the setter or to
     * the attribute model. The oid entry is ignored, and attributes are updated by this object's
     * own id.
     */
    public void setPanelData(Map<String, Object> panelData) {
        setName((NameData) panelData.get("name"));
        setDescriptionMediaDocument((MediaDocument) panelData.get("mediaDocumentDescription"));
        ModelRoot.current().getAttributeValueModel()
                 .updateAttributeValues(getObjectID(), (Map) panelData.get("attributeValueMap"));
    }

    /**
     * Every valuation level reports the same fixed workspace object id.
     */
    @Override public long getWorkspaceOID() {
        return 1100L;
    }

    @Override public AttributableDimensionType getAttributableDimensionType() {
        return AttributableDimensionType.VALUATIONLEVEL;
    }

    @Override public final NotificationKey getNotificationKey() {
        return NOTIFICATION_KEY;
    }

    public void setDescriptionMediaDocument(MediaDocument descriptionMediaDocument) {
        Transaction transaction = Transaction.current();
        // updateBy receives the currently stored document, the new MediaDocument and this object's
        // id, and its result is written back into the same slot.
        writeField(
                PersistentMediaDocument.updateBy(
                        (PersistentMediaDocument) readField(DESCRIPTION_MEDIA_DOCUMENT_FIELD, transaction),
                        descriptionMediaDocument,
                        getObjectID()
                ),
                DESCRIPTION_MEDIA_DOCUMENT_FIELD,
                transaction
        );
    }

    @Override public String getNamespace() {
        return "namespaceValuationLevel";
    }

    @NotNull public Optional<@NotNull String> getOptionalNameToManage() {
        // The optional is always present and holds the current name as a string.
        return Optional.of(getNameAsString());
    }

    public short getChangeEventCategoryID() {
        return 120;
    }

    @Override public boolean setName(NameData nameData, boolean isInternal) {
        // An unchanged name returns false with no event. Otherwise event 1007 carrying the new
        // name is recorded before super.setName runs, and super's result is returned.
        if (Util.equals(getNameData(), nameData)) {
            return false;
        }
        ChangeEventService.get()
                          .create(
                                  this,
                                  1007,
                                  new ChangeEventParameter[]{new NameParameter(nameData)}
                          );

        return super.setName(nameData, isInternal);
    }

    @Override public NameData getName(UITranslationService service) {
        // The translation service is ignored; the stored name data is returned as is.
        return getNameData();
    }

    @SuppressWarnings("Duplicates")
    public LNElement getLNXMLElement(String name) {
        Transaction transaction = Transaction.current();
        // The base element is built first, then the description is added under
        // DescriptionMediaDocument, the same name readFromXml passes to fromXMLElement.
        LNElement result = getLNXMLElement(name, false);
        PersistentMediaDocument.fillXMLElement(result,
                (PersistentMediaDocument) readField(DESCRIPTION_MEDIA_DOCUMENT_FIELD, transaction),
                "DescriptionMediaDocument");
        return result;
    }

    public boolean match(@NotNull SearchContext context) {
        Transaction transaction = Transaction.current();
        // Search matching covers both the attributes and the stored description document.
        return AttributableUtil.contextMatchesAttributable(context, this,
                (PersistentMediaDocument) readField(DESCRIPTION_MEDIA_DOCUMENT_FIELD, transaction));
    }

    @Override @NotNull public List<? extends SearchElement> getChildren() {
        return Collections.emptyList();
    }

    /**
     * Walks up to the top folder. For example, a level in folder B whose parent is top folder A
     * returns A's name, and a level with no parent returns its own name.
     */
    @Override @NotNull public NameData getWorkspaceName() {
        Folder parent = getParent();
        if (parent == null) {
            return getNameData();
        }
        while (parent.getParent() != null) {
            parent = parent.getParent();
        }
        return parent.getNameData();
    }

    @Override @NotNull public Set<Permission> getWriteAccessPermissions() {
        // Write access needs exactly one permission, built by the subclass with isWriteAccess set
        // to true.
        return Set.of(createPermission(true));
    }

    @Override
    protected void addToIndex() {
        super.addToIndex();
        // Adds this object to the valuation-level class index after the base indexing;
        // removeFromIndex below undoes both steps in the same order.
        SummaIndexManager.current().getValuationLevelClassIndex().getOrAdd(this);
    }

    @Override
    protected void removeFromIndex() {
        super.removeFromIndex();
        SummaIndexManager.current().getValuationLevelClassIndex().remove(this);
    }

    @Override
    protected void doKill(Set<OptionalStructureChangeHint> optionalHints) {
        Transaction transaction = Transaction.current();
        // The description is deleted while the object is still alive, and the removal event 1008
        // records the name as a hidden parameter before super.doKill runs. The byte id is
        // deregistered only after the base kill has finished, and comments tied to this dimension
        // object are handled last.
        writeField(
                PersistentMediaDocument.delete(
                        (PersistentMediaDocument) readField(DESCRIPTION_MEDIA_DOCUMENT_FIELD, transaction)),
                DESCRIPTION_MEDIA_DOCUMENT_FIELD,
                transaction
        );
        ChangeEventService.get()
                          .create(
                                  this,
                                  1008,
                                  new ChangeEventParameter[]{new HiddenNameParameter(getNameData())}
                          );
        super.doKill(optionalHints);
        SummaRoot.current().getValuationLevelModel().getIndexedIdentifiableManager().deregister(this);
        CommentManager.dimensionObjectKilled(this);
    }

    @Override protected int getListIndex() {
        // The position within the parent folder's list comes from parentSupport.
        return parentSupport.getListIndex(this);
    }

    private void readFromXml(LNElement root) {
        Transaction transaction = Transaction.current();
        // The description is written into the slot from the XML. If a longName attribute is
        // present but empty, the current name is used in its place; if the attribute is absent, no
        // legacy long name is added.
        writeField(
                PersistentMediaDocument.fromXMLElement(
                        root,
                        "DescriptionMediaDocument",
                        "description",
                        getObjectID()
                ),
                DESCRIPTION_MEDIA_DOCUMENT_FIELD,
                transaction
        );
        if (XMLUtil.containsAttribute(root, "longName")) {
            String longName = XMLUtil.getString(root, "longName");
            if (longName.isEmpty()) {
                longName = getNameAsString();
            }
            LegacyAttributeModelInitializer.addLegacyLongName(this, longName);
        }
    }

    @Override
    public Object _ln_getFieldValue(int index) {
        // Indices 0 to 2 belong to the superclass, and higher indices map to own slots by
        // subtracting 3. For example, index 4 maps to case 1, which is parentSupport, and any
        // index above 5 throws.
        if (index < 3) {
            return super._ln_getFieldValue(index);
        }
        switch (index - 3) {
            case 0:
                return descriptionMediaDocument;
            case 1:
                return parentSupport;
            case 2:
                return byteId;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    @Override
    public void _ln_setFieldValue(int index, Object value) {
        if (index < 3) {
            super._ln_setFieldValue(index, value);
            return;
        }
        switch (index - 3) {
            case 0:
                descriptionMediaDocument = (PersistentMediaDocument) value;
                return;
            case 1:
                parentSupport = (FolderElementParentSupport) value;
                return;
            case 2:
                // Unboxes a Byte, so a null or non-Byte value throws instead of setting the id.
                byteId = (Byte) value;
                return;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    @Override
    public int _ln_getFieldCount() {
        return 6;
    }

    @Override
    public String _ln_getFieldName(int index) {
        if (index < 3) {
            return super._ln_getFieldName(index);
        }
        switch (index - 3) {
            case 0:
                return "descriptionMediaDocument";
            case 1:
                return "parentSupport";
            case 2:
                // The byteId slot is exposed under the name id, not under its field name.
                return "id";
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    @Override
    public boolean _ln_isSwappedField(int index) {
        if (index < 3) {
            return super._ln_isSwappedField(index);
        }
        // None of the three own slots is swapped.
        switch (index - 3) {
            case 0:
                return false;
            case 1:
                return false;
            case 2:
                return false;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    private Object readField(int fieldIndex, Transaction transaction) {
        // Converts an own slot index into an absolute one by adding 3; own slot 0, the
        // description, becomes absolute slot 3.
        return _ln_getChangeManager(transaction).getFieldValue(this, fieldIndex + 3, transaction);
    }

    private void writeField(Object value, int fieldIndex, Transaction transaction) {
        _ln_getChangeManager(transaction).setFieldValue(this, fieldIndex + 3, value, transaction);
    }

    private Object readSwapField(int fieldIndex, Transaction transaction) {
        // Unlike readField, the offset here comes from the superclass's reported field count, not
        // from the fixed 3.
        return transaction.readSwapData(this, fieldIndex + super._ln_getFieldCount());
    }

    private void writeSwapField(Object value, int fieldIndex, Transaction transaction) {
        transaction.writeSwapData(this, fieldIndex + super._ln_getFieldCount(), (Data) value);
    }
}
