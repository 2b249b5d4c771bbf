/*
 * Loads the settings of a legal consolidation config from the server for the current explorer node
 * and holds them as model fields. Every loaded field is stored as it is, except the relation list,
 * which is passed to the circle tree together with the loaded relations, and the tree's result
 * becomes relationsList. The selected relation index lives in the same map, but changing it never
 * marks the model as changed. On commit, unset financial positions and relations holding no values
 * are removed before everything is sent back under the lock. The permission checks decide whether
 * the section is writable, read-only or hidden.
 */
package com.calnolio.summa.client.sections.legalconsolidation.icprofiteliminationinstocks;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel.DPSectionMode;
import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.sections.AbstractLockDPSectionModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.summa.shared.container.ConsolidationConfigRelationContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.LegalConsolidationBECircleTreeContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import org.jetbrains.annotations.Nullable;

import static com.calnolio.summa.shared.SummaPermissions.LegalConsolidationPermissions.MODIFY_LEGAL_CONSOLIDATION;
import static com.calnolio.summa.shared.SummaPermissions.LegalConsolidationPermissions.SHOW_LEGAL_CONSOLIDATIONS;

/**
 * Section model for the relation-specific settings of a legal consolidation config.
 */
public class RelationLegalConsolidationConfigDPSectionModel extends AbstractLockDPSectionModel {

    /**
     * identifier key for the currently selected relation within the list of relations.
     *
     */
    static final String selectedRelationIndexKey = "selectedRelationIndex";

    /**
     * Set by loadData and then used to lock and save; it stays null when no explorer node is
     * selected.
     */
    private IdentifiableView currentObject;

    @Override
    protected Set<Long> getOIDsToLock() {
        // Only the config object itself is locked for editing.
        return Collections.singleton(currentObject.getObjectID());
    }

    @Override
    public void loadData() throws LoadDataException {
        currentObject = (IdentifiableView) context.getCurrentExplorerNode();
        if (currentObject == null) {
            // With no node selected nothing is loaded, and the changed flag is left as it was.
            return;
        }

        try {
            final PanelDataServlet panelDataServlet = ServletAccess.get(PanelDataServlet.class);
            final Map<String, Object> panelProperties = panelDataServlet.readPanelData(currentObject.getObjectID());

            List<ConsolidationConfigRelationContainer> relationsList = null;

            for (Iterator it = panelProperties.entrySet().iterator(); it.hasNext(); ) {
                final Map.Entry entry = (Map.Entry) it.next();
                final String key = (String) entry.getKey();
                final Object value = entry.getValue();

                // The relation list is held back so storeRelationsList can combine it with the
                // circle tree; every other field goes through set.
                if ("relationsList".equals(key)) {
                    relationsList = (List<ConsolidationConfigRelationContainer>) value;
                } else {
                    set(key, value);
                }
            }

            // The server data must contain "relationsList", because storeRelationsList iterates
            // over it.
            storeRelationsList(relationsList);
            // Resets the selection when it is missing or past the end: with three relations, index
            // 3 gives 3 < 4 and is reset to -1, while index 2 gives 3 < 3 and is kept.
            if (!getMap().containsKey(selectedRelationIndexKey) || ((List) get("relationsList")).size() < ((Integer) get(selectedRelationIndexKey)) + 1) {
                set(selectedRelationIndexKey, -1);
            }
        } catch (ServerAccessException exc) {
            throw new LoadDataException(exc);
        }

        // Values just loaded are not user edits, so the changed flag is cleared last.
        propHasChanged().set(false);
    }

    @Override
    public DPSectionMode getDPSectionMode() {
        // MODIFY is checked first, so a user holding both permissions gets write access.
        if (SecurityManager.current().hasPermission(MODIFY_LEGAL_CONSOLIDATION)) {
            return DPSectionMode.WRITE_ACCESS;
        }
        if (SecurityManager.current().hasPermission(SHOW_LEGAL_CONSOLIDATIONS)) {
            return DPSectionMode.READ_ACCESS;
        }
        return DPSectionMode.NO_ACCESS;
    }

    @Override
    public void set(String key, @Nullable Object value) {
        final boolean hasChanged = propHasChanged().isTrue();
        super.set(key, value);
        // Changing only the selection keeps the model clean: the flag is put back to false only if
        // it was false before, so earlier real edits stay marked.
        if (selectedRelationIndexKey.equals(key) && (!hasChanged)) {
            propHasChanged().set(false);
        }
    }

    /**
     * {@inheritDoc}
     * <p/>
     * Before saving, unset financial positions and relations without any values are dropped.
     */
    @Override
    protected boolean doCommitChanges() {
        // remove all new IC liabilities, which arent set (nulled)
        boolean changedFinPositionList = false;
        // Entries that are not yet IdentifiableView are removed from the model's own list in
        // place.
        final List finPosList = (List) get("financialPositionList");
        for (Iterator it = finPosList.iterator(); it.hasNext(); ) {
            if (!(it.next() instanceof IdentifiableView)) {
                it.remove();
                changedFinPositionList = true;
            }
        }

        // remove all new relations which have no changed items.
        final Map<String, Object> fields = new HashMap<String, Object>();
        // Copies every field into the payload, with relationsList replaced by a filtered copy, so
        // the model's own list keeps all relations.
        for (Iterator it = getMap().entrySet().iterator(); it.hasNext(); ) {
            final Map.Entry entry = (Map.Entry) it.next();
            final String key = (String) entry.getKey();
            final Object value = entry.getValue();

            if ("relationsList".equals(key)) {
                fields.put(key, filterRelations((List<ConsolidationConfigRelationContainer>) value));
            } else {
                fields.put(key, value);
            }
        }

        try {
            // Returns true only if the server accepts the update; on a ServerAccessException the
            // error is shown and false is returned.
            ServletAccess.get(PanelDataServlet.class, getLock(), true).updateByPanelData(currentObject.getObjectID(), fields);
            return true;
        } catch (ServerAccessException exc) {
            ServerAccessUIUtil.showErrorMessage(context, exc);
            return false;
        } finally {
            // Fired in finally, so the UI sees the pruned list whether or not saving succeeded.
            if (changedFinPositionList) {
                firePropertyChange("financialPositionList");
            }
        }
    }

    /**
     * returns a filtered copy of the list. only containers, which contain any of the editable values
     * are kept, the rest gets filtered.
     */
    private List<ConsolidationConfigRelationContainer> filterRelations(List<ConsolidationConfigRelationContainer> list) {
        final List<ConsolidationConfigRelationContainer> result = new ArrayList<ConsolidationConfigRelationContainer>();
        // These three flags must be present, because unboxing a missing flag throws.
        final boolean useDeferredTaxes = (Boolean) get("useDeferredTaxes"),
                useRegroupGuV = (Boolean) get("useRegroupGuV"),
                useRegroupBalance = (Boolean) get("useRegroupBalance");
        for (ConsolidationConfigRelationContainer relation : list) {
            // A relation is kept if its profit additions value is set, or a value whose flag is on
            // is set; a relation with only a GuV value while useRegroupGuV is false is dropped.
            if (
                    relation.getProfitAdditionsValue() != null
                            || (useDeferredTaxes && relation.getTaxRateValue() != null)
                            || (useRegroupGuV && relation.getRegroupGuVValue() != null)
                            || (useRegroupBalance && relation.getRegroupBalanceValue() != null)
                    ) {
                result.add(relation);
            }
        }

        return result;
    }

    private void storeRelationsList(List<ConsolidationConfigRelationContainer> relationsList) {
        final Map<ConsolidationConfigRelationContainer.Key, ConsolidationConfigRelationContainer> map
                = new HashMap<ConsolidationConfigRelationContainer.Key, ConsolidationConfigRelationContainer>();
        for (ConsolidationConfigRelationContainer container : relationsList) {
            // Loaded relations are keyed by their pair of consolidation units; for a duplicate
            // pair the last one wins.
            map.put(new ConsolidationConfigRelationContainer.Key(container.getConsolidationUnit1(), container.getConsolidationUnit2()),
                    container);
        }
        // The circle tree builds the list from this map, and the result is stored as
        // relationsList.
        final List<ConsolidationConfigRelationContainer> finalList =
                ((LegalConsolidationBECircleTreeContainer) get("circleTree")).createAllRelationContainers(map);

        set("relationsList", finalList);
    }

}
