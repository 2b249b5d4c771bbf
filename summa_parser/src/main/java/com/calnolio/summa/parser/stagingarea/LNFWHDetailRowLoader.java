/*
 * Loads the posting-line drill-down for one external booking from a financial warehouse database
 * over JDBC and fills the inherited report builder with one row per line. The outer loader reads
 * the company, connection settings, periods per year and cost center dimension code from the
 * parser configuration, opens a connection and passes it to a handler built for this request. The
 * handler registers a code and a name column for each warehouse dimension and builds a SELECT over
 * the bundle, posting and posting line tables, with one attribute join per dimension. It then
 * turns each result row into a builder row, and the report is created only after the connection
 * has been closed.
 */
package com.calnolio.summa.parser.stagingarea;

import com.calnolio.lisa.connections.jdbc.JDBCConnection;
import com.calnolio.lisa.connections.jdbc.JDBCConnectionFactory;
import com.calnolio.lisa.connections.jdbc.JDBCConstants;
import com.calnolio.lisa.connections.jdbc.JDBCResultSet;
import com.calnolio.lisa.connections.jdbc.QueryContext;
import com.calnolio.lisa.datawrapper.data.MutableInputDataRow;
import com.calnolio.lisa.jdbc.JDBCDatabaseConfig;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.sarah.shared.communication.framework.ServerAccessException;
import com.calnolio.summa.client.JDBCConnectionNodeServletAccessUtil;
import com.calnolio.summa.parser.externalbooking.AbstractDetailRowLoader;
import com.calnolio.summa.parser.externalbooking.ExternalBookingDetailSimpleTableReportBuilder;
import com.calnolio.summa.parser.externalbooking.ExternalBookingNotPermittedDimensionContainer;
import com.calnolio.summa.parser.util.datasource.BookingPeriod;
import com.calnolio.summa.parser.util.datasource.BookingPeriodRange;
import com.calnolio.summa.parser.util.datasource.Company;
import com.calnolio.summa.shared.SuSaParserAssignmentTableContext;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext;
import com.calnolio.summa.shared.etl.fsa.DimensionContainer;
import com.calnolio.summa.shared.etl.fsa.FWHConstants;
import com.calnolio.summa.shared.etl.fsa.FinancialWarehouseDatabaseBridge;
import com.calnolio.summa.shared.parsers.externalbooking.ExternalBooking;

import java.sql.SQLException;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_util.LNStringTokenizer;
import ln.base_util.MathUtil;
import ln.xml.XMLUtil;

import calnolio.api.dashboard.fidataaccess.engines.externalbooking.BookingBuilderColumnUtil;
import calnolio.api.dashboard.fidataaccess.engines.externalbooking.BookingBuilderColumnUtil.StringColumn;

public class LNFWHDetailRowLoader extends AbstractDetailRowLoader {

  private Company company;
  private JDBCDatabaseConfig databaseConfig;
  private String costCenterCode;
  /**
   * Holds a default only until init runs, which replaces it with the configured value raised to at
   * least 12.
   */
  private int bookingPeriodsPerYear = 16;

  protected LNFWHDetailRowLoader(ExternalBookingDrillerContext context, UserAbortController abortController) {
    super(context, abortController, null);

  }

  /**
   * Must run before a handler is created, because the handler takes the company, period count and
   * cost center code set here; init also sets the builder's company name.
   */
  protected void init(SuSaParserAssignmentTableContext tableContext, String companyCode) throws ImportParseException {
    LNFWHJDBCParserConfig parserConfig = new LNFWHJDBCParserConfig(tableContext);
    this.company = parserConfig.getCompanyConfigByName(companyCode);
    builder.setCompanyName(company.getIdInSumma());
    this.databaseConfig = parserConfig.getDatabaseConfig();
    // Any configured value below 12 is raised to 12, so 0 gives 12 while 13 stays 13.
    bookingPeriodsPerYear = Math.max(12, parserConfig.getBookingPeriodsPerYear());
    // remember the code of the cost center dimension
    for (final DimensionContainer container : parserConfig.getDimensionConfig().getSelectedDimensionList()) {
      // If several selected dimensions are cost centers, the last one in the list wins; if none
      // is, the code stays null and no profit center index is set later.
      if (container.getDimension().equals(DimensionContainer.Dimension.COST_CENTER)) {
        this.costCenterCode = container.getCode();
      }
    }
  }
  
  /**
   * The id must be a String of the form bundle/posting, which the handler splits apart.
   */
  protected DetailCombinationHandler createDetailCombinationHandler(Object id, JDBCConnection connection) throws ImportParseException {
    return new DetailCombinationHandler(builder, context, company, (String) id,
        connection, costCenterCode, bookingPeriodsPerYear);
    
  }

  protected ExternalBookingNotPermittedDimensionContainer createResult() {
    return this.builder.createDetailSimpleTableReportAndCheckProfitCenterPermission();
  }
  

  /**
   * Runs init, connects, streams every result row into the handler and closes the connection in
   * all cases; an exception skips createResult entirely.
   */
  @SuppressWarnings("resource")
  @Override
  protected ExternalBookingNotPermittedDimensionContainer loadExternalBookingDetails(ProcessLogger processLogger,
      UIContext uiContext, ExternalBooking externalBooking, String companyCode) throws ImportParseException,
      UserAbortedException {
    JDBCConnection connection = null;
    try {
      init(context.getParserContext(), companyCode);
      // Without connection settings no drill-down is possible, so the user gets a readable error
      // instead of a failing connection attempt.
      if (databaseConfig == null) {
        throw new ImportParseException(UIText
            .DE(
                "Für dieses Konto kann kein Drill-down auf Buchungssatzebene angezeigt werden, da keine Verbindungsinformationen vorliegen!"));
      }
      // The stored config is passed through the servlet access check before a connection is
      // created from it, and the connection must be opened before the handler reads dimensions
      // through it.
      connection = JDBCConnectionFactory.createConnection(JDBCConnectionNodeServletAccessUtil
          .checkAndReadConnectionNodeJDBCDatabaseConfig(this.databaseConfig));
      connection.open();
      DetailCombinationHandler handler = createDetailCombinationHandler(externalBooking.getID(), connection);

      final JDBCResultSet resultSet = connection.executeQuery(processLogger,
          QueryContext.create(handler.createStatement(connection)));
      // One mutable row is reused for every result row, so the handler must copy values out and
      // must not keep the row.
      MutableInputDataRow dataRow = new MutableInputDataRow(resultSet.getDataRowMetaData());

      while (resultSet.next()) {
        resultSet.fillDataRow(dataRow);
        handler.handleRow(dataRow);
      }

    } catch (SQLException | ServerAccessException e) {
      // Database and server access failures are wrapped so callers only have to deal with
      // ImportParseException.
      throw new ImportParseException(e);

    } finally {
      // Stays null when init, the config check or connection creation fails, so the close is
      // guarded.
      if (connection != null) {
        connection.close();
      }
    }

    return createResult();
  }

  /**
   * Holds one request's state: the dimension list read from the warehouse, the registered columns
   * and the bundle and posting codes parsed from the booking id.
   */
  private static class DetailCombinationHandler {
    private ExternalBookingDetailSimpleTableReportBuilder builder;
    private ExternalBookingDrillerContext context;
    private String bundleCode;
    private String postingCode;

    private final Company company;
    private final int bookingPeriodsPerYear;

    List<DimensionContainer> dimensions;
    /**
     * Replaced in the constructor by the instance the builder registers, which is the one rows
     * must write to.
     */
    private StringColumn idColumn = new StringColumn("LN.FWH-ID", UIText.DE("LN.FWH-ID"),
        (byte) 3);

    /**
     * Keys are a dimension code for its code column and the name column header for its name
     * column, so each dimension adds two entries.
     */
    private Map<String, StringColumn> columnsByKey = new HashMap<String, BookingBuilderColumnUtil.StringColumn>();

    public DetailCombinationHandler(ExternalBookingDetailSimpleTableReportBuilder builder,
        ExternalBookingDrillerContext context, Company company, String referenceObject, JDBCConnection connection,
        String costCenterCode, int bookingPeriodsPerYear) throws ImportParseException {
      this.builder = builder;
      this.context = context;
      this.company = company;
      this.bookingPeriodsPerYear = bookingPeriodsPerYear;

      try {
        // Reads the dimensions from the warehouse itself rather than from the parser config, so
        // every dimension found there gets columns.
        dimensions = FinancialWarehouseDatabaseBridge.getSortedDimensions(ProcessLogger.EMPTY, connection);
      } catch (SQLException | UserAbortedException exception) {
        throw new ImportParseException(LNException.getMessageDataFrom(exception));
      }
      idColumn = builder.registerColumn(idColumn);
      // Dimension i takes builder positions 2i (code) and 2i+1 (name); for example the third
      // dimension, i = 2, fills positions 4 and 5.
      for (int i = 0; i < dimensions.size(); i++) {
        DimensionContainer dimension = dimensions.get(i);
        StringColumn codeColumn = new StringColumn(dimension.getCode(), Text.safeValueOf(dimension.getName()),
            (byte) 3);
        StringColumn nameColumn = new StringColumn(ScriptBasedParserUtil.getNameColumnHeader(dimension.getCode()),
            UIText.DE("Bezeichnung"), (byte) 3);
        codeColumn = builder.registerColumnAtIndex(codeColumn, i * 2);
        // The profit center index points at the cost center's code column, not its name column.
        if (dimension.getCode().equals(costCenterCode)) {
          builder.setProfitCenterIDIndex(i * 2);
        }
        nameColumn = builder.registerColumnAtIndex(nameColumn, i * 2 + 1);
        columnsByKey.put(dimension.getCode(), codeColumn);
        columnsByKey.put(ScriptBasedParserUtil.getNameColumnHeader(dimension.getCode()), nameColumn);
      }
      // The reference needs at least two slash-separated tokens; with "B1/P7", bundleCode is B1
      // and postingCode is P7, and any further tokens are ignored.
      String[] split = new LNStringTokenizer(referenceObject, "/").getTokens();
      bundleCode = split[0];
      postingCode = split[1];
    }

    /**
     * Builds the query for one posting: the fixed posting line fields, two columns per dimension,
     * the table joins, the dimension attribute joins and the filters on bundle and posting code.
     */
    public String createStatement(JDBCConnection connection) throws ImportParseException {
      // Turns the context's booking month into a period range using the company's first financial
      // month and the periods per year.
      BookingPeriodRange bookingPeriodRange = BookingPeriod.toBookingPeriodRange(context.getBookingMonth(),
          company.getFirstMonthOfFinancialYear(), bookingPeriodsPerYear);
      BookingPeriod first = bookingPeriodRange.getFirstBookingPeriod();
      BookingPeriod last = bookingPeriodRange.getLastBookingPeriod();
      int periodFrom = first.getPeriod();
      int periodTo = last.getPeriod();
      // The fiscal year is taken from the first period only, so the attribute joins assume the
      // range lies within one fiscal year.
      int fiscalYear = first.getFiscalYear();
      StringBuilder builder = new StringBuilder();
      builder.append("SELECT");
      builder.append(" fpl.").append(JDBCConstants.quoteIdentifier("Description"))
          .append(" AS ").append(JDBCConstants.quoteIdentifier("LN_BUCHUNGSTEXT")).append(", \n");
      builder.append(" fpl.").append(JDBCConstants.quoteIdentifier("Debit")).append(" AS ")
          .append(JDBCConstants.quoteIdentifier("LN_SOLL")).append(", \n");
      builder.append(" fpl.").append(JDBCConstants.quoteIdentifier("Credit")).append(" AS ")
          .append(JDBCConstants.quoteIdentifier("LN_HABEN")).append(", \n");
      builder.append(" fpl.").append(JDBCConstants.quoteIdentifier("TransactionCurrencyCode")).append(" AS ")
      .append(JDBCConstants.quoteIdentifier("LN_TRANSACTION_CURRENCY_CODE")).append(", \n");
      builder.append(" fpl.").append(JDBCConstants.quoteIdentifier("DebitTC")).append(" AS ")
      .append(JDBCConstants.quoteIdentifier("LN_SOLL_TC")).append(", \n");
      builder.append(" fpl.").append(JDBCConstants.quoteIdentifier("CreditTC")).append(" AS ")
      .append(JDBCConstants.quoteIdentifier("LN_HABEN_TC")).append(", \n");
      builder.append(" b.").append(JDBCConstants.quoteIdentifier("BundleCode")).append(", \n");
      builder.append(" fp.").append(JDBCConstants.quoteIdentifier("FinancialPostingCode")).append(", \n");
      // This column has no trailing comma because each dimension column added next starts with its
      // own comma.
      builder.append(" fpl.").append(JDBCConstants.quoteIdentifier("LineNumber")).append(" AS ")
          .append(JDBCConstants.quoteIdentifier("LN_LINENUMBER")).append(" \n");
      builder.append(buildSelectColumns()).append(" \n");
      builder.append("\nFROM\n");
      // With inner join support the join conditions sit in ON clauses; otherwise the tables are
      // listed with commas and the WHERE clause links them.
      if (connection.supportsInnerJoin()) {
        builder.append(
            connection.enhanceTableName(JDBCConstants.quoteIdentifier("Bundle"))).append(
            " b\n");
        builder.append("  INNER JOIN ").append(connection.enhanceTableName(JDBCConstants.quoteIdentifier("FinancialPosting")))
            .append(" fp\n");
        builder.append("  ON fp.").append(JDBCConstants.quoteIdentifier("BundleCode"))
            .append(" = b.")
            .append(JDBCConstants.quoteIdentifier("BundleCode")).append("\n\n");

        builder.append("  INNER JOIN ")
            .append(connection.enhanceTableName(JDBCConstants.quoteIdentifier("FinancialPostingLine")))
            .append(" fpl\n");
        builder.append("  ON fpl.").append(JDBCConstants.quoteIdentifier("BundleCode"))
            .append(" = fp.")
            .append(JDBCConstants.quoteIdentifier("BundleCode"))
            .append("\n");
        builder.append("  AND fpl.").append(JDBCConstants.quoteIdentifier("FinancialPostingCode"))
            .append(" = fp.")
            .append(JDBCConstants.quoteIdentifier("FinancialPostingCode"))
            .append("\n\n");


      } else {
        builder.append(
            connection.enhanceTableName(JDBCConstants.quoteIdentifier("Bundle"))).append(
                " b,\n");
        builder.append(
            connection.enhanceTableName(JDBCConstants.quoteIdentifier("FinancialPosting")))
            .append(" fp, \n");
        builder.append(
            connection
                .enhanceTableName(JDBCConstants.quoteIdentifier("FinancialPostingLine")))
            .append(" fpl \n ");
      }
      // The dimension left joins come after the base tables in both variants, so they attach to
      // the posting line alias.
      builder.append(buildDimensionJoins(fiscalYear, periodFrom, periodTo, connection)).append(" \n");
      builder.append("\nWHERE\n");
      builder.append("b.").append(JDBCConstants.quoteIdentifier("BundleCode")).append(" = ")
          .append(toStringLiteral(bundleCode)).append("\n");
      // These conditions repeat the ON clauses so the comma variant, which has no ON clauses,
      // still links the three tables.
      builder.append("AND fp.").append(JDBCConstants.quoteIdentifier("BundleCode"))
          .append(" = b.").append(JDBCConstants.quoteIdentifier("BundleCode")).append(" \n");

      builder.append("AND fpl.")
          .append(JDBCConstants.quoteIdentifier("BundleCode")).append(" = b.")
          .append(JDBCConstants.quoteIdentifier("BundleCode")).append(" \n");

      builder.append("AND fp.")
          .append(JDBCConstants.quoteIdentifier("FinancialPostingCode"))
          .append(" = fpl.")
          .append(JDBCConstants.quoteIdentifier("FinancialPostingCode"))
          .append(" \n");

      builder.append("AND fp.")
          .append(JDBCConstants.quoteIdentifier("FinancialPostingCode"))
          .append(" = ").append(toStringLiteral(postingCode)).append("\n");
      return builder.toString();
    }

    /**
     * Single quotes are doubled to build a SQL string literal, so O'Neil becomes 'O''Neil'.
     */
    private static String toStringLiteral(String value) {
      return "'" + String.valueOf(value).replace("'", "''") + "'";
    }

    /**
     * For each dimension, selects the posting line's dimension column and the joined attribute's
     * StringValue, aliased as that column name plus "name".
     */
    private String buildSelectColumns() {
      StringBuilder builder = new StringBuilder(" ");
      for (Iterator<DimensionContainer> iterator = dimensions.iterator(); iterator.hasNext();) {
        DimensionContainer dimension = iterator.next();

        String column = FWHConstants.createDimensionColumnName(dimension.getCode());
        builder.append(",\n fpl.").append(JDBCConstants.quoteIdentifier(column));
        // The alias "ea" plus the dimension code is quoted by hand and must match the alias built
        // in buildDimensionJoins character for character.
        builder.append(",\n ")
        .append("\"ea").append(dimension.getCode()).append("\".").append(JDBCConstants.quoteIdentifier("StringValue"))
            .append(" AS ")
            .append(JDBCConstants.quoteIdentifier(column + "name"));
      }
      return builder.toString();
    }

    /**
     * Adds one ElementAttribute left join per dimension that finds the element's name for the
     * company, dimension and fiscal year; a left join keeps posting lines that have no name.
     */
    private String buildDimensionJoins(int fiscalYear, int periodFrom, int periodTo, JDBCConnection connection) {
      String from = " ";
      for (Iterator<DimensionContainer> iterator = dimensions.iterator(); iterator.hasNext();) {
        DimensionContainer dimension = iterator.next();
        String alias = " \"" + "ea" + dimension.getCode() + "\"";
        String column = FWHConstants.createDimensionColumnName(dimension.getCode());

        // The two period conditions keep attributes whose validity overlaps the requested range:
        // for periods 1 to 5, an attribute valid for 4 to 12 matches, while one valid for 6 to 12
        // does not.
        from += "LEFT JOIN "
            + connection.enhanceTableName(JDBCConstants.quoteIdentifier("ElementAttribute"))
            + alias
            + " ON "
            + "fpl."
            + JDBCConstants.quoteIdentifier(column)
            + connection.getStringEqualityOperator()
            + alias
            + "."
            + JDBCConstants.quoteIdentifier("ElementCode")
            + "\n"
            + " AND "
            + alias
            + "."
            + JDBCConstants.quoteIdentifier("LegalEntityCode")
            + connection.getStringEqualityOperator()
            + toStringLiteral(company.getIdInDataSource()) + " \n" + " AND "
            + alias
            + "."
            + JDBCConstants.quoteIdentifier("DimensionCode")
            + connection.getStringEqualityOperator() + toStringLiteral(dimension.getCode()) + " \n" + " AND "
            + alias
            + "."
            + JDBCConstants.quoteIdentifier("FiscalYear")
            + " = " + fiscalYear + "\n" + " AND "
            + alias
            + "."
            + JDBCConstants.quoteIdentifier("PeriodFrom") + " <= "
            + periodTo
            + "\n"
            + " AND "
            + alias
            + "."
            + JDBCConstants.quoteIdentifier("PeriodTo")
            + " >= "
            + periodFrom
            + "\n"
            + " AND "
            + alias
            + "."
            + JDBCConstants.quoteIdentifier("AttributeCode")
            + connection.getStringEqualityOperator() + "'" + "name"
            + "' \n";
      }
      return from;

    }

    /**
     * Adds one builder row per posting line, keyed by bundle/posting, and fills in amounts,
     * booking text, the line id and each dimension's code and name.
     */
    public boolean handleRow(final MutableInputDataRow row) throws SQLException {
      // Gives the same bundle/posting form that the constructor splits, for example B1/P7.
      String sumString = row.getString("BundleCode") + "/"
          + row.getString("FinancialPostingCode");
      ExternalBookingDetailSimpleTableReportBuilder.Row simpleBuilderRow = (ExternalBookingDetailSimpleTableReportBuilder.Row) builder.addRow(sumString);
      simpleBuilderRow.setSollValue(row.getDouble("LN_SOLL"));
      simpleBuilderRow.setHabenValue(row.getDouble("LN_HABEN"));
      double sollTCValue = row.getDouble("LN_SOLL_TC");
      double habenTCValue = row.getDouble("LN_HABEN_TC");
      // Transaction currency values are set only if at least one of them is non-zero, so lines
      // with both at zero keep these fields unset.
      if(!MathUtil.isZero(sollTCValue) || !MathUtil.isZero(habenTCValue)) {
        simpleBuilderRow.setTransactionCurrency(row.getString("LN_TRANSACTION_CURRENCY_CODE"));
        simpleBuilderRow.setSollTCValue(sollTCValue);
        simpleBuilderRow.setHabenTCValue(habenTCValue);
      }
      simpleBuilderRow.setBookingText(XMLUtil.enhanceName(row
          .getString("LN_BUCHUNGSTEXT")));

      // The id column joins bundle, posting and line number with hyphens, for example B1-P7-3.
      simpleBuilderRow.putStringValue(
          idColumn,
          row.getString("BundleCode") + "-"
              + row.getString("FinancialPostingCode") + "-"
              + row.getString("LN_LINENUMBER"));

      // Uses the column lookup filled in the constructor, so every dimension in the list has both
      // a code column and a name column.
      for (DimensionContainer dimension : dimensions) {
        simpleBuilderRow.putStringValue(columnsByKey.get(dimension.getCode()),
            row.getString("Dim_" + dimension.getCode()));
        simpleBuilderRow.putStringValue(
            columnsByKey.get(ScriptBasedParserUtil.getNameColumnHeader(dimension.getCode())),
            row.getString("Dim_" + dimension.getCode() + "name"));
      }
      // Returns false for every row, and the loader ignores the result.
      return false;
    }

  }
}
