/*
 * Keeps an ordered list of apps built from blueprints, plus two optional drill-down apps: a
 * regular one and a DMS one. The loading constructor reads these from LN XML, and getLNXMLElement
 * writes them back. getPanelData exposes them as blueprint and app containers. setPanelData first
 * updates the drill-down slots and then rebuilds the list by position, scheduling insert and
 * remove events whose positions come from getAppIndex. The drill-down slots are read and written
 * through the current transaction's change manager at field index slot + 10. The list is used
 * directly, and the _ln_ methods expose all three fields as indices 10 to 12.
 */
package com.calnolio.summa.database.model.susaimport;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.identifiable.shared.notification.NotificationKey;
import com.calnolio.sarah.database.apps.App;
import com.calnolio.sarah.database.apps.AppFactory;
import com.calnolio.sarah.database.apps.AppSupportingFolderElement;
import com.calnolio.sarah.database.apps.Blueprint;
import com.calnolio.sarah.database.apps.ModuleOwner;
import com.calnolio.sarah.database.apps.PersistentApp;
import com.calnolio.sarah.database.modelaccess.NotificationHandler;
import com.calnolio.sarah.shared.container.AppContainer;
import com.calnolio.sarah.shared.container.BlueprintContainer;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.function.Consumer;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class LNAppDataSource extends SplittableDataSource implements ModuleOwner, AppSupportingFolderElement, DefaultObjectGraphMember {
    /**
     * Position in this list is the identifier that panel data uses in BlueprintContainer;
     * replaceApps reuses the app at that position.
     */
    private PersistentList<App> apps;
    /**
     * Field index 11, read and written only through getAppSlot and setAppSlot with
     * DRILL_DOWN_INDEX.
     */
    private PersistentApp drillDownApp;
    private PersistentApp dmsDrillDownApp;

    /**
     * Slot indices map to field indices by adding 10, so 0 is apps, 1 is drillDownApp and 2 is
     * dmsDrillDownApp, matching _ln_getFieldValue.
     */
    private static int APPS_INDEX = 0;

    private static int DRILL_DOWN_INDEX = 1;
    private static int DMS_DRILL_DOWN_INDEX = 2;

    private static int SPARE_INDEX = 3;

    public LNAppDataSource() {
        apps = new PersistentArrayList<>();
    }

    /**
     * Reads the apps and both drill-downs from the element's AppNode, DrillDown and DMSDrillDown
     * children.
     */
    LNAppDataSource(LNElement elem) {
        super(elem);
        apps = new PersistentArrayList<>();

        loadApps(elem);
    }

    /**
     * Applies the origin's blueprints to a still empty list, so collectApp treats every identifier
     * as new and creates fresh apps from the same blueprints.
     */
    private LNAppDataSource(LNAppDataSource origin) {
        super(origin);
        apps = new PersistentArrayList<>();

        replaceApps(origin.copyBlueprintContainers());
    }

    @Override
    public LNElement getLNXMLElement(String name) {
        // One transaction is read once and reused for every slot access in this method.
        Transaction transient$ = Transaction.current();

        LNElement result = super.getLNXMLElement(name);
        // Apps are written in list order, so loadApps restores the same order and therefore the
        // same identifiers.
        for (App app : apps) {
            result.addChild(app.getLNXMLElement("AppNode", false));
        }
        // A drill-down is written only when its slot is set; the element names must match those
        // loadApps looks for.
        if ((PersistentApp) getAppSlot(DRILL_DOWN_INDEX, transient$) != null) {
            result.addChild(((PersistentApp) getAppSlot(DRILL_DOWN_INDEX, transient$)).getLNXMLElement("DrillDown", false));
        }
        if ((PersistentApp) getAppSlot(DMS_DRILL_DOWN_INDEX, transient$) != null) {
            result.addChild(((PersistentApp) getAppSlot(DMS_DRILL_DOWN_INDEX, transient$)).getLNXMLElement("DMSDrillDown", false));
        }

        return result;
    }

    @Override
    @NotNull
    public Map<String, Object> getPanelData() {
        Transaction transient$ = Transaction.current();

        Map<String, Object> data = super.getPanelData();
        // Each container's identifier is the app's current list position.
        data.put("blueprintContainers", createBlueprintContainers());
        AppContainer drillDownContainer = (PersistentApp) getAppSlot(DRILL_DOWN_INDEX, transient$) != null
                ? ((PersistentApp) getAppSlot(DRILL_DOWN_INDEX, transient$)).createContainer() : null;
        data.put("drillDown", drillDownContainer);
        AppContainer dmsDrillDownContainer = (PersistentApp) getAppSlot(DMS_DRILL_DOWN_INDEX, transient$) != null
                ? ((PersistentApp) getAppSlot(DMS_DRILL_DOWN_INDEX, transient$)).createContainer() : null;
        // This key is spelled "dmsDrilldown" and setPanelData reads back that exact spelling.
        data.put("dmsDrilldown", dmsDrillDownContainer);
        return data;
    }

    public AppContainer getDrillDownProgramElementContainer() {
        Transaction transient$ = Transaction.current();

        if ((PersistentApp) getAppSlot(DRILL_DOWN_INDEX, transient$) == null) {
            return null;
        }
        return ((PersistentApp) getAppSlot(DRILL_DOWN_INDEX, transient$)).createContainer();
    }

    public AppContainer getDMSDrillDownProgramElementContainer() {
        Transaction transient$ = Transaction.current();

        if ((PersistentApp) getAppSlot(DMS_DRILL_DOWN_INDEX, transient$) == null) {
            return null;
        }
        return ((PersistentApp) getAppSlot(DMS_DRILL_DOWN_INDEX, transient$)).createContainer();
    }

    /**
     * Covers only the list; the drill-down apps are not included.
     */
    public List<AppContainer> getProgramContainerList() {
        return apps.stream().map(App::createContainer).collect(Collectors.toList());
    }

    public List<TreeDataNode> getProgramChildren() {
        Transaction transient$ = Transaction.current();

        // The drill-down app comes first, then the DMS one, then the list, which is the same order
        // getAppIndex counts positions in.
        Stream<PersistentApp> drillStream = (PersistentApp) getAppSlot(DRILL_DOWN_INDEX, transient$) == null ? Stream.empty() : Stream.of((PersistentApp) getAppSlot(DRILL_DOWN_INDEX, transient$));

        Stream<PersistentApp> dmsStream = (PersistentApp) getAppSlot(DMS_DRILL_DOWN_INDEX, transient$) == null ? Stream.empty()
                : Stream.of((PersistentApp) getAppSlot(DMS_DRILL_DOWN_INDEX, transient$));

        return Stream.concat(Stream.concat(drillStream, dmsStream), apps.stream()).map(app -> app.createTreeDataNode(false)).collect(Collectors.toList());
    }

    @Override
    public void setPanelData(Map<String, Object> panelData) {
        Transaction transient$ = Transaction.current();

        // Validation runs first, so a missing or empty blueprint list throws before either
        // drill-down slot changes.
        List<BlueprintContainer> blueprints = asBlueprintList(panelData.get("blueprintContainers"));
        AppContainer drillDown = (AppContainer) panelData.get("drillDown");
        // Slot writes go through setAppSlot with the transaction current when the setter runs.
        Consumer<PersistentApp> setter = val -> setAppSlot(val, DRILL_DOWN_INDEX, Transaction.current());
        updateDrillDown(drillDown, (PersistentApp) getAppSlot(DRILL_DOWN_INDEX, transient$), setter);
        AppContainer dmsDrillDown = (AppContainer) panelData.get("dmsDrilldown");
        Consumer<PersistentApp> setterDMS = val -> setAppSlot(val, DMS_DRILL_DOWN_INDEX, Transaction.current());
        updateDrillDown(dmsDrillDown, (PersistentApp) getAppSlot(DMS_DRILL_DOWN_INDEX, transient$), setterDMS);
        // Runs after the drill-downs are updated, so the offsets getAppIndex adds for list events
        // reflect the new slot state.
        replaceApps(blueprints);
        // This mutates the caller's map, and only this key is removed before the map goes to the
        // superclass.
        panelData.remove("dmsDrilldown");
        super.setPanelData(panelData);
    }

    @Override
    public FolderElement createCopy() {
        return new LNAppDataSource(this);
    }

    @Nullable
    @Override
    public SuSaParserAssignmentTableContext getParserContext() {
        SuSaParserAssignmentTableContext result = super.getParserContext();
        // The ETL process ID and name are added only when the superclass supplies a context.
        if (result != null) {
            result.setProperty("etlProcessOID", Long.toString(getObjectID()));
            result.setProperty("etlProcessName", getNameData().getGlobalName().stringValue());
        }
        return result;
    }

    public void appChanged(PersistentApp app) {
        // Every AppDataSourceNotificationKey equals every other one, so each event scheduled here
        // carries an equal key.
        NotificationHandler.current().schedule(new PersistentApp.ProgramChangedEvent(new AppDataSourceNotificationKey(), this, app));
    }

    App createApp(@NotNull Blueprint blueprint) {
        // The supplier always returns the given blueprint.
        return AppFactory.create(this, () -> blueprint);
    }

    @Override
    protected void doKill(Set<OptionalStructureChangeHint> parentHints) {
        Transaction transient$ = Transaction.current();

        // Both slots may be empty, so killApp ignores null; the drill-downs, then the list, are
        // killed before the superclass.
        killApp((PersistentApp) getAppSlot(DRILL_DOWN_INDEX, transient$));
        killApp((PersistentApp) getAppSlot(DMS_DRILL_DOWN_INDEX, transient$));
        apps.forEach(this::killApp);
        super.doKill(parentHints);
    }

    @NotNull
    private List<BlueprintContainer> asBlueprintList(@Nullable Object obj) {
        // A null value also fails this check and throws IllegalArgumentException; an empty list
        // instead raises a user-facing message asking for at least one app.
        if (!(obj instanceof List)) {
            throw new IllegalArgumentException("snh: input for blueprints must be a list");
        }
        // Element types are not checked here; a wrong element fails with ClassCastException when
        // replaceApps iterates.
        List<BlueprintContainer> blueprints = (List<BlueprintContainer>) obj;
        if (blueprints.isEmpty()) {
            throw new IllegalUserActionException((Data) UIText.DE("Bitte geben Sie mindestens eine App an!"));
        }
        return blueprints;
    }

    @NotNull
    private ArrayList<BlueprintContainer> createBlueprintContainers
            () {
        // Identifier i is the list position that collectApp later uses to find the existing app.
        ArrayList<BlueprintContainer> result = new ArrayList<>();
        for (int i = 0; i < apps.size(); i++) {
            result.add(new BlueprintContainer(i, apps.get(i).getBlueprint().createIdentifiableView()));
        }
        return result;
    }

    @NotNull
    private List<BlueprintContainer> copyBlueprintContainers
            () {
        // Builds the same containers as createBlueprintContainers; the copy constructor uses this
        // to seed the new instance.
        ArrayList<BlueprintContainer> result = new ArrayList<>();
        for (int i = 0; i < apps.size(); i++) {
            result.add(new BlueprintContainer(i, apps.get(i).getBlueprint().createIdentifiableView()));
        }
        return result;
    }

    private void killApp(@Nullable App app) {
        if (app != null) {
            app.kill();
        }
    }

    private void replaceApps(@NotNull List<BlueprintContainer> blueprintContainers) {
        List<App> preparedApps = new ArrayList<>();
        for (BlueprintContainer container : blueprintContainers) {
            // The container's blueprint is only a view, so the persistent blueprint is fetched
            // again by object ID.
            Blueprint blueprint = (Blueprint) IdentifiableManager.current().getIdentifiableThrowRuntimeException(container.getBlueprint().getObjectID());
            // Example with apps [A, B, C] and containers with identifiers 2, 0 and 7: preparedApps
            // becomes [C, A, new], because 7 is beyond index 2, while B is later removed and
            // killed.
            collectApp(preparedApps, container.getIdentifier(), blueprint);
        }
        // Take care about removed apps
        removeMissingApps(preparedApps);
        // replace apps
        apps.clear();
        // Clearing and refilling keeps the same persistent list object in the field.
        apps.addAll(preparedApps);

        // Reused apps may now sit at new positions, so listeners are told the children were
        // reordered.
        NotificationHandler.current().schedule(new ProgramChildrenSortedEvent(this));
    }


    private void collectApp(@NotNull List<App> preparedApps, int identifier, @NotNull Blueprint blueprint) {
        // Identifiers at or beyond the current size mean a new app; with an empty list size - 1 is
        // -1, so any non-negative identifier counts as new.
        if (identifier > apps.size() - 1) {
            addNewApp(blueprint, preparedApps);
            return;
        }
        App app = apps.get(identifier);
        if (app == null) {
            addNewApp(blueprint, preparedApps);
            return;
        }

        // Only checked when assertions are enabled; it compares blueprints by identity.
        assert (app.getBlueprint() == blueprint) : "snh: blueprint identifier is not unique anymore";

        // A duplicate identifier adds the same app twice.
        preparedApps.add(app);
    }


    private void addNewApp
            (@NotNull Blueprint blueprint, @NotNull List<App> preparedApps) {
        App appBP = createApp(blueprint);
        preparedApps.add(appBP);
        // The position comes from the new list plus the drill-down offset, which is where the app
        // will appear once the list is replaced.
        scheduleModelInsertEvent(appBP, getAppIndex(appBP, preparedApps));
    }


    private void removeMissingApps(@NotNull List<App> preparedApps) {
        // The loop iterates over a copy because removeApp removes from apps during the loop;
        // membership uses contains, that is equals.
        for (App oldApp : new ArrayList<>(apps)) {
            if (!preparedApps.contains(oldApp)) {
                removeApp(oldApp);
            }
        }
    }

    private void removeApp(@NotNull App app) {
        // The position is taken before removal, because afterwards indexOf returns -1 and
        // getAppIndex would report -1.
        scheduleModelRemoveEvent(app, getAppIndex(app, apps));
        apps.remove(app);
        app.kill();
    }


    private void updateDrillDown(AppContainer container, PersistentApp app, Consumer<PersistentApp> consumer) {
        // A null container yields a null blueprint, which means the slot should end up empty.
        Blueprint blueprint = container != null ? (Blueprint) IdentifiableManager.current().getIdentifiableThrowRuntimeException(container.getBlueprint().getObjectID()) : null;
        boolean shouldInsertEvent = blueprint != null;
        boolean shouldClearEvent = false;

        // If the blueprint is unchanged, nothing happens; if it differs or is null, the old app is
        // removed, killed and replaced or cleared. With no old app, a new one is created only if a
        // blueprint was given.
        if (app != null) {
            if (app.getBlueprint().equals(blueprint)) {
                shouldInsertEvent = false;
            } else {
                // The app is still in its slot here, so getAppIndex returns 0, or for the DMS slot
                // the offset.
                scheduleModelRemoveEvent(app, getAppIndex(app, apps));
                app.kill();
                shouldClearEvent = true;
            }
        }

        if (shouldInsertEvent) {
            PersistentApp bdApp = AppFactory.create(this, () -> blueprint);
            // The slot is set before the insert event, so getAppIndex finds the new app in its
            // slot and returns its drill-down position.
            consumer.accept(bdApp);
            scheduleModelInsertEvent(bdApp, getAppIndex(bdApp, apps));
        } else if (shouldClearEvent) {
            // The slot is cleared only when the old app was killed and no replacement was created.
            consumer.accept(null);
        }
    }

    // Position among the program children: the drill-down apps come first, then the given list.
    private int getAppIndex(@NotNull App app, @NotNull List<App> apps) {
        Transaction transient$ = Transaction.current();

        // Example: with both slots set, an app at list index 2 gets 2 + 2 = 4; with only the DMS
        // slot set, the DMS app gets 0; an app not found anywhere gets -1 whatever the offset.
        if (app == (PersistentApp) getAppSlot(DRILL_DOWN_INDEX, transient$)) {
            return 0;
        }
        int offset = (PersistentApp) getAppSlot(DRILL_DOWN_INDEX, transient$) != null ? 1 : 0;
        if (app == (PersistentApp) getAppSlot(DMS_DRILL_DOWN_INDEX, transient$)) {
            return offset;
        }
        offset += (PersistentApp) getAppSlot(DMS_DRILL_DOWN_INDEX, transient$) != null ? 1 : 0;
        int index = apps.indexOf(app);
        return index > -1 ? index + offset : -1;
    }

    private void loadApps(LNElement element) {
        Transaction transient$ = Transaction.current();

        // Children are taken in document order, which fixes each app's identifier.
        for (LNElement appElement : (List<LNElement>) (List) element.getChildren("AppNode")) {
            apps.add(new PersistentApp(this, appElement));
        }
        LNElement drillDownElement = element.getChild("DrillDown");
        if (drillDownElement != null) {
            // Drill-downs are stored through the change manager like every other slot write.
            setAppSlot(new PersistentApp(this, drillDownElement), DRILL_DOWN_INDEX, transient$);
        }
        LNElement dmsDrillDownElement = element.getChild("DMSDrillDown");
        if (dmsDrillDownElement != null) {
            setAppSlot(new PersistentApp(this, dmsDrillDownElement), DMS_DRILL_DOWN_INDEX, transient$);
        }

    }

    /**
     * Unlike the other constructors, this one leaves apps unassigned; this class otherwise sets it
     * only through _ln_setFieldValue index 10.
     */
    public LNAppDataSource(LogConstructorElement elem) {
        super(elem);
    }

    public LNAppDataSource(InstanceConstructorElement elem) {
        super(elem);
    }


    @Override
    public Object _ln_getFieldValue(int index) {
        // Indices below 10 belong to the superclass; 10, 11 and 12 are apps, drillDownApp and
        // dmsDrillDownApp.
        if (index < 10) {
            return super._ln_getFieldValue(index);
        } else {
            switch (index - 10) {
                case 0:
                    return this.apps;
                case 1:
                    return this.drillDownApp;
                case 2:
                    return this.dmsDrillDownApp;
                default:
                    throw new IllegalStateException("wrong index: " + index);
            }
        }
    }

    @Override
    public void _ln_setFieldValue(int index, Object value) {
        if (index < 10) {
            super._ln_setFieldValue(index, value);
        } else {
            switch (index - 10) {
                case 0:
                    // The cast is unchecked; a value of another type surfaces only when the list
                    // is used.
                    this.apps = (PersistentList<App>) value;
                    break;
                case 1:
                    this.drillDownApp = (PersistentApp) value;
                    break;
                case 2:
                    this.dmsDrillDownApp = (PersistentApp) value;
                    break;
                default:
                    throw new IllegalStateException("wrong index: " + index);
            }
        }
    }


    @Override
    public int _ln_getFieldCount() {
        // 13 is the 10 indices handed to the superclass plus this class's three fields.
        return 13;
    }


    @Override
    public String _ln_getFieldName(int index) {
        if (index < 10) {
            return super._ln_getFieldName(index);
        } else {
            switch (index - 10) {
                case 0:
                    return "apps";
                case 1:
                    return "drillDownApp";
                case 2:
                    return "dmsDrillDownApp";
                default:
                    throw new IllegalStateException("wrong index: " + index);
            }
        }
    }


    @Override
    public boolean _ln_isSwappedField(int index) {
        if (index < 10) {
            return super._ln_isSwappedField(index);
        } else {
            // None of the three fields is marked as swapped.
            switch (index - 10) {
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
    }


    private Object getAppSlot(int index, Transaction txn) {
        // Reads go through the given transaction's change manager rather than the field, with the
        // slot shifted by 10 to its field index.
        return _ln_getChangeManager(txn).getFieldValue(this, index + 10, txn);
    }

    private void setAppSlot(Object el, int index, Transaction txn) {
        // Writes take the same route and offset as getAppSlot, so slot 1 writes field 11,
        // drillDownApp.
        _ln_getChangeManager(txn).setFieldValue(this, index + 10, el, txn);
    }


    private Object readSwapValue(int index, Transaction transient$) {
        return transient$.readSwapData(this, index + super._ln_getFieldCount());
    }


    private void writeSwapValue(Object swap, int index, Transaction transient$) {
        transient$.writeSwapData(this, index + super._ln_getFieldCount(), (Data) swap);
    }


    public static class AppDataSourceNotificationKey extends NotificationKey {
        public AppDataSourceNotificationKey() {
        }

        @Override
        public boolean equals(Object obj) {
            // Any instance of this class is equal to any other, and the constant hash code keeps
            // hashCode consistent with that.
            return obj instanceof AppDataSourceNotificationKey;
        }

        @Override
        public int hashCode() {
            return 44;
        }
    }
}
