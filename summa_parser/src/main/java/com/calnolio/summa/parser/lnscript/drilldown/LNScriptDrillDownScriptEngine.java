/*
 * Script engine for LN script drill-downs. It carries the booking builder, an optional header
 * helper, an execution type and an invert-values flag, and exposes them through the
 * LNScriptDrillDownEngine interface. Instances come only from the two factories, because the
 * constructor is private.
 */
package com.calnolio.summa.parser.lnscript.drilldown;

import com.calnolio.common.dom.base.DefaultDOMExecutionContext;
import com.calnolio.common.dom.script.elements.ScriptEngine;
import com.calnolio.summa.client.sections.script.ScriptExecutionUtil;
import com.calnolio.summa.shared.parsers.lnscript.drilldown.AbstractLNScriptDrillDownHeaderHelper;

import calnolio.api.dashboard.fidataaccess.engines.drilldown.DrillDownHeaderHelper;
import calnolio.api.dashboard.fidataaccess.engines.drilldown.LNScriptDrillDownEngine;

public class LNScriptDrillDownScriptEngine extends ScriptEngine implements LNScriptDrillDownEngine {

    private final LNScriptExternalBookingBuilder builder;
    private final AbstractLNScriptDrillDownHeaderHelper headerHelper;
    private final ExecutionType executionType;
    private final boolean invertValues;

    /**
     * Account-rows mode has no header helper, so getHelper returns null for engines made here.
     */
    public static ScriptEngine createForAccountRowsDrillDown(LNScriptExternalBookingBuilder builder,
                                                             boolean invertValues) {
        return new LNScriptDrillDownScriptEngine(builder, ExecutionType.ACCOUNT_ROWS, null, invertValues);
    }

    /**
     * Posting mode takes a header helper and never inverts values.
     */
    public static ScriptEngine createForPosting(LNScriptExternalBookingBuilder builder,
                                                AbstractLNScriptDrillDownHeaderHelper headerHelper) {
        return new LNScriptDrillDownScriptEngine(builder, ExecutionType.POSTING, headerHelper, false);
    }

    private LNScriptDrillDownScriptEngine(LNScriptExternalBookingBuilder builder,
                                          ExecutionType executionType,
                                          AbstractLNScriptDrillDownHeaderHelper headerHelper,
                                          boolean invertValues) {
        // Each engine gets a new default execution context built from ScriptExecutionUtil's
        // properties map, and passes false to the base engine.
        super(new DefaultDOMExecutionContext(ScriptExecutionUtil.getExecutionPropertiesMap()), false);
        this.builder = builder;
        this.headerHelper = headerHelper;
        this.executionType = executionType;

        this.invertValues = invertValues;
    }

    @Override
    public LNScriptExternalBookingBuilder getBuilder() {
        return builder;
    }

    public DrillDownHeaderHelper getHelper() {
        return headerHelper;
    }

    /**
     * Only an engine from createForAccountRowsDrillDown can return true here.
     */
    public boolean isInvertValues() {
        return invertValues;
    }

    public ExecutionType getExecutionType() {
        return executionType;
    }
}
