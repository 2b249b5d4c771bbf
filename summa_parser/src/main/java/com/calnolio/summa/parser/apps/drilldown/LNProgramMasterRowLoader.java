/*
 * Loads the master rows of an account drill-down by running the drill-down script stored in the
 * context. The script is read as an IDE program and started in a runtime environment whose engine
 * carries a new booking builder, which the script fills. The voucher table, account table, posting
 * data and used columns of the result are then read from that same builder. The execution context
 * is shut down in the finally block whether the run succeeds or fails.
 */
package com.calnolio.summa.parser.apps.drilldown;

import com.calnolio.common.ide.io.IDEProgram;
import com.calnolio.common.ide.io.IDEProgramExecutionException;
import com.calnolio.common.ide.nodes.mainclasses.IDEExecutionContext;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.license.legacy.LicenseException;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.util.status.StatusListener;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.sarah.client.misc.ResourceManager;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.misc.externalBooking.ExternalBookingDrillerResult;
import com.calnolio.summa.client.sections.BookingUtil;
import com.calnolio.summa.parser.externalbooking.AbstractMasterRowLoader;
import com.calnolio.summa.parser.lnscript.drilldown.LNScriptExternalBookingBuilder;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import java.io.IOException;
import java.util.ArrayList;

import ln.base_data.i18n.UIText;

import calnolio.api.dashboard.fidataaccess.engines.drilldown.LNScriptDrillDownEngine;
import calnolio.api.dashboard.systemvariable.SystemVariableType;

public class LNProgramMasterRowLoader extends AbstractMasterRowLoader {

    public LNProgramMasterRowLoader(ExternalBookingDrillerContext context, UserAbortController uc, StatusListener sl) {
        super(context, uc, sl);
    }

    @Override
    protected ExternalBookingDrillerResult loadExternalBookingDrillerResult(final ProcessLogger pl) throws ImportParseException, UserAbortedException {

        final IdentifiableView drillDownScript = this.context.getDrillDownScript();
        // Without a script there is nothing to run, so the drill-down fails early with a
        // user-facing message and never reaches the resource read.
        if (drillDownScript == null) {
            throw new ImportParseException(UIText.DE("Für dieses Konto kann kein Drill-down auf Buchungssatzebene angezeigt werden, da kein Skript für den Drill-Down hinterlegt wurde!"));
        }

        // Declared before the try so that the finally block can reach it.
        IDEExecutionContext ideExecutionContext = null;

        try {
            final IDEProgram program = (IDEProgram) ResourceManager.getInstance().readResource(null, drillDownScript, ResourceManager.IDE_PROGRAM_RESOURCE_CREATOR);
            final ExternalBookingDrillerResult result = new ExternalBookingDrillerResult(UIText.DE("Kontozeilen"));

            final LNScriptExternalBookingBuilder builder = new LNScriptExternalBookingBuilder();
            // BookingUtil decides inversion from the context's account dimension; the cast throws
            // a ClassCastException if that dimension holds another type.
            final LNScriptDrillDownEngine engine = LNProgramDrillDownEngine.createForAccountRowsDrillDown(builder, BookingUtil.invertViewValue((AccountTreeDataNode) this.context.getDimension("account")));

            // IS_DRILLDOWN_ACCOUNTROWS is handed on as the boolean system variable to set for this
            // run. The tables below are read from the same builder the engine exposes to the
            // script.
            ideExecutionContext = program.start(ProgramDrillDownUtil.createRuntimeEnvironment(this.context, pl, program, engine, this.context.getDrillDownModuleMap(), SystemVariableType.IS_DRILLDOWN_ACCOUNTROWS));

            SimpleTableReport table = builder.createMasterSimpleTableReport(this.context.getDisplayedValue());
            builder.fillPostingContainer(result);
            result.setBelegeTable(table);
            result.setAccountTable(builder.createAccountTable(this.context.getDisplayedValue()));
            result.setUsedColumns(new ArrayList<>(builder.getUsedColumns()));

            return result;

        } catch (IOException | IDEProgramExecutionException | ServerAccessException | LicenseException e) {
            // Read, run, server and license failures are all wrapped, so the method only declares
            // ImportParseException and UserAbortedException.
            throw new ImportParseException(e);

        } finally {
            // Ausführungskontext runterfahren; the context is still null when reading or
            // starting failed.
            if (ideExecutionContext != null)
                ideExecutionContext.shutdown();
        }
    }
}
