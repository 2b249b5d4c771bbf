/*
 * Runs an object-creating supplier and turns an IllegalStateException or IllegalArgumentException
 * from it into an ActorRuntimeException that carries the Failure the caller's factory builds from
 * the exception message.
 */
package com.calnolio.summa.servlet.communication.imdb.datamodel.actor.util;

import com.calnolio.actor.ActorRuntimeException;
import com.calnolio.actor.async.Failure;

import java.util.function.Function;
import java.util.function.Supplier;

public final class ActorErrorWrapperUtil {
    private ActorErrorWrapperUtil() {}

    public static <E> E wrapObjectCreation(Supplier<E> creator, Function<String, Failure> errorFactory) {
        try {
            return creator.get();
        } catch (IllegalStateException | IllegalArgumentException e) {
            // Other exception types pass through unchanged. The message may be null and goes to
            // the factory as it is.
            throw new ActorRuntimeException(errorFactory.apply(e.getMessage()));
        }
    }
}
