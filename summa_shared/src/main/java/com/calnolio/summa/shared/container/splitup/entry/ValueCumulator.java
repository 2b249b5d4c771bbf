/*
 * Declares an empty interface with no methods to implement.
 */
package com.calnolio.summa.shared.container.splitup.entry;

public interface ValueCumulator {
}
