/*
 * Staging query over the OpeningBalance table, aliased ob. It sums debit and credit per dimension
 * set only, for one legal entity, adjustment level, data level and fiscal year. It uses the
 * default empty select and group-by extras and applies no period filter, so year and period come
 * from the import context rather than from the row. Function-area and sub-ledger handling follow
 * the dimension config directly.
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

class OpeningBalanceQuery extends AbstractStagingQuery
{

  OpeningBalanceQuery( @NotNull ProcessLogger logger, @NotNull ScriptParserHandler parserHandler,
                          @NotNull SuSaImportCombination combination, @NotNull LNFWHJDBCParserImportContext importContext,
                          @NotNull List<DimensionContainer> dimensions )
  {
    super( logger, parserHandler, combination, importContext, dimensions );

    // Requires an opening balance import type; this is checked only when assertions are enabled.
    assert LNFWHJDBCParser.isOpeningBalanceImportType( importType() );
  }

  @NotNull
  @Override
  protected String tableName()
  {
    return "OpeningBalance";
  }

  @NotNull
  @Override
  protected String tableAlias()
  {
    return "ob";
  }

  @Override
  protected boolean handleFunctionArea()
  {
    return dimensionConfig().handleFunctionArea();
  }

  @Override
  protected boolean handleSubLedgerAccount()
  {
    return dimensionConfig().tranformDebKredValues();
  }

  @NotNull
  @Override
  protected String wherePart( @NotNull JDBCConnection conn, @NotNull String adjustmentLevelCode, @NotNull String dataLevelCode )
  {
    int year = importContext.getYear();

    // Same Bundle filters and join as the posting query, minus the period range.
    return "\nb." + JDBCConstants.quoteIdentifier( "LegalEntityCode" ) + conn.getStringEqualityOperator() + JDBCConstants.quoteLiteral( combination.getCompanyIDInDataSource() ) +
            "\nAND b." + JDBCConstants.quoteIdentifier( "AdjustmentLevelCode" ) + " = " + JDBCConstants.quoteLiteral( adjustmentLevelCode ) +
            "\nAND b." + JDBCConstants.quoteIdentifier( "DataLevelCode" ) + " = " + JDBCConstants.quoteLiteral( dataLevelCode ) +
            "\nAND b." + JDBCConstants.quoteIdentifier( "FiscalYear" ) + " = " + year +
            "\nAND ob." + JDBCConstants.quoteIdentifier( "BundleCode" ) + " = b." + JDBCConstants.quoteIdentifier( "BundleCode" );
  }

  @Override
  protected int year( @NotNull MutableInputDataRow row )
  {
    // Every row gets the import year, which also filters FiscalYear in wherePart.
    return importContext.getYear();
  }

  @Override
  protected int period( @NotNull MutableInputDataRow row )
  {
    // Every row gets the context's first period; for example, a first period of 1 books all
    // opening balances to period 1.
    return importContext.getFirstPeriod();
  }

}
