/*
 * Runs an account-rows drill-down script. Before execution it copies the year, period, legal
 * entity and data source combination rows from its first context into the script's LN variables.
 * The period is written as both the start and the end of the range, so the script reads exactly
 * one period.
 */
package com.calnolio.summa.parser.lnscript.drilldown;

import com.calnolio.common.dom.script.util.DOMVariableDataProvider;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.summa.client.etl.fsa.ETLProcessContext;
import com.calnolio.summa.client.sections.script.etlprocesses.AbstractScriptETLProcess;
import com.calnolio.summa.shared.etl.fsa.AbstractScriptContainer;
import com.calnolio.summa.shared.etl.fsa.ETLEngineExecutionException;
import com.calnolio.summa.shared.etl.fsa.ETLParseException;

import java.util.LinkedHashMap;

import calnolio.api.dashboard.systemvariable.SystemVariableType;

public class AccountRowsDrillDownETLProcess extends AbstractScriptETLProcess {

    public AccountRowsDrillDownETLProcess(LinkedHashMap<AbstractScriptContainer, ETLProcessContext> containerMap) throws ETLEngineExecutionException {
        super(containerMap, SystemVariableType.IS_DRILLDOWN_ACCOUNTROWS);
    }

    /**
     * Static, and takes all values from the given context. An ImportParseException raised while
     * building the combination rows is wrapped as ETLParseException.
     */
    public static void setLNVariableValues(AccountRowsDrillDownProcessContext context) throws ETLParseException {
        final DOMVariableDataProvider dataProvider = context.getDataProvider();
        dataProvider.disableValueChangeHandler(false);
        try {
            // Jahr
            updateValue(dataProvider, "LN_FiscalYear", context.getYear());
            // Perioden
            final int period = context.getPeriod();
            // From and to get the same value: period 3 yields the range 3 to 3.
            updateValue(dataProvider, "LN_PeriodFrom", period);
            updateValue(dataProvider, "LN_PeriodTo", period);
            // Buchungskreis
            updateValue(dataProvider, "LN_LegalEntity", context.getCompany());
            // Kontenkombinationen
            try {
                updateCollectionValue(dataProvider, "LN_CombinationList", context.getDataSourceCombinations());
            } catch (ImportParseException e) {
                throw new ETLParseException(e);
            }
        } finally {
            dataProvider.enableValueChangeHandler();
        }
    }

    protected AccountRowsDrillDownProcessContext getContext() {
        return (AccountRowsDrillDownProcessContext)super.getFirstContext();
    }

    protected void configureDataProvider(SystemVariableType systemVariableType) throws ETLEngineExecutionException {
        try {
            // ETLParseException is rewrapped as ETLEngineExecutionException, the type this method
            // declares.
            setLNVariableValues(getContext());
        } catch (ETLParseException e) {
            throw new ETLEngineExecutionException(e);
        }
    }
}
