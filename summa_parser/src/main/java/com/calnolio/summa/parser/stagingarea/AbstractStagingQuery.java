/*
 * Turns one import combination into one aggregated SQL query over a staging table joined to the
 * Bundle table, runs it, and passes every row with a non-zero balance to the parser handler. run
 * calls buildSql, then runQuery, then processResultSet. buildSql assembles the statement from the
 * dimension list and the subclass hooks tableName, tableAlias, selectPart, wherePart and
 * groupByPart. The inner row handler reads the rows back by the column aliases that buildSql
 * assigned. Subclasses decide which optional columns appear and how year and period are taken for
 * each row.
 */
package com.calnolio.summa.parser.stagingarea;

import com.calnolio.base.sugar.ShouldNeverHappenException;
import com.calnolio.lisa.connections.jdbc.JDBCConnection;
import com.calnolio.lisa.connections.jdbc.JDBCConstants;
import com.calnolio.lisa.connections.jdbc.JDBCResultSet;
import com.calnolio.lisa.connections.jdbc.QueryContext;
import com.calnolio.lisa.datawrapper.data.MutableInputDataRow;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.summa.parser.lnscript.ScriptParserHandler;
import com.calnolio.summa.parser.lnscript.ScriptParserHandler.SuSaImportCombination;
import com.calnolio.summa.parser.util.parserconfig.LNFWHParserDimensionConfig;
import com.calnolio.summa.shared.etl.fsa.DimensionContainer;
import com.calnolio.summa.shared.etl.fsa.FWHConstants;

import java.sql.SQLException;
import java.util.List;

import ln.base_data.exception.LNSQLException;
import ln.base_data.i18n.UIText;
import ln.base_util.MathUtil;
import ln.base_util.StringUtil;

import org.jetbrains.annotations.NotNull;

/**
 * Builds and executes a staging area query; generates parser input rows from the query's result set.
 *
 */
abstract class AbstractStagingQuery
{

  protected final ProcessLogger logger;
  protected final ScriptParserHandler parserHandler;
  protected final SuSaImportCombination combination;
  protected final LNFWHJDBCParserImportContext importContext;
  protected final List<DimensionContainer> dimensions;

  /**
   * buildSql appends the per-dimension SELECT and GROUP BY fragments to these builders and never
   * resets them. Call run only once per instance, or the columns are appended again.
   */
  protected final StringBuilder dimensionSelectPart;
  protected final StringBuilder dimensionGroupByPart;

  AbstractStagingQuery( @NotNull ProcessLogger logger, @NotNull ScriptParserHandler parserHandler,
                       @NotNull SuSaImportCombination combination, @NotNull LNFWHJDBCParserImportContext importContext,
                       @NotNull List<DimensionContainer> dimensions )
  {
    this.logger = logger;
    this.parserHandler = parserHandler;
    this.combination = combination;
    this.importContext = importContext;
    this.dimensions = dimensions;

    dimensionSelectPart = new StringBuilder();
    dimensionGroupByPart = new StringBuilder();
  }

  /**
   * Unquoted name of the staging table joined to Bundle b. buildSql quotes it and passes it
   * through enhanceTableName.
   */
  @NotNull
  protected abstract String tableName();

  /**
   * Prefix for every staging column in the generated SQL. It must match the alias that subclass
   * select, where and group-by fragments write out literally.
   */
  @NotNull
  protected abstract String tableAlias();

  /**
   * When true, buildSql selects and groups by the function-area column under the alias
   * FunctionArea, and handleRow reads that value.
   */
  protected abstract boolean handleFunctionArea();

  /**
   * When true, buildSql selects and groups by the sub-ledger column under the alias
   * SubLedgerAccount, and handleRow passes that value as processCode.
   */
  protected abstract boolean handleSubLedgerAccount();

  /**
   * Extra SELECT columns, placed after the dimension columns and before the SUM columns. A
   * non-empty value must end with a comma because the Debit sum follows directly.
   */
  @NotNull
  protected String selectPart()
  {
    return "";
  }

  /**
   * Conditions placed right after WHERE. The result is the first condition and gets no leading
   * AND, while currencyCondition may append an AND clause after it.
   */
  @NotNull
  protected String wherePart( @NotNull JDBCConnection conn, @NotNull String adjustmentLevelCode, @NotNull String dataLevelCode )
  {
    return "";
  }

  /**
   * Extra GROUP BY terms, appended after the dimension terms once their trailing comma is removed.
   * A non-empty value must therefore start with a comma.
   */
  @NotNull
  protected String groupByPart()
  {
    return "";
  }

  /**
   * Year passed to addValue for one result row.
   */
  protected abstract int year( @NotNull MutableInputDataRow row );

  /**
   * Period passed to addValue for one result row.
   */
  protected abstract int period( @NotNull MutableInputDataRow row );

  protected final LNFWHParserDimensionConfig dimensionConfig()
  {
    return parserHandler.getParserDimensionConfig();
  }

  protected final byte importType()
  {
    return importContext.getImportType();
  }

  /**
   * SQL errors during execution surface as ImportParseException, and user aborts propagate
   * unchanged.
   */
  final void run( @NotNull JDBCConnection conn ) throws ImportParseException, UserAbortedException
  {
    JDBCResultSet resultSet = runQuery( conn, buildSql( conn ));

    processResultSet( resultSet );
  }

  @NotNull
  private String buildSql( @NotNull JDBCConnection conn )
  {
    // Each dimension adds its staging column, named by FWHConstants from the dimension code, under
    // the fixed alias that handleRow reads. It also adds the same column to GROUP BY.
    for( DimensionContainer dim : dimensions )
    {
      String dimCode = FWHConstants.createDimensionColumnName( dim.getCode() );

      String columnName = dimensionColumnName( dim.getDimension() );

      dimensionSelectPart.append( "\n" ).
              append( tableAlias() ).
              append( "." ).
              append( JDBCConstants.quoteIdentifier( dimCode )).
              append( " AS " ).
              append( JDBCConstants.quoteIdentifier( columnName )).
              append( "," );

      dimensionGroupByPart.append( "\n" ).
              append( tableAlias() ).
              append( "." ).
              append( JDBCConstants.quoteIdentifier( dimCode )).
              append( "," );
    }

    // The function-area and sub-ledger columns take their dimension codes from the parser
    // dimension config, not from the dimensions list.
    if( handleFunctionArea() )
    {
      String fieldName = FWHConstants.createDimensionColumnName( dimensionConfig().getDimCodeFunctionArea() );

      dimensionSelectPart.append( "\n" ).
              append( tableAlias() ).
              append( "." ).
              append( JDBCConstants.quoteIdentifier( fieldName )).
              append( " AS " ).
              append( JDBCConstants.quoteIdentifier( "FunctionArea" )).
              append( "," );
      dimensionGroupByPart.append( "\n" ).
              append( tableAlias() ).
              append( "." ).
              append( JDBCConstants.quoteIdentifier( fieldName )).
              append( "," );
    }

    if( handleSubLedgerAccount() )
    {
      String fieldName = FWHConstants.createDimensionColumnName( dimensionConfig().getDimCodeSubLedgerAccount() );

      dimensionSelectPart.append( "\n" ).
              append( tableAlias() ).
              append( "." ).
              append( JDBCConstants.quoteIdentifier( fieldName )).
              append( " AS " ).
              append( JDBCConstants.quoteIdentifier( "SubLedgerAccount" )).
              append( "," );
      dimensionGroupByPart.append( "\n" ).
              append( tableAlias() ).
              append( "." ).
              append( JDBCConstants.quoteIdentifier( fieldName )).
              append( "," );

    }

    // Drops the last comma of the GROUP BY list. At least one grouped column is required: with an
    // empty builder the length would be -1 and setLength would throw.
    dimensionGroupByPart.setLength( dimensionGroupByPart.length() - 1 );

    // Sums the local-currency Debit/Credit columns or the DebitTC/CreditTC columns, depending on
    // the combination.
    String debitField = localOrTransaction( tableAlias() + "." + JDBCConstants.quoteIdentifier( "Debit" ), tableAlias() + "." + JDBCConstants.quoteIdentifier( "DebitTC" ) );
    String creditField = localOrTransaction( tableAlias() + "." + JDBCConstants.quoteIdentifier( "Credit" ), tableAlias() + "." + JDBCConstants.quoteIdentifier( "CreditTC" ) );

    String adjustmentLevelCode = combination.getAdjustmentLevelCode();
    String dataLevelCode = combination.getTimeLevelCode();

    // With only GL_ACCOUNT, local currency and alias fpl, the statement reads SELECT fpl.<account
    // column> AS Account, <selectPart> SUM(fpl.Debit) AS Debit, SUM(fpl.Credit) AS Credit FROM
    // Bundle b, <table> fpl WHERE <wherePart><currency filter> GROUP BY fpl.<account
    // column><groupByPart>. Identifiers are quoted by JDBCConstants.
    return "SELECT" + dimensionSelectPart + selectPart() +
            "\nSUM(" + debitField + ") AS " + JDBCConstants.quoteIdentifier( "Debit" ) + "," +
            "\nSUM(" + creditField + ") AS " + JDBCConstants.quoteIdentifier( "Credit" ) +
            "\nFROM\n" + conn.enhanceTableName( JDBCConstants.quoteIdentifier( "Bundle" )) + " b," +
            "\n" + conn.enhanceTableName( JDBCConstants.quoteIdentifier( tableName() )) + " " + tableAlias() +
            "\nWHERE" + wherePart( conn, adjustmentLevelCode, dataLevelCode ) +
            currencyCondition() +
            "\nGROUP BY" + dimensionGroupByPart + groupByPart();
  }

  /**
   * Local-currency imports add no filter. Otherwise only staging rows in the combination's
   * transaction currency are summed, and that currency code is quoted as a literal.
   */
  @NotNull
  private String currencyCondition()
  {
    try
    {
      if( combination.isLocalCurrency() )
      {
        return "";
      }
    }
    catch( ShouldNeverHappenException ex )
    {
      throw wrapException( ex );
    }

    return "\nAND " + tableAlias() + "." + JDBCConstants.quoteIdentifier( "TransactionCurrencyCode" ) + " = " +
            JDBCConstants.quoteLiteral( combination.getTransactionCurrency() );
  }

  /**
   * Maps a dimension to the SELECT alias of its column. handleRow reads the same four names, so
   * the two must change together. Any other enum constant reaches the final throw.
   */
  @NotNull
  private String dimensionColumnName( @NotNull DimensionContainer.Dimension dimension )
  {
    try
    {
      switch( dimension )
      {
        case GL_ACCOUNT:
          return "Account";
        case COST_CENTER:
          return "ProfitCenter";
        case TRANSACTION_TYPE:
          return "TransactionType";
        case LEGAL_ENTITY_PARTNER:
          return "PartnerCode";
      }
    }
    catch( ShouldNeverHappenException ex )
    {
      throw wrapException( ex );
    }

    throw new ShouldNeverHappenException( "unexpected dimension: " + dimension );
  }

  /**
   * Picks one of the two column expressions according to combination.isLocalCurrency().
   */
  @NotNull
  private String localOrTransaction( @NotNull String localValue, @NotNull String transactionValue )
  {
    try
    {
      return combination.isLocalCurrency() ? localValue : transactionValue;
    }
    catch( ShouldNeverHappenException ex )
    {
      throw wrapException( ex );
    }
  }

  /**
   * Runs the SQL through a QueryContext with this query's logger and wraps any SQLException in
   * ImportParseException.
   */
  @NotNull
  private JDBCResultSet runQuery( @NotNull JDBCConnection conn, @NotNull String sql )
          throws UserAbortedException, ImportParseException
  {
    try
    {
      return conn.executeQuery( logger, QueryContext.create( sql ));
    }
    catch( SQLException ex )
    {
      throw new ImportParseException( ex );
    }
  }

  /**
   * One mutable row is built over the result set's metadata and handed to ResultRowHandler, which
   * fills it for each result row.
   */
  private void processResultSet( @NotNull JDBCResultSet resultSet ) throws ImportParseException, UserAbortedException
  {
    MutableInputDataRow row = new MutableInputDataRow( resultSet.getDataRowMetaData() );

    new ResultRowHandler().handleResultSet( resultSet, row );
  }

  /**
   * Returns the exception unchanged, so every catch block rethrows the original
   * ShouldNeverHappenException.
   */
  private static ShouldNeverHappenException wrapException( ShouldNeverHappenException ex )
  {
    return ex;
  }

  /**
   * Converts each aggregated result row into a single addValue call on the parser handler.
   */
  private final class ResultRowHandler extends AbstractResultHandler
  {
    ResultRowHandler()
    {
      super( logger );
    }

    @Override
    protected void handleRow( @NotNull MutableInputDataRow row ) throws SQLException, UserAbortedException
    {
      // Balance is Debit minus Credit. Debit 150 and Credit 100 give 50; Debit 40 and Credit 90
      // give -50. When MathUtil.isZero reports the balance as zero, the row adds nothing.
      double credit = row.getDouble( "Credit" );
      double balance = row.getDouble( "Debit" ) - credit;
      if( MathUtil.isZero( balance ) )
      {
        return;
      }

      int year = year( row );
      int period = period( row );

      // Dimensions missing from the list, and optional columns that are not handled, stay null in
      // the addValue call.
      String accountCode = null;
      String partnerCode = null;
      String costCenterCode = null;
      String transactionTypeCode = null;
      String functionAreaCode = null;
      String processCode = null;

      // Reads each listed dimension through getTrimmedValue, under the alias that
      // dimensionColumnName gave it in buildSql.
      for( DimensionContainer dim : dimensions )
      {
        switch( dim.getDimension() )
        {
           case GL_ACCOUNT:
            accountCode = getTrimmedValue( row, "Account" );
            break;
           case COST_CENTER:
            costCenterCode = getTrimmedValue( row, "ProfitCenter" );
            break;
           case LEGAL_ENTITY_PARTNER:
            partnerCode = getTrimmedValue( row, "PartnerCode" );
            break;
           case TRANSACTION_TYPE:
            transactionTypeCode = getTrimmedValue( row, "TransactionType" );
            break;
        }
      }

      if( handleFunctionArea() )
      {
        functionAreaCode = getTrimmedValue( row, "FunctionArea" );
      }

      if( handleSubLedgerAccount() )
      {
        processCode = getTrimmedValue( row, "SubLedgerAccount" );
      }

      // An account code is required. If GL_ACCOUNT is not among the dimensions, or its value is
      // empty, the first non-zero row aborts the import with LNSQLException.
      if( StringUtil.isEmpty( accountCode ) )
      {
        throw new LNSQLException( UIText.DE( "Keine Kontonummer gesetzt!" ) );
      }

      parserHandler.addValue( combination, accountCode, partnerCode, costCenterCode,
              transactionTypeCode, functionAreaCode, processCode, year, period, balance, null );
    }
  }

}
