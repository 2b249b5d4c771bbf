/*
 * Lets clients acquire and release the import/export lock of a warehouse, always passing the id of
 * the current session along with the warehouse id to the shared locking manager.
 */
package com.calnolio.summa.servlet.communication.plain;

import com.calnolio.sarah.server.communication.framework.servlet.AbstractPlainServlet;
import com.calnolio.sarah.server.session.SessionManager;
import com.calnolio.summa.database.etl.fsa.ImportExportLockingManager;
import com.calnolio.summa.shared.communication.servlet.plain.FinancialWarehouseLockingPlainServlet;

import ln.base_data.other.UUID;

import org.jetbrains.annotations.Nullable;

public class FinancialWarehouseLockingPlainServletImpl extends AbstractPlainServlet implements FinancialWarehouseLockingPlainServlet {
    public UUID executeAcquireLock(@Nullable String warehouseId) {
        // The returned UUID comes straight from the locking manager and is the kind of value the
        // release call takes as lockId.
        return ImportExportLockingManager.getInstance().acquireLock(warehouseId, SessionManager.currentSession().getSessionID());
    }

    public void executeReleaseLock(@Nullable String warehouseId, @Nullable UUID lockId) {
        // Release sends the same session id as acquire, so both calls must run within one session.
        ImportExportLockingManager.getInstance().releaseLock(warehouseId, SessionManager.currentSession().getSessionID(), lockId);
    }
}
