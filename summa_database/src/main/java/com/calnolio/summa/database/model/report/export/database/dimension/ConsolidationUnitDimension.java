package com.calnolio.summa.database.model.report.export.database.dimension;

import com.calnolio.sarah.server.model.export.DBExportException;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;

import java.util.Map;
import java.util.Set;

/**
 * Dimension containing the hierarchy of consolidatables.
 */
public interface ConsolidationUnitDimension {

    /**
     * Get the consolidatable list in the database, if necessary create one first.
     * 
     * @return A map mapping the UID of each consolidatable to its name.
     */
    public Map<String, String> getOrCreateConsolidatableDimension() throws DBExportException;

    /**
     * Get the database set of the consolidation unit dimension.
     * 
     * @return UID of all database elements of the consolidation unit dimension. 
     */
    public Set<Long> getConsolidatables();
    
    /**
     * Get the UIDs of the consolidation unit dimension leafes.
     * 
     * @return The UIDs of the consolidation unit dimension leafes. Can be {@code null}.
     */
    public Set<String> getConsolidationUnitLeafs();
    
    /**
     * Get additional consolidatables to export. Consolidatables that should be exported have to
     * be returned only if they are needed because of drilldown in the <b>PositionTable</b>.
     * 
     * @return The database OID of additional consolidatable UIDs which are not contained in the consolidation unit dimension.
     */
    public Set<Long> getAdditionalConsolidatablesToExport();
    
    /**
     * Handles the given consolidation unit.
     * 
     * @param consolidatables Contains all uids of all consolidatables that are currently contained in the database.
     * @param oe The consolidation unit to be handled
     */
    public void handleConsolidatable(Map<String, String> consolidatables, OrganisationElement oe) throws DBExportException;
    
    /**
     * Deletes the consolidatables that are contained in the map which was given in the last
     * getOrCreateConsolidatableDimension(..) call but not in the given map. The consolidatables are also
     * deleted in <b>lnDataDimension</b>.
     * 
     * @param consolidatables The consolidatable list actually contained in the database.
     */
    public void deleteRemainingConsolidatables(Map<String, String> consolidatables) throws DBExportException;
    
}
