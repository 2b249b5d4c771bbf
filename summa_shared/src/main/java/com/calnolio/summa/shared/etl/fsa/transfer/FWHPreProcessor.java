/*
 * Prepares the temporary database before a transfer. It opens the source and temporary connections
 * and reads the dimension code data type from the temporary database. It then checks the temporary
 * database's structure against the source's dimensions for the given version, and empties its
 * tables. Each step is logged as its own process entry.
 */
package com.calnolio.summa.shared.etl.fsa.transfer;

import com.calnolio.lisa.connections.jdbc.JDBCConnection;
import com.calnolio.lisa.connections.jdbc.JDBCConnectionFactory;
import com.calnolio.lisa.jdbc.JDBCDatabaseConfig;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.summa.shared.etl.fsa.FinancialWarehouseDatabaseBridge;
import com.calnolio.summa.shared.etl.fsa.LNFWHVersion;

import java.io.IOException;
import java.sql.SQLException;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.UserDefinedDataType;

public class FWHPreProcessor {

	private JDBCConnection temporaryConnection;
	private JDBCConnection sourceConnection;

	/**
	 * Erzeugt die Verbindungen zur temporären und zur Quelldatenbank.
	 */
	public FWHPreProcessor(JDBCDatabaseConfig temporaryConfig, JDBCDatabaseConfig sourceConfig) {
		this.temporaryConnection = JDBCConnectionFactory.createConnection(temporaryConfig);
		this.sourceConnection = JDBCConnectionFactory.createConnection(sourceConfig);
	}

	/**
	 * Prüft den Aufbau der temporären Datenbank anhand der Dimensionen der Quelldatenbank und leert anschließend die Tabellen der temporären Datenbank.
	 */
	public void execute(ProcessLogger logger, LNFWHVersion version) throws SQLException, FinancialWarehouseVerificationException, UserAbortedException, IOException {
		try {
			this.sourceConnection.open();
			this.temporaryConnection.open();
			// The dimension code type is read first because the validation below takes it as its
			// last argument.
			UserDefinedDataType dimCodeLength = FinancialWarehouseDatabaseBridge.getDimensionCodeDataType(logger.logProcess((Data) UIText.DE("Auslesen der 'DimCode'-Länge")), this.temporaryConnection, true);
			FinancialWarehouseDatabaseBridge.validateFinancialWarehouse(logger.logProcess((Data) UIText.DE("Aufbau der temporären Datenbank überprüfen")), this.temporaryConnection,
					FinancialWarehouseDatabaseBridge.getDimensions(this.sourceConnection), true, version, dimCodeLength);

			FinancialWarehouseDatabaseBridge.cleanTemporaryFinancialWarehouse(logger.logProcess((Data) UIText.DE("Tabellen in der temporären Datenbank leeren")), this.temporaryConnection);

		} finally {
			this.temporaryConnection.close();
			this.sourceConnection.close();
		}

	}
}
