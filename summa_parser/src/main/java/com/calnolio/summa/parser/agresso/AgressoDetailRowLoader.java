/*
 * Loads the postings of one voucher from an Agresso transactions table for the detail drill-down
 * view. init first checks that the context comes from the Agresso JDBC import parser, then looks
 * up the company configuration by name and keeps it in a field. The database settings, the company
 * ID and each combination handler are all taken from that field afterwards, so init has to run
 * before them. The handler builds the voucher query and writes every result row into the report
 * builder inherited from the base class.
 */
package com.calnolio.summa.parser.agresso;

import com.calnolio.lisa.jdbc.JDBCResultSet;
import com.calnolio.lisa.jdbc.ParserJDBCConnection;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.summa.parser.externalbooking.AbstractRowLoader;
import com.calnolio.summa.parser.externalbooking.ExternalBookingDetailSimpleTableReportBuilder;
import com.calnolio.summa.parser.externalbooking.companyconfig.AbstractJDBCCompanyConfigDetailRowLoader;
import com.calnolio.summa.parser.util.ParserJDBCDatabaseConfig;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;
import com.calnolio.summa.shared.SuSaParserMetaInfo;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext;

import java.sql.SQLException;

import ln.base_data.i18n.UIText;
import ln.base_util.StringUtil;
import ln.xml.XMLUtil;

/**
 * Einzelpostenansicht für Agresso.
 */
public class AgressoDetailRowLoader extends AbstractJDBCCompanyConfigDetailRowLoader {
	
	/** Die gerade verwendete Unternehmens-Konfiguration */
	private AgressoJDBCParserCompanyConfig companyConfig;

	/**
	 * Konstruktor für den {@link AbstractRowLoader}.
	 * 
	 * @param context aktueller Drill-Down-Kontext
	 * @param uac prüft ob der Spaltenlader, beispielsweise durch einen Benutzerabbruch, beendet werden soll
	 */
	protected AgressoDetailRowLoader(ExternalBookingDrillerContext context, UserAbortController uac) {
		super(context, uac);
	}

	/** {@inheritDoc} */
	@Override
	protected void init(SuSaParserAssignmentTableContext ctx, String companyConfigName) throws ImportParseException {
		try {
			// Any other parser ID aborts with an import error, because the config read below is
			// cast to the Agresso type.
			if (context.getParserID() != SuSaParserMetaInfo.AGRESSO_JDBC_PARSER_META_INFO.getID()) {
				UIText errorMessage = UIText.DE("Der gewählte Drill-Down-Konverter kann nicht auf Basis des vorgefundenen Import-Konverters agieren!");

				throw new ImportParseException(errorMessage);
			}

			// The cast relies on AgressoJDBCParserConfig building its company configs through
			// createCompanyConfig, which returns this type.
			this.companyConfig = (AgressoJDBCParserCompanyConfig) new AgressoJDBCParserConfig(ctx)
					.getCompanyConfigByName(companyConfigName);
		} catch (ImportParseException ex) {
			throw unwrapImportException(ex);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected ParserJDBCDatabaseConfig getParserJDBCDatabaseConfig() {
		// Unlike getCompanyIDInSumma there is no null check here, so this needs init to have set
		// companyConfig.
		return companyConfig.getDatabaseConfig();
	}

	/** {@inheritDoc} */
	@Override
	protected String getCompanyIDInSumma() {
		// While companyConfig is null the ID is the empty string.
		return (companyConfig != null ? companyConfig.getIdInSumma() : "");
	}

	/** {@inheritDoc} */
	@Override
	protected AbstractRowLoader.CombinationHandler createDetailCombinationHandler(Object param, ParserJDBCConnection jdbcConnection)
			throws ImportParseException {
		// The param is taken as the voucher number and must be a String; the JDBC connection is
		// not used here.
		return new DetailCombinationHandler(builder, companyConfig, (String) param);
	}

	/**
	 * Handles one voucher: createStatement builds its query and handleRow turns each result row
	 * into one report row.
	 */
	private static class DetailCombinationHandler implements AbstractRowLoader.CombinationHandler {
		
		private ExternalBookingDetailSimpleTableReportBuilder reportBuilder;
		private AgressoJDBCParserCompanyConfig companyConfig;
		private String voucherNo;
		/**
		 * Row key for addRow: the first row gets 0, the next 1, and so on.
		 */
		private int rowCounter = 0;

		public DetailCombinationHandler(ExternalBookingDetailSimpleTableReportBuilder reportBuilder,
				AgressoJDBCParserCompanyConfig companyConfig, String voucherNo) {
			this.reportBuilder = reportBuilder;
			this.companyConfig = companyConfig;
			this.voucherNo = voucherNo;
		}

		@Override
		public String createStatement(boolean balanceDrillDown) throws ImportParseException {
			String transactTabName = companyConfig.getTransactionsTableName();

			// %1 is replaced by the configured transactions table name everywhere; the
			// balanceDrillDown flag does not change the query. A voucher AB'1 is written as
			// 'AB''1'.
			return StringUtil.replace(
					"SELECT %1.voucher_no AS LN_BELEG, %1.voucher_date AS LN_BELEGDATUM, %1.account AS LN_KONTONR, "
							+ "%1.dim_6 AS LN_KOSTENSTELLE, %1.amount AS LN_SOLL, %1.description AS LN_BUCHUNGSTEXT "
							+ "FROM %1 "
							+ " WHERE %1.client = '" + escapeSqlLiteral(companyConfig.getIdInDataSource()) + "' " + "AND %1.voucher_no = '"
							+ escapeSqlLiteral(voucherNo) + "'", "%1", transactTabName);
		}

		@Override
		public boolean handleRow(JDBCResultSet resultSet) throws SQLException {
			ExternalBookingDetailSimpleTableReportBuilder.Row row = (ExternalBookingDetailSimpleTableReportBuilder.Row) reportBuilder.addRow(rowCounter++);

			row.setFibuAccountName(XMLUtil.enhanceName(resultSet.getString("LN_KONTONR")));

			// The sign of the amount chooses the column. For example, -150.0 is shown as Haben
			// 150.0, while 200.0 and 0.0 go to Soll unchanged.
			double amount = resultSet.getDouble("LN_SOLL");

			if (amount < 0) {
				row.setHabenValue(-amount);
			} else {
				row.setSollValue(amount);
			}

			row.setProfitCenter(XMLUtil.enhanceName(resultSet.getString("LN_KOSTENSTELLE")));
			row.setBookingText(XMLUtil.enhanceName(resultSet.getString("LN_BUCHUNGSTEXT")));

			return false;
		}
	}

	/** Verdoppelt Hochkommas, damit der Wert sicher in einem SQL-Literal steht. */
	private static String escapeSqlLiteral(String value) {
		// Null stays null, and string concatenation then writes it as the text null.
		return value == null ? null : value.replace("'", "''");
	}

	/** Gibt die Ausnahme unverändert zurück. */
	private static ImportParseException unwrapImportException(ImportParseException ex) {
		return ex;
	}

}
