/*
 * Builds the drill-down rows for one account from the staging area.
 * loadExternalBookingDrillerResult opens one JDBC connection and calls loadCombination for each
 * data source combination of the context. loadCombination assembles a grouped SQL query with its
 * parameter list, runs it, and turns each result row into a report row through addRow. All rows
 * collect in the single report builder created in the constructor, whose result is returned after
 * the connection is closed. appendCondition adds each optional filter together with its parameter,
 * so the placeholders and the parameter list stay in step whichever filters apply.
 */
package com.calnolio.summa.parser.stagingarea;

import com.calnolio.lisa.connections.jdbc.JDBCConnection;
import com.calnolio.lisa.connections.jdbc.JDBCConnectionFactory;
import com.calnolio.lisa.connections.jdbc.JDBCConstants;
import com.calnolio.lisa.connections.jdbc.JDBCPreparedStatement;
import com.calnolio.lisa.connections.jdbc.JDBCResultSet;
import com.calnolio.lisa.jdbc.JDBCDatabaseConfig;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.util.status.StatusListener;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.JDBCConnectionNodeServletAccessUtil;
import com.calnolio.summa.client.misc.externalBooking.ExternalBookingDrillerResult;
import com.calnolio.summa.client.sections.BookingUtil;
import com.calnolio.summa.parser.externalbooking.AbstractExternalBookingDriller;
import com.calnolio.summa.parser.externalbooking.AbstractMasterRowLoader;
import com.calnolio.summa.parser.externalbooking.ExternalBookingDrillerResultSimpleTableReportBuilder;
import com.calnolio.summa.parser.externalbooking.LNFWHExternalBookingDrillerResultSimpleTableReportBuilder;
import com.calnolio.summa.parser.util.DefaultCombinationAlreadyHandledChecker;
import com.calnolio.summa.parser.util.datasource.BookingPeriod;
import com.calnolio.summa.parser.util.datasource.BookingPeriodRange;
import com.calnolio.summa.parser.util.datasource.Company;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext;
import com.calnolio.summa.shared.etl.fsa.FWHConstants;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.num.Int32;
import ln.base_data.text.Text;
import ln.base_data.text.TextBlock;
import ln.base_data.text.VarChar;
import ln.base_util.MathUtil;

/**
 * Loads the postings of the drilled account from the staging area: for each data source
 * combination the posting lines of the company's bundles of the booked fiscal year and periods
 * whose dimension columns hold the combination's account (and, where the combination has them,
 * cost center, transaction type and partner), restricted to the combination's data and
 * adjustment level. The lines of one posting are summed to one row, keyed "bundle/posting" as
 * the detail loader reads it.
 */
public class LNFWHMasterRowLoader extends AbstractMasterRowLoader {

  /**
   * Shared by all combinations of one load: rows from every combination land here, keyed by bundle
   * and posting code.
   */
  private final LNFWHExternalBookingDrillerResultSimpleTableReportBuilder reportBuilder;

  /**
   * @param driller the driller the rows are loaded for; its context is the one given here
   */
  public LNFWHMasterRowLoader(ExternalBookingDrillerContext context, UserAbortController controller, StatusListener statusListener,
      LNFWHExternalBookingDriller driller) {
    super(context, controller, statusListener);
    this.reportBuilder = new LNFWHExternalBookingDrillerResultSimpleTableReportBuilder(context);
  }

  @Override
  protected ExternalBookingDrillerResult loadExternalBookingDrillerResult(ProcessLogger logger) throws ImportParseException, UserAbortedException {
    // The config comes from the driller context's parser context. It supplies the database config,
    // the periods per year and the companies by name.
    LNFWHJDBCParserConfig parserConfig = new LNFWHJDBCParserConfig(context.getParserContext());
    JDBCDatabaseConfig databaseConfig = parserConfig.getDatabaseConfig();
    if (databaseConfig == null) {
      throw new ImportParseException(UIText.DE(
          "Für dieses Konto kann kein Drill-down auf Buchungssatzebene angezeigt werden, da keine Verbindungsinformationen vorliegen!"));
    }
    // at least 12 periods, as the detail loader counts them
    int periodsPerYear = Math.max(12, parserConfig.getBookingPeriodsPerYear());
    // Whether the account's view value is inverted decides the sign applied to every row's value
    // and transaction currency value.
    boolean invert = BookingUtil.invertViewValue((AccountTreeDataNode) context.getDimension("account"));

    JDBCConnection connection = null;
    try {
      // The connection is opened once for all combinations and closed in finally, also when a
      // combination fails or the user aborts.
      connection = JDBCConnectionFactory.createConnection(JDBCConnectionNodeServletAccessUtil
          .checkAndReadConnectionNodeJDBCDatabaseConfig(databaseConfig));
      connection.open();
      for (ExternalBookingDrillerContext.DataSourceCombination combination : context
          .getAllDataSourceDimensions(new DefaultCombinationAlreadyHandledChecker())) {
        loadCombination(connection, parserConfig, periodsPerYear, invert, combination, logger);
      }
    } catch (SQLException | ServerAccessException e) {
      // An SQL or server access failure ends the whole load, and rows already added for earlier
      // combinations are not returned.
      throw new ImportParseException(e);
    } finally {
      if (connection != null) {
        connection.close();
      }
    }
    return reportBuilder.createExternalBookingDrillerResult();
  }

  private void loadCombination(JDBCConnection connection, LNFWHJDBCParserConfig parserConfig, int periodsPerYear, boolean invert,
      ExternalBookingDrillerContext.DataSourceCombination combination, ProcessLogger logger)
      throws ImportParseException, SQLException, UserAbortedException {
    ExternalBookingDrillerContext.DataSource profitCenter = combination.getProfitCenterDataSource();
    // The company is found through the name stored in the technical config of the combination's
    // profit center data source.
    String companyName = profitCenter.getAttributeValue(AbstractExternalBookingDriller.TECHNICAL_CONFIG_PROFITCENTER_COMPANY_NAME);
    Company company = parserConfig.getCompanyConfigByName(companyName);
    // An unconfigured company stops the load with an error that names it.
    if (company == null) {
      throw new ImportParseException(UIText.textDE("Der Buchungskreis '%1' ist nicht konfiguriert!")
          .param("%1", Text.safeValueOf(companyName)).build());
    }
    // Turns the drilled booking month into a period range of the company's fiscal year.
    // periodsPerYear is at least 12 here: a configured 4 or 0 becomes 12, while a configured 13
    // stays 13.
    BookingPeriodRange range = BookingPeriod.toBookingPeriodRange(context.getBookingMonth(), company.getFirstMonthOfFinancialYear(),
        periodsPerYear);
    // The connection's operator for string equality is used for every string column below; the
    // numeric fiscal year and period comparisons use plain operators.
    String eq = connection.getStringEqualityOperator();
    List<Data> parameters = new ArrayList<>();

    // Lines are summed per bundle and posting. The MIN of Description gives one text per posting,
    // and the MIN and MAX of the transaction currency let addRow tell whether all lines share one
    // currency.
    StringBuilder sql = new StringBuilder("SELECT b.").append(q("BundleCode")).append(" AS ").append(q(AbstractExternalBookingDriller.RESULT_SET_BUNDLE_CODE))
        .append(",\n fp.").append(q("FinancialPostingCode")).append(" AS ").append(q(AbstractExternalBookingDriller.RESULT_SET_FINANCIAL_POSTING_CODE))
        .append(",\n MIN(fpl.").append(q("Description")).append(") AS ").append(q(AbstractExternalBookingDriller.RESULT_SET_BUCHUNGSTEXT))
        .append(",\n SUM(fpl.").append(q("Debit")).append(") AS ").append(q(AbstractExternalBookingDriller.RESULT_SET_SOLL))
        .append(",\n SUM(fpl.").append(q("Credit")).append(") AS ").append(q(AbstractExternalBookingDriller.RESULT_SET_HABEN))
        .append(",\n MIN(fpl.").append(q("TransactionCurrencyCode")).append(") AS ").append(q("LN_TC_MIN"))
        .append(",\n MAX(fpl.").append(q("TransactionCurrencyCode")).append(") AS ").append(q("LN_TC_MAX"))
        .append(",\n SUM(fpl.").append(q("DebitTC")).append(") AS ").append(q(AbstractExternalBookingDriller.RESULT_SET_SOLL_TC))
        .append(",\n SUM(fpl.").append(q("CreditTC")).append(") AS ").append(q(AbstractExternalBookingDriller.RESULT_SET_HABEN_TC))
        .append("\nFROM ").append(connection.enhanceTableName(q("Bundle"))).append(" b, ")
        .append(connection.enhanceTableName(q("FinancialPosting"))).append(" fp, ")
        .append(connection.enhanceTableName(q("FinancialPostingLine"))).append(" fpl")
        .append("\nWHERE fp.").append(q("BundleCode")).append(" = b.").append(q("BundleCode"))
        .append("\nAND fpl.").append(q("BundleCode")).append(" = fp.").append(q("BundleCode"))
        .append("\nAND fpl.").append(q("FinancialPostingCode")).append(" = fp.").append(q("FinancialPostingCode"))
        .append("\nAND b.").append(q("LegalEntityCode")).append(eq).append("?")
        .append("\nAND b.").append(q("FiscalYear")).append(" = ?")
        .append("\nAND fpl.").append(q("Period")).append(" >= ?")
        .append("\nAND fpl.").append(q("Period")).append(" <= ?");
    // Parameters follow the placeholder order: legal entity, fiscal year, first period, last
    // period. Each later condition appends its parameter right after appending its placeholder.
    parameters.add(VarChar.valueOf(company.getIdInDataSource()));
    // Only the fiscal year of the first booking period is bound, so both period bounds are
    // compared within that one year.
    parameters.add(Int32.valueOf(range.getFirstBookingPeriod().getFiscalYear()));
    parameters.add(Int32.valueOf(range.getFirstBookingPeriod().getPeriod()));
    parameters.add(Int32.valueOf(range.getLastBookingPeriod().getPeriod()));

    // The data and adjustment level filters apply only where the time and valuation level sources
    // carry a technical config; otherwise lines of all levels are summed.
    appendCondition(sql, parameters, "b." + q("DataLevelCode") + eq, combination.getTimeLevelDataSource(),
        AbstractExternalBookingDriller.TECHNICAL_CONFIG_TIME_LEVEL_ID);
    appendCondition(sql, parameters, "b." + q("AdjustmentLevelCode") + eq, combination.getValuationLevelDataSource(),
        AbstractExternalBookingDriller.TECHNICAL_CONFIG_VALUATION_LEVEL_ID);
    // The account filter is always added, using the base account number from the account source's
    // technical config.
    sql.append("\nAND fpl.").append(q(FWHConstants.COL_DIM_GL_ACCOUNT)).append(eq).append("?");
    parameters.add(VarChar.valueOf(combination.getAccountDataSource().getAttributeValue(AbstractExternalBookingDriller.TECHNICAL_CONFIG_BASE_ACCOUNT_NR)));
    String profitCenterNr = profitCenter.getAttributeValue(AbstractExternalBookingDriller.TECHNICAL_CONFIG_PROFITCENTER_NR);
    // the standard profit center stands for all lines of the account
    if (profitCenterNr != null && !AbstractExternalBookingDriller.TECHNICAL_CONFIG_PROFITCENTER_STD.equals(profitCenterNr)) {
      sql.append("\nAND fpl.").append(q(FWHConstants.COL_DIM_COST_CENTER)).append(eq).append("?");
      parameters.add(VarChar.valueOf(profitCenterNr));
    }
    appendCondition(sql, parameters, "fpl." + q(FWHConstants.COL_DIM_TRANSACTION_TYPE) + eq, combination.getTransactionTypeDataSource(),
        AbstractExternalBookingDriller.TECHNICAL_CONFIG_TRANSACTION_TYPE_ID);
    appendCondition(sql, parameters, "fpl." + q(FWHConstants.COL_DIM_LEGAL_ENTITY_PARTNER) + eq, combination.getLegalEntityPartnerDataSource(),
        AbstractExternalBookingDriller.TECHNICAL_CONFIG_LEGAL_ENTITY_PARTNER_NR);
    // The grouping matches the two non-aggregated columns of the select list, which gives one row
    // per posting.
    sql.append("\nGROUP BY b.").append(q("BundleCode")).append(", fp.").append(q("FinancialPostingCode"));
    // The full SQL goes to the logger's debug details before it runs.
    logger.setDebugDetails(TextBlock.safeValueOf(sql.toString()));

    String account = combination.getAccountDataSource().getNameInDataSource();
    JDBCPreparedStatement statement = connection.prepareStatement(logger, sql.toString());
    try {
      // setData takes zero-based indexes, so parameter i fills the (i+1)th placeholder in SQL
      // order.
      for (int i = 0; i < parameters.size(); i++) {
        statement.setData(i, parameters.get(i));
      }
      JDBCResultSet resultSet = statement.executeQuery();
      // The result set and the statement are each closed in their own finally block, the result
      // set first.
      try {
        while (resultSet.next()) {
          addRow(resultSet, account, profitCenterNr, company, invert);
        }
      } finally {
        resultSet.close();
      }
    } finally {
      statement.close();
    }
  }

  /** Adds "AND column ?" for the attribute of the data source, where it has a technical config. */
  private static void appendCondition(StringBuilder sql, List<Data> parameters, String columnAndOperator,
      ExternalBookingDrillerContext.DataSource dataSource, String attribute) throws ImportParseException {
    // Both the data source and its technical config must be present. Otherwise the condition and
    // its parameter are both left out, so placeholders and parameters stay aligned.
    if (dataSource != null && dataSource.getTechnicalConfig() != null) {
      sql.append("\nAND ").append(columnAndOperator).append("?");
      parameters.add(VarChar.valueOf(dataSource.getAttributeValue(attribute)));
    }
  }

  private void addRow(JDBCResultSet resultSet, String account, String profitCenterNr, Company company, boolean invert) throws SQLException {
    // For example, bundle B7 and posting 12 give the key and document number 'B7/12'.
    String key = resultSet.getString(AbstractExternalBookingDriller.RESULT_SET_BUNDLE_CODE) + "/"
        + resultSet.getString(AbstractExternalBookingDriller.RESULT_SET_FINANCIAL_POSTING_CODE);
    // The builder returns the row for the key, which is cast to the simple table row to reach its
    // setters.
    ExternalBookingDrillerResultSimpleTableReportBuilder.Row row = (ExternalBookingDrillerResultSimpleTableReportBuilder.Row) reportBuilder.addRow(key);
    row.setBeleg(key);
    row.setFibuAccountName(account);
    // The profit center name is set under the same rule as the SQL filter: not null and not the
    // standard profit center.
    if (profitCenterNr != null && !AbstractExternalBookingDriller.TECHNICAL_CONFIG_PROFITCENTER_STD.equals(profitCenterNr)) {
      row.setProfitCenterName(profitCenterNr);
    }
    row.setBookingText(resultSet.getString(AbstractExternalBookingDriller.RESULT_SET_BUCHUNGSTEXT));
    // The value is debit minus credit, negated for inverted accounts. Debit 100 and credit 30 give
    // 70, or -70 when the account is inverted.
    double sign = invert ? -1 : 1;
    row.setValue(sign * (resultSet.getDouble(AbstractExternalBookingDriller.RESULT_SET_SOLL)
        - resultSet.getDouble(AbstractExternalBookingDriller.RESULT_SET_HABEN)));
    double valueTC = resultSet.getDouble(AbstractExternalBookingDriller.RESULT_SET_SOLL_TC)
        - resultSet.getDouble(AbstractExternalBookingDriller.RESULT_SET_HABEN_TC);
    // Equal LN_TC_MIN and LN_TC_MAX mean a single currency. Lines in two different currencies give
    // a MIN and a MAX that differ, so no transaction currency value is set; a zero transaction
    // currency sum leaves it unset as well.
    String currency = resultSet.getString("LN_TC_MIN");
    // a transaction currency value is shown only where all lines of the posting share one currency
    if (currency != null && currency.equals(resultSet.getString("LN_TC_MAX")) && !MathUtil.isZero(valueTC)) {
      row.setTransactionCurrency(currency);
      row.setValueTC(sign * valueTC);
    }
    // Every row carries the company's id in Summa as a non-view property.
    row.addNonViewProperty(AbstractExternalBookingDriller.NON_VIEW_PROPERTY_COMPANY_NAME, company.getIdInSumma(), 0);
  }

  /**
   * Short form used for every identifier while the query is built.
   */
  private static String q(String identifier) {
    return JDBCConstants.quoteIdentifier(identifier);
  }
}
