/*
 * Runs the master query for every data source combination over one JDBC connection, set up lazily
 * from the company named on the first combination. For that first combination it calls init with
 * the profit center data source's companyName attribute, checks the resulting config and opens the
 * connection that later combinations reuse. Company names on later combinations are not read. Each
 * combination gets its own handler and statement. Because loadExternalBookingDrillerResult is
 * final and replaces the superclass loop, subclasses shape the run through init,
 * getParserJDBCDatabaseConfig, createCombinationHandler and createResult.
 */
package com.calnolio.summa.parser.externalbooking.companyconfig;

import com.calnolio.lisa.jdbc.ParserJDBCConnection;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.util.status.StatusListener;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.summa.client.misc.externalBooking.ExternalBookingDrillerResult;
import com.calnolio.summa.parser.externalbooking.AbstractRowLoader;
import com.calnolio.summa.parser.externalbooking.jdbc.AbstractJDBCMasterRowLoader;
import com.calnolio.summa.parser.util.ParserJDBCDatabaseConfig;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext;

import java.util.Iterator;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;

/**
 * ExternalBookingDrillerMasterRowLoader implementation for Company Drill-down
 * data sources using the JDBC protocol.
 */
public abstract class AbstractJDBCParserCompanyConfigMasterRowLoader extends AbstractJDBCMasterRowLoader {

	
	public AbstractJDBCParserCompanyConfigMasterRowLoader(ExternalBookingDrillerContext context,
			UserAbortController userAbortController, StatusListener statusListener) {
		super(context, userAbortController, statusListener);
	}

	@Override
	public final ExternalBookingDrillerResult loadExternalBookingDrillerResult(ProcessLogger processLogger)
			throws ImportParseException {
		// The filter comes from getCombinationAlreadyHandledChecker, which returns null unless a
		// subclass overrides it.
		Iterator it = this.context.getAllDataSourceDimensions(this.getCombinationAlreadyHandledChecker()).iterator();
		ParserJDBCConnection connection = null;
		try {
			while (it.hasNext()) {
				ExternalBookingDrillerContext.DataSourceCombination dataSourceCombination = (ExternalBookingDrillerContext.DataSourceCombination) it.next();
				// The connection stays null until the first combination arrives. With no
				// combinations, init is never called, no connection opens and the result is built
				// from an empty run.
				if (connection == null) {
					String companyName = dataSourceCombination.getProfitCenterDataSource().getAttributeValue("companyName");
					// init must run before getParserJDBCDatabaseConfig, which reads the state init
					// sets.
					init(this.context.getParserContext(), companyName);
					ParserJDBCDatabaseConfig parserJDBCDatabaseConfig = this.getParserJDBCDatabaseConfig();
					try {
						if (parserJDBCDatabaseConfig == null)
							throw new ImportParseException(UIText.DE("Für dieses Konto kann kein Drill-down auf Buchungssatzebene angezeigt werden, " +
									"da keine Verbindungsinformationen vorliegen!"));
					} catch (ImportParseException e) {
						throw asImportParseException(e);
					}
					connection = new ParserJDBCConnection();
					connection.open(null, parserJDBCDatabaseConfig);
				}
				// Every combination reuses the connection opened for the first one.
				AbstractRowLoader.CombinationHandler combinationHandler = this.createCombinationHandler(dataSourceCombination, connection);
				String statement = combinationHandler.createStatement(connection.isOracleDriver());
				processLogger.setDebugDetails(TextBlock.safeValueOf(statement));
				connection.executeQuery(null, statement, new AbstractRowLoader.JDBCResultSetHandlerAdapter(combinationHandler), Text.NIL, 1);
			}
		} catch (ImportParseException e) {
			// Failures from init, open or a query are rethrown wrapped in a new
			// ImportParseException.
			throw new ImportParseException(e);
		} finally {
			if (connection != null) {
				try {
					connection.close();
				} catch (ImportParseException e) {
					throw asImportParseException(e);
				}
			}
		}
		return this.createResult();
	}
	
	/**
	 * Prepares the config for the given company. It is called at most once per
	 * loadExternalBookingDrillerResult, for the first combination only.
	 */
	protected abstract void init(SuSaParserAssignmentTableContext saParserContext, String companyName) throws ImportParseException;

	private static ImportParseException asImportParseException(ImportParseException e) {
		return e;
	}

}
