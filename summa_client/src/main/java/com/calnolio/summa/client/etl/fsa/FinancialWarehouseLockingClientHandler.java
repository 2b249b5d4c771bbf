/*
 * Acquires and releases named Financial Warehouse locks through a server servlet. When acquiring
 * fails because the database is locked and a UI context is present, a dialog lets the user retry
 * or give up; every other failure is logged and rethrown as a locking exception. Errors on release
 * are only shown to the user and never thrown.
 */
package com.calnolio.summa.client.etl.fsa;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.communication.servlet.plain.FinancialWarehouseLockingPlainServlet;
import com.calnolio.summa.shared.etl.fsa.FinancialWarehouseLockingException;
import com.calnolio.summa.shared.etl.fsa.FinancialWarehouseLockingHandler;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.other.UUID;
import ln.base_data.text.Text;
import ln.base_log.Logger;
import ln.base_util.Util;

import org.jetbrains.annotations.Nullable;

public class FinancialWarehouseLockingClientHandler implements FinancialWarehouseLockingHandler {

    /**
     * The UI context used for displaying the locked database dialog and error messages. If this is
     * null, no locked database dialog is shown.
     */
    @Nullable
    private final UIContext uiContext;

    /**
     * A null context is allowed; then no locked-database dialog is shown.
     */
    public FinancialWarehouseLockingClientHandler(@Nullable UIContext uiContext) {
        super();
        this.uiContext = uiContext;
    }

    @Override
    public UUID acquireLock(String lockName) throws FinancialWarehouseLockingException {
        try {
            // Returns the UUID the server gives for this lock, which releaseLock accepts later.
            return ((FinancialWarehouseLockingPlainServlet) ServletAccess.get(FinancialWarehouseLockingPlainServlet.class))
                    .executeAcquireLock(lockName);

        } catch (ServerAccessException e) {
            // The dialog appears only for the "FWHDatabaseLocked" error code with a context;
            // everything else, including that code without a context, goes to the else branch.
            if (uiContext != null && Util.equals(e.getErrorCode(), "FWHDatabaseLocked")) {
                boolean result =
                        LNExceptionDialogCreator.newDialog(uiContext).withOwner(uiContext.getUiContainer()).withTitle(
                                (Data) Text.NIL).withMessage(LNException.getMessageDataFrom(e)).withThrowable(e).withType(
                                2).show();
                // A false dialog result retries by calling itself, so the dialog repeats until the
                // lock is obtained, the dialog returns true, or another error occurs.
                if (!result) {
                    return acquireLock(lockName);
                } else {
                    throw new FinancialWarehouseLockingException(e);
                }
            } else {
                Logger.fatal(e);
                throw new FinancialWarehouseLockingException(e);
            }
        }
    }

    @Override
    public void releaseLock(String lockName, @Nullable UUID uuid) {
        try {
            ((FinancialWarehouseLockingPlainServlet) ServletAccess.get(FinancialWarehouseLockingPlainServlet.class))
                    .executeReleaseLock(lockName, uuid);
        } catch (ServerAccessException e) {
            // The error is shown with a possibly null context and is not passed to the caller.
            ServerAccessUIUtil.showErrorMessage(uiContext, e);
        }
    }
}
