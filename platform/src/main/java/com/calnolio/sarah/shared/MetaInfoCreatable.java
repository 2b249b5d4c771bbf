/*
 * An empty interface that declares no methods, so implementing it adds no behaviour.
 */
package com.calnolio.sarah.shared;

public interface MetaInfoCreatable {
}
