/*
 * Loads, tracks and saves the panel data of the explorer node in view, including one container per
 * combination of the node's circle tree. loadData fetches the node's data through the access
 * bridge and copies every entry into the model except "combinationList". That list is rebuilt from
 * "circleTree", reusing the server's containers where their key matches. The selected combination
 * index is held under its own key and does not count as a change. doCommitChanges drops
 * "financialPositionList" entries that are not IdentifiableView, keeps only combinations with
 * different values set, and sends the map to PanelDataServlet under the lock for the node's object
 * ID.
 */
package com.calnolio.summa.client.sections.legalconsolidation.partneraccountconsolidation;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.sections.AbstractLockDPSectionModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.container.ConsolidationConfigCombinationContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.LegalConsolidationBECircleTreeContainer;

import java.security.AccessController;
import java.security.PrivilegedAction;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

public class CombinationLegalConsolidationConfigDPSectionModel extends AbstractLockDPSectionModel {
    /**
     * Model key of the selected combination's position in "combinationList"; -1 means no
     * combination is selected.
     */
    static final String selectedCombinationIndexKey = "selectedCombinationIndex";
    /**
     * Set by loadData; getOIDsToLock and doCommitChanges read its object ID, so they rely on
     * loadData having found a node.
     */
    private IdentifiableView currentNode;

    @Override
    protected Set<Long> getOIDsToLock() {
        // The lock covers only the current node; doCommitChanges passes this lock to the servlet.
        return Collections.singleton(currentNode.getObjectID());
    }

    @Override
    public void loadData() throws LoadDataException {
        currentNode = (IdentifiableView) context.getCurrentExplorerNode();
        // With no node selected, the model keeps whatever it held before and nothing is fetched.
        if (currentNode == null) return;

        // The returned map is keyed by model property names, so most entries can be stored
        // unchanged under their own key.
        Map<String, Object> map = getAccessBridge().getPanelData(context, currentNode);
        List<ConsolidationConfigCombinationContainer> combinationList = null;
        for (Map.Entry<String, Object> entry : map.entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            
            // The combination list is rebuilt from the circle tree below.
            if ("combinationList".equals(key)) {
                // Held back so the model never holds the server's raw list, only the rebuilt one.
                combinationList = (List<ConsolidationConfigCombinationContainer>) value;
            } else {
                set(key, value);
            }
        }

        // Must run after the loop, because refreshCombinations reads "circleTree", which the loop
        // has just set.
        refreshCombinations(combinationList);

        // Keeps a stored index only if the rebuilt list is long enough for it. With 3
        // combinations, index 2 passes (3 < 3 is false), while index 3 fails (3 < 4) and is reset
        // to -1. A missing key also resets to -1.
        if (!getMap().containsKey(selectedCombinationIndexKey) || ((List) get("combinationList")).size() < 1 + (Integer)get(selectedCombinationIndexKey)) {
            set(selectedCombinationIndexKey, -1);
        }

        // The set calls above raise the changed flag; clearing it makes a freshly loaded node
        // count as unchanged.
        propHasChanged().set(false);
    }

    /** @return the access mode granted by the current user's permissions. */
    @Override
    public DPSectionModel.DPSectionMode getDPSectionMode() {
        // Write permission is checked first, so a user holding both permissions gets WRITE_ACCESS.
        if (com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.LegalConsolidationPermissions.MODIFY_LEGAL_CONSOLIDATION)) {
            return DPSectionModel.DPSectionMode.WRITE_ACCESS;
        } else if (com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.LegalConsolidationPermissions.SHOW_LEGAL_CONSOLIDATIONS)) {
            return DPSectionModel.DPSectionMode.READ_ACCESS;
        } else {
            return DPSectionModel.DPSectionMode.NO_ACCESS;
        }
    }

    @Override
    public void set(String key, @Nullable Object newVal) {
        // The flag is read before super.set so that, for the index key, it can be put back to its
        // earlier state; a model already marked as changed stays changed.
        boolean hasChanged = propHasChanged().isTrue();
        super.set(key, newVal);
        // Changing the selected combination alone does not mark the model as changed.
        if (selectedCombinationIndexKey.equals(key) && !hasChanged)
            propHasChanged().set(false);
    }

    @Override
    protected boolean doCommitChanges() {
        // Remove entries of "financialPositionList" that are no IdentifiableView and report the change afterwards
        List fpList = (List) get("financialPositionList");
        boolean fpHasChanged = false;
        // Removes through the iterator so the model's own list is pruned in place while it is
        // being walked.
        for (Iterator iterator = fpList.iterator(); iterator.hasNext();) {
            Object next = iterator.next();
            if (!(next instanceof IdentifiableView)) {
                iterator.remove();
                fpHasChanged = true;
            }
        }

        // Only combinations with different values set are committed.
        Map<String, Object> map = new HashMap<String, Object>();
        // Copies into a new map so the filtered list is only sent to the server and the model
        // keeps the full combination list; other values are passed on as they are.
        for (Map.Entry<String, Object> entry : getMap().entrySet()) {
            String key = entry.getKey();
            Object value = entry.getValue();
            if ("combinationList".equals(key))
                value = filterDifferentValues((List<ConsolidationConfigCombinationContainer>) value);
            map.put(key, value);
        }

        try {
            boolean ok = true;
            // Uses the lock built from getOIDsToLock, so the update is bound to the current node.
            PanelDataServlet servlet = ServletAccess.get(PanelDataServlet.class, getLock(), true);
            servlet.updateByPanelData(currentNode.getObjectID(), map);
            return ok;
        } catch (ServerAccessException ex) {
            // A server failure is shown to the user and reported as an unsuccessful commit.
            ServerAccessUIUtil.showErrorMessage(context, ex);
            return false;
        } finally {
            // In finally, so listeners learn of the pruned list whether or not the server call
            // succeeded.
            if (fpHasChanged) firePropertyChange("financialPositionList");
        }
    }

    /**
     * Indexes the server's containers by their key and passes them to the circle tree's
     * createAllCombinationContainers; its result becomes the model's "combinationList". If two
     * containers share a key, the later one wins in the HashMap.
     */
    private void refreshCombinations(List<ConsolidationConfigCombinationContainer> combinationList) {
        // Map to re-init-list
        Map<ConsolidationConfigCombinationContainer.Key, ConsolidationConfigCombinationContainer> combinationMap = new HashMap<>();
        for (ConsolidationConfigCombinationContainer container : combinationList)
            combinationMap.put(ConsolidationConfigCombinationContainer.createKey(container), container);
        set("combinationList", ((LegalConsolidationBECircleTreeContainer)get("circleTree")).createAllCombinationContainers(combinationMap));
    }

    /**
     * Keeps the original order of the combinations that have different values set.
     */
    private List<ConsolidationConfigCombinationContainer> filterDifferentValues(List<ConsolidationConfigCombinationContainer> combinationList) {
        List<ConsolidationConfigCombinationContainer> filtered = new ArrayList<ConsolidationConfigCombinationContainer>();
        for (ConsolidationConfigCombinationContainer container : combinationList) 
            if (container.isDifferentValuesSet()) filtered.add(container);
        return filtered;
    }

    private static SarahAccessBridge getAccessBridge() {
        // Fetches the bridge singleton inside doPrivileged.
        return AccessController.doPrivileged((PrivilegedAction<SarahAccessBridge>) SarahAccessBridge::getInstance);
    }
}
