package com.calnolio.summa.shared.etl.fsa;

import ln.base_data.other.UUID;

import org.jetbrains.annotations.Nullable;

/**
 * Locks are addressed by name. The UUID returned by acquireLock belongs with the same name in
 * releaseLock, which also accepts null.
 */
public interface FinancialWarehouseLockingHandler {

    /**
     * @param lockName name of the lock
     * @return UUID of the lock
     * @throws FinancialWarehouseLockingException if locking failed
     */
    UUID acquireLock(String lockName) throws FinancialWarehouseLockingException;

    /**
     * @param lockName name of the lock
     * @param uuidForUnlock UUID of the lock, may be {@code null}
     */
    void releaseLock(String lockName, @Nullable UUID uuidForUnlock);
}
