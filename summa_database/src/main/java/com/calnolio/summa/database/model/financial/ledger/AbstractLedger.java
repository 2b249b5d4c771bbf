/*
 * Base for persistent ledger models: it keeps four values of its own (a flag marking the ledger as
 * the import target for "susa" data, a flag restricting selection to references, the configuration
 * of creatable workspace elements, and the assignment state config) in slots placed after the nine
 * the superclass uses. Most reads and writes of these slots go through the current Transaction's
 * change manager rather than the plain Java fields. The same values travel between the object, a
 * panel data map (getPanelData/setPanelData) and an LNElement
 * (getLNXMLElement/loadFromXMLElement). Creation sets the name, builds a root LedgerPosition and
 * then calls the subclass hook. Name and symbol changes are copied onto that root.
 */
package com.calnolio.summa.database.model.financial.ledger;

import com.calnolio.identifiable.server.model.PanelDataCapable;
import com.calnolio.identifiable.server.model.PanelDataProvider;
import com.calnolio.lisa.applicationframe.section.SectionClass;
import com.calnolio.lisa.doc.html.MediaContent;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.server.license.LicenseController;
import com.calnolio.sarah.shared.misc.TreeSectionClass;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.financial.CreatableElementsConfiguration;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.statistic.PersistentAssignmentStateConfig;
import com.calnolio.summa.database.model.statistic.PersistentAssignmentStateConfigOwner;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.container.CreatableWorkspaceElement;
import com.calnolio.summa.shared.container.LedgerModelConfigContainer;
import com.calnolio.summa.shared.container.StatisticModelAssignmentSet;
import com.calnolio.summa.shared.ledger.LedgerCreationInfo;
import com.calnolio.summa.shared.ledger.LedgerType;
import com.calnolio.user.database.model.User;
import com.calnolio.user.database.model.UserModel;

import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoable;
import ln.imdb.veto.KillingVetoableSet;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Abstract base class for all kinds of ledgers
 */
public abstract class AbstractLedger extends FinancialPositionModel implements PersistentAssignmentStateConfigOwner,
        PanelDataCapable, PanelDataProvider, DefaultObjectGraphMember {

    /**
     * Flag to define if the current active ledger should be selected as import target
     */
    private boolean susaImportEnabled;

    /**
     * Indicates if only parent positions (references allowed in this ledger) are available for selection
     */
    private boolean referenceSelectionRestricted;
    /**
     * Defines which {@link WorkspaceElement workspace elements} are creatable in this ledger and if this is allowed per {@link Workspace} or also per {@link ReferenceElement}.
     */
    @NotNull
    private CreatableElementsConfiguration creatableElementsConfiguration;

    /**
     * Used to determine if a ledger is eligible for assignment to categories.
     */
    private PersistentAssignmentStateConfig persistentAssignmentStateConfig;

    /**
     * Reads the Java field directly instead of the transaction slot and passes the vetos on to the
     * creatable-elements configuration, which collects any it needs.
     */
    public void fillKillingVetos(KillingVetoableSet vetos) {
        creatableElementsConfiguration.fillKillingVetos(vetos);
    }

    @Override
    public MediaContent getCustomKillingVetoerMessage(KillingVetoable ref) {
        // The argument is not used; the message is always this ledger's own name.
        return new TextContent(getNameData());
    }

    @Override
    public boolean isReferenceSelectionRestricted() {
        // The slot holds a Boolean that is unboxed on return, so the slot must have been written,
        // as creation and XML loading do.
        Transaction transaction = Transaction.current();
        return (Boolean) readField(referenceSelectionRestrictedIndex, transaction);
    }

    @Override
    @NotNull
    public PersistentAssignmentStateConfig getPersistentAssignmentStateConfig() {
        // Creation writes this slot. XML loading writes it only when a
        // persistentAssignmentStateConfig child exists; legacySetPersistentAssignmentStateConfig
        // can also fill it.
        Transaction transaction = Transaction.current();
        return (PersistentAssignmentStateConfig) readField(persistentAssignmentStateConfigIndex, transaction);
    }


    /** Getter for the {@link CreatableWorkspaceElement} configuration of this ledger.
     * @return a not-null {@link CreatableElementsConfiguration}
     */
    @Override
    @NotNull
    public CreatableElementsConfiguration getCreatableElementsConfiguration(){
        // Returns the Java field itself, not a transactional read; the no-arg and XML constructors
        // set it.
        return creatableElementsConfiguration;
    }


    @Override
    public LedgerPosition getRoot () {
        // Narrows the superclass root to LedgerPosition; the shown code only ever sets a
        // LedgerPosition as root.
        return (LedgerPosition) super.getRoot();
    }

    /**
     * Whenever changing the name of a ledger, find the underlying root position and set it's name, too.
     */
    @Override
    public final boolean setName(NameData name, boolean force) {
        // The root is renamed only if the ledger rename succeeded. It is renamed with force=true,
        // so the root follows even when a plain rename would be refused.
        boolean success = super.setName(name, force);
        // During creation the name is set before any root exists, so the getRoot() null check
        // skips propagation there.
        if (success && ModelRoot.isModelInitialized() && getRoot() != null) {
            getRoot().setName(name, true);
        }
        return success;
    }

    /**
     * {@inheritDoc}
     *
     * If the model is initialized and there's a {@link LedgerPosition} root, its symbol is also changed as a result
     */
    @Override
    public final void setSymbol(Symbol symbol){
        // Unlike setName there is no success flag. The root follows whenever the model is
        // initialized and a root exists.
        super.setSymbol(symbol);
        if (ModelRoot.isModelInitialized() && getRoot() != null) {
            getRoot().setSymbol(symbol);
        }
    }

    @NotNull
    public Map<String, Object> getPanelData() {
        Transaction transaction = Transaction.current();
        // Builds a fresh map on each call; setPanelData reads the same keys back.
        Map<String, Object> data = new HashMap<>();

        data.put("oid", getObjectID());
        data.put("symbol", getSymbol());
        data.put("key_mnemonic", getMnemonic());
        data.put("name", getNameData());

        // Both the user list and the attribute values come from the SummaRoot of the current
        // context. The attribute map is copied so that later edits to the panel map do not write
        // into the attribute model's map.
        data.put("authorizedUsers", SummaRoot.current().getWorkspaceManager().getWorkspaceAuthorizedUsers(getWorkspaceOID()));
        data.put("descriptionMediaDocument", getMediaDocument());
        data.put("attributeValueMap", new HashMap<String, Object>(SummaRoot.current().getAttributeValueModel().getAttributeValueMap(this)));
        // The transactional Boolean is unboxed, so the map holds a primitive-backed value.
        data.put("key_import_target", ((Boolean) readField(susaImportEnabledIndex, transaction)).booleanValue());

        data.put("isReferenceSelectionRestricted", ((Boolean) readField(referenceSelectionRestrictedIndex, transaction)).booleanValue());
        // These two editability flags and isReferencePermitted are always true here.
        data.put("elementsPerWorkspaceEditable", true);
        data.put("referencesElementsEditable", true);
        // Lets the configuration add its own keys to the same map.
        creatableElementsConfiguration.fillPanelDataMap(data);

        data.put("assignmentSet", ((PersistentAssignmentStateConfig) readField(persistentAssignmentStateConfigIndex, transaction)).getAssignmentSet());
        data.put("configContainerType", ((PersistentAssignmentStateConfig) readField(persistentAssignmentStateConfigIndex, transaction)).getType());
        data.put("isReferencePermitted", true);
        // True only when the assignment set is non-empty. For example, an empty set gives
        // checkAssignmentState=false.
        data.put("checkAssignmentState", !((PersistentAssignmentStateConfig) readField(persistentAssignmentStateConfigIndex, transaction)).getAssignmentSet().isEmpty());
        return data;
    }

    public void setPanelData(Map<String, Object> data) {
        Transaction transaction = Transaction.current();
        // The map must carry symbol, key_mnemonic, name, descriptionMediaDocument,
        // attributeValueMap, key_import_target and isReferenceSelectionRestricted. A missing
        // attributeValueMap fails in the HashMap copy, and a missing Boolean fails on unboxing.
        setSymbol((Symbol)data.get("symbol"));
        setMnemonic((String)data.get("key_mnemonic"));
        Boolean forceName = (Boolean)data.get("forceName");
        // forceName is optional. When present it decides whether the rename is forced; when absent
        // the one-argument setName is used.
        if (forceName != null)
            setName((NameData)data.get("name"), forceName);
        else
            setName((NameData)data.get("name"));
        setDescription((MediaDocument)data.get("descriptionMediaDocument"));
        Map<String, Object> aMap = (Map<String, Object>)data.get("attributeValueMap");
        // Copies the incoming map before handing it to the attribute model.
        aMap = new HashMap<String, Object>(aMap);
        ModelRoot.current().getAttributeValueModel().updateAttributeValues(this, aMap);
        setSusaImportEnabled((Boolean)data.get("key_import_target"));
        creatableElementsConfiguration.setPanelDataMap(data);

        // Unboxing here requires the entry to be present.
        boolean isReferenceSelectionRestricted = (Boolean)data.get("isReferenceSelectionRestricted");
        // The same assignment config object is updated in place with a freshly built container
        // rather than replaced.
        writeField((Boolean) (isReferenceSelectionRestricted), referenceSelectionRestrictedIndex, transaction);
        ((PersistentAssignmentStateConfig) readField(persistentAssignmentStateConfigIndex, transaction)).update(createFinancialPositionModelConfigContainer(), (StatisticModelAssignmentSet)data.get("assignmentSet"));

        // Runs after all field updates, so one edit event covers the whole panel change.
        scheduleModelEditEvent();
    }

    @Override
    public final SectionClass getSectionClass() {
        // The license decides whether FI flags are shown. The generator is named by class-name
        // string and is resolved elsewhere.
        boolean displayFIFlags = LicenseController.getInstance().getLicense().isFIBasis();
        return new TreeSectionClass(getObjectID(), getNameData(),
                "com.calnolio.summa.client.sections.ledger.sectiongenerator.GeneralLedgerSectionGenerator",
                getMediaDocument(), getSymbol(), displayFIFlags);
    }

    /**
     * Returns whether the ledger is the selected susa import target.
     * @return true if the ledger is selected target
     */
    public boolean isSusaImportEnabled() {
        // Unboxes the transactional slot; loadFromXMLElement defaults it to false when the
        // attribute is absent.
        Transaction transaction = Transaction.current();
        return (Boolean) readField(susaImportEnabledIndex, transaction);
    }

    /**
     * Sets whether the ledger is the selected susa import target.
     */
    public void setSusaImportEnabled(boolean target) {
        Transaction transaction = Transaction.current();
        // Autoboxes the primitive; there is no check against other ledgers also being marked as
        // the target.
        writeField((Boolean) (target), susaImportEnabledIndex, transaction);
    }

    /**
     * Returns the OIDs of the fact ledgers which may be used for this ledger to book 'surrounding' values
     * to.
     */
    public abstract Collection<Long> getSurroundingLedgerOIDs();

    /**
     * Returns the type of the ledger.
     * @return Ledger type of the ledger
     */
    public abstract LedgerType getLedgerType();

    /**
     * Checks if a ledger is capable for auto-booking,
     * @return {@code true} if auto-booking works for this ledger.
     */
    public abstract boolean isAutoBookingCapable();

    /**
     * Updates the {@link PersistentAssignmentStateConfig} according to the passed parameters.
     * @param assignmentSet A non-null {@link StatisticModelAssignmentSet}.
     */
    public void updatePersistentAssignmentStateConfig(StatisticModelAssignmentSet assignmentSet) {
        // Builds a new container from the subclass and updates the existing config in place.
        getPersistentAssignmentStateConfig().update(createFinancialPositionModelConfigContainer(), assignmentSet);
    }

    /**
     * Creates a new {@link LedgerModelConfigContainer} according to the properties of this ledger.
     * @return a non-null {@link LedgerModelConfigContainer}.
     */
    @Override
    protected abstract LedgerModelConfigContainer createFinancialPositionModelConfigContainer();

    /**
     * Function that is called for ledger-type-specific initializations during the initialization of the ledger.
     * All ledger-type-specific initializations necessary for the creation of a ledger should be placed here.
     */
    protected abstract void initializeLedger(LedgerCreationInfo ledgerCreationInfo);

    /**
     * Returns a set of {@link CreatableWorkspaceElement} which should not be creatable in this ledger.
     * Contains folders and references by default but can be overridden by subclasses.
     */
    protected Set<CreatableWorkspaceElement> getNotCreatableWorkspaceElements() {
        // Builds a new LinkedHashSet on every call, so callers may modify the result. Subclasses
        // may return a different set.
        Set<CreatableWorkspaceElement> notCreatableTypes = new LinkedHashSet<>();
        notCreatableTypes.add(CreatableWorkspaceElement.FOLDER);
        notCreatableTypes.add(CreatableWorkspaceElement.REFERENCE);
        return notCreatableTypes;
    }
    /**
     * Executes common initialization for every ledger creation process. Ledger-type-specific
     * initializations are called via {@link #initializeLedger(LedgerCreationInfo)}
     */
    final void initializeFromCreationInfo(LedgerCreationInfo creationInfo) {
        // The order matters. The name is set first while there is no root, then the creatable
        // elements, then the root, then the subclass hook, and last the assignment config.
        Transaction transaction = Transaction.current();
        setMnemonic(creationInfo.getMnemonic());
        if (creationInfo.shouldForceName()) {
            forceName(Name.valueOf(creationInfo.getName()));
        } else {
            setName(Name.valueOf(creationInfo.getName()));
        }
        // getNotCreatableWorkspaceElements is called once per enum value. With the default set,
        // every value except FOLDER and REFERENCE is added.
        for (CreatableWorkspaceElement creatableElement : CreatableWorkspaceElement.values()) {
            if(!getNotCreatableWorkspaceElements().contains(creatableElement)){
                creatableElementsConfiguration.addCreatableElement(creatableElement);
            }
        }
        // Sorts once after all additions so the stored order does not depend on enum order.
        creatableElementsConfiguration.sortCreatableWorkspaceElements();

        LedgerPosition root = new LedgerPosition(this);
        root.setSymbol(Symbol.FOLDER_16);
        // The root gets the creation name directly with forceName, since setName only reaches a
        // root that already exists.
        root.forceName((NameData) NameAndAttributes.valueOf(Name.valueOf(creationInfo.getName())));
        setRoot(root);
        // Runs after setRoot, so the subclass hook can use the root position.
        initializeLedger(creationInfo);
        // Because this runs after setRoot, an initialized model copies the creation symbol onto
        // the root, replacing FOLDER_16.
        setSymbol(creationInfo.getSymbol());
        writeField((Boolean) (false), referenceSelectionRestrictedIndex, transaction);
        // Created after initializeLedger, so the container is built from the ledger as the
        // subclass has set it up. The assignment set argument is null.
        writeField((new PersistentAssignmentStateConfig(this, createFinancialPositionModelConfigContainer(), null)), persistentAssignmentStateConfigIndex, transaction);
    }

    /**
     * Legacy method for initializing the ledger positions from an XML element
     */
    public void initPositionsByXMLElement(LNElement xmlElement, String transferredRootNodeName) {
        // Replaces the root with one read from XML, then builds its children from the same
        // element.
        LedgerPosition root = new LedgerPosition(this, xmlElement);
        setRoot(root);

        root.configureChildrenByXMLElement(xmlElement, transferredRootNodeName);

        // Refreshes the debit/credit cache starting at the new root, taking each holder's type
        // through ValueHolder::getDebitCreditType.
        SummaRoot.current().getFinancialPositionDebitCreditCache().updateDebitCreditCache(root, ValueHolder::getDebitCreditType);
    }

    private void loadFromXMLElement(LNElement xmlElement)  {
        Transaction transaction = Transaction.current();
        // Absent attributes default to false, so older XML still yields usable flags.
        writeField((Boolean) (XMLUtil.getBoolean(xmlElement, "susaImportEnabled", false)), susaImportEnabledIndex, transaction);
        writeField((Boolean) (XMLUtil.getBoolean(xmlElement, "referenceSelectionRestricted", false)), referenceSelectionRestrictedIndex, transaction);
        // Requires creatableElementsConfiguration to exist already, which the XML constructor
        // ensures before calling here.
        creatableElementsConfiguration.initByXMLElement(xmlElement.getChild("creatableElementsConfiguration"));

        // Without this child the assignment config slot is not written here.
        if (xmlElement.getChild("persistentAssignmentStateConfig") != null) {
            writeField((new PersistentAssignmentStateConfig(this, xmlElement.getChild("persistentAssignmentStateConfig"))), persistentAssignmentStateConfigIndex, transaction);
        }


    }
    public void legacySetPersistentAssignmentStateConfig(PersistentAssignmentStateConfig persistentAssignmentStateConfig) {
        // Writes the slot directly, with no container update and no edit event.
        Transaction transaction = Transaction.current();
        writeField((persistentAssignmentStateConfig), persistentAssignmentStateConfigIndex, transaction);
    }

    @Override
    public LNElement getLNXMLElement(String rootElementName)  {
        Transaction transaction = Transaction.current();
        // Adds this class's attributes and children to the element produced by the superclass.
        // Their names match those loadFromXMLElement reads.
        LNElement lnElement = super.getLNXMLElement(rootElementName);

        lnElement.setAttribute("susaImportEnabled", XMLUtil.toString(((Boolean) readField(susaImportEnabledIndex, transaction)).booleanValue()));
        lnElement.setAttribute("referenceSelectionRestricted", XMLUtil.toString(((Boolean) readField(referenceSelectionRestrictedIndex, transaction)).booleanValue()));
        lnElement.addChild(this.creatableElementsConfiguration.getXMLElement("creatableElementsConfiguration"));
        // Requires the assignment config slot to be non-null or this line throws.
        lnElement.addChild(((PersistentAssignmentStateConfig) readField(persistentAssignmentStateConfigIndex, transaction)).getLNXMLElement("persistentAssignmentStateConfig"));

        return lnElement;
    }


    // field indices relative to the fields of the super class (offset 9)
    private static int susaImportEnabledIndex = 0;
    /**
     * Local slot numbers. readField and writeField add the superclass's nine slots, so these map
     * to absolute indices 9 to 12.
     */
    private static int referenceSelectionRestrictedIndex = 1;
    private static int creatableElementsConfigurationIndex = 2;
    private static int persistentAssignmentStateConfigIndex = 3;
    /**
     * One past the last local slot; 9 inherited plus these 4 gives the 13 reported by
     * _ln_getFieldCount.
     */
    private static int nextFieldIndex = 4;
    @Override
    @SuppressWarnings({"CloneDeclaresCloneNotSupported"})
    public Object _ln_getFieldValue(int fieldIndex) {
        // Indices below 9 go to the superclass. For example, 11 becomes 11-9=2, which is
        // creatableElementsConfiguration.
        if(fieldIndex < 9) return super._ln_getFieldValue(fieldIndex);
        switch (fieldIndex-9) {
            case 0: return susaImportEnabled;
            case 1: return referenceSelectionRestricted;
            case 2: return creatableElementsConfiguration;
            case 3: return persistentAssignmentStateConfig;
            default: throw new IllegalStateException("wrong index: "+fieldIndex);
        }
    }
    @Override
    public void _ln_setFieldValue(int fieldIndex,  Object value) {
        // The else keeps a superclass index from also reaching the switch.
        if(fieldIndex < 9) super._ln_setFieldValue(fieldIndex, value);
        else switch (fieldIndex-9) {
            case 0: susaImportEnabled = (Boolean)value; return;
            case 1: referenceSelectionRestricted = (Boolean)value; return;
            case 2: creatableElementsConfiguration = (CreatableElementsConfiguration)value; return;
            case 3: persistentAssignmentStateConfig = (PersistentAssignmentStateConfig)value; return;
            default: throw new IllegalStateException("wrong index: "+fieldIndex);
        }
    }
    @Override
    public int _ln_getFieldCount() {
        // Fixed as 9 inherited slots plus 4 local ones; this must change if a field is added.
        return 13;
    }
    @Override
    public String _ln_getFieldName(int fieldIndex) {
        if(fieldIndex < 9) return super._ln_getFieldName(fieldIndex);
        switch (fieldIndex-9) {
            case 0: return "susaImportEnabled";
            case 1:  return "referenceSelectionRestricted";
            case 2:  return "creatableElementsConfiguration";
            case 3:  return "persistentAssignmentStateConfig";
            default: throw new IllegalStateException("wrong index: "+fieldIndex);
        }
    }
    @Override
    public boolean _ln_isSwappedField(int fieldIndex) {
        // None of the four local slots is swapped.
        if(fieldIndex < 9) return super._ln_isSwappedField(fieldIndex);
        switch (fieldIndex-9) {
            case 0: return false;
            case 1: return false;
            case 2: return false;
            case 3: return false;
            default: throw new IllegalStateException("wrong index: "+fieldIndex);
        }
    }
    /**
     * Both helpers shift the local index by the fixed offset 9 and go through the transaction's
     * change manager.
     */
    private Object readField(int index, Transaction transaction) {return _ln_getChangeManager(transaction).getFieldValue(this, index + 9, transaction);}
    private void writeField(Object value, int index, Transaction transaction) {_ln_getChangeManager(transaction).setFieldValue(this, index + 9, value, transaction);}
    /**
     * The swap helpers offset by super._ln_getFieldCount() instead of the fixed 9.
     */
    private Object readSwapField(int index, Transaction transaction) {return transaction.readSwapData(this, index + super._ln_getFieldCount());}
                    /**
                     * The value must be a Data instance or the cast throws.
                     */
                    private void writeSwapField(Object value, int index, Transaction transaction) {transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);}
    public AbstractLedger(LogConstructorElement element) {
        // Leaves creatableElementsConfiguration unset here, unlike the other constructors.
        super(element);
    }
    public AbstractLedger(InstanceConstructorElement element) {
        super(element);
    }
    protected AbstractLedger() {
        // The configuration is created before anything else in this constructor, since methods
        // like fillKillingVetos use the field directly.
        this.creatableElementsConfiguration = new CreatableElementsConfiguration(this);
        User currentUser = UserModel.currentUser();
        // With no current user the creation permission is skipped.
        if (currentUser != null) {
            // Grants the creating user the section-modify permission for this object's ID.
            currentUser.addCreationPermission(this, SummaPermissions.HierarchyPermissions.createSectionModifyPermission(getObjectID()));
        }
    }

    /**
     * Constructor to receive the ledger attributes from the database.
     */
    protected AbstractLedger(LNElement xmlElement) {
        super(xmlElement);
        // Must come before loadFromXMLElement, which fills this configuration from the XML child.
        creatableElementsConfiguration = new CreatableElementsConfiguration(this);
        // Workspace-element settings are applied from the same element before this class's own
        // attributes.
        super.configureByWorkspaceElement(xmlElement);
        loadFromXMLElement(xmlElement);

    }

}
