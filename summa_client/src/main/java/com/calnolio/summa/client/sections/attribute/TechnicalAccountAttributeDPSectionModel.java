/*
 * Backs the technical-account names section with a key-value map that is read from and written to
 * the server's panel data under the fixed id 3900. loadData copies every server entry into the
 * model and then clears the changed flag. Committing sends a copy of the whole map back and
 * afterwards releases the locks taken on that same id. Write access depends on the
 * modify-attributes permission.
 */
package com.calnolio.summa.client.sections.attribute;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.sections.AbstractLockDPSectionModel;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.sarah.shared.communication.servlet.imdb.PanelDataServlet;
import com.calnolio.sarah.shared.misc.SarahPermissions;

import java.util.Collections;
import java.util.HashMap;
import java.util.Map;
import java.util.Set;

/**
 * A section model that reads and writes the technical account names as panel data
 * of the server.
 */
public class TechnicalAccountAttributeDPSectionModel extends AbstractLockDPSectionModel {

    @Override
    public void loadData() throws LoadDataException {
        try {
            PanelDataServlet servlet = ServletAccess.get(PanelDataServlet.class);
            Map<String, Object> data = servlet.readPanelData(3900L);
            for (Map.Entry<String, Object> entry : data.entrySet()) {
                set(entry.getKey(), entry.getValue());
            }
            // Reset after copying so that freshly loaded values do not count as user edits.
            propHasChanged().set(false);
        } catch (ServerAccessException ex) {
            throw new LoadDataException(ex);
        }
    }

    @Override
    public void activate() {
        // We don't actually do anything on activate.
    }

    @Override
    public void deactivate() {
        // We don't actually do anything on deactivate.
    }

    @Override
    public DPSectionModel.DPSectionMode getDPSectionMode() {
        return com.calnolio.permission.SecurityManager.current().hasPermission(SarahPermissions.AttributePermissions.ModifyAttributes)
            ? DPSectionModel.DPSectionMode.WRITE_ACCESS : DPSectionModel.DPSectionMode.READ_ACCESS;
    }

    @Override
    protected java.util.Set<Long> getOIDsToLock() {
        // This is the same id that is read and written, so the lock covers exactly the panel data
        // this model commits.
        return Collections.singleton(3900L);
    }

    @Override
    protected boolean doCommitChanges() {
        Map<String, Object> data = new HashMap<>();
        // Copies the entries into a new HashMap, so the servlet receives a map separate from the
        // model's own.
        for (Map.Entry<String, Object> entry : getMap().entrySet()) {
            data.put(entry.getKey(), entry.getValue());
        }

        // Locks are released after the write, so they are released whether or not the write
        // succeeds.
        try {
            PanelDataServlet servlet = ServletAccess.get(PanelDataServlet.class);
            servlet.updateByPanelData(3900L, data);
            return true;
        } catch (ServerAccessException ex) {
            // A failed write is reported to the user and returns false. The unlock in the finally
            // block still runs.
            ServerAccessUIUtil.showErrorMessage(context, ex);
            return false;
        } finally {
            getLock().unlockAllObjects();
        }
    }

}
