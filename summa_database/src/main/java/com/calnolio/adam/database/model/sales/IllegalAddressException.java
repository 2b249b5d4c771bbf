/*
 * Checked exception whose only content is the Data detail passed to its superclass constructor.
 */
package com.calnolio.adam.database.model.sales;

import ln.base_data.Data;
import ln.base_data.exception.LNCheckedException;

import org.jetbrains.annotations.NotNull;

public class IllegalAddressException extends LNCheckedException {
       public IllegalAddressException(@NotNull Data detailData) { super(detailData); }
}
