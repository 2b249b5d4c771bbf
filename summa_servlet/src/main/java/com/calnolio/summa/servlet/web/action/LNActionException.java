/*
 * Checked exception for failed actions that carries a Type, which ActionErrorResponse maps to an
 * HTTP error kind. The constructors are private, so instances come only from the static factories,
 * and each factory fixes the type.
 */
package com.calnolio.summa.servlet.web.action;

import ln.base_data.Data;
import ln.base_data.exception.LNCheckedException;
import ln.base_data.exception.LNException;

import org.jetbrains.annotations.NotNull;

public class LNActionException extends LNCheckedException {

    public enum Type {
        INTERNAL_ERROR,
        NO_GMT_ATTRIBUTABLE,
        BAD_REQUEST
    }

    private final Type type;

    /**
     * The message data is taken from the wrapped exception, which is also kept as the cause.
     */
    private LNActionException(Exception exception, Type type) {
        super(LNException.getMessageDataFrom(exception), exception);
        this.type = type;
    }

    private LNActionException(@NotNull Data messageData, Type type) {
        super(messageData);
        this.type = type;
    }

    private LNActionException(@NotNull Data messageData, Type type, Throwable t) {
        super(messageData, t);
        this.type = type;
    }


    public Type getType() {
        return type;
    }

    /**
     * Each createInternalError variant yields INTERNAL_ERROR, which maps to an INTERNAL error
     * response.
     */
    public static LNActionException createInternalError(Exception e) {
        return new LNActionException(e, Type.INTERNAL_ERROR);
    }

    public static LNActionException createInternalError(@NotNull Data messageData) {
        return new LNActionException(messageData, Type.INTERNAL_ERROR);
    }

    public static LNActionException createInternalError(@NotNull Data messageData, Throwable t) {
        return new LNActionException(messageData, Type.INTERNAL_ERROR, t);
    }

    /**
     * The only bad-request factory; ActionErrorResponse turns this type into a BAD_REQUEST error.
     */
    public static LNActionException createBadRequestError(@NotNull Data messageData) {
        return new LNActionException(messageData, Type.BAD_REQUEST);
    }

    @Deprecated
    public static LNActionException createGMTNoAttributeError(Exception e) {
        return new LNActionException(e, Type.NO_GMT_ATTRIBUTABLE);
    }
}
