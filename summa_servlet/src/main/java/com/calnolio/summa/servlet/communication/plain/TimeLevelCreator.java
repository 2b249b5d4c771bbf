/*
 * Creates a planning time level for the session and returns the long value from
 * PlanningTimeLevelCreator.run. It builds a copy when the parameter names a source time level, and
 * an empty level otherwise.
 */
package com.calnolio.summa.servlet.communication.plain;

import com.calnolio.sarah.server.session.CalnoLioDatabaseUserSession;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.shared.delayedexecution.CreateTimeLevelParameter;

import org.jetbrains.annotations.NotNull;

final class TimeLevelCreator {

    /**
     * The class offers only static methods; this constructor fails even when called through
     * reflection.
     */
    private TimeLevelCreator() {
        throw new AssertionError("snh: This class is not meant to be instantiated!");
    }

    /**
     * The ServerAccessException comes from the chosen task's run.
     */
    static long createTimeLevel(@NotNull final CalnoLioDatabaseUserSession session,
                                @NotNull final CreateTimeLevelParameter parameter)
            throws ServerAccessException {
        final PlanningTimeLevelCreator creationTask = selectCreationTask(session, parameter);

        return creationTask.run();

    }

    private static PlanningTimeLevelCreator selectCreationTask(final CalnoLioDatabaseUserSession session,
                                                               final CreateTimeLevelParameter parameter) {
        // A source OID greater than 0 selects copying, while 0 or any negative value selects an
        // empty level.
        return parameter.getSourceTimeLevelOID() > 0L ? PlanningTimeLevelCreator.createCopy(session, parameter)
                : PlanningTimeLevelCreator.createEmpty(session, parameter);
    }

}
