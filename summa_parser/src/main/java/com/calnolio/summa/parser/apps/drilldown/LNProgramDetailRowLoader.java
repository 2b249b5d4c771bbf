/*
 * Loads the detail rows of one external booking by running a drill-down program. The program
 * resource named by the context is read, an LNScriptExternalBookingBuilder and a posting
 * drill-down engine with a header helper for the booking are set up, and the program is started in
 * a runtime environment built from the context; the builder then yields the detail table. Read and
 * run failures become ImportParseException, and the execution context is shut down whenever start
 * returned one.
 */
package com.calnolio.summa.parser.apps.drilldown;

import com.calnolio.common.ide.io.IDEProgram;
import com.calnolio.common.ide.io.IDEProgramExecutionException;
import com.calnolio.common.ide.nodes.mainclasses.IDEExecutionContext;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.license.legacy.LicenseException;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.sarah.client.misc.ResourceManager;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.parser.externalbooking.AbstractDetailRowLoader;
import com.calnolio.summa.parser.externalbooking.ExternalBookingNotPermittedDimensionContainer;
import com.calnolio.summa.parser.lnscript.drilldown.LNScriptDMSDrillDownHeaderHelper;
import com.calnolio.summa.parser.lnscript.drilldown.LNScriptExternalBookingBuilder;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext;
import com.calnolio.summa.shared.parsers.externalbooking.ExternalBooking;

import java.io.IOException;

import ln.base_data.i18n.UIText;

import calnolio.api.dashboard.fidataaccess.engines.drilldown.LNScriptDrillDownEngine;
import calnolio.api.dashboard.systemvariable.SystemVariableType;

/**
 * Runs the account's drill-down program for one posting; the program fills the posting lines
 * through the posting engine, whose header helper holds the posting.
 */
public class LNProgramDetailRowLoader extends AbstractDetailRowLoader {

    public LNProgramDetailRowLoader(ExternalBookingDrillerContext context, UserAbortController uc) {
        super(context, uc, null);
    }

    @Override
    protected ExternalBookingNotPermittedDimensionContainer loadExternalBookingDetails(ProcessLogger pl, UIContext uiContext,
            ExternalBooking externalBooking, String importType) throws ImportParseException, UserAbortedException {
        final IdentifiableView drillDownScript = this.context.getDrillDownScript();
        // Without a drill-down script there is nothing to run, so the method fails at once with a
        // user-facing message.
        if (drillDownScript == null) {
            throw new ImportParseException(UIText.DE("Für diese Buchung kann kein Drill-down auf Buchungszeilen angezeigt werden, da kein Skript für den Drill-Down hinterlegt wurde!"));
        }

        // Declared outside the try so finally can reach it; it stays null if the resource read,
        // setup or start throws, and then there is nothing to shut down.
        IDEExecutionContext ideExecutionContext = null;
        try {
            // The cast assumes the resource read with the IDE program creator yields an
            // IDEProgram.
            final IDEProgram program = (IDEProgram) ResourceManager.getInstance().readResource(uiContext, drillDownScript, ResourceManager.IDE_PROGRAM_RESOURCE_CREATOR);
            final LNScriptExternalBookingBuilder builder = new LNScriptExternalBookingBuilder();
            builder.setUIContext(uiContext);
            builder.setSuSaAssignmentTableOID(this.context.getSuSaAssignmentTableOID());
            // The header helper gets the booking and a flag that is true only when the context has
            // a DMS script.
            final LNScriptDrillDownEngine engine = LNProgramDrillDownEngine.createForPosting(builder,
                    new LNScriptDMSDrillDownHeaderHelper(this.context, uiContext, externalBooking, this.context.getDmsScript() != null));

            // The program fills the builder while it runs; it is read only after start returns.
            ideExecutionContext = program.start(ProgramDrillDownUtil.createRuntimeEnvironment(this.context, pl, program, engine,
                    this.context.getDrillDownModuleMap(), SystemVariableType.IS_DRILLDOWN_POSTING));
            // The result comes from the builder, not from the program; profit center permissions
            // are checked while the table is made.
            return builder.createDetailSimpleTableReportAndCheckProfitCenterPermission();
        } catch (IOException | IDEProgramExecutionException | ServerAccessException | LicenseException e) {
            // The four checked failures are wrapped with their cause; UserAbortedException isn't
            // caught and leaves as declared.
            throw new ImportParseException(e);
        } finally {
            if (ideExecutionContext != null) {
                ideExecutionContext.shutdown();
            }
        }
    }
}
