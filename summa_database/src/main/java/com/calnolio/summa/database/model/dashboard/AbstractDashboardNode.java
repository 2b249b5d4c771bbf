/*
 * Abstract base for dashboard nodes: text document nodes that each own one DashboardNodeConfig.
 * That config does most of the work. It supplies the script configuration and parameters, extra
 * panel data, a checksum used as the version string, and download keys, and it is copied with the
 * node and saved as a child XML element. The node adds itself to the persistence field table as
 * index 12, after the 12 fields of its superclass. Subclasses only provide getNodeID, which
 * selects the meta info for the symbol and the type name.
 */
package com.calnolio.summa.database.model.dashboard;

import com.calnolio.sarah.database.model.nodetype.NodeMetaInfo;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.TextDocumentNode;
import com.calnolio.sarah.database.model.util.CopyContext;
import com.calnolio.sarah.server.model.CachableResource;
import com.calnolio.summa.database.model.script.AbstractScriptNodeConfig;
import com.calnolio.summa.database.model.script.ScriptOwner;
import com.calnolio.summa.shared.etl.fsa.DOMParameter;
import com.calnolio.summa.shared.etl.fsa.ETLProcessContainer;

import java.util.List;
import java.util.Map;

import jvm.ui_svg.resources.ResourceSwingIcon16;

import ln.base_data.Data;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.modeling.node.NodeID;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public abstract class AbstractDashboardNode
        extends TextDocumentNode
        implements CachableResource, ScriptOwner, DefaultObjectGraphMember {
    /**
     * This value is written as the "xmlVersion" attribute on save. It is also passed to
     * legacyUpdateIcon when a node is loaded from XML.
     */
    private static String xmlVersion = "1.1";
    /**
     * Assigned in one of three ways: created new for a fresh node, parsed from XML, or set through
     * _ln_setFieldValue at index 12.
     */
    private DashboardNodeConfig config;
    private static int zeroValue;
    private static int oneValue = 1;

    /**
     * getNodeID is abstract and is called here, so subclass implementations must not depend on
     * their own instance fields, which are not yet initialised.
     */
    AbstractDashboardNode() {
        this.config = new DashboardNodeConfig(getObjectID());
        setSymbol(NodeMetaInfo.getNodeMetaInfo(getNodeID()).getSymbol());
    }

    @SuppressWarnings("UnusedParameters")
    AbstractDashboardNode(LNElement element, ResourceSwingIcon16 icon) {
        super(legacyUpdateIcon(element, "xmlVersion", xmlVersion, icon));
        // Reads the "DashboardNodeConfig" child that fillXMLElement2 writes, keeping the config
        // bound to this node's object ID.
        this.config = new DashboardNodeConfig(element.getChild("DashboardNodeConfig"), getObjectID());
    }

    public abstract NodeID getNodeID();

    public AbstractScriptNodeConfig getScriptNodeConfig() {
        return this.config;
    }

    @NotNull
    public Map<String, Object> getPanelData() {
        // The map from the superclass is raw, so entries of any type can be added. The config's
        // own entries are added last, after oid, key_type and a null usage.
        Map panelData = super.getPanelData();
        panelData.put("oid", getObjectID());
        panelData.put("key_type", NodeMetaInfo.getNodeMetaInfo(getNodeID()).getTypeName());
        panelData.put("usage", null);
        this.config.fillPanelData(panelData);
        return panelData;
    }

    public void saveValuesToPreferencesStore(List<DOMParameter> parameters) {
        this.config.updateBy(parameters);
        // The config is changed first and the model edit event is scheduled afterwards.
        scheduleModelEditEvent();
    }

    /**
     * Returns the config's checksum as this resource's version string.
     */
    public String getVersionString() {
        return this.config.getCheckSum();
    }

    public String downloadResource() {
        return this.config.createDownloadKey();
    }

    public void updateBy(ETLProcessContainer container, boolean flag) {
        // As with saveValuesToPreferencesStore, the config changes first and then an edit event is
        // scheduled.
        this.config.updateBy(container, false);
        scheduleModelEditEvent();
    }

    public List<DOMParameter> getParameterList() {
        return this.config.getParameterList();
    }

    protected void configureNode(@NotNull CopyContext context, @NotNull Node node) {
        super.configureNode(context, node);

        // The copy target must be an AbstractDashboardNode. Its own config is updated from this
        // one rather than sharing this config object.
        AbstractDashboardNode copy = (AbstractDashboardNode) node;
        copy.config.updateBy(this.config);
    }

    protected void fillXMLElement2(LNElement element) {
        super.fillXMLElement2(element);

        element.setAttribute("xmlVersion", XMLUtil.toString(xmlVersion));
        // The child element name must stay "DashboardNodeConfig", because the XML constructor
        // looks it up by that name.
        LNElement configElement = new LNElement("DashboardNodeConfig");

        this.config.fillLNXMLElement(configElement);
        element.addChild(configElement);
    }

    public Object _ln_getFieldValue(int index) {
        // The superclass owns indices 0 to 11, and this class maps index 12 to config. For
        // example, index 5 goes to super, index 12 gives 12 - 12 = 0 and so config, and index 13
        // throws.
        int i = 12;
        if (index < i) {
            return super._ln_getFieldValue(index);
        }
        switch (index - i) {
            case 0:
                return this.config;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    public void _ln_setFieldValue(int index, Object value) {
        // Index 12 accepts only a DashboardNodeConfig. Any other value fails in the cast.
        int i = 12;
        if (index < i) {
            super._ln_setFieldValue(index, value);
            return;
        }
        switch (index - i) {
            case 0:
                this.config = ((DashboardNodeConfig) value);
                return;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    public int _ln_getFieldCount() {
        // 12 inherited fields plus config gives 13, so valid indices run from 0 to 12.
        return 13;
    }

    public String _ln_getFieldName(int index) {
        int i = 12;
        if (index < i) {
            return super._ln_getFieldName(index);
        }
        switch (index - i) {
            case 0:
                return "dashboardNodeConfig";
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    public boolean _ln_isSwappedField(int index) {
        int i = 12;
        if (index < i) {
            return super._ln_isSwappedField(index);
        }
        switch (index - i) {
            case 0:
                return false;
        }
        throw new IllegalStateException("wrong index: " + index);
    }

    private Object readField(int index, Transaction transaction) {
        // The index is local to this class. Local 0 becomes absolute 12, which is the config
        // field.
        return _ln_getChangeManager(transaction).getFieldValue(this, index + 12, transaction);
    }

    private void writeField(Object value, int index, Transaction transaction) {
        _ln_getChangeManager(transaction).setFieldValue(this, index + 12, value, transaction);
    }

    private Object readSwappedField(int index, Transaction transaction) {
        // Unlike readField, this offset comes from the superclass field count at run time rather
        // than the constant 12.
        return transaction.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwappedField(Object value, int index, Transaction transaction) {
        transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);
    }

    /**
     * This class assigns no config in this constructor. Config holds a value only once index 12 is
     * written through _ln_setFieldValue.
     */
    public AbstractDashboardNode(LogConstructorElement element) {
        super(element);
    }

    public AbstractDashboardNode(InstanceConstructorElement element) {
        super(element);
    }
}
