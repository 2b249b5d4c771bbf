/*
 * Holds the fixed settings that a drill-down script run reads through the engine interface: the
 * booking builder that collects results, the execution type, an optional header helper and a
 * value-inversion flag. Instances come only from the two factories, and each factory pairs its
 * execution type with the settings that mode uses. All fields are final and set once in the
 * constructor.
 */
package com.calnolio.summa.parser.apps.drilldown;

import com.calnolio.summa.parser.lnscript.drilldown.LNScriptExternalBookingBuilder;
import com.calnolio.summa.shared.parsers.lnscript.drilldown.AbstractLNScriptDrillDownHeaderHelper;

import calnolio.api.dashboard.fidataaccess.engines.drilldown.DrillDownHeaderHelper;
import calnolio.api.dashboard.fidataaccess.engines.drilldown.LNScriptDrillDownEngine;

public class LNProgramDrillDownEngine implements LNScriptDrillDownEngine {

    private final LNScriptExternalBookingBuilder builder;
    /**
     * Null for engines made by createForAccountRowsDrillDown, so getHelper returns null in that
     * mode.
     */
    private final AbstractLNScriptDrillDownHeaderHelper helper;
    private final ExecutionType executionType;

    private final boolean invertValues;

    public static LNScriptDrillDownEngine createForAccountRowsDrillDown(final LNScriptExternalBookingBuilder builder, final boolean invertValues) {
        return new LNProgramDrillDownEngine(builder, LNScriptDrillDownEngine.ExecutionType.ACCOUNT_ROWS, null, invertValues);
    }

    public static LNScriptDrillDownEngine createForPosting(final LNScriptExternalBookingBuilder builder, final AbstractLNScriptDrillDownHeaderHelper helper) {
        // Posting mode always passes false for inversion; only the account-rows factory takes a
        // caller-chosen flag.
        return new LNProgramDrillDownEngine(builder, LNScriptDrillDownEngine.ExecutionType.POSTING, helper, false);
    }

    private LNProgramDrillDownEngine(final LNScriptExternalBookingBuilder builder, final ExecutionType executionType, final AbstractLNScriptDrillDownHeaderHelper helper, final boolean invertValues) {
        this.builder = builder;
        this.helper = helper;
        this.executionType = executionType;
        this.invertValues = invertValues;
    }

    @Override
    public LNScriptExternalBookingBuilder getBuilder() {
        return this.builder;
    }

    public DrillDownHeaderHelper getHelper() {
        return this.helper;
    }

    public boolean isInvertValues() {
        return this.invertValues;
    }

    public ExecutionType getExecutionType() {
        return this.executionType;
    }
}
