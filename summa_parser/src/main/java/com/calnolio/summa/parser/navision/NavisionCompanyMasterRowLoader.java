/*
 * Loads Navision ledger entries over JDBC for the external booking driller and collects them as
 * rows of a simple table report, running one SQL query per account and profit-center combination.
 * init picks the company configuration by partner name, which supplies the database settings and
 * the table and column names. The base class uses the checker to skip combinations already
 * handled, fetches a handler per combination and passes it the result rows. The handler and
 * createResult share one report builder, so rows added while handling appear in the result. init
 * must run before a handler is created, because the handler reads the company configuration.
 */
package com.calnolio.summa.parser.navision;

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
import com.calnolio.summa.shared.CombinationAlreadyHandledChecker;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import ln.base_data.i18n.UIText;

import calnolio.api.dashboard.fidataaccess.engines.externalbooking.BookingBuilderColumnUtil;

/**
 * MasterRowLoader des externen Bookingdrillers für Navision
 */
public final class NavisionCompanyMasterRowLoader extends
        AbstractJDBCParserCompanyConfigMasterRowLoader
{

    /**
     * Shared by the statement handler, which adds columns and rows, and by createResult, which
     * turns the collected rows into the driller result.
     */
    private final ExternalBookingDrillerResultSimpleTableReportBuilder reportBuilder;

    /**
     * Set in init and null until then; getParserJDBCDatabaseConfig returns null while it is null.
     */
    private NavisionParserCompanyConfig companyConfig;

    /**
     * Erzeugt die Statements zum Laden der Bookingdaten
     */
    private StatementRowHandler rowHandler;

    /**
     * Prüft, ob eine Kombination aus Konto und Profitcenter bereits behandelt wurde.
     */
    private HandledCombinationChecker checker;

    public NavisionCompanyMasterRowLoader(ExternalBookingDrillerContext drillerContext,
                                          UserAbortController controller,
                                          StatusListener statusListener)
    {
        super(drillerContext, controller, statusListener);

        // Created once per loader, so every combination handled by this loader writes into the
        // same report.
        this.reportBuilder = new ExternalBookingDrillerResultSimpleTableReportBuilder(drillerContext);

        // Checker instanzieren
        checker = new HandledCombinationChecker();
    }
    
    @Override
    protected void init(SuSaParserAssignmentTableContext parserAT,
            String assignedPartner)
    {
        // Looks up the company by the assigned partner name. The result is cast to the Navision
        // subtype, so a non-null configuration of another type fails here with a
        // ClassCastException.
        companyConfig = (NavisionParserCompanyConfig) new NavisionParserConfig(parserAT).getCompanyConfigByName(assignedPartner);
    }

    @Override
    protected ParserJDBCDatabaseConfig getParserJDBCDatabaseConfig()
    {
        return companyConfig != null ? companyConfig.getDatabaseConfig() : null;
    }

    @Override
    protected CombinationAlreadyHandledChecker getCombinationAlreadyHandledChecker()
    {
        return checker;
    }

    @Override
    protected AbstractRowLoader.CombinationHandler createCombinationHandler(ExternalBookingDrillerContext.DataSourceCombination combination, ParserJDBCConnection connection)
            throws ImportParseException
    {
        // The handler is built only once per loader because its constructor renames the entry-date
        // column and registers five extra columns on the shared report builder. Later combinations
        // reuse it and only swap the combination.
        if (rowHandler == null)
        {
            rowHandler = new StatementRowHandler(companyConfig, reportBuilder, context);
        }
        // Must come before createStatement and handleRow, which both read the current combination.
        rowHandler.setCombination(combination);

        return rowHandler;
    }

    @Override
    protected ExternalBookingDrillerResult createResult()
    {
        return reportBuilder.createExternalBookingDrillerResult();
    }

    /**
     * Remembers every account and profit-center pair seen by this loader: the first check of a
     * pair records it and returns false, and each later check returns true. For example, (4400,
     * 100) gives false and then true, while (4400, null) counts as a separate pair.
     */
    private static class HandledCombinationChecker implements CombinationAlreadyHandledChecker
    {
        @Override
        public boolean combinationAlreadyHandled(ExternalBookingDrillerContext.DataSourceCombination combination)
                throws ImportParseException
        {
            final ExternalBookingDrillerContext.DataSource accountDataSource = combination.getAccountDataSource();
            // Reads both numbers from the data sources' attribute values. Either may be null,
            // which AccountKey handles in equals and hashCode.
            final String profitCenterNr = combination.getProfitCenterDataSource().getAttributeValue("profitCenterNr");
            final String accountNr = accountDataSource.getAttributeValue("baseAccountNr");
            final HandledCombinationChecker.AccountKey accountKey = new AccountKey(accountNr, profitCenterNr);

            if (seenKeys.containsKey(accountKey))
            {
                return true;
            }
            // The map is used as a set; storing the key as its own value just records it.
            seenKeys.put(accountKey, accountKey);

            return false;
        }

         // == Hilfsklassen ====

        private static class AccountKey
        {
            private String accountNr;
            private String profitCenterNr;

            private AccountKey(String accountNr, String profitCenterNr)
            {
                this.accountNr = accountNr;
                this.profitCenterNr = profitCenterNr;
            }
            @Override
            public boolean equals(Object o)
            {
                if(this == o) return true;
                if(o == null || getClass() != o.getClass()) return false;

                AccountKey that = (AccountKey)o;

                // A null number equals only another null, so keys with a missing profit center
                // still deduplicate among themselves.
                if(accountNr != null ? !accountNr.equals(that.accountNr) : that.accountNr != null) return false;
                if(profitCenterNr != null ? !profitCenterNr.equals(that.profitCenterNr) : that.profitCenterNr != null)
                    return false;

                return true;
            }

            @Override
            public int hashCode()
            {
                // Combines the two hashes with 31: an account hashing to h and a null profit
                // center give 31 * h + 0.
                int result = accountNr != null ? accountNr.hashCode() : 0;
                result = 31 * result + (profitCenterNr != null ? profitCenterNr.hashCode() : 0);
                return result;
            }
        }
        /**
         * Lives as long as the checker, so deduplication covers all combinations of one loader but
         * not separate loaders.
         */
        private Map<AccountKey, AccountKey> seenKeys = new HashMap<AccountKey, AccountKey>();
    }

    /**
     * Interner Handler für die SELECT-Statements
     */
    private static class StatementRowHandler implements AbstractRowLoader.CombinationHandler
    {
        private final NavisionParserCompanyConfig companyConfig;
        private final ExternalBookingDrillerResultSimpleTableReportBuilder reportBuilder;

        /**
         * Initial column definitions; the constructor replaces each one with the instance returned
         * by registerColumn.
         */
        private BookingBuilderColumnUtil.StringColumn costCenterColumn = new BookingBuilderColumnUtil.StringColumn("Kostenstellen-Code", UIText.DE("Kostenstellen-Code"), (byte) 1);
        private BookingBuilderColumnUtil.StringColumn costUnitColumn = new BookingBuilderColumnUtil.StringColumn("Kostenträger-Code", UIText.DE("Kostenträger-Code"), (byte) 1);
        private BookingBuilderColumnUtil.StringColumn userIdColumn = new BookingBuilderColumnUtil.StringColumn("Benutzer-ID", UIText.DE("Benutzer-ID"), (byte) 3);
        private BookingBuilderColumnUtil.StringColumn externalDocNrColumn = new BookingBuilderColumnUtil.StringColumn("Externe Belegnummer", UIText.DE("Externe Belegnummer"), (byte) 1);
        private BookingBuilderColumnUtil.StringColumn projectNrColumn = new BookingBuilderColumnUtil.StringColumn("Projektnr.", UIText.DE("Projektnr."), (byte) 1);

        private final ExternalBookingDrillerContext context;
        /**
         * Current combination, replaced through setCombination before each query.
         */
        private ExternalBookingDrillerContext.DataSourceCombination combination;

        public StatementRowHandler(NavisionParserCompanyConfig companyConfig,
                ExternalBookingDrillerResultSimpleTableReportBuilder reportBuilder,
                ExternalBookingDrillerContext context)
        {
            this.companyConfig = companyConfig;
            this.reportBuilder = reportBuilder;
            this.context = context;

            // Erfassungsdatum-Spalte als Buchungsdatum anzeigen
            this.reportBuilder.renameEntryCreationColumn(UIText.DE("Buchungsdatum"));

            // Zusätzliche Spalten registrieren
            this.externalDocNrColumn = (BookingBuilderColumnUtil.StringColumn) this.reportBuilder.registerColumn(this.externalDocNrColumn);
            // Like the line before, each field is overwritten with the column object that
            // registerColumn returns. This way putStringValue in handleRow writes to the
            // registered instance rather than the initial definition.
            this.projectNrColumn = (BookingBuilderColumnUtil.StringColumn) this.reportBuilder.registerColumn(this.projectNrColumn);
            this.costCenterColumn = (BookingBuilderColumnUtil.StringColumn) this.reportBuilder.registerColumn(this.costCenterColumn);
            this.costUnitColumn = (BookingBuilderColumnUtil.StringColumn) this.reportBuilder.registerColumn(this.costUnitColumn);
            this.userIdColumn = (BookingBuilderColumnUtil.StringColumn) this.reportBuilder.registerColumn(this.userIdColumn);
        }

        /**
         * Combination der aktuell ausgeführten Query festlegen
         *
         * @param combination
         */
        public void setCombination(ExternalBookingDrillerContext.DataSourceCombination combination)
        {
            this.combination = combination;
        }

        /**
         * Query erstellen
         *
         * @param forAllRows
         */
        @Override
        public String createStatement(boolean forAllRows)
                throws ImportParseException
        {
            // Table and column names come from the company configuration and are wrapped in square
            // brackets, so names with spaces or special characters work as identifiers. Values are
            // quoted as string literals, with apostrophes doubled by escapeSqlLiteral.
            final String entryTable = "[" + companyConfig.getEntryTableName() + "]";
            final String accountTable = "[" + companyConfig.getAccountTableName() + "]";
            // Read from the technical configuration of the two data sources. The account number
            // restricts both tables, and the profit-center number is used only in the optional
            // profit-center clause.
            final String baseAccountNr = combination.getAccountDataSource().getTechnicalConfig().getAttribute("baseAccountNr");
            final String profitCenterNr = combination.getProfitCenterDataSource().getTechnicalConfig().getAttribute("profitCenterNr");
            BookingPeriodRange bookingPeriodRange = BookingPeriod.toBookingPeriodRange(context.getBookingMonth(), companyConfig.getFirstMonthOfFinancialYear(), 12);
            boolean isProfitCenter = true;

            // Only the exact value costUnit switches to the cost-unit column; a missing or
            // different value keeps the cost-center column.
            if ("costUnit".equals(combination.getProfitCenterDataSource().getTechnicalConfig().getAttribute("profitCenterOrCostUnit")))
            {
                isProfitCenter = false;
            }

            StringBuilder statement = new StringBuilder();
            statement.append("SELECT ");
            statement.append(entryTable).append(".*, ");
            statement.append(accountTable).append(".[").append(companyConfig.getAccountNameColumn()).append("] ");
            // Both tables are restricted to the same account number, which pairs each entry row
            // with the account row of that number and supplies its name column. With account 4400,
            // profit center 100 and profit centers enabled, the query reads SELECT [E].*, [A].[N]
            // FROM [E],[A] WHERE [accNo] = '4400' AND [no] = '4400' AND [E].[cc] = '100', followed
            // by the two date bounds.
            statement.append("FROM ").append(entryTable).append(",").append(accountTable).append(" WHERE ");
            statement.append("[").append(companyConfig.getEntryAccountNumberColumn()).append("] = '").append(escapeSqlLiteral(baseAccountNr)).append("'");
            statement.append(" AND ");
            statement.append("[").append(companyConfig.getAccountNumberColumn()).append("] = '").append(escapeSqlLiteral(baseAccountNr)).append("'");
            // Both appended clauses begin with AND, so an empty profit-center clause still leaves
            // a valid statement.
            statement.append(buildProfitCenterClause(entryTable, profitCenterNr, isProfitCenter));
            statement.append(buildPeriodClause(bookingPeriodRange));

            return statement.toString();
        }

        /**
         * Schränkt das Buchungsdatum auf den Zeitraum vom ersten Tag der ersten bis zum
         * letzten Tag der letzten Periode der übergebenen Periodenspanne ein.
         */
        private String buildPeriodClause(BookingPeriodRange range)
        {
            StringBuilder builder = new StringBuilder();
            // Both bounds are inclusive. The dates come from converting the first and last booking
            // period to calendar months using the financial year's first month.
            builder.append(" AND [").append(companyConfig.getEntryDateColumn()).append("] >= ");
            builder.append(range.getFirstBookingPeriod().toMonth(companyConfig.getFirstMonthOfFinancialYear())
                            .getFirstDay()
                            .getJDBCDate());
            builder.append(" AND [").append(companyConfig.getEntryDateColumn()).append("] <= ");
            builder.append(range.getLastBookingPeriod().toMonth(companyConfig.getFirstMonthOfFinancialYear())
                            .getLastDay()
                            .getJDBCDate());

            return builder.toString();
        }

        /**
         * Erstelle Profitcenterclause
         */
        private String buildProfitCenterClause(String entryTable, String profitCenterNr, boolean isProfitCenter)
        {
            // No filter is added when profit centers are not loaded, for balance drill-downs, or
            // when the combination has no profit-center number. The query then covers all entries
            // of the account.
            if (!companyConfig.getLoadProfitCenters())
            {
                return "";
            }

            if (context.isBalanceDrillDown())
            {
                return "";
            }

            if (profitCenterNr == null || profitCenterNr.equals(""))
            {
                return "";
            }

            StringBuilder builder = new StringBuilder();
            builder.append(" AND ");
            builder.append(entryTable).append(".");
            // Kostenstellen- bzw. Kostenträgerspalte
            builder.append("[").append((isProfitCenter ? companyConfig.getEntryCostCenterColumn() : companyConfig.getEntryCostUnitColumn())).append("]");
            builder.append(" = '").append(escapeSqlLiteral(profitCenterNr)).append("'");
            return builder.toString();
        }

        /**
         * Verdoppelt einfache Anführungszeichen für die Verwendung in einem SQL-Stringliteral
         */
        private static String escapeSqlLiteral(String value)
        {
            // Doubling apostrophes keeps a value inside its literal, so O'Neil becomes O''Neil. A
            // null value is returned as null.
            return value != null ? value.replace("'", "''") : null;
        }

        /**
         * Übernimmt die Werte der aktuellen Zeile in den Report
         *
         * @param rs
         */
        @Override
        public boolean handleRow(JDBCResultSet rs)
                throws SQLException
        {

            // The report row is keyed by document number and booking date, the two fields
            // NavisionBelegIdentifier compares.
            final ExternalBookingDrillerResultSimpleTableReportBuilder.Row row = (ExternalBookingDrillerResultSimpleTableReportBuilder.Row) reportBuilder.addRow(
                    new NavisionBelegIdentifier(
                            rs.getString(companyConfig.getEntryDocumentNoColumn()),
                            rs.getDay(companyConfig.getEntryDateColumn())));
            double amount = rs.getDouble(companyConfig.getEntryAmountColumn());

            // The sign is flipped when the context's account dimension is marked for inverted
            // display, so 250.0 is stored as -250.0. The double cast through Object lets the
            // compiler accept the conversion, but the dimension must really be an
            // AccountTreeDataNode at run time.
            if (BookingUtil.invertViewValue((AccountTreeDataNode) (Object) context.getDimension("account")))
            {
                amount *= -1;
            }

            row.setValue(amount);
            // Sachkontonummer
            row.setFibuAccountName(rs.getString(companyConfig.getEntryAccountNumberColumn()));
            // Sachkontobezeichnung
            row.setFibuAccountDescription(rs.getString(companyConfig.getAccountNameColumn()));
            // Buchungsdatum
            row.setEntryCreationDate(rs.getDay(companyConfig.getEntryDateColumn()));
            // Belegdatum
            row.setBelegDatum(rs.getDay(companyConfig.getEntryDocumentDateColumn()));
            // Buchungstext
            row.setBookingText(rs.getString(companyConfig.getEntryDescriptionColumn()));
            // Belegnummer
            row.setBeleg(rs.getString(companyConfig.getEntryDocumentNoColumn()));
            // User
            row.putStringValue(userIdColumn, rs.getString(companyConfig.getEntryUserIdColumn()));
            // Projektnummer
            row.putStringValue(this.projectNrColumn, rs.getString(companyConfig.getEntryJobNoColumn()));

            // Cost center and cost unit are read only when a column for them is configured;
            // otherwise that registered column gets no value for the row.
            if (companyConfig.getEntryCostCenterColumn() != null && !companyConfig.getEntryCostCenterColumn().equals(""))
            {
                // Kostenstelle
                row.putStringValue(costCenterColumn, rs.getString(companyConfig.getEntryCostCenterColumn()));
            }

            if (companyConfig.getEntryCostUnitColumn() != null && !companyConfig.getEntryCostUnitColumn().equals(""))
            {
                // Kostenträger
                row.putStringValue(costUnitColumn, rs.getString(companyConfig.getEntryCostUnitColumn()));
            }

            // Externe Belegnummer
            row.putStringValue(this.externalDocNrColumn, rs.getString(companyConfig.getEntryExternalDocumentNoColumn()));

            // Buchungskreis als Eigenschaft mitgeben
            row.addNonViewProperty("companyName", companyConfig.getName(), 0);

            // Returns false after every row.
            return false;
        }
    }
}
