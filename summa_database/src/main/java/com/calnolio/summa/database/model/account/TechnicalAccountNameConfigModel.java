/*
 * Keeps the editable name templates for technical accounts, each a TechnicalAccountNameConfig
 * keyed by its object id in a persistent map, along with an optional description document. Both
 * are stored as transactional slots behind the superclass's three fields, read and written through
 * the change manager of the current Transaction. The panel methods expose each config under keys
 * suffixed with its oid and write edits back the same way. The nested XMLSequence backs the model
 * up to an XML file and restores it either from that file or, without one, by creating three
 * default configs.
 */
package com.calnolio.summa.database.model.account;

import com.calnolio.identifiable.database.model.DefaultIdentifiable;
import com.calnolio.identifiable.database.model.Navigatable;
import com.calnolio.identifiable.database.model.listener.DefaultPropertyChangeEvent;
import com.calnolio.identifiable.database.model.listener.IdentifiableDependencyManager;
import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.database.model.util.PersistentMediaDocument;
import com.calnolio.identifiable.server.model.PanelDataCapable;
import com.calnolio.identifiable.server.model.PanelDataProvider;
import com.calnolio.identifiable.server.model.XMLImportFinalizer;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.misc.ObjectIDNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.applicationframe.navigation.NavigationException;
import com.calnolio.lisa.doc.MediaDocumentProvider;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.sarah.database.model.attribute.AttributableWorkspace;
import com.calnolio.sarah.server.model.xml.BackupFile;
import com.calnolio.sarah.server.model.xml.DefaultXMLSequence;
import com.calnolio.sarah.server.model.xml.RestoreFile;
import com.calnolio.sarah.server.model.xml.XMLFileReader;
import com.calnolio.sarah.server.model.xml.XMLFileWriter;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.sarah.shared.misc.SarahPermissions;
import com.calnolio.summa.database.model.SummaRoot;

import java.io.IOException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.permission.Permission;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.text.VarChar;
import ln.base_encode.Encodings;
import ln.base_log.Logger;
import ln.base_util.StringUtil;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public class TechnicalAccountNameConfigModel extends DefaultIdentifiable implements Navigatable, AttributableWorkspace,
    PersistentListenerSubject,
    MediaDocumentProvider,
    PanelDataCapable, PanelDataProvider,
    DefaultObjectGraphMember {

    private static Set<Permission> modifyAttributePermissions = Set.of(SarahPermissions.AttributePermissions.ModifyAttributes);
    private PersistentMap<Long, TechnicalAccountNameConfig> configMap;
    private PersistentMediaDocument descMediaDocument;

    /**
     * Slot numbers map to field indexes 3 and up, so CONFIG_MAP_SLOT 0 is field 3 and
     * DESC_MEDIA_DOCUMENT_SLOT 1 is field 4.
     */
    private static int CONFIG_MAP_SLOT = 0;
    private static int DESC_MEDIA_DOCUMENT_SLOT = 1;
    private static int RESERVED_SLOT = 2;

    static {
        ((UIName) UIName.nameDE("Positionskonto - %1").param("%1", VarChar.valueOf("%1")).build()).translateToName();
        // The three German templates are the same ones legacyInitConfigs stores, and they are
        // built once when the class loads; each placeholder is passed as its own literal text.
        UIName.nameDE("Saldowechsel zwischen '%1' und '%2'").param("%1", VarChar.valueOf("%1"))
            .param("%2", VarChar.valueOf("%2"));
        ((UIName) UIName.nameDE("Delta-Währung zu '%1'").param("%1", VarChar.valueOf("%1")).build()).translateToName();
    }

    public TechnicalAccountNameConfigModel(long oid) {
        super(oid, (NameData) Name.valueOf("TechnicalAccountNameConfigModel"));
        // Only the config map is created here; the description slot stays null until the first
        // panel save or an XML restore fills it.
        Transaction ta = Transaction.current();
        setSlotValue(new PersistentHashMap<>(), CONFIG_MAP_SLOT, ta);
    }

    @NotNull
    @Override
    public Map<String, Object> getPanelData() {
        Transaction ta = Transaction.current();
        Map<String, Object> data = new HashMap<>();
        // Two keys are written per config, suffixed with its oid; for oid 3901 they are
        // "TechnicalAccountGlobalName3901" and "TechnicalAccountValueMap3901". The value map is
        // copied into a plain HashMap, so the panel never holds the persistent map itself.
        for (Map.Entry<Long, TechnicalAccountNameConfig> entry : ((PersistentMap<Long, TechnicalAccountNameConfig>) getSlotValue(CONFIG_MAP_SLOT, ta)).entrySet()) {
            data.put("TechnicalAccountGlobalName" + entry.getKey(), entry.getValue().getPlaceholderName());
            data.put("TechnicalAccountValueMap" + entry.getKey(), new HashMap<>(entry.getValue().getNameConfigMap()));
        }
        data.put("descriptionMediaDocument", getMediaDocument());

        data.put("name", UIName.DE("Zusammenfassung").translateToName());
        data.put("oid", getObjectID());
        data.put("key_type", UIText.DE("Übersicht"));
        return data;
    }

    public void setPanelData(Map<String, Object> map) {
        Transaction ta = Transaction.current();
        // Reads back the keys getPanelData wrote, so the panel map must contain both keys for
        // every config currently in the map. Configs are updated before the description, so a
        // rejected name throws before the description is touched.
        for (Map.Entry<Long, TechnicalAccountNameConfig> entry : ((PersistentMap<Long, TechnicalAccountNameConfig>) getSlotValue(CONFIG_MAP_SLOT, ta)).entrySet()) {
            Name placeholderName = (Name) map.get("TechnicalAccountGlobalName" + entry.getKey());
            if (placeholderName.isNIL()) {
                throw new IllegalUserActionException(UIText.DE("Bitte geben Sie einen Namen an!"));
            }

            Map<String, Name> attributes = (Map<String, Name>) map.get("TechnicalAccountValueMap" + entry.getKey());
            entry.getValue().updateNameAndAttributes(placeholderName, attributes);
        }
        updateMediaDocument((MediaDocument) map.get("descriptionMediaDocument"));
    }

    @Override
    public InternalNavigationPoint createNavigationPoint() throws NavigationException {
        // Navigation to this model is gated by the same ModifyAttributes permission that
        // getWriteAccessPermissions returns.
        return new ObjectIDNavigationPoint("attributesSection_", getNameData(), getObjectID())
            .checkPermission(SarahPermissions.AttributePermissions.ModifyAttributes);
    }

    @Override
    public Iterator<? extends Attributable> getAllAttributables() {
        Transaction ta = Transaction.current();
        // Each config is itself an Attributable, so the workspace simply iterates the map values.
        return ((PersistentMap<Long, TechnicalAccountNameConfig>) getSlotValue(CONFIG_MAP_SLOT, ta)).values().iterator();
    }

    @Override
    @NotNull
    public Data getAttributableWorkspaceName() {
        return getName();
    }

    @Override
    public AttributableDimensionType getAttributableDimensionType() {
        return AttributableDimensionType.UITYPE_INTERN;
    }

    @Override
    public MediaDocument getMediaDocument() {
        Transaction ta = Transaction.current();
        return PersistentMediaDocument.toMediaDocument((PersistentMediaDocument) getSlotValue(DESC_MEDIA_DOCUMENT_SLOT, ta));
    }

    @NotNull
    @Override
    public Set<Permission> getWriteAccessPermissions() {
        return modifyAttributePermissions;
    }

    @Override
    protected void doKill(Set<OptionalStructureChangeHint> set) {
        Transaction ta = Transaction.current();
        // The superclass kill runs first; the description document is then deleted and whatever
        // delete returns is stored back into the slot.
        super.doKill(set);

        setSlotValue(PersistentMediaDocument.delete(
                (PersistentMediaDocument) getSlotValue(DESC_MEDIA_DOCUMENT_SLOT, ta)), DESC_MEDIA_DOCUMENT_SLOT, ta);
    }


    @Override
    protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> list) {
        // always ok
    }

    private void updateMediaDocument(MediaDocument md) {
        Transaction ta = Transaction.current();
        // The persistent document is created on the first update, because the slot may still be
        // null after construction.
        if ((PersistentMediaDocument) getSlotValue(DESC_MEDIA_DOCUMENT_SLOT, ta) == null) {
            setSlotValue(new PersistentMediaDocument(), DESC_MEDIA_DOCUMENT_SLOT, ta);
        }
        ((PersistentMediaDocument) getSlotValue(DESC_MEDIA_DOCUMENT_SLOT, ta)).updateBy(md, getObjectID());
        scheduleModelEditEvent();
    }

    private void addConfig(TechnicalAccountNameConfig config) {
        Transaction ta = Transaction.current();
        ((PersistentMap<Long, TechnicalAccountNameConfig>) getSlotValue(CONFIG_MAP_SLOT, ta)).put(config.getObjectID(), config);
    }

    private void readConfigsFromXML(LNElement rootLNElement) {
        Transaction ta = Transaction.current();

        for (LNElement taNode : rootLNElement.getChildren("TechnicalAccountNameConfig")) {
            long typeIDMainTechnicalAccount = 3902;
            long typeIDPositionSwitchTechnicalAccount = 3903;
            long oid = XMLUtil.getLong(taNode, "oid");

            // Elements carrying either of these two fixed oids are skipped and never become
            // configs.
            if (!(oid == typeIDMainTechnicalAccount || oid == typeIDPositionSwitchTechnicalAccount)) {
                // nameData takes precedence over name. An empty name is rewritten to "-" on the
                // XML node itself before the config is constructed, so the constructor reads the
                // patched value.
                if (XMLUtil.containsAttribute(taNode, "nameData")) {
                    Data d = Encodings.decodeFromXML(taNode.getAttribute("nameData"));
                    if (d.isNIL()) {
                        Logger.info(Text.valueOf("Technical account element name is empty. The name was changed to '-'."));
                        taNode.setAttribute("nameData", Encodings.encodeToXML(Name.valueOf("-")));
                    }
                } else if (XMLUtil.containsAttribute(taNode, "name")) {
                    String name = taNode.getAttribute("name");
                    if (StringUtil.isEmpty(name)) {
                        Logger.info(Text.valueOf("Technical account element name is empty. The name was changed to '-'."));
                        taNode.setAttribute("name", "-");
                    }
                }

                addConfig(new TechnicalAccountNameConfig(taNode));
            }
        }

        // The description is read from the "DescriptionMediaDocument" child and replaces whatever
        // the slot held before.
        setSlotValue(PersistentMediaDocument.fromXMLElement(rootLNElement, "DescriptionMediaDocument", null,
            getObjectID()), DESC_MEDIA_DOCUMENT_SLOT, ta);
    }

    private void writeConfigsToXML(LNElement rootLNElement) {
        Transaction ta = Transaction.current();
        for (TechnicalAccountNameConfig config : ((PersistentMap<Long, TechnicalAccountNameConfig>) getSlotValue(CONFIG_MAP_SLOT, ta)).values()) {
            // Each config is written under the same element name that readConfigsFromXML searches
            // for, so a backup restores into the same set of configs apart from the two oids the
            // reader skips.
            rootLNElement.addChild(config.getLNXMLElement("TechnicalAccountNameConfig"));
        }

        PersistentMediaDocument.fillXMLElement(rootLNElement, (PersistentMediaDocument) getSlotValue(DESC_MEDIA_DOCUMENT_SLOT, ta),
            "DescriptionMediaDocument");
    }

    public void legacyInitConfigs() {
        // Creates three default configs with fixed oids whose templates use %1 and %2
        // placeholders; it is called during restore when no backup file is read.
        addConfig(new TechnicalAccountNameConfig(3901, Name.valueOf("Positionskonto - %1")));
        addConfig(new TechnicalAccountNameConfig(3904,
            Name.valueOf("Saldowechsel zwischen '%1' und '%2'")));
        addConfig(new TechnicalAccountNameConfig(3905, Name.valueOf("Delta-Währung zu '%1'")));
    }

    @Override
    public Object _ln_getFieldValue(int i) {
        // Field layout: indexes 0 to 2 belong to the superclass, 3 is configMap and 4 is
        // descMediaDocument, which is why the field count is 5; any other index throws.
        if (i < 3) {
            return super._ln_getFieldValue(i);
        }
        switch (i - 3) {
            case 0:
                return configMap;
            case 1:
                return descMediaDocument;
            default:
                throw new IllegalStateException("wrong index: " + i);
        }
    }

    @Override
    public void _ln_setFieldValue(int i, Object value) {
        if (i < 3) {
            super._ln_setFieldValue(i, value);
            return;
        }
        switch (i - 3) {
            case 0:
                configMap = (PersistentMap) value;
                return;
            case 1:
                descMediaDocument = (PersistentMediaDocument) value;
                return;
            default:
                throw new IllegalStateException("wrong index: " + i);
        }
    }

    @Override
    public int _ln_getFieldCount() {
        return 5;
    }

    @Override
    public String _ln_getFieldName(int i) {
        if (i < 3) {
            return super._ln_getFieldName(i);
        }
        switch (i - 3) {
            case 0:
                return "configMap";
            case 1:
                return "descMediaDocument";
            default:
                throw new IllegalStateException("wrong index: " + i);
        }
    }

    @Override
    public boolean _ln_isSwappedField(int i) {
        // Neither of this class's own fields is swapped, so readSwapSlot and writeSwapSlot are not
        // needed for them.
        if (i < 3) {
            return super._ln_isSwappedField(i);
        }
        switch (i - 3) {
            case 0:
                return false;
            case 1:
                return false;
            default:
                throw new IllegalStateException("wrong index: " + i);
        }
    }

    // Slot indices are relative to the fields declared by the superclass.
    private Object getSlotValue(int slot, Transaction ta) {
        return _ln_getChangeManager(ta).getFieldValue(this, slot + 3, ta);
    }

    private void setSlotValue(Object value, int slot, Transaction ta) {
        // Writes go through the transaction's change manager, so they are recorded in that
        // transaction rather than assigned directly.
        _ln_getChangeManager(ta).setFieldValue(this, slot + 3, value, ta);
    }

    private Object readSwapSlot(int slot, Transaction ta) {
        // Offsets by the superclass field count at run time instead of the literal 3 used by
        // getSlotValue and setSlotValue.
        return ta.readSwapData(this, slot + super._ln_getFieldCount());
    }

    private void writeSwapSlot(Object value, int slot, Transaction ta) {
        ta.writeSwapData(this, slot + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * Rebuilds an existing instance from stored state; unlike the oid constructor it does not
     * create a fresh config map, since the fields are filled in from that state.
     */
    public TechnicalAccountNameConfigModel(LogConstructorElement element) {
        super(element);
    }

    public TechnicalAccountNameConfigModel(InstanceConstructorElement element) {
        super(element);
    }

    /**
     * Registered under the name "TechnicalAccountConfigModel". fileName selects the backup file,
     * and fromFile chooses between reading that file and the default initialization.
     */
    public static class XMLSequence extends DefaultXMLSequence {

        private static final String VERSION_ID = "1.0";

        private final String fileName;
        private final boolean fromFile;

        public XMLSequence(String fileName, boolean fromFile) {
            super("TechnicalAccountConfigModel");
            this.fileName = fileName;
            this.fromFile = fromFile;
        }

        @Override
        protected boolean doExecuteRestore(RestoreContext context, RestoreFile restoreFile) throws IOException {
            if (fromFile) {
                XMLFileReader fileReader = restoreFile.getXMLFileReader(fileName);
                fileReader.load();
                String versionID = fileReader.getVersionID();
                // Only version "1.0", the same version the backup writes, is accepted; any other
                // version aborts the restore with an exception.
                if (!VERSION_ID.equals(versionID)) throw new IllegalArgumentException("Unknown versionID: " + versionID);
                SummaRoot.current().getTechnicalAccountNameConfigModel().readConfigsFromXML(fileReader.getRootLNElement());
            } else {
                // Without a file, the defaults are created now, and a finalizer fires an edit
                // event for every config once the whole XML import has finished, so listeners are
                // notified after all restored data is in place.
                SummaRoot.current().getTechnicalAccountNameConfigModel().legacyInitConfigs();
                XMLImportFinalizer.getGlobalXMLImportFinalizer().addFinalizer(() -> {
                    Transaction ta = Transaction.current();
                    for (TechnicalAccountNameConfig conf : ((PersistentMap<Long, TechnicalAccountNameConfig>) SummaRoot.current().getTechnicalAccountNameConfigModel().getSlotValue(TechnicalAccountNameConfigModel.CONFIG_MAP_SLOT, ta)).values()) {
                        IdentifiableDependencyManager.current().firePropertyChange(conf,
                            DefaultPropertyChangeEvent.createEditEvent(conf, "TechnicalAccountNameConfig.property_Changed"));
                    }
                });
            }

            return true;
        }

        @Override
        protected boolean doExecuteBackup(BackupContext context, BackupFile backupFile) throws IOException {
            XMLFileWriter fileWriter = backupFile.getXMLFileWriter(fileName);
            fileWriter.setVersionID(VERSION_ID);
            LNElement rootLNElement = fileWriter.getLNRootElement();

            // The writer is closed in finally, so the file is closed even when writing the configs
            // throws.
            try {
                SummaRoot.current().getTechnicalAccountNameConfigModel().writeConfigsToXML(rootLNElement);
            } finally {
                fileWriter.close();
            }
            return true;
        }
    }





}
