package com.calnolio.summa.database.model.biintegration.caching.structure;

/**
 * Cache for a specific OLAP access interface (e.g. for XMLA caching)
 *
 */
public interface OLAPInterfaceCache {

}
