/*
 * Turns exceptions thrown while serving a request into Failure values by chaining small
 * translators. Each translator recognises one exception type and returns null for anything else.
 * appendNext builds a combined handler that asks the current one first and falls through to the
 * next only on null, so position in the chain sets precedence. defaultChain fixes that order and
 * ends with a catch-all that logs the throwable through the actor and returns an error Failure, so
 * the full chain never yields null.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor;

import com.calnolio.actor.Actor;
import com.calnolio.actor.ActorRuntimeException;
import com.calnolio.actor.async.Failure;
import com.calnolio.fi_api.common.CustomFailureReason;
import com.calnolio.identifiable.server.modelaccess.IdentifiableNotFoundException;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.summa.database.model.businessevent.audittrail.NoAuditTrailException;

import ln.imdb.TimeoutException;
import ln.imdb.util.LockingException;

import org.jetbrains.annotations.Nullable;

/**
 * Conversion table for exceptions caught by a given actor to a {@code Failure};
 * handlers are chained and the first non-null result is used.
 */
@SuppressWarnings({
    "InterfaceMayBeAnnotatedFunctional",
    "ClassWithTooManyFieldAccesses",
    "AnonymousInnerClassMayBeStatic",
    "ExtractClass",
    "AnonymousInnerClass"
})
@FunctionalInterface
public interface ExceptionHandler {

    // Returns null when this handler does not recognise the throwable, which lets a chain pass it
    // on.
    @Nullable
    Failure translateToFailure(Throwable e);

    // Composes left to right: a.appendNext(b).appendNext(c) tries a, then b, then c, and returns
    // the first non-null Failure. next runs only when this handler returns null.
    default ExceptionHandler appendNext(ExceptionHandler next) {
        return e -> {
            final var failure = translateToFailure(e);
            try {
                if (failure != null) {
                    return failure;
                }
            } catch (ActorRuntimeException e2) {
                throw unwrap(e2);
            }

            return next.translateToFailure(e);
        };
    }

    // Only a throwable that matches none of the seven earlier handlers reaches unknown. For
    // example, an IllegalArgumentException stops at illegalArgument and becomes a bad request.
    static ExceptionHandler defaultChain(Actor actor) {
        return timeout()
            .appendNext(identifiableNotFound())
            .appendNext(noAuditTrail())
            .appendNext(actorRuntimeException())
            .appendNext(illegalUserAction())
            .appendNext(illegalArgument())
            .appendNext(lockingExceptionHandler())
            .appendNext(unknown(actor));
    }

    static ExceptionHandler identifiableNotFound() {
        return e -> {
            try {
                // A missing identifiable becomes a not-found Failure carrying the exception
                // message.
                return e instanceof IdentifiableNotFoundException ? Failure.notFound(e.getMessage()) : null;
            } catch (ActorRuntimeException e2) {
                throw unwrap(e2);
            }
        };
    }

    static ExceptionHandler timeout() {
        return e -> {
            try {
                return e instanceof TimeoutException ? Failure.timeout() : null;
            } catch (ActorRuntimeException e2) {
                throw unwrap(e2);
            }
        };
    }

    static ExceptionHandler noAuditTrail() {
        return e -> {
            try {
                return e instanceof NoAuditTrailException ? Failure.ofReason(CustomFailureReason.NO_AUDIT_TRAIL, e.getMessage()) : null;
            } catch (ActorRuntimeException e2) {
                throw unwrap(e2);
            }
        };
    }

    static ExceptionHandler illegalUserAction() {
        return e -> {
            try {
                return e instanceof IllegalUserActionException ? Failure.badRequest(e.getMessage()) : null;
            } catch (ActorRuntimeException e2) {
                throw unwrap(e2);
            }
        };
    }

    static ExceptionHandler illegalArgument() {
        return e -> {
            try {
                return e instanceof IllegalArgumentException ? Failure.badRequest(e.getMessage()) : null;
            } catch (ActorRuntimeException e2) {
                throw unwrap(e2);
            }
        };
    }

    static ExceptionHandler lockingExceptionHandler() {
        return e -> {
            try {
                // A lock conflict becomes a RESOURCE_LOCKED reason carrying the exception message.
                return e instanceof LockingException ? Failure.ofReason(CustomFailureReason.RESOURCE_LOCKED, e.getMessage()) : null;
            } catch (ActorRuntimeException e2) {
                throw unwrap(e2);
            }
        };
    }

    static ExceptionHandler actorRuntimeException() {
        return e -> {
            try {
                // An ActorRuntimeException already carries its Failure, which is returned as it is
                // rather than rebuilt.
                return e instanceof ActorRuntimeException ? ((ActorRuntimeException) e).failure() : null;
            } catch (ActorRuntimeException e2) {
                throw unwrap(e2);
            }
        };
    }

    static ExceptionHandler unknown(Actor actor) {
        // Matches every throwable, so any handler appended after it would never run. Its error
        // Failure is built from what actor.logBug returns.
        return e -> Failure.error(actor.logBug(e));
    }

    private static ActorRuntimeException unwrap(ActorRuntimeException e) {
        return e;
    }
}
