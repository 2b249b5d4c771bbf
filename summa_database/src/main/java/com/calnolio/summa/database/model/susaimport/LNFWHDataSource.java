/*
 * Builds a data source that keeps a persistent, ordered list of ETL process nodes next to the
 * state handled by its superclass. The list is filled in three ways: from panel data, by copying
 * another source, or by restoring from XML. Restoring uses the node references written by
 * getLNXMLElement when there are any, and otherwise reads process references from the parser
 * configuration's "xml" property. The same list feeds the panel view list, the killing veto set,
 * the used-objects set and the XML output.
 */
package com.calnolio.summa.database.model.susaimport;

import com.calnolio.identifiable.database.model.folder.Folder;
import com.calnolio.identifiable.database.model.folder.FolderElement;
import com.calnolio.identifiable.database.model.util.usage.ElementUser;
import com.calnolio.identifiable.database.model.util.usage.UsageOwner;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.etl.fsa.ETLProcessNode;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.veto.KillingVetoableSet;
import ln.imdb.veto.KillingVetoer;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

public class LNFWHDataSource extends SplittableDataSource implements KillingVetoer, ElementUser, DefaultObjectGraphMember {

    /**
     * Each constructor creates its own list, so a copy and its source never share one.
     */
    private PersistentList<ETLProcessNode> etlProcessNodes;


    public LNFWHDataSource() {
        super();
        this.etlProcessNodes = new PersistentArrayList<ETLProcessNode>();
    }

    public LNFWHDataSource(LNElement element) {
        super(element);
        this.etlProcessNodes = new PersistentArrayList<ETLProcessNode>();
        // Runs after the list exists, because restoring adds to it.
        restoreFromXML(element);
    }

    private LNFWHDataSource(LNFWHDataSource oldDataSource) {
        super(oldDataSource);
        this.etlProcessNodes = new PersistentArrayList<ETLProcessNode>();
        // The copy gets the same node references in a separate list, so later edits to one list
        // leave the other unchanged.
        this.etlProcessNodes.addAll(oldDataSource.etlProcessNodes);
    }

    @NotNull
    @Override
    @SuppressWarnings({"unchecked"})
    public Map<String, Object> getPanelData() {
        Map<String, Object> map = super.getPanelData();
        // Node views are rebuilt on every call, so they match the current list.
        map.put("etlProcessNodes", createETLProcessNodeViewList());
        return map;
    }

    public List<IdentifiableView> createETLProcessNodeViewList() {
        List<IdentifiableView> result = new ArrayList<IdentifiableView>(this.etlProcessNodes.size());
        for (ETLProcessNode etlProcessNode : etlProcessNodes) {
            result.add(etlProcessNode.createIdentifiableView());
        }
        return result;
    }

    public List<ETLProcessNode> getETLProcessNodes() {
        // Read-only view; callers change the nodes only through setPanelData.
        return Collections.unmodifiableList(etlProcessNodes);
    }

    @Override
    @SuppressWarnings({"unchecked"})
    public void setPanelData(Map<String, Object> map) {
        super.setPanelData(map);
        // The map must hold a list of nodes under this key; the old contents are replaced, not
        // merged.
        List<ETLProcessNode> nodes = (List<ETLProcessNode>) map.get("etlProcessNodes");
        this.etlProcessNodes.clear();
        this.etlProcessNodes.addAll(nodes);
        // Listeners are told the vetoer changed, since fillKillingVetos depends on this list.
        fireVetoerModified();
    }

    public void fillKillingVetos(KillingVetoableSet vetoableSet) {
        // Each referenced node goes into the veto set.
        vetoableSet.addAll(this.etlProcessNodes);
    }

    @Override
    public FolderElement createCopy() {
        return new LNFWHDataSource(this);
    }

    @NotNull
    @Override
    public Symbol getSymbol() {
        return Symbol.SUSAPARSER_16;
    }

    @NotNull
    @Override
    public UIName getType() {
        return UIName.DE("Datenquelle f\u00fcr den Examplo Datenserver");
    }

    @Override
    public List<NameData> getPathToParent() {
        List<NameData> result = new ArrayList<NameData>();
        Folder tmpFolder = getParent();
        // Walks upward until a folder has no parent, nearest folder first; for this source inside
        // B inside A the result is [B, A].
        while (tmpFolder != null) {
            result.add(tmpFolder.getNameData());
            tmpFolder = tmpFolder.getParent();
        }
        return result;
    }

    @Override
    public Set<UsageOwner> getUsedObjects() {
        // A HashSet folds duplicate nodes into one entry and drops the list order.
        return new HashSet<UsageOwner>(this.etlProcessNodes);
    }

    @Override
    public LNElement getLNXMLElement(String name) {
        LNElement root = super.getLNXMLElement(name);
        for (ETLProcessNode node : this.etlProcessNodes) {
            LNElement nodeElement = new LNElement("ETLProcessNode");
            // Only the object ID is written; restoreFromXML turns it back into the node.
            nodeElement.setAttribute("etlProcessNodeOID", XMLUtil.toString(node.getObjectID()));
            root.addChild(nodeElement);
        }
        return root;
    }



    /**
     * Load the data for this data source from an {@link LNElement} as created by
     * {@link #getLNXMLElement(String)}.
     *
     * @param element an {@link LNElement}
     */
    private void restoreFromXML(LNElement element) {
        List<LNElement> nodeElements = element.getChildren("ETLProcessNode");
        // An element without stored node children falls back to the parser configuration.
        if (nodeElements.isEmpty()) {
            // The configuration XML is taken from the parser context and decoded as UTF-8 below.
            String xml = getParserContext().getProperty("xml");
            //no stored nodes -> read them from the parser configuration
            try {
                LNElement xmlRoot = XMLUtil.createXMLDocumentGetRoot(new ByteArrayInputStream(xml.getBytes(
                        StandardCharsets.UTF_8)), true);
                // Three root names are tried in order, and the first one found wins.
                LNElement configRoot = xmlRoot.getChild("LNScriptParserConfig");
                if (configRoot == null) {
                    configRoot = xmlRoot.getChild("CalnoLioStagingAreaJDBCParserConfig");
                }
                if (configRoot == null) {
                    configRoot = xmlRoot.getChild("LNFWHJDBCParserConfig");
                }
                // If none of the three roots is present, the node list stays empty.
                if (configRoot != null) {
                    for (LNElement processElement : configRoot.getChildren("ETLProcess")) {
                        try {
                            // Processes that cannot be resolved are skipped without error here,
                            // unlike the stored references below.
                            this.etlProcessNodes.add(
                                    (ETLProcessNode) XMLRestoreContext.getIdentifiable(processElement, "oid"));
                        } catch (IdentifiableNotFoundException e) {
                            //process is not found, skip it
                        }
                    }
                }
            } catch (IOException e) {
                // IO failures are rethrown unchecked, which aborts construction of the data
                // source.
                throw new IllegalStateException(e);
            }
        } else {
            for (LNElement nodeElement : nodeElements) {
                // Stored references must resolve; a missing node throws a runtime exception
                // instead of being skipped.
                ETLProcessNode node = (ETLProcessNode) XMLRestoreContext.getIdentifiableThrowRuntimeException(
                        nodeElement, "etlProcessNodeOID");
                this.etlProcessNodes.add(node);
            }
        }
    }
}
