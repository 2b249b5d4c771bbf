/*
 * Section model for an ETL process that loads the node's panel data from the server, adds display
 * values, and sends all values back on commit using the section's lock. loadData has to run before
 * committing or locking, because both use the process node it stores. getOIDsToLock covers that
 * node and the nodes listed under scriptNodes. getDPSectionMode turns the edit and show
 * permissions into write, read or no access.
 */
package com.calnolio.summa.client.etl.fsa;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.sections.AbstractLockDPSectionModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.i18n.UIText;

/**
 * The model of the detail panel data for {@link ETLProcessDPSection}.
 *
 */
public class ETLProcessDPSectionModel extends AbstractLockDPSectionModel {

    /**
     * The ETL process node (used as source for data model).
     */
    private IdentifiableView processNode;

    
    @Override
    protected boolean doCommitChanges() {

        // Copies every key of the model into a fresh map, which is sent as one update for the
        // process node.
        Map<String, Object> props = new HashMap<>();
        for (String key: getMap().keySet()) {
            props.put(key, get(key));
        }

        PanelDataServlet servlet;
        try {
            // The servlet is obtained with the section's lock; on a server error the message is
            // shown to the user and false reports the failed commit.
            servlet = ServletAccess.get(PanelDataServlet.class, getLock(), true);
            servlet.updateByPanelData(processNode.getObjectID(), props);
            return true;

        } catch (ServerAccessException ex) {
            ServerAccessUIUtil.showErrorMessage(context, ex);
            return false;
        }
    }

    @Override
    public void loadData() throws LoadDataException {

        // The current explorer node is the process shown; with no node, loading stops and the
        // model keeps its previous values.
        this.processNode = (IdentifiableView) this.context.getCurrentExplorerNode();
        if (this.processNode == null) {
            return;
        }

        Map<String, Object> props;
        try {
            PanelDataServlet servlet = ServletAccess.get(PanelDataServlet.class);
            props = servlet.readPanelData(processNode.getObjectID());
        } catch (ServerAccessException ex) {
            ServerAccessUIUtil.showErrorMessage(context, ex);
            // The error is shown to the user before being rethrown as LoadDataException.
            throw new LoadDataException(ex);
        }

        // Adds the type label text, the OID and the delegate class name after reading, overwriting
        // any server entry with the same key.
        props.put("key_type", UIText.DE("Datenquelle f\u00fcr das CalnoLio.Financial Warehouse"));
        props.put("oid", processNode.getObjectID());
        props.put("etlProcessNodes", processNode.getDelegateClass());

        for (Map.Entry<String, Object> entry : props.entrySet()) {
            set(entry.getKey(), entry.getValue());
        }

        // A fresh load counts as unchanged, so the set calls above do not leave the model flagged
        // as modified.
        this.propHasChanged().set(false);
    }


    @Override
    public void activate() {
        // nop
    }

    @Override
    public void deactivate() {
        // nop
    }


    @Override
    protected Set<Long> getOIDsToLock() {
        // For a node with OID 10 and script nodes 11 and 12 the result is {10, 11, 12}; a repeated
        // OID is kept once by the set.
        Set<Long> result = new HashSet<>();
        result.add(processNode.getObjectID());

        //noinspection unchecked
        for (IdentifiableView node : (List<IdentifiableView>) this.get("scriptNodes")) {
            result.add(node.getObjectID());
        }

        return result;
    }


    @Override
    public DPSectionModel.DPSectionMode getDPSectionMode() {
        // EDIT is checked first, so a user with both EDIT and SHOW gets write access.
        if (com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.ImportFWHPermissions.EDIT)) {
            return DPSectionModel.DPSectionMode.WRITE_ACCESS;
        } else if (com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.ImportFWHPermissions.SHOW)) {
            return DPSectionModel.DPSectionMode.READ_ACCESS;
        } else {
            return DPSectionModel.DPSectionMode.NO_ACCESS;
        }
    }
}
