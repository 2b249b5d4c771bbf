/*
 * Forward-only iteration over Value objects, without removal.
 */
package com.calnolio.summa.parser.util.datasource;

public interface ValueIterator {

    boolean hasNext();

    Value next();

}
