/*
 * Supplies the detail rows for one document of a Navision database described by
 * NavisionCSideCompanyConfig. init looks up the company configuration by its code. For each master
 * entry, a handler queries the ledger entry table alone for the rows with that entry's document
 * number and booking date. Identifier and value delimiters come from the configuration, and no
 * account table is joined, so rows carry no account description. Each result row becomes one
 * report row with the account number, text, amount and extra string columns.
 */
package com.calnolio.summa.parser.navision.cside;

import com.calnolio.lisa.jdbc.JDBCResultSet;
import com.calnolio.lisa.jdbc.ParserJDBCConnection;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.summa.parser.externalbooking.AbstractRowLoader;
import com.calnolio.summa.parser.externalbooking.ExternalBookingDetailSimpleTableReportBuilder;
import com.calnolio.summa.parser.externalbooking.companyconfig.AbstractJDBCCompanyConfigDetailRowLoader;
import com.calnolio.summa.parser.util.ParserJDBCDatabaseConfig;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext;

import java.sql.SQLException;

import ln.base_data.i18n.UIText;

import calnolio.api.dashboard.fidataaccess.engines.externalbooking.BookingBuilderColumnUtil;

public class NavisionCSIDEDetailRowLoader extends AbstractJDBCCompanyConfigDetailRowLoader {

	/**
	 * Set by init. getParserJDBCDatabaseConfig needs it to be non-null, while getCompanyIDInSumma
	 * falls back to an empty string.
	 */
	private NavisionCSideCompanyConfig companyConfig;

	public NavisionCSIDEDetailRowLoader(ExternalBookingDrillerContext drillerContext,
			UserAbortController userAbortController) {
		super(drillerContext, userAbortController);
	}

	@Override
	protected ParserJDBCDatabaseConfig getParserJDBCDatabaseConfig() {
		return companyConfig.getDatabaseConfig();
	}

	@Override
	protected String getCompanyIDInSumma() {
		return companyConfig != null ? companyConfig.getIdInSumma() : "";
	}

	@Override
	protected AbstractRowLoader.CombinationHandler createDetailCombinationHandler(final Object currentMasterEntry,
			final ParserJDBCConnection parserJDBCConnection) throws ImportParseException {
		// The master entry must be a NavisionCSIDEBelegIdentifier; any other type makes this cast
		// fail.
		return new NavisionCSIDEDetailCombinationHandler(builder, companyConfig, (NavisionCSIDEBelegIdentifier) currentMasterEntry);
	}

	@Override
	protected void init(SuSaParserAssignmentTableContext context, final String codeInSumma) throws ImportParseException {	
        final NavisionCSideParserConfig parserConfig = new NavisionCSideParserConfig(context);
        
        // Looks up the company whose configured name equals codeInSumma.
        this.companyConfig = (NavisionCSideCompanyConfig) parserConfig.getCompanyConfigByName(codeInSumma);
	}

	/**
	 * Loads the ledger entries of one document from the Navision C/SIDE database into the detail report.
	 */
	private static class NavisionCSIDEDetailCombinationHandler implements AbstractRowLoader.CombinationHandler {

		private ExternalBookingDetailSimpleTableReportBuilder builder;
		private NavisionCSideCompanyConfig companyConfig;
		private NavisionCSIDEBelegIdentifier belegIdentifier;
		private int rowIndex;

		/**
		 * These columns are built from a label only. They stay final because the constructor
		 * ignores what registerColumn returns, and handleRow writes through these same instances.
		 */
		private final BookingBuilderColumnUtil.StringColumn costCenterColumn =
				new BookingBuilderColumnUtil.StringColumn(UIText.DE("Kostenstellen-Code"), (byte) 1);
		private final BookingBuilderColumnUtil.StringColumn costUnitColumn =
				new BookingBuilderColumnUtil.StringColumn(UIText.DE("Kostenträger-Code"), (byte) 1);
		private final BookingBuilderColumnUtil.StringColumn userIdColumn =
				new BookingBuilderColumnUtil.StringColumn(UIText.DE("Benutzer-ID"), (byte) 3);
		private final BookingBuilderColumnUtil.StringColumn documentNoColumn =
				new BookingBuilderColumnUtil.StringColumn(UIText.DE("Externe Belegnummer"), (byte) 1);
		private final BookingBuilderColumnUtil.StringColumn projectNoColumn =
				new BookingBuilderColumnUtil.StringColumn(UIText.DE("Projektnr."), (byte) 1);

		public NavisionCSIDEDetailCombinationHandler(final ExternalBookingDetailSimpleTableReportBuilder builder,
													 final NavisionCSideCompanyConfig companyConfig, final NavisionCSIDEBelegIdentifier belegIdentifier) {
			this.builder = builder;
			this.companyConfig = companyConfig;
			this.belegIdentifier = belegIdentifier;
			this.rowIndex = 0;

			// The columns are registered in this order: external document number, project, cost
			// center, cost unit, user ID.
			builder.registerColumn(documentNoColumn);
			builder.registerColumn(projectNoColumn);
			builder.registerColumn(costCenterColumn);
			builder.registerColumn(costUnitColumn);
			builder.registerColumn(userIdColumn);
		}

		@Override
		public String createStatement(boolean hasMorePassesForCurrentMasterEntry) throws ImportParseException {
			// Identifiers are wrapped in the configured start and end delimiters. The document
			// number is enclosed in the configured value delimiter after every occurrence of that
			// delimiter inside it is doubled. For example, with delimiters [ ] and ', the clause
			// reads [document column] = 'number' AND [date column] = the JDBC date of the booking
			// day.
			final String entryTableName = companyConfig.getDelimiterGeneralStart() + companyConfig.getTableNameSachposten() + companyConfig.getDelimiterGeneralEnd();
			final String belegNr = escapeLiteral(this.belegIdentifier.getBelegNr(), String.valueOf(companyConfig.getDelimiterValue()));
			return "SELECT * from " + entryTableName + " WHERE " + companyConfig.getDelimiterGeneralStart() + companyConfig.getSachpostenBelegNr() + companyConfig.getDelimiterGeneralEnd() +
					" = " + companyConfig.getDelimiterValue() + belegNr + companyConfig.getDelimiterValue() + " AND " +
					companyConfig.getDelimiterGeneralStart() + companyConfig.getSachpostenBuchungsdatum() + companyConfig.getDelimiterGeneralEnd() + " = " +
					LisaTimeUtil.dateToLisaDay(this.belegIdentifier.getBookingDate()).getJDBCDate();
		}

		/** Doubles the value delimiter so the value can be placed inside a SQL string literal. */
		private static String escapeLiteral(final String value, final String delimiter) {
			// A null value, or a null or empty delimiter, leaves the value unchanged. With the
			// delimiter ', the value A'B becomes A''B.
			if (value == null || delimiter == null || delimiter.isEmpty()) {
				return value;
			}
			return value.replace(delimiter, delimiter + delimiter);
		}

		@Override
		public boolean handleRow(final JDBCResultSet rs) throws SQLException {
			// rowIndex restarts at 0 for each handler and rises by one per result row.
			ExternalBookingDetailSimpleTableReportBuilder.Row detailRow = (ExternalBookingDetailSimpleTableReportBuilder.Row) builder.addRow(rowIndex++);

			// The account number is stored as the account name. No description is set, because the
			// query reads only the entry table.
			detailRow.setFibuAccountName(rs.getString(this.companyConfig.getSachpostenSachkontoNumber()));
			detailRow.setBookingText(rs.getString(this.companyConfig.getSachpostenBuchungsText()));
			detailRow.setBetrag(rs.getDouble(this.companyConfig.getSachpostenBetrag()));

			detailRow.putStringValue(this.userIdColumn, rs.getString(this.companyConfig.getSachpostenCreator()));

			detailRow.putStringValue(this.projectNoColumn, rs.getString(this.companyConfig.getSachpostenProjektNr()));

			// The cost center is read only when a non-empty column name is configured; otherwise
			// that report column stays unset.
			if (this.companyConfig.getSachpostenKostenstelleCode() != null) {
				if (!this.companyConfig.getSachpostenKostenstelleCode().equals("")) {
					detailRow.putStringValue(this.costCenterColumn, rs.getString(this.companyConfig.getSachpostenKostenstelleCode()));
				}
			}
			detailRow.putStringValue(this.documentNoColumn, rs.getString(this.companyConfig.getSachpostenExterneBelegNr()));
			return false;
		}
	}
}
