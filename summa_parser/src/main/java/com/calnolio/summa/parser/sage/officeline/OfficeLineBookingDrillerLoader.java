/*
 * Lists the individual bookings behind one account, optionally narrowed to a profit center, for a
 * drill-down report read over JDBC. init selects the company configuration from the parser ID. For
 * each data-source combination, createCombinationHandler returns a CombinationRowHandler: its
 * createStatement builds the SQL, and its handleRow turns each result row into a row of the shared
 * report builder, from which createResult produces the result. DuplicateCombinationChecker
 * remembers account/profit-center pairs already seen by this loader. init must run before handlers
 * are created, and a handler's createStatement before its handleRow, because each step fills state
 * the next one reads.
 */
package com.calnolio.summa.parser.sage.officeline;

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
import com.calnolio.summa.parser.util.ICDebitorCreditorConfig;
import com.calnolio.summa.parser.util.ParserJDBCDatabaseConfig;
import com.calnolio.summa.parser.util.datasource.BookingPeriod;
import com.calnolio.summa.parser.util.datasource.BookingPeriodRange;
import com.calnolio.summa.shared.CombinationAlreadyHandledChecker;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;
import com.calnolio.summa.shared.SuSaParserMetaInfo;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import ln.base_data.i18n.UIText;
import ln.base_util.FormatUtil;
import ln.base_util.StringUtil;
import ln.xml.XMLUtil;

class OfficeLineBookingDrillerLoader extends AbstractJDBCParserCompanyConfigMasterRowLoader {
	/**
	 * Shared by every handler this loader creates, so rows from all combinations collect in one
	 * report that createResult turns into the result.
	 */
	private final ExternalBookingDrillerResultSimpleTableReportBuilder reportBuilder;

	/** Period count passed to BookingPeriod.toBookingPeriodRange(). **/
	private final static int maxPeriods = 16;

	/**
	 * Null until init succeeds; createCombinationHandler hands the current value to each handler,
	 * so handlers built before init would get null.
	 */
	private OfficeLineCompanyConfig companyConfig;

	/**
	 * Lives as long as the loader, so a repeated account/profit-center pair is detected across all
	 * combinations of one run.
	 */
	private DuplicateCombinationChecker combinationChecker;

	/**
	 * Maps a fiscal year to the number used as the year part of the periode filter. Years 2005 to
	 * 2022 come from the matching config string through Integer.parseInt, which throws
	 * NumberFormatException on null or non-numeric text. Any other year is returned unchanged.
	 */
	private static int parseConfigInt(OfficeLineCompanyConfig config, int fiscalYear)
	{
		switch (fiscalYear)
		{
			case 2005: return Integer.parseInt(config.getFinancialYear2005());
			case 2006: return Integer.parseInt(config.getFinancialYear2006());
			case 2007: return Integer.parseInt(config.getFinancialYear2007());
			case 2008: return Integer.parseInt(config.getFinancialYear2008());
			case 2009: return Integer.parseInt(config.getFinancialYear2009());
			case 2010: return Integer.parseInt(config.getFinancialYear2010());
			case 2011: return Integer.parseInt(config.getFinancialYear2011());
			case 2012: return Integer.parseInt(config.getFinancialYear2012());
			case 2013: return Integer.parseInt(config.getFinancialYear2013());
			case 2014: return Integer.parseInt(config.getFinancialYear2014());
			case 2015: return Integer.parseInt(config.getFinancialYear2015());
			case 2016: return Integer.parseInt(config.getFinancialYear2016());
			case 2017: return Integer.parseInt(config.getFinancialYear2017());
			case 2018: return Integer.parseInt(config.getFinancialYear2018());
			case 2019: return Integer.parseInt(config.getFinancialYear2019());
			case 2020: return Integer.parseInt(config.getFinancialYear2020());
			case 2021: return Integer.parseInt(config.getFinancialYear2021());
			case 2022: return Integer.parseInt(config.getFinancialYear2022());
			// Years outside the configured range pass through as is; for example 2030 stays 2030.
			default: return fiscalYear;
		}
	}

	OfficeLineBookingDrillerLoader(ExternalBookingDrillerContext context,
			UserAbortController userAbortController, StatusListener statusListener) {
		super(context, userAbortController, statusListener);
		reportBuilder = new ExternalBookingDrillerResultSimpleTableReportBuilder(context);
		combinationChecker = new DuplicateCombinationChecker();
	}

	/**
	 * Chooses the config class by parser ID; the premium and standard IDs each have their own
	 * parser config, and the company is looked up by name in either one.
	 */
	@Override
	protected void init(SuSaParserAssignmentTableContext assignmentTableContext, String companyName) throws ImportParseException {
		if (context.getParserID() == SuSaParserMetaInfo.SAGE_OFFICE_LINE_PREMIUM_JDBC_PARSER_META_INFO.getID()) {
			companyConfig = (OfficeLineCompanyConfig) (new SageOfficeLinePremiumParserConfig(assignmentTableContext)).getCompanyConfigByName(companyName);
		} else if (context.getParserID() == SuSaParserMetaInfo.SAGE_OFFICE_LINE_STANDARD_JDBC_PARSER_META_INFO.getID()) {
			companyConfig = (OfficeLineCompanyConfig) (new OfficeLineParserConfig(assignmentTableContext)).getCompanyConfigByName(companyName);
		} else {
			// Any other parser ID is rejected, so companyConfig stays null.
			throw new ImportParseException(UIText.DE(
				"Der gewählte Drill-Down-Konverter kann nicht auf Basis des vorgefundenen Import-Konverters agieren!"));
		}
	}

	@Override
	protected ParserJDBCDatabaseConfig getParserJDBCDatabaseConfig() {
		// Returns null until init has set a company config.
		return (companyConfig != null) ? companyConfig.getDatabaseConfig() : null;
	}

	@Override
	protected AbstractRowLoader.CombinationHandler createCombinationHandler(ExternalBookingDrillerContext.DataSourceCombination combination,
			ParserJDBCConnection connection) throws ImportParseException {
		// The handler gets its own combination but shares the loader's report builder and company
		// config.
		return new CombinationRowHandler(reportBuilder, context, companyConfig, combination); 
	}

	@Override
	protected ExternalBookingDrillerResult createResult() {
		return reportBuilder.createExternalBookingDrillerResult();
	}

	@Override
	protected CombinationAlreadyHandledChecker getCombinationAlreadyHandledChecker() {
		return combinationChecker;
	}

	/**
	 * Handles one account/profit-center combination. Fields set in createStatement decide which
	 * columns handleRow reads, so the two calls must run in that order on the same instance.
	 */
	private static class CombinationRowHandler implements AbstractRowLoader.CombinationHandler {
		CombinationRowHandler(ExternalBookingDrillerResultSimpleTableReportBuilder reportBuilder,
				ExternalBookingDrillerContext context,
				OfficeLineCompanyConfig companyConfig,
				ExternalBookingDrillerContext.DataSourceCombination combination) {
			this.reportBuilder = reportBuilder;
			this.context = context;
			this.companyConfig = companyConfig;
			this.combination = combination;
		}

		@Override
		public String createStatement(boolean isUpdatable) throws ImportParseException {
			// initialize instance variables for handleRow()
			ExternalBookingDrillerContext.DataSource account = combination.getAccountDataSource();
			ExternalBookingDrillerContext.DataSource profitCenter = combination.getProfitCenterDataSource();
			String profitCenterNr = profitCenter.getAttributeValue("profitCenterNr");
			// Only the literal attribute value "profitCenterStandard" counts as the standard case;
			// any other value, including null, is treated as a concrete profit center number.
			profitCenterStandard = "profitCenterStandard".equals(profitCenterNr);
			// True selects the kststelle columns and kstpreset 'T'; false selects ksttraeger and
			// 'R'.
			profitCenterMode = "profitCenter".equals(profitCenter.getAttributeValue("profitCenterOrCostUnit"));
			balanceDrillDown = context.isBalanceDrillDown();
			companyName = companyConfig.getName();

			String profitCenterClause = buildProfitCenterClause(companyConfig, profitCenterMode, profitCenterStandard, profitCenterNr);

			final String accountBaseType = account.getAttributeValue("baseAccountType");
			// Rejected before any SQL is built, because such accounts have nothing to drill into.
			if ("costunitDummyGegenkonto".equals(accountBaseType)) {
				throw new ImportParseException(UIText.DE(
					"Für dieses Konto kann kein Drill-down auf Buchungssatzebene angezeigt werden, da es sich "
					+ "um ein beim Datenimport automatisch generiertes Gegenkonto handelt, für das es keine "
					+ "Entsprechung im Vorsystem gibt!"));
			}

			// Only the account number is quoted into the SQL here, so it is escaped; the profit
			// center number is escaped inside buildProfitCenterClause.
			final String accountBaseNr = escapeSqlLiteral(account.getAttributeValue("baseAccountNr"));
			final String accountType = account.getAttributeValue("baseAccountType");
			// Debitor and creditor accounts get queries without the accounts table, so handleRow
			// takes their descriptions from the company config instead of LN_KONTOBEZ.
			debitorAccount  = "debitor".equals(accountType);
			creditorAccount = "creditor".equals(accountType);

			String bookingJournalStr = companyConfig.getBookingJournalTable();
			String costJournalStr = companyConfig.getCostJournalTable();
			String accountStr = companyConfig.getAccountsTable();
			String costCenterStr = companyConfig.getCostCentersTable();

			// The booking month and the first month of the financial year give a range whose first
			// and last periods bound the periode filter.
			final BookingPeriodRange range = BookingPeriod.toBookingPeriodRange(context.getBookingMonth(),
					companyConfig.getFirstMonthOfFinancialYear(), maxPeriods);
			BookingPeriod firstBP = range.getFirstBookingPeriod();
			BookingPeriod lastBP = range.getLastBookingPeriod();

			// Each bound is the mapped year followed by the period as three characters from
			// FormatUtil.right. For example, if right keeps the last three characters, fiscal year
			// 2030 and period 4 give "0004", then "004", then 2030004.
			final String begin = parseConfigInt(companyConfig, firstBP.getFiscalYear()) + FormatUtil.right("000" + (firstBP.getPeriod()), 3);
			final String end = parseConfigInt(companyConfig, lastBP.getFiscalYear()) + FormatUtil.right("000" + (lastBP.getPeriod()), 3);

			// With balance drill-down or the standard profit center, amounts come straight from
			// the booking journal (sollew/habenew) and no cost-journal join or profit center
			// columns are selected.
			if (balanceDrillDown || profitCenterStandard) { 	
				if (debitorAccount || creditorAccount) {
					// ktotyp is 1 for debitor and 2 for creditor accounts; a booking circle id of
					// -1 leaves out the journal filter.
					String aktSumPeriodenstr =
							"SELECT DISTINCT %1.tan  as LN_TAN,  %1.belegnummer as LN_BELEG, %1.belegdatum as LN_BELEGDATUM, %1.kto AS LN_KONTONR, %1.sollew AS LN_SOLL, %1.habenew AS LN_HABEN, %1.buchungstext AS LN_BUCHUNGSTEXT, %1.buchungsdatum AS LN_ERFASUNGSDATUM FROM %1  \n" +
							"WHERE %1.mandant = " + companyConfig.getIdInDataSource() + "\n" +
							" AND %1.periode >= " + begin + "\n" +
							" AND %1.periode <= " + end + "\n" +
							" AND %1.kto = '" + accountBaseNr + "'\n " +
							((companyConfig.getBookingCircleId() == -1) ? "" : (" AND %1.journal = '" + companyConfig.getBookingCircleId() + "' \n")) +
							" AND ktotyp = " + (debitorAccount ? "1" : "2") + " \n";
					// Placeholders are swapped in order: %1 booking journal, %2 cost journal, %3
					// accounts table, %4 cost centers table. A placeholder missing from the text
					// has no effect.
					return StringUtil.replace(StringUtil.replace(StringUtil.replace(StringUtil.replace(aktSumPeriodenstr,
							"%1", bookingJournalStr),
							"%2", costJournalStr),
							"%3", accountStr),
							"%4", costCenterStr);
				} else {
					// Joins the accounts table on Sakto and mandant to get LN_KONTOBEZ, and
					// restricts to ktotyp 3, the value used for accounts that are neither debitor
					// nor creditor.
					String aktSumPeriodenstr =
							"SELECT DISTINCT %1.tan  as LN_TAN,  %1.belegnummer as LN_BELEG, %1.belegdatum as LN_BELEGDATUM, %1.kto AS LN_KONTONR, %3.bezeichnung AS LN_KONTOBEZ, %1.sollew AS LN_SOLL, %1.habenew AS LN_HABEN, %1.buchungstext AS LN_BUCHUNGSTEXT, %1.buchungsdatum AS LN_ERFASUNGSDATUM FROM %3, %1  \n" +
							"WHERE %1.mandant = " + companyConfig.getIdInDataSource() + "\n" +
							" AND %1.periode >= " + begin + "\n" +
							" AND %1.periode <= " + end + "\n" +
							" AND %1.kto = '" + accountBaseNr + "'\n" +
							" AND %1.kto = %3.Sakto \n" +
							" AND %1.mandant = %3.mandant \n" +
							((companyConfig.getBookingCircleId() == -1) ? "" : (" AND %1.journal = '" + companyConfig.getBookingCircleId() + "' \n")) +
							" AND ktotyp = 3 \n";
					return StringUtil.replace(StringUtil.replace(StringUtil.replace(StringUtil.replace(aktSumPeriodenstr,
							"%1", bookingJournalStr),
							"%2", costJournalStr),
							"%3", accountStr),
							"%4", costCenterStr);
				}
			} else {
				if (debitorAccount || creditorAccount) {      // -> Zugriff auf Tabelle mit Kostenstellenbuchungsdaten
					// The left outer join keeps a booking-journal row even when no cost-journal
					// row matches on kto, tan, mandant, journal and periode; the amounts then come
					// from the cost journal.
					String kostenJournalStr = 
					"SELECT DISTINCT %1.tan as LN_TAN,  %1.belegnummer as LN_BELEG, %1.belegdatum as LN_BELEGDATUM, %1.kto AS LN_KONTONR, %2.soll AS LN_SOLL, %2.haben AS LN_HABEN, %1.buchungstext AS LN_BUCHUNGSTEXT, %1.buchungsdatum AS LN_ERFASUNGSDATUM, %2.kststelle AS LN_KOSTENSTELLE, %2.ksttraeger AS LN_KOSTENTRAEGER, %4.bezeichnung AS LN_KST_BEZ  FROM %4, %1  \n" +
					"  LEFT OUTER JOIN %2 \n" +
					"  ON %1.kto     = %2.sakto \n" +
					"   AND %1.tan     = %2.tan \n" +
					"   AND %1.mandant = %2.mandant \n" +
					"   AND %1.journal = %2.journal \n" +
					"   AND %1.periode = %2.periode \n";

					// The cost centers table is matched on kststelle or ksttraeger according to
					// profitCenterMode, and the clause from buildProfitCenterClause then limits
					// the result to the requested profit center.
					kostenJournalStr += "WHERE %1.mandant = " + companyConfig.getIdInDataSource() + "\n" +
					" AND %1.periode >= " + begin + "\n" +
					" AND %1.periode <= " + end + "\n" +
					" AND %1.kto = '" + accountBaseNr + "'\n" +
					(profitCenterMode ? 
					" AND %4.kststelle = %2.kststelle \n" :
					" AND %4.kststelle = %2.ksttraeger \n") +
					" AND %4.mandant = %1.mandant \n" +
					" AND %4.kstpreset = '" + (profitCenterMode ? "T" : "R") + "' \n" +
					((companyConfig.getBookingCircleId() == -1) ? "" : (" AND %1.journal = '" + companyConfig.getBookingCircleId() + "' \n")) +
					profitCenterClause +
					" \n AND ktotyp = " + (debitorAccount ? "1" : "2") + " \n";

					return StringUtil.replace(StringUtil.replace(StringUtil.replace(StringUtil.replace(kostenJournalStr,
							"%1", bookingJournalStr),
							"%2", costJournalStr),
							"%3", accountStr),
							"%4", costCenterStr);

				} else {                             // -> normale Konten
					// Same shape as the debitor/creditor query, plus the accounts table for
					// LN_KONTOBEZ and ktotyp 3.
					String kostenJournalStr = 
					"SELECT DISTINCT %1.tan as LN_TAN,  %1.belegnummer as LN_BELEG, %1.belegdatum as LN_BELEGDATUM, %1.kto AS LN_KONTONR, %3.bezeichnung AS LN_KONTOBEZ, %2.soll AS LN_SOLL, %2.haben AS LN_HABEN, %1.buchungstext AS LN_BUCHUNGSTEXT, %1.buchungsdatum AS LN_ERFASUNGSDATUM, %2.kststelle AS LN_KOSTENSTELLE, %2.ksttraeger AS LN_KOSTENTRAEGER, %4.bezeichnung AS LN_KST_BEZ  FROM %3, %4, %1  \n" +
					"  LEFT OUTER JOIN %2 \n" +
					"  ON %1.kto     = %2.sakto \n" +
					"   AND %1.tan     = %2.tan \n" +
					"   AND %1.mandant = %2.mandant \n" +
					"   AND %1.journal = %2.journal \n" +
					"   AND %1.periode = %2.periode \n";

					// Here the cost centers table is tied to the accounts table's mandant, not the
					// booking journal's as in the branch above.
					kostenJournalStr += "WHERE %1.mandant = " + companyConfig.getIdInDataSource() + "\n" +
					" AND %1.periode >= " + begin + "\n" +
					" AND %1.periode <= " + end + "\n" +
					" AND %1.kto = '" + accountBaseNr + "'\n" +
					" AND %1.kto = %3.Sakto \n" +
					" AND %1.mandant = %3.mandant \n" +
					(profitCenterMode ? 
					" AND %4.kststelle = %2.kststelle \n" :
					" AND %4.kststelle = %2.ksttraeger \n") +
					" AND %4.mandant = %3.mandant \n" +
					" AND %4.kstpreset = '" + (profitCenterMode ? "T" : "R") + "' \n" +
					((companyConfig.getBookingCircleId() == -1) ? "" : (" AND %1.journal = '" + companyConfig.getBookingCircleId() + "' \n")) + 
					profitCenterClause +
					" \n AND ktotyp = 3 \n";

					return StringUtil.replace(StringUtil.replace(StringUtil.replace(StringUtil.replace(kostenJournalStr,
							"%1", bookingJournalStr),
							"%2", costJournalStr),
							"%3", accountStr),
							"%4", costCenterStr);
				}
			}
		}

		@Override
		public boolean handleRow(JDBCResultSet rset) throws SQLException {
			// One report row per result row, keyed by LN_TAN.
			final ExternalBookingDrillerResultSimpleTableReportBuilder.Row row =
				(ExternalBookingDrillerResultSimpleTableReportBuilder.Row) reportBuilder.addRow(rset.getString("LN_TAN"));
			row.setBeleg(XMLUtil.enhanceName(rset.getString("LN_BELEG")));
			row.setBelegDatum(rset.getDay("LN_BELEGDATUM"));
			String fibuAccountNr = XMLUtil.enhanceName(rset.getString("LN_KONTONR"));
			row.setFibuAccountName(fibuAccountNr);

			String fibuAccountDescription = null;
			// Scans the debitor configs in order and takes the first whose account ID equals the
			// row's account number; with no match the description stays null.
			if (debitorAccount)
			{
				ICDebitorCreditorConfig[] configs = companyConfig.getDebitorConfigs();
				for (int i = 0; i < configs.length; i++)
				{
					if (fibuAccountNr.equals(configs[i].getAccountID())) {
						fibuAccountDescription = configs[i].getAccountName();
						break;
					}
				}
			}
			else if (creditorAccount)
			{
				// Same first-match lookup as for debitors, over the creditor configs.
				ICDebitorCreditorConfig[] configs = companyConfig.getCreditorConfigs();
				for (int i = 0; i < configs.length; i++)
				{
					if (fibuAccountNr.equals(configs[i].getAccountID())) {
						fibuAccountDescription = configs[i].getAccountName();
						break;
					}
				}
			}
			else
			{
				// Only the ktotyp 3 queries select LN_KONTOBEZ, which matches this branch being
				// used only for accounts that are neither debitor nor creditor.
				fibuAccountDescription = XMLUtil.enhanceName(rset.getString("LN_KONTOBEZ"));
			}
			row.setFibuAccountDescription(fibuAccountDescription);
			row.setBookingText(XMLUtil.enhanceName(rset.getString("LN_BUCHUNGSTEXT")));
			row.setEntryCreationDate(rset.getDay("LN_ERFASUNGSDATUM"));

			// Debit minus credit: soll 100 and haben 30 give 70, which becomes -70 when
			// invertViewValue is true for the account dimension.
			double value = rset.getDouble("LN_SOLL") - rset.getDouble("LN_HABEN");
			if (BookingUtil.invertViewValue((AccountTreeDataNode) context.getDimension("account")))
			{
				value *= -1;
			}
			row.setValue(value);

			// These columns exist only in the cost-journal queries, so this test must stay the
			// negation of the condition that selected the plain booking-journal query.
			if (!balanceDrillDown && !profitCenterStandard) {
				row.setProfitCenterName(XMLUtil.enhanceName(profitCenterMode ? rset.getString("LN_KOSTENSTELLE") : rset.getString("LN_KOSTENTRAEGER")));
				row.setProfitCenterDescription(XMLUtil.enhanceName(rset.getString("LN_KST_BEZ")));
			}

			row.addNonViewProperty("companyName", companyName, 0);
			// Every row returns false.
			return false;
		}

		/**
		 * Builds the filter on the cost journal's profit center column. For table T,
		 * profitCenterMode true and number "10", it yields "AND T.kststelle  = '10'". In standard
		 * mode it yields "IS NULL" instead, after a single space.
		 */
		private static String buildProfitCenterClause(OfficeLineCompanyConfig companyConfig, boolean profitCenterMode, boolean profitCenterStandard, String profitCenterNr) {
			StringBuilder buf = new StringBuilder();
			// The clause starts with AND and no leading space, so it relies on the preceding SQL
			// text ending in a newline.
			buf.append("AND ").append(companyConfig.getCostJournalTable()).append(profitCenterMode ? ".kststelle " : ".ksttraeger");
			if (!profitCenterStandard) {
				buf.append(" = '").append(escapeSqlLiteral(profitCenterNr)).append("'");
			} else {
				buf.append(" IS NULL");
			}
			return buf.toString();
		}

		// doubles single quotes so the value stays inside its SQL string literal
		private static String escapeSqlLiteral(String value) {
			// For example O'Brien becomes O''Brien; null stays null.
			return (value == null) ? null : value.replace("'", "''");
		}

		private final ExternalBookingDrillerContext context;
		private final ExternalBookingDrillerContext.DataSourceCombination combination;
		private final OfficeLineCompanyConfig companyConfig;
		private final ExternalBookingDrillerResultSimpleTableReportBuilder reportBuilder;
		// instance variables used in handleRow()
		private String companyName;
		private boolean creditorAccount;
		private boolean debitorAccount;
		private boolean profitCenterMode;
		private boolean balanceDrillDown;
		private boolean profitCenterStandard;
	}

	/**
	 * Lets each account/profit-center pair through once per loader; combinations differing only in
	 * other attributes count as duplicates.
	 */
	private static class DuplicateCombinationChecker implements CombinationAlreadyHandledChecker {
		public boolean combinationAlreadyHandled(ExternalBookingDrillerContext.DataSourceCombination combination) throws ImportParseException {
			final ExternalBookingDrillerContext.DataSource account = combination.getAccountDataSource();
			final ExternalBookingDrillerContext.DataSource costCenter = combination.getProfitCenterDataSource();
			// Uses the raw, unescaped attribute values, so the key matches exactly what the data
			// source reports.
			final String accountBaseNr = account.getAttributeValue("baseAccountNr");
			final String profitCenterNr = costCenter.getAttributeValue("profitCenterNr");
			final CombinationKey key = new CombinationKey(accountBaseNr, profitCenterNr);

			// The first call for a pair records it and returns false; every later call with an
			// equal pair returns true.
			if (handledCombinations.containsKey(key)) {
				return true;
			}

			handledCombinations.put(key, key);
			return false;
		}

		/**
		 * The key is also stored as its value, so the map works as a set.
		 */
		private Map<CombinationKey, CombinationKey> handledCombinations = new HashMap<CombinationKey, CombinationKey>();
	}

	/**
	 * Pair of account and profit center numbers whose equality and hash treat null as a normal
	 * value, so ("1200", null) equals another ("1200", null).
	 */
	private static class CombinationKey {
		private CombinationKey(String accountNr, String profitCenterNr) {
			this.accountNr = accountNr;
			this.profitCenterNr = profitCenterNr;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (!(o instanceof CombinationKey)) return false;

			CombinationKey that = (CombinationKey) o;

			// Two null fields count as equal; null against non-null does not.
			if (accountNr != null ? !accountNr.equals(that.accountNr) : that.accountNr != null) return false;
			if (profitCenterNr != null ? !profitCenterNr.equals(that.profitCenterNr) : that.profitCenterNr != null)
				return false;

			return true;
		}

		@Override
		public int hashCode() {
			int result;
			result = (accountNr != null ? accountNr.hashCode() : 0);
			// Combines both hashes as 31 * account + profitCenter, with null counted as 0,
			// consistent with equals.
			result = 31 * result + (profitCenterNr != null ? profitCenterNr.hashCode() : 0);
			return result;
		}

		private String accountNr;
		private String profitCenterNr;
	}
}
