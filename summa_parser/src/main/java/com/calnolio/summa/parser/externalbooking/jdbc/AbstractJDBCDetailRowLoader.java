/*
 * Base for JDBC detail loaders. Subclasses supply the connection config and a handler that turns
 * one booking ID into a query, and the result is built from the shared builder the handler fills.
 */
package com.calnolio.summa.parser.externalbooking.jdbc;

import com.calnolio.lisa.jdbc.ParserJDBCConnection;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.summa.parser.externalbooking.AbstractDetailRowLoader;
import com.calnolio.summa.parser.externalbooking.AbstractRowLoader;
import com.calnolio.summa.parser.externalbooking.ExternalBookingNotPermittedDimensionContainer;
import com.calnolio.summa.parser.util.ParserJDBCDatabaseConfig;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext;

/**
 * ExternalBookingDrillerDetailRowLoader implementation using the JDBC protocol.
 */
public abstract class AbstractJDBCDetailRowLoader extends AbstractDetailRowLoader {

	protected AbstractJDBCDetailRowLoader(ExternalBookingDrillerContext context,
			UserAbortController userAbortController) {
		// No status listener is passed to the superclass.
		super(context, userAbortController, null);
	}

	protected abstract ParserJDBCDatabaseConfig getParserJDBCDatabaseConfig();

	protected ExternalBookingNotPermittedDimensionContainer createResult() {
		// Reads the rows the handler added to builder during the query, so it must run after the
		// query has finished.
		return builder.createDetailSimpleTableReportAndCheckProfitCenterPermission();
	}
	
	protected abstract AbstractRowLoader.CombinationHandler createDetailCombinationHandler(Object id, ParserJDBCConnection connection)
			throws ImportParseException;
	
}
