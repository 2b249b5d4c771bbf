/*
 * Loads the booking rows behind one account figure from an accounting database and turns them into
 * report rows. After init has read the company configuration, each data source combination gets a
 * StatementRowHandler. The handler first builds a SELECT for one account number, optionally
 * narrowed to a cost center or cost unit, over a range of booking periods. It then maps each
 * result row into the report builder that all handlers share, and createResult turns that builder
 * into the result. AlreadyHandledChecker reports repeat combinations by their raw account and
 * profit center numbers.
 */
package com.calnolio.summa.parser.diamant2;

import com.calnolio.lisa.jdbc.JDBCResultSet;
import com.calnolio.lisa.jdbc.ParserJDBCConnection;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.interrupt.UserAbortController;
import com.calnolio.lisa.util.status.StatusListener;
import com.calnolio.summa.client.misc.externalBooking.ExternalBookingDrillerResult;
import com.calnolio.summa.client.sections.BookingUtil;
import com.calnolio.summa.parser.externalbooking.AbstractExternalBookingDriller;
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

import java.math.BigDecimal;
import java.sql.SQLException;
import java.util.HashMap;
import java.util.Map;

import ln.xml.XMLUtil;

public final class DiamantMasterRowLoader
  extends AbstractJDBCParserCompanyConfigMasterRowLoader
{
  /**
   * Shared by every handler this loader creates, so rows from all combinations collect in one
   * report that createResult later builds.
   */
  private final ExternalBookingDrillerResultSimpleTableReportBuilder reportBuilder;
  /**
   * Stays null until init runs, and createCombinationHandler passes it on unchecked, so init must
   * come first.
   */
  private DiamantJDBCParserCompanyConfig companyConfig;
  /**
   * One checker per loader, so the set of seen combinations lasts as long as the loader does.
   */
  private AlreadyHandledChecker alreadyHandledChecker;
  
  public DiamantMasterRowLoader(UserAbortController userAbortController, StatusListener statusListener, AbstractExternalBookingDriller driller)
  {
    super(driller.getDrillerContext(), userAbortController, statusListener);
    reportBuilder = new ExternalBookingDrillerResultSimpleTableReportBuilder(driller.getDrillerContext());
    alreadyHandledChecker = new AlreadyHandledChecker();
  }
  
  /**
   * Looks up the company configuration named by parserConfigId and casts it to the subtype this
   * loader needs; a configuration of another type fails the cast.
   */
  protected void init(SuSaParserAssignmentTableContext context, String parserConfigId)
    throws ImportParseException
  {
    DiamantJDBCParserConfig parserConfig = new DiamantJDBCParserConfig(context);
    
    DiamantJDBCParserCompanyConfig resultConfig = (DiamantJDBCParserCompanyConfig)parserConfig.getCompanyConfigByName(parserConfigId);
    companyConfig = resultConfig;
  }
  
  /**
   * Returns null while no company configuration is set, before init or if init stored none.
   */
  protected ParserJDBCDatabaseConfig getParserJDBCDatabaseConfig()
  {
    return this.companyConfig != null ? this.companyConfig.getDatabaseConfig() : null;
  }
  
  /**
   * Every combination gets a fresh handler, but all handlers write into the same reportBuilder.
   */
  protected AbstractRowLoader.CombinationHandler createCombinationHandler(ExternalBookingDrillerContext.DataSourceCombination combination, ParserJDBCConnection connection)
    throws ImportParseException
  {
    return new StatementRowHandler(reportBuilder, companyConfig, context, combination);
  }
  
  protected ExternalBookingDrillerResult createResult()
  {
    return reportBuilder.createExternalBookingDrillerResult();
  }
  
  protected CombinationAlreadyHandledChecker getCombinationAlreadyHandledChecker()
  {
    return alreadyHandledChecker;
  }
  
  /**
   * Its flag fields and companyName are set only in createStatement and read in handleRow, so
   * createStatement must run on a handler before any row reaches handleRow.
   */
  private static class StatementRowHandler
    implements AbstractRowLoader.CombinationHandler
  {
    private final ExternalBookingDrillerResultSimpleTableReportBuilder reportBuilder;
    private final ExternalBookingDrillerContext context;
    private final ExternalBookingDrillerContext.DataSourceCombination combination;
    private boolean balanceDrillDown;
    private boolean profitCenterStandard;
    private boolean kostenstelleEnabled;
    private boolean kostentraegerEnabled;
    private boolean isProfitCenter;
    private final DiamantJDBCParserCompanyConfig companyConfig;
    private String companyName;
    
    public StatementRowHandler(ExternalBookingDrillerResultSimpleTableReportBuilder reportBuilder, DiamantJDBCParserCompanyConfig serverConfig, ExternalBookingDrillerContext context, ExternalBookingDrillerContext.DataSourceCombination combination)
    {
      this.reportBuilder = reportBuilder;
      this.context = context;
      this.companyConfig = serverConfig;
      this.combination = combination;
    }
    
    /**
     * Builds one of three statements: the non-detailed form uses ANSI LEFT JOINs, and the detailed
     * form lists tables with commas and marks outer joins with (+). The detailed form has two
     * variants, chosen by whether an AfA type code is configured. All three select the same
     * aliased columns, which handleRow reads by name.
     */
    public String createStatement(boolean detailed)
      throws ImportParseException
    {
      ExternalBookingDrillerContext.DataSource accountDS = combination.getAccountDataSource();
      ExternalBookingDrillerContext.DataSource profitDS = combination.getProfitCenterDataSource();
      
      String profitCenterNr = profitDS.getAttributeValue("profitCenterNr");
      // The marker value and the empty string both mean the standard profit center. Only a value
      // that is neither is turned into a numeric literal.
      if (("profitCenterStandard".equals(profitCenterNr)) || (profitCenterNr.length() == 0)) {
        profitCenterStandard = true;
      }
      if (!profitCenterStandard) {
        // For example, " 0420 " becomes 420 before it is written into the SQL text.
        profitCenterNr = toNumericLiteral(profitCenterNr);
      }
      // Any value other than "profitCenter", including a missing one, makes the handler treat the
      // data source as a cost unit.
      isProfitCenter = "profitCenter".equals(profitDS.getAttributeValue("profitCenterOrCostUnit"));
      
      balanceDrillDown = context.isBalanceDrillDown();
      companyName = companyConfig.getName();
      
      // A missing account number becomes the literal NULL, so the final "ko.kontonummer = NULL"
      // condition compares against NULL.
      String glAccNr = toNumericLiteral(accountDS.getAttributeValue("baseAccountNr"));
      
      // Every table is qualified with the data source id and given a fixed alias (bu, ko, kd, rk,
      // be, kstktr) that all the SQL fragments below rely on.
      String fromTables = companyConfig.getIdInDataSource() + "." + companyConfig.getBookingTable() + " bu";
      String accountTableSQL = companyConfig.getIdInDataSource() + "." + companyConfig.getAccountTable() + " ko";
      String kdTableSQL = companyConfig.getIdInDataSource() + "." + companyConfig.getKoreTable() + " kd";
      String tableRKSQL = companyConfig.getIdInDataSource() + "." + companyConfig.getLegalEntityTable() + " rk";
      String tableSQL = companyConfig.getIdInDataSource() + "." + companyConfig.getDocumentTable() + " be";
      String tableKstKtrSQL = companyConfig.getIdInDataSource() + "." + companyConfig.getCostCenterTable() + " kstktr";
      String afaArtSQL = companyConfig.getHgbIfrsCode();
      if (afaArtSQL != null) {
        // The code is embedded between single quotes, so each quote is doubled: O'X is written as
        // O''X.
        afaArtSQL = afaArtSQL.replace("'", "''");
      }
      
      this.kostenstelleEnabled = companyConfig.isLoadProfitCenters();
      this.kostentraegerEnabled = companyConfig.isLoadCostUnits();
      
      // The first and last periods of this range become the inclusive bounds on bu.buchungsperiode
      // in every form.
      BookingPeriodRange bookingPeriodRange = BookingPeriod.toBookingPeriodRange(context.getBookingMonth(), companyConfig.getFirstMonthOfFinancialYear(), 14);
      
      BookingPeriod fromBookingPeriod = bookingPeriodRange.getFirstBookingPeriod();
      BookingPeriod toBookingPeriod = bookingPeriodRange.getLastBookingPeriod();
      if (!detailed)
      {
        // ANSI join form
        StringBuilder columnsBody = new StringBuilder();
        StringBuilder kdJoin = new StringBuilder();
        StringBuilder kstKtrJoin = new StringBuilder();
        StringBuilder conditionsKSTKtr = new StringBuilder();
        // In a balance drill-down, no cost-object columns, joins or filters are added, and
        // handleRow then uses only soll minus haben.
        if (!balanceDrillDown) {
          if ((kostenstelleEnabled) && (isProfitCenter))
          {
            // Adds the cost center number, its kd amount and its description, which handleRow
            // reads as LN_KOSTENSTELLE, KD_WERT and LN_KST_BEZ.
            columnsBody.append(new StringBuilder().append("kd.kostenstelle AS ").append("LN_KOSTENSTELLE").append(", ").append("kd.betrag").append(" AS ").append("KD_WERT").append(", ").append("kstktr.bezeichnung").append(" AS ").append("LN_KST_BEZ").append(", ").toString());
            
            kdJoin.append(" LEFT JOIN ").append(kdTableSQL).append(" ON bu.dvbuchungsnummer = kd.dvbuchungsnummer \n");
            kstKtrJoin.append(" LEFT JOIN ").append(tableKstKtrSQL).append(" ON kstktr.anwnummer = kd.kostenstelle ");
            if (profitCenterStandard)
            {
              // For the standard profit center, no cost center number is filtered on, only rows
              // whose kstktr type is null are kept.
              conditionsKSTKtr.append(" AND kstktr.art IS NULL ");
            }
            else
            {
              // profitCenterNr is already a plain numeric literal here, so it is appended without
              // quotes.
              conditionsKSTKtr.append(" AND kstktr.art = 'S' AND kd.kostenstelle = ").append(profitCenterNr);
            }
          }
          else if ((kostentraegerEnabled) && (!isProfitCenter))
          {
            // Same as the cost center branch, but with the cost unit column and the aliases
            // LN_KOSTENTRAEGER and LN_KTR_BEZ.
            columnsBody.append(new StringBuilder().append("kd.kostentraeger AS ").append("LN_KOSTENTRAEGER").append(", ").append("kd.betrag").append(" AS ").append("KD_WERT").append(", ").append("kstktr.bezeichnung").append(" AS ").append("LN_KTR_BEZ").append(", ").toString());
            
            kdJoin.append(" LEFT JOIN ").append(kdTableSQL).append(" ON bu.dvbuchungsnummer = kd.dvbuchungsnummer \n");
            kstKtrJoin.append(" LEFT JOIN ").append(tableKstKtrSQL).append(" ON kstktr.anwnummer = kd.kostentraeger ");
            if (profitCenterStandard)
            {
              conditionsKSTKtr.append(" AND kstktr.art IS NULL ");
            }
            else
            {
              conditionsKSTKtr.append(" AND kstktr.art = 'T' AND kd.kostentraeger = ").append(profitCenterNr);
            }
          }
        }
        String deleteMark = "";
        // With reversed signs, documents that have a value in generalumgekehrt are left out.
        if (companyConfig.isReverseSigns()) {
          deleteMark = " AND be.generalumgekehrt IS NULL ";
        }
        String afaArtJoin = "";
        String afaArtCondition = "";
        // As in the detailed form, the legal entity table rk is joined and filters rows by the AfA
        // type only when one is configured.
        if ((afaArtSQL != null) && (!afaArtSQL.trim().equals(""))) {
          afaArtJoin = " LEFT JOIN " + tableRKSQL + " ON ko.dvkontonummer = rk.dvkontonummer \n";
          afaArtCondition = "  AND (rk.AfAArt = '" + afaArtSQL + "' OR bu.sammelkonto is not null) \n";
        }
        // Rows come out ordered by document number. The kd and kstktr joins and their filters are
        // empty strings unless one of the cost-object branches above ran.
        return "SELECT bu.dvbelegnummer AS LN_BELEG, bu.buchungsperiode AS LN_BELEGDATUM, ko.kontonummer AS LN_KONTONR, ko.bezeichnung AS LN_KONTOBEZ, bu.soll AS LN_SOLL, bu.haben AS LN_HABEN, " + columnsBody.toString() + "bu.dvbuchungsnummer, be.erfassungvon AS LN_ERFASSER, be.erfassungam AS LN_ERFASUNGSDATUM, bu.text AS LN_BUCHUNGSTEXT FROM " + fromTables + " LEFT JOIN " + accountTableSQL + " ON bu.dvkontonummer = ko.dvkontonummer \n" + kdJoin.toString() + afaArtJoin + " LEFT JOIN " + tableSQL + " ON be.dvbelegnummer = bu.dvbelegnummer \n" + kstKtrJoin.toString() + "WHERE bu.buchungsperiode >= " + DiamantUtil.formatBookingPeriod(fromBookingPeriod) + " \n   AND bu.buchungsperiode <= " + DiamantUtil.formatBookingPeriod(toBookingPeriod) + " \n  AND (bu.buchungskz = 'B' OR bu.buchungskz = 'V') \n  AND bu.verdichtungsbu is NULL \n" + afaArtCondition + "  AND be.journalnummer is NOT NULL AND be.journalnummer > 0 " + deleteMark + "  AND ko.kontonummer = " + glAccNr + conditionsKSTKtr.toString() + " ORDER BY bu.dvbelegnummer";
      }
      // Comma-separated tables with (+) outer joins
      StringBuilder columnsBody = new StringBuilder();
      StringBuilder tables = new StringBuilder();
      StringBuilder tablesKSTKtr = new StringBuilder();
      StringBuilder conditionsKD = new StringBuilder();
      StringBuilder conditionsKSTKtr = new StringBuilder();
      if (!balanceDrillDown) {
        if ((kostenstelleEnabled) && (isProfitCenter))
        {
          columnsBody.append(new StringBuilder().append("kd.kostenstelle AS ").append("LN_KOSTENSTELLE").append(", ").append("kd.betrag").append(" AS ").append("KD_WERT").append(", ").append("kstktr.bezeichnung").append(" AS ").append("LN_KST_BEZ").append(", ").toString());
          
          // The trailing comma lets the next table in the FROM list follow directly.
          tables.append(new StringBuilder().append(kdTableSQL).append(", ").toString());
          tablesKSTKtr.append(", ").append(tableKstKtrSQL);
          
          // In the comma form, kstktr is linked to kd in the WHERE clause instead of in an ON
          // clause.
          conditionsKD.append(" AND kstktr.anwnummer = kd.kostenstelle ");
          if (profitCenterStandard)
          {
            conditionsKSTKtr.append(" AND kstktr.art IS NULL ");
          }
          else
          {
            conditionsKSTKtr.append(" AND kstktr.art = 'S' AND kd.kostenstelle = ").append(profitCenterNr);
          }
        }
        else if ((kostentraegerEnabled) && (!isProfitCenter))
        {
          columnsBody.append(new StringBuilder().append("kd.kostentraeger AS ").append("LN_KOSTENTRAEGER").append(", ").append("kd.betrag").append(" AS ").append("KD_WERT").append(", ").append("kstktr.bezeichnung").append(" AS ").append("LN_KTR_BEZ").append(", ").toString());
          
          // Same as the cost center branch, with the cost unit number as the kstktr link.
          tables.append(new StringBuilder().append(kdTableSQL).append(", ").toString());
          tablesKSTKtr.append(", ").append(tableKstKtrSQL);
          
          conditionsKD.append(" AND kstktr.anwnummer = kd.kostentraeger ");
          if (profitCenterStandard)
          {
            conditionsKSTKtr.append(" AND kstktr.art IS NULL ");
          }
          else
          {
            conditionsKSTKtr.append(" AND kstktr.art = 'T' AND kd.kostentraeger = ").append(profitCenterNr);
          }
        }
      }
      // This variant also lists rk in FROM and joins it to ko with (+), so it can filter by the
      // AfA type.
      if ((afaArtSQL != null) && (!afaArtSQL.trim().equals("")))
      {
        // Restricted to the configured AfA type via the legal entity table
        String deleteMark = " ";
        if (companyConfig.isReverseSigns()) {
          deleteMark = " AND be.generalumgekehrt IS NULL ";
        }
        // The kd outer-join condition is written only when kd was added to the table list, because
        // otherwise the alias kd would not exist in the query.
        return "SELECT bu.dvbelegnummer AS LN_BELEG, bu.buchungsperiode AS LN_BELEGDATUM, ko.kontonummer AS LN_KONTONR, ko.bezeichnung AS LN_KONTOBEZ, bu.soll AS LN_SOLL, bu.haben AS LN_HABEN, " + columnsBody.toString() + "bu.dvbuchungsnummer, be.erfassungvon AS LN_ERFASSER, be.erfassungam AS LN_ERFASUNGSDATUM, bu.text AS LN_BUCHUNGSTEXT  FROM " + fromTables + ", " + accountTableSQL + ", " + tables.toString() + tableRKSQL + ", " + tableSQL + tablesKSTKtr.toString() + " \n\n WHERE bu.buchungsperiode >= " + DiamantUtil.formatBookingPeriod(fromBookingPeriod) + " \n  AND bu.buchungsperiode <= " + DiamantUtil.formatBookingPeriod(toBookingPeriod) + " \n AND (bu.buchungskz = 'B' OR bu.buchungskz = 'V') \n AND bu.verdichtungsbu is NULL \n AND (rk.AfAArt = '" + afaArtSQL + "' OR bu.sammelkonto is not null) \n AND bu.dvkontonummer = ko.dvkontonummer(+) \n" + (tables.length() == 0 ? "" : " AND bu.dvbuchungsnummer = kd.dvbuchungsnummer(+) \n") + conditionsKD.toString() + conditionsKSTKtr.toString() + " AND ko.dvkontonummer = rk.dvkontonummer(+) \n  AND be.dvbelegnummer = bu.dvbelegnummer(+) \n  AND be.journalnummer is NOT NULL AND be.journalnummer > 0 \n " + deleteMark + "\n AND ko.kontonummer = " + glAccNr + "\nORDER BY bu.dvbelegnummer";
      }
      // Here the kd outer join is written only when kd is in the table list, which is when balance
      // drill-down is off and the data source's kind of cost object is loaded.
      return "SELECT bu.dvbelegnummer AS LN_BELEG, bu.buchungsperiode AS LN_BELEGDATUM, ko.kontonummer AS LN_KONTONR, ko.bezeichnung AS LN_KONTOBEZ, bu.soll AS LN_SOLL, bu.haben AS LN_HABEN, " + columnsBody.toString() + "bu.dvbuchungsnummer, be.erfassungvon AS LN_ERFASSER, be.erfassungam AS LN_ERFASUNGSDATUM, bu.text AS LN_BUCHUNGSTEXT  FROM " + fromTables + ", " + accountTableSQL + ", " + tables.toString() + tableSQL + tablesKSTKtr.toString() + " \n\n WHERE bu.buchungsperiode >= " + DiamantUtil.formatBookingPeriod(fromBookingPeriod) + " \n  AND bu.buchungsperiode <= " + DiamantUtil.formatBookingPeriod(toBookingPeriod) + " \n AND (bu.buchungskz = 'B' OR bu.buchungskz = 'V') \n AND bu.verdichtungsbu is NULL \n AND bu.dvkontonummer = ko.dvkontonummer(+) \n" + (tables.length() == 0 ? "" : " AND bu.dvbuchungsnummer = kd.dvbuchungsnummer(+) \n\n") + " AND be.dvbelegnummer = bu.dvbelegnummer(+) \n  AND be.journalnummer is NOT NULL AND be.journalnummer > 0 \n" + (companyConfig.isReverseSigns() ? " AND be.generalumgekehrt IS NULL \n" : "") + "  AND ko.kontonummer = " + glAccNr + "\n" + conditionsKD.toString() + conditionsKSTKtr.toString() + "ORDER BY bu.dvbelegnummer";
    }
    
    /**
     * Adds one report row per result row, keyed by the document number; names and texts pass
     * through XMLUtil.enhanceName first.
     */
    public boolean handleRow(JDBCResultSet resultSet)
      throws SQLException
    {
      ExternalBookingDrillerResultSimpleTableReportBuilder.Row row = (ExternalBookingDrillerResultSimpleTableReportBuilder.Row)reportBuilder.addRow(resultSet.getString("LN_BELEG"));
      row.setBeleg(XMLUtil.enhanceName(resultSet.getString("LN_BELEG")));
      row.setBelegDatum(resultSet.getDay("LN_BELEGDATUM"));
      
      row.setFibuAccountName(XMLUtil.enhanceName(resultSet.getString("LN_KONTONR")));
      row.setFibuAccountDescription(XMLUtil.enhanceName(resultSet.getString("LN_KONTOBEZ")));
      
      row.setBookingText(XMLUtil.enhanceName(resultSet.getString("LN_BUCHUNGSTEXT")));
      
      row.setEntryCreationDate(resultSet.getDay("LN_ERFASUNGSDATUM"));
      row.setCreator(resultSet.getString("LN_ERFASSER"));
      
      double soll = resultSet.getDouble("LN_SOLL");
      double haben = resultSet.getDouble("LN_HABEN");
      
      // A zero kd amount, or no kd column at all, falls back to soll minus haben. For example,
      // soll 100, haben 30 and KD_WERT 0 give 70, or -70 when the account view is inverted.
      double kdValue = isKdValueUsed() ? resultSet.getDouble("KD_WERT") : 0.0D;
      if (kdValue == 0.0D) {
        kdValue = soll - haben;
      }
      // Whether to flip the sign depends on the account dimension of the driller context, not on
      // the company configuration.
      if (BookingUtil.invertViewValue((AccountTreeDataNode)context.getDimension("account"))) {
        kdValue *= -1.0D;
      }
      row.setValue(kdValue);
      // The cost-object name and description are set only for a specific profit center; the
      // standard one leaves them empty.
      if ((!balanceDrillDown) && 
        (!profitCenterStandard))
      {
        if ((kostenstelleEnabled) && (isProfitCenter))
        {
          row.setProfitCenterName(XMLUtil.enhanceName(resultSet.getString("LN_KOSTENSTELLE")));
          row.setProfitCenterDescription(XMLUtil.enhanceName(resultSet.getString("LN_KST_BEZ")));
        }
        else if ((kostentraegerEnabled) && (!isProfitCenter))
        {
          row.setProfitCenterName(XMLUtil.enhanceName(resultSet.getString("LN_KOSTENTRAEGER")));
          row.setProfitCenterDescription(XMLUtil.enhanceName(resultSet.getString("LN_KTR_BEZ")));
        }
      }
      // Attaches the company name from the configuration to each row as a property that is not
      // shown in the view.
      row.addNonViewProperty("companyName", companyName, 0);
      return false;
    }
    
    /**
     * Mirrors the branch conditions in createStatement, so it is true exactly when KD_WERT was
     * selected; if one changes, the other must change with it.
     */
    private boolean isKdValueUsed()
    {
      return (!balanceDrillDown) && (((kostenstelleEnabled) && (isProfitCenter)) || ((kostentraegerEnabled) && (!isProfitCenter)));
    }
    
    /**
     * Parses the trimmed value as a BigDecimal, so a value that is not numeric throws
     * NumberFormatException. For example, "1.50E+2" becomes "150".
     */
    private static String toNumericLiteral(String value)
    {
      if (value == null) {
        return "NULL";
      }
      return new BigDecimal(value.trim()).toPlainString();
    }
  }
  
  /**
   * Compares the raw attribute strings, unlike createStatement, which normalizes them, so "420"
   * and "0420" count as different combinations.
   */
  private static class AlreadyHandledChecker
    implements CombinationAlreadyHandledChecker
  {
    /**
     * Used as a set: each key maps to itself, and only containsKey is ever asked.
     */
    private Map<CombinationKey, CombinationKey> handledCombinations = new HashMap<>();
    
    /**
     * Equal when both numbers are equal as strings, with two nulls counting as equal.
     */
    private static class CombinationKey
    {
      private String accountNr;
      private String profitCenterNr;
      
      private CombinationKey(String accountNr, String profitCenterNr)
      {
        this.accountNr = accountNr;
        this.profitCenterNr = profitCenterNr;
      }
      
      public boolean equals(Object o)
      {
        if (this == o) {
          return true;
        }
        if ((o == null) || (getClass() != o.getClass())) {
          return false;
        }
        CombinationKey that = (CombinationKey)o;
        if (accountNr != null ? !accountNr.equals(that.accountNr) : that.accountNr != null) {
          return false;
        }
        if (profitCenterNr != null ? !profitCenterNr.equals(that.profitCenterNr) : that.profitCenterNr != null) {
          return false;
        }
        return true;
      }
      
      public int hashCode()
      {
        // Combines the two null-safe hashes the same way equals compares the fields, so equal keys
        // always hash alike.
        int result = accountNr != null ? accountNr.hashCode() : 0;
        result = 31 * result + (profitCenterNr != null ? profitCenterNr.hashCode() : 0);
        return result;
      }
    }
    
    /**
     * The first call for a key records it and returns false; each later call with an equal key
     * returns true.
     */
    public boolean combinationAlreadyHandled(ExternalBookingDrillerContext.DataSourceCombination combination)
      throws ImportParseException
    {
      ExternalBookingDrillerContext.DataSource accDS = combination.getAccountDataSource();
      ExternalBookingDrillerContext.DataSource profCenterDS = combination.getProfitCenterDataSource();
      
      String profitCenterNr = profCenterDS.getAttributeValue("profitCenterNr");
      String accountNr = accDS.getAttributeValue("baseAccountNr");
      
      CombinationKey ck = new CombinationKey(accountNr, profitCenterNr);
      if (handledCombinations.containsKey(ck)) {
        return true;
      }
      handledCombinations.put(ck, ck);
      return false;
    }
  }
}
