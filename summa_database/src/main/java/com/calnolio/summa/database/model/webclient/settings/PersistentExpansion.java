/*
 * Stores, for one workspace and web report, the set of expanded node ids. PersistentExpansionState
 * keeps a list of these objects. toXMLElement and the XML constructor mirror each other. Each
 * expansion becomes an "Expansion" element with workspaceOid and webReportOid attributes and one
 * "Node" child per id, held in its elementOid attribute.
 */
package com.calnolio.summa.database.model.webclient.settings;

import java.util.List;
import java.util.Set;

import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.collections.PersistentHashSet;
import ln.imdb.persistent.collections.PersistentSet;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

@Persistent
public final class PersistentExpansion extends DefaultPersistentObject {

    /**
     * PersistentExpansionState looks up children by this name, so it has to match the name
     * toXMLElement writes.
     */
    static String ELEMENT_NAME = "Expansion";

    private long workspaceOid;
    private long webReportOid;
    private PersistentSet<String> expandedNodes;

    public PersistentExpansion(long workspaceOid, long webReportOid, Set<String> expandedNodesOids) {
        this.workspaceOid = workspaceOid;
        this.webReportOid = webReportOid;
        // Copied into a persistent set, so the same node id given twice is kept once.
        this.expandedNodes = new PersistentHashSet<>(expandedNodesOids);
    }

    PersistentExpansion(@NotNull LNElement expansionElem) {
        workspaceOid = XMLUtil.getLong(expansionElem, "workspaceOid");
        webReportOid = XMLUtil.getLong(expansionElem, "webReportOid");
        expandedNodes = new PersistentHashSet<>();
        // Repeated Node ids in the XML collapse into one set entry.
        for (LNElement nodeElem : (List<LNElement>) (List) expansionElem.getChildren("Node")) {
            expandedNodes.add(XMLUtil.getString(nodeElem, "elementOid"));
        }
    }

    public long getWorkspaceOid() {
        return workspaceOid;
    }

    public long getWebReportOid() {
        return webReportOid;
    }

    public PersistentSet<String> getExpandedNodes() {
        return expandedNodes;
    }

    @NotNull
    LNElement toXMLElement() {
        LNElement expansionElem = new LNElement(ELEMENT_NAME);
        expansionElem.setAttribute("workspaceOid", XMLUtil.toString(workspaceOid));
        expansionElem.setAttribute("webReportOid", XMLUtil.toString(webReportOid));
        // Nodes are written in the hash set's iteration order, so their order in the XML is not
        // fixed.
        for (String elementOid : expandedNodes) {
            LNElement nodeElem = new LNElement("Node");
            nodeElem.setAttribute("elementOid", XMLUtil.toString(elementOid));
            expansionElem.addChild(nodeElem);
        }
        return expansionElem;
    }

}
