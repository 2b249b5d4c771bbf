/*
 * Loads the audit trail panel data for the current explorer node into the model and sends the
 * edited values back to the server on commit. During the load, area and valuation-level nodes the
 * user may not read are taken out of their lists and kept in the hidden lists. On commit they are
 * appended again, so the server still receives them although the user never saw them. After each
 * load, the subsidiary area and folder lists are compared with a snapshot of the previous load and
 * set again when their names or tree shape differ. The section mode comes from the taskable
 * context first, then from the audit trail permissions of the current node.
 */
package com.calnolio.summa.client.sections.audittrail;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.doc.html.ParagraphBlock;
import com.calnolio.lisa.doc.html.TextContent;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.task.widgets.TaskableViewContext;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.container.businessevent.audittrail.AuditTrailCheckPointContainer;
import com.calnolio.summa.shared.container.businessevent.audittrail.AuditTrailType;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.AccountingAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.group.ConsolidationAreaTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.function.Supplier;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_util.Util;

import org.jetbrains.annotations.NotNull;

public class AuditTrailDPSectionModel extends DefaultDPSectionModel {
    /**
     * Kept alongside the superclass copy so getDPSectionMode can ask it for write access; while it
     * is null, only the permission manager decides the mode.
     */
    private TaskableViewContext taskableContext;
    /**
     * Holds the subsidiary area and folder lists of the previous load under their panel data keys;
     * it stays empty until the first load ends, which is how the check methods recognise that
     * first load.
     */
    private Map<String, Object> snapshot     = new HashMap<>();

    /**
     * Nodes removed by filterByPermission during the last load, one list per panel data key;
     * restoreHiddenNodes appends them back on commit.
     */
    private final List<AccountingAreaTreeDataNode> hiddenAccountingAreas           = new ArrayList<>();
    private final List<ConsolidationAreaTreeDataNode> hiddenConsolidationAreas     = new ArrayList<>();
    private final List<AccountingAreaTreeDataNode> hiddenSubsidiaryAccountingAreas = new ArrayList<>();
    private final List<ConsolidationAreaTreeDataNode> hiddenSubsidiaryConsolidationAreas     =
            new ArrayList<>();
    private final List<ValuationLevelTreeDataNode> hiddenValuationLevels           = new ArrayList<>();

    @Override
    public DPSectionMode getDPSectionMode() {
        // Write access granted through the taskable context wins over the node's own audit trail
        // permissions.
        if (taskableContext != null && taskableContext.hasWriteAccessForTaskable(this.getContext())) {
            return DPSectionMode.WRITE_ACCESS;
        }

        IdentifiableView currentExplorerNode = getCurrentExplorerNode();
        // The function maps the current node to a supplier, so the audit trail type is only
        // produced when the permission manager calls get on it.
        Supplier<AuditTrailType> auditTrailTypeSupplier =
                AuditTrailType.AUDIT_TRAIL_TYPE_BY_IDENTIFIABLE.apply(currentExplorerNode);

        return resolveSectionMode(auditTrailTypeSupplier);
    }

    @Override
    protected boolean doCommitChanges() {
        Map panelData = new HashMap();
        // Every key held by the model is copied into a fresh map, so the server gets all values,
        // not just the changed ones.
        Iterator result = getMap().entrySet().iterator();

        String key;
        while(result.hasNext()) {
            Map.Entry<String, Object> entry = (Map.Entry) result.next();
            key = entry.getKey();
            // Hidden nodes are appended to the end of the visible list, so the order changes: [A,
            // B, C] with B hidden loads as [A, C] and is sent as [A, C, B]. The append goes into
            // a copy, so the list held by the model stays as it is.
            Object value = restoreHiddenNodes(key, entry.getValue());

            // The model keeps "locked" as an ActiveAuditTrailType for the UI, while the server
            // sent a Boolean at load time, so it is converted back here, the reverse of the step
            // in loadData.
            if (Util.equals(key, "locked")) {
                value = AuditTrailDPSection.ActiveAuditTrailType.fromActiveAuditTrailTypeToBoolean((AuditTrailDPSection.ActiveAuditTrailType)value);
            }

            panelData.put(key, value);
        }

        // Each checkpoint is rebuilt from its name, comment, creation info and ID, so only these
        // four fields go to the server, in a new list; the put below replaces the value the loop
        // above copied for the same key.
        List<AuditTrailCheckPointContainer> checkpoints = (List) get("checkPoints");
        List<AuditTrailCheckPointContainer> newCheckpoints = new ArrayList<>();

        AuditTrailCheckPointContainer newCheckPoint;
        for (AuditTrailCheckPointContainer checkpoint : checkpoints) {
            newCheckPoint = new AuditTrailCheckPointContainer(checkpoint.getCheckPointName(),
                    checkpoint.getComment(), checkpoint.getCreationInfo(), checkpoint.getCheckPointID());
            newCheckpoints.add(newCheckPoint);
        }

        panelData.put("checkPoints", newCheckpoints);

        // The update targets the object ID of the node stored by loadData; on a
        // ServerAccessException the error is shown and false tells the caller the commit did not
        // happen.
        try {
            ((PanelDataServlet)ServletAccess.get(PanelDataServlet.class, this.getLock(), true)).updateByPanelData(this.node.getObjectID(), panelData);
            return true;
        } catch (ServerAccessException e) {
            ServerAccessUIUtil.showErrorMessage(this.context, e);
            return false;
        }
    }

    @Override
    public void loadData() throws LoadDataException {
        // Cleared first so nodes hidden by an earlier load are not appended a second time on the
        // next commit.
        hiddenAccountingAreas.clear();
        hiddenConsolidationAreas.clear();
        hiddenValuationLevels.clear();
        hiddenSubsidiaryAccountingAreas.clear();
        hiddenSubsidiaryConsolidationAreas.clear();

        // Remembered here because doCommitChanges sends the update for this node's object ID.
        this.node = this.getCurrentExplorerNode();

        Map<String, Object> panelData = this.getSarahAccessBridge().getPanelData(this.context, this.node);
        Iterator iterator = panelData.entrySet().iterator();

        while(iterator.hasNext()) {
            Map.Entry<String, Object> et = (Map.Entry) iterator.next();
            String key = et.getKey();
            // Filtering happens before set, so the model only holds readable nodes; the lists are
            // changed in place, so panelData itself holds the filtered lists afterwards.
            Object value = filterByPermission(key, et.getValue());

            if (Util.equals(key, "locked")) {
                value = AuditTrailDPSection.ActiveAuditTrailType.fromBooleanToActiveAuditTrailType((Boolean)value);
            }

            this.set(key, value);
        }

        // Reset after all the set calls, so the freshly loaded values do not leave the model
        // marked as changed.
        this.propHasChanged().set(false);

        // Runs after the values are set; it compares with the previous load and may set the
        // subsidiary area and folder keys again.
        processPanelData(panelData);
    }

    @Override
    public void setTaskableContext(TaskableViewContext taskableContext) {
        super.setTaskableContext(taskableContext);
        this.taskableContext = taskableContext;
    }

    public MediaDocument getAccessDeniedMediaDocument() {
        // Builds a document with a single paragraph in style "p_h_center" holding the
        // access-denied text.
        MediaDocument mediaDocument = new MediaDocument();
        ParagraphBlock paragraphBlock = new ParagraphBlock("p_h_center");
        paragraphBlock.addContent(new TextContent((Data) UIText.DE("Kein Zugriff!")));
        mediaDocument.addBlock(paragraphBlock);

        return mediaDocument;
    }

    private void processPanelData(Map<String, Object> panelData) {
        // Both checks must run before storeSnapshot, otherwise they would compare the new lists
        // with themselves and never find a change.
        checkSubsidiaryAreas(panelData);
        checkFolders(panelData);
        storeSnapshot(panelData);
    }

    private void storeSnapshot(Map<String, Object> panelData) {
        // All four keys are stored even when their value is null, so after the first load the
        // snapshot is never empty again.
        snapshot.put("subsidiaryAccountingAreas"  , panelData.get("subsidiaryAccountingAreas"));
        snapshot.put("subsidiaryConsolidationAreas", panelData.get("subsidiaryConsolidationAreas"));
        snapshot.put("accountingAreaFolders"      , panelData.get("accountingAreaFolders"));
        snapshot.put("consolidationAreaFolders"      , panelData.get("consolidationAreaFolders"));
    }

    private void checkSubsidiaryAreas(@NotNull Map<String, Object> panelData) {
        // first call
        if (snapshot.size() == 0) {
            return;
        }

        // Reached from the second load on, once storeSnapshot has filled the snapshot.
        checkAreaList(panelData, "subsidiaryAccountingAreas");
        checkAreaList(panelData, "subsidiaryConsolidationAreas");
    }

    private void checkAreaList(@NotNull Map<String, Object> panelData, @NotNull String key) {
        // Both lists are permission-filtered, since the snapshot stores the same list objects that
        // filterByPermission changed in place.
        ArrayList<TreeDataNode> newList = (ArrayList<TreeDataNode>)panelData.get(key);
        ArrayList<TreeDataNode> oldList = (ArrayList<TreeDataNode>) snapshot.get(key);

        // nothing to compare unless both lists exist
        if (newList == null || oldList == null) {
            return;
        }

        // if size changed,refresh
        if (newList.size() != oldList.size()) {
            // Example: an old list [A, B] against a new list [A, B, C] differs in size and is set
            // again without comparing names.
            refreshList(key, newList);
            return;
        }

        // if at least one name of node is changed, refresh
        for (int i = 0; i < newList.size(); i++) {
            // Only names are compared, index by index, so a node replaced by another of the same
            // name at the same index is not seen as a change.
            TreeDataNode node = newList.get(i);
            TreeDataNode oldNode = oldList.get(i);

            if (!node.getName().equals(oldNode.getName())) {
                refreshList(key, newList);
                break;
            }
        }
    }

    private void checkFolders(@NotNull Map<String, Object> panelData) {
        // first call
        if (snapshot.size() == 0) {
            return;
        }

        checkFolderList(panelData, "accountingAreaFolders");
        checkFolderList(panelData, "consolidationAreaFolders");
    }

    private void checkFolderList(@NotNull Map<String, Object> panelData, @NotNull String key) {
        // Works like checkAreaList, but a node also counts as changed when sameTreeStructure finds
        // a different child layout.
        List<TreeDataNode> newList = (List<TreeDataNode>)panelData.get(key);
        List<TreeDataNode> oldList = (List<TreeDataNode>) snapshot.get(key);

        // nothing to compare unless both lists exist
        if (newList == null || oldList == null) {
            return;
        }

        // if size changed, refresh
        if (newList.size() != oldList.size()) {
            refreshList(key, newList);
            return;
        }

        // if at least one name of node is changed or structure tree is changed, refresh
        for (int i = 0; i < newList.size(); i++) {
            TreeDataNode node = newList.get(i);
            TreeDataNode oldNode = oldList.get(i);

            // Example: [F1, F2] against [F1, F2] where F2 gained a child compares equal by name,
            // so only the structure test triggers the refresh.
            if (!sameTreeStructure(node, oldNode) || !Util.equals(node.getName(), oldNode.getName())) {
                refreshList(key, newList);
                break;
            }

        }
    }

    /**
     * Sets an empty list before the new one, so the key takes a different value in between, even
     * when newList equals the list the model already holds.
     */
    private void refreshList(String key, List<? extends TreeDataNode> newList) {
        set(key, Collections.EMPTY_LIST);
        set(key, newList);
    }

    /**
     * Compares only child counts, level by level, and ignores names; when either node is a leaf
     * the pair counts as the same, so a leaf against a node with children gives true. Example:
     * node1 with children [a with 2 children, b] and node2 with children [c with 3 children, d]
     * match at 2 and 2, then a against c gives 2 against 3 and the result is false.
     */
    private boolean sameTreeStructure(@NotNull TreeDataNode node1, @NotNull TreeDataNode node2) {
        // if both two nodes are not leaf, check their children
        if (node1.getChildCount() > 0 && node2.getChildCount() > 0) {

            //  count is different means edition appears.
            if (node1.getChildCount() != node2.getChildCount()) {
                return false;
            } else {
                List<TreeDataNode> nodeChildren = node2.getChildren();
                List<TreeDataNode> oldNodeChildren = node1.getChildren();

                for (int i = 0; i < oldNodeChildren.size(); ++i) {
                    if(!sameTreeStructure(oldNodeChildren.get(i), nodeChildren.get(i))){
                        return false;
                    }
                }
            }
        }

        return true;
    }

    private DPSectionMode resolveSectionMode(Supplier<AuditTrailType> auditTrailTypeSupplier) {
        // Write outranks read, and read outranks no access.
        AuditTrailPermissionManager apm = new AuditTrailPermissionManager(auditTrailTypeSupplier);

        if (apm.hasWriteAccess()) {
            return DPSectionMode.WRITE_ACCESS;
        } else if (apm.hasReadAccess()) {
            return DPSectionMode.READ_ACCESS;
        } else {
            return DPSectionMode.NO_ACCESS;
        }
    }

    // removes the nodes the user may not read from the panel data and remembers them,
    // so that they can be written back on commit
    @NotNull
    private Object filterByPermission(@NotNull String key
            , @NotNull Object value) {
        // Each branch removes the unreadable nodes from the given list through its iterator, so
        // the caller's list is changed and the same list is returned; for example [A, B, C] with B
        // not readable returns [A, C] and adds B to the matching hidden list.
        if (key.equals("accountingAreas")) {
            List<AccountingAreaTreeDataNode> nodes = (List<AccountingAreaTreeDataNode>)value;
            Iterator<AccountingAreaTreeDataNode> iter = nodes.iterator();

            while (iter.hasNext()) {
		        AccountingAreaTreeDataNode node = iter.next();
                // Area nodes are checked with a permission built from the node's object ID by the
                // matching area data model, with false passed for all four area keys.
                boolean hasPermission = com.calnolio.permission.SecurityManager.current().hasPermission(
			            DimensionAccess.getInstance().getAccountingAreaDataModel().createPermission(node.getObjectID(), false));
                if (!hasPermission) {
                    hiddenAccountingAreas.add(node);
                    iter.remove();
                }
            }

            return nodes;
        } else if (key.equals("subsidiaryAccountingAreas")) {
            List<AccountingAreaTreeDataNode> nodes = (List<AccountingAreaTreeDataNode>)value;
            Iterator<AccountingAreaTreeDataNode> iter = nodes.iterator();

            while (iter.hasNext()) {
                AccountingAreaTreeDataNode node = iter.next();
                boolean hasPermission = com.calnolio.permission.SecurityManager.current().hasPermission(
		                DimensionAccess.getInstance().getAccountingAreaDataModel().createPermission(node.getObjectID(), false));
                if (!hasPermission) {
                    hiddenSubsidiaryAccountingAreas.add(node);
                    iter.remove();
                }
            }

            return nodes;
        } else if (key.equals("consolidationAreas")) {
            List<ConsolidationAreaTreeDataNode> nodes = (List<ConsolidationAreaTreeDataNode>)value;
            Iterator<ConsolidationAreaTreeDataNode> iter = nodes.iterator();

            while (iter.hasNext()) {
		        ConsolidationAreaTreeDataNode node = iter.next();
                boolean hasPermission = com.calnolio.permission.SecurityManager.current().hasPermission(
			            DimensionAccess.getInstance().getConsolidationAreaDataModel().createPermission(node.getObjectID(), false));
                if (!hasPermission) {
                    hiddenConsolidationAreas.add(node);
                    iter.remove();
                }
            }

            return nodes;
        } else if (key.equals("subsidiaryConsolidationAreas")) {
            List<ConsolidationAreaTreeDataNode> nodes = (List<ConsolidationAreaTreeDataNode>)value;
            Iterator<ConsolidationAreaTreeDataNode> iter = nodes.iterator();

            while (iter.hasNext()) {
                ConsolidationAreaTreeDataNode node = iter.next();
                boolean hasPermission = com.calnolio.permission.SecurityManager.current().hasPermission(
			            DimensionAccess.getInstance().getConsolidationAreaDataModel().createPermission(node.getObjectID(), false));
                if (!hasPermission) {
                    hiddenSubsidiaryConsolidationAreas.add(node);
                    iter.remove();
                }
            }

            return nodes;
        } else if (key.equals("valuationLevels")) {
            List<ValuationLevelTreeDataNode> nodes = (List<ValuationLevelTreeDataNode>) value;
            Iterator<ValuationLevelTreeDataNode> iter = nodes.iterator();

            while (iter.hasNext()) {
                ValuationLevelTreeDataNode node = iter.next();
                // Valuation levels use a SummaPermissions check on the node itself instead of a
                // data-model permission.
                boolean hasPermission = SummaPermissions.isValuationLevelAccessPermissionGranted(node, false);
                if (!hasPermission) {
                    hiddenValuationLevels.add(node);
                    iter.remove();
                }
            }

            return nodes;
        }

        // Any other key, "locked" included, passes through unchanged.
        return value;
    }

    @NotNull
    private Object restoreHiddenNodes (@NotNull String key
                                       , @NotNull Object value) {
        if (key.equals("accountingAreas")) {
            // Each branch pairs with the filterByPermission branch of the same key; if
            // filterByPermission hides nodes for a key that has no branch here, those nodes are
            // not sent on commit.
            List<AccountingAreaTreeDataNode> nodes = new ArrayList<>((List<AccountingAreaTreeDataNode>)value);
            nodes.addAll(hiddenAccountingAreas);

            return nodes;
        } else if (key.equals("subsidiaryAccountingAreas")) {
            List<AccountingAreaTreeDataNode> nodes = new ArrayList<>((List<AccountingAreaTreeDataNode>)value);
            nodes.addAll(hiddenSubsidiaryAccountingAreas);

            return nodes;
        } else if (key.equals("consolidationAreas")) {
            List<ConsolidationAreaTreeDataNode> nodes = new ArrayList<>((List<ConsolidationAreaTreeDataNode>)value);
            nodes.addAll(hiddenConsolidationAreas);

            return nodes;
        } else if (key.equals("subsidiaryConsolidationAreas")) {
            List<ConsolidationAreaTreeDataNode> nodes = new ArrayList<>((List<ConsolidationAreaTreeDataNode>)value);
            nodes.addAll(hiddenSubsidiaryConsolidationAreas);

            return nodes;
        } else if (key.equals("valuationLevels")) {
            List<ValuationLevelTreeDataNode> nodes = new ArrayList<>((List<ValuationLevelTreeDataNode>) value);
            nodes.addAll(hiddenValuationLevels);

            return nodes;
        }

        // Other keys are returned exactly as given.
        return value;
    }
}
