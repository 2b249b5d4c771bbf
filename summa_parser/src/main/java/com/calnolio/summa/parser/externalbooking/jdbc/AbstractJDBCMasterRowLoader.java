/*
 * Runs one query per data source combination over a single JDBC connection opened with the config
 * the subclass supplies, then asks the subclass to build the result. The config is fetched and
 * null-checked before the connection is opened, so a missing config fails with a user message and
 * no connection attempt. Each combination gets its own handler from createCombinationHandler. The
 * handler writes the SQL for the driver's dialect and receives the rows through the adapter.
 */
package com.calnolio.summa.parser.externalbooking.jdbc;

import com.calnolio.lisa.jdbc.ParserJDBCConnection;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.util.status.StatusListener;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.summa.client.misc.externalBooking.ExternalBookingDrillerResult;
import com.calnolio.summa.parser.externalbooking.AbstractMasterRowLoader;
import com.calnolio.summa.parser.externalbooking.AbstractRowLoader;
import com.calnolio.summa.parser.util.ParserJDBCDatabaseConfig;
import com.calnolio.summa.shared.CombinationAlreadyHandledChecker;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext;

import java.util.Iterator;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;

/**
 * ExternalBookingDrillerMasterRowLoader implementation using the JDBC protocol.
 */
public abstract class AbstractJDBCMasterRowLoader extends AbstractMasterRowLoader {
	
	public AbstractJDBCMasterRowLoader(ExternalBookingDrillerContext context,
			UserAbortController userAbortController, StatusListener statusListener) {
		super(context, userAbortController, statusListener);
	}

	@Override
	public ExternalBookingDrillerResult loadExternalBookingDrillerResult(ProcessLogger processLogger)
			throws ImportParseException {
		// Combinations come from the context, filtered by the checker, which is null by default.
		Iterator it = this.context.getAllDataSourceDimensions(this.getCombinationAlreadyHandledChecker()).iterator();
		// The connection object is created before the config check but opened only after it.
		ParserJDBCConnection connection = new ParserJDBCConnection();
		ParserJDBCDatabaseConfig parserJDBCDatabaseConfig = this.getParserJDBCDatabaseConfig();
		try {
			if (parserJDBCDatabaseConfig == null)
				throw new ImportParseException(UIText.DE("Für dieses Konto kann kein Drill-down auf Buchungssatzebene angezeigt werden, " +
						"da keine Verbindungsinformationen vorliegen!"));
		} catch (ImportParseException e) {
			throw asImportParseException(e);
		}
		try {
			connection.open(null, parserJDBCDatabaseConfig);
			while (it.hasNext()) {
				AbstractRowLoader.CombinationHandler combinationHandler = this.createCombinationHandler((ExternalBookingDrillerContext.DataSourceCombination) it.next(), connection);
				String statement = combinationHandler.createStatement(connection.isOracleDriver());
				processLogger.setDebugDetails(TextBlock.safeValueOf(statement));
				connection.executeQuery(null, statement, new AbstractRowLoader.JDBCResultSetHandlerAdapter(combinationHandler), Text.NIL, 1);
			}
		} catch (ImportParseException e) {
			// Open and query failures are rethrown wrapped in a new ImportParseException.
			throw new ImportParseException(e);
		} finally {
			// The connection is never null here, so it is closed after every run of the try block,
			// including a failed open.
			connection.close();
		}
		return this.createResult();
	}
	
	/**
	 * Subclasses may override this to give getAllDataSourceDimensions a checker. The default
	 * passes null.
	 */
	protected CombinationAlreadyHandledChecker getCombinationAlreadyHandledChecker() {
		return null;
	}

	protected abstract ParserJDBCDatabaseConfig getParserJDBCDatabaseConfig();

	protected abstract AbstractRowLoader.CombinationHandler createCombinationHandler(ExternalBookingDrillerContext.DataSourceCombination dataSourceCombination,
			ParserJDBCConnection connection) throws ImportParseException;
	
	/**
	 * Called once after all queries, with the connection already closed.
	 */
	protected abstract ExternalBookingDrillerResult createResult();

	private static ImportParseException asImportParseException(ImportParseException e) {
		return e;
	}
	
}
