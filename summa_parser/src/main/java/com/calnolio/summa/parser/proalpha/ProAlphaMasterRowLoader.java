/*
 * Turns each account/profit-center combination into one SQL query over ProAlpha booking tables,
 * then turns every result row into a report row with a signed amount. init must run first: it sets
 * the company config, and the database config, the handlers and the statements all read it. Each
 * combination gets its own CombinationRowHandler, but all handlers write into the loader's one
 * report builder, so rows from every combination build up there until createResult builds the
 * final result. The CombinationChecker reports account/profit-center keys it has already seen, so
 * that repeated combinations can be recognised.
 */
package com.calnolio.summa.parser.proalpha;

import com.calnolio.lisa.jdbc.JDBCResultSet;
import com.calnolio.lisa.jdbc.ParserJDBCConnection;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.util.status.StatusListener;
import com.calnolio.summa.client.misc.externalBooking.ExternalBookingDrillerResult;
import com.calnolio.summa.client.sections.BookingUtil;
import com.calnolio.summa.parser.externalbooking.AbstractRowLoader.CombinationHandler;
import com.calnolio.summa.parser.externalbooking.ExternalBookingDrillerResultSimpleTableReportBuilder;
import com.calnolio.summa.parser.externalbooking.companyconfig.AbstractJDBCParserCompanyConfigMasterRowLoader;
import com.calnolio.summa.parser.util.ParserJDBCDatabaseConfig;
import com.calnolio.summa.parser.util.datasource.BookingPeriod;
import com.calnolio.summa.parser.util.datasource.BookingPeriodRange;
import com.calnolio.summa.shared.CombinationAlreadyHandledChecker;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext.DataSource;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext.DataSourceCombination;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import ln.base_util.StringUtil;
import ln.xml.XMLUtil;

/**
 * Loads Day Books from ProAlpha and delivers them as single rows.
 * 
 */
public class ProAlphaMasterRowLoader extends AbstractJDBCParserCompanyConfigMasterRowLoader {
	/**
	 * Passed as the highest period number to BookingPeriod.toBookingPeriodRange when a handler
	 * works out the period range for its query.
	 */
	protected final static int MAX_PERIOD_OF_FINANCIAL_YEAR = 13;

	/**
	 * Shared by every CombinationRowHandler this loader creates, and read again by createResult.
	 */
	private ExternalBookingDrillerResultSimpleTableReportBuilder reportBuilder;
	/**
	 * Null until init runs; the database config and every statement depend on it.
	 */
	private ProAlphaJDBCParserCompanyConfig companyConfig;
	/**
	 * Created once per loader, so its record of handled keys lasts across all combinations of one
	 * load.
	 */
	private CombinationChecker combinationChecker;

	/**
	 * Instantiates a new ProAlpha master row loader.
	 * 
	 * @param dataContext
	 *            the booking driller context
	 * @param controller
	 *            the user abort controller
	 * @param statusListener
	 *            the status listener
	 */
	public ProAlphaMasterRowLoader(ExternalBookingDrillerContext dataContext, UserAbortController controller,
			StatusListener statusListener) {
		super(dataContext, controller, statusListener);
		reportBuilder = new ExternalBookingDrillerResultSimpleTableReportBuilder(dataContext);
		combinationChecker = new CombinationChecker(dataContext.getParserContext());
	}

	/** {@inheritDoc} */
	@Override
	protected void init(SuSaParserAssignmentTableContext assignmentTableContext, String parserCompanyConfigName)
			throws ImportParseException {
		// Builds the parser config from the assignment table context, then casts the named company
		// config to the ProAlpha type.
		ProAlphaJDBCParserConfig config = new ProAlphaJDBCParserConfig(assignmentTableContext);
		companyConfig = (ProAlphaJDBCParserCompanyConfig) config.getCompanyConfigByName(parserCompanyConfigName);
	}

	/** {@inheritDoc} */
	@Override
	protected ParserJDBCDatabaseConfig getParserJDBCDatabaseConfig() {
		// Returns null before init has set a company config.
		return companyConfig != null ? companyConfig.getDatabaseConfig() : null;
	}

	/** {@inheritDoc} */
	@Override
	protected CombinationHandler createCombinationHandler(DataSourceCombination combination, ParserJDBCConnection conn)
			throws ImportParseException {
		// Each handler gets the shared report builder, so its rows join those of earlier
		// combinations.
		return new CombinationRowHandler(reportBuilder, context, companyConfig, combination);
	}

	/** {@inheritDoc} */
	@Override
	protected ExternalBookingDrillerResult createResult() {
		return reportBuilder.createExternalBookingDrillerResult();
	}

	/** {@inheritDoc} */
	@Override
	protected CombinationAlreadyHandledChecker getCombinationAlreadyHandledChecker() {
		return combinationChecker;
	}

	/**
	 * createStatement must run before handleRow, because it sets profitCenterStandard,
	 * balanceDrillDown and companyName, which handleRow reads to pick its columns and tag each
	 * row.
	 */
	private static class CombinationRowHandler implements CombinationHandler {
		private final ExternalBookingDrillerResultSimpleTableReportBuilder reportBuilder;
		private final ExternalBookingDrillerContext context;
		private final DataSourceCombination combination;
		private final ProAlphaJDBCParserCompanyConfig companyConfig;
		private boolean profitCenterStandard;
		private boolean balanceDrillDown;
		private String companyName;

		public CombinationRowHandler(ExternalBookingDrillerResultSimpleTableReportBuilder reportBuilder,
				ExternalBookingDrillerContext context, ProAlphaJDBCParserCompanyConfig companyConfig,
				DataSourceCombination combination) {
			this.reportBuilder = reportBuilder;
			this.context = context;
			this.companyConfig = companyConfig;
			this.combination = combination;
		}

		@Override
		public String createStatement(boolean balanceDrillDownFlag) throws ImportParseException {
			DataSource accountDataSource = combination.getAccountDataSource();
			DataSource profitCenterDataSource = combination.getProfitCenterDataSource();
			String profitCenterId = profitCenterDataSource.getAttributeValue("profitCenterNr");
			// The profit center value "profitCenterStandard" selects the query without cost center
			// tables, the same as a balance drill-down does.
			this.profitCenterStandard = "profitCenterStandard".equals(profitCenterId);
			this.balanceDrillDown = context.isBalanceDrillDown();
			this.companyName = companyConfig.getName();

			// Single quotes are doubled before the value goes into a quoted SQL literal; for
			// example A'1 becomes A''1.
			String basisAccountNr = escapeLiteral(accountDataSource.getAttributeValue("baseAccountNr"));
			String tnBuchungen = companyConfig.getBookingsTableName();
			String tnKonten = companyConfig.getAccountsTableName();
			String tnKST = companyConfig.getCostCentersTableName();
			String tnKStBuchungenH = companyConfig.getCalcBookingsTableName();
			String tnInfoBu = companyConfig.getBookingInfoTableName();

			// The query filters on a single BuchungsJahr taken from the first period, plus
			// BuchungsPeriode BETWEEN the first and last period numbers.
			BookingPeriodRange bookingPeriodRange = BookingPeriod.toBookingPeriodRange(context.getBookingMonth(),
					companyConfig.getFirstMonthOfFinancialYear(), MAX_PERIOD_OF_FINANCIAL_YEAR);
			BookingPeriod firstBookingPeriod = bookingPeriodRange.getFirstBookingPeriod();
			BookingPeriod lastBookingPeriod = bookingPeriodRange.getLastBookingPeriod();
			int fromPeriod = firstBookingPeriod.getPeriod();
			int toPeriod = lastBookingPeriod.getPeriod();
			int year = firstBookingPeriod.getFiscalYear();

			// The amount column of the profit center query depends on the
			// company config's debit/credit switch.
			String amountColum;
			// Without profit center tables, only the bookings table (%1) can supply the amount.
			// Otherwise the debit/credit switch decides: true takes %1.Betrag, false takes the
			// calc bookings amount (%4.Betrag), which is joined only in the profit center query.
			if (this.balanceDrillDown || profitCenterStandard) {
				amountColum = "%1.Betrag AS ";
			} else {
				amountColum = companyConfig.isSwitchDebitCredit() ? "%1.Betrag AS " : "%4.Betrag AS ";
			}
			String statement;
			// Query without profit center columns
			if (this.balanceDrillDown || profitCenterStandard) {
				// Joins bookings (%1) with accounts (%2) for the account description in the
				// configured language, and with booking info (%5) for the booking reference used
				// as the document number.
				statement = "SELECT DISTINCT %1.BuchungsNummer, \n"
						+ "%1.BelegNummer AS LN_ORIG_BELEG, \n"
						+ "%5.Buchungsbezug AS LN_BELEG, \n"
						+ "%1.BelegDatum AS LN_BELEGDATUM, \n"
						+ "%1.Konto AS LN_KONTONR, \n"
						+ amountColum
						+ "LN_SOLL, \n"
						+ "%1.SH_Kennung AS LN_SH_KENNUNG, \n"
						+ "%1.Benutzer AS LN_ERFASSER, \n"
						+ "%1.BuchungsText AS LN_BUCHUNGSTEXT, \n"
						+ "%2.Bezeichnung AS LN_KONTOBEZ\n"
						+ " FROM %1, %2, %5\n"
						+ " WHERE %1.Firma = '"
						+ companyConfig.getIdInDataSource()
						+ "'\n"
						+ " AND %1.Konto = '"
						+ basisAccountNr
						+ "'\n"
						+ " AND %1.BuchungsJahr = "
						+ year
						+ "\n"
						+ " AND %1.BuchungsPeriode BETWEEN "
						+ fromPeriod
						+ " AND "
						+ toPeriod
						+ "\n"
						+ " AND %1.Firma = %2.Firma \n"
						+ " AND %1.Konto = %2.Konto \n"
						+ " AND %2.Sprache = '"
						+ companyConfig.getBeschreibungs_Sprache()
						+ "' \n"
						+ " AND %1.Firma = %5.Firma\n"
						+ " AND %1.BuchungsNummer = %5.BuchungsNummer\n";
			} else { // Query with profit center columns
				// Adds calc bookings (%4), matched on BuchungsBezug and OrdnungsNr, and filtered
				// to the escaped profit center id. Cost centers (%3) are joined for the
				// description in the configured language, and the query returns the extra columns
				// LN_KOSTENSTELLE and LN_KST_BEZ.
				statement = "SELECT DISTINCT %1.BuchungsNummer, \n"
						+ "%1.BelegNummer AS LN_ORIG_BELEG, \n"
						+ "%5.Buchungsbezug AS LN_BELEG, \n"
						+ "%1.BelegDatum AS LN_BELEGDATUM, \n"
						+ "%1.Konto AS LN_KONTONR, \n"
						+ amountColum
						+ "LN_SOLL, \n"
						+ "%1.SH_Kennung AS LN_SH_KENNUNG, \n"
						+ "%1.Benutzer AS LN_ERFASSER, \n"
						+ "%1.BuchungsText AS LN_BUCHUNGSTEXT, \n"
						+ "%2.Bezeichnung AS LN_KONTOBEZ, \n"
						+ "%4.Kostenstelle AS LN_KOSTENSTELLE, \n"
						+ "%3.Bezeichnung AS LN_KST_BEZ \n"
						+ " FROM %1, %5, %2, %4, %3 \n"
						+ " WHERE %1.Firma = '"
						+ companyConfig.getIdInDataSource()
						+ "' \n"
						+ " AND %1.Konto = '"
						+ basisAccountNr
						+ "'\n"
						+ " AND %1.BuchungsJahr = "
						+ year
						+ "\n"
						+ " AND %1.BuchungsPeriode BETWEEN "
						+ fromPeriod
						+ " AND "
						+ toPeriod
						+ "\n"
						+ " AND %2.Firma = %1.Firma \n"
						+ " AND %2.Konto = %1.Konto \n"
						+ " AND %2.Sprache = '"
						+ companyConfig.getBeschreibungs_Sprache()
						+ "' \n"
						+ " AND %5.FIRMA = %1.FIRMA \n"
						+ " AND %5.BuchungsNummer = %1.BuchungsNummer \n"
						+ " AND %5.Firma          = %4.Firma\n"
						+ " AND %4.BuchungsNummer = %5.BuchungsBezug \n"
						+ " AND %4.OrdnungsNr = %1.OrdnungsNr \n"
						+ " AND %4.kostenstelle   = '"
						+ escapeLiteral(profitCenterId)
						+ "'\n"
						+ " AND %3.Firma = %4.Firma\n"
						+ " AND %3.Kostenstelle = %4.Kostenstelle \n"
						+ " AND %3.Sprache = '"
						+ companyConfig.getBeschreibungs_Sprache()
						+ "' \n";
			}

			// Placeholders are swapped for the configured table names one at a time; the table
			// names go into the SQL without escaping.
			statement = StringUtil.replace(statement, "%1", tnBuchungen);
			statement = StringUtil.replace(statement, "%2", tnKonten);
			statement = StringUtil.replace(statement, "%3", tnKST);
			statement = StringUtil.replace(statement, "%4", tnKStBuchungenH);
			statement = StringUtil.replace(statement, "%5", tnInfoBu);
			return statement;
		}

		private static String escapeLiteral(String value) {
			return value == null ? null : StringUtil.replace(value, "'", "''");
		}

		@Override
		public boolean handleRow(JDBCResultSet resultSet) throws SQLException {
			// The booking reference is the key under which the report builder adds the row.
			String belegString = resultSet.getString("LN_BELEG");
			final ExternalBookingDrillerResultSimpleTableReportBuilder.Row row = (ExternalBookingDrillerResultSimpleTableReportBuilder.Row) reportBuilder
					.addRow(belegString);
			row.setOriginalBelegAsText(resultSet.getString("LN_ORIG_BELEG"));
			row.setBeleg(XMLUtil.enhanceName(belegString));
			row.setBelegDatum(resultSet.getDay("LN_BELEGDATUM"));
			row.setFibuAccountName(XMLUtil.enhanceName(resultSet.getString("LN_KONTONR")));
			row.setFibuAccountDescription(XMLUtil.enhanceName(resultSet.getString("LN_KONTOBEZ")));
			row.setBookingText(XMLUtil.enhanceName(resultSet.getString("LN_BUCHUNGSTEXT")));
			row.setCreator(resultSet.getString("LN_ERFASSER"));
			double value = resultSet.getDouble("LN_SOLL");
			// Invert value if the debit/credit flag marks it as credit
			String debitCredit = resultSet.getString("LN_SH_KENNUNG");
			// A flag of "0", or "false" in any case, after trimming, marks a credit, so the amount
			// is negated; for example 250.0 with flag "0" becomes -250.0.
			if ("0".equals(debitCredit.trim()) || StringUtil.equalsIgnoreCase(debitCredit.trim(), "false")) {
				value = value * -1;
			}

			// A second, independent inversion comes from the account dimension. If both apply, the
			// sign returns to the original: 250.0 becomes -250.0 and then 250.0 again.
			AccountTreeDataNode accountDataNode = (AccountTreeDataNode) context.getDimension("account");
			if (BookingUtil.invertViewValue(accountDataNode)) {
				value = value * -1;
			}

			row.setValue(value);
			// These columns exist only in the profit center query, so they are read only when that
			// query was built.
			if (!balanceDrillDown && !profitCenterStandard) {
				row.setProfitCenterName(XMLUtil.enhanceName(resultSet.getString("LN_KOSTENSTELLE")));
				row.setProfitCenterDescription(XMLUtil.enhanceName(resultSet.getString("LN_KST_BEZ")));
			}
			// Tags every row with the company config name, stored as a non-view property.
			row.addNonViewProperty("companyName", companyName, 0);
			return false;
		}

	}

	/**
	 * The first call for a given account/profit-center key records it and returns false; each
	 * later call for an equal key returns true.
	 */
	private static class CombinationChecker implements CombinationAlreadyHandledChecker {
		/**
		 * Used as a set: every key maps to itself, and only containsKey is ever queried.
		 */
		private final Map<CombinationKey, CombinationKey> handledKeys;
		private final ProAlphaJDBCParserConfig configProvider;

		private CombinationChecker(SuSaParserAssignmentTableContext assignmentTableContext) {
			handledKeys = new HashMap<CombinationKey, CombinationKey>();
			// Keeps its own parser config, because each combination can name a different company,
			// and its config is looked up per call.
			configProvider = new ProAlphaJDBCParserConfig(assignmentTableContext);
		}

		@Override
		public boolean combinationAlreadyHandled(DataSourceCombination combination) throws ImportParseException {
			DataSource accountDataSource = combination.getAccountDataSource();
			DataSource profitCenterDataSource = combination.getProfitCenterDataSource();

			String companyName = profitCenterDataSource.getAttributeValue("companyName");
			ProAlphaJDBCParserCompanyConfig companyConfig = (ProAlphaJDBCParserCompanyConfig) configProvider
					.getCompanyConfigByName(companyName);

			// When the company config does not carry profit center ids, the company name takes the
			// place of the profit center number. All profit centers of that company then share one
			// key per account: account 4711 with profit centers 10 and 20 of company X both map to
			// (4711, X), so the second one is reported as already handled.
			String profitCenterNr = companyConfig.isProfitCenterIdInDD() ? profitCenterDataSource
					.getAttributeValue("profitCenterNr") : companyName;
			String accountNr = accountDataSource.getAttributeValue("baseAccountNr");
			CombinationKey key = new CombinationKey(accountNr, profitCenterNr);
			if (handledKeys.containsKey(key)) {
				return true;
			} else {
				handledKeys.put(key, key);
				return false;
			}
		}
	}

	/**
	 * Value key of base account number and profit center number; equals treats two null fields as
	 * equal.
	 */
	private static class CombinationKey {
		private String baseAccountNr;
		private String profitCenterNr;

		public CombinationKey(String baseAccountNr, String profitCenterNr) {
			super();
			this.baseAccountNr = baseAccountNr;
			this.profitCenterNr = profitCenterNr;
		}

		/** {@inheritDoc} */
		@Override
		public boolean equals(Object obj) {
			if (this == obj) {
				return true;
			}
			if (!(obj instanceof CombinationKey)) {
				return false;
			}
			CombinationKey other = (CombinationKey) obj;

			if (baseAccountNr != null ? !baseAccountNr.equals(other.baseAccountNr) : other.baseAccountNr != null) {
				return false;
			}
			if (profitCenterNr != null ? !profitCenterNr.equals(other.profitCenterNr) : other.profitCenterNr != null) {
				return false;
			}

			return true;
		}

		/** {@inheritDoc} */
		@Override
		public int hashCode() {
			// Consistent with equals: equal keys give 31 * hash(baseAccountNr) +
			// hash(profitCenterNr), with null fields counting as 0.
			int result = 0;
			result = 31 * result + (baseAccountNr != null ? baseAccountNr.hashCode() : 0);
			result = 31 * result + (profitCenterNr != null ? profitCenterNr.hashCode() : 0);
			return result;
		}
	}

}
