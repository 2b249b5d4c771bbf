/*
 * Supplies a prebuilt expected subtree that include_retrograde splices in.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.test;

public interface Snapshot {

    ConsolidatableSnapshotElement createSnapshot();

}
