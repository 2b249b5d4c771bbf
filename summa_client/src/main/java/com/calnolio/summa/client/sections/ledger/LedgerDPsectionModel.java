/*
 * Serves as the model for the ledger detail sections and decides the access mode from the current
 * user's permissions. When changes are committed, every entry of the model's map is copied into a
 * map that is sent to PanelDataServlet.updateByPanelData under the node's object ID.
 */
package com.calnolio.summa.client.sections.ledger;

import com.calnolio.lisa.applicationframe.context.DetailPanelContext;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.view.DPSectionCommitHelper;
import com.calnolio.sarah.client.view.DefaultDPSectionModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.sarah.shared.misc.SarahPermissions;

import java.util.HashMap;
import java.util.Map;

/**
 * The PanelDP section model of a ledger.
 */
public class LedgerDPsectionModel extends DefaultDPSectionModel implements DPSectionCommitHelper.CommitCapable {

    /**
     * Copies the model's entries into the caller's map, replacing any entries that have the same
     * keys, and then sends the combined map to the server.
     */
    public void executeServlet(Map<String, Object> optionalData) throws ServerAccessException {
        for (Map.Entry<String, Object> entry : getMap().entrySet()) {
            optionalData.put(entry.getKey(), entry.getValue());
        }

        final PanelDataServlet service = ServletAccess.get(PanelDataServlet.class, getLock(), true);
        service.updateByPanelData(node.getObjectID(), optionalData);
    }

    public DetailPanelContext getDetailPanelContext() {
        return context;
    }

    @Override
    public DPSectionModel.DPSectionMode getDPSectionMode() {
        // Write permission is checked first, so a user who holds both permissions gets
        // WRITE_ACCESS; a user with neither gets NO_ACCESS.
        if (com.calnolio.permission.SecurityManager.current().hasPermission(SarahPermissions.CustomizingPermissions.ConfigureWorkspaceManager)) {
            return DPSectionModel.DPSectionMode.WRITE_ACCESS;
        }

        if (com.calnolio.permission.SecurityManager.current().hasPermission(SarahPermissions.CustomizingPermissions.ShowWorkspaceManager)) {
            return DPSectionModel.DPSectionMode.READ_ACCESS;
        }

        return DPSectionModel.DPSectionMode.NO_ACCESS;
    }

    @Override
    protected boolean doCommitChanges() {
        // A new empty map is created on each commit, so no data carries over from one commit to
        // the next.
        return DPSectionCommitHelper.doCommit(this, new HashMap<>());
    }
}
