/*
 * Wraps another script variable provider so that five reserved variable names keep their values in
 * local maps instead of the wrapped provider. Writes under a reserved name go to the local maps.
 * Reads check the local map by ID first and otherwise delegate, so a reserved variable never
 * written here still reads from the wrapped provider.
 */
package com.calnolio.summa.client.sections.script.dataproviders;

import com.calnolio.common.dom.script.util.AbstractDelegateScriptDataProvider;
import com.calnolio.common.dom.script.util.DOMVariableDataProvider;
import com.calnolio.lisa.datawrapper.data.ScriptTable;

import java.util.Arrays;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import ln.base_data.Data;
import ln.base_data.other.UUID;

public class FinancialWarehouseDataProvider extends AbstractDelegateScriptDataProvider {
    /**
     * Reserved names, matched by exact, case-sensitive equality.
     */
    private static final List<String> localVariableNames = Arrays.asList("LN_BundleCode", "LN_DataLevel", "LN_LegalEntity", "LN_AdjustmentLevel", "LN_LastFinancialPosting");
    /**
     * Concurrent maps keyed by variable or table ID; ConcurrentHashMap rejects null values, so
     * storing a null here throws NullPointerException.
     */
    private final Map<UUID, Data> localDataValues = new ConcurrentHashMap<>();
    private final Map<UUID, ScriptTable> localTableValues = new ConcurrentHashMap<>();

    public FinancialWarehouseDataProvider(DOMVariableDataProvider dataProvider) {
        super(dataProvider);
    }

    @Override
    protected void setVariableValue(UUID variableID, Data data) {
        // The name is resolved on every write; for example, setting LN_DataLevel stores locally,
        // while any unlisted name is forwarded.
        if (localVariableNames.contains(super.getName(variableID))) {
            localDataValues.put(variableID, data);
        } else {
            super.setVariableValue(variableID, data);
        }
    }

    @Override
    protected Data getVariableValue(UUID variableID) {
        if (localDataValues.containsKey(variableID)) {
            return localDataValues.get(variableID);
        }
        return super.getVariableValue(variableID);
    }

    @Override
    protected ScriptTable getScriptTableValue(UUID tableID) {
        // Lookup is by ID alone, so a table stored under a reserved name is returned before any
        // delegation.
        if (localTableValues.containsKey(tableID)) {
            return localTableValues.get(tableID);
        }
        return super.getScriptTableValue(tableID);
    }

    @Override
    protected void setScriptTableValue(UUID tableID, ScriptTable dataTable) {
        if (localVariableNames.contains(super.getName(tableID))) {
            localTableValues.put(tableID, dataTable);
        } else {
            super.setScriptTableValue(tableID, dataTable);
        }
    }
}
