/*
 * Marker type joining a valuation level node and a structure resource.
 */
package com.calnolio.summa.database.model.datalevel.rql;

public interface RQLValuationLevel extends RQLValuationLevelNode, ValuationLevelStructureResource {

}
