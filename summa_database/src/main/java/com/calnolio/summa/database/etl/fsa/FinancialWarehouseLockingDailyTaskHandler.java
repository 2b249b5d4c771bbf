package com.calnolio.summa.database.etl.fsa;

import com.calnolio.summa.shared.etl.fsa.FinancialWarehouseLockingException;
import com.calnolio.summa.shared.etl.fsa.FinancialWarehouseLockingHandler;

import ln.base_data.other.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * {@link com.calnolio.summa.shared.etl.fsa.FinancialWarehouseLockingHandler} implementation
 * for daily tasks that takes no lock itself.
 *
 */
public class FinancialWarehouseLockingDailyTaskHandler implements FinancialWarehouseLockingHandler
{
    /**
     * Returns null because no lock is taken, so there is no UID to hand back.
     */
    @Override
    public UUID acquireLock(String taskName) throws FinancialWarehouseLockingException
    {
        //no lock is acquired here
        return null;
    }

    /**
     * Ignores the task name and any UID, including null.
     */
    @Override
    public void releaseLock(String taskName, @Nullable UUID lockUID)
    {
        //nothing to release
    }
}
