/*
 * Checked exception wrapping another exception, reusing its message data and keeping it as cause.
 */
package com.calnolio.summa.shared.etl.fsa;

import ln.base_data.exception.LNCheckedException;
import ln.base_data.exception.LNException;

public class FinancialWarehouseLockingException extends LNCheckedException {

    public FinancialWarehouseLockingException(Exception e) {
        super(LNException.getMessageDataFrom(e), e);
    }
}
