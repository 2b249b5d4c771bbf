/*
 * Runs a script as a DMS drill-down ETL process. configureDataProvider takes the first context,
 * looks up LN_DMSCode through that context's data provider, converts the context's DMS code to the
 * variable's current data type and stores it there.
 */
package com.calnolio.summa.parser.lnscript.dms;

import com.calnolio.common.dom.script.util.DOMVariableDataProvider;
import com.calnolio.lisa.datawrapper.DataUtil;
import com.calnolio.summa.client.etl.fsa.ETLProcessContext;
import com.calnolio.summa.client.sections.script.etlprocesses.AbstractScriptETLProcess;
import com.calnolio.summa.shared.etl.fsa.AbstractScriptContainer;
import com.calnolio.summa.shared.etl.fsa.ETLEngineExecutionException;

import java.util.LinkedHashMap;

import ln.base_data.other.UUID;
import ln.base_data.other.UserDefinedDataType;

import calnolio.api.dashboard.systemvariable.SystemVariableType;

/**
 * Konkrete Implementierung des <code>ETLProcess</code> zur Ausf&uuml;hrung des
 * DMS Drill Down Skriptes.
 */
public class DMSScriptETLProcess extends AbstractScriptETLProcess {


    public DMSScriptETLProcess(LinkedHashMap<AbstractScriptContainer, ETLProcessContext> containerMap) throws ETLEngineExecutionException {
        super(containerMap, SystemVariableType.IS_DMS_DRILLDOWN);
    }

    @Override
    protected DMSETLProcessContext getFirstContext() {
        // Narrows the base result with a cast, so a first context of any other type throws
        // ClassCastException.
        return (DMSETLProcessContext)super.getFirstContext();
    }

    protected void configureDataProvider(SystemVariableType systemVariableType) throws ETLEngineExecutionException {
        final DMSETLProcessContext dmsProcContext = getFirstContext();
        final DOMVariableDataProvider dataProvider = dmsProcContext.getDataProvider();
        // Value change handling is turned off while the variable is set. The finally block turns
        // it back on even when the lookup or the conversion throws.
        dataProvider.disableValueChangeHandler(false);
        try {
            final UUID ldrLnUUID = dataProvider.getLNVariableUUIDfor("LN_DMSCode");
            // The target type is taken from the variable's existing value, so the string code is
            // converted to whatever type LN_DMSCode already holds.
            final UserDefinedDataType dataType = UserDefinedDataType.valueOf(dataProvider.getValue(ldrLnUUID).getDataType());
            dataProvider.setValue(ldrLnUUID, DataUtil.convertValue(dataType, dmsProcContext.getDmsCode()));
        } finally {
            dataProvider.enableValueChangeHandler();
        }
    }
}
