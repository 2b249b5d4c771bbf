/*
 * Checked exception for ETL engine execution failures. One constructor wraps a cause and takes its
 * message data through LNException.getMessageDataFrom. The other two take the message data
 * explicitly.
 */
package com.calnolio.summa.shared.etl.fsa;

import ln.base_data.Data;
import ln.base_data.exception.LNCheckedException;
import ln.base_data.exception.LNException;

import org.jetbrains.annotations.NotNull;

public class ETLEngineExecutionException extends LNCheckedException {

    public ETLEngineExecutionException(Exception cause) {
        super(LNException.getMessageDataFrom(cause), cause);
    }

    public ETLEngineExecutionException(@NotNull Data messageData) {
        super(messageData);
    }

    public ETLEngineExecutionException(@NotNull Data messageData, Throwable cause) {
        super(messageData, cause);
    }

}
