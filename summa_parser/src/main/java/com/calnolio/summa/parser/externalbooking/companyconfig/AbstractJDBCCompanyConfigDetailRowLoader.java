/*
 * Loads the detail rows of one external booking from a JDBC source chosen per company.
 * loadExternalBookingDetails first calls init with the company name, so
 * getParserJDBCDatabaseConfig and getCompanyIDInSumma can answer from the state init stored. It
 * then opens a connection and builds one statement through createDetailCombinationHandler. The
 * result rows stream into that handler, which fills the shared builder. Once created, the
 * connection is closed in the finally block, and createResult turns the builder's content into the
 * returned container.
 */
package com.calnolio.summa.parser.externalbooking.companyconfig;

import com.calnolio.lisa.jdbc.ParserJDBCConnection;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.summa.parser.externalbooking.AbstractRowLoader;
import com.calnolio.summa.parser.externalbooking.ExternalBookingNotPermittedDimensionContainer;
import com.calnolio.summa.parser.externalbooking.jdbc.AbstractJDBCDetailRowLoader;
import com.calnolio.summa.parser.util.ParserJDBCDatabaseConfig;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext;
import com.calnolio.summa.shared.parsers.externalbooking.ExternalBooking;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;

/**
 * ExternalBookingDrillerDetailRowLoader implementation for Company Drill-down
 * data sources using the JDBC protocol.
 */
public abstract class AbstractJDBCCompanyConfigDetailRowLoader extends AbstractJDBCDetailRowLoader {

	protected AbstractJDBCCompanyConfigDetailRowLoader(ExternalBookingDrillerContext context,
			UserAbortController userAbortController) {
		super(context, userAbortController);
	}
	
	/**
	 * Must load the company-specific state that getParserJDBCDatabaseConfig and
	 * getCompanyIDInSumma read. It runs once at the start of each loadExternalBookingDetails call.
	 */
	protected abstract void init(SuSaParserAssignmentTableContext saParserContext, String companyName) throws ImportParseException;
	
	/**
	 * Passed to the builder as the company name, and only read after init has run.
	 */
	protected abstract String getCompanyIDInSumma();

	@Override
	public ExternalBookingNotPermittedDimensionContainer loadExternalBookingDetails(ProcessLogger processLogger,
			UIContext uiContext, ExternalBooking externalBooking, String companyName) throws ImportParseException {
		ParserJDBCConnection connection = null;
		this.builder.setUIContext(uiContext);
		try {
			init(context.getParserContext(), companyName);
			ParserJDBCDatabaseConfig parserJDBCDatabaseConfig = this.getParserJDBCDatabaseConfig();
			try {
				// The company name is set before the null check, so the builder holds it even when
				// the method then fails for a missing config.
				builder.setCompanyName(getCompanyIDInSumma());
				if (parserJDBCDatabaseConfig == null)
					throw new ImportParseException(UIText.DE("Für dieses Konto kann kein Drill-down auf Buchungssatzebene angezeigt werden, " +
							"da keine Verbindungsinformationen vorliegen!"));
			} catch (ImportParseException e) {
				throw asImportParseException(e);
			}
			connection = new ParserJDBCConnection();
			connection.open(null, parserJDBCDatabaseConfig);
			// The booking ID selects the detail rows. The handler writes the SQL in the dialect
			// the driver reports.
			AbstractRowLoader.CombinationHandler combinationHandler = this.createDetailCombinationHandler(externalBooking.getID(), connection);
			String statement = combinationHandler.createStatement(connection.isOracleDriver());
			processLogger.setDebugDetails(TextBlock.safeValueOf(statement));
			connection.executeQuery(null, statement, new AbstractRowLoader.JDBCResultSetHandlerAdapter(combinationHandler), Text.NIL);
		} catch (ImportParseException e) {
			// Failures from init, open or the query are rethrown wrapped in a new
			// ImportParseException.
			throw new ImportParseException(e);
		} finally {
			// The connection stays null if init or the config check fails, so there is nothing to
			// close in that case.
			if (connection != null) {
				try {
					connection.close();
				} catch (ImportParseException e) {
					throw asImportParseException(e);
				}
			}
		}
		// Reached only after the query has run and the connection is closed, so the builder holds
		// every row the handler added.
		return this.createResult();
	}

	private static ImportParseException asImportParseException(ImportParseException e) {
		return e;
	}

}
