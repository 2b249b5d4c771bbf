package com.calnolio.summa.servlet.communication.imdb.servlet.edgar;

import com.calnolio.summa.database.model.excel.reporting.EdgarPermissionChecker;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

/**
 * EdgarRequest implementation representing an error.
 * 
 */
public class ErrorRequest extends EdgarRequest {

    /**
     * Simply forwards to {@code super} constructor.
     * @param error the error
     */
    ErrorRequest(@NotNull Data error) {
        // The error data is kept by the base class.
        super(error);
    }

    @Override
    String getResult() {
        // Error requests have no result and this always throws, so callers must handle them before
        // asking for a result.
        throw new UnsupportedOperationException();
    }

    @Override
    protected void checkPermissions(EdgarPermissionChecker checker) {
        // no checks necessary for error requests
    }

}
