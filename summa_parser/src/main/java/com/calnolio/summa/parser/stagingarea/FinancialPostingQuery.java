/*
 * Staging query over FinancialPostingLine, aliased fpl. It sums debit and credit per dimension
 * set, fiscal year and period for one legal entity, adjustment level, data level and year. It adds
 * Period and Year to both the select list and the group-by, and limits periods to a range taken
 * from the import context. Function area follows the config's account-name setting. The sub-ledger
 * column is read only for opening balance import types when tranformDebKredValues is set.
 */
package com.calnolio.summa.parser.stagingarea;

import com.calnolio.lisa.connections.jdbc.JDBCConnection;
import com.calnolio.lisa.connections.jdbc.JDBCConstants;
import com.calnolio.lisa.datawrapper.data.MutableInputDataRow;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.summa.parser.lnscript.ScriptParserHandler;
import com.calnolio.summa.parser.lnscript.ScriptParserHandler.SuSaImportCombination;
import com.calnolio.summa.shared.etl.fsa.DimensionContainer;

import java.util.List;

import org.jetbrains.annotations.NotNull;

class FinancialPostingQuery extends AbstractStagingQuery
{

  FinancialPostingQuery( @NotNull ProcessLogger logger, @NotNull ScriptParserHandler parserHandler,
                          @NotNull SuSaImportCombination combination, @NotNull LNFWHJDBCParserImportContext importContext,
                          @NotNull List<DimensionContainer> dimensions )
  {
    super( logger, parserHandler, combination, importContext, dimensions );
  }

  @NotNull
  @Override
  protected String tableName()
  {
    return "FinancialPostingLine";
  }

  @NotNull
  @Override
  protected String tableAlias()
  {
    return "fpl";
  }

  @Override
  protected boolean handleFunctionArea()
  {
    return dimensionConfig().isAddFunctionAreaToAccountName();
  }

  @Override
  protected boolean handleSubLedgerAccount()
  {
    return parserHandler.getParserDimensionConfig().tranformDebKredValues() &&
           LNFWHJDBCParser.isOpeningBalanceImportType( importType() );
  }

  @NotNull
  @Override
  protected String selectPart()
  {
    // Ends with a comma so the Debit sum can follow. The Year and Period aliases are the names
    // that year(row) and period(row) read.
    return "\nfpl." + JDBCConstants.quoteIdentifier( "Period" ) + " AS " + JDBCConstants.quoteIdentifier( "Period" ) + "," +
            "\nb." + JDBCConstants.quoteIdentifier( "FiscalYear" ) + " AS " + JDBCConstants.quoteIdentifier( "Year" ) + "," ;
  }

  @NotNull
  @Override
  protected String wherePart( @NotNull JDBCConnection conn, @NotNull String adjustmentLevelCode, @NotNull String dataLevelCode )
  {
    int year = importContext.getYear();
    // Actual imports read firstPeriod to lastPeriod; other imports start at period 1. With
    // lastPeriod 5, an actual import with first period 3 reads periods 3 to 5, while any other
    // import reads 1 to 5.
    int firstPeriod = importContext.isActualImport() ? importContext.getFirstPeriod() : 1;
    int lastPeriod = importContext.getLastPeriod();

    // Year and period bounds go in as plain integers and the codes as quoted literals. The legal
    // entity comparison uses the connection's string equality operator, and the BundleCode
    // condition joins fpl to b.
    return "\nb." + JDBCConstants.quoteIdentifier( "LegalEntityCode" ) + conn.getStringEqualityOperator() + JDBCConstants.quoteLiteral( combination.getCompanyIDInDataSource() ) +
            "\nAND b." + JDBCConstants.quoteIdentifier( "AdjustmentLevelCode" ) + " = " + JDBCConstants.quoteLiteral( adjustmentLevelCode ) +
            "\nAND b." + JDBCConstants.quoteIdentifier( "DataLevelCode" ) + " = " + JDBCConstants.quoteLiteral( dataLevelCode ) +
            "\nAND b." + JDBCConstants.quoteIdentifier( "FiscalYear" ) + " = " + year +
            "\nAND fpl." + JDBCConstants.quoteIdentifier( "BundleCode" ) + " = b." + JDBCConstants.quoteIdentifier( "BundleCode" ) +
            "\nAND fpl." + JDBCConstants.quoteIdentifier( "Period" ) + " >= " + firstPeriod +
            "\nAND fpl." + JDBCConstants.quoteIdentifier( "Period" ) + " <= " + lastPeriod;
  }

  @NotNull
  @Override
  protected String groupByPart()
  {
    // The leading comma attaches these terms to the dimension GROUP BY list, whose trailing comma
    // buildSql already removed.
    return ",\nb." + JDBCConstants.quoteIdentifier( "FiscalYear" ) + ",\nfpl." + JDBCConstants.quoteIdentifier( "Period" );
  }

  @Override
  protected int year( @NotNull MutableInputDataRow row )
  {
    return row.getInt( "Year" );
  }

  @Override
  protected int period( @NotNull MutableInputDataRow row )
  {
    // Non-actual imports still return one row per period, but each row is reported under
    // lastPeriod.
    return importContext.isActualImport() ? row.getInt( "Period" ) : importContext.getLastPeriod();
  }

}
