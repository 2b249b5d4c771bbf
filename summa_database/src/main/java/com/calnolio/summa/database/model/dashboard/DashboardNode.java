/*
 * Keeps a dashboard node together with at most one preview app per session, held in a persistent
 * map keyed by the session UUID's encoded string. Preview apps are added, looked up and removed by
 * session ID, and are killed along with the node. They are written into the node's XML as nested
 * AppNode elements and read back by the XML constructor.
 */
package com.calnolio.summa.database.model.dashboard;

import com.calnolio.identifiable.database.model.listener.PersistentListenerSubject;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.util.SymbolUtil;
import com.calnolio.sarah.database.apps.ModuleOwner;
import com.calnolio.sarah.database.apps.PersistentApp;
import com.calnolio.sarah.database.model.nodetype.NodeMetaInfo;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.server.session.CalnoLioClientSession;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.summa.shared.NodeIDs;

import java.io.File;
import java.io.IOException;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.DataUtils;
import ln.base_data.i18n.UIText;
import ln.base_data.num.Int32;
import ln.base_data.other.UUID;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public class DashboardNode extends AbstractDashboardNode implements PersistentListenerSubject, ModuleOwner {

    private static String[] dpSectionClassNames = {
            "com.calnolio.summa.client.sections.dashboard.DashboardNodeDPSection",
    };

    /**
     * Despite the name, every method here keys this map by sessionID.encode(), and the XML
     * attribute moduleElementID carries that same key.
     */
    private PersistentMap<String, PersistentApp> moduleElementUUIDToPreviewAppMap = new PersistentHashMap<>();

    public DashboardNode() {
    }

    /**
     * Restores the base node with the dashboard type's 16px icon, then rebuilds the preview map
     * from the AppNode children that fillXMLElement2 writes.
     */
    public DashboardNode(LNElement xml) {
        super(xml, SymbolUtil.toResourceIcon16OrDefault(NodeMetaInfo.getNodeMetaInfo(NodeIDs.DASHBOARD_NODE).getSymbol()));
        readPreviewAppNodes(xml);
    }

    @Override
    public NodeID getNodeID() {
        return NodeIDs.DASHBOARD_NODE;
    }

    /**
     * Registers the built file with the current session's download manager under a fresh
     * download_<encoded UUID> key, offered as <node name>.lnapp, and returns that key. The current
     * session must be a CalnoLioClientSession, or the cast throws ClassCastException.
     */
    public String downloadAppProjectFile() throws IOException {
        File file = createAppFile();
        String fileKey = "download_" + DataUtils.createUUID().encode();
        ((CalnoLioClientSession) SessionManager.currentSession()).getDownloadManager().createDownload(fileKey, file, getNameAsString() + ".lnapp", true);

        return fileKey;
    }

    public boolean isPreviewDatabaseCreated(@NotNull UUID sessionID) {
        return moduleElementUUIDToPreviewAppMap.containsKey(sessionID.encode());
    }

    /**
     * Returns null when the session has no preview app. Otherwise it returns the first value the
     * app's alias map iterator yields, so an empty map makes next() throw NoSuchElementException.
     */
    public Int32 getPreviewModuleID(UUID sessionID) {
        PersistentApp app = moduleElementUUIDToPreviewAppMap.get(sessionID.encode());
        return app != null ? app.getAliasToModuleIDMap().values().iterator().next() : null;
    }

    public void addPreviewAppNode(UUID sessionID, PersistentApp app) throws IOException {
        String key = sessionID.encode();
        // A second app for the same session is rejected rather than replacing the first; callers
        // must call deletePreviewAppNode first.
        if (moduleElementUUIDToPreviewAppMap.containsKey(key)) throw new IllegalArgumentException("delete existing preview app first");

        moduleElementUUIDToPreviewAppMap.put(key, app);
    }

    public void deletePreviewAppNode(UUID sessionID) {
        // If the session has no app, getPreviewAppNode throws IllegalArgumentException and the map
        // stays unchanged; otherwise the app is killed before its entry is removed.
        getPreviewAppNode(sessionID).kill();
        moduleElementUUIDToPreviewAppMap.remove(sessionID.encode());
    }

    public PersistentApp getPreviewAppNode(UUID sessionID) {
        String key = sessionID.encode();
        PersistentApp app = moduleElementUUIDToPreviewAppMap.get(key);
        if (app == null) throw new IllegalArgumentException("no preview app found");

        return app;
    }

    public File createAppFile() throws IOException {
        throw new UnsupportedOperationException();
    }

    @NotNull
    public Data getFacetType() {
        return UIText.DE("Anwendungsprojekt");
    }

    protected HierarchyElement newInstance(CopyContext copyContext) {
        return new DashboardNode();
    }

    protected AddableChildrenConfig getAddableChildrenConfig() {
        return new AddableChildrenConfig(SceneLibraryFolder.getAddableChildNodeIDs(), null);
    }

    protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
        return DPSectionJavaClassNameInfo.create(dpSectionClassNames);
    }

    @Override
    protected void doKill(Set<OptionalStructureChangeHint> hints) {
        super.doKill(hints);
        // Once the node itself is killed, each preview app is killed too, but the map entries
        // stay.
        for (PersistentApp app : moduleElementUUIDToPreviewAppMap.values()) {
            app.kill();
        }
    }

    @Override
    protected void fillXMLElement2(LNElement xmlElement) {
        super.fillXMLElement2(xmlElement);
        // Each entry becomes an AppNode element whose moduleElementID holds the key and which
        // wraps the app's own AppNode element.
        for (Map.Entry<String, PersistentApp> entry : moduleElementUUIDToPreviewAppMap.entrySet()) {
            LNElement appNodeElement = new LNElement("AppNode");
            appNodeElement.setAttribute("moduleElementID", entry.getKey());
            appNodeElement.addChild(entry.getValue().getLNXMLElement("AppNode", false));
            xmlElement.addChild(appNodeElement);
        }
    }

    private void readPreviewAppNodes(LNElement xml) {
        for (LNElement child : xml.getChildren("AppNode")) {
            String moduleElementID = XMLUtil.getString(child, "moduleElementID");
            // The inner AppNode holds the app state and this node becomes its owner. If
            // moduleElementID repeats, the last element read wins.
            PersistentApp app = new PersistentApp(this, child.getChild("AppNode"));
            moduleElementUUIDToPreviewAppMap.put(moduleElementID, app);
        }
    }
}
