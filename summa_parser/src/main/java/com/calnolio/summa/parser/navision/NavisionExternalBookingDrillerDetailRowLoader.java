/*
 * Supplies the detail rows for one Navision document when a booking is drilled into. init looks up
 * the company configuration by its code. For each master entry, a combination handler then builds
 * a SQL query that joins the ledger entry table with the account table on the account number,
 * filtered by the entry's document number and booking date. Each result row becomes one report row
 * holding the account number and name, the text, the amount and several extra string columns. The
 * company configuration is the state that the loader and its handlers share, so init must run
 * before anything reads it.
 */
package com.calnolio.summa.parser.navision;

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

public class NavisionExternalBookingDrillerDetailRowLoader extends AbstractJDBCCompanyConfigDetailRowLoader {

	/**
	 * Set only by init. getParserJDBCDatabaseConfig dereferences it without a check, while
	 * getCompanyIDInSumma falls back to an empty string while it is null.
	 */
	private NavisionParserCompanyConfig companyConfig;

	public NavisionExternalBookingDrillerDetailRowLoader(ExternalBookingDrillerContext drillerContext,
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
		// The master entry is cast to NavisionBelegIdentifier, so the master loader must supply
		// entries of that type; any other type raises ClassCastException here.
		return new NavisionDetailCombinationHandler(builder, companyConfig, (NavisionBelegIdentifier)currentMasterEntry);
	}

	@Override
	protected void init(SuSaParserAssignmentTableContext context, final String codeInSumma) throws ImportParseException {	
        // getCompanyConfigByName picks the company whose configured name equals codeInSumma. The
        // cast holds because NavisionParserConfig creates NavisionParserCompanyConfig instances.
        final NavisionParserConfig parserConfig = new NavisionParserConfig(context);
        
        this.companyConfig = (NavisionParserCompanyConfig) parserConfig.getCompanyConfigByName(codeInSumma);
	}
	
	/**
	 * Loads the ledger entries of one document from the Navision database into the detail report.
	 */
	private static class NavisionDetailCombinationHandler implements AbstractRowLoader.CombinationHandler {

		private ExternalBookingDetailSimpleTableReportBuilder builder;
		private NavisionParserCompanyConfig companyConfig;
		private NavisionBelegIdentifier belegIdentifier;
		private int rowIndex;
		
		private BookingBuilderColumnUtil.StringColumn kostenstellenCodeColumn = 
					new BookingBuilderColumnUtil.StringColumn("kostenstellenCode", UIText.DE("Kostenstellen-Code"), (byte) 1);
		private BookingBuilderColumnUtil.StringColumn kostentraegerCodeColumn = 
					new BookingBuilderColumnUtil.StringColumn("kostentraegerCode", UIText.DE("Kostenträger-Code"), (byte) 1);
		private BookingBuilderColumnUtil.StringColumn userIdColumn = 
					new BookingBuilderColumnUtil.StringColumn("userID", UIText.DE("Benutzer-ID"), (byte) 3);
		private BookingBuilderColumnUtil.StringColumn externalDocumentNoColumn = 
					new BookingBuilderColumnUtil.StringColumn("externalBelegNr", UIText.DE("Externe Belegnummer"), (byte) 1);
		private BookingBuilderColumnUtil.StringColumn projectNoColumn =
					new BookingBuilderColumnUtil.StringColumn("projektNr", UIText.DE("Projektnr."), (byte) 1);
		
		public NavisionDetailCombinationHandler(final ExternalBookingDetailSimpleTableReportBuilder builder,
				final NavisionParserCompanyConfig companyConfig, final NavisionBelegIdentifier belegIdentifier) {
			this.builder = builder;
			this.companyConfig = companyConfig;
			this.belegIdentifier = belegIdentifier;
			this.rowIndex = 0;
			// Each field is replaced by the object the builder returns, so the later
			// putStringValue calls in handleRow pass the registered instance rather than the one
			// created in the field initializer.
			externalDocumentNoColumn = (BookingBuilderColumnUtil.StringColumn) this.builder.registerColumn(externalDocumentNoColumn); 
			projectNoColumn = (BookingBuilderColumnUtil.StringColumn) this.builder.registerColumn(projectNoColumn);
			kostenstellenCodeColumn = (BookingBuilderColumnUtil.StringColumn) this.builder.registerColumn(kostenstellenCodeColumn); 
			kostentraegerCodeColumn = (BookingBuilderColumnUtil.StringColumn) this.builder.registerColumn(kostentraegerCodeColumn);
			userIdColumn = (BookingBuilderColumnUtil.StringColumn) this.builder.registerColumn(userIdColumn);
		}

		@Override
		public String createStatement(boolean hasMorePassesForCurrentMasterEntry) throws ImportParseException {
			// Table and column names are wrapped in square brackets so that names containing
			// spaces, such as the default External Document No_, work as identifiers.
			final String entryTableName =  "[" + this.companyConfig.getEntryTableName() + "]";
			final String accountTableName = "[" + this.companyConfig.getAccountTableName() + "]";
			// The WHERE clause does the join by equating the entry's account number column with
			// the account table's number column. It keeps only the entries that have the master
			// entry's document number and booking date. The document number and date columns carry
			// no table prefix, so they resolve only if the account table has no column of the same
			// name.
			return "SELECT " + entryTableName + ".*, [" + this.companyConfig.getAccountNameColumn() + "] from " + entryTableName +  
					", " + accountTableName + 
					" WHERE [" + this.companyConfig.getEntryDocumentNoColumn() + "] = '" + escapeLiteral(this.belegIdentifier.getBelegNr()) + "' AND " +
					"[" + this.companyConfig.getEntryDateColumn() + "] = " + LisaTimeUtil.dateToLisaDay(this.belegIdentifier.getBookingDate()).getJDBCDate() +  
					" AND " + entryTableName + ".[" + this.companyConfig.getEntryAccountNumberColumn() + "] = " + accountTableName + "." + "[" + this.companyConfig.getAccountNumberColumn() + "]";
		}

		/** Doubles single quotes so the value can be placed inside a SQL string literal. */
		private static String escapeLiteral(final String value) {
			// Example: O'Brien becomes O''Brien. A null value stays null, and the string
			// concatenation in createStatement then writes it as the text null.
			return value != null ? value.replace("'", "''") : null;
		}

		@Override
		public boolean handleRow(final JDBCResultSet rs) throws SQLException {
			// rowIndex starts at 0 for each handler, which means for each document, and rises by
			// one per result row: rows get 0, 1, 2 in the order the database returns them.
			ExternalBookingDetailSimpleTableReportBuilder.Row detailRow = (ExternalBookingDetailSimpleTableReportBuilder.Row) builder.addRow(rowIndex++);
				
				// The entry's account number goes into the account name field, and the account
				// table's name column goes into the description.
				detailRow.setFibuAccountName(rs.getString(this.companyConfig.getEntryAccountNumberColumn()));
				detailRow.setFibuAccountDescrption(rs.getString(this.companyConfig.getAccountNameColumn()));
				
				detailRow.setBookingText(rs.getString(this.companyConfig.getEntryDescriptionColumn()));
				detailRow.setBetrag(rs.getDouble(this.companyConfig.getEntryAmountColumn()));
				
				detailRow.putStringValue(this.userIdColumn, rs.getString(this.companyConfig.getEntryUserIdColumn()));
				detailRow.putStringValue(this.projectNoColumn, rs.getString(this.companyConfig.getEntryJobNoColumn()));
				
				// The cost center and cost unit column names are optional in the configuration.
				// They are read only when a non-empty name is configured; otherwise the report
				// column stays unset for this row.
				if(this.companyConfig.getEntryCostCenterColumn() != null) {
					if(!this.companyConfig.getEntryCostCenterColumn().equals("")) { 
						detailRow.putStringValue(this.kostenstellenCodeColumn, rs.getString(this.companyConfig.getEntryCostCenterColumn())); 
					}
				}
				if(this.companyConfig.getEntryCostUnitColumn() != null) {
					if(!this.companyConfig.getEntryCostUnitColumn().equals("")) {
						detailRow.putStringValue(this.kostentraegerCodeColumn, rs.getString(this.companyConfig.getEntryCostUnitColumn()));
					}
				}
				
				detailRow.putStringValue(this.externalDocumentNoColumn, rs.getString(this.companyConfig.getEntryExternalDocumentNoColumn()));
			return false;
		}
	}
}
