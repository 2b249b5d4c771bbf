/*
 * Loads the postings behind one account, optionally narrowed to one cost centre, from an Agresso
 * database for the master drill-down view. init checks that the context comes from the Agresso
 * JDBC parser and loads the company config by name. createCombinationHandler then wraps that
 * config, the context, the report builder and one data-source combination in a handler. The
 * handler builds SQL over the transactions, accounts and cost-centre tables for the booking period
 * range and writes each result row into the report builder. createResult turns the collected rows
 * into the drill-down result.
 */
package com.calnolio.summa.parser.agresso;

import com.calnolio.lisa.jdbc.JDBCResultSet;
import com.calnolio.lisa.jdbc.ParserJDBCConnection;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.util.status.StatusListener;
import com.calnolio.summa.client.misc.externalBooking.ExternalBookingDrillerResult;
import com.calnolio.summa.client.sections.BookingUtil;
import com.calnolio.summa.parser.externalbooking.AbstractRowLoader;
import com.calnolio.summa.parser.externalbooking.ExternalBookingDrillerResultSimpleTableReportBuilder;
import com.calnolio.summa.parser.externalbooking.companyconfig.AbstractJDBCParserCompanyConfigMasterRowLoader;
import com.calnolio.summa.parser.util.ParserJDBCDatabaseConfig;
import com.calnolio.summa.parser.util.datasource.BookingPeriod;
import com.calnolio.summa.parser.util.datasource.BookingPeriodRange;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;
import com.calnolio.summa.shared.SuSaParserMetaInfo;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import java.sql.SQLException;

import ln.base_data.i18n.UIText;
import ln.base_util.FormatUtil;
import ln.base_util.StringUtil;
import ln.xml.XMLUtil;

/**
 * Hauptpostenansicht für Agresso.
 */
public class AgressoMasterRowLoader extends AbstractJDBCParserCompanyConfigMasterRowLoader {
	
	/**
	 * Komplex-Handler, der Daten der Hauptpostenansicht komplexerer Dimensionskombinationen
	 * auf die DrillerResultSimpleTableReportBuilder schreibt.
	 */
	private static class MasterCombinationHandler implements AbstractRowLoader.CombinationHandler {

		private final ExternalBookingDrillerResultSimpleTableReportBuilder reportBuilder;
		private final ExternalBookingDrillerContext drillerContext;
		private final ExternalBookingDrillerContext.DataSourceCombination dataSourceCombination;
		private final AgressoJDBCParserCompanyConfig companyConfig;
		/**
		 * Set in createStatement and read in handleRow, so createStatement must run first; it is
		 * only ever set to true, never reset.
		 */
		private boolean profitCenterStandard;
		/**
		 * Copied in createStatement from the context and config for use on every row.
		 */
		private boolean balanceDrillDown;
		private String companyName;

		public MasterCombinationHandler(ExternalBookingDrillerResultSimpleTableReportBuilder reportBuilder,
				ExternalBookingDrillerContext drillerContext, AgressoJDBCParserCompanyConfig companyConfig,
				ExternalBookingDrillerContext.DataSourceCombination dataSourceCombination) {
			this.reportBuilder = reportBuilder;
			this.drillerContext = drillerContext;
			this.companyConfig = companyConfig;
			this.dataSourceCombination = dataSourceCombination;
		}

		@Override
		public String createStatement(boolean balanceDrillDown) throws ImportParseException {
			ExternalBookingDrillerContext.DataSource accountDataSource = dataSourceCombination.getAccountDataSource();
			// The value profitCenterStandard selects the query without cost-centre filter and
			// cost-centre table.
			String profCenterNr = dataSourceCombination.getProfitCenterDataSource()
					.getAttributeValue("profitCenterNr");

			if ("profitCenterStandard".equals(profCenterNr)) {
				profitCenterStandard = true;
			}

			this.balanceDrillDown = this.drillerContext.isBalanceDrillDown();
			companyName = this.companyConfig.getName();

			String baseAccountNr = accountDataSource
					.getAttributeValue("baseAccountNr");

			String acctTransTableName = companyConfig.getTransactionsTableName();
			String accountTableName = companyConfig.getAccountsTableName();
			String profCenterTableName = companyConfig.getCostCentreTableName();

			// The range is derived from the booking month and the first month of the financial
			// year over a twelve-month year; its first and last periods bound the query.
			BookingPeriodRange bookRange = BookingPeriod.toBookingPeriodRange(this.drillerContext.getBookingMonth(),
					this.companyConfig.getFirstMonthOfFinancialYear(), MONTHS_PER_YEAR);
			BookingPeriod bookStart = bookRange.getFirstBookingPeriod();
			BookingPeriod bookEnd = bookRange.getLastBookingPeriod();

			// Each bound is the fiscal year followed by the period padded and cut to two
			// characters from the right: period 7 becomes "0007" and then "07", period 12 becomes
			// "00012" and then "12".
			String from = bookStart.getFiscalYear() + FormatUtil.right("000" + bookStart.getPeriod(), 2);
			String to = bookEnd.getFiscalYear() + FormatUtil.right("000" + bookEnd.getPeriod(), 2);

			String query = null;

			// Abfrage ohne bzw. mit Kostenstelle
			if (profitCenterStandard) {
				// Without cost centre: transactions joined to the accounts table on account and
				// client, filtered by client, account and period range. Only account rows whose
				// period_from to period_to span overlaps the range are kept, and those bounds are
				// compared unquoted while the transaction period is compared as a quoted string.
				query = "SELECT %1.voucher_no AS LN_BELEG, %1.voucher_date AS LN_BELEGDATUM, "
						+ "%1.account AS LN_KONTONR, %1.amount AS LN_SOLL, %1.user_id AS LN_ERFASSER, "
						+ "%1.description AS LN_BUCHUNGSTEXT, %2.description AS LN_KONTOBEZ " + "FROM %1, %2 WHERE "
						+ "%1.client = '" + escapeSqlLiteral(companyConfig.getIdInDataSource()) + "' AND %1.account = '" + escapeSqlLiteral(baseAccountNr)
						+ "' AND %1.period >= '" + from + "' " + "AND %1.period <= '" + to + "' AND %1.account = %2.account "
						+ " AND %1.client  = %2.client  "
						+ "AND %2.period_from <= " + to + " AND %2.period_to >= " + from;
			} else {
				// With cost centre: additionally filters dim_6 by the cost-centre number and joins
				// the cost-centre description table on dim_value and client for the configured
				// attribute ID.
				query = "SELECT %1.voucher_no AS LN_BELEG, %1.voucher_date AS LN_BELEGDATUM, "
						+ "%1.account AS LN_KONTONR, %1.dim_6 AS LN_KOSTENSTELLE, "
						+ "%1.amount AS LN_SOLL, %1.user_id AS LN_ERFASSER, "
						+ "%1.description AS LN_BUCHUNGSTEXT, %2.description AS LN_KONTOBEZ, %3.description AS LN_KST_BEZ "
						+ " FROM %1, %2, %3 WHERE " + "%1.client = '" + escapeSqlLiteral(companyConfig.getIdInDataSource()) + "' AND "
						+ "%1.account = '" + escapeSqlLiteral(baseAccountNr) + "' AND %1.dim_6 = '" + escapeSqlLiteral(profCenterNr) + "' "
						+ "AND %1.period >= '" + from + "' AND %1.period <= '" + to + "' AND %1.account = %2.account "
						+ " AND %1.client  = %2.client  " + "AND %2.period_from <= " + to + " AND %2.period_to >= "
						+ from
						+ " AND %3.dim_value = %1.dim_6 AND %3.client = %1.client AND %3.attribute_id = '"
						+ escapeSqlLiteral(companyConfig.getProfitCenterAttributeId()) + "'";
			}

			// Placeholders are replaced after the query is complete; the first branch has no %3,
			// so the last replacement leaves it unchanged.
			query = StringUtil.replace(query, "%1", acctTransTableName);
			query = StringUtil.replace(query, "%2", accountTableName);
			query = StringUtil.replace(query, "%3", profCenterTableName);

			return query;
		}

		@Override
		public boolean handleRow(JDBCResultSet resultSet) throws SQLException {
			// Rows are keyed by voucher number, not by a running counter as in the detail loader.
			ExternalBookingDrillerResultSimpleTableReportBuilder.Row row = (ExternalBookingDrillerResultSimpleTableReportBuilder.Row) reportBuilder.addRow(resultSet.getString("LN_BELEG"));

			row.setBeleg(XMLUtil.enhanceName(resultSet.getString("LN_BELEG")));
			row.setBelegDatum(resultSet.getDay("LN_BELEGDATUM"));
			row.setFibuAccountName(XMLUtil.enhanceName(resultSet.getString("LN_KONTONR")));
			row.setFibuAccountDescription(XMLUtil.enhanceName(resultSet.getString("LN_KONTOBEZ")));
			row.setBookingText(XMLUtil.enhanceName(resultSet.getString("LN_BUCHUNGSTEXT")));
			row.setCreator(resultSet.getString("LN_ERFASSER"));

			// The signed amount stays in one value column: -150.0 stays -150.0, unless the account
			// is shown inverted, in which case it becomes 150.0.
			double value = resultSet.getDouble("LN_SOLL");

			// Für invertiert angezeigte Konten wird der Wert umgekehrt
			if (BookingUtil.invertViewValue((AccountTreeDataNode) drillerContext.getDimension("account"))) {
				value *= -1.0;
			}

			row.setValue(value);

			// Only the cost-centre query selects LN_KOSTENSTELLE and LN_KST_BEZ; in a balance
			// drill-down they are not set even when selected.
			if (!balanceDrillDown && !profitCenterStandard) {
				row.setProfitCenterName(XMLUtil.enhanceName(resultSet.getString("LN_KOSTENSTELLE")));
				row.setProfitCenterDescription(XMLUtil.enhanceName(resultSet.getString("LN_KST_BEZ")));
			}

			row.addNonViewProperty("companyName", companyName, 0);

			return false;
		}

	}

	/**
	 * Length of the financial year passed to the period-range calculation.
	 */
	private static final byte MONTHS_PER_YEAR = 12;

	/** Drill-Down-Report-Builder */
	private ExternalBookingDrillerResultSimpleTableReportBuilder reportBuilder;

	/** Informationen der gerade verwendete Unternehmens-Konfiguration */
	private AgressoJDBCParserCompanyConfig companyConfig;

	/**
	 * Konstruktor für den {@link AbstractRowLoader}
	 * 
	 * @param context aktueller Drill-Down-Kontext
	 * @param uac prüft ob der Spaltenlader, beispielsweise durch einen Benutzerabbruch, beendet werden soll
	 * @param statusListener Status-Listener des Spaltenladers (darüber wird eigentlich dem Benutzer der Lade-Status signalisiert)
	 */
	public AgressoMasterRowLoader(ExternalBookingDrillerContext context, UserAbortController uac,
			StatusListener statusListener) {
		super(context, uac, statusListener);
		// Created once per loader; every handler from createCombinationHandler writes into this
		// same builder.
		reportBuilder = new ExternalBookingDrillerResultSimpleTableReportBuilder(context);
	}

	/** {@inheritDoc} */
	@Override
	protected void init(SuSaParserAssignmentTableContext ctx, String companyConfigName) throws ImportParseException {
		try {
			// Any other parser ID aborts, because the config read below is cast to the Agresso
			// type.
			if (context.getParserID() != SuSaParserMetaInfo.AGRESSO_JDBC_PARSER_META_INFO.getID()) {
				UIText errorMessage = UIText.DE("Der gewählte Drill-Down-Konverter kann nicht auf Basis des vorgefundenen Import-Konverters agieren!"); 

				throw new ImportParseException(errorMessage);
			}

			this.companyConfig = (AgressoJDBCParserCompanyConfig) new AgressoJDBCParserConfig(ctx)
					.getCompanyConfigByName(companyConfigName);
		} catch (ImportParseException ex) {
			throw unwrapImportException(ex);
		}
	}

	/** {@inheritDoc} */
	@Override
	protected ParserJDBCDatabaseConfig getParserJDBCDatabaseConfig() {
		// Null while no company config is set.
		return (companyConfig != null ? companyConfig.getDatabaseConfig() : null);
	}

	/** {@inheritDoc} */
	@Override
	protected AbstractRowLoader.CombinationHandler createCombinationHandler(ExternalBookingDrillerContext.DataSourceCombination dataSourceCombination,
			ParserJDBCConnection jdbcConnection) throws ImportParseException {
		// Each combination gets its own handler, but all of them share the loader's report
		// builder.
		return new MasterCombinationHandler(reportBuilder, context, companyConfig, dataSourceCombination);
	}

	/** {@inheritDoc} */
	@Override
	protected ExternalBookingDrillerResult createResult() {
		// Built from all rows the handlers have added so far.
		return reportBuilder.createExternalBookingDrillerResult();
	}

	/** Verdoppelt Hochkommas, damit der Wert sicher in einem SQL-Literal steht. */
	private static String escapeSqlLiteral(String value) {
		// Null stays null and ends up in the query as the text null.
		return value == null ? null : value.replace("'", "''");
	}

	/** Gibt die Ausnahme unverändert zurück. */
	private static ImportParseException unwrapImportException(ImportParseException ex) {
		return ex;
	}
}
