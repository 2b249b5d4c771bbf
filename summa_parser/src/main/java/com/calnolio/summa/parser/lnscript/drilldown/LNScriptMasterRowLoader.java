/*
 * Builds the account-rows drill-down for one account by running the account's drill-down script.
 * First it loads the script resource, reads its parameter list from the server and builds the
 * script's attribute map, turning I/O, license and server errors into ImportParseException. It
 * then builds a process context from the booking month, company and data source dimensions, sets
 * system and LN variables on its data provider, and runs the script engine into an
 * LNScriptExternalBookingBuilder. Finally it turns the rows the script collected into the result's
 * tables, posting containers and used columns.
 */
package com.calnolio.summa.parser.lnscript.drilldown;

import com.calnolio.common.dom.script.elements.Script;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.license.legacy.LicenseException;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.util.status.StatusListener;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.sarah.client.communication.framework.servlet.ServletAccess;
import com.calnolio.sarah.client.misc.ResourceManager;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.etl.fsa.script.ParameterListExecutionDataProvider;
import com.calnolio.summa.client.misc.externalBooking.ExternalBookingDrillerResult;
import com.calnolio.summa.client.sections.BookingUtil;
import com.calnolio.summa.client.sections.script.dataproviders.SummaScriptDataProvider;
import com.calnolio.summa.client.sections.script.etlprocesses.AbstractScriptETLProcess;
import com.calnolio.summa.parser.externalbooking.AbstractMasterRowLoader;
import com.calnolio.summa.parser.lnscript.LNScriptParserConfig;
import com.calnolio.summa.parser.util.DefaultCombinationAlreadyHandledChecker;
import com.calnolio.summa.shared.communication.servlet.imdb.ScriptNodeServlet;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext;
import com.calnolio.summa.shared.etl.fsa.ETLParseException;
import com.calnolio.summa.shared.etl.fsa.ScriptContainer;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import ln.base_data.i18n.UIText;
import ln.source.api.ScriptExecutionException;

import calnolio.api.dashboard.systemvariable.SystemVariableType;

public class LNScriptMasterRowLoader extends AbstractMasterRowLoader {

	public LNScriptMasterRowLoader(ExternalBookingDrillerContext context_, UserAbortController userAbortController_, StatusListener statusListener_) {
		super(context_, userAbortController_, statusListener_);
	}

	@Override
	protected ExternalBookingDrillerResult loadExternalBookingDrillerResult(ProcessLogger processLogger)
			throws ImportParseException, UserAbortedException {
		
		LNScriptParserConfig lnScriptParserConfig = new LNScriptParserConfig(context.getParserContext());
		
		IdentifiableView drillDownScript;
		Script script;
		ScriptContainer scriptContainer;
		List parameterList;
		
		try {
			drillDownScript = context.getDrillDownScript();
			// With no script stored for the account there is nothing to run, so the user gets a
			// message saying that no drill-down on booking level can be shown.
			if (drillDownScript == null) {
				throw new ImportParseException(UIText.DE("Für dieses Konto kann kein Drill-down auf Buchungssatzebene angezeigt werden, da kein Skript für den Drill-down hinterlegt wurde!"));
			}
			
			Script scriptDOM = (Script) ResourceManager.getInstance().readResource(null, 
					drillDownScript, AbstractScriptETLProcess.SCRIPT_RESOURCE_CREATOR);
			// The parameter list read here by object ID is wrapped into the data provider below,
			// so the script runs with its stored parameters.
			parameterList = ((ScriptNodeServlet)ServletAccess.get(ScriptNodeServlet.class)).readParameterList(drillDownScript.getObjectID());
			script = AbstractScriptETLProcess.loadScriptAttributeMap(scriptDOM, drillDownScript.getName());
			scriptContainer = new ScriptContainer(drillDownScript, script);
		} catch (IOException e) {
			throw new ImportParseException(e);
		} catch (LicenseException e) {
			throw new ImportParseException(e);
		} catch (ServerAccessException e) {
			throw new ImportParseException(e);
		}
		
		try {
			// The data provider created in this context is the same one handed to executeScript
			// later, so the variables set on it in the next steps are what the script sees.
			AccountRowsDrillDownProcessContext accountRowsDrillDownProcessContext = new AccountRowsDrillDownProcessContext(drillDownScript.getNameData(), scriptContainer, new ParameterListExecutionDataProvider(
					new SummaScriptDataProvider(
						script, 
						drillDownScript.getName(), 
						drillDownScript.getObjectID()),
					parameterList), 
				lnScriptParserConfig,
				context.getBookingMonth().getYear(),
				context.getBookingMonth().getMonthOfYear(), 
				lnScriptParserConfig.getCompany(context), 
				context.getAllDataSourceDimensions(new DefaultCombinationAlreadyHandledChecker()));
			
			// Both system variables must be set before executeScript; they mark the run as not
			// started from the designer and as an account-rows drill-down.
			accountRowsDrillDownProcessContext.getDataProvider().initSystemVariableValue(SystemVariableType.EXECUTED_BY_DESIGNER, false);
			accountRowsDrillDownProcessContext.getDataProvider().initSystemVariableValue(SystemVariableType.IS_DRILLDOWN_ACCOUNTROWS, Boolean.TRUE);
			
			AccountRowsDrillDownETLProcess.setLNVariableValues(accountRowsDrillDownProcessContext);
			
			ExternalBookingDrillerResult result = new ExternalBookingDrillerResult(UIText.DE("Kontozeilen"));
			LNScriptExternalBookingBuilder externalBookingBuilder = new LNScriptExternalBookingBuilder();
			// The account dimension goes through BookingUtil.invertViewValue before the engine is
			// created; the cast throws ClassCastException if the "account" dimension is not an
			// AccountTreeDataNode.
			LNScriptDrillDownScriptEngine.createForAccountRowsDrillDown(externalBookingBuilder,
					BookingUtil.invertViewValue(
							(AccountTreeDataNode) context.getDimension("account"))
			).executeScript(processLogger, script, accountRowsDrillDownProcessContext.getDataProvider());
			
			// All tables and containers come from the rows the script left in the builder, so
			// these calls have to follow executeScript.
			SimpleTableReport belegeTable = externalBookingBuilder.createMasterSimpleTableReport(context.getDisplayedValue());
			externalBookingBuilder.fillPostingContainer(result);
			result.setBelegeTable(belegeTable);
			
			result.setAccountTable(externalBookingBuilder.createAccountTable(context.getDisplayedValue()));
			// The used columns are copied into a new list, so the result does not share the
			// builder's collection.
			result.setUsedColumns(new ArrayList<>(externalBookingBuilder.getUsedColumns()));
			
			return result;
		} catch (ETLParseException e) {
			throw new ImportParseException(e);
		} catch (ScriptExecutionException e) {
			throw new ImportParseException(e);
		} catch (ServerAccessException e) {
			throw new ImportParseException(e);
		}
	}

}
