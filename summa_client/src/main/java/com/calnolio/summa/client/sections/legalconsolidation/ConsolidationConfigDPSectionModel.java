package com.calnolio.summa.client.sections.legalconsolidation;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.container.wizard.ConsolidationUnitTypeContainer;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Objects;

/**
 * Implementation of service access between consolidation config detail panel
 * UI components and the panel data servlet.
 */
public final class ConsolidationConfigDPSectionModel extends DefaultDPSectionModel {
    // Keys of the data map used to bind the data of the data sources
    // with the widgets of the section.

    /** Key of the map field that stores the selected account node. */
    public static final String SELECTED_EXPLORER_ACCOUNT = "selectedAccount";

    /** Key of the map field that stores a map from account nodes onto their consolidation unit containers. */
    public static final String ACCOUNT_CONSOLIDATION_UNIT_MAP = "accountConsolidationUnitMap";

    /** Key of the map field that stores a list of all direct and indirect consolidation units. */
    public static final String DIRECT_AND_INDIRECT_CONSOLIDATION_UNIT_LIST = "directAndIndirectConsolidationUnitList";

    /** Key of the map field that stores a list of all direct consolidation units. */
    public static final String DIRECT_CONSOLIDATION_UNIT_LIST = "directConsolidationUnitList";

    private AccountTreeDataNode selectedAccountNode = null;
    private final Map<AccountTreeDataNode, ConsolidationUnitTypeContainer> consolidationUnitsByAccount = new HashMap<>();
    /**
     * This set is filled only through setConsolidationUnitsForAccountChanged and emptied only by
     * clearConsolidationUnitsForAccountCache. Loading and committing leave it as it is.
     */
    private final Collection<AccountTreeDataNode> accountsWithChangedUnits = new HashSet<>();

    @Override
    public void loadData() throws LoadDataException {
        super.loadData();
        // The copies are taken before the unpermitted units are removed, so they still hold every
        // unit. This order lets a commit return units the user cannot see, instead of dropping
        // them from unchanged accounts.
        initConsolidationUnitCopies();
        removeUnpermittedUnits((Map<AccountTreeDataNode, ConsolidationUnitTypeContainer>) get(ACCOUNT_CONSOLIDATION_UNIT_MAP));
        removeUnpermittedNodes((List<TreeDataNode>) get(DIRECT_AND_INDIRECT_CONSOLIDATION_UNIT_LIST));
        removeUnpermittedNodes((List<TreeDataNode>) get(DIRECT_CONSOLIDATION_UNIT_LIST));
        set(SELECTED_EXPLORER_ACCOUNT, selectedAccountNode);
    }

    @Override
    public DPSectionModel.DPSectionMode getDPSectionMode() {
        // Write access is checked first, so a user holding the modify permission gets write access
        // even without the show permission.
        if (com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.LegalConsolidationPermissions.MODIFY_LEGAL_CONSOLIDATION)) {
            return DPSectionModel.DPSectionMode.WRITE_ACCESS;
        } else if (com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.LegalConsolidationPermissions.SHOW_LEGAL_CONSOLIDATIONS)) {
            return DPSectionModel.DPSectionMode.READ_ACCESS;
        } else {
            return DPSectionModel.DPSectionMode.NO_ACCESS;
        }
    }

    /**
     * Marks the consolidation units of the given account as changed.
     * On commit, the units of unmarked accounts are restored from the copy
     * taken when the data was loaded.
     *
     * @param account tree node that represents the account
     */
    public void setConsolidationUnitsForAccountChanged(AccountTreeDataNode account) {
        accountsWithChangedUnits.add(account);
    }

    /**
     * Removes all accounts from the set of accounts with changed consolidation units.
     */
    public void clearConsolidationUnitsForAccountCache() {
        accountsWithChangedUnits.clear();
    }

    /**
     * Remembers the selected account so that it is set again on the next load.
     */
    @Override
    protected void doAbortChanges() {
        selectedAccountNode = (AccountTreeDataNode) get(SELECTED_EXPLORER_ACCOUNT);
        super.doAbortChanges();
    }

    @Override
    protected boolean doCommitChanges() {
        // The selection is captured before the server call, so the next load selects the same
        // account again.
        selectedAccountNode = (AccountTreeDataNode) get(SELECTED_EXPLORER_ACCOUNT);
        Map<String, Object> map = mergeConsolidationUnits();
        try {
            ((PanelDataServlet) ServletAccess.get(PanelDataServlet.class, getLock(), true)).updateByPanelData(node.getObjectID(), map);
        } catch (ServerAccessException e) {
            ServerAccessUIUtil.showErrorMessage(context, e);
            return false;
        }
        // After the merge, the model map holds the full unit lists again, so they are filtered
        // once more before the widgets show them.
        removeUnpermittedUnits((Map<AccountTreeDataNode, ConsolidationUnitTypeContainer>) get(ACCOUNT_CONSOLIDATION_UNIT_MAP));
        return true;
    }

    /**
     * Clone the original map {@code ACCOUNT_CONSOLIDATION_UNIT_MAP}.
     */
    private void initConsolidationUnitCopies() {
        Map<AccountTreeDataNode, ConsolidationUnitTypeContainer> map = (Map<AccountTreeDataNode, ConsolidationUnitTypeContainer>) get(ACCOUNT_CONSOLIDATION_UNIT_MAP);
        consolidationUnitsByAccount.clear();
        // An entry whose container or unit list is null gets no copy, so a commit never restores
        // it.
        map.entrySet().stream()
                .filter(e -> Objects.nonNull(e.getValue()) && Objects.nonNull(e.getValue().getConsolidationUnits()))
                .forEach(e -> consolidationUnitsByAccount.put(e.getKey(), new ConsolidationUnitTypeContainer(e.getValue().getType(), new ArrayList<>(e.getValue().getConsolidationUnits()))));
    }

    private void removeUnpermittedUnits(Map<AccountTreeDataNode, ConsolidationUnitTypeContainer> map) {
        map.values().stream()
                .filter(v -> Objects.nonNull(v.getConsolidationUnits()))
                .forEach(v -> removeUnpermittedNodes(v.getConsolidationUnits()));
    }

    private void removeUnpermittedNodes(List<TreeDataNode> nodes) {
        // Matching nodes are collected first and removed afterwards, because removing from the
        // list while streaming it would fail.
        List<TreeDataNode> unpermittedNodes = new ArrayList<>();
        nodes.stream()
                .filter(this::lacksAccessPermission)
                .forEach(unpermittedNodes::add);
        nodes.removeAll(unpermittedNodes);
    }

    private boolean lacksAccessPermission(TreeDataNode node) {
        return !com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.createOrganizationElementAccessPermission(node.getObjectID(), false));
    }

    /**
     * Each account that was not marked as changed gets back its unfiltered copy from load time, so
     * units hidden from this user are still saved. Marked accounts are sent as edited, which means
     * without their hidden units. Accounts with no copy are sent unchanged.
     */
    private Map<String, Object> mergeConsolidationUnits() {
        Map<String, Object> map = getMap();
        ((Map<AccountTreeDataNode, ConsolidationUnitTypeContainer>) map.get(ACCOUNT_CONSOLIDATION_UNIT_MAP)).entrySet().stream()
                .filter(e -> !accountsWithChangedUnits.contains(e.getKey()) && consolidationUnitsByAccount.containsKey(e.getKey()))
                .forEach(e -> e.setValue(consolidationUnitsByAccount.get(e.getKey())));
        return map;
    }
}
