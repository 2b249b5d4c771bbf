/*
 * Base for the driller's row loaders: it holds the driller context, the abort controller and an
 * optional status appender for subclasses. CombinationHandler pairs a SQL statement builder with a
 * per-row callback, and JDBCResultSetHandlerAdapter lets such a handler be used where a
 * JDBCResultSetHandler is expected.
 */
package com.calnolio.summa.parser.externalbooking;

import com.calnolio.lisa.jdbc.JDBCResultSet;
import com.calnolio.lisa.jdbc.JDBCResultSetHandler;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.MessageAppender;
import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.util.status.Status;
import com.calnolio.lisa.util.status.StatusListener;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext;

import java.sql.SQLException;

import ln.base_data.Data;
import ln.base_data.text.TextBlock;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class AbstractRowLoader {

	/**
	 * Simple mapping interface
	 */
	public interface CombinationHandler {
		/**
		 * Whatever this returns reaches the JDBC layer unchanged through
		 * JDBCResultSetHandlerAdapter.handleRow.
		 */
		public boolean handleRow(JDBCResultSet resultSet) throws SQLException; // return continue or exit flag
		/**
		 * @param isCountStatement
		 * @return SQL-Statement text
		 * @throws ImportParseException
		 */
		public String createStatement(boolean isCountStatement)	throws ImportParseException;
	}
	
	/**
	 * Only errors and whole lines reach the status listener, each as a new Status with a null
	 * second argument; plain, debug and warning messages are dropped.
	 */
	private static class StatusMessageAppender implements MessageAppender {
		
		private StatusListener listener = null;

		
		public StatusMessageAppender(StatusListener listener) {
			this.listener = listener;
		}

		public void append(@NotNull Data message) { // do nothing for standard messages
		}

		public void appendError(Throwable throwable) {
			// Only the throwable's message text is shown; its type and stack trace are not passed
			// on.
			listener.statusChanged(new Status(TextBlock.valueOf(throwable.getMessage()), null));
		}

		@Override
		public void appendLine(@NotNull Data message) {
			listener.statusChanged(new Status(message, null));
		}

		public void appendDebug(@NotNull Data topic, @NotNull Data message) { // do nothing for debug messages
		}

		@Override
		public void appendWarning(@NotNull Data warning) { // do nothing for warning messages
		}
	    
	}
	
	protected static class JDBCResultSetHandlerAdapter implements JDBCResultSetHandler {
		
		private CombinationHandler combinationHandler = null;
		
		public JDBCResultSetHandlerAdapter(CombinationHandler combinationHandler) {
			this.combinationHandler = combinationHandler;
		}

		/**
		 * Plain delegation, so the combination handler alone decides whether row handling goes on.
		 */
		public boolean handleRow(JDBCResultSet resultSet) throws SQLException {
			return combinationHandler.handleRow(resultSet);				
		}
	}	
	

	protected ExternalBookingDrillerContext context;
	protected UserAbortController userAbortController;
	protected final MessageAppender messageAppender;

	public AbstractRowLoader(ExternalBookingDrillerContext drillerContext, UserAbortController userAbortController, @Nullable StatusListener statusListener) {
		this.context = drillerContext;
		this.userAbortController = userAbortController;
		// With a null status listener the appender is null, so subclasses must handle a missing
		// appender.
		messageAppender = statusListener == null ? null : new StatusMessageAppender(statusListener);
	}
	
}
