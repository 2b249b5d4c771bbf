/*
 * Runs a database access on a user session and turns its failures into the two exceptions callers
 * expect. A user abort carried inside a DatabaseAccessException is rethrown unchanged, while any
 * other carried cause, and any DatabaseException or TimeoutException, is wrapped in a
 * ServerAccessException. The access result is passed back as is and may be null.
 */
package com.calnolio.summa.servlet.communication.plain;

import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.sarah.server.session.CalnoLioDatabaseUserSession;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;

import ln.imdb.DatabaseAccess;
import ln.imdb.DatabaseAccessException;
import ln.imdb.DatabaseException;
import ln.imdb.TimeoutException;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

final class DatabaseAccessExecutor2 {
    private DatabaseAccessExecutor2() {
        throw new AssertionError("snh: This class is not meant to be instantiated!");
    }

    @Nullable
    static Object executeAccess(@NotNull CalnoLioDatabaseUserSession session, @NotNull DatabaseAccess model) throws UserAbortedException, ServerAccessException {
        try {
            return session.execute(model);
        } catch (DatabaseAccessException e) {
            // Only an abort cause keeps its own type, so callers can tell a user abort apart from
            // a real failure.
            if (e.getTargetException() instanceof UserAbortedException) {
                throw (UserAbortedException)e.getTargetException();
            } else {
                throw new ServerAccessException((Throwable)e.getTargetException());
            }
        } catch (DatabaseException | TimeoutException e) {
            throw new ServerAccessException(e);
        }
    }
}
