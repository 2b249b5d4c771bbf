/*
 * Empty class with no state or behaviour of its own.
 */
package com.calnolio.common.ide.external;

public class IDECommunicationHandler {
}
