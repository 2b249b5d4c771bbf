/*
 * Shows the posting lines of one external booking by running the drill-down script held in the
 * driller context. The script and its parameter list are loaded first. Then a process context
 * carrying the booking's ID is built and its system variables are set, and only after that does a
 * posting engine run the script, filling a builder that yields the detail table. Any load, server
 * or script failure ends as an ImportParseException.
 */
package com.calnolio.summa.parser.lnscript.drilldown;

import com.calnolio.common.dom.script.elements.Script;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.license.legacy.LicenseException;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.ResourceManager;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.etl.fsa.script.ParameterListExecutionDataProvider;
import com.calnolio.summa.client.sections.script.dataproviders.SummaScriptDataProvider;
import com.calnolio.summa.client.sections.script.etlprocesses.AbstractScriptETLProcess;
import com.calnolio.summa.parser.externalbooking.AbstractDetailRowLoader;
import com.calnolio.summa.parser.externalbooking.ExternalBookingNotPermittedDimensionContainer;
import com.calnolio.summa.shared.communication.servlet.imdb.ScriptNodeServlet;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext;
import com.calnolio.summa.shared.etl.fsa.ScriptContainer;
import com.calnolio.summa.shared.parsers.externalbooking.ExternalBooking;

import java.io.IOException;
import java.util.List;

import ln.base_data.i18n.UIText;
import ln.source.api.ScriptExecutionException;

import calnolio.api.dashboard.systemvariable.SystemVariableType;

/**
 * Runs the account's drill-down script for one posting: the script gets the posting's technical
 * ID (the ID of the external booking) and fills the posting lines.
 */
public class LNScriptDetailRowLoader extends AbstractDetailRowLoader {

	public LNScriptDetailRowLoader(ExternalBookingDrillerContext context, UserAbortController userAbortController) {
		super(context, userAbortController, null);
	}

	@Override
	protected ExternalBookingNotPermittedDimensionContainer loadExternalBookingDetails(ProcessLogger processLogger, UIContext uiContext,
			ExternalBooking externalBooking, String importType) throws ImportParseException, UserAbortedException {
		IdentifiableView drillDownScript = context.getDrillDownScript();
		if (drillDownScript == null) {
			// Without a configured drill-down script there is nothing to run, so the load fails
			// with a message for the user.
			throw new ImportParseException(UIText.DE("Für diese Buchung kann kein Drill-down auf Buchungszeilen angezeigt werden, da kein Skript für den Drill-down hinterlegt wurde!"));
		}

		// Declared outside the try so that the loaded values stay usable after it.
		Script script;
		ScriptContainer scriptContainer;
		List parameterList;
		try {
			// The resource is read through the ResourceManager and cast to Script; its parameters
			// come separately from the server, looked up by the script's object ID.
			Script scriptDOM = (Script) ResourceManager.getInstance().readResource(uiContext, drillDownScript, AbstractScriptETLProcess.SCRIPT_RESOURCE_CREATOR);
			parameterList = ((ScriptNodeServlet) ServletAccess.get(ScriptNodeServlet.class)).readParameterList(drillDownScript.getObjectID());
			// Builds the executable script from the resource DOM under the drill-down script's
			// name; the container pairs it with its view.
			script = AbstractScriptETLProcess.loadScriptAttributeMap(scriptDOM, drillDownScript.getName());
			scriptContainer = new ScriptContainer(drillDownScript, script);
		} catch (IOException | LicenseException | ServerAccessException e) {
			// IO, license and server errors while loading are wrapped, so callers handle one
			// exception type.
			throw new ImportParseException(e);
		}

		// The booking's ID goes into the process context; the data provider wraps the script's own
		// provider with the parameter list read above.
		PostingLinesDrillDownProcessContext processContext = new PostingLinesDrillDownProcessContext(drillDownScript.getNameData(), scriptContainer,
				externalBooking.getID(), new ParameterListExecutionDataProvider(
						new SummaScriptDataProvider(script, drillDownScript.getName(), drillDownScript.getObjectID()), parameterList));
		// The script sees that it runs as a posting drill-down and not from the designer.
		processContext.getDataProvider().initSystemVariableValue(SystemVariableType.EXECUTED_BY_DESIGNER, false);
		processContext.getDataProvider().initSystemVariableValue(SystemVariableType.IS_DRILLDOWN_POSTING, true);
		// Runs after both system variables are set and before the script executes.
		PostingLinesDrillDownETLProcess.setLNVariableValues(processContext);

		LNScriptExternalBookingBuilder postingBuilder = new LNScriptExternalBookingBuilder();
		postingBuilder.setUIContext(uiContext);
		// The builder gets the UI context and the SuSa assignment table OID before the script
		// starts adding lines.
		postingBuilder.setSuSaAssignmentTableOID(context.getSuSaAssignmentTableOID());
		// The last argument is true only when the context also holds a DMS script.
		LNScriptDMSDrillDownHeaderHelper headerHelper = new LNScriptDMSDrillDownHeaderHelper(context, uiContext, externalBooking,
				context.getDmsScript() != null);
		try {
			// The engine fills the builder while the script runs.
			LNScriptDrillDownScriptEngine.createForPosting(postingBuilder, headerHelper)
					.executeScript(processLogger, script, processContext.getDataProvider());
		} catch (ScriptExecutionException | ServerAccessException e) {
			// Script and server errors during execution become an ImportParseException, as load
			// errors do.
			throw new ImportParseException(e);
		}
		// The table is built only from what the script added to the builder during execution.
		return postingBuilder.createDetailSimpleTableReportAndCheckProfitCenterPermission();
	}
}
