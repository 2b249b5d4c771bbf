/*
 * Checked exception whose message is a Data value passed straight to LNCheckedException.
 */
package com.calnolio.adam.client.sections.sales;

import ln.base_data.Data;
import ln.base_data.exception.LNCheckedException;

import org.jetbrains.annotations.NotNull;

public class ExcelAddressDataImportException extends LNCheckedException {

	public ExcelAddressDataImportException(@NotNull Data message) {
		super(message);
	}

}
