/*
 * Collects the object ids of data sources, ETL processes and script nodes met while import
 * configurations are restored from XML. One instance is kept per restore in the restore context's
 * transient cache under CACHE_KEY, so every caller in the same restore adds to the same three
 * sets. containsId then reports whether an id was gathered by any of them.
 */
package com.calnolio.summa.database.model.susaimport;

import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.etl.fsa.ETLProcessNode;
import com.calnolio.summa.database.model.script.ScriptNode;

import java.util.HashSet;
import java.util.Set;

/**
 * Helper container that collects ids during a restore of import configurations for legacy script nodes.
 */
public class SuSaImportParameterLegacyHelper {

    private static final String CACHE_KEY = "SuSaImportParameterLegacyHelper";
    private final Set<Long> dataSourceIds = new HashSet<>();
    private final Set<Long> etlProcessIds = new HashSet<>();
    private final Set<Long> scriptNodeIds = new HashSet<>();

    public static SuSaImportParameterLegacyHelper getLegacyHelper() {

        SuSaImportParameterLegacyHelper helper = (SuSaImportParameterLegacyHelper)XMLRestoreContext.current()
                .getTransientCache().getProperty(CACHE_KEY);
        // Created on the first call and cached, so later calls in the same restore get this same
        // instance.
        if (helper == null) {
            helper = new SuSaImportParameterLegacyHelper();
            XMLRestoreContext.current().getTransientCache().putProperty(CACHE_KEY, helper);
        }
        return helper;

    }

    public void addDataSource(DataSource dataSource) {
        dataSourceIds.add(dataSource.getObjectID());
    }

    public void addETLProcess(ETLProcessNode etlProcess) {
        etlProcessIds.add(etlProcess.getObjectID());
    }

    /**
     * Filters for ScriptNodes, other IDs are discarded
     *
     * @param elementOid the ID belonging to some node
     */
    public void addNode(long elementOid) {
        // Looks the id up in the current restore context, so the node must already be restored
        // when this is called.
        if (XMLRestoreContext.getIdentifiableThrowRuntimeException(elementOid) instanceof ScriptNode) {
            scriptNodeIds.add(elementOid);
        }
    }

    boolean containsId(long oid) {
        // An id found in any one of the three sets counts as contained.
        return dataSourceIds.contains(oid) || etlProcessIds.contains(oid) || scriptNodeIds.contains(oid);
    }

}
