/*
 * Checked exception carrying a Data message, thrown here when an attribute row has no value. The
 * exception-wrapping constructor takes its message from LNException.getMessageDataFrom and keeps
 * the exception as cause.
 */
package com.calnolio.summa.shared.etl.fsa.transfer;

import ln.base_data.Data;
import ln.base_data.exception.LNCheckedException;
import ln.base_data.exception.LNException;

import org.jetbrains.annotations.NotNull;

public class FinancialWarehouseVerificationException extends LNCheckedException {

	public FinancialWarehouseVerificationException(Exception e) {
		super(LNException.getMessageDataFrom(e), e);
	}

	public FinancialWarehouseVerificationException(@NotNull Data message) {
		super(message);
	}

	public FinancialWarehouseVerificationException(@NotNull Data message, Throwable cause) {
		super(message, cause);
	}
}
