/*
 * Fills the staging area by running the import's ETL processes, then reads it over one JDBC
 * connection to build the imported document. parse runs the whole import. First runETLProcesses
 * executes each configured process in list order, all with one shared set of execution parameters.
 * Then parse walks every company, currency, data level and adjustment level and hands each
 * combination to the member, financial value and statistic value readers, which all feed one
 * ScriptParserHandler. A company's currencies come from the dimension config or, where the import
 * is not limited to chosen ones, from a distinct query on the posting lines.
 */
package com.calnolio.summa.parser.stagingarea;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.connections.jdbc.JDBCConnection;
import com.calnolio.lisa.connections.jdbc.JDBCConnectionFactory;
import com.calnolio.lisa.connections.jdbc.JDBCConstants;
import com.calnolio.lisa.connections.jdbc.JDBCPreparedStatement;
import com.calnolio.lisa.connections.jdbc.JDBCResultSet;
import com.calnolio.lisa.jdbc.JDBCDatabaseConfig;
import com.calnolio.lisa.util.ImportException;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.ImportValidationException;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.sarah.client.communication.SarahAccessBridge;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.JDBCConnectionNodeServletAccessUtil;
import com.calnolio.summa.client.etl.fsa.ETLProcessCreator;
import com.calnolio.summa.client.etl.fsa.ETLProcessExecutor;
import com.calnolio.summa.client.etl.fsa.FinancialWarehouseLockingClientHandler;
import com.calnolio.summa.client.etl.fsa.LNFWHJDBCParserETLProcessContext;
import com.calnolio.summa.client.sections.script.etlprocesses.ETLProcess;
import com.calnolio.summa.parser.lnscript.AbstractScriptBasedParser;
import com.calnolio.summa.parser.lnscript.ScriptParserHandler;
import com.calnolio.summa.parser.util.datasource.Company;
import com.calnolio.summa.parser.util.parserconfig.LNFWHParserDimensionConfig;
import com.calnolio.summa.shared.SuSaParserMetaInfo;
import com.calnolio.summa.shared.container.SuSaDocument;
import com.calnolio.summa.shared.etl.fsa.DimensionContainer;
import com.calnolio.summa.shared.etl.fsa.ETLEngineExecutionException;
import com.calnolio.summa.shared.etl.fsa.ExecutionParameter;
import com.calnolio.summa.shared.etl.fsa.transfer.FinancialWarehouseVerificationException;

import java.io.IOException;
import java.sql.SQLException;
import java.util.ArrayList;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_util.StringUtil;

import calnolio.api.dashboard.systemvariable.SystemVariableType;


/**
 * Imports from the staging area (financial warehouse) of the data source: first the configured ETL
 * processes fill it for the chosen legal entities, periods, data and adjustment levels; then, per
 * legal entity, data level, adjustment level and currency, the dimension members, the financial
 * values (opening balances for the opening balance import) and the statistic values of the chosen
 * categories are read from it.
 */
public class LNFWHJDBCParser extends AbstractScriptBasedParser {

	/** The name attribute of the dimension members. */
	private static final String NAME_ATTRIBUTE = "name";

	/**
	 * Null until getParserConfig first runs; read it through that method rather than directly.
	 */
	private LNFWHJDBCParserConfig parserConfig;

	public LNFWHJDBCParser() {
		super(true);
	}

	/** Whether the import type reads the opening balances (rather than the postings). */
	public static boolean isOpeningBalanceImportType(byte importType) {
		// Used both to pick the query in parse and to set the opening-balance flag of the ETL
		// execution parameters, so both agree on what an import type means.
		return importType == SuSaDocument.TYPE_OPENING_BALANCE;
	}

	@Override
	public SystemVariableType getWorkspaceSystemVariableType() {
		return SystemVariableType.IS_DATA_IMPORT;
	}

	@Override
	protected LNFWHJDBCParserConfig getParserConfig() {
		// Built from the parser context on the first call and cached, so every later call returns
		// the same instance.
		if (parserConfig == null) {
			parserConfig = new LNFWHJDBCParserConfig(getSuSaParserContext());
		}
		return parserConfig;
	}

	@Override
	protected List<IdentifiableView> getETLProcessList() {
		return getParserConfig().getETLProcessList();
	}

	@Override
	public String toString() {
		return SuSaParserMetaInfo.LNFWH_JDBC_PARSER_META_INFO.getNameTranslated();
	}

	@Override
	public SuSaDocument parse(ProcessLogger processLogger) throws ImportException, UserAbortedException {
		// The controller must hand this parser an LNFWHJDBCParserImportContext, or this cast
		// throws a ClassCastException.
		LNFWHJDBCParserImportContext context = (LNFWHJDBCParserImportContext) getImportController().getSuSaParserImportContext();
		LNFWHJDBCParserConfig config = getParserConfig();
		// The ETL processes run before any connection is opened, so the reads below see the
		// staging area as those processes left it. A failing process ends the import here.
		runETLProcesses(processLogger, context);

		Company[] companies = context.getCompanies();
		// When the import context names no companies, either null or an empty array, all activated
		// companies of the config are read.
		if (companies == null || companies.length == 0) {
			companies = config.getActivatedCompanies();
		}
		ScriptParserHandler handler = new ScriptParserHandler(config, context.getDefaultImportContext(), companies);
		LNFWHParserDimensionConfig dimensionConfig = config.getDimensionConfig();
		List<DimensionContainer> dimensions = dimensionConfig.getSelectedDimensionList();
		JDBCDatabaseConfig databaseConfig = config.getDatabaseConfig();
		// Checked before any connection is created; without a config the import stops with this
		// message.
		if (databaseConfig == null) {
			throw new ImportParseException(UIText.DE("Für diese Datenquelle sind keine Verbindungsinformationen hinterlegt!"));
		}
		JDBCConnection connection = null;
		try {
			// The stored config goes through the connection node check and read, and the factory
			// builds the connection from the result. The finally block closes the connection even
			// when a read fails.
			connection = JDBCConnectionFactory.createConnection(JDBCConnectionNodeServletAccessUtil.checkAndReadConnectionNodeJDBCDatabaseConfig(databaseConfig));
			connection.open();
			for (Company company : companies) {
				ProcessLogger companyLogger = processLogger.logProcess(UIText.textDE("Buchungskreis: %1")
						.param("%1", Text.safeValueOf(company.getName())).build());
				// Reset for each company, because the dimension members are loaded only on the
				// first combination. If a company has no currency, data level or adjustment level,
				// the loops never reach that step and none of its members are loaded.
				boolean membersLoaded = false;
				// Nesting order is currency, then data level, then adjustment level. For example,
				// 2 currencies, 1 data level and 3 adjustment levels give 6 combinations, each
				// read separately.
				for (String currency : currencies(connection, companyLogger, company, dimensionConfig)) {
					for (String dataLevel : dimensionConfig.getTimeLevelList()) {
						for (String adjustmentLevel : dimensionConfig.getAdjustmentLevelList()) {
							ScriptParserHandler.SuSaImportCombination combination = new ScriptParserHandler.SuSaImportCombination(
									company.getIdInDataSource(), dataLevel, adjustmentLevel, currency);
							if (!membersLoaded) {
								// the members belong to the legal entity, whatever the levels
								for (DimensionContainer dimension : dimensions) {
									new LNFWHJDBCParserDimensionsStammLoader(companyLogger, handler, combination, context, company, NAME_ATTRIBUTE,
											dimension).loadDimensionMembers(connection);
								}
								membersLoaded = true;
							}
							if (dimensionConfig.isImportFinancialValues()) {
								// Opening balance imports read the balances; every other import
								// type reads the postings. Both queries are run through the same
								// AbstractStagingQuery run call.
								AbstractStagingQuery query = isOpeningBalanceImportType(context.getImportType())
										? new OpeningBalanceQuery(companyLogger, handler, combination, context, dimensions)
										: new FinancialPostingQuery(companyLogger, handler, combination, context, dimensions);
								query.run(connection);
							}
							if (dimensionConfig.isImportStatisticValues()) {
								// Each statistic category is read in its own pass for the same
								// combination, with the adjustment and data level passed to the
								// loader again.
								for (String category : dimensionConfig.getStatisticValueCategoryCodeList()) {
									new LNFWHJDBCParserStatisticValuesLoader(companyLogger, handler, combination, context, dimensions, category)
											.loadStatisticValues(connection, adjustmentLevel, dataLevel);
								}
							}
						}
					}
				}
			}
		} catch (SQLException | ServerAccessException e) {
			// SQL and server access failures become an ImportParseException that keeps the cause.
			// UserAbortedException is not caught here and leaves parse unchanged, and the
			// connection is still closed.
			throw new ImportParseException(LNException.getMessageDataFrom(e), e);
		} finally {
			if (connection != null) {
				connection.close();
			}
		}
		// Runs after the connection is closed, once every combination of every company has been
		// added to the handler.
		if (dimensionConfig.tranformDebKredValues()) {
			try {
				handler.finishDebKredBookings();
			} catch (ServerAccessException e) {
				throw new ImportParseException(e);
			}
		}
		// The handler holds everything gathered for all companies, and the complete document is
		// built from it in one step.
		return handler.getCompleteSuSaDocument(this);
	}

	/** Runs the ETL processes of the import, which fill the staging area. */
	private void runETLProcesses(ProcessLogger processLogger, LNFWHJDBCParserImportContext context) throws ImportException, UserAbortedException {
		List<LNFWHJDBCParserETLProcessContext> processes = context.getEtlProcessContextList();
		// With no ETL process contexts, the staging area is read as it stands and no ETL setup is
		// made.
		if (processes == null || processes.isEmpty()) {
			return;
		}
		// One ExecutionParameter, built from the setup and the context's year, period range and
		// import type, is shared by every process of this import.
		ETLSetup setup = setupETL(context);
		ExecutionParameter parameters = new ExecutionParameter(setup.timeLevelList(), setup.adjustmentLevelList(), setup.companyList(),
				context.getYear(), context.getFirstPeriod(), context.getLastPeriod(), isOpeningBalanceImportType(context.getImportType()),
				context.getImportType());
		// The user name is read once and passed to every executor.
		String userName = SarahAccessBridge.getInstance().getUserName();
		for (LNFWHJDBCParserETLProcessContext process : processes) {
			ProcessLogger logger = processLogger.logProcess(UIText.textDE("ETL-Prozess: %1").param("%1", process.getName()).build());
			try {
				// Each process builds its own creator. The creator supplies the ETL process and,
				// for the process node's OID, both the temporary and the final warehouse config.
				ETLProcessCreator creator = process.buildETLProcessCreator();
				ETLProcess etlProcess = creator.createETLProcess(process, parameters, getWorkspaceSystemVariableType());
				long oid = process.getEtlProcessNodeOID();
				new ETLProcessExecutor(creator.getTemporaryFinancialWarehouseConfig(oid), creator.getFinancialWarehouseConfig(oid), userName)
						.execute(logger, etlProcess, new FinancialWarehouseLockingClientHandler(null));
			} catch (ETLEngineExecutionException | FinancialWarehouseVerificationException | ImportValidationException | SQLException
					| IOException e) {
				// The error is logged in the process's own logger before it is rethrown, and
				// processes after the failing one do not run.
				logger.logError(e);
				throw new ImportException(LNException.getMessageDataFrom(e), e);
			}
		}
	}

	/**
	 * The currencies to read for the legal entity: null for the local currency (where chosen) and
	 * the chosen transaction currencies, or, where not only chosen ones are read, those found in
	 * the staging area for the legal entity.
	 */
	private List<String> currencies(JDBCConnection connection, ProcessLogger logger, Company company,
			LNFWHParserDimensionConfig dimensionConfig) throws SQLException, UserAbortedException {
		LNFWHParserDimensionConfig.CurrencyConfig currencyConfig = dimensionConfig.getCurrencyConfig();
		List<String> result = new ArrayList<>();
		// Null marks the local currency; when chosen, it is added first, before any transaction
		// currency.
		if (currencyConfig.considerLocalCurrency) {
			result.add(null);
		}
		if (currencyConfig.considerTransactionCurrency) {
			// With only chosen currencies, the configured list is taken as given; otherwise the
			// staging area decides which transaction currencies exist for the company. If neither
			// local nor transaction currency is considered, the list is empty and parse reads
			// nothing for that company.
			if (currencyConfig.considerOnlySelectedCurrencies) {
				result.addAll(currencyConfig.transactionCurrencyList);
			} else {
				result.addAll(transactionCurrenciesOf(connection, logger, company));
			}
		}
		return result;
	}

	private static Set<String> transactionCurrenciesOf(JDBCConnection connection, ProcessLogger logger, Company company)
			throws SQLException, UserAbortedException {
		// Selects the distinct transaction currency codes of all posting lines whose bundle
		// belongs to the legal entity. Identifiers are quoted, and the string comparison operator
		// comes from the connection.
		String sql = "SELECT DISTINCT fpl." + JDBCConstants.quoteIdentifier("TransactionCurrencyCode") + "\nFROM "
				+ connection.enhanceTableName(JDBCConstants.quoteIdentifier("Bundle")) + " b, "
				+ connection.enhanceTableName(JDBCConstants.quoteIdentifier("FinancialPostingLine")) + " fpl"
				+ "\nWHERE fpl." + JDBCConstants.quoteIdentifier("BundleCode") + " = b." + JDBCConstants.quoteIdentifier("BundleCode")
				+ "\nAND b." + JDBCConstants.quoteIdentifier("LegalEntityCode") + connection.getStringEqualityOperator() + "?";
		// Codes are trimmed before they are added, so 'EUR ' and 'EUR' become one entry. The set
		// keeps the order in which codes are first seen.
		Set<String> currencies = new LinkedHashSet<>();
		JDBCPreparedStatement statement = connection.prepareStatement(logger, sql);
		try {
			// Index 0 is the single placeholder, which receives the company's id in the data
			// source.
			statement.setData(0, Text.valueOf(company.getIdInDataSource()));
			JDBCResultSet resultSet = statement.executeQuery();
			while (resultSet.next()) {
				String currency = resultSet.getString("TransactionCurrencyCode");
				// Null and empty codes are skipped.
				if (!StringUtil.isEmpty(currency)) {
					currencies.add(currency.trim());
				}
			}
		} finally {
			statement.close();
		}
		return currencies;
	}
}
