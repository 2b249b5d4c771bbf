/*
 * Responds to a pressed hyperlink on an external booking by running the DMS drill-down app set in
 * the driller context, passing the link target as the DMS value. The app's delegate class chooses
 * the path: an lnscript goes through a DMS script ETL process, anything else is started as an IDE
 * program. On both paths server access errors get their own error display and the other checked
 * failures an error dialog on the UI window showing the root cause. A user abort ends the script
 * path silently.
 */
package com.calnolio.summa.parser.externalbooking;

import com.calnolio.common.dom.script.elements.Script;
import com.calnolio.common.ide.io.IDEProgram;
import com.calnolio.common.ide.io.IDEProgramExecutionException;
import com.calnolio.common.ide.nodes.mainclasses.IDEExecutionContext;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.license.legacy.LicenseException;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.sarah.client.communication.framework.ServerAccessUIUtil;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.ResourceManager;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.etl.fsa.script.ParameterListExecutionDataProvider;
import com.calnolio.summa.client.sections.script.ScriptExecutionUtil;
import com.calnolio.summa.client.sections.script.dataproviders.SummaScriptDataProvider;
import com.calnolio.summa.client.sections.script.etlprocesses.AbstractScriptETLProcess;
import com.calnolio.summa.parser.apps.drilldown.ProgramDrillDownUtil;
import com.calnolio.summa.parser.lnscript.dms.DMSETLProcessContext;
import com.calnolio.summa.parser.lnscript.dms.DMSScriptETLProcess;
import com.calnolio.summa.parser.lnscript.dms.DMSScriptEngine;
import com.calnolio.summa.shared.communication.servlet.imdb.ScriptNodeServlet;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext;
import com.calnolio.summa.shared.etl.fsa.ETLEngineExecutionException;
import com.calnolio.summa.shared.etl.fsa.ScriptContainer;
import com.calnolio.summa.shared.parsers.externalbooking.ExternalBooking;

import java.io.IOException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.i18n.UIText;
import ln.base_data.num.Int32;
import ln.base_data.text.Name;
import ln.base_data.text.TextBlock;
import ln.base_util.ThrowableUtil;
import ln.base_util.Util;

import calnolio.api.dashboard.systemvariable.DefaultConfigurableSystemVariables;
import calnolio.api.dashboard.systemvariable.SystemVariableType;

public class DMSDrillDownHyperlinkHandler implements ExternalBooking.HyperlinkProperty.HyperLinkHandler {
	
	private final ExternalBookingDrillerContext drillerContext;
	private final UIContext uiContext;
	
	public DMSDrillDownHyperlinkHandler(ExternalBookingDrillerContext drillerContext, UIContext uiContext) {
		this.drillerContext = drillerContext;
		this.uiContext = uiContext;
	}

	@Override
	public void handleLinkPressed(ProcessLogger logger, ExternalBooking.HyperlinkProperty hyperlinkProperty) {
		IdentifiableView drillDownApp = this.drillerContext.getDmsScript();
		// Only this exact delegate class string selects the script path; every other value,
		// including null, falls to the IDE program path.
		if (Util.equals(drillDownApp.getDelegateClass(), "com.calnolio.summa.database.model.script.ScriptNode")) { // the drilldown program is a lnscript
			runScriptDrillDown(logger, drillDownApp, hyperlinkProperty);
		} else { // the drilldown program is an ide program
			runProgramDrillDown(logger, drillDownApp, drillerContext.getDMSModuleMap(), hyperlinkProperty);
		}
	}
	
	/**
	 * Builds a one-entry script process around the DMS script and runs it with a fresh
	 * DMSScriptEngine; the hyperlink target travels in the DMSETLProcessContext.
	 */
	private void runScriptDrillDown(ProcessLogger logger, IdentifiableView dmsScript, ExternalBooking.HyperlinkProperty hyperlinkProperty) {
		try {
			// The script is read as a client resource, while its parameter list is fetched from
			// the server by the script's object ID.
			Script script = (Script)ResourceManager.getInstance().readResource(uiContext, dmsScript, AbstractScriptETLProcess.SCRIPT_RESOURCE_CREATOR);
			ScriptContainer container = new ScriptContainer(dmsScript, script);
			List parameter = ((ScriptNodeServlet)ServletAccess.get(ScriptNodeServlet.class)).readParameterList(dmsScript.getObjectID());
    		// Merge attribute values to get unpacked script
    		Script unpackedScript = AbstractScriptETLProcess.loadScriptAttributeMap(
    				script, dmsScript.getName());
    		// The process takes a map from container to process context; here it holds just the
    		// single DMS script.
    		LinkedHashMap containerToContextMap = new LinkedHashMap<>();
    		ParameterListExecutionDataProvider dataProvider = new ParameterListExecutionDataProvider(
    				new SummaScriptDataProvider(unpackedScript, dmsScript.getName(), dmsScript.getObjectID()), parameter);
    		// These two system variables flag the run as a DMS drill-down that was not started
    		// from the designer, so the script can tell how it was called.
    		dataProvider.initSystemVariableValue(SystemVariableType.EXECUTED_BY_DESIGNER, false);
    		dataProvider.initSystemVariableValue(SystemVariableType.IS_DMS_DRILLDOWN, true);
    		// The hyperlink target is what hands the clicked booking's DMS value to the script.
    		containerToContextMap.put(container, new DMSETLProcessContext(dmsScript.getNameData(), container, hyperlinkProperty.getTarget(), dataProvider));
    		DMSScriptETLProcess process = new DMSScriptETLProcess(containerToContextMap);
    		DMSScriptEngine engine = new DMSScriptEngine(ScriptExecutionUtil.getExecutionPropertiesMap());
    		process.execute(logger, engine);
		} catch (ServerAccessException se) {
			ServerAccessUIUtil.showErrorMessage(null, se);
		}  catch (UserAbortedException uae) {
		} catch (ETLEngineExecutionException | IOException | LicenseException e) {
			// The dialog shows the root cause's message rather than that of the wrapping
			// exception.
			Throwable cause = ThrowableUtil.getCause(e);
			LNOptionPane.showErrorMessage(
					this.uiContext.getXWindow(),
					UIText.DE("Fehler beim Anzeigen des Hyperlinks"),
					TextBlock.safeValueOf(cause.getMessage()));
		}
	}

	/**
	 * Starts the IDE program with a runtime environment whose system variables carry the hyperlink
	 * target as the DMS code, along with the driller context, logger and module map.
	 */
	private void runProgramDrillDown(ProcessLogger logger,
			IdentifiableView dmsProgram, Map<Name, Int32> dmsModuleMap, ExternalBooking.HyperlinkProperty hyperlinkProperty) {
		IDEExecutionContext context = null;
		try {
			IDEProgram program = (IDEProgram)ResourceManager.getInstance().readResource(uiContext, dmsProgram, ResourceManager.IDE_PROGRAM_RESOURCE_CREATOR);
			// The context is assigned only if start returns normally, so the finally block shuts
			// it down right after a successful start and does nothing after a failure.
			context = program.start(ProgramDrillDownUtil.createRuntimeEnvironment(
					this.drillerContext, logger, program, null, 
					dmsModuleMap, new DefaultConfigurableSystemVariables().setDMSCode(hyperlinkProperty.getTarget()), 
					false, SystemVariableType.IS_DMS_DRILLDOWN));
		} catch (ServerAccessException se) {
			// server access errors are shown with no parent window
			ServerAccessUIUtil.showErrorMessage(null, se);
			return;
		} catch (IDEProgramExecutionException | ImportParseException | IOException | LicenseException e) {
			// As on the script path, the root cause's message is shown in a dialog on the UI
			// window.
			Throwable cause = ThrowableUtil.getCause(e);
			LNOptionPane.showErrorMessage(
					this.uiContext.getXWindow(),
					UIText.DE("Fehler beim Anzeigen des Hyperlinks"),
					TextBlock.safeValueOf(cause.getMessage()));
		} finally {
			// The null check covers every failure before start returns, including the server
			// access path, whose return still runs this block.
			if (context != null) {
				context.shutdown();
			}
		}
	}
	

}
