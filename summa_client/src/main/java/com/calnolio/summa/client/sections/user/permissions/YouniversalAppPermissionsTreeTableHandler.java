/*
 * Builds a permissions tree of installed Youniversal apps and their app permissions, kept current
 * through list listeners on remote actor data. The constructor fetches the reactive installed-apps
 * list; activate subscribes to that list and to each app's permission list, and deactivate
 * unsubscribes. A change to the installed apps removes the nodes of apps that went away and
 * requests permission lists for new apps. Change events on those permission lists then create app
 * nodes and add or remove permission child nodes under the hidden fake root. Each permission node
 * yields a platform permission per column, and appsLoaded decides when addRootChildrenTo copies
 * the app nodes into another tree.
 */
package com.calnolio.summa.client.sections.user.permissions;

import com.calnolio.actor.async.Promise;
import com.calnolio.actor.async.observe.ObservePromise;
import com.calnolio.api.permission.PermissionType;
import com.calnolio.base.collection.list.IListBuilder;
import com.calnolio.base.collection.list.ListChangeEvent;
import com.calnolio.base.collection.list.RList;
import com.calnolio.base.collection.map.IMap;
import com.calnolio.base.collection.map.IMapBuilder;
import com.calnolio.base.collection.map.WMap;
import com.calnolio.base.superjava.EnhancedBySuperJava;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.Resources;
import com.calnolio.lisa.widgets.treetable.LNTreeTableExpansionController;
import com.calnolio.platform_api.InstalledYouniversalApp;
import com.calnolio.platform_api.PlatformUtils;
import com.calnolio.platform_api.YouniversalAppsActorApi;
import com.calnolio.platform_api.permission.Permission;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;

import java.util.IdentityHashMap;
import java.util.Map;
import java.util.Objects;
import java.util.function.Consumer;

import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@EnhancedBySuperJava
public final class YouniversalAppPermissionsTreeTableHandler extends AbstractUnmodifiableOriginalTreeDataModelTreeTableHandler {

    /**
     * Shared counter for node ids. It starts at -50000 and counts downward, so every id handed out
     * here is negative.
     */
    private static long nextNodeId = -50000;

    private final Consumer<ListChangeEvent<InstalledYouniversalApp>> installedAppsListener = this::onInstalledAppsChanged;
    private final Consumer<ListChangeEvent<Permission>> permissionsListener = this::onAppPermissionsChanged;

    private final YouniversalAppsActorApi actorApi;

    private final RList<InstalledYouniversalApp> installedApps;
    private final WMap<InstalledYouniversalApp, RList<Permission>> appPermissions = WMap.of();
    /**
     * Keyed by list identity because onAppPermissionsChanged has only event.source(), the list
     * instance itself, to find the app the list belongs to.
     */
    private final Map<RList<Permission>, InstalledYouniversalApp> appByPermissionList = new IdentityHashMap<>();
    /**
     * Set once all permission lists requested for a batch of new apps have resolved; until then
     * addRootChildrenTo adds nothing.
     */
    private boolean appsLoaded;

    static long nextNodeId() {
        // Post-decrement: the first call returns -50000 and the second returns -50001.
        return nextNodeId--;
    }

    public YouniversalAppPermissionsTreeTableHandler(
            UIContext uiContext, PermissionsTabModel tabModel, AppFrameViewConfig tabFrameViewConfig,
            boolean hasRowSpecificGrantablePermissions, boolean hasRowSpecificUngrantablePermissions,
            boolean hasExplicitReadPermissions, boolean hasExplicitWritePermissions) {
        super(uiContext, tabModel, tabFrameViewConfig, false, hasRowSpecificGrantablePermissions, createDataModel(),
                hasRowSpecificUngrantablePermissions, hasExplicitReadPermissions, hasExplicitWritePermissions);
        // The actor address is derived from the current model key, which must be non-null or
        // requireNonNull throws.
        this.actorApi = YouniversalAppsActorApi.of(YouniversalAppsActorApi.createActorAddress(
                Objects.requireNonNull(SarahAccessBridge.getInstance().getModelKey()).toString())
                        .withRemoteStageAlias("LNFOS"));
        // Takes the current value of the observed installed-apps list; no listener is attached to
        // it until activate runs.
        this.installedApps = this.actorApi.appDetails().installedApps().value();
    }

    @Override
    public void activate() {
        super.activate();
        // Attaches the listener to every permission list already known. The listener fields hold
        // fixed method references, so deactivate removes the very same instances.
        this.appPermissions.values().forEach(apps -> apps.onListChanged(this.permissionsListener));
        this.installedApps.onListChanged(this.installedAppsListener);
    }

    @Override
    public void deactivate() {
        super.deactivate();
        this.appPermissions.values().forEach(apps -> apps.offListChanged(this.permissionsListener));
        this.installedApps.offListChanged(this.installedAppsListener);
    }

    @Override
    protected void rebuildTreeTableModel(boolean isInitializationChange) {
        super.rebuildTreeTableModel(isInitializationChange);
        // Only on the initial build is the fake root hidden and the tree expanded three levels
        // deep.
        if (isInitializationChange) {
            getTreeTable().setRootVisible(false);
            getTreeTable().expandPathes(new LNTreeTableExpansionController.ShowLevels(3));
        }
    }

    @Override
    protected boolean isPermissionHolder(TreeDataNode node) {
        return node instanceof AppPermissionNode;
    }

    @NotNull
    @Override
    protected UIName getCategoryName() {
        return CategoryType.APP_PERMISSION.getNodeName();
    }

    @Nullable
    @Override
    protected ln.base_data.permission.Permission getPermission(TreeDataNode node, int columnIndex) {
        if (node instanceof AppPermissionNode) {
            // Column index 2 asks for the read form of the permission; any other column asks for
            // the write form.
            return ((AppPermissionNode) node).createPermission(columnIndex == 2);
        }
        return null;
    }

    @NotNull
    @Override
    protected Text getDimensionName() {
        return Text.NIL;
    }

    /**
     * Copies the app nodes of this handler's root into parentNode, but only once appsLoaded is
     * true.
     */
    void addRootChildrenTo(@NotNull TreeDataNode parentNode) {
        if (this.appsLoaded) {
            TreeDataNode root = getTreeDataModel().getRoot();
            for (int i = 0; i < root.getChildCount(); i++) {
                parentNode.addChild(root.getChild(i));
            }
        }
    }

    private static TreeDataModel createDataModel() {
        AbstractPermissionsTreeTableHandler.FakeRootNode rootNode = new AbstractPermissionsTreeTableHandler.FakeRootNode();
        return new TreeDataModel.WithoutListener(rootNode);
    }

    private void onInstalledAppsChanged(ListChangeEvent<InstalledYouniversalApp> event) {
        // For each removed app, drops its app nodes from the root, then detaches and forgets its
        // permission list.
        for (InstalledYouniversalApp installedApp : event.oldElements()) {
            TreeDataNode root = getTreeDataModel().getRoot();
            // Iterates backwards so that removing a child does not shift indexes that are still to
            // be visited.
            for (int i = root.getChildCount() - 1; i >= 0; i--) {
                AppNode appNode = (AppNode) root.getChild(i);
                if (appNode.isForApp(installedApp)) {
                    root.removeChild(appNode);
                }
            }
            RList<Permission> permissionList = this.appPermissions.extractReturningValue(installedApp);
            permissionList.offListChanged(this.permissionsListener);
            this.appByPermissionList.remove(permissionList);
        }

        // Each new app gets an observed permission list that is mapped in both directions and
        // listened to before its promise is awaited; the later change events on that list build
        // the app's nodes.
        if (event.newElements().isPresent()) {
            IListBuilder permissionFutures = IListBuilder.of();
            for (InstalledYouniversalApp installedApp : event.newElements()) {
                ObservePromise<RList<Permission>> observePromise = this.actorApi.permissions().getPermissionsForApp(installedApp.appRootObjectId());
                appByPermissionList.put(observePromise.value(), installedApp);
                this.appPermissions.inject(installedApp, observePromise.value());
                observePromise.value().onListChanged(this.permissionsListener);
                permissionFutures.inject(observePromise.asVoid());
            }
            // appsLoaded becomes true when every permission promise of this batch succeeds; a
            // failure only prints the error message.
            Promise.ofAll(permissionFutures.build())
                    .thenDontWait(() -> this.appsLoaded = true)
                    .catchThenDontWait(t -> System.out.println(t.message()));
        }
        // Refresh listeners run on every change, even before the permission lists have arrived.
        fireRefreshListeners();
    }

    private void onAppPermissionsChanged(ListChangeEvent<Permission> event) {
        IMap<InstalledYouniversalApp, AppNode> appNodeByApp = indexAppNodes();
        RList<Permission> permissionList = event.source();
        InstalledYouniversalApp installedApp = this.appByPermissionList.get(permissionList);

        // A list that becomes empty removes the app node, unless the event is a RESET; an empty
        // reset falls through to the else branch and keeps the app node.
        if (permissionList.isEmpty() && event.type() != ListChangeEvent.Type.RESET) {
            //Remove the app if it has no more permissions
            getTreeDataModel().getRoot().removeChild(appNodeByApp.get(installedApp));
        } else {
            //Add/remove permissions on the app node
            AppNode appNode = null;
            if (appNodeByApp.containsKey(installedApp)) {
                appNode = appNodeByApp.get(installedApp);
            }

            // An app node is created lazily, on the first event for that app that brings new
            // elements, such as the initial load of its list.
            if (event.newElements().isPresent() && appNode == null) {
                appNode = new AppNode(installedApp);
                getTreeDataModel().getRoot().addChild(appNode);
            }

            for (Permission permission : event.oldElements()) {
                assert appNode != null;
                // For each old element, only the first matching permission node, searched from the
                // end, is removed.
                for (int i = appNode.getChildCount() - 1; i >= 0; i--) {
                    AppPermissionNode permissionNode = (AppPermissionNode) appNode.getChild(i);
                    if (permissionNode.permission.equals(permission)) {
                        appNode.removeChild(permissionNode);
                        break;
                    }
                }
            }

            // Each new permission becomes a child node tagged with the app's root object id, which
            // is later used to build its platform permission name.
            for (Permission permission : event.newElements()) {
                assert appNode != null;
                appNode.addChild(new AppPermissionNode(installedApp.appRootObjectId(), permission));
            }
        }
        fireRefreshListeners();
    }

    /**
     * Maps each root child to its app. Every child is cast to AppNode, so the root must hold only
     * app nodes.
     */
    private IMap<InstalledYouniversalApp, AppNode> indexAppNodes() {
        TreeDataNode root = getTreeDataModel().getRoot();
        IMapBuilder<InstalledYouniversalApp, AppNode> mapBuilder = IMapBuilder.of();
        for (int i = 0; i < root.getChildCount(); i++) {
            AppNode node = (AppNode) root.getChild(i);
            mapBuilder.inject(node.app, node);
        }
        return mapBuilder.build();
    }

    private static class AppNode extends TreeDataNode {

        private final InstalledYouniversalApp app;

        public AppNode(InstalledYouniversalApp app) {
            // The label is the app's display name followed by its root object id in parentheses;
            // for example, display name Foo and id 42 give "Foo (42)".
            super(nextNodeId(), (NameData) Name.safeValueOf(app.appDescriptor().getDisplayName() + " (" + app.appRootObjectId() + ")"), null, URIPath.NIL);
            setSymbol(Symbol.TRIANGLE_RED_16);
            setRowFormatID(Resources.FORMAT_CONTENT_BLACK_BOLD);
            this.app = app;
        }

        private boolean isForApp(InstalledYouniversalApp app) {
            return this.app.equals(app);
        }
    }

    private static class AppPermissionNode extends TreeDataNode {

        private final long appId;
        private final Permission permission;

        public AppPermissionNode(long appId, Permission permission) {
            super(nextNodeId(), (NameData) Name.safeValueOf(permission.displayName()), null, URIPath.NIL);
            this.appId = appId;
            setSymbol(Symbol.APPS);
            setRowFormatID(Resources.FORMAT_CONTENT_BLUE);
            this.permission = permission;
        }

        @Nullable
        public ln.base_data.permission.Permission createPermission(boolean read) {
            // Returns null when read is requested for a READ-type permission or write for a
            // WRITE-type one. Otherwise it builds a platform permission named from the app id and
            // the permission value, under category APP_PERMISSION.
            if ((read && permission.permissionType() == PermissionType.READ) ||
                    (!read && permission.permissionType() == PermissionType.WRITE)) {
                return null;
            }
            return ln.base_data.permission.Permission.createPermission(
                    read, PlatformUtils.createPermissionName(appId, permission.value()), "APP_PERMISSION"
            );
        }
    }

}
