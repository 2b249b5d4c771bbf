package com.calnolio.summa.client.program;

import org.jetbrains.annotations.NotNull;

/**
 * An exception that is thrown if the execution of an assistant fails.
 */
public class AssistantExecutionException extends Exception {

    public AssistantExecutionException(@NotNull String msg) {
        super(msg);
    }

    public AssistantExecutionException(@NotNull Exception e) {
        // The message becomes the cause's toString(), as with any Throwable built from a cause.
        super(e);
    }
}
