/*
 * Marker interface with no methods; implementers supply their own cache state.
 */
package com.calnolio.summa.database.model.biintegration.caching.structure;

public interface XMLACache {

}
