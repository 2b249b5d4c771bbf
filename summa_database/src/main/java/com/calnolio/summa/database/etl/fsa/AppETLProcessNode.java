/*
 * Implements an ETL process node that owns an ordered persistent list of PersistentApp objects,
 * each bound to one blueprint. The UI edits the node through panel data: getPanelData exposes one
 * container per app, and setPanelData turns the edited containers back into blueprints and hands
 * them to syncPrograms. syncPrograms works out which apps to remove and which to add, schedules
 * model events for the changes, and reorders the list to match the blueprint order. The node
 * stores its apps in XML as AppNode children and reads them back from there, and it derives its
 * warehouse version from the blueprints' headers. It also exposes the apps list to the persistence
 * layer as field index 9, after the fields delegated to the superclass.
 */
package com.calnolio.summa.database.etl.fsa;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.sarah.database.apps.AppFactory;
import com.calnolio.sarah.database.apps.AppSupportingFolderElement;
import com.calnolio.sarah.database.apps.Blueprint;
import com.calnolio.sarah.database.apps.DefaultBlueprint;
import com.calnolio.sarah.database.apps.ModuleOwner;
import com.calnolio.sarah.database.apps.PersistentApp;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.modelaccess.NotificationHandler;
import com.calnolio.sarah.shared.container.AppContainer;
import com.calnolio.summa.shared.etl.fsa.LNFWHVersion;
import com.calnolio.summa.shared.etl.fsa.transfer.FinancialWarehouseVerificationException;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

public class AppETLProcessNode extends ETLProcessNode implements ModuleOwner, AppSupportingFolderElement,
        DefaultObjectGraphMember {

    /**
     * This list owns its apps, which are killed when removed by syncPrograms or when the node is
     * killed. Its order follows the blueprint list last passed to syncPrograms.
     */
    private PersistentList<PersistentApp> apps;

    private static int appsSlotIndex = 0;
    private static int ownFieldCount = 1;

    public AppETLProcessNode() {
        this.apps = new PersistentArrayList<>();
    }

    /**
     * The list must exist before loadPrograms appends the apps read from the AppNode children.
     */
    public AppETLProcessNode(LNElement xmlNode) {
        super(xmlNode);
        this.apps = new PersistentArrayList<>();
        loadPrograms(xmlNode);
    }

    /**
     * The event is keyed by a new ImportWarehouseNotificationKey, and all instances of that key
     * compare equal.
     */
    public void appChanged(PersistentApp persistentApp) {
        NotificationHandler.current().schedule(new PersistentApp.ProgramChangedEvent(new ImportWarehouseNotificationKey(), this, persistentApp));
    }

    @Override
    public LNFWHVersion getVersion() {
        // The version is taken from the blueprints of the current apps. With no apps,
        // resolveVersion returns null.
        return resolveVersion(getBlueprints());
    }

    @Override
    public FolderElement createCopy() {
        // The copy starts with an empty list, so syncPrograms inserts every blueprint and the copy
        // gets its own apps created through AppFactory.
        AppETLProcessNode copy = new AppETLProcessNode();
        configureCopy(copy);
        copy.syncPrograms(this.getBlueprints());
        return copy;
    }

    @Override
    @NotNull
    public Map<String, Object> getPanelData() {
        Map<String, Object> panelData = super.getPanelData();
        // The containers are built in list order, one per app, and setPanelData reads them back
        // under the same key.
        panelData.put("programContainers", getProgramContainerList());
        return panelData;
    }

    @Override
    public void setPanelData(Map<String, Object> panelData) {
        super.setPanelData(panelData);
        // Each container is reduced to its blueprint's object ID, and all IDs are resolved in one
        // call. The incoming container order becomes the app order in syncPrograms.
        final List<? extends Blueprint> blueprints = (List) ((List<AppContainer>) panelData.get("programContainers"))
            .stream()
            .map(AppContainer::getBlueprint)
            .map(IdentifiableView::getObjectID)
            .collect(Collectors.collectingAndThen(Collectors.toList(), IdentifiableManager.current()::getIdentifiablesThrowRuntimeException));
        this.syncPrograms(blueprints);
    }

    public List<IdentifiableView> getProgramsAsIdentifiableViewList() {
        return SarahServerUtil.convertToIdentifiableViewArrayList(getBlueprints());
    }

    public List<AppContainer> getProgramContainerList() {
        return apps.stream().map(PersistentApp::createContainer).collect(Collectors.toList());
    }

    public List<TreeDataNode> getProgramChildren() {
        return apps.stream().map(application -> application.createTreeDataNode(false)).collect(Collectors.toList());
    }

    @Override
    public LNElement getLNXMLElement(String nodeName) {
        // One AppNode child is added per app, in list order, which is the form loadPrograms reads
        // back.
        LNElement node = super.getLNXMLElement(nodeName);
        for (PersistentApp app : this.apps) {
            node.addChild(app.getLNXMLElement("AppNode", false));
        }
        return node;
    }

    @Override
    protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> reasons) {
        // There are no rejecting reasons for Program node.
    }

    @Override
    protected void doKill(Set<OptionalStructureChangeHint> optionalHints) {
        // Apps are killed before the superclass kill runs. The list itself is not cleared.
        this.apps.forEach(this::killApp);
        super.doKill(optionalHints);
    }

    @Override
    protected ETLProcessNodeType getETLProcessNodeType() {
        return ETLProcessNodeType.Program;
    }

    private void killApp(PersistentApp persistentApp) {
        if (persistentApp != null) {
            persistentApp.kill();
        }
    }

    private List<DefaultBlueprint> getBlueprints() {
        // This assumes that every app's blueprint is a DefaultBlueprint. Any other type fails the
        // cast with a ClassCastException.
        return this.apps.stream().map(persistentApp -> (DefaultBlueprint) persistentApp.getBlueprint()).collect(Collectors.toList());
    }

    /**
     * For example, with apps for A, B and C and new blueprints C, D and A: B is removed (its
     * remove event carries index 1) and D is appended, giving A, C, D. Sorting by position in the
     * new list then gives C, D, A.
     */
    private void syncPrograms(List<? extends Blueprint> blueprints) {
        List<PersistentApp> appsToRemove = new ArrayList<>();
        for (PersistentApp oldApp : this.apps) {
            // Membership is checked with contains, so blueprints are matched by equals.
            if (!blueprints.contains(oldApp.getBlueprint())) {
                appsToRemove.add(oldApp);
            }
        }

        List<Blueprint> appsToInsert = new ArrayList<>();
        for (Blueprint newBlueprint : blueprints) {
            boolean alreadyExists = false;
            for (PersistentApp oldApp : this.apps) {
                if (oldApp.getBlueprint().equals(newBlueprint)) {
                    alreadyExists = true;
                    break;
                }
            }
            if (!alreadyExists) {
                appsToInsert.add(newBlueprint);
            }
        }
        for (PersistentApp oldApp : appsToRemove) {
            // The remove event is scheduled before the removal so that the index still reflects
            // the app's position in the list.
            scheduleModelRemoveEvent(oldApp, apps.indexOf(oldApp));
            this.apps.remove(oldApp);
            oldApp.kill();
        }
        for (Blueprint newBlueprint : appsToInsert) {
            PersistentApp newApp = AppFactory.create(this, () -> newBlueprint);
            this.apps.add(newApp);
            // The insert event is scheduled after the append, so the index is the end position
            // before sorting.
            scheduleModelInsertEvent(newApp, this.apps.indexOf(newApp));
        }
        // Each app is ranked by the index of its blueprint in the requested list. The sorted event
        // that follows is scheduled on every call, even when nothing changed.
        this.apps.sort(Comparator.comparingInt(app -> blueprints.indexOf(app.getBlueprint())));
        NotificationHandler.current().schedule(new ProgramChildrenSortedEvent(this));
    }

    /**
     * Every blueprint must carry an fwhVersion header entry that parses, and all of them must be
     * equal to the first one. For example, V1.1 and V1.1 yield V1.1, while V1.1 followed by V1.2
     * throws on the second. An empty list returns null.
     */
    private static LNFWHVersion resolveVersion(List<DefaultBlueprint> blueprints) {
        LNFWHVersion version = null;
        for (DefaultBlueprint blueprint : blueprints) {
            final Text fwhVersion = (Text) blueprint.getIDEFileHeader().getOptionalData("fwhVersion");
            // A missing header entry stops resolution with a user error that names the blueprint.
            if (fwhVersion == null)
                throw new IllegalUserActionException(
                    UIText.textDE("Die in der Datenquelle verwendete Skriptdatei '%1' muss eine 'LN_FWHVersion' bereitstellen, die die unterstützte Version des CalnoLio.Financial Warehouse (z. B. 'V1.1') enthält!")
                        .param("%1", (Data) blueprint.getName())
                        .build()
                );
            try {
                // A value that fails to parse raises FinancialWarehouseVerificationException,
                // which the catch below turns into a user error naming the blueprint and the raw
                // value.
                final LNFWHVersion lnfwhVersion = new LNFWHVersion(fwhVersion.stringValue());
                if (version == null) {
                    version = lnfwhVersion;
                } else {
                    if (!version.equals(lnfwhVersion)) {
                        throw new IllegalUserActionException(
                            (Data) UIText.DE("Alle in der Datenquelle verwendeten Skripte müssen dieselbe LN_FWHVersion besitzen!")
                        );
                    }
                }
            } catch (FinancialWarehouseVerificationException ex) {
                throw new IllegalUserActionException(
                    UIText.textDE("Die in der Datenquelle verwendete Skriptdatei '%1' besitzt die ungültige 'LN_FWHVersion '%2'. Die Version muss das Format 'VX.Y' haben (z.B. V1.1)!")
                        .param("%1", (Data) blueprint.getName())
                        .param("%2", (Data) fwhVersion)
                        .build());
            }
        }
        return version;
    }

    private void loadPrograms(LNElement xmlNode) {
        // AppNode children are read in document order, and each app is constructed directly from
        // its element rather than through AppFactory.
        for (LNElement appElement : (List<LNElement>) (List) xmlNode.getChildren("AppNode")) {
            this.apps.add(new PersistentApp(this, appElement));
        }
    }

    /**
     * Every instance of this key class (or a subclass) equals every other one and shares the
     * constant hash 44, so all such keys count as the same key.
     */
    public static class ImportWarehouseNotificationKey extends NotificationKey {
        @Override
        public boolean equals(Object other) {
            return other instanceof ImportWarehouseNotificationKey;
        }
        @Override
        public int hashCode() {
            return 44;
        }
    }

    /**
     * Indexes 0 to 8 are handled by the superclass, index 9 is the apps list, and any other index
     * throws IllegalStateException.
     */
    @Override
    public Object _ln_getFieldValue(int index) {
        if (index < 9) {
            return super._ln_getFieldValue(index);
        } else {
            switch (index - 9) {
                case 0:
                    return apps;
            }
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    @Override
    public void _ln_setFieldValue(int index, Object value) {
        // This uses the same index layout as the getter. Index 9 replaces the whole list
        // reference.
        if (index < 9) {
            super._ln_setFieldValue(index, value);
            return;
        } else {
            switch (index - 9) {
                case 0:
                    this.apps = (PersistentList<PersistentApp>) value;
                    return;
            }
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    /**
     * The count is the nine fields handled by the superclass plus apps.
     */
    public int _ln_getFieldCount() {
        return 10;
    }

    public String _ln_getFieldName(int index) {
        if (index < 9) {
            return super._ln_getFieldName(index);
        } else {
            switch (index - 9) {
                case 0:
                    return "apps";
            }
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    /**
     * The apps field is reported as not swapped.
     */
    public boolean _ln_isSwappedField(int index) {
        if (index < 9) {
            return super._ln_isSwappedField(index);
        } else {
            switch (index - 9) {
                case 0:
                    return false;
            }
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    /**
     * The slot is offset by 9 to reach the absolute field index, and the value is read through the
     * change manager of the given transaction.
     */
    private Object readField(int slotIndex, Transaction stateAccess) {
        return _ln_getChangeManager(stateAccess).getFieldValue(this,  slotIndex + 9, stateAccess);
    }

    private void writeField(Object value, int slotIndex, Transaction stateAccess) {
        _ln_getChangeManager(stateAccess).setFieldValue(this,  slotIndex + 9, value, stateAccess);
    }

    /**
     * Swap slots are offset by the superclass's reported field count rather than by the fixed 9
     * used in readField and writeField.
     */
    private Object readSwapField(int slotIndex, Transaction stateAccess) {
        return stateAccess.readSwapData(this,  slotIndex + super._ln_getFieldCount());
    }

    private void writeSwapField(Object value, int slotIndex, Transaction stateAccess) {
        stateAccess.writeSwapData(this,  slotIndex + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * These persistence constructors only call the superclass. The apps field stays null until it
     * is assigned, for example through _ln_setFieldValue.
     */
    public AppETLProcessNode(LogConstructorElement lce) {
        super(lce);
    }

    public AppETLProcessNode(InstanceConstructorElement ice) {
        super(ice);
    }
}
