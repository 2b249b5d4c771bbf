package com.calnolio.summa.client.etl.fsa;

import com.calnolio.lisa.jdbc.JDBCDatabaseConfig;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.JDBCConnectionNodeServletAccessUtil;
import com.calnolio.summa.client.sections.script.etlprocesses.ETLProcess;
import com.calnolio.summa.shared.etl.fsa.ETLEngineExecutionException;
import com.calnolio.summa.shared.etl.fsa.FinancialWarehouseLockingException;
import com.calnolio.summa.shared.etl.fsa.FinancialWarehouseLockingHandler;
import com.calnolio.summa.shared.etl.fsa.transfer.FWHPostProcessor;
import com.calnolio.summa.shared.etl.fsa.transfer.FWHPreProcessor;
import com.calnolio.summa.shared.etl.fsa.transfer.FinancialWarehouseVerificationException;

import java.io.IOException;
import java.sql.SQLException;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.UUID;

/**
 * A client-side implementation of a financial warehouse ETL process that can be executed.
 */
public class ETLProcessExecutor {

	private JDBCDatabaseConfig sourceConfig;
	private JDBCDatabaseConfig targetConfig;
	private String userName;

	/**
	 * Creates a new process executor
	 * 
	 * @param sourceConfig the configuration of the database containing the preprocessed source data
	 * @param targetConfig the configuration of the database to import the data into
	 * @param userName the username 
	 */
	public ETLProcessExecutor( JDBCDatabaseConfig sourceConfig, JDBCDatabaseConfig targetConfig, String userName ) {
		this.sourceConfig = sourceConfig;
		this.targetConfig = targetConfig;
		this.userName = userName;
	}

	/**
	 * Executes the ETL process. Locks the source data and financial warehouse tables and then executes the ETL Configuration 
	 * 
	 * @param logger a process logger to log info output to
	 * @param etlProcess the etl process to execute
	 * @param lockingHandler the financial warehouse locking handler to use for acquiring locks
	 * @throws SQLException if an error when accessing the database occurs
	 * @throws IOException if an error when accessing the ETL configuration occurs
	 * @throws FinancialWarehouseVerificationException if the data cannot be imported into the financial warehouse
	 * @throws UserAbortedException if the user aborted execution by interrupting
	 * @throws ETLEngineExecutionException if an error during executing the ETL process occured
	 */
	public void execute( ProcessLogger logger, ETLProcess etlProcess,
			FinancialWarehouseLockingHandler lockingHandler )
			throws SQLException, IOException, FinancialWarehouseVerificationException, UserAbortedException,
			ETLEngineExecutionException {
		// The IDs stay null until acquired; the finally block passes them to releaseLock even if
		// acquisition never happened.
		UUID sourceLockID = null;
		UUID targetLockID = null;
		try {
			// The fields are replaced with the resolved configurations, and the finally block uses
			// them to build the lock strings.
			sourceConfig = JDBCConnectionNodeServletAccessUtil
					.checkAndReadConnectionNodeJDBCDatabaseConfig( sourceConfig );
			targetConfig = JDBCConnectionNodeServletAccessUtil
					.checkAndReadConnectionNodeJDBCDatabaseConfig( targetConfig );

			// The source is locked before the target; both must be held for the whole run.
			sourceLockID = lockingHandler.acquireLock( sourceConfig.getFinancialWarehouseLockingString() );
			targetLockID = lockingHandler.acquireLock( targetConfig.getFinancialWarehouseLockingString() );

			// Preprocessing, the ETL process and postprocessing run in this order, each with its
			// own child logger. A failure in any step skips the steps after it.
			FWHPreProcessor preProcessor = new FWHPreProcessor( sourceConfig, targetConfig );
			preProcessor.execute( logger.logProcess( (Data)UIText.DE( "Preprocessing ausführen" ) ),
					etlProcess.getVersion() );

			etlProcess.execute( logger.logProcess( (Data)UIText.DE( "ETL-Prozess ausführen" ) ) );

			FWHPostProcessor postProcessor = new FWHPostProcessor( sourceConfig, targetConfig,
					etlProcess.getThreadConfiguration(), userName, etlProcess.getName().translateToName().stringValue() );
			postProcessor.execute( logger.logProcess( (Data)UIText.DE( "Postprocessing ausführen" ) ),
					etlProcess.getTransformationConfigurationList(), etlProcess.getVersion() );
		}
		catch( FinancialWarehouseLockingException e ) {
			// Locking failures are reported as verification failures, and server access failures
			// as ETL execution failures.
			throw new FinancialWarehouseVerificationException( e );
		}
		catch( ServerAccessException e ) {
			throw new ETLEngineExecutionException( e );
		}
		finally {
			lockingHandler.releaseLock( sourceConfig.getFinancialWarehouseLockingString(), sourceLockID );
			lockingHandler.releaseLock( targetConfig.getFinancialWarehouseLockingString(), targetLockID );
		}
	}
}
