/*
 * A user-defined data transformation kept in the import warehouse model, holding a description
 * document, a parent link into a transformation folder and the persistent transformation
 * configuration. All three live in tracked fields. They are read and written through the change
 * manager of Transaction.current() rather than through the plain Java fields. Content moves to and
 * from XML, to and from the panel data map the editor exchanges, and to the snapshot layer through
 * the _ln_ accessors. Creation, edits, renames and deletion each raise a change event, and search
 * looks at the name and then the description.
 */
package com.calnolio.summa.database.model.importwarehouse;

import com.calnolio.changeevent.database.model.ChangeEventOwner;
import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.changeevent.database.model.parameter.HiddenNameParameter;
import com.calnolio.changeevent.database.model.parameter.NameParameter;
import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Navigatable;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.model.folder.FolderElementParentSupport;
import com.calnolio.identifiable.database.model.search.SearchElement;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.database.model.util.usage.ElementUser;
import com.calnolio.identifiable.database.model.util.usage.UsageFactory;
import com.calnolio.identifiable.database.model.util.usage.UsageOwner;
import com.calnolio.identifiable.server.model.PanelDataCapable;
import com.calnolio.identifiable.server.model.PanelDataProvider;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.doc.MediaDocumentProvider;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.util.SearchContext;
import com.calnolio.sarah.database.model.AbstractFolder;
import com.calnolio.summa.database.etl.fsa.transformation.PersistentFinancialWareHouseTransformation;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.etl.fsa.transformation.FinancialWarehouseTransformationContainer;
import com.calnolio.summa.shared.etl.fsa.transformation.TransformationConfigType;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * Users can configure their own data transformations with this object.
 */
public class DataTransformation extends DefaultIdentifiable
        implements UsageOwner, Navigatable, ChangeEventOwner, FolderElement,
        ElementUser,
        MediaDocumentProvider, PanelDataCapable, PanelDataProvider,
        DefaultObjectGraphMember
{
    /**
     * These plain fields are only the storage behind the snapshot accessors; the rest of the class
     * reaches them through getTrackedField and setTrackedField.
     */
    private PersistentMediaDocument description;
    private FolderElementParentSupport<AbstractImportWarehouseFolder, DataTransformation> parentSupport;
    private PersistentFinancialWareHouseTransformation transformation;

    public DataTransformation(LNElement tag) {
        super(tag);
        Transaction txn = Transaction.current();
        // Description and parent support must be installed before loadFromXML runs. That call then
        // replaces the description and the transformation with values read from the tag, while
        // keeping this parent support.
        this.setTrackedField(new PersistentMediaDocument(), descriptionIndex, txn);
        this.setTrackedField(new FolderElementParentSupport(), parentSupportIndex, txn);
        loadFromXML(tag);
    }

    public DataTransformation() {
        super();
        Transaction txn = Transaction.current();
        this.setTrackedField(new PersistentMediaDocument(), descriptionIndex, txn);
        this.setTrackedField(new FolderElementParentSupport(), parentSupportIndex, txn);
        // Of the constructors, only this no-argument one raises a creation change event;
        // createCopy goes through it, so copies raise it too.
        ChangeEventService.get().create(this, 1005, new ChangeEventParameter[0]);
    }

    public DataTransformation(String name, PersistentFinancialWareHouseTransformation persistentTransformation) {
        super();
        Transaction txn = Transaction.current();
        this.setTrackedField(new PersistentMediaDocument(), descriptionIndex, txn);
        this.setTrackedField(new FolderElementParentSupport(), parentSupportIndex, txn);
        // The name is set without firing, so this constructor raises neither a rename event nor a
        // property change.
        setNameWithoutFiring(Name.valueOf(name));
        this.setTrackedField(persistentTransformation, transformationIndex, txn);
    }

    public short getChangeEventCategoryID() {
        return 131;
    }

    @Override
    public AbstractFolder getParent() {
        Transaction txn = Transaction.current();
        // Reads the parent from the tracked parent support and casts it to AbstractFolder;
        // getPathToParent stops climbing when this returns null.
        return (AbstractFolder) ((FolderElementParentSupport) getTrackedField(parentSupportIndex, txn)).getParent();
    }

    @Override
    public void setParent(Folder newParent) {
        // Passes this element along with the new folder to the tracked parent support.
        Transaction txn = Transaction.current();
        ((FolderElementParentSupport) getTrackedField(parentSupportIndex, txn)).setParent(newParent, this);
    }

    @Override
    public FolderElement createCopy() {
        Transaction txn = Transaction.current();
        // Building through the no-argument constructor gives the copy its own fresh description
        // and parent support and raises its creation event.
        DataTransformation copy = new DataTransformation();
        copy.setNameWithoutFiring(getNameData());
        // The transformation value read from this object is set on the copy as it is. The
        // description is not carried over, so the copy keeps the fresh document from its
        // constructor.
        copy.setTrackedField(this.getTrackedField(transformationIndex, txn), transformationIndex, txn);
        return copy;
    }

    @Override
    public @NotNull Symbol getSymbol() {
        return Symbol.DATATRANSFORMATION_16;
    }

    @Override
    public InternalNavigationPoint createNavigationPoint() throws NavigationException {
        return new ObjectIDNavigationPoint("importFinancialWarehouseSection_",
                getNameData(), getObjectID()).checkPermission(SummaPermissions.ImportFWHPermissions.SHOW);
    }

    public List<NameData> getPathToParent() {
        // Collects the names of all ancestor folders, root first, without this element's own name.
        // Each parent is inserted at index 0: for an element in B inside A inside R, the list
        // grows [B], then [A, B], then [R, A, B].
        List<NameData> path = new ArrayList<>();
        Folder parent = getParent();
        while (null != parent) {
            path.add(0, parent.getNameData());
            parent = parent.getParent();
        }
        return path;
    }

    public @NotNull UIName getType() {
        return UIName.DE("Datentransformation");
    }

    @Override
    public @NotNull NameData getWorkspaceName() {
        return (NameData) UIName.DE("Daten in das CalnoLio.Financial Warehouse importieren");
    }

    public Set<UsageOwner> getUsedObjects() {
        return Collections.emptySet();
    }

    public void initDataTransformation(TransformationConfigType dataTransformationType) {
        Transaction txn = Transaction.current();
        // Replaces any existing transformation with a new one built for the given configuration
        // type.
        this.setTrackedField(new PersistentFinancialWareHouseTransformation(dataTransformationType), transformationIndex, txn);
    }

    @Override
    public TreeDataNode createIdentifiableView() {
        return createTreeDataNode(Symbol.DATATRANSFORMATION_16,
                Resources.FORMAT_CONTENT_BLUE);
    }

    public @NotNull Map<String, Object> getPanelData() {
        Transaction txn = Transaction.current();
        Map<String, Object> data = new HashMap<>();
        // Builds the map the editor panel reads; setPanelData later expects the keys name,
        // transformationList and description back.
        data.put("name", getNameData());
        data.put("oid", getObjectID());
        data.put("key_type", UIText.DE("Datentransformation w\u00e4hrend der Aktualisierung des CalnoLio.Financial Warehouse"));
        data.put("description", ((PersistentMediaDocument) getTrackedField(descriptionIndex, txn)).createMediaDocument());
        // Reads the configuration type of the stored transformation, so a transformation has to be
        // present when the panel data is built.
        data.put("transformationType",
                ((PersistentFinancialWareHouseTransformation) getTrackedField(transformationIndex, txn))
                        .getTransformationConfigType().getDescription());
        // The transformation list is handed out as the container that createContainer produces
        // from the persistent transformation.
        data.put("transformationList", createContainer());

        // Usage details are added by the shared usage factory after this object's own keys.
        UsageFactory.addUsageToPanelData(this, data);
        return data;
    }

    public FinancialWarehouseTransformationContainer createContainer() {
        Transaction txn = Transaction.current();
        return ((PersistentFinancialWareHouseTransformation) getTrackedField(transformationIndex, txn)).createContainer();
    }

    public void setPanelData(Map<String, Object> data) {
        Transaction txn = Transaction.current();
        // The name is set without firing, so an edit yields only the single change event raised
        // below, not an extra rename event from setName.
        setNameWithoutFiring((NameData) data.get("name"));

        FinancialWarehouseTransformationContainer container = (FinancialWarehouseTransformationContainer) data.get("transformationList");
        // The whole transformation is rebuilt from the edited container instead of being updated
        // in place.
        this.setTrackedField(new PersistentFinancialWareHouseTransformation(container), transformationIndex, txn);
        ((PersistentMediaDocument) getTrackedField(descriptionIndex, txn)).updateBy((MediaDocument) data.get("description"), this.getObjectID());
        // One change event and one model edit event are raised, only after all three values have
        // been stored.
        ChangeEventService.get().create(this, 1007, new ChangeEventParameter[0]);
        scheduleModelEditEvent();
    }

    /**
     * Overridden here to fire a change event as soon as the name changes.
     */
    @Override
    public boolean setName(NameData newName, boolean firePropertyAndModelChange) {
        // An equal name is a no-op that returns false, with no event and no call to super. A
        // different name raises a change event carrying the new name before the superclass stores
        // it.
        if (!Util.equals(getNameData(), newName)) {
            ChangeEventService.get().create(this, 1007,
                    new ChangeEventParameter[]{new NameParameter(newName)});
            return super.setName(newName, firePropertyAndModelChange);
        } else {
            return false;
        }
    }

    /**
     * Overridden to set showing of change-event-protocol as enabled in tree
     */
    @Override
    public TreeDataNode createTreeDataNode(@NotNull Symbol symbol, int style) {
        TreeDataNode baseNode = super.createTreeDataNode(symbol, style);
        // Enables the change-event protocol entry on the tree node built by the superclass.
        baseNode.setShowChangeEventProtocolEnabled();
        return baseNode;
    }

    public boolean match(@NotNull SearchContext searchContext) {
        Transaction txn = Transaction.current();
        // A name match returns at once; the description is searched only when the name fails and a
        // description is present.
        if (searchContext.found(getNameAsString())) {
            return true;
        }
        if (getTrackedField(descriptionIndex, txn) != null
                && ((PersistentMediaDocument) getTrackedField(descriptionIndex, txn)).search(searchContext)) {
            return true;
        }
        return false;
    }

    @Override
    public @NotNull List<? extends SearchElement> getChildren() {
        return Collections.emptyList();
    }

    @Override
    public MediaDocument getMediaDocument() {
        Transaction txn = Transaction.current();
        return PersistentMediaDocument.toMediaDocument((PersistentMediaDocument) getTrackedField(descriptionIndex, txn));
    }

    @Override
    protected void doKill(Set<OptionalStructureChangeHint> optionalStructuralChangeHints) {
        Transaction txn = Transaction.current();
        // The description is replaced by whatever PersistentMediaDocument.delete returns, before
        // the deletion event is raised.
        this.setTrackedField(PersistentMediaDocument.delete((PersistentMediaDocument) getTrackedField(descriptionIndex, txn)), descriptionIndex, txn);
        // The deletion event carries the current name as a hidden parameter.
        ChangeEventService.get().create(this, 1008,
                new ChangeEventParameter[]{new HiddenNameParameter(getNameData())});
    }

    /**
     * Adds no reasons, so nothing in this class blocks deletion.
     */
    protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> target) {
    }

    public Iterator<? extends ElementUser> getPossibleElementUsers() {
        // The possible users of this transformation are the ETL process nodes of the current
        // import warehouse model.
        return SummaRoot.current().getImportWarehouseModel().getETLProcessNodeIterator();
    }

    public LNElement getLNXMLElement(String tagName) {
        Transaction txn = Transaction.current();
        // The child names transformation and description written here are the ones loadFromXML
        // reads back, so both places must change together.
        LNElement root = super.getLNXMLElement(tagName, false);
        root.addChild(((PersistentFinancialWareHouseTransformation) getTrackedField(transformationIndex, txn)).getXMLElement("transformation"));
        PersistentMediaDocument.fillXMLElement(root, (PersistentMediaDocument) getTrackedField(descriptionIndex, txn), "description");
        return root;
    }

    private void loadFromXML(LNElement xmlTag) {
        Transaction txn = Transaction.current();
        this.setTrackedField(
                new PersistentFinancialWareHouseTransformation(xmlTag.getChild("transformation")),
                transformationIndex, txn);
        this.setTrackedField(
                PersistentMediaDocument.fromXMLElement(xmlTag, "description", null, this.getObjectID()),
                descriptionIndex, txn);
    }

    /**
     * Indices of this class's own tracked fields, counted from zero. getTrackedField and
     * setTrackedField add 3 to skip the superclass's three fields, so description is absolute
     * index 3, parent support 4 and transformation 5.
     */
    private static int descriptionIndex = 0;
    private static int parentSupportIndex = 1;
    private static int transformationIndex = 2;
    private static int reservedIndex = 3;

    /*
     * Field access for snapshot persistence
     */

    @Override
    public Object _ln_getFieldValue(int index) {
        // Indices 0 to 2 belong to the superclass; index 4, for example, becomes case 1 and
        // returns parentSupport.
        if (index < 3) {
            return super._ln_getFieldValue(index);
        }
        switch (index - 3) {
            case 0:
                return description;
            case 1:
                return parentSupport;
            case 2:
                return transformation;
            default:
                // Any index above 5 fails with an IllegalStateException.
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public void _ln_setFieldValue(int index, Object value) {
        if (index < 3) {
            super._ln_setFieldValue(index, value);
            return;
        }
        switch (index - 3) {
            case 0:
                description = (PersistentMediaDocument) value;
                return;
            case 1:
                parentSupport = (FolderElementParentSupport) value;
                return;
            case 2:
                transformation = (PersistentFinancialWareHouseTransformation) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // Three superclass fields plus the three declared here.
        return 6;
    }

    @Override
    public String _ln_getFieldName(int index) {
        if (index < 3) {
            return super._ln_getFieldName(index);
        }
        switch (index - 3) {
            case 0:
                return "description";
            case 1:
                return "parentSupport";
            case 2:
                return "transformation";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public boolean _ln_isSwappedField(int index) {
        // None of this class's own fields is swapped.
        if (index < 3) {
            return super._ln_isSwappedField(index);
        }
        switch (index - 3) {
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

    private Object getTrackedField(int index, Transaction txn) {
        // Tracked access goes through the change manager of the given transaction, using the
        // absolute index.
        return _ln_getChangeManager(txn).getFieldValue(this, index + 3, txn);
    }

    private void setTrackedField(Object value, int index, Transaction txn) {
        _ln_getChangeManager(txn).setFieldValue(this, index + 3, value, txn);
    }

    private Object getSwapField(int index, Transaction txn) {
        // The swap accessors offset by the superclass's field count and use the transaction's swap
        // data instead of the change manager.
        return txn.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void setSwapField(Object value, int index, Transaction txn) {
        txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data)value);
    }

    public DataTransformation (LogConstructorElement element) {
        // The two persistence constructors only delegate to the superclass and install none of the
        // tracked fields that the other constructors set.
        super(element);
    }

    public DataTransformation(InstanceConstructorElement element) {
        super(element);
    }
}
