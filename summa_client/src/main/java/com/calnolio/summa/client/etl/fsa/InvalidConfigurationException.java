/*
 * Checked exception carrying a message and its underlying cause.
 */
package com.calnolio.summa.client.etl.fsa;

public class InvalidConfigurationException extends Exception {

    public InvalidConfigurationException(String message, Throwable cause) {
        super(message, cause);
    }

}
