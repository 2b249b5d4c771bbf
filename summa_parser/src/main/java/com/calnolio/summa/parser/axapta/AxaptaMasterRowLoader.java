/*
 * Loads the booking rows behind one master drill-down cell from an Axapta database. For each
 * account and profit-center combination the base loader passes in, an AccountRowHandler builds a
 * SQL SELECT over the configured booking-value, account and cost-center tables for the context's
 * booking month. It then turns each result row into a report row. The handler needs the company
 * config that init resolves, and so does the database config lookup. One report builder is shared
 * by every handler, so rows from all combinations collect into the single result createResult
 * returns. A combination whose account number and profit center number were already seen is
 * skipped by the duplicate checker.
 */
package com.calnolio.summa.parser.axapta;

import com.calnolio.lisa.jdbc.JDBCResultSet;
import com.calnolio.lisa.jdbc.ParserJDBCConnection;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.util.status.StatusListener;
import com.calnolio.summa.client.misc.externalBooking.ExternalBookingDrillerResult;
import com.calnolio.summa.client.sections.BookingUtil;
import com.calnolio.summa.parser.externalbooking.AbstractRowLoader;
import com.calnolio.summa.parser.externalbooking.ExternalBookingDrillerResultSimpleTableReportBuilder;
import com.calnolio.summa.parser.externalbooking.companyconfig.AbstractJDBCParserCompanyConfigMasterRowLoader;
import com.calnolio.summa.parser.util.ParserJDBCDatabaseConfig;
import com.calnolio.summa.shared.CombinationAlreadyHandledChecker;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import ln.base_data.text.Text;
import ln.xml.XMLUtil;

/**
 * Master row loader implementation for the Microsoft Axapta parser.
 */
@SuppressWarnings({"CatchGenericClass"})
public class AxaptaMasterRowLoader extends AbstractJDBCParserCompanyConfigMasterRowLoader {

	// Shared by every AccountRowHandler this loader creates, so the rows of all combinations end
	// up in one report.
	private ExternalBookingDrillerResultSimpleTableReportBuilder reportBuilder;
	// Null until init resolves it by name; while unset, getParserJDBCDatabaseConfig returns null.
	private AxaptaJDBCParserCompanyConfig companyConfig;

	// A single instance per loader, so combinations seen in earlier calls are still remembered in
	// later ones.
	private DuplicateCombinationChecker duplicateChecker;

	public AxaptaMasterRowLoader(ExternalBookingDrillerContext context,
			UserAbortController abortController, StatusListener statusListener) {
		super(context, abortController, statusListener);
		reportBuilder = new ExternalBookingDrillerResultSimpleTableReportBuilder(context);
		duplicateChecker = new DuplicateCombinationChecker();
	}

	@Override
	protected void init(SuSaParserAssignmentTableContext parserContext, String parserConfigName) throws ImportParseException {
		// Builds the parser config from the assignment table context and picks the company config
		// with the given name; the cast assumes that config is an Axapta one.
		AxaptaJDBCParserConfig parserConfig = new AxaptaJDBCParserConfig(parserContext);
		companyConfig = (AxaptaJDBCParserCompanyConfig) parserConfig.getCompanyConfigByName(parserConfigName);
	}

	@Override
	protected ParserJDBCDatabaseConfig getParserJDBCDatabaseConfig() {
		return companyConfig != null ? companyConfig.getDatabaseConfig() : null;
	}

	@Override
	protected AbstractRowLoader.CombinationHandler createCombinationHandler(ExternalBookingDrillerContext.DataSourceCombination combination, ParserJDBCConnection connection)
			throws ImportParseException {
		// The connection is not passed on; the handler builds its statement only from the company
		// config, the context and the combination.
		return new AccountRowHandler(reportBuilder, context, companyConfig, combination);
	}

	@Override
	protected ExternalBookingDrillerResult createResult() {
		return reportBuilder.createExternalBookingDrillerResult();
	}

	@Override
	protected CombinationAlreadyHandledChecker getCombinationAlreadyHandledChecker() {
		return duplicateChecker;
	}

	// Handles one combination: createStatement sets balanceDrillDown, profitCenterStandard and
	// companyName, and handleRow reads them, so the statement must be created before any row is
	// handled.
	private static class AccountRowHandler implements AbstractRowLoader.CombinationHandler {

		private final ExternalBookingDrillerResultSimpleTableReportBuilder reportBuilder;
		private final ExternalBookingDrillerContext context;
		private final ExternalBookingDrillerContext.DataSourceCombination combination;
		private final AxaptaJDBCParserCompanyConfig companyConfig;

		private boolean balanceDrillDown;
		private boolean profitCenterStandard;
		private String companyName;

		public AccountRowHandler(ExternalBookingDrillerResultSimpleTableReportBuilder reportBuilder,
								ExternalBookingDrillerContext context,
								AxaptaJDBCParserCompanyConfig companyConfig,
								ExternalBookingDrillerContext.DataSourceCombination combination) {
			this.reportBuilder = reportBuilder;
			this.context = context;
			this.companyConfig = companyConfig;
			this.combination = combination;
		}

		@SuppressWarnings("StringEquality")
		@Override
		public String createStatement(boolean balanceDrillDown) throws ImportParseException {
			String tableName_Konten = companyConfig.getAccountsTableName();
			String tableName_Debitoren = companyConfig.getDebitorsTableName();
			String tableName_Kreditoren = companyConfig.getTableName_Kreditoren();
			String tableName_Kostenstellen = companyConfig.getCostCentersTableName();
			String tableName_Buchungswerte = companyConfig.getBookingValuesTableName();
			String tableName_BuchungswerteDebitoren = companyConfig.getDebitorBookingValuesTableName();
			String tableName_BuchungswerteKreditoren = companyConfig.getCreditorBookingValuesTableName();
			String tableName_MainTable;
			String tableName_akt_Buchungswerte;
			String accountNameColumn;
			ExternalBookingDrillerContext.DataSource accountDataSource = combination.getAccountDataSource();
			ExternalBookingDrillerContext.DataSource filterMemberDataSource = combination.getProfitCenterDataSource();
			// A profit center value of "profitCenterStandard" marks the standard profit center
			// rather than a concrete cost center number.
			String select_selectedFilterMember = filterMemberDataSource.getAttributeValue("profitCenterNr");
			// The flag is only ever set to true and never cleared, so it stays true for the rest
			// of this handler's life.
			if ("profitCenterStandard".equals(select_selectedFilterMember)) {
				profitCenterStandard = true;
			}
			// The field takes its value from the context, not from the parameter of the same name;
			// handleRow reads this field.
			this.balanceDrillDown = context.isBalanceDrillDown();
			companyName = companyConfig.getName();
			// Single quotes are doubled so the number can sit inside a quoted SQL literal, e.g.
			// 12'3 becomes 12''3.
			String accountNr = escapeSqlLiteral(accountDataSource.getAttributeValue("baseAccountNr"));
			String accountType = accountDataSource.getAttributeValue("baseAccountType");
			// The account type picks the master table, the booking table and the name column.
			// "normal" and "ae" use the ledger tables with ACCOUNTNAME, while debitor and creditor
			// use their own tables with NAME. Any other type, including null, throws.
			if ("normal".equals(accountType)) {
				tableName_MainTable = tableName_Konten;
				tableName_akt_Buchungswerte = tableName_Buchungswerte;
				accountNameColumn = "ACCOUNTNAME";
			} else if ("debitor".equals(accountType)) {
				tableName_MainTable = tableName_Debitoren;
				tableName_akt_Buchungswerte = tableName_BuchungswerteDebitoren;
				accountNameColumn = "NAME";
			} else if ("creditor".equals(accountType)) {
				tableName_MainTable = tableName_Kreditoren;
				tableName_akt_Buchungswerte = tableName_BuchungswerteKreditoren;
				accountNameColumn = "NAME";
			} else if ("ae".equals(accountType)) {
				tableName_MainTable = tableName_Konten;
				tableName_akt_Buchungswerte = tableName_Buchungswerte;
				accountNameColumn = "ACCOUNTNAME";
			} else {
				throw new ImportParseException(Text.valueOf("snh - unexpected account type"));
			}
			// Start and end month are both the booking month, so the date range covers exactly one
			// month. Both literals come from AxaptaDetailRowLoader and are inserted without added
			// quotes.
			Month requestedMonth = context.getBookingMonth();
			int firstMonthOfYear = requestedMonth.getMonthOfYear();
			int lastMonthOfYear = requestedMonth.getMonthOfYear();
			int year = requestedMonth.getYear();
			String gueltigVon_MonthStart = AxaptaDetailRowLoader.monthStartDateLiteral(year, firstMonthOfYear);
			String gueltigVon_MonthEnd = AxaptaDetailRowLoader.monthEndDateLiteral(year, lastMonthOfYear);
			String select;
			// LTRIM strips leading spaces from the stored account number, so the filter against
			// accountNr and the returned LN_KONTONR both work without the padding.
			String select_Viewtype_Query = "LTRIM(" + tableName_akt_Buchungswerte + ".ACCOUNTNUM) AS LN_KONTONR, ";
			String select_BalanceDrillDown_KST = "";

			// Only a non-balance drill-down on a concrete profit center joins the cost-center
			// table. That query filters on the selected cost center and also returns
			// LN_KOSTENSTELLE and LN_KST_BEZ. The joins are written as WHERE conditions over a
			// comma-separated FROM list, so dropping a link condition would produce a cross
			// product.
			if (!this.balanceDrillDown && !profitCenterStandard) {
				select = "SELECT " + select_Viewtype_Query + " " +
						tableName_akt_Buchungswerte + ".TRANSDATE AS LN_BELEGDATUM,  " +
						tableName_akt_Buchungswerte + ".VOUCHER AS LN_BELEG,  " +
						tableName_akt_Buchungswerte + ".TXT AS LN_BUCHUNGSTEXT,  " +
						// entry date
						tableName_akt_Buchungswerte + "." + companyConfig.getEntryDateColumnName() + " AS LN_ERFASUNGSDATUM,  " +
						// creator
						tableName_akt_Buchungswerte + ".CREATEDBY AS LN_ERFASSER,  " +
						// profit center
						tableName_akt_Buchungswerte + "." + companyConfig.getCostCenterColumnName() + " AS LN_KOSTENSTELLE,  " +
						// value
						tableName_akt_Buchungswerte + ".AMOUNTMST AS LN_SOLL,  " +
						// fibu account name
						tableName_MainTable + "." + accountNameColumn + " AS LN_KONTOBEZ,  " +
						// profit center name
						tableName_Kostenstellen + ".DESCRIPTION AS LN_KST_BEZ " +
						"FROM " + tableName_akt_Buchungswerte + ", " + tableName_MainTable +
						", " + tableName_Kostenstellen + " " +
						"WHERE " +
						tableName_akt_Buchungswerte + ".TRANSDATE >= " + gueltigVon_MonthStart +
						" AND " +
						tableName_akt_Buchungswerte + ".TRANSDATE <= " + gueltigVon_MonthEnd + " " +
						"AND " +
						//link account and bookings
						tableName_MainTable + ".ACCOUNTNUM = " + tableName_akt_Buchungswerte + ".ACCOUNTNUM " +
						" AND " +
						// link bookings and cost centers
						tableName_akt_Buchungswerte + "." + companyConfig.getCostCenterColumnName() + " = " + tableName_Kostenstellen + ".NUM " +
						" AND " +
						// restrict the cost centers table to the respective dimension code
						tableName_Kostenstellen + ".DIMENSIONCODE = " + companyConfig.getCostCenterDimensionCode() + " " +
						"AND " +
						// filter the data area ids
						tableName_MainTable + ".DATAAREAID = '" + companyConfig.getIdInDataSource() + "' " +
						" AND " +
						tableName_akt_Buchungswerte + ".DATAAREAID = '" + companyConfig.getIdInDataSource() + "' " +
						" AND " +
						tableName_akt_Buchungswerte + ".VOUCHER <> '                   1'" +
						" AND " +
						tableName_akt_Buchungswerte + ".VOUCHER <> '' " +
						// filter account
						" AND LTRIM(" + tableName_akt_Buchungswerte + ".ACCOUNTNUM) = '" + accountNr + "'" +
						" AND " +
						// filter profit center
						tableName_akt_Buchungswerte + "." + companyConfig.getCostCenterColumnName() + " = '" + escapeSqlLiteral(select_selectedFilterMember) + "' " +
						" AND " +
						// restrict the accounts and cost centers table to the respective data area id
						tableName_MainTable + ".DATAAREAID = '" + companyConfig.getIdInDataSource() + "' " +
						" AND " +
						tableName_Kostenstellen + ".DATAAREAID = '" + companyConfig.getIdInDataSource() + "' ";
			} else {
				// In this branch the cost-center table is not joined. When profit centers are
				// loaded, the query is limited to bookings whose cost center is null or empty;
				// LIKE '' matches only the empty string.
				if (companyConfig.isLoadProfitCenters()) {
					// only bookings without cost center (null or empty)
					select_BalanceDrillDown_KST =
							" AND (" + tableName_akt_Buchungswerte + "." + companyConfig.getCostCenterColumnName() + " IS NULL OR " +
									tableName_akt_Buchungswerte + "." + companyConfig.getCostCenterColumnName() + " LIKE '') ";
				}

				// Same columns as the first query minus the cost-center description, since the
				// cost-center table is absent here.
				select = "SELECT " + select_Viewtype_Query + " " +
						tableName_akt_Buchungswerte + ".TRANSDATE AS LN_BELEGDATUM,  " +
						tableName_akt_Buchungswerte + ".VOUCHER AS LN_BELEG,  " +
						tableName_akt_Buchungswerte + ".TXT AS LN_BUCHUNGSTEXT,  " +
						// entry date
						tableName_akt_Buchungswerte + "." + companyConfig.getEntryDateColumnName() + " AS LN_ERFASUNGSDATUM,  " +
						// creator
						tableName_akt_Buchungswerte + ".CREATEDBY AS LN_ERFASSER,  " +
						// profit center
						tableName_akt_Buchungswerte + "." + companyConfig.getCostCenterColumnName() + " AS LN_KOSTENSTELLE,  " +
						// value
						tableName_akt_Buchungswerte + ".AMOUNTMST AS LN_SOLL,  " +
						// account name
						tableName_MainTable + "." + accountNameColumn + " AS LN_KONTOBEZ " +
						"FROM " + tableName_akt_Buchungswerte + ", " + tableName_MainTable + " " +
						"WHERE " +
						tableName_akt_Buchungswerte + ".TRANSDATE >= " + gueltigVon_MonthStart + " " +
						"AND " +
						// link account and bookings
						tableName_MainTable + ".ACCOUNTNUM = " + tableName_akt_Buchungswerte + ".ACCOUNTNUM " +
						" AND " +
						tableName_akt_Buchungswerte + ".TRANSDATE <= " + gueltigVon_MonthEnd + " " +
						"AND " +
						// restrict the accounts table to the respective data area id
						tableName_MainTable + ".DATAAREAID = '" + companyConfig.getIdInDataSource() + "' " +
						" AND " +
						tableName_akt_Buchungswerte + ".DATAAREAID = '" + companyConfig.getIdInDataSource() + "' " +
						" AND " +
						tableName_akt_Buchungswerte + ".VOUCHER <> '                   1'" +
						" AND " +
						tableName_akt_Buchungswerte + ".VOUCHER <> '' " +
						" AND LTRIM(" + tableName_akt_Buchungswerte + ".ACCOUNTNUM) = '" + accountNr + "'" +
						select_BalanceDrillDown_KST +
						" AND " +
						tableName_MainTable + ".DATAAREAID = '" + companyConfig.getIdInDataSource() + "' ";
			}
			return select;
		}

		/**
		 * Returns null for null input; otherwise it doubles each single quote.
		 */
		private static String escapeSqlLiteral(String value) {
			return value == null ? null : value.replace("'", "''");
		}

		@Override
		public boolean handleRow(JDBCResultSet rs) throws SQLException {
			// The voucher number is the key passed to addRow and is also shown as the row's Beleg.
			String beleg = rs.getString("LN_BELEG");
			ExternalBookingDrillerResultSimpleTableReportBuilder.Row row = (ExternalBookingDrillerResultSimpleTableReportBuilder.Row) reportBuilder.addRow(beleg);
			row.setBeleg(XMLUtil.enhanceName(beleg));
			row.setBelegDatum(rs.getDay("LN_BELEGDATUM"));
			String fibuAccountNr = rs.getString("LN_KONTONR");
			row.setFibuAccountName(XMLUtil.enhanceName(fibuAccountNr));
			String fibuAccountDescription = rs.getString("LN_KONTOBEZ");
			row.setFibuAccountDescription(XMLUtil.enhanceName(fibuAccountDescription));
			String bookingText = rs.getString("LN_BUCHUNGSTEXT");
			row.setBookingText(XMLUtil.enhanceName(bookingText));
			String creator = rs.getString("LN_ERFASSER");
			row.setCreator(XMLUtil.enhanceName(creator));
			row.setEntryCreationDate(rs.getDay("LN_ERFASUNGSDATUM"));
			// AMOUNTMST is read as a double, and its sign is flipped when BookingUtil reports an
			// inverted view for the account dimension, e.g. 150.0 becomes -150.0.
			double value = rs.getDouble("LN_SOLL");
			if (BookingUtil.invertViewValue((AccountTreeDataNode) context.getDimension("account"))) {
				value *= -1;
			}
			row.setValue(value);
			// Same condition as the first branch of createStatement; only that query selects
			// LN_KST_BEZ, so the profit center columns are read just in that case.
			if (!balanceDrillDown && !profitCenterStandard) {
				String profitCenterNr = rs.getString("LN_KOSTENSTELLE");
				row.setProfitCenterName(XMLUtil.enhanceName(profitCenterNr));
				String profitCenterDescription = rs.getString("LN_KST_BEZ");
				row.setProfitCenterDescription(XMLUtil.enhanceName(profitCenterDescription));
			}

			// The company name set in createStatement is attached to every row as a property that
			// is not shown in the view.
			row.addNonViewProperty("companyName", companyName, 0);
			// Returns false for every row once it has been added.
			return false;
		}
	}

	// Remembers combinations by the account's baseAccountNr and the profit center's profitCenterNr
	// attribute values, so a pair seen once is reported as handled on every later call.
	private static class DuplicateCombinationChecker implements CombinationAlreadyHandledChecker {

		/**
		 * Used as a set; each key is mapped to itself.
		 */
		private Map<CombinationKey, CombinationKey> seenKeys = new HashMap<CombinationKey, CombinationKey>();

		public boolean combinationAlreadyHandled(ExternalBookingDrillerContext.DataSourceCombination combination) throws ImportParseException {
			ExternalBookingDrillerContext.DataSource accountDataSource = combination.getAccountDataSource();
			ExternalBookingDrillerContext.DataSource filterMemberDataSource = combination.getProfitCenterDataSource();
			String profitCenterNr = filterMemberDataSource.getAttributeValue("profitCenterNr");
			String accountNr = accountDataSource.getAttributeValue("baseAccountNr");
			// Example: account 4000 with profit center 10 arrives twice. The first call stores the
			// key and returns false, and the second finds it and returns true. Null attribute
			// values are allowed because the key compares nulls explicitly.
			CombinationKey newKey = new CombinationKey(accountNr, profitCenterNr);
			if (seenKeys.containsKey(newKey)) {
				return true;
			}
			seenKeys.put(newKey, newKey);
			return false;
		}

		/**
		 * Value key for a pair of account number and profit center number; either part may be
		 * null.
		 */
		private static class CombinationKey {

			private String accountNr;
			private String profitCenterNr;

			private CombinationKey(String accountNr, String profitCenterNr) {
				this.accountNr = accountNr;
				this.profitCenterNr = profitCenterNr;
			}

			@Override
			public boolean equals(Object other) {
				if (this == other) {
					return true;
				}
				if (other == null || getClass() != other.getClass()) {
					return false;
				} else {
					CombinationKey otherKey = (CombinationKey) other;
					// Null-safe comparison: two null account numbers are equal, while null and
					// non-null differ.
					if (accountNr != null ? !accountNr.equals(otherKey.accountNr) : otherKey.accountNr != null) {
						return false;
					}
					if (profitCenterNr != null ? !profitCenterNr.equals(otherKey.profitCenterNr)
							: otherKey.profitCenterNr != null) {
						return false;
					}
				}
				return true;
			}

			@Override
			public int hashCode() {
				int result;
				// Consistent with equals: a null part contributes 0, and the account hash is
				// combined with the profit center hash using the factor 31.
				result = (accountNr != null ? accountNr.hashCode() : 0);
				result = 31 * result + (profitCenterNr != null ? profitCenterNr.hashCode() : 0);
				return result;
			}
		}
	}
}
