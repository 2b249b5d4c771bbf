package com.calnolio.summa.shared.fi;

import com.calnolio.sarah.shared.autoexecute.AutoExecutableResult;

/**
 * AutoExecutableResult which only declares the execution-state of the Action it is returned from.
 */
public class ExecutionStateAutoExecutableResult implements AutoExecutableResult {
    /**
     * Stored exactly as passed to the constructor; a null state is not rejected here and is
     * returned unchanged by the getter.
     */
    private final StateOwner.ExecutionState executionState;

    public ExecutionStateAutoExecutableResult(StateOwner.ExecutionState executionState) {
        this.executionState = executionState;
    }

    public StateOwner.ExecutionState getExecutionState() {
        return executionState;
    }
}
