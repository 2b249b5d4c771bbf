/*
 * Models a financial view cube, which fixes some dimension types to single values (the slice) and
 * spreads the others along chosen dimension subsets, under an order kept as enum names. Three
 * constructors build a cube for the user, from XML or as a copy. getPanelData and setPanelData
 * carry the cube to and from an editing panel, and getLNXMLElement and loadFromXML carry it to and
 * from XML using the same tag names. isValid ties slice and dimensions together: between them they
 * must cover every DimensionType exactly once. The short and long descriptions are read and
 * written through the transaction's change manager, while the lists are mutated in place.
 */
package com.calnolio.summa.database.model.biintegration.financialcubes;

import com.calnolio.changeevent.database.model.ChangeEventOwner;
import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.changeevent.database.model.parameter.HiddenNameParameter;
import com.calnolio.changeevent.database.model.parameter.NameParameter;
import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.database.model.folder.FolderElementParentSupport;
import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.database.model.listener.PersistentListener;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.search.SearchElement;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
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
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.sarah.shared.misc.SarahPermissions;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.biintegration.BIIntegrationUtil;
import com.calnolio.summa.database.model.biintegration.financialdimensions.FinancialDimensionSubset;
import com.calnolio.summa.database.model.biintegration.virtualdatabases.VirtualDatabase;
import com.calnolio.summa.shared.biintegration.CubeType;
import com.calnolio.summa.shared.biintegration.DimensionType;
import com.calnolio.summa.shared.biintegration.FinancialCubeTreeDataNode;
import com.calnolio.summa.shared.biintegration.FinancialDimensionSubsetContainer;
import com.calnolio.summa.shared.biintegration.IdentifiableSliceElementContainer;
import com.calnolio.summa.shared.biintegration.PeriodSliceElementContainer;
import com.calnolio.summa.shared.biintegration.SliceElementContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.imdb.veto.KillingVetoer;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public class FinancialViewCube extends DefaultIdentifiable implements FinancialCubeTreeElement, PersistentListener, ChangeEventOwner, KillingVetoer, MediaDocumentProvider, DefaultObjectGraphMember {
    /**
     * Shared by every cube; getAvailableDimensions hands out this same instance rather than a
     * copy.
     */
    private static List<DimensionType> availableDimensions = new ArrayList<>() {{
        add(DimensionType.ACCOUNT);
        add(DimensionType.CONSOLIDATIONUNIT);
        add(DimensionType.ADJUSTMENTLEVEL);
        add(DimensionType.DATALEVEL);
        add(DimensionType.PERIOD);
        add(DimensionType.DISPLAYCURRENCY);
        add(DimensionType.TRANSACTIONTYPE);
        add(DimensionType.YEARTODATE);
        add(DimensionType.LEGALENTITYPARTNER);
    }};

    private static Set<Permission> writeAccessPermissions = Set.of(
        SarahPermissions.BIIntegrationPermission.MODIFY_BI_INTEGRATION
    );

    /**
     * One fixed value per sliced dimension type; its elements also supply the subjects that
     * fillKillingVetos reports.
     */
    private PersistentList<SliceElement> slice;
    /**
     * Subsets that form the cube's open axes; each is registered as a listened-to subject by
     * register.
     */
    private PersistentList<FinancialDimensionSubset> dimensions;
    /**
     * Stores DimensionType names rather than enum values, so buildDimensionContainers must turn
     * them back with valueOf.
     */
    private PersistentList<String> dimensionOrder;
    private String shortDescription;
    private PersistentMediaDocument description;
    private FolderElementParentSupport<FinancialCubeFolder,FinancialViewCube> parentSupport;

    /**
     * Local slot numbers; getFieldByIndex and setFieldByIndex add 3 to reach the log slot, and the
     * _ln_ accessors subtract 3 again. For example, description is local 4 and log slot 7.
     */
    private static int __ln_slice_index = 0;
    private static int __ln_dimensions_index = 1;
    private static int __ln_dimensionOrder_index = 2;
    private static int __ln_shortDescription_index = 3;
    private static int __ln_description_index = 4;
    private static int __ln_parentSupport_index = 5;
    /**
     * Six own fields; _ln_getFieldCount reports 9, which is the 3 slots handled by the superclass
     * plus these 6.
     */
    private static int NEXT_ATTRIBUTE_INDEX = 6;

    /**
     * Builds a new cube with default slice values for display currency, transaction type,
     * year-to-date and legal entity partner, and a default axis order. The remaining types are
     * left for the user to assign.
     */
    public FinancialViewCube(@NotNull Name name) {
        super(name.getDataType());
        Transaction txn = Transaction.current();
        this.slice = new PersistentArrayList<>();
        this.dimensions = new PersistentArrayList<>();
        this.dimensionOrder = new PersistentArrayList<>();
        // The description is set through the change manager rather than by direct assignment, so
        // the write is recorded in the current transaction.
        setFieldByIndex(new PersistentMediaDocument(), __ln_description_index, txn);
        this.parentSupport = new FolderElementParentSupport<>();
        // The name is enhanced first and then checked against all existing cubes, so the
        // uniqueness check sees the final form of the name.
        Name name2 = BIIntegrationUtil.enhance(name);
        BIIntegrationUtil.checkName(getObjectID(), name2, SummaRoot.current().getBIIntegrationManager().getAllCubesIterator());
        // The name is set without firing events because the object is still being built; the
        // creation change event is emitted at the end instead.
        setNameWithoutFiring((NameData) name2);
        // Add default slice of dimensions
        if (SummaRoot.current().getCurrencyFacade().getDisplayCurrencyIterator(false).hasNext()) {
            this.slice.add(new IdentifiableSliceElement(DimensionType.DISPLAYCURRENCY, SummaRoot.current().getCurrencyFacade().getDefaultDisplayCurrency()));
        }
        this.slice.add(new IdentifiableSliceElement(DimensionType.TRANSACTIONTYPE, SummaRoot.current().getTransactionTypeModel().getStandardNonCategorizedQueryTransactionType()));
        this.slice.add(new IdentifiableSliceElement(DimensionType.YEARTODATE, SummaRoot.current().getYearToDateModel().getActualValue()));
        this.slice.add(new IdentifiableSliceElement(DimensionType.LEGALENTITYPARTNER, IdentifiableManager.current().getIdentifiableThrowRuntimeException(4203L)));
        this.dimensionOrder.add(DimensionType.ACCOUNT.name());
        this.dimensionOrder.add(DimensionType.CONSOLIDATIONUNIT.name());
        this.dimensionOrder.add(DimensionType.DATALEVEL.name());
        this.dimensionOrder.add(DimensionType.ADJUSTMENTLEVEL.name());
        this.dimensionOrder.add(DimensionType.PERIOD.name());
        // An empty short description rather than null, matching the "" default that loadFromXML
        // uses when the attribute is absent.
        setFieldByIndex("", __ln_shortDescription_index, txn);
        ChangeEventService.get().create(this, 1005);
    }

    /**
     * Restores a cube from XML. The lists and description are created empty first because
     * loadFromXML fills them through setSlice, setDimensions and clear/add calls.
     */
    public FinancialViewCube(LNElement keyElement) {
        super(keyElement);
        Transaction txn = Transaction.current();
        this.slice = new PersistentArrayList<>();
        this.dimensions = new PersistentArrayList<>();
        this.dimensionOrder = new PersistentArrayList<>();
        setFieldByIndex(new PersistentMediaDocument(), __ln_description_index, txn);
        this.parentSupport = new FolderElementParentSupport<>();
        loadFromXML(keyElement);
    }

    /**
     * Copy constructor. The name gets a postfix that keeps it distinct among all cubes.
     */
    public FinancialViewCube(FinancialViewCube source) {
        super();
        Transaction txn = Transaction.current();
        this.slice = new PersistentArrayList<>();
        this.dimensions = new PersistentArrayList<>();
        this.dimensionOrder = new PersistentArrayList<>();
        setFieldByIndex(new PersistentMediaDocument(), __ln_description_index, txn);
        this.parentSupport = new FolderElementParentSupport<>();
        setNameWithoutFiring((NameData) BIIntegrationUtil.getNameWithPostfix(source.getObjectID(),source.getName(), SummaRoot.current().getBIIntegrationManager().getAllCubesIterator()));
        // addAll places the source's element objects into fresh persistent lists, so the copy's
        // lists can later change independently of the source's.
        slice.addAll(source.slice);
        dimensions.addAll(source.dimensions);
        dimensionOrder.addAll(source.dimensionOrder);
        setFieldByIndex((String) source.getFieldByIndex(__ln_shortDescription_index, txn), __ln_shortDescription_index, txn);
        // The long description is copied under the new cube's object ID rather than shared with
        // the source.
        setFieldByIndex(PersistentMediaDocument.createCopy((PersistentMediaDocument) source.getFieldByIndex(__ln_description_index, txn),getObjectID()), __ln_description_index, txn);
        ChangeEventService.get().create(this, 1005);
        // Both notifications are fired because the lists were filled directly, bypassing setSlice
        // and setDimensions, which would otherwise fire them.
        fireListenerModified();
        fireVetoerModified();
    }

    @NotNull
    @Override
    public Symbol getSymbol() {
        return Symbol.BII_CUBES_BLUE;
    }
    
    public short getChangeEventCategoryID() {
        return 123;
    }

    /**
     * The checks run in order and the first failure returns false. There must be at least two
     * dimension subsets. No dimension type may occur twice across slice and dimensions. Every
     * slice element must be valid. Together they must cover all DimensionType values. Each
     * subset's hierarchy must validate. For example, a slice of DISPLAYCURRENCY, TRANSACTIONTYPE,
     * YEARTODATE and LEGALENTITYPARTNER is valid only if the subsets cover exactly the remaining
     * types, with no repeats.
     */
    public boolean isValid() {
        // check dimensions
        if (dimensions.size() < 2) {
            return false;
        }
        // One set collects types from both slice and dimensions, so a type used both as a slice
        // and as an axis is caught as a duplicate.
        Set<DimensionType> dimensionTypes = new HashSet<>();
        for (SliceElement sliceElement : slice) {
            if (dimensionTypes.contains(sliceElement.getDimensionType())) {
                return false;
            }
            dimensionTypes.add(sliceElement.getDimensionType());
            if (sliceElement.isValid() == false) {
                return false;
            }
        }
        for (FinancialDimensionSubset dimensionSubset : dimensions) {
            if (dimensionTypes.contains(dimensionSubset.getType())) {
                return false;
            }
            dimensionTypes.add(dimensionSubset.getType());
        }
        // With duplicates already rejected, equal size means every enum value is covered.
        if (dimensionTypes.size() != DimensionType.values().length) {
            return false;
        }
        for (FinancialDimensionSubset dimension : dimensions) {
            try {
                dimension.getHierarchyCreator().validateElementConfiguration();
            } catch (IllegalArgumentException e) {
                return false;
            }
        }
        return true;
    }

    @Override
    public Name getName() {
        return (Name) getNameData();
    }

    @Override
    public InternalNavigationPoint createNavigationPoint() throws NavigationException {
        return new ObjectIDNavigationPoint("businessIntelligenceIntegration_", getNameData(), getObjectID());
    }

    public List<DimensionType> getAvailableDimensions() {
        return availableDimensions;
    }

    public boolean isFolder() {
        return false;
    }

    @Override
    public FinancialCubeFolder getParent() {
        return parentSupport.getParent();
    }

    @Override
    public void setParent(Folder parent) {
        parentSupport.setParent(parent, this);
    }

    @Override
    public TreeDataNode createIdentifiableView() {
        return createTreeDataNode(getSymbol(), Resources.FORMAT_CONTENT_BLUE);
    }

    @Override
    public FinancialCubeTreeDataNode createTreeDataNode(@NotNull Symbol symbol, int formatType) {
        // isValid is evaluated on every node creation, so the tree reflects the cube's current
        // validity.
        FinancialCubeTreeDataNode node = new FinancialCubeTreeDataNode(getObjectID(), getNameData(), getDescription(), getClass().getName(), getType(), isValid(), symbol, formatType, IdentifiableUtil.getURIPath(this));
        node.setShowChangeEventProtocolEnabled();
        return node;
    }

    public String getDescription() {
        Transaction txn = Transaction.current();
        return (String) getFieldByIndex(__ln_shortDescription_index, txn);
    }

    @Override
    public MediaDocument getMediaDocument() {
        Transaction txn = Transaction.current();
        return PersistentMediaDocument.toMediaDocument((PersistentMediaDocument) getFieldByIndex(__ln_description_index, txn));
    }

    @Override
    protected int getListIndex() {
        return parentSupport.getListIndex(this);
    }

    public CubeType getType() {
        return CubeType.VIEW;
    }

    @NotNull
    @Override
    public NameData getWorkspaceName() {
        return (NameData) UIName.DE("BI-Integration");
    }

    public boolean isWriteEnabled() {
        return CubeType.VIEW.isWriteEnabled();
    }

    /**
     * Each slice element contributes the subjects it depends on. setSlice fires fireVetoerModified
     * so this set is gathered again after the slice changes.
     */
    public void fillKillingVetos(KillingVetoableSet vetoableSet) {
        for (SliceElement sliceElement : slice) {
            sliceElement.fillKillingVetoerSubjects(vetoableSet);
        }
    }

    @Override
    @NotNull
    public Set<Permission> getWriteAccessPermissions() {
        return writeAccessPermissions;
    }

    /**
     * Returns false without checking or logging anything when the enhanced name equals the current
     * one. Otherwise the new name is checked for uniqueness among all cubes and a change event
     * with the new name is recorded before the superclass applies it.
     */
    @Override
    protected boolean setName(NameData nameData, boolean fireEvents) {
        final Name name = BIIntegrationUtil.enhance((Name) nameData);
        if (Util.equals(getNameData(), name)) {
            return false;
        }
        BIIntegrationUtil.checkName(getObjectID(),name,SummaRoot.current().getBIIntegrationManager().getAllCubesIterator());
        ChangeEventService.get().create(this, 1007, new NameParameter((NameData) name));
        return super.setName((NameData) name, fireEvents);
    }

    @Override
    protected void doKill(Set<OptionalStructureChangeHint> hints) {
        Transaction txn = Transaction.current();
        // The stored description is replaced by the result of PersistentMediaDocument.delete
        // before the kill event and the superclass kill run.
        setFieldByIndex(PersistentMediaDocument.delete((PersistentMediaDocument) getFieldByIndex(__ln_description_index, txn)), __ln_description_index, txn);
        ChangeEventService.get().create(this, 1008, new HiddenNameParameter(getNameData()));
        super.doKill(hints);
    }

    protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> list) {
    }

    @Override
    public void register(ListenerRegistrationHelper helper) {
        helper.registerAll(dimensions);
    }

    /**
     * A killed subset is dropped from dimensions, which can leave the cube invalid. A model edit
     * event is scheduled for any killed subject, whatever its type.
     */
    public void subjectKilled(PersistentListenerSubject persistentListenerSubject) {
        if (persistentListenerSubject instanceof FinancialDimensionSubset) {
            dimensions.remove(persistentListenerSubject);
        }
        scheduleModelEditEvent();
    }

    /**
     * Replaces the whole list and then fires fireListenerModified, so registrations are renewed
     * for the new subsets.
     */
    private void setDimensions(List<FinancialDimensionSubset> newDimensions) {
        dimensions.clear();
        dimensions.addAll(newDimensions);
        fireListenerModified();
    }

    /**
     * Replaces the whole list and then fires fireVetoerModified, so killing-veto subjects are
     * gathered again.
     */
    private void setSlice(List<SliceElement> newSliceElements) {
        slice.clear();
        slice.addAll(newSliceElements);
        fireVetoerModified();
    }

    @NotNull
    public Map<String, Object> getPanelData() {
        Transaction txn = Transaction.current();
        Map<String, Object> result = new HashMap<>();
        result.put("type", getType().getTypeName());
        result.put("keyOID", getObjectID());
        result.put("name", getNameData());
        result.put("dimensionList", buildDimensionContainers());
        result.put("slice", createSliceElementContainers());
        result.put("description", ((PersistentMediaDocument) getFieldByIndex(__ln_description_index, txn)).createMediaDocument());
        result.put("shortDescription", (String) getFieldByIndex(__ln_shortDescription_index, txn));
        result.put("isValid", isValid());
        return result;
    }

    /**
     * Produces one container for each type in dimensionOrder, in that order, using the real subset
     * when one exists and a placeholder with OID -1 otherwise. Each non-sliced type that is absent
     * from dimensionOrder then gets a placeholder, in enum order.
     */
    private List<FinancialDimensionSubsetContainer> buildDimensionContainers() {
        // Starts from every enum value and removes sliced types, so only unsliced types can
        // receive a trailing placeholder.
        EnumSet<DimensionType> dimensionTypes = EnumSet.allOf(DimensionType.class);
        for (SliceElement sliceElement : slice) {
            dimensionTypes.remove(sliceElement.getDimensionType());
        }
        // list of all FinancialDimensionSubsetContainers
        List<FinancialDimensionSubsetContainer> dimensionList = new ArrayList<>();
        // iterate over dimensionOrder
        for (String dimensionOrderName : dimensionOrder) {
            // valueOf throws IllegalArgumentException for a stored name that is not an enum
            // constant; loadFromXML rewrites "CURRENCY" before storing for this reason.
            DimensionType dimensionType = DimensionType.valueOf(dimensionOrderName);
            boolean dimensionDataFound = false;
            // check if there is a dimension data for this dimension type
            for (FinancialDimensionSubset dimension : dimensions) {
                if (dimension.getType() == dimensionType) {
                    dimensionList.add(dimension.getDimensionContainer());
                    dimensionDataFound = true;
                    break;
                }
            }
            // there is no dimension data for this dimension type, add dummy data container
            if (dimensionDataFound == false) {
                // The -1 OID is the marker that setPanelData uses to skip entries with no subset
                // behind them.
                dimensionList.add(new FinancialDimensionSubsetContainer(Name.NIL, -1L, dimensionType, null, false));
            }
            // remove the dimension type, so we know what dimension types have not been handled, yet
            dimensionTypes.remove(dimensionType);
        }
        // handle the missing dimensions
        for (DimensionType dimensionType : dimensionTypes) {
            // add dummy data container
            dimensionList.add(new FinancialDimensionSubsetContainer(Name.NIL, -1L, dimensionType, null, false));
        }
        return dimensionList;
    }

    /**
     * The panel map must hold the keys that getPanelData produces, with the same value types; the
     * casts fail with ClassCastException otherwise.
     */
    public void setPanelData(Map<String, Object> panelData) {
        Transaction txn = Transaction.current();
        // Goes through setName, so an unchanged name creates no event and a name already used by
        // another cube is rejected by checkName.
        setName((NameData) panelData.get("name"));
        setFieldByIndex((String) panelData.get("shortDescription"), __ln_shortDescription_index, txn);
        ((PersistentMediaDocument) getFieldByIndex(__ln_description_index, txn)).updateBy((MediaDocument) panelData.get("description"),getObjectID());
        // The container list order becomes the new dimensionOrder. A placeholder (OID -1) keeps
        // its place in the order but adds no subset. For example, containers for ACCOUNT (OID 10),
        // PERIOD (-1) and DATALEVEL (OID 12) give an order of three names but only two subsets.
        List<FinancialDimensionSubsetContainer> fdsContainers = (List<FinancialDimensionSubsetContainer>) panelData.get("dimensionList");
        List<FinancialDimensionSubset> fdss = new ArrayList<>();
        dimensionOrder.clear();
        for (FinancialDimensionSubsetContainer container : fdsContainers) {
            dimensionOrder.add(container.getDimensionType().name());
            if (container.getOID() == -1L) {
                continue;
            }
            FinancialDimensionSubset dimension = IdentifiableManager.current().getIdentifiableThrowRuntimeException(container.getOID());
            fdss.add(dimension);
        }
        setDimensions(fdss);
        // notify all databases about the changed cube
        Iterator<VirtualDatabase> iter = SummaRoot.current().getBIIntegrationManager().getAllDatabasesIterator();
        while (iter.hasNext()) {
            iter.next().handleCubeChanged(this);
        }

        List<SliceElementContainer> sliceElementContainers = (List<SliceElementContainer>) panelData.get("slice");
        List<SliceElement> newSliceElements = new ArrayList<>();
        for (SliceElementContainer container : sliceElementContainers) {
            // Containers that report themselves invalid are silently dropped, so the new slice can
            // hold fewer elements than the panel sent.
            if (container.isValid() == false) {
                continue;
            }
            // PERIOD is the only type with its own slice element class; every other type is
            // resolved to an identifiable by object ID.
            if (container.getDimensionType() == DimensionType.PERIOD) {
                newSliceElements.add(new PeriodSliceElement(((PeriodSliceElementContainer) container).getValue()));
            } else {
                IdentifiableView identifiableView = ((IdentifiableSliceElementContainer) container).getValue();
                Identifiable identifiable = IdentifiableManager.current().getIdentifiableThrowRuntimeException(identifiableView.getObjectID());
                newSliceElements.add(new IdentifiableSliceElement(container.getDimensionType(), identifiable));
            }
        }
        setSlice(newSliceElements);
        scheduleModelEditEvent();
        ChangeEventService.get().create(this, 1007);
    }

    public List<FinancialDimensionSubset> getDimensions() {
        // Read-only view; changes go through setPanelData, loadFromXML or subjectKilled.
        return Collections.<FinancialDimensionSubset>unmodifiableList(this.dimensions);
    }

    public List<SliceElementContainer> createSliceElementContainers() {
        List<SliceElementContainer> sliceElementContainers = new ArrayList<>();
        for (SliceElement sliceElement : slice) {
            sliceElementContainers.add(sliceElement.getContainer());
        }
        return sliceElementContainers;
    }

    @Override
    public FinancialViewCube createCopy() {
        return new FinancialViewCube(this);
    }

    /**
     * The name is checked first; the description is searched only if it is present.
     */
    public boolean match(@NotNull SearchContext searchContext) {
        Transaction txn = Transaction.current();
        if (searchContext.found(getNameAsString())) return true;
        if ((PersistentMediaDocument) getFieldByIndex(__ln_description_index, txn) == null) return false;
        return ((PersistentMediaDocument) getFieldByIndex(__ln_description_index, txn)).search(searchContext);
    }

    @NotNull
    @Override
    public List<? extends SearchElement> getChildren() {
        return Collections.emptyList();
    }

    /**
     * Only allowed on database-import.
     */
    public void initLegacyLegalEntityPartnerSlice() {
        if (ModelRoot.isModelInitialized()) {
            throw new IllegalStateException("snh: only allowed on database-import!");
        }
        slice.add(new IdentifiableSliceElement(DimensionType.LEGALENTITYPARTNER, IdentifiableManager.current().getIdentifiableThrowRuntimeException(4203L)));
        fireVetoerModified();
    }

    private void loadFromXML(LNElement keyElement) {
        Transaction txn = Transaction.current();
        // The slice is read from "Slice" children, each carrying a dimensionType attribute. The
        // stored value "CURRENCY" is accepted as DISPLAYCURRENCY.
        List<LNElement> sliceElements = keyElement.getChildren("Slice");
        List<SliceElement> newSliceElements = new ArrayList<>(sliceElements.size());
        for (LNElement sliceElement : sliceElements) {
            String dimensionType = XMLUtil.getString(sliceElement, "dimensionType");
            if (Util.equals(dimensionType, "CURRENCY")) {
                // workaround, "CURRENCY" is no valid enum item, but it was used instead of "DISPLAYCURRENCY"
                dimensionType = DimensionType.DISPLAYCURRENCY.name();
            }
            DimensionType type = DimensionType.valueOf(dimensionType);
            // Every type except PERIOD reads an identifiable slice element. A type missing from
            // this switch would be skipped without error.
            switch (type) {
                case ACCOUNT:
                case ADJUSTMENTLEVEL:
                case CONSOLIDATIONUNIT:
                case DISPLAYCURRENCY:
                case DATALEVEL:
                case TRANSACTIONTYPE:
                case YEARTODATE:
                case LEGALENTITYPARTNER:
                    newSliceElements.add(new IdentifiableSliceElement(sliceElement));
                    break;
                case PERIOD:
                    newSliceElements.add(new PeriodSliceElement(sliceElement));
                    break;
            }
        }
        setSlice(newSliceElements);
        List<LNElement> dimensionsXML = keyElement.getChildren("Dimension");
        List<FinancialDimensionSubset> newDimensions = new ArrayList<>(dimensionsXML.size());
        // Each "Dimension" child refers to its subset by object ID through the restore context, so
        // these subsets must be resolvable from the XML being restored.
        for (LNElement lnElement : dimensionsXML) {
            newDimensions.add(XMLRestoreContext.getIdentifiableThrowRuntimeException(lnElement, "dimensionOID"));
        }
        setDimensions(newDimensions);
        // dimension order
        List<LNElement> dimensionOrderList = keyElement.getChildren("DimensionOrder");
        // Order names are stored as read, after only the "CURRENCY" rewrite, so an unknown name
        // surfaces later in buildDimensionContainers through valueOf.
        dimensionOrder.clear();
        for (LNElement lnElement : dimensionOrderList) {
            String dimensionOrderName = XMLUtil.getString(lnElement, "dimensionType");
            if (Util.equals(dimensionOrderName, "CURRENCY")) {
                // workaround, "CURRENCY" is no valid enum item, but it was used instead of "DISPLAYCURRENCY"
                dimensionOrderName = DimensionType.DISPLAYCURRENCY.name();
            }
            dimensionOrder.add(dimensionOrderName);
        }
        // description
        setFieldByIndex(PersistentMediaDocument.fromXMLElement(keyElement,"Description",null,getObjectID()), __ln_description_index, txn);
        // short description (if not set, set to empty string)
        setFieldByIndex(XMLUtil.getString(keyElement, "shortDescription", ""), __ln_shortDescription_index, txn);
    }

    /**
     * Writes the tags and attributes that loadFromXML reads: Slice children, Dimension children
     * with dimensionOID, DimensionOrder children with dimensionType, Description and the
     * shortDescription attribute.
     */
    public LNElement getLNXMLElement(String tagName) {
        Transaction txn = Transaction.current();
        LNElement cubeXML = super.getLNXMLElement(tagName, true);
        // cubeType and BIIntegrationTreeType are written here but not read by loadFromXML.
        cubeXML.setAttribute("cubeType", XMLUtil.toString(getType().name()));
        cubeXML.setAttribute("BIIntegrationTreeType", "leaf");
        // slice
        for (SliceElement sliceElement : slice) {
            cubeXML.addChild(sliceElement.getXMLElement("Slice"));
        }
        // dimension
        for (FinancialDimensionSubset dimension : dimensions) {
            LNElement dimensionElement = new LNElement("Dimension");
            dimensionElement.setAttribute("dimensionOID", XMLUtil.toString(dimension.getObjectID()));
            cubeXML.addChild(dimensionElement);
        }
        // dimension order
        for (String dimensionOrderName : dimensionOrder) {
            LNElement dimensionOrderElement = new LNElement("DimensionOrder");
            dimensionOrderElement.setAttribute("dimensionType", XMLUtil.toString(dimensionOrderName));
            cubeXML.addChild(dimensionOrderElement);
        }
        // save the description
        PersistentMediaDocument.fillXMLElement(cubeXML, (PersistentMediaDocument) getFieldByIndex(__ln_description_index, txn), "Description");
        cubeXML.setAttribute("shortDescription", XMLUtil.toString((String) getFieldByIndex(__ln_shortDescription_index, txn)));
        return cubeXML;
    }

    /**
     * LogField Setter and Getter
     */

    @Override
    @SuppressWarnings("unchecked")
    public Object _ln_getFieldValue(int index) {
        // Log slots 0 to 2 belong to the superclass, and slots 3 to 8 map to this class's fields
        // in the order of the __ln_ index constants.
        if (index < 3) {
            return super._ln_getFieldValue(index);
        }
        switch(index - 3) {
            case 0: return slice;
            case 1: return dimensions;
            case 2: return dimensionOrder;
            case 3: return shortDescription;
            case 4: return description;
            case 5: return parentSupport;
            default: throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    @SuppressWarnings("unchecked")
    public void _ln_setFieldValue(int index,Object value ) {
        if (index < 3) {
            super._ln_setFieldValue(index, value);
            return;
        }
        // Assigns fields directly without the change manager; callers through getFieldByIndex and
        // setFieldByIndex go via the change manager instead.
        switch(index - 3) {
            case 0: slice = (PersistentList<SliceElement>) value; return;
            case 1: dimensions = (PersistentList<FinancialDimensionSubset>) value; return;
            case 2: dimensionOrder = (PersistentList<String>) value; return;
            case 3: shortDescription = (String) value; return;
            case 4: description = (PersistentMediaDocument) value; return;
            case 5: parentSupport = (FolderElementParentSupport<FinancialCubeFolder,FinancialViewCube>) value; return;
            default: throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public String  _ln_getFieldName(int index) {
        if (index < 3) {
            return super._ln_getFieldName(index);
        }
        switch(index - 3) {
            case 0: return "slice";
            case 1: return "dimensions";
            case 2: return "dimensionOrder";
            case 3: return "shortDescription";
            case 4: return "description";
            case 5: return "parentSupport";
            default: throw new IllegalStateException("wrong index: " + index);
        }
    }

    @Override
    public boolean _ln_isSwappedField(int index) {
        // None of this class's fields are swapped.
        if (index < 3) {
            return super._ln_isSwappedField(index);
        }
        switch(index - 3) {
            case 0: return false;
            case 1: return false;
            case 2: return false;
            case 3: return false;
            case 4: return false;
            case 5: return false;
            default: throw new IllegalStateException("wrong index: " + index);
        }
    }

    // Additional log support

    @Override
    public int _ln_getFieldCount() {
        return 9;
    }

    /**
     * Adds the fixed offset 3 to turn a local index into the log slot used by _ln_getFieldValue.
     */
    private Object getFieldByIndex(int index, Transaction txn){
        return _ln_getChangeManager(txn).getFieldValue(this, index + 3, txn);
    }

    private void setFieldByIndex(Object value, int index, Transaction txn){
        _ln_getChangeManager(txn).setFieldValue(this, index + 3, value, txn);
    }

    /**
     * Unlike getFieldByIndex, this offset comes from the superclass's _ln_getFieldCount rather
     * than the constant 3.
     */
    private  Object readSwapField(int index, Transaction txn) {
        return txn.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapField(Object value, int index, Transaction txn) {
        txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data)value);
    }

    /**
     * Log-based construction initializes none of this class's own fields here, unlike the three
     * model constructors.
     */
    public FinancialViewCube(LogConstructorElement logConstructorElement) {
        super(logConstructorElement);
    }

    public FinancialViewCube(InstanceConstructorElement instanceConstructorElement) {
        super(instanceConstructorElement);
    }
}
