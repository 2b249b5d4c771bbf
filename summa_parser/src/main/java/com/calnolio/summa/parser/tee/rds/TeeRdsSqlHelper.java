/*
 * Builds SQL query templates for reading account movements from a data source, with placeholders
 * such as %table% and %account% that are registered as tokens through the inherited putToken. init
 * must run first: it stores the driller context and the account and company configs, and it
 * registers the three table-name tokens from parser properties. registerUniqueTokens maps the
 * column placeholders to fixed column names. Each statement getter returns a template that still
 * contains its placeholders and, in the same call, registers the value tokens for that query
 * (invoice number, account, period, site) on this helper.
 */
package com.calnolio.summa.parser.tee.rds;

import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.summa.parser.externalbooking.SQLStatementHelper;
import com.calnolio.summa.parser.util.datasource.BookingPeriod;
import com.calnolio.summa.shared.container.ExternalBookingDrillerContext;
import com.calnolio.summa.shared.container.TechnicalConfig;

import ln.base_data.exception.LNException;
import ln.base_log.Logger;
import ln.base_util.FormatUtil;

final class TeeRdsSqlHelper extends SQLStatementHelper {
  /**
   * Twelve month abbreviations followed by "ADJ" at index 12. periodLabel indexes this array with
   * a 1-based value, so period number 13 selects "ADJ".
   */
  private static final String[] MONTH_NAMES = new String[] { "JAN", "FEB", "MAR", "APR", "MAY", "JUN", "JUL", "AUG", "SEP", "OCT", "NOV", "DEC", "ADJ" };

  /**
   * Parser-context property keys read in init; the account table name also decides how the
   * movements table is written.
   */
  private static final String ACCOUNT_TABLE_PROPERTY = "tableAccountMaster";
  private static final String DEPARTMENT_TABLE_PROPERTY = "tableDepartmentMaster";

  private static final String PERIOD_NAME_COLUMN = "ACM_PeriodName";
  private static final String ACM_SUB_ACCOUNT_COLUMN = "ACM_AffSubAccount";
  private static final String AM_SUB_ACCOUNT_COLUMN = "AM_AffSubAccount";
  private static final String ACM_ACCOUNT_COLUMN = "ACM_AFFAccount";
  private static final String AM_ACCOUNT_COLUMN = "AM_AffAccount";
  private static final String ACM_DEPARTMENT_COLUMN = "ACM_AFFDepartment";
  private static final String DM_DEPARTMENT_COLUMN = "DM_AffDepartment";
  private static final String LOCATION_CITY_COLUMN = "ACM_AffLocationCity";
  private static final String DEBIT_AMOUNT_COLUMN = "ACM_AccAmountDR";
  private static final String CREDIT_AMOUNT_COLUMN = "ACM_AccAmountCR";
  private static final String INVOICE_NUMBER_COLUMN = "ACM_ApInvoiceNumber";
  private static final String SET_OF_BOOKS_COLUMN = "ACM_SetOfBooks";
  private static final String STATUS_COLUMN = "ACM_Status";
  private static final String DEPARTMENT_DESCRIPTION_COLUMN = "DM_Description";
  private static final String TYPE_COLUMN = "ACM_Type";
  private static final String CURRENCY_COLUMN = "ACM_CurrencyCode";
  private static final String COMPANY_COLUMN = "ACM_Company";
  private static final String COMPANY_SITE_COLUMN = "ACM_AffCompanySite";
  private static final String PARTNER_COLUMN = "ACM_AffPartner";

  private static final String POSTED_DATE_COLUMN = "ACM_PostedDate";
  private static final String DESCRIPTION_COLUMN = "ACM_Description";
  private static final String ACCOUNT_DESCRIPTION_COLUMN = "AM_AccountDescription";
  private static final String SUB_ACCOUNT_DESCRIPTION_COLUMN = "AM_SubAccountDescription";

  private static final String BATCH_NAME_COLUMN = "ACM_GlBatchName";
  private static final String CATEGORY_COLUMN = "ACM_Category";
  private static final String SUPPLIER_NUMBER_COLUMN = "ACM_SupplierNumber";
  private static final String SUPPLIER_TABLE = "SMA_SupplierMaster";
  private static final String SUPPLIER_KEY_COLUMN = "SMA_SupplierNumber";
  private static final String SUPPLIER_NAME_COLUMN = "SMA_SupplierName";

  /**
   * Set only by init. getUnprocessedSQLResultStatement dereferences both configs, so it needs the
   * three-argument init; the detail statement reads neither config.
   */
  private ExternalBookingDrillerContext drillerContext;
  private TechnicalConfig accountConfig;
  private TechnicalConfig companyConfig;

  /**
   * Passes null configs, which is enough for getUnprocessedSQLDetailStatement only.
   */
  public void init(ExternalBookingDrillerContext context) {
    init(context, null, null);
  }

  public void init(ExternalBookingDrillerContext context, TechnicalConfig accountConfig, TechnicalConfig companyConfig) {
    this.drillerContext = context;
    this.accountConfig = accountConfig;
    this.companyConfig = companyConfig;

    // The account master table is either named [dbo_AM_AccountMaster$] or without squared brackets.
    String accountMasterTableName = context.getParserContext().getProperty(ACCOUNT_TABLE_PROPERTY);

    // For the [dbo_AM_AccountMaster$] format, the movements table is given in squared brackets as well
    String accountMovementsusTableName = accountMasterTableName.equals("[dbo_AM_AccountMaster$]") ? "[ACM_AccountMovements$]" : "ACM_AccountMovements";

    // The movements table gets brackets only when the master property equals exactly
    // "[dbo_AM_AccountMaster$]"; any other value, including the unbracketed name, gives the plain
    // name. The property must be present, because equals is called on it.
    putToken("%table%", accountMovementsusTableName);
    // The raw property value is used, so a bracketed master name keeps its brackets in the SQL.
    putToken("%accounttable%", context.getParserContext().getProperty(ACCOUNT_TABLE_PROPERTY));
    putToken("%departmenttable%", context.getParserContext().getProperty(DEPARTMENT_TABLE_PROPERTY));
  }

  /**
   * Maps placeholders to column names. Pairs such as %account%/%account2% and
   * %profitcenter%/%profitCenterNr2% name the movements-side and master-side columns that the join
   * conditions compare. %soll% is the debit amount column and %haben% is the credit amount column.
   */
  @Override
  protected void registerUniqueTokens() {
    putToken("%profitcenter%", ACM_DEPARTMENT_COLUMN);
    putToken("%accountDescription%", ACCOUNT_DESCRIPTION_COLUMN);
    putToken("%subAccountDescription%", SUB_ACCOUNT_DESCRIPTION_COLUMN);
    putToken("%location%", LOCATION_CITY_COLUMN);
    putToken("%partnercode%", PARTNER_COLUMN);
    putToken("%account%", ACM_ACCOUNT_COLUMN);
    putToken("%subAccount%", ACM_SUB_ACCOUNT_COLUMN);
    putToken("%account2%", AM_ACCOUNT_COLUMN);
    putToken("%subAccount2%", AM_SUB_ACCOUNT_COLUMN);
    putToken("%soll%", DEBIT_AMOUNT_COLUMN);
    putToken("%haben%", CREDIT_AMOUNT_COLUMN);
    putToken("%belegID%", INVOICE_NUMBER_COLUMN);
    putToken("%profitCenterDescription%", DEPARTMENT_DESCRIPTION_COLUMN);
    putToken("%profitCenterNr2%", DM_DEPARTMENT_COLUMN);
    putToken("%sob%", SET_OF_BOOKS_COLUMN);
    putToken("%status%", STATUS_COLUMN);
    putToken("%actualflag%", TYPE_COLUMN);
    putToken("%currency%", CURRENCY_COLUMN);
    putToken("%company%", COMPANY_COLUMN);
    putToken("%companysite%", COMPANY_SITE_COLUMN);
    putToken("%period%", PERIOD_NAME_COLUMN);
    putToken("%belegDatum%", POSTED_DATE_COLUMN);
    putToken("%buchungsText%", DESCRIPTION_COLUMN);
    putToken("%batchName%", BATCH_NAME_COLUMN);
    putToken("%category%", CATEGORY_COLUMN);
    putToken("%suppliertable%", SUPPLIER_TABLE);
    putToken("%supplierName%", SUPPLIER_NAME_COLUMN);
    putToken("%acmSupplierNr%", SUPPLIER_NUMBER_COLUMN);
    putToken("%smaSupplierNr%", SUPPLIER_KEY_COLUMN);
  }

  /**
   * Lists every movement row of one invoice, joined to the department and account master tables
   * through WHERE conditions instead of JOIN syntax. Rows are ordered by account, sub account and
   * account description.
   */
  @Override
  public String getUnprocessedSQLDetailStatement(String invoiceNumber) throws ImportParseException {
    try {
      // All records of one invoice with account, sub account and profit center
      String query = 
        "SELECT %soll% as soll, %haben% as haben, %table%.%profitcenter% as profitCenterNr, %departmenttable%.%profitCenterDescription% as profitCenterDescription, %account% as accountName, %subAccount% as subAccountName, %accounttable%.%accountDescription% as accountDescription, %accounttable%.%subAccountDescription% as subAccountDescription \n" +
        "FROM %departmenttable%, %table%, %accounttable%\n" +
        "WHERE  %table%.%profitcenter% = %departmenttable%.%profitCenterNr2%  AND %table%.%account% = %accounttable%.%account2%  AND %table%.%subAccount% = %accounttable%.%subAccount2%  AND %belegID% = '%belegIDvalue%'\n" + 
        "ORDER BY %account%, %subAccount%, %accountDescription%";
      
      // The invoice number fills %belegIDvalue%, which the template places between single quotes.
      putToken("%belegIDvalue%", invoiceNumber, false);
      return query;
    } catch (Exception ex) {
      ex.printStackTrace();
      Logger.fatal(LNException.getMessageDataFrom(ex));
      throw new ImportParseException(ex);
    }
  }

  /**
   * Builds the summary query for one account (and one profit center unless it is a balance
   * drill-down) in the single period labelled by periodLabel.
   */
  @Override
  public String getUnprocessedSQLResultStatement() throws ImportParseException {
    try {
      // First booking period of a 12-period range
      int firstMonthOfFinancialYear = Integer.parseInt(companyConfig.getAttribute("companyFirstMonthFinancialYear"));
      // Only the first period of the 12-period range that contains the booking month is used, so
      // the query always targets the start of that range.
      BookingPeriod bookingPeriodStart = BookingPeriod.toBookingPeriodRange(drillerContext.getBookingMonth(), firstMonthOfFinancialYear, 12).getFirstBookingPeriod();

      // A balance drill-down leaves out the profit-center filter, so rows from all profit centers
      // of the account are summed together.
      String profitCenterCondition = drillerContext.isBalanceDrillDown()
          ? ""
          : " AND %profitcenter%     = '%profitcenter_value%'";

      // Sums debit and credit per document, posting date, text, batch, supplier, category, account
      // and profit center. The account master is inner-joined on both account and sub account, so
      // a movement with no matching master row is dropped. The supplier and department tables are
      // left-joined, so missing rows there only produce null columns. Fixed literal filters on
      // status, type, currency and company are always applied, and the result is ordered by posted
      // date.
      String query =
        "SELECT sum(%soll%)  as soll, sum(%haben%) as haben, %belegID% as belegID, %belegDatum% as belegDatum, %buchungsText% as buchungsText, %batchName% as batchName, %supplierName% as supplierName, %category% as category, %account% as accountNr, %accounttable%.%accountDescription% as accountDescription, %table%.%profitcenter% as profitCenterNr, %departmenttable%.%profitCenterDescription% as profitCenterDescription, %subAccount% as subAccountNr, %accounttable%.%subAccountDescription% as subAccountDescription\n" +
        "FROM ((%table% INNER JOIN %accounttable% ON (%table%.%subAccount% = %accounttable%.%subAccount2%) AND (%table%.%account% = %accounttable%.%account2%))" +
             "               LEFT JOIN %suppliertable% ON %table%.%acmSupplierNr% = %suppliertable%.%smaSupplierNr%)" +
             "   LEFT JOIN %departmenttable% ON %table%.%profitcenter% = %departmenttable%.%profitCenterNr2%" +
             "     \n" +
        "WHERE %account%     = '%account_value%'" +
                profitCenterCondition +
        " AND %subAccount%  = '%subaccount_value%'" +
              partnerCodeClause(accountConfig) +
        " AND %sob%         = '%sob_value%'  AND %status%      = 'P'  AND %actualflag%  <> 'H'  AND %currency%    <> 'STAT'  AND %company%     = '3110'  AND %period%      = '%periodvalue%'  AND %companysite% = '%sitevalue%' \n" +
        "GROUP BY %belegID%, %belegDatum%, %buchungsText%, %batchName%, %supplierName%, %category%, %account%, %subAccount%, %accounttable%.%accountDescription%, %accounttable%.%subAccountDescription%, %table%.%profitcenter%, %departmenttable%.%profitCenterDescription%\n" +
        "ORDER BY %belegDatum%";

      // Profit center
      putToken("%profitcenter_value%", companyConfig.getAttribute("profitCenterNr"), false);
      // Location city
      putToken("%location_value%", companyConfig.getAttribute("location"), false);
      // Account and sub account
      putToken("%account_value%", accountConfig.getAttribute("baseAccountNr"), false);
      // Every value token is registered on each call whether or not its placeholder appears. For
      // example, %partnercode_value% is set even when partnerCodeClause returned an empty string,
      // and %profitcenter_value% is set during a balance drill-down.
      putToken("%subaccount_value%", accountConfig.getAttribute("subAccountNr"), false);
      // Set of books from the company config
      putToken("%sob_value%", companyConfig.getAttribute("setOfBooks"), false);
      // Partner
      putToken("%partnercode_value%", accountConfig.getAttribute("partnerCode"), true);
      // Period
      putToken("%periodvalue%", periodLabel(bookingPeriodStart, firstMonthOfFinancialYear), false);
      // Site / Company ID in data source
      putToken("%sitevalue%", companyConfig.getAttribute("companyIDInDataSource"), false);

      // The returned string still holds its %...% placeholders; their values are held as tokens on
      // this helper.
      return query;
    } catch (Exception ex) {
      ex.printStackTrace();
      Logger.fatal(LNException.getMessageDataFrom(ex));
      throw new ImportParseException(ex);
    }
  }

  /**
   * Boolean.valueOf is true only for "true" in any letter case, so a missing or different
   * attribute leaves the partner filter off.
   */
  private String partnerCodeClause(TechnicalConfig tc) {
    boolean appendPartnerCode = Boolean.valueOf(tc.getAttribute("appendPartnerCode")).booleanValue();
    return appendPartnerCode ? " AND %partnercode% = '%partnercode_value%'" : "";
  }

  /**
   * For periods 1-12 the label uses the calendar month that toMonth maps the period to; for
   * example, month of year 3 gives "MAR". A period number above 12 indexes the names directly, so
   * period 13 gives "ADJ" whatever its month. The year part is FormatUtil.right of the year text
   * with width 2.
   */
  private static String periodLabel(BookingPeriod period, int firstMonthOfFinancialYear) {
    Month startMonth = period.toMonth(firstMonthOfFinancialYear);
    int startMonthOfYear = period.getPeriod() > 12 ? period.getPeriod() : startMonth.getMonthOfYear();
    return MONTH_NAMES[startMonthOfYear - 1] + "-" + FormatUtil.right("" + startMonth.getYear(), 2);
  }
}
