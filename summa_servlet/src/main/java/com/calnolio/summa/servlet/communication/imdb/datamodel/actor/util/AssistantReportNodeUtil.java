/*
 * Stores report containers as AssistantReportNode children in the tree of an identifiable node and
 * registers each new node with the master-slave facade under that identifiable. The target folder
 * is a "Berichte" folder under the tree root. When the identifiable has a consolidated financial
 * statement node among its ancestors, the target is a "Berichte für <name>" subfolder of that
 * folder instead. Folders are matched by their translated name and created when missing.
 * createConsolidationReportContainerList converts API report containers into the
 * ConsolidationReportContainer list that createAssistantReportNodes accepts.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.util;

import com.calnolio.base.collection.list.IList;
import com.calnolio.fi_api.values.posting.ReportContainer;
import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.sarah.database.model.ModelRoot;
import com.calnolio.sarah.database.model.master_slave.MasterCapable;
import com.calnolio.sarah.database.model.master_slave.api.MasterSlaveFacade;
import com.calnolio.sarah.database.model.tree.Node;
import com.calnolio.sarah.database.model.tree.Tree;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.container.ConsolidationReportContainer;
import com.calnolio.summa.database.apps.AssistantReportNode;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.businesslogic.ConsolidatedFinancialStatementNode;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.businesslogic.MultidimensionalTaskableFolderNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Name;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AssistantReportNodeUtil {

    /**
     * Returns the object ids of the new nodes in an unordered set. The identifiable must be a Node
     * and MasterCapable, or a cast throws ClassCastException. An unknown id becomes a
     * ServerAccessException.
     */
    public static Set<Long> createAssistantReportNodes(Long identifiableId, List<ConsolidationReportContainer> containers)
            throws ServerAccessException {

        Identifiable identifiable;
        try {
            identifiable = IdentifiableManager.current().getIdentifiable(identifiableId);
        } catch (IdentifiableNotFoundException e) {
            throw new ServerAccessException(e);
        }

        // The folder is resolved before the loop, so missing folders are created even when
        // containers is empty and the method returns an empty set.
        Node reportsFolder = getReportsFolder((Node) identifiable);

        MasterSlaveFacade masterSlaveFacade = ModelRoot.current().getMasterSlaveFacade();
        Set<Long> ids = new HashSet<>();
        for (ConsolidationReportContainer container : containers) {
            AssistantReportNode reportNode = new AssistantReportNode(container);
            // Each container becomes its own node, so passing the same container twice adds two
            // nodes.
            reportsFolder.addChild(reportNode);
            masterSlaveFacade.register((MasterCapable) identifiable, reportNode);
            ids.add(reportNode.getObjectID());
        }

        return ids;
    }

    /**
     * Converts one-to-one in iteration order, and every entry is tagged with the same
     * identifiableId.
     */
    public static List<ConsolidationReportContainer> createConsolidationReportContainerList(long identifiableId,
            IList<ReportContainer> reportContainers) {
        List<ConsolidationReportContainer> containerList = new ArrayList<>();
        for (final ReportContainer reportContainer : reportContainers) {
            containerList.add(toConsolidationReportContainer(identifiableId, reportContainer));
        }
        return containerList;
    }

    @NotNull
    private static ConsolidationReportContainer toConsolidationReportContainer(long identifiableId,
            ReportContainer reportContainer) {
        String reportName = reportContainer.getReportName().value;
        // The report bytes are taken out as a plain array for the shared container.
        byte[] reportData = reportContainer.getReportData().toArray();
        return new ConsolidationReportContainer(reportName, identifiableId, reportData);
    }

    @NotNull
    private static Node getReportsFolder(@NotNull Node node) {
        Tree dataTree = node.getTree();

        // The assert only runs with assertions enabled. Without them, a node outside a tree fails
        // with a NullPointerException at getRoot.
        assert dataTree != null : "Assistant does not belong to a tree";

        Node folderNode = findOrCreateFolder(
                dataTree.getRoot(),
                UIText.DE("Berichte").translate(UILocaleManager.getInstance().getDataFormatContext()).stringValue()
        );

        // When no such ancestor exists, the reports go straight into the root-level folder.
        ConsolidatedFinancialStatementNode consolidatedStatementAncestor = findConsolidatedStatementAncestor(node);

        if (consolidatedStatementAncestor == null) {
            return folderNode;
        }
        return findOrCreateFolder(
                folderNode,
                UIText.textDE("Berichte für %1")
                        .param("%1", (Data) consolidatedStatementAncestor.getName())
                        .build()
                        .translate(UILocaleManager.getInstance().getDataFormatContext())
                        .stringValue()
        );
    }

    @NotNull
    private static Node findOrCreateFolder(@NotNull Node node, @NotNull String folderName) {
        // Only MultidimensionalTaskableFolderNode children count, and the first one with an equal
        // name is reused.
        Node folderNode = node.getChildren()
                .stream()
                .filter(MultidimensionalTaskableFolderNode.class::isInstance)
                .filter(it -> it.getName().stringValue().equals(folderName))
                .findFirst().orElse(null);

        if (folderNode == null) {
            // A missing folder is created and attached to the given node, so later calls with the
            // same name find it.
            folderNode = new MultidimensionalTaskableFolderNode((NameData<?>) Name.valueOf(folderName));
            node.addChild(folderNode);
        }
        return folderNode;
    }

    @Nullable
    private static ConsolidatedFinancialStatementNode findConsolidatedStatementAncestor(@NotNull Node node) {
        // The search starts at the parent, so the node itself is never returned even when it is a
        // ConsolidatedFinancialStatementNode. The nearest matching ancestor wins.
        Node parent = node.getParent();
        while (parent != null) {
            if (parent instanceof ConsolidatedFinancialStatementNode) {
                return (ConsolidatedFinancialStatementNode) parent;
            }
            parent = parent.getParent();
        }
        return null;
    }
}
