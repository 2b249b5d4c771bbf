/*
 * Holds the persistent tree of accounting areas, folders and business units under one root folder,
 * plus an optional description document. Both live in two persistent slots that are read and
 * written through the current transaction's change manager. Queries walk the tree from the manager
 * and filter by area type or currency conversion, while creation calls go to
 * AccountingAreaModuleFactory. XML import rebuilds the root, turns on value caching for large unit
 * groups and then checks the licensed area count, and export writes the same element names back.
 * Panel data exposes and updates the description.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.Navigatable;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.search.SearchElement;
import com.calnolio.identifiable.database.model.search.SearchElementStructureManager;
import com.calnolio.identifiable.database.model.search.Searchable;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.server.model.PanelDataCapable;
import com.calnolio.identifiable.server.model.PanelDataProvider;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.doc.MediaDocumentProvider;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.util.SearchContext;
import com.calnolio.lisa.util.search.SearchUtil;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.sarah.server.model.xml.XMLFileWriter;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingAreaFacade;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingAreaFolder;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.ConsolidationAccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConversion;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_util.IteratorUtil;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AccountingAreaManager extends DefaultIdentifiable implements PersistentListenerSubject, Navigatable,
        Searchable, MediaDocumentProvider, AccountingAreaFacade, PanelDataCapable, PanelDataProvider,
        DefaultObjectGraphMember {

    /**
     * One shared immutable set, returned unchanged by getWriteAccessPermissions for every manager
     * instance.
     */
    private static Set<Permission> writeAccessPermissions =
            Set.of(SummaPermissions.LegalEntityPermissions.MODIFY_GROUPS_AND_BENS);

    //----------------------------------------------------------
    // field retrieval methods

    @Override
    public List<AccountingAreaElement> getSortableChildren() {
        // The manager's sortable children are the root folder's children, so the root itself never
        // appears at this level.
        return getRoot().getChildParentSupport().getSortableChildren();
    }

    /**
     * Returns all AccountingElements for the Attributable-Interface.
     * All areas are returned but not the root folder.
     *
     * @return all accounting elements but not the root
     */
    public Iterator<? extends Attributable> getAllAttributables() {
        // The tree walk starts at the manager, so the root folder is one of the visited elements
        // and must be filtered out below.
        Iterator<AccountingAreaElement> treeIterator = IteratorUtil.getTreeIterator(this);
        return new IteratorUtil.FilterIterator<Attributable>(treeIterator) {
            @Override
            public boolean accept(Attributable element) {
                // Only the root is dropped, compared with Util.equals; every folder, area and unit
                // below it passes.
                return !Util.equals(element, getRoot());
            }
        };
    }

    /**
     * @return the name of the Data Attributable tree
     */
    @NotNull
    public Data getAttributableWorkspaceName() {
        return UIName.DE("Buchungskreise");
    }

    @Override
    public AttributableDimensionType getAttributableDimensionType() {
        return AttributableDimensionType.CONSOLIDATIONUNITS;
    }

    /**
     * Implementation of the {@link Navigatable} interface.
     *
     * @return a default {@link ObjectIDNavigationPoint}
     * @throws NavigationException
     */
    @Override
    public InternalNavigationPoint createNavigationPoint()
            throws NavigationException {
        // The navigation point is keyed by the manager's name and object ID and requires
        // SHOW_CONSOLIDATION before it can be used.
        return new ObjectIDNavigationPoint("consolidationSection_", getNameData(), getObjectID())
                .checkPermission(SummaPermissions.LegalEntityPermissions.SHOW_CONSOLIDATION);
    }

    @Override
    public Iterator<? extends AccountingAreaElement> getChildren(AccountingAreaElement parent) {
        // Children come from the parent's own child-parent support; parent is dereferenced
        // directly and must not be null.
        return parent.getChildParentSupport().getChildIterator();
    }

    /**
     * Reads the manager from an XML file
     *
     * @param txn The XML file reader
     */
    public void importXML(XMLFileReader txn) {
        // Only version "1.0" is read, which is the same value exportXML writes; any other version
        // throws IllegalArgumentException before anything is changed.
        if (txn.getVersionID().equals("1.0")) {
            LNElement consolidationElement = txn.getRootLNElement().getChild("ConsolidationManager");
            assert consolidationElement != null;
            // The description is read from the "DescriptionMediaDocument" child and bound to this
            // manager's object ID.
            setDescriptionMediaDocument(PersistentMediaDocument.fromXMLElement(consolidationElement,
                    "DescriptionMediaDocument", null, getObjectID()));

            LNElement consolidationRootElement = consolidationElement.getChild("ConsolidationRootFolder");
            // The root folder is rebuilt from the "ConsolidationRootFolder" element and replaces
            // any root already set.
            setRoot(new PersistentAccountingAreaFolder(consolidationRootElement));
            // Must run after setRoot, because caching walks the tree through getRoot().
            cacheRootValues();

            // The license check runs last, so an import with too many areas throws after the root
            // and description have already been replaced.
            checkLicensed();
        } else {
            throw new IllegalArgumentException("unsupported versionID = "
                    + txn.getVersionID());
        }
    }

    @Override
    public void checkLicensed() {
        // The licensed maximum counts plain accounting areas only; consolidation areas are
        // excluded by the iterator below.
        int lizenziertemaxAnzahl = LicenseController.getInstance().getLicense().getMaxAccountingAreas();
        Iterator<AccountingArea> areas = getAccountingAreasWithoutConsolidationAreas();
        // Strictly greater than: with a maximum of 5, five areas pass and a sixth throws.
        if (IteratorUtil.getIterationCount(areas) > lizenziertemaxAnzahl) {
            UIText message = UIText.DE("Die maximale Anzahl von lizenzierten Buchungskreisen ist bereits erreicht. Ein weiterer Buchungskreis kann daher nicht angelegt werden!");
            MediaDocument doc = new MediaDocument();
            doc.addBlock(new ParagraphBlock(new TextContent(message)));
            // The exception carries the message, the key "maxReached" and a one-paragraph document
            // with the same text.
            throw new IllegalUserActionException(message, "maxReached", doc);
        }
    }

    /**
     * Writes the version and a "ConsolidationManager" element that uses the element names
     * importXML expects, so an exported file can be read back.
     */
    public void exportXML(XMLFileWriter txn) {
        txn.setVersionID(xmlVersion);
        LNElement ca = new LNElement("ConsolidationManager");
        ca.addChild(getRoot().getLNXMLElement("ConsolidationRootFolder"));
        PersistentMediaDocument.fillXMLElement(ca, getDescriptionMediaDocument(), "DescriptionMediaDocument");
        txn.getLNRootElement().addChild(ca);
    }


    /**
     * Only creates a root when none exists, so repeated calls leave an existing tree untouched.
     */
    public void initLegacyRoot() {
        if (getRoot() == null) {
            setRoot(new PersistentAccountingAreaFolder(
                    1401L,
                    1,
                    Name.valueOf("Buchungskreise")
            ));
            // Symbol and row format are set after setRoot because they are applied to the folder
            // returned by getRoot().
            getRoot().setSymbol(Symbol.FOLDER_ROOT_16);
            getRoot().setRowFormatID(Resources.FORMAT_FOLDER_ROOT);
        }
    }

    // ------------- interface methods -------------

    @NotNull
    @Override
    public PersistentAccountingAreaFolder getRoot() {
        // Reads the root slot in the current transaction, so callers see that transaction's value
        // rather than the raw field.
        Transaction txn = Transaction.current();
        return (PersistentAccountingAreaFolder) getSlotValue(rootFolderSlot, txn);
    }

    @NotNull
    @Override
    public Iterator<AccountingArea> getAccountingAreasWithoutConsolidationAreas() {
        // All areas in the tree minus those that are ConsolidationAccountingArea instances.
        return new IteratorUtil.FilterIterator<AccountingArea>(getAllAreas()) {
            @Override
            public boolean accept(AccountingArea element) {
                return !(element instanceof ConsolidationAccountingArea);
            }
        };
    }

    @NotNull
    @Override
    public Iterator<AccountingArea> getAccountingAreasAndConsolidationAccountingAreas() {
        // The full, unfiltered set of areas, consolidation areas included.
        return getAllAreas();
    }

    @NotNull
    @Override
    public Iterator<ConsolidationAccountingArea> getConsolidationAccountingAreas() {
        // The mapper casts consolidation areas and yields null for every other area.
        return IteratorUtil.getTypeFilterIterator(getAllAreas(),
                accountingArea -> accountingArea instanceof ConsolidationAccountingArea ? (ConsolidationAccountingArea) accountingArea : null);
    }

    @Override
    public Iterator<AccountingArea> getAreasUsingCurrencyConversion(@NotNull CurrencyConversion conversion) {
        // The two inner iterators split the areas by instanceof, so together they cover each area
        // once, plain areas first and consolidation areas after. The filter keeps those whose
        // active conversions contain the given one.
        return new IteratorUtil.FilterIterator<AccountingArea>(new IteratorUtil.MultipleIterator<AccountingArea>(
                getAccountingAreasWithoutConsolidationAreas(),
                getConsolidationAccountingAreas()
        )) {
            @Override
            public boolean accept(AccountingArea element) {
                return element.getCurrencySupport().getActiveCurrencyConversions().contains(conversion);
            }
        };
    }

    @NotNull
    @Override
    public PersistentAccountingArea createAccountingArea(
            @NotNull NameData name, boolean shortAreaIncluded,
            @org.jetbrains.annotations.Nullable AccountingAreaFolder parent, @NotNull TransactionCurrency defaultCurrency,
            @NotNull GeneralLedger generalLedger, int fiscalYearStartMonth) {
        // This and the other create methods below pass their arguments unchanged to
        // AccountingAreaModuleFactory; the manager adds no checks of its own.
        return AccountingAreaModuleFactory.createAccountingArea(
                name, shortAreaIncluded, parent, defaultCurrency, generalLedger, fiscalYearStartMonth
        );
    }

    @NotNull
    @Override
    public PersistentConsolidationAccountingArea createConsolidationAccountingArea(
            @NotNull NameData name, boolean shortAreaIncluded,
            @org.jetbrains.annotations.Nullable AccountingAreaFolder parent, @NotNull TransactionCurrency defaultCurrency,
            @NotNull GeneralLedger generalLedger, int fiscalYearStartMonth) {
        return AccountingAreaModuleFactory.createConsolidationAccountingArea(
                name, shortAreaIncluded, parent, defaultCurrency, generalLedger, fiscalYearStartMonth
        );
    }

    @NotNull
    @Override
    public PersistentAccountingAreaFolder createAccountingAreaFolder(
            @NotNull NameData name, boolean shortAreaIncluded,
            @org.jetbrains.annotations.Nullable AccountingAreaFolder parent) {
        return AccountingAreaModuleFactory.createAccountingAreaFolder(
                name, shortAreaIncluded, parent
        );
    }

    /**
     * Business units and their groups need a parent area; the parent element is optional.
     */
    @NotNull
    @Override
    public PersistentBusinessUnit createBusinessUnit(@NotNull NameData name, boolean deactivatedAreaIncluded,
                                                     @NotNull AccountingArea parentArea, @org.jetbrains.annotations.Nullable AccountingAreaElement parentElement) {
        return AccountingAreaModuleFactory.createBusinessUnit(
                 name, deactivatedAreaIncluded, parentArea, parentElement
        );
    }

    @NotNull
    @Override
    public PersistentBusinessUnitGroup createBusinessUnitGroup(@NotNull NameData name, boolean deactivatedAreaIncluded,
                                                               @NotNull AccountingArea parentArea, @org.jetbrains.annotations.Nullable AccountingAreaElement parentElement) {
        return AccountingAreaModuleFactory.createBusinessUnitGroup(
                name, deactivatedAreaIncluded, parentArea, parentElement
        );
    }

    @NotNull
    @Override
    public PersistentBusinessUnitSubTotal createBusinessUnitSubTotal(@NotNull NameAndAttributes nameAndAttributes,
                                                                     boolean visibleInAccountManagers, @NotNull AccountingAreaElement parent) {
        return AccountingAreaModuleFactory.createBusinessUnitSubTotal(
                nameAndAttributes, visibleInAccountManagers, parent
        );
    }


    // ----------------------- interface methods -----------------------

    @NotNull
    @Override
    public NameData getWorkspaceName() {
        // Shares its workspace name with the accounting area elements through their workspace
        // delegate.
        return AccountingAreaElementWorkspaceDelegate.ACCOUNTING_AREA_ELEMENT_WORKSPACE_DELEGATE.getWorkspaceName();
    }

    /**
     * Search method
     *
     * @param searchContext the search parameters
     * @return a matching object or null
     */
    public Identifiable search(SearchContext searchContext) {
        // The search structure is rooted at the root folder with no extra search elements, so the
        // search covers the tree under the root.
        SearchElementStructureManager structureManager = new SearchElementStructureManager(getRoot(), new SearchElement[0]);
        return (Identifiable) SearchUtil.search(searchContext, structureManager);
    }

    /**
     * Returns the textual description of the Model
     *
     * @return The description object
     */
    @Override
    public MediaDocument getMediaDocument() {
        // Converts the stored persistent description into a MediaDocument for display.
        return PersistentMediaDocument.toMediaDocument(getDescriptionMediaDocument());
    }


    /**
     * Returns the write permission matching this identifiable
     *
     * @return The permission requested for modifications to this object
     */
    @Override
    @NotNull
    public Set<Permission> getWriteAccessPermissions() {
        return writeAccessPermissions;
    }


    /**
     * Kills this object and deletes its description document.
     *
     * @param tuids hints for optional structure changes
     */
    @Override
    protected void doKill(Set<OptionalStructureChangeHint> tuids) {
        // The superclass kill runs first; the slot then receives the result of deleting the
        // description document.
        super.doKill(tuids);
        setDescriptionMediaDocument(PersistentMediaDocument.delete(getDescriptionMediaDocument()));
    }


    /**
     * @param list list containing each text of each MediaBlock which explains what prevented the object to be killed.
     *             All entries will be translated using the current default locale
     */
    protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> list) {
        //do nothing
    }

    //----------------------------------------------------------
    // constructors

    public AccountingAreaManager(long id) {
        // A new manager is named "ConsolidationModel" and has no root until initLegacyRoot or
        // importXML sets one.
        super(id, Name.valueOf("ConsolidationModel"));
    }

    public AccountingAreaManager(LogConstructorElement element) {
        // Restores the manager from a persistence log element; the superclass handles the fields.
        super(element);
    }

    public AccountingAreaManager(InstanceConstructorElement element) {
        // Restores the manager from a snapshot element; the superclass handles the fields.
        super(element);
    }

    public static AccountingAreaManager getCurrent() {
        // Casts the current root's facade, so it fails with ClassCastException if that facade is
        // another implementation.
        return (AccountingAreaManager) SummaRoot.current().getAccountingAreaFacade();
    }

    //----------------------------------------------------------
    // field value caching

    private static final int NO_CACHED_VALUES = 60;

    /**
     * Starts the caching pass at the root; the root's own return value is not used.
     */
    private void cacheRootValues() {
        countAndCacheValues(getRoot());
    }

    /**
     * Post-order walk that returns how many uncached value holders a subtree passes up. A
     * non-value-holder returns 0 whatever its children counted. A plain value holder returns 1. A
     * unit group with fewer than NO_CACHED_VALUES returns its children's count, and a larger group
     * turns on caching and returns 1. Example: a group over 70 leaf holders caches and reports 1,
     * while a group over 10 reports 10 to its parent.
     */
    private int countAndCacheValues(AccountingAreaElement parent) {
        int occurrences = 0;
        List<AccountingAreaElement> children = parent.getChildParentSupport().getSortableChildren();
        for (AccountingAreaElement child : children) {
            occurrences += countAndCacheValues(child);
        }
        if (!(parent instanceof FinancialValueHolder)) {
            return 0;
        }
        if (!(parent instanceof FinancialUnitGroup)) {
            return 1;
        }
        // A group directly under a folder still counts its own children, because the folder
        // returns 0 only after recursing into them.
        if (occurrences < NO_CACHED_VALUES) {
            return occurrences;
        }
        FinancialUnitGroup valueHolder = (FinancialUnitGroup) parent;
        valueHolder.activateValueCaching();
        return 1;
    }

    //--------------------------------------------------------------------------
    // accounting area iteration methods

    private Iterator<AccountingArea> getAllAreas() {
        // Walks the whole tree from the manager and keeps only AccountingArea elements; folders
        // and units yield null from the mapper.
        return IteratorUtil.getTypeFilterIterator(IteratorUtil.getTreeIterator(this),
                accountingArea -> accountingArea instanceof AccountingArea ? (AccountingArea) accountingArea : null);
    }

    //--------------------------------------------------------------------------
    // prepared XML file transaction fields

    private static String xmlVersion = "1.0";

    //--------------------------------------------------------------------------
    // persistent field set

    private static int rootFolderSlot = 0;
    /**
     * Slot indices are relative to this class; the accessors add the superclass field offset.
     */
    private static int descriptionMediaDocumentSlot = 1;

    @SuppressWarnings("unused")
    private static int reservedSlot = 2;

    // the persistent slots of this class follow the 3 fields of the super class
    private Object getSlotValue(int slot, Transaction txn){
        // Slots are shifted by 3 because the superclass owns indices 0 to 2; the root is stored at
        // 3 and the description at 4.
        return _ln_getChangeManager(txn).getFieldValue(this, slot + 3, txn);
    }

    private void setSlotValue(Object value, int slot, Transaction txn){
        _ln_getChangeManager(txn).setFieldValue(this, slot + 3,
                value, txn);
    }

    private Object readSwapValue(int slot, Transaction txn){
        // Swap data uses the superclass field count as its offset instead of the literal 3.
        return txn.readSwapData(this, slot + super._ln_getFieldCount());
    }

    private void writeSwapValue(Object value, int slot, Transaction txn){
        txn.writeSwapData(this, slot + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * Backing field written only through _ln_setFieldValue at index 3; readers go through getRoot
     * and the change manager.
     */
    private PersistentAccountingAreaFolder rootFolder;

    private void setRoot(PersistentAccountingAreaFolder persistentAccountingAreaFolder) {
        // Writes through the change manager of the current transaction, so the change belongs to
        // that transaction.
        Transaction txn = Transaction.current();
        setSlotValue(persistentAccountingAreaFolder, rootFolderSlot, txn);
    }

    /**
     * Backing field for index 4, reached the same way as rootFolder.
     */
    private PersistentMediaDocument descriptionMediaDocument;

    @Nullable
    private PersistentMediaDocument getDescriptionMediaDocument() {
        Transaction txn = Transaction.current();
        return (PersistentMediaDocument) getSlotValue(descriptionMediaDocumentSlot, txn);
    }

    private void setDescriptionMediaDocument(PersistentMediaDocument descriptionMediaDocument) {
        Transaction txn = Transaction.current();
        setSlotValue(descriptionMediaDocument, descriptionMediaDocumentSlot, txn);
    }

    @Override
    public Object _ln_getFieldValue(int index) {
        // Indices 0 to 2 belong to the superclass.
        if (index < 3) {
            return super._ln_getFieldValue(index);
        }
        // Index 3 maps to the root folder and 4 to the description; any other index throws.
        switch (index - 3) {
            case 0:
                return rootFolder;
            case 1:
                return descriptionMediaDocument;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public void _ln_setFieldValue(int index, Object value) {
        if (index < 3) {
            // Returns right after delegating so the switch below never sees a superclass index.
            super._ln_setFieldValue(index, value);
            return;
        }
        switch (index - 3) {
            case 0:
                // The cast throws ClassCastException if a value of another type is restored into
                // the root slot.
                rootFolder = (PersistentAccountingAreaFolder) value;
                return;
            case 1:
                descriptionMediaDocument = (PersistentMediaDocument) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        // Three superclass fields plus the root and the description; the reserved slot is not
        // counted.
        return 5;
    }

    @Override
    public String _ln_getFieldName(int index) {
        if (index < 3) {
            return super._ln_getFieldName(index);
        }
        switch (index - 3) {
            case 0:
                // These field names are "root" and "descMediaDocument", which differ from the Java
                // field names rootFolder and descriptionMediaDocument.
                return "root";
            case 1:
                return "descMediaDocument";
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public boolean _ln_isSwappedField(int index) {
        if (index < 3) {
            return super._ln_isSwappedField(index);
        }
        switch (index - 3) {
            case 0:
                // Neither of this class's fields is swapped.
                return false;
            case 1:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + index);
        }
    }


    // ------------------- PanelDataProvider methods -------------------

    /**
     * Retrieves the data for a panel
     *
     * @return the data
     */
    @NotNull
    public Map<String, Object> getPanelData() {
        // The "descriptionMediaDocument" key is the one setPanelData reads back; name, oid and
        // key_type are for display only.
        Map<String, Object> panelData = new HashMap<>();
        panelData.put("descriptionMediaDocument", getMediaDocument());
        panelData.put("name", UIName.DE("Zusammenfassung").translateToName());
        panelData.put("oid", getObjectID());
        panelData.put("key_type", UIText.DE("Übersicht"));
        return panelData;
    }

    /**
     * Updates the description from the given panel data
     *
     * @param panelData the new data
     */
    public void setPanelData(Map<String, Object> panelData) {
        // Only the description entry is read; every other key in the map is ignored.
        MediaDocument doc = (MediaDocument) panelData.get("descriptionMediaDocument");
        updateDescriptionMediaDocument(doc);
    }


    private void updateDescriptionMediaDocument(MediaDocument doc) {
        // Creates an empty persistent document on first edit, so updateBy always has a target.
        if (getDescriptionMediaDocument() == null) {
            setDescriptionMediaDocument(new PersistentMediaDocument());
        }
        // The update is bound to this manager's object ID, the same ID used when importing the
        // description.
        getDescriptionMediaDocument().updateBy(doc, getObjectID());
        // Raises the model edit event after the description has changed.
        scheduleModelEditEvent();
    }

}
