/*
 * Models a script node in a node hierarchy whose script data lives in a single ScriptNodeConfig,
 * stored in persisted slot 10 after the superclass's ten slots. Most operations hand off to that
 * config: the checksum used as the version, the download key, the parameter list, panel data, XML
 * output, reading the script file, and cleanup on kill. updateBy returns early when the incoming
 * checksum equals the current one; otherwise it updates the config, optionally renames the node,
 * schedules an edit event and records a change event. Copying works in two steps: newInstance
 * creates a bare node, and configureNode then copies the config into it.
 */
package com.calnolio.summa.database.model.script;

import com.calnolio.base.io.bytes.RByteTunnel;
import com.calnolio.changeevent.database.model.ChangeEventService;
import com.calnolio.changeevent.server.ChangeEventParameter;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.util.Resources;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.config.AddableChildrenConfig;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.database.model.util.HierarchyElement;
import com.calnolio.sarah.server.model.CachableResource;
import com.calnolio.sarah.shared.misc.DPSectionJavaClassNameInfo;
import com.calnolio.summa.shared.NodeIDs;
import com.calnolio.summa.shared.etl.fsa.DOMParameter;
import com.calnolio.summa.shared.etl.fsa.ETLProcessContainer;

import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

public class ScriptHierarchyElement extends Node implements CachableResource, ScriptOwner, DefaultObjectGraphMember {

    /**
     * Owned by this node and tied to its object ID when the node is built; the framework may also
     * replace it through _ln_setFieldValue.
     */
    private ScriptNodeConfig nodeConfig;
    private static int SCRIPT_NODE_CONFIG_INDEX = 0;
    private static int LOCAL_FIELD_COUNT = 1;

    /**
     * The config is created after super(), because it needs the object ID.
     */
    public ScriptHierarchyElement() {
        super();
        nodeConfig = new ScriptNodeConfig(getObjectID());
    }

    /**
     * The config is parsed from the same element as the node itself.
     */
    public ScriptHierarchyElement(LNElement e) {
        super(e);
        nodeConfig = new ScriptNodeConfig(e, getObjectID());
    }

    @Override
    public NodeID getNodeID() {
        return NodeIDs.SCRIPT;
    }

    @Override
    public ScriptNodeConfig getScriptNodeConfig() {
        return nodeConfig;
    }

    /**
     * The config checksum serves as the version string that updateBy compares against.
     */
    public String getVersionString() {
        return nodeConfig.getCheckSum();
    }

    @Override
    public String downloadResource() {
        return nodeConfig.createDownloadKey();
    }

    @Override
    public void updateBy(ETLProcessContainer container, boolean adjustName) {
        // A null incoming checksum always leads to an update; a matching encoded checksum returns
        // early, with no rename and no events.
        if (container.getCheckSum() != null) {
            if (container.getCheckSum().encode().equals(getVersionString())) {
                return;
            }
        }
        // The config update returns a name, which is applied only when adjustName is true.
        String name = nodeConfig.updateBy(container, adjustName);
        if (adjustName) {
            setName((NameData) Name.safeValueOf(name));
        }
        scheduleModelEditEvent();
        // Records the change event after the edit event is scheduled, with this node as both
        // arguments.
        ChangeEventService.get().create(this, this, 1007, new ChangeEventParameter[0]);
    }

    @Override
    public List<DOMParameter> getParameterList() {
        return nodeConfig.getParameterList();
    }

    @Override
    public @NotNull Symbol getSymbol() {
        return Symbol.DESIGNMODE_16;
    }

    @Override
    public int getRowFormatID() {
        return Resources.FORMAT_CONTENT_BLUE;
    }

    @Override
    public @NotNull
    Map<String, Object> getPanelData() {
        // The superclass data goes in first, then this class's keys, then the config's entries, so
        // the config can overwrite earlier keys; "usage" always gets an empty report.
        Map<String, Object> map = super.getPanelData();
        map.put("oid", getObjectID());
        map.put("key_type", UIText.DE("Skript"));
        nodeConfig.fillPanelData(map);
        map.put("usage", new SimpleTableReport());
        return map;
    }

    @Override
    public void setPanelData(Map<String, Object> data) {
        // The config takes its keys from the map before the superclass applies the rest.
        nodeConfig.setPanelData(data);
        super.setPanelData(data);
    }

    public @NotNull Data getFacetType() {
        return (Data) UIText.DE("Skript");
    }

    public RByteTunnel readScriptFile() {
        return nodeConfig.readScriptFile();
    }

    @Override
    protected void doKill(Set<OptionalStructureChangeHint> hints) {
        // The superclass teardown runs first, then the config's own cleanup.
        super.doKill(hints);
        nodeConfig.doKill();
    }

    protected HierarchyElement newInstance(CopyContext context) {
        // Creates a bare node with a fresh config; configureNode later copies this node's config
        // content into it.
        return new ScriptHierarchyElement();
    }

    protected void fillXMLElement2(LNElement element) {
        nodeConfig.fillLNXMLElement(element);
    }

    protected AddableChildrenConfig getAddableChildrenConfig() {
        // No child types can be added under a script node.
        return AddableChildrenConfig.empty();
    }

    protected void configureNode(@NotNull CopyContext context, @NotNull Node node) {
        // The target node must be a ScriptHierarchyElement, or the cast throws ClassCastException;
        // this node's config is copied into the target's config.
        ScriptHierarchyElement resourceNode = (ScriptHierarchyElement) node;
        resourceNode.nodeConfig.updateBy(nodeConfig);
    }

    /**
     * The client section classes are given by name as strings and handed over through
     * getDPSectionJavaClassNames.
     */
    private static String[] dpSectionClassNames = {
            "com.calnolio.summa.client.sections.script.dpsections.ScriptHierarchyElementNodeDPSection"
    };

    protected DPSectionJavaClassNameInfo getDPSectionJavaClassNames() {
        return DPSectionJavaClassNameInfo.create(dpSectionClassNames);
    }

    // Indizes unter 10 gehören zur Oberklasse, ab 10 zu den Feldern dieser Klasse.
    @Override
    public Object _ln_getFieldValue(int i) {
        // For example, i=10 returns nodeConfig, while i=11 or above throws IllegalStateException.
        if (i < 10) {
            return super._ln_getFieldValue(i);
        }
        switch (i - 10) {
            case 0:
                return nodeConfig;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    @Override
    public void _ln_setFieldValue(int i, Object o) {
        if (i < 10) {
            super._ln_setFieldValue(i, o);
            return;
        }
        switch (i - 10) {
            case 0:
                nodeConfig = (ScriptNodeConfig) o;
                return;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    @Override
    public int _ln_getFieldCount() {
        // Ten inherited slots plus the nodeConfig slot.
        return 11;
    }

    @Override
    public String _ln_getFieldName(int i) {
        if (i < 10) {
            return super._ln_getFieldName(i);
        }
        switch (i - 10) {
            case 0:
                return "scriptNodeConfig";
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    @Override
    public boolean _ln_isSwappedField(int i) {
        if (i < 10) {
            return super._ln_isSwappedField(i);
        }
        switch (i - 10) {
            case 0:
                // The config slot is never swapped out.
                return false;
            default:
                break;
        }
        throw new IllegalStateException("wrong index: " + i);
    }

    private Object getLocalFieldValue(int i, Transaction transaction) {
        // Local index 0 becomes absolute slot 10, the slot that holds nodeConfig.
        return _ln_getChangeManager(transaction).getFieldValue(this, i + 10, transaction);
    }

    private void setLocalFieldValue(Object o, int i, Transaction transaction) {
        _ln_getChangeManager(transaction).setFieldValue(this, i + 10, o, transaction);
    }

    private Object readSwapFieldValue(int i, Transaction transaction) {
        return transaction.readSwapData(this, i + super._ln_getFieldCount());
    }

    private void writeSwapFieldValue(Object o, int i, Transaction transaction) {
        transaction.writeSwapData(this, i + super._ln_getFieldCount(), (Data) o);
    }

    /**
     * Delegates only to the superclass; no config is created in this constructor.
     */
    public ScriptHierarchyElement(LogConstructorElement element) {
        super(element);
    }

    public ScriptHierarchyElement(InstanceConstructorElement element) {
        super(element);
    }

}
