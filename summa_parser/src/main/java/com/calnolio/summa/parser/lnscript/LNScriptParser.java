/*
 * Runs each ETL process of the import context as a script against one shared engine, whose handler
 * collects all values into pools and finally into a single SuSa document. Each process is created
 * with the same ExecutionParameter, built from the ETL setup and the import's year and period
 * range. It is then executed and flushed through finishExecution. Once every process has run,
 * sub-ledger sums are booked if debit/credit transformation is on, and the document is built.
 */
package com.calnolio.summa.parser.lnscript;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.util.ImportException;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.ImportValidationException;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.etl.fsa.LNFWHJDBCParserETLProcessContext;
import com.calnolio.summa.client.sections.script.ScriptExecutionUtil;
import com.calnolio.summa.client.sections.script.etlprocesses.DefaultScriptETLProcess;
import com.calnolio.summa.client.sections.script.etlprocesses.ETLProcess;
import com.calnolio.summa.parser.lnscript.transformer.LNScriptParserScriptEngine;
import com.calnolio.summa.parser.stagingarea.LNFWHJDBCParserImportContext;
import com.calnolio.summa.parser.util.datasource.Company;
import com.calnolio.summa.shared.SuSaParserMetaInfo;
import com.calnolio.summa.shared.container.SuSaDocument;
import com.calnolio.summa.shared.etl.fsa.ETLEngineExecutionException;
import com.calnolio.summa.shared.etl.fsa.ExecutionParameter;
import com.calnolio.summa.shared.etl.fsa.transfer.FinancialWarehouseVerificationException;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;

import calnolio.api.dashboard.systemvariable.SystemVariableType;

/**
 * Imports what the scripts of the configured ETL process produce: the scripts hand their value
 * rows and element attribute rows to the parser's script engine, which collects them per legal
 * entity, data level, adjustment level and currency.
 */
public class LNScriptParser extends AbstractScriptBasedParser {

	/**
	 * Built on the first getParserConfig call from the parser context and reused afterwards, so
	 * all callers share one config object.
	 */
	private LNScriptParserConfig parserConfig;

	public LNScriptParser() {
		super(true);
	}

	@Override
	public SystemVariableType getWorkspaceSystemVariableType() {
		return SystemVariableType.IS_DATA_IMPORT;
	}

	@Override
	protected LNScriptParserConfig getParserConfig() {
		if (parserConfig == null) {
			parserConfig = new LNScriptParserConfig(getSuSaParserContext());
		}
		return parserConfig;
	}

	/** The ETL process configured as data source; none while none is configured. */
	@Override
	protected List<IdentifiableView> getETLProcessList() {
		List<IdentifiableView> result = new ArrayList<>();
		if (getParserConfig().getDataSource() != null) {
			result.add(getParserConfig().getDataSource());
		}
		return result;
	}

	@Override
	public String toString() {
		return SuSaParserMetaInfo.LN_SCRIPT_PARSER_META_INFO.getNameTranslated();
	}

	@Override
	public SuSaDocument parse(ProcessLogger processLogger) throws ImportException, UserAbortedException {
		// The cast requires the import controller to hold an LNFWHJDBCParserImportContext; any
		// other context type fails here with a ClassCastException.
		LNFWHJDBCParserImportContext context = (LNFWHJDBCParserImportContext) getImportController().getSuSaParserImportContext();
		LNScriptParserConfig config = getParserConfig();
		Company[] companies = context.getCompanies();
		// One handler and one engine serve every process below, so the values of all processes end
		// up in the same pools and the same document.
		ScriptParserHandler handler = new ScriptParserHandler(config, context.getDefaultImportContext(), companies);
		LNScriptParserScriptEngine engine = new LNScriptParserScriptEngine(handler, config, ScriptExecutionUtil.getExecutionPropertiesMap());

		ETLSetup setup = setupETL(context);
		ExecutionParameter parameters = new ExecutionParameter(setup.timeLevelList(), setup.adjustmentLevelList(), setup.companyList(),
				context.getYear(), context.getFirstPeriod(), context.getLastPeriod(), false, context.getImportType());
		// Each process logs under its own sub-logger named after the process.
		for (LNFWHJDBCParserETLProcessContext process : context.getEtlProcessContextList()) {
			ProcessLogger logger = processLogger.logProcess(UIText.textDE("ETL-Prozess: %1").param("%1", process.getName()).build());
			try {
				ETLProcess etlProcess = process.buildETLProcessCreator().createETLProcess(process, parameters, getWorkspaceSystemVariableType());
				// Only script-based processes can feed the engine; any other kind aborts the whole
				// import, including processes not yet run.
				if (!(etlProcess instanceof DefaultScriptETLProcess)) {
					throw new ImportParseException(UIText.DE("Der ETL-Prozess der Datenquelle besteht nicht aus Skripten."));
				}
				((DefaultScriptETLProcess) etlProcess).execute(logger, engine);
				// what the scripts collected is written once they all ran
				engine.finishExecution();
			} catch (ETLEngineExecutionException | FinancialWarehouseVerificationException | ImportValidationException e) {
				// The error is logged under this process and then rethrown wrapped, so the loop
				// stops and no document is built.
				logger.logError(e);
				throw new ImportException(LNException.getMessageDataFrom(e), e);
			}
		}
		if (config.getDimensionConfig().tranformDebKredValues()) {
			try {
				// Books the summed sub-ledger balances here, so that a ServerAccessException
				// surfaces as an ImportParseException; getCompleteSuSaDocument would otherwise
				// book them itself.
				handler.finishDebKredBookings();
			} catch (ServerAccessException e) {
				throw new ImportParseException(e);
			}
		}
		// The parser itself receives the pools' warnings as the MessageAppender.
		return handler.getCompleteSuSaDocument(this);
	}
}
