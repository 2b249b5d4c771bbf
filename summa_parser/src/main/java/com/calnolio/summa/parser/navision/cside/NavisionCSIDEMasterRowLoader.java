/*
 * Turns the booking entries behind one account of a Navision C/SIDE database into rows of a
 * drill-down table report. init resolves the company configuration by name, and that configuration
 * then supplies the JDBC settings and every table name, column name and delimiter used to build
 * SQL. For each account/profit-center combination, a checker lets only the first occurrence of a
 * pair through. A single reused CombinationRowHandler is rebound to each combination; its
 * createStatement builds a debitor, creditor or general-ledger SELECT, and its handleRow turns
 * each result row into a report row. createResult then builds the result from the report builder
 * that all rows were added to.
 */
package com.calnolio.summa.parser.navision.cside;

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
import com.calnolio.summa.parser.util.ICDebitorCreditorConfig;
import com.calnolio.summa.parser.util.ParserJDBCDatabaseConfig;
import com.calnolio.summa.parser.util.datasource.BookingPeriod;
import com.calnolio.summa.parser.util.datasource.BookingPeriodRange;
import com.calnolio.summa.shared.CombinationAlreadyHandledChecker;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext.DataSource;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext.DataSourceCombination;
import com.calnolio.summa.shared.container.TechnicalConfig;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import ln.base_data.i18n.UIText;
import ln.base_data.time.point.Date;

import calnolio.api.dashboard.fidataaccess.engines.externalbooking.BookingBuilderColumnUtil.StringColumn;

public class NavisionCSIDEMasterRowLoader extends AbstractJDBCParserCompanyConfigMasterRowLoader {

    /**
     * Set only by init, so init must run before getParserJDBCDatabaseConfig and before the first
     * createCombinationHandler; until then it is null and the database config getter returns null.
     */
    private NavisionCSideCompanyConfig companyConfig;
    /**
     * One builder for the whole loader; the handler adds its rows here and createResult reads them
     * back, so rows from every combination end up in the same result.
     */
    private final ExternalBookingDrillerResultSimpleTableReportBuilder reportBuilder;
    /**
     * Created lazily and then reused, holding whatever companyConfig was current at its first
     * creation; a later init with another company does not reach the existing handler.
     */
    private CombinationRowHandler combinationHandler;
    private CombinationHandledChecker alreadyHandledChecker;

    public NavisionCSIDEMasterRowLoader(ExternalBookingDrillerContext context, UserAbortController uac, StatusListener listener) {
        super(context, uac, listener);
        reportBuilder = new ExternalBookingDrillerResultSimpleTableReportBuilder(context);
        // The checker lives as long as this loader, so a pair seen once stays marked as handled
        // for every later combination.
        this.alreadyHandledChecker = new CombinationHandledChecker();
    }

    protected void init(SuSaParserAssignmentTableContext suSaParserAssignmentTableContext, String companyName) {
        NavisionCSideParserConfig parserConfig = new NavisionCSideParserConfig(suSaParserAssignmentTableContext);
        // The cast requires that the parser config returns a NavisionCSideCompanyConfig for this
        // name; an unknown name leaves companyConfig as whatever getCompanyConfigByName returns.
        this.companyConfig = (NavisionCSideCompanyConfig) parserConfig.getCompanyConfigByName(companyName);
    }


    protected ParserJDBCDatabaseConfig getParserJDBCDatabaseConfig() {
        return companyConfig != null ? companyConfig.getDatabaseConfig() : null;
    }

    /**
     * The connection argument is not used; the handler reads no connection itself and only builds
     * statements and consumes result rows.
     */
    protected CombinationHandler createCombinationHandler(DataSourceCombination combination, ParserJDBCConnection connection) {
        if (combinationHandler == null) {
            combinationHandler = new CombinationRowHandler(companyConfig, reportBuilder, context);
        }
        // Rebinding the shared handler is what selects the account that the next createStatement
        // call will query.
        combinationHandler.setCombination(combination);
        return combinationHandler;
    }

    protected ExternalBookingDrillerResult createResult() {
        return reportBuilder.createExternalBookingDrillerResult();
    }

    protected CombinationAlreadyHandledChecker getCombinationAlreadyHandledChecker() {
        return alreadyHandledChecker;
    }


    /**
     * Deduplicates combinations by the pair of base account number and profit center number, so
     * the same account is not loaded twice for the same profit center even if it appears in
     * several combinations.
     */
    private static class CombinationHandledChecker implements CombinationAlreadyHandledChecker {

        /**
         * Used as a set: each key maps to itself, and only membership matters.
         */
        private Map<AccountProfitCenterKey, AccountProfitCenterKey> handledKeys = new HashMap<NavisionCSIDEMasterRowLoader.CombinationHandledChecker.AccountProfitCenterKey, NavisionCSIDEMasterRowLoader.CombinationHandledChecker.AccountProfitCenterKey>();

        /**
         * The first call for a given pair records it and returns false; every later call with an
         * equal pair returns true. For example, account 4400 with profit center 10 yields false,
         * then true on the next call, while 4400 with 20 yields false again.
         */
        public boolean combinationAlreadyHandled(DataSourceCombination combination) throws ImportParseException {
            DataSource slaveDS = combination.getAccountDataSource();
            // Read with getAttributeValue on the profit center data source; null values are
            // allowed and take part in equality like any other value.
            String companyName = combination.getProfitCenterDataSource().getAttributeValue("profitCenterNr");
            String accountNr = slaveDS.getAttributeValue("baseAccountNr");

            boolean result;
            AccountProfitCenterKey key = new AccountProfitCenterKey(accountNr, companyName);
            if (handledKeys.containsKey(key)) {
                result = true;
            } else {
                handledKeys.put(key, key);
                result = false;
            }
            return result;
        }

        /**
         * Value key for the handled-pair map; equals and hashCode both compare the two strings
         * null-safely, so two keys with both fields null are equal.
         */
        private static class AccountProfitCenterKey {
            private String accountNr;
            private String profitCenterNr;

            private AccountProfitCenterKey(String baseAccountNr, String profitCenterNr) {
                this.accountNr = baseAccountNr;
                this.profitCenterNr = profitCenterNr;
            }


            public boolean equals(Object o) {
                if (this == o) return true;
                if (o == null || getClass() != o.getClass()) return false;

                AccountProfitCenterKey that = (AccountProfitCenterKey) o;

                if (accountNr != null ? !accountNr.equals(that.accountNr) : that.accountNr != null) return false;
                if (profitCenterNr != null ? !profitCenterNr.equals(that.profitCenterNr) : that.profitCenterNr != null)
                    return false;

                return true;
            }

            public int hashCode() {
                int result = accountNr != null ? accountNr.hashCode() : 0;
                // The usual 31-based combination: hash(account) * 31 + hash(profitCenter), with 0
                // for a null field, which keeps it consistent with equals.
                result = 31 * result + (profitCenterNr != null ? profitCenterNr.hashCode() : 0);
                return result;
            }
        }
    }

    /**
     * Builds one SQL statement per combination and converts its result rows; the debitor/creditor
     * flags set in createStatement drive which columns handleRow reads, so createStatement must
     * run for a combination before its rows are handled.
     */
    private static class CombinationRowHandler implements CombinationHandler {
        private final NavisionCSideCompanyConfig companyConfig;
        private final ExternalBookingDrillerResultSimpleTableReportBuilder reportBuilder;
        private final ExternalBookingDrillerContext context;
        private DataSourceCombination combination;
        /**
         * Mutually exclusive in practice: at most one is true, and both false means a
         * general-ledger account.
         */
        private boolean isDebitor = false;
        private boolean isCreditor = false;


        // additional columns
        private StringColumn costCenterColumn = new StringColumn("Kostenstellen-Code", UIText.DE("Kostenstellen-Code"), (byte) 1);
        /**
         * Each extra column is replaced in the constructor by the object registerColumn returns;
         * that returned object is what the later putStringValue calls use.
         */
        private StringColumn costCarrierColumn = new StringColumn("Kostentr\u00e4ger-Code", UIText.DE("Kostentr\u00e4ger-Code"), (byte) 1);
        private StringColumn userIdColumn = new StringColumn("Benutzer-ID", UIText.DE("Benutzer-ID"), (byte) 3);
        private StringColumn externalDocNumberColumn = new StringColumn("Externe Belegnummer", UIText.DE("Externe Belegnummer"), (byte) 1);
        private StringColumn projectNrColumn = new StringColumn("Projektnr", UIText.DE("Projektnr."), (byte) 1);
        


        public CombinationRowHandler(NavisionCSideCompanyConfig companyConfig, ExternalBookingDrillerResultSimpleTableReportBuilder reportBuilder, ExternalBookingDrillerContext context) {
            this.companyConfig = companyConfig;
            this.reportBuilder = reportBuilder;
            this.context = context;

            // show the entry creation column as the booking date
            this.reportBuilder.renameEntryCreationColumn(UIText.DE("Buchungsdatum"));

            // register additional stuff
            this.externalDocNumberColumn = (StringColumn) this.reportBuilder.registerColumn(this.externalDocNumberColumn);
            this.projectNrColumn = (StringColumn) this.reportBuilder.registerColumn(this.projectNrColumn);
            this.costCenterColumn = (StringColumn) this.reportBuilder.registerColumn(this.costCenterColumn);
            this.costCarrierColumn = (StringColumn) this.reportBuilder.registerColumn(this.costCarrierColumn);
            this.userIdColumn = (StringColumn) this.reportBuilder.registerColumn(this.userIdColumn);
        }

        public void setCombination(DataSourceCombination combination) {
            this.combination = combination;
        }

        /**
         * The twoDimLiveData flag is not read; the statement depends only on the bound
         * combination's account attributes, the booking month and the company configuration.
         */
        public String createStatement(boolean twoDimLiveData) throws ImportParseException {
            TechnicalConfig config = combination.getAccountDataSource().getTechnicalConfig();
            String baseAccountType = config.getAttribute("baseAccountType");
            String baseAccountNr = config.getAttribute("baseAccountNr");

            // The date bounds of every query come from this range: the first day of its first
            // period's month and the last day of its last period's month, both resolved against
            // the financial year's first month.
            BookingPeriodRange bpr = BookingPeriod.toBookingPeriodRange(context.getBookingMonth(), companyConfig.getFirstMonthOfFinancialYear(), 12);

            // the handler is reused for every combination, so the account type is determined anew
            isDebitor = false;
            isCreditor = false;
            // Any other type value, including null, leaves both flags false and falls through to
            // the general-ledger query.
            if ("creditor".equals(baseAccountType)) {
                isCreditor = true;
            }
            if ("debitor".equals(baseAccountType)) {
                isDebitor = true;
            }
            if (isDebitor || isCreditor) {

                // ok, a debitor or creditor.
                if (isDebitor) {

                    // Identifiers are wrapped in the configured general delimiters, e.g. with "["
                    // and "]" a table T becomes [T]; account values use quoteValue instead.
                    String table = (companyConfig.getDelimiterGeneralStart() + companyConfig.getTableNameDebitoren() + companyConfig.getDelimiterGeneralEnd());

                    // Selects date, voucher number, debitor number, amount and creator, filtered
                    // to this debitor and to dates inside the booking period range; handleRow
                    // reads exactly these columns by name.
                    return "SELECT " +
                            companyConfig.getDelimiterGeneralStart() + companyConfig.getDebitorenBuchungsdatum() + companyConfig.getDelimiterGeneralEnd() + ", " +
                            companyConfig.getDelimiterGeneralStart() + companyConfig.getDebitorenBelegNr() + companyConfig.getDelimiterGeneralEnd() + ", " +
                            companyConfig.getDelimiterGeneralStart() + companyConfig.getDebitorenNumber() + companyConfig.getDelimiterGeneralEnd() + ", " +
                            companyConfig.getDelimiterGeneralStart() + companyConfig.getDebitorenBetrag() + companyConfig.getDelimiterGeneralEnd() + ", " +
                            companyConfig.getDelimiterGeneralStart() + companyConfig.getDebitorenCreator() + companyConfig.getDelimiterGeneralEnd() +
                            " FROM " + table + " WHERE " +
                            companyConfig.getDelimiterGeneralStart() + companyConfig.getDebitorenNumber() + companyConfig.getDelimiterGeneralEnd() + " = " + quoteValue(baseAccountNr) + " AND " +
                            companyConfig.getDelimiterGeneralStart() + companyConfig.getDebitorenBuchungsdatum() + companyConfig.getDelimiterGeneralEnd() + " >= " + bpr.getFirstBookingPeriod().toMonth(companyConfig.getFirstMonthOfFinancialYear()).getFirstDay().getJDBCDate() +
                            " AND " + companyConfig.getDelimiterGeneralStart() + companyConfig.getDebitorenBuchungsdatum() + companyConfig.getDelimiterGeneralEnd() + " <= " + bpr.getLastBookingPeriod().toMonth(companyConfig.getFirstMonthOfFinancialYear()).getLastDay().getJDBCDate();
                }
                if (isCreditor) {


                    String table = (companyConfig.getDelimiterGeneralStart() + companyConfig.getTableNameKreditoren() + companyConfig.getDelimiterGeneralEnd());
                    // Same shape as the debitor query, using the creditor table and creditor
                    // column names.
                    return "SELECT " +
                            companyConfig.getDelimiterGeneralStart() + companyConfig.getKreditorenBuchungsdatum() + companyConfig.getDelimiterGeneralEnd() + ", " +
                            companyConfig.getDelimiterGeneralStart() + companyConfig.getKreditorenBelegNr() + companyConfig.getDelimiterGeneralEnd() + ", " +
                            companyConfig.getDelimiterGeneralStart() + companyConfig.getKreditorenNumber() + companyConfig.getDelimiterGeneralEnd() + ", " +
                            companyConfig.getDelimiterGeneralStart() + companyConfig.getKreditorenBetrag() + companyConfig.getDelimiterGeneralEnd() + ", " +
                            companyConfig.getDelimiterGeneralStart() + companyConfig.getKreditorenCreator() + companyConfig.getDelimiterGeneralEnd() + " FROM " +
                            table + " WHERE " +
                            companyConfig.getDelimiterGeneralStart() + companyConfig.getKreditorenNumber() + companyConfig.getDelimiterGeneralEnd() + " = " + quoteValue(baseAccountNr) + " AND " +
                            companyConfig.getDelimiterGeneralStart() + companyConfig.getKreditorenBuchungsdatum() + companyConfig.getDelimiterGeneralEnd() + " >= " + bpr.getFirstBookingPeriod().toMonth(companyConfig.getFirstMonthOfFinancialYear()).getFirstDay().getJDBCDate() +
                            " AND " + companyConfig.getDelimiterGeneralStart() + companyConfig.getKreditorenBuchungsdatum() + companyConfig.getDelimiterGeneralEnd() + " <= " + bpr.getLastBookingPeriod().toMonth(companyConfig.getFirstMonthOfFinancialYear()).getLastDay().getJDBCDate();
                }
            } else {

                // A normal FiBu account
                String table = (companyConfig.getDelimiterGeneralStart() + companyConfig.getTableNameSachposten() + companyConfig.getDelimiterGeneralEnd());
                // Holds the account name; it is listed in FROM next to the entry table without a
                // JOIN clause.
                String tableSachkonto = (companyConfig.getDelimiterGeneralStart() + companyConfig.getTableNameSachkonto() + companyConfig.getDelimiterGeneralEnd());

                String profitCenterNr = combination.getProfitCenterDataSource().getTechnicalConfig().getAttribute("profitCenterNr");

                // Both the entry's account column and the account table's number column are
                // compared to the same quoted account number, so each entry pairs only with its
                // own account row, whose name column is appended to all entry columns.
                return "SELECT " + table + ".*, " + tableSachkonto + "." + companyConfig.getDelimiterGeneralStart() + companyConfig.getSachkontoName() + companyConfig.getDelimiterGeneralEnd() + " FROM " + table + "," + tableSachkonto + " WHERE " +
                        companyConfig.getDelimiterGeneralStart() + companyConfig.getSachpostenSachkontoNumber() + companyConfig.getDelimiterGeneralEnd() + " = " + quoteValue(baseAccountNr) + " AND " +
                        companyConfig.getDelimiterGeneralStart() + companyConfig.getSachkontoNumber() + companyConfig.getDelimiterGeneralEnd() + " = " + quoteValue(baseAccountNr) +
                        buildProfitCenterFilter(table, profitCenterNr) + " AND " +
                        companyConfig.getDelimiterGeneralStart() + companyConfig.getSachpostenBuchungsdatum() + companyConfig.getDelimiterGeneralEnd() +
                        " >= " + bpr.getFirstBookingPeriod().toMonth(companyConfig.getFirstMonthOfFinancialYear()).getFirstDay().getJDBCDate() +
                        " AND " + companyConfig.getDelimiterGeneralStart() + companyConfig.getSachpostenBuchungsdatum() + companyConfig.getDelimiterGeneralEnd() +
                        " <= " + bpr.getLastBookingPeriod().toMonth(companyConfig.getFirstMonthOfFinancialYear()).getLastDay().getJDBCDate();
            }

            return "";
        }

        /**
         * Adds an equality condition on the entry table's cost-center column, or returns an empty
         * string in three cases: profit centers are not loaded for this company, the drill-down is
         * a balance drill-down, or the profit center number is null or empty.
         */
        private String buildProfitCenterFilter(String table, String prcntr) {
            if (!companyConfig.getLoadProfitCenters()) {
                return "";
            }
            if (context.isBalanceDrillDown()) {
                return "";
            }
            if (prcntr == null || prcntr.equals("")) {
                return "";
            }
            String column = companyConfig.getSachpostenKostenstelleCode();
            // Single quotes are doubled, so with table T, column C and delimiters [ ], the value
            // A'1 becomes " AND T.[C] = 'A''1'".
            return " AND " + table + "." + companyConfig.getDelimiterGeneralStart() + column + companyConfig.getDelimiterGeneralEnd() + " = '" + prcntr.replace("'", "''") + "'";
        }

        /**
         * Wraps a value in the configured value delimiter and doubles any occurrence of that
         * delimiter inside it; with delimiter ' the value O'Neil becomes 'O''Neil'. An empty
         * delimiter leaves the value unquoted.
         */
        private String quoteValue(String value) {
            String delimiter = companyConfig.getDelimiterValue();
            String escaped = value;
            if (value != null && delimiter != null && delimiter.length() > 0) {
                escaped = value.replace(delimiter, delimiter + delimiter);
            }
            return delimiter + escaped + delimiter;
        }

        /**
         * Returns false for every row after adding it to the report builder.
         */
        public boolean handleRow(JDBCResultSet resultSet) throws SQLException {
            String colDate, colVoucher;

            if (isDebitor) {
                colDate = companyConfig.getDebitorenBuchungsdatum();
                colVoucher = companyConfig.getDebitorenBelegNr();
            } else if (isCreditor) {
                colDate = companyConfig.getKreditorenBuchungsdatum();
                colVoucher = companyConfig.getKreditorenBelegNr();
            } else {
                colDate = companyConfig.getSachpostenBuchungsdatum();
                colVoucher = companyConfig.getSachpostenBelegNr();
            }

            // Columns are read by their configured names, so these names must match the columns
            // selected by createStatement for the same account type.
            String beleg = resultSet.getString(colVoucher);
            Date bookingDate = resultSet.getDay(colDate);

            // Each row is identified by its voucher number together with its booking date.
            ExternalBookingDrillerResultSimpleTableReportBuilder.Row row = (ExternalBookingDrillerResultSimpleTableReportBuilder.Row) reportBuilder.addRow(new NavisionCSIDEBelegIdentifier(beleg, bookingDate));

            String fibuNr, fibuName;
            fibuNr = "";
            if (isDebitor) {
                fibuNr = resultSet.getString(companyConfig.getDebitorenNumber());
            } else if (isCreditor) {
                fibuNr = resultSet.getString(companyConfig.getKreditorenNumber());
            } else {
                fibuNr = resultSet.getString(companyConfig.getSachpostenSachkontoNumber());
            }
            // The account number goes into the account-name field; the descriptive name is set as
            // the description below.
            row.setFibuAccountName(fibuNr);

            fibuName = "";
            if (!isDebitor && !isCreditor) {
                // Only the general-ledger query selects this column, so it is read only when
                // neither flag is set.
                fibuName = resultSet.getString(companyConfig.getSachkontoName());
            } else {

                // Name aus der IC-Debitoren-/Kreditoren-Konfiguration auslesen
                ICDebitorCreditorConfig[] creditors = companyConfig.getIcCreditorConfigs();
                ICDebitorCreditorConfig[] debitors = companyConfig.getIcDebitorConfigs();
                // Each loop checks its flag, so only the list matching the account type can supply
                // a name; without a matching account ID the name stays empty.
                for (ICDebitorCreditorConfig debConf : debitors) {
                    if (isDebitor && fibuNr.equals(debConf.getAccountID())) {
                        fibuName = debConf.getAccountName();
                        break;
                    }
                }
                for (ICDebitorCreditorConfig creConf : creditors) {
                    if (isCreditor && fibuNr.equals(creConf.getAccountID())) {
                        fibuName = creConf.getAccountName();
                        break;
                    }
                }
            }

            row.setFibuAccountDescription(fibuName);


            double value;

            if (!isDebitor && !isCreditor) {
                value = resultSet.getDouble(companyConfig.getSachpostenBetrag());
            } else {
                if (isDebitor) {
                    value = resultSet.getDouble(companyConfig.getDebitorenBetrag());
                } else {
                    value = resultSet.getDouble(companyConfig.getKreditorenBetrag());
                }
            }


            // When the account dimension asks for an inverted view, the sign flips, e.g. 150.0
            // becomes -150.0; this happens before the value is stored on the row.
            if (BookingUtil.invertViewValue((AccountTreeDataNode) context.getDimension("account"))) {
                value = value * (-1);
            }

            if (!isDebitor && !isCreditor) {

                row.setValue(value);
                row.setEntryCreationDate(bookingDate);
                row.setBelegDatum(resultSet.getDay(companyConfig.getSachpostenBelegDatum()));
                row.setBookingText(resultSet.getString(companyConfig.getSachpostenBuchungsText()));
                row.setBeleg(beleg);

                row.putStringValue(this.userIdColumn, resultSet.getString(companyConfig.getSachpostenCreator()));

                row.putStringValue(this.projectNrColumn, resultSet.getString(companyConfig.getSachpostenProjektNr()));

                // The cost-center cell is filled only when a cost-center column is configured;
                // otherwise the row leaves that column unset.
                if ((companyConfig.getSachpostenKostenstelleCode() != null) && (!companyConfig.getSachpostenKostenstelleCode().equals(""))) {
                    row.putStringValue(costCenterColumn, resultSet.getString(companyConfig.getSachpostenKostenstelleCode()));
                }
                row.putStringValue(this.externalDocNumberColumn, resultSet.getString(companyConfig.getSachpostenExterneBelegNr()));
            } else {
                // Debitor and creditor queries select no text, project or external document
                // columns, so those cells are set to empty strings and the cost-center cell is not
                // set.
                row.setValue(value);
                row.setEntryCreationDate(bookingDate);
                row.setBookingText("");
                row.setBeleg(beleg);
                row.putStringValue(this.userIdColumn, (isDebitor) ? resultSet.getString(companyConfig.getDebitorenCreator()) : resultSet.getString(companyConfig.getKreditorenCreator()));
                row.putStringValue(this.projectNrColumn, "");
                row.putStringValue(this.externalDocNumberColumn, "");
            }

            // Every row is tagged with the configured company name as a property outside the
            // visible columns.
            row.addNonViewProperty("companyName", companyConfig.getName(), 0);
            return false;
        }

    }
}
