/*
 * Loads the detail lines of one Diamant booking document into the driller's detail table. init
 * resolves the company config named by the connection config. That config then supplies the
 * database config, the company's Summa ID and every table name. For each master ID a fresh
 * DetailCombinationHandler builds a SQL query filtered on that document number and turns each
 * result row into a report row. Rows of collective accounts are deduplicated by account and
 * amount, and the dedup map lives in the handler, so this holds only within one document.
 */
package com.calnolio.summa.parser.diamant2;

import com.calnolio.lisa.jdbc.JDBCResultSet;
import com.calnolio.lisa.jdbc.ParserJDBCConnection;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.summa.parser.externalbooking.AbstractRowLoader;
import com.calnolio.summa.parser.externalbooking.ExternalBookingDetailSimpleTableReportBuilder;
import com.calnolio.summa.parser.externalbooking.companyconfig.AbstractJDBCCompanyConfigDetailRowLoader;
import com.calnolio.summa.parser.util.ParserJDBCDatabaseConfig;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext;

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import ln.xml.XMLUtil;

public class DiamantDetailRowLoader extends AbstractJDBCCompanyConfigDetailRowLoader {

	/**
	 * Set by init; getParserJDBCDatabaseConfig dereferences it without a null check, so init must
	 * run first, while getCompanyIDInSumma falls back to an empty string when it is still null.
	 */
	private DiamantJDBCParserCompanyConfig m_companyConfig;

	protected DiamantDetailRowLoader(
			ExternalBookingDrillerContext drillerContext,
			UserAbortController abortController) {
		super(drillerContext, abortController);
	}

	@Override
	protected void init(SuSaParserAssignmentTableContext fileContext,
			String connectionConfigName) throws ImportParseException {
		DiamantJDBCParserConfig config = new DiamantJDBCParserConfig(
				fileContext);
		// The cast relies on DiamantJDBCParserConfig creating only DiamantJDBCParserCompanyConfig
		// instances, which both its createCompanyConfig and handleLegacy do.
		m_companyConfig = (DiamantJDBCParserCompanyConfig) config
				.getCompanyConfigByName(connectionConfigName);
	}

	@Override
	protected ParserJDBCDatabaseConfig getParserJDBCDatabaseConfig() {
		return m_companyConfig.getDatabaseConfig();
	}

	@Override
	protected String getCompanyIDInSumma() {
		return (m_companyConfig != null ? m_companyConfig.getIdInSumma() : "");
	}

	@Override
	protected AbstractRowLoader.CombinationHandler createDetailCombinationHandler(
			Object masterID, ParserJDBCConnection con)
			throws ImportParseException {
		// masterID must be a String holding the document number, or the cast throws
		// ClassCastException.
		return new DetailCombinationHandler(builder, m_companyConfig,
				(String) masterID);
	}

	/**
	 * Builds the detail query for one document and maps its rows; the row counter and the
	 * collective-account keys are never reset, so each instance serves one master ID.
	 */
	private static class DetailCombinationHandler implements
			AbstractRowLoader.CombinationHandler {

		private ExternalBookingDetailSimpleTableReportBuilder m_reportBuilder;
		private DiamantJDBCParserCompanyConfig m_companyConfig;
		/**
		 * Next index passed to addRow; it advances only for rows actually added, so skipped
		 * duplicates leave no gaps.
		 */
		private int m_rowIndex = 0;
		private String m_masterId;
		/**
		 * Account/amount pairs already added for collective accounts; only key lookup matters, the
		 * stored value just repeats the account number.
		 */
		private Map<AccountAmountKey, String> m_bookedKeysMap;

		public DetailCombinationHandler(
				ExternalBookingDetailSimpleTableReportBuilder builder,
				DiamantJDBCParserCompanyConfig companyConfig, String masterId) {
			m_reportBuilder = builder;
			m_companyConfig = companyConfig;
			m_masterId = masterId;
			m_bookedKeysMap = new HashMap<AccountAmountKey, String>();
		}

		@Override
		public String createStatement(boolean generalBooking)
				throws ImportParseException {
			String createStatement;
			// The master ID is normalised through BigDecimal before it is spliced into the SQL
			// text, so a non-numeric ID throws NumberFormatException here, before any query runs.
			String masterId = toNumericLiteral(m_masterId);
			// Each table is qualified by the company's data-source ID and given the alias the
			// queries use, e.g. ID fibu with booking table buchung gives "fibu.buchung bu".
			String table_BU = m_companyConfig.getIdInDataSource() + "."
					+ m_companyConfig.getBookingTable() + " bu";
			String table_KO = m_companyConfig.getIdInDataSource() + "."
					+ m_companyConfig.getAccountTable() + " ko";
			String table_KD = m_companyConfig.getIdInDataSource() + "."
					+ m_companyConfig.getKoreTable() + " kd";
			String table_RK = m_companyConfig.getIdInDataSource() + "."
					+ m_companyConfig.getLegalEntityTable() + " rk";
			String table_BE = m_companyConfig.getIdInDataSource() + "."
					+ m_companyConfig.getDocumentTable() + " be";
			String table_KSTKTR = m_companyConfig.getIdInDataSource() + "."
					+ m_companyConfig.getCostCenterTable() + " kstktr";

			// Three query shapes select the same columns. General bookings with a non-blank
			// HGB/IFRS code inner-join all six tables. General bookings without it use
			// Oracle-style (+) outer joins and leave out rk. All other bookings use ANSI LEFT
			// JOINs starting from bu.
			if (generalBooking) {
				String hgbIfrsCode = m_companyConfig.getHgbIfrsCode();
				// Only whether the code is blank decides the shape; its value is never inserted
				// into the SQL.
				if (hgbIfrsCode != null && !hgbIfrsCode.trim().equals("")) {
					// Inner joins drop booking lines lacking cost data, a cost-center entry or an
					// rk row; DISTINCT folds identical joined rows.
					createStatement = "SELECT DISTINCT"
							+ " bu.dvbelegnummer AS LN_BELEG,"
							+ " bu.buchungsperiode AS LN_BELEGDATUM,"
							+ " ko.kontonummer AS LN_KONTONR,"
							+ " ko.bezeichnung AS LN_KONTOBEZ,"
							+ " bu.soll AS LN_SOLL," + " bu.haben AS LN_HABEN,"
							+ " kd.kostenstelle AS LN_KOSTENSTELLE,"
							+ " kd.betrag AS KD_WERT,"
							+ " kstktr.bezeichnung AS LN_KST_BEZ,"
							+ " kd.kostentraeger AS LN_KOSTENTRAEGER,"
							+ " be.erfassungvon AS LN_ERFASSER,"
							+ " be.erfassungam AS LN_ERFASUNGSDATUM,"
							+ " bu.text AS LN_BUCHUNGSTEXT,"
							+ " bu.sammelkonto AS LN_SAMMELKONTO,"
							+ " bu.dvbuchungsnummer" + " FROM "
							+ table_BU + "," 
							+ table_KO + ","
							+ table_KD + ", "
							+ table_RK + ", "
							+ table_BE + ", "
							+ table_KSTKTR
							+ " WHERE bu.dvkontonummer = ko.dvkontonummer \n"
							+ " AND bu.dvbuchungsnummer = kd.dvbuchungsnummer \n"
							+ " AND ko.dvkontonummer = rk.dvkontonummer \n"
							+ " AND be.dvbelegnummer = bu.dvbelegnummer \n"
							+ " AND kstktr.anwnummer = kd.kostenstelle "
							+ " AND bu.dvbelegnummer = " + masterId;
				} else {
					// outer joins on the cost data, without the legal entity table
					createStatement = "SELECT"
							+ " bu.dvbelegnummer AS LN_BELEG,"
							+ " bu.buchungsperiode AS LN_BELEGDATUM,"
							+ " ko.kontonummer AS LN_KONTONR,"
							+ " ko.bezeichnung AS LN_KONTOBEZ,"
							+ " bu.soll AS LN_SOLL,"
							+ " bu.haben AS LN_HABEN,"
							+ " kd.kostenstelle AS LN_KOSTENSTELLE,"
							+ " kd.betrag AS KD_WERT,"
							+ " kstktr.bezeichnung AS LN_KST_BEZ,"
							+ " kd.kostentraeger AS LN_KOSTENTRAEGER,"
							+ " be.erfassungvon AS LN_ERFASSER,"
							+ " be.erfassungam AS LN_ERFASUNGSDATUM,"
							+ " bu.text AS LN_BUCHUNGSTEXT,"
							+ " bu.sammelkonto AS LN_SAMMELKONTO,"
							+ " bu.dvbuchungsnummer" + " FROM " + table_BU
							+ "," + table_KO + "," + table_KD + ", "
							+ table_BE + ", " + table_KSTKTR
							+ " WHERE bu.dvkontonummer = ko.dvkontonummer \n"
							+ " AND bu.dvbuchungsnummer = kd.dvbuchungsnummer (+) \n"
							+ " AND be.dvbelegnummer = bu.dvbelegnummer \n"
							+ " AND kd.kostenstelle = kstktr.anwnummer  (+) "
							+ " AND bu.dvbelegnummer = " + masterId;
				}
			} else {
				// Every bu line of the document survives even without matching account, cost or
				// document rows; the missing columns then come back as null.
				createStatement = "SELECT DISTINCT bu.dvbelegnummer AS LN_BELEG,"
						+ " bu.buchungsperiode AS LN_BELEGDATUM,"
						+ " ko.kontonummer AS LN_KONTONR,"
						+ " ko.bezeichnung AS LN_KONTOBEZ,"
						+ " bu.soll AS LN_SOLL," +	" bu.haben AS LN_HABEN,"
						+ " kd.betrag AS KD_WERT,"
						+ " kd.kostenstelle AS LN_KOSTENSTELLE,"
						+ " kstktr.bezeichnung AS LN_KST_BEZ,"
						+ " kd.kostentraeger AS LN_KOSTENTRAEGER,"
						+ " be.erfassungvon AS LN_ERFASSER,"
						+ " be.erfassungam AS LN_ERFASUNGSDATUM,"
						+ " bu.text AS LN_BUCHUNGSTEXT,"
						+ " bu.sammelkonto AS LN_SAMMELKONTO,"
						+ " bu.dvbuchungsnummer" + " FROM " + table_BU
						+ " LEFT JOIN " + table_KO + " ON bu.dvkontonummer = ko.dvkontonummer \n"
						+ " LEFT JOIN " + table_KD + " ON bu.dvbuchungsnummer = kd.dvbuchungsnummer \n"
						+ " LEFT JOIN " + table_RK + " ON ko.dvkontonummer = rk.dvkontonummer \n"
						+ " LEFT JOIN " + table_BE + " ON be.dvbelegnummer = bu.dvbelegnummer \n"
						+ " LEFT JOIN " + table_KSTKTR + " ON kstktr.anwnummer = kd.kostenstelle" 
						+ " WHERE bu.dvbelegnummer = "+ masterId;
			}
			return createStatement;
		}

		/**
		 * Returns the SQL word null for a null value; otherwise trims and reprints the number
		 * without exponent, e.g. " 0042 " gives 42 and "1E3" gives 1000.
		 */
		private static String toNumericLiteral(String value) {
			if (value == null) {
				return "null";
			}
			return new BigDecimal(value.trim()).toPlainString();
		}

		@Override
		public boolean handleRow(JDBCResultSet rs) throws SQLException {
			String accountNumber = XMLUtil.enhanceName(rs
					.getString("LN_KONTONR"));

			String sammelkonto = rs.getString("LN_SAMMELKONTO");
			// A null marker or one of length 0 or 1 counts as not collective.
			boolean isSammelkonto = sammelkonto != null && sammelkonto.length() > 1;

			double valueAmount = rs.getDouble("KD_WERT");
			double sollAmount = rs.getDouble("LN_SOLL");
			double habenAmount = rs.getDouble("LN_HABEN");
			double saldo;
			// For ordinary accounts a non-zero cost-data amount wins, otherwise debit minus credit
			// is used; collective accounts always use debit minus credit. E.g. KD_WERT -25 gives
			// saldo -25, while KD_WERT 0, soll 100, haben 30 gives 70.
			if (valueAmount != 0d && !isSammelkonto) {
				saldo = valueAmount;
			} else {
				saldo = sollAmount - habenAmount;
			}

			// collective accounts: each account/amount combination is added only once
			if (isSammelkonto) {
				// Since saldo is part of the key, two lines of one collective account with
				// different amounts are both kept; a repeat of the same account and saldo is
				// skipped before any row is created.
				AccountAmountKey accountAmountKey = new AccountAmountKey(accountNumber, saldo);
				if (!m_bookedKeysMap.containsKey(accountAmountKey)) {
					m_bookedKeysMap.put(accountAmountKey, accountNumber);
				} else {
					// The skip path returns false just like the normal path, so the return value
					// doesn't tell the caller whether a row was added.
					return false;
				}

			}

			// addRow gets the running index, and the returned row is cast to the builder's Row
			// type before being filled.
			ExternalBookingDetailSimpleTableReportBuilder.Row row = (ExternalBookingDetailSimpleTableReportBuilder.Row) m_reportBuilder
					.addRow(m_rowIndex++);

			row.setFibuAccountName(accountNumber);
			row.setFibuAccountDescrption(XMLUtil.enhanceName(rs
					.getString("LN_KONTOBEZ")));
			row.setProfitCenter(XMLUtil.enhanceName(rs
					.getString("LN_KOSTENSTELLE")));
			row.setProfitCenterDescrption(XMLUtil.enhanceName(rs
					.getString("LN_KST_BEZ")));
			row.setCostUnit(XMLUtil.enhanceName(rs
					.getString("LN_KOSTENTRAEGER")));

			// The sign picks the column: -25 becomes haben 25, 70 becomes soll 70, and zero lands
			// in soll as 0.
			if (saldo < 0)
				row.setHabenValue(-saldo);
			else
				row.setSollValue(saldo);
			row.setBookingText(XMLUtil.enhanceName(rs
					.getString("LN_BUCHUNGSTEXT")));
			return false;
		}

		/**
		 * Dedup key for collective accounts; equals compares amounts with Double.compare, so NaN
		 * matches NaN and 0.0 differs from -0.0.
		 */
		private static class AccountAmountKey {
			String account;
			double amount;

			private AccountAmountKey(String account, double amount) {
				this.account = account;
				this.amount = amount;
			}

			@Override
			public boolean equals(Object o) {
				if (this == o) return true;
				if (o == null || getClass() != o.getClass()) return false;

				AccountAmountKey that = (AccountAmountKey) o;

				if (Double.compare(that.amount, amount) != 0) return false;
				if (account != null ? !account.equals(that.account) : that.account != null)
					return false;

				return true;
			}

			@Override
			public int hashCode() {
				int result;
				long temp;
				result = account != null ? account.hashCode() : 0;
				// Both zeros hash to 0, which still agrees with equals, since equal keys always
				// get the same hash.
				temp = amount != 0.0d ? Double.doubleToLongBits(amount) : 0L;
				result = 31 * result + (int) (temp ^ (temp >>> 32));
				return result;
			}
		}
	}
}
