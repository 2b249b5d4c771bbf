/*
 * Runs the same containers as SimpleAssistantAutoExecutionTask but reports the state its logger
 * recorded instead of a fixed OK. The constructor wraps the caller's logger in
 * StateTrackingProcessLogger. That logger forwards every call and marks ERROR on any error log or
 * ABORTED on a user abort. executeAutoTaskAndGetResult runs the parent first and only then reads
 * that state.
 */
package com.calnolio.summa.client.sections.project;

import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.processlogger.DelegatingProcessLogger;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.autoexecute.SimpleAssistantAutoExecutionContext;
import com.calnolio.summa.shared.fi.ExecutionStateAutoExecutableResult;
import com.calnolio.summa.shared.fi.StateOwner;

import java.io.IOException;
import java.util.Optional;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;

public class StorableAssistantAutoExecutionTask
        extends SimpleAssistantAutoExecutionTask<
                    StorableAssistantAutoExecutionTask.StateTrackingProcessLogger,
                    ExecutionStateAutoExecutableResult
               > {

    public StorableAssistantAutoExecutionTask(SimpleAssistantAutoExecutionContext context, ProcessLogger logger) {
        super(context, new StateTrackingProcessLogger(logger));
    }

    static final class StateTrackingProcessLogger extends DelegatingProcessLogger<ProcessLogger> {
        /**
         * Starts at OK and can only move to ERROR or ABORTED, never back. The last event wins: an
         * abort followed by an error gives ERROR.
         */
        private StateOwner.ExecutionState state = StateOwner.ExecutionState.OK;

        StateTrackingProcessLogger(ProcessLogger logger) {
            super(logger);
        }

        @Override
        public void logError(@NotNull Data errorMessage) {
            // The call reaches the wrapped logger first, and only then is the state changed.
            super.logError(errorMessage);
            state = StateOwner.ExecutionState.ERROR;
        }

        @Override
        public void logErrorWithDebugDetails(@NotNull Data simpleMessage, @NotNull Data detailedMessage) {
            super.logErrorWithDebugDetails(simpleMessage, detailedMessage);
            state = StateOwner.ExecutionState.ERROR;
        }

        @Override
        public void logError(Throwable t, @NotNull Data errorMessage) {
            super.logError(t, errorMessage);
            state = StateOwner.ExecutionState.ERROR;
        }

        @Override
        public void logError(Throwable t) {
            super.logError(t);
            state = StateOwner.ExecutionState.ERROR;
        }

        @Override
        public void abortedByUser() {
            super.abortedByUser();
            state = StateOwner.ExecutionState.ABORTED;
        }
    }

    @Override
    public Optional<ExecutionStateAutoExecutableResult> executeAutoTaskAndGetResult() throws UserAbortedException, IOException, ServerAccessException {
        // The parent's fixed OK result is discarded; if the parent throws, no result is produced
        // at all.
        super.executeAutoTaskAndGetResult();
        // The private state field is readable here because the logger is a nested class of this
        // one.
        return Optional.of(new ExecutionStateAutoExecutableResult(getLogger().state));
    }
}
