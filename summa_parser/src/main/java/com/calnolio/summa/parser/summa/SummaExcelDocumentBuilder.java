/*
 * Turns rows of one worksheet into a SuSaDocument. run first opens the sheet chosen by the
 * SEPContext. It then reads the company id, the posting date and, when the currency comes from a
 * single cell, the transaction currency, because the row loop needs all of them. readValues walks
 * the configured row range, normalizes account and profit center keys, reads the amounts and
 * builds one entry per accepted row. Entries are grouped into one BusinessEvent per transaction
 * currency parameter; each event is created on first use and added to the document in that order.
 */
package com.calnolio.summa.parser.summa;

import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.summa.parser.util.DefaultImportContext;
import com.calnolio.summa.shared.container.SuSaDocument;
import com.calnolio.summa.shared.container.SuSaDocument.BusinessEvent;
import com.calnolio.summa.shared.container.SuSaDocument.NameParameter;
import com.calnolio.summa.shared.container.SuSaDocument.ObjectIDParameter;
import com.calnolio.summa.shared.container.SuSaDocument.Parameter;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_data.time.point.Date;
import ln.base_util.FormatUtil;
import ln.base_util.MathUtil;
import ln.base_util.StringUtil;

import calnolio.service.excel.ExcelException;
import calnolio.service.excel.ExcelRow;
import calnolio.service.excel.ExcelSheet;

class SummaExcelDocumentBuilder
{
  /**
   * Result returned by run; business events are appended to it as readValues creates them.
   */
  private SuSaDocument document = new SuSaDocument();
  private SummaExcelParser excelParser;
  private SEPContext context;
  private ExcelSheet sheet;
  private String companyId;
  /**
   * Stays Date.NIL until readPostingDate runs; every BusinessEvent takes this date, so it must be
   * set before readValues.
   */
  private Date postingDate = Date.NIL;
  /**
   * Counts only rows that produced an entry and is reported to the logger after each one.
   */
  private int rowCount = 0;
  /**
   * Set only when the currency source is CELL; readCurrencyParameter then uses it for every row.
   */
  private String transactionCurrency;
  
  SummaExcelDocumentBuilder(SummaExcelParser excelParser, SEPContext context)
  {
    this.excelParser = excelParser;
    this.context = context;
  }

  /**
   * The call order matters: the sheet must be open before any cell is read, and companyId,
   * postingDate and transactionCurrency must be set before readValues, which uses them in profit
   * center names, new business events and currency parameters.
   */
  SuSaDocument run(ProcessLogger pl)
    throws ImportParseException, UserAbortedException
  {
    openSheet(pl);
    byte importType = context.getImportType();
    this.document.setImportType(importType);
    this.document.setUseDefaultProfitCenterForBalanceAccounts(context.isUseDefaultProfitCenterForBalanceAccounts());

    pl.logInfo(UIText.textDE("%1: %2").param("%1", UIText.DE("Importtyp")).param("%2", SuSaDocument.createImportTypeDescription(importType)).build());

    readCompanyId(pl);

    readPostingDate(pl);

    if( context.getTransactionCurrencySource() == SEPContext.TransactionCurrencySource.CELL ){
      readTransactionCurrency(pl);
    }
    
    ProcessLogger pl2 = pl.logProcess(UIText.DE("Werte einlesen"));
    readValues(pl2);
    return this.document;
  }

  private void openSheet(ProcessLogger pl)
    throws ImportParseException, UserAbortedException
  {
    File inputFile = ((DefaultImportContext)this.excelParser.getImportController().getSuSaParserImportContext()).getSingleSourceFile();
    // Source 2 takes the first sheet by index, source 1 the sheet named in the context, and any
    // other value is rejected.
    switch (this.context.getSheetSource())
    {
    case 2:
      this.sheet = this.excelParser.openWorkbook(inputFile, pl).getSheet(0);
      break;
    case 1:
      String sheetName = this.context.getSheetName();
      try {
        this.sheet = this.excelParser.openWorkbook(inputFile, pl).getSheet(sheetName);
      } catch (ExcelException e1) {
        // Only the lookup by name is wrapped here, turning an ExcelException into an
        // ImportParseException.
        throw new ImportParseException(e1); }
      break;
    default:
      throw new IllegalArgumentException("snh: " + this.context.getSheetSource());
    }

    pl.logInfo(UIText.textDE("%1: %2").param("%1", UIText.DE("Arbeitsblatt")).param("%2", Text.safeValueOf(this.sheet.getName())).build());
  }

  private void readCompanyId(ProcessLogger pl)
    throws ImportParseException, UserAbortedException
  {
    // Source 1 reads the id from the configured cell of the sheet, and source 2 takes the id of
    // the company chosen for the import.
    switch (this.context.getCompanySource()) {
    case 1:
      this.companyId = SummaExcelParser.readBookingCompany(this.sheet, this.context.getCompanyCell());
      break;
    case 2:
      // This local shadows the SEPContext field for the rest of this case.
      DefaultImportContext context = (DefaultImportContext)this.excelParser.getImportController().getSuSaParserImportContext();
      this.companyId = context.getCompany().getIdInSumma();
      break;
    default:
      throw new IllegalArgumentException("snh: " + this.context.getCompanySource());
    }

    pl.logInfo(UIText.textDE("%1: %2").param("%1", UIText.DE("Buchungskreis")).param("%2", Text.safeValueOf(this.companyId)).build());
  }

  private void readPostingDate(ProcessLogger pl)
    throws ImportParseException, UserAbortedException
  {
    // Source 2 uses the first day of the month chosen for the import, while sources 1 and 3 both
    // read the date from the configured cell.
    switch (this.context.getPostingDateSource())
    {
    case 2:
      DefaultImportContext context = (DefaultImportContext)this.excelParser.getImportController().getSuSaParserImportContext();
      this.postingDate = LisaTimeUtil.toDate(context.getMonth().getFirstDay());
      break;
    case 1:
    case 3:
      this.postingDate = SummaExcelParser.readBookingPeriod(this.sheet, this.context.getPostingDateCell());
      break;
    default:
      throw new IllegalArgumentException("snh: " + this.context.getPostingDateSource());
    }

    // Only the year and month of the date are logged.
    pl.logInfo(UIText.textDE("%1: %2").param("%1", UIText.DE("Buchungsmonat")).param("%2", Month.create(this.postingDate.getYear(), this.postingDate.getMonth()).toData()).build());
  }

  private void readTransactionCurrency(ProcessLogger pl) throws ImportParseException, UserAbortedException
  {
    transactionCurrency = SummaExcelParser.readTransactionCurrency(sheet, context.getTransactionCurrencyCell());
    pl.logInfo(UIText.textDE("%1: %2").param("%1", UIText.DE("Transaktionswährung")).param("%2", Text.safeValueOf(transactionCurrency)).build());

  }

  private void readValues(ProcessLogger pl)
    throws ImportParseException, UserAbortedException
  {
    // singleAmount comes from the account-key-as-name setting and only decides whether the name
    // column is appended; onlyDebit comes from the single-value setting and decides whether a
    // credit column is read.
    boolean singleAmount = this.context.isAccountKeyAsName();
    boolean profitCenters = this.context.isProfitCentersEnabled();
    boolean pcFromName = this.context.isProfitCenterKeyAsName();
    boolean onlyDebit = this.context.isSingleValue();
    boolean legalEntityPartnerEnabled = this.context.isLegalEntityPartnerEnabled();
    boolean transactionTypeEnabled = this.context.isTransactionTypeEnabled();
    boolean accountTypeEnabled = this.context.isAccountTypeEnabled();
    int firstRow = this.context.getFirstRow();
    // lastRow is capped at the sheet's last row index, so 50 rows and a configured last row of 999
    // give 49; if firstRow lies beyond it, the loop does not run.
    int lastRow = Math.min(this.sheet.getRowCount() - 1, this.context.getLastRow());
    // Keyed by currency parameter, so all rows with an equal parameter, including null, share one
    // BusinessEvent.
    Map<Parameter,BusinessEvent> businessEvents = new HashMap<>();
    for (int rowNumber = firstRow; rowNumber <= lastRow; ++rowNumber) {
      // Checked once per row, so a long sheet can be aborted between rows.
      pl.checkUserAborted();

      ExcelRow row = this.sheet.getOrCreateRow(rowNumber);
      String accountName = readAccountKey(row);
      // Rows whose account key normalizes to null are skipped before anything else is read: blank
      // keys, all-zero keys, and non-digit keys in numeric mode.
      if (accountName == null)
        continue;
      String accountNameStringBuilder = appendDescription(singleAmount, row, accountName);

      String profitCenterName = readProfitCenter(profitCenters, pcFromName, row);

      String legalEntityPartner = readLegalEntityPartner(legalEntityPartnerEnabled, row);

      String transactionType = readTransactionType(transactionTypeEnabled, row);

      String accountType = readAccountType(accountTypeEnabled, row);

      double debit = readAmount(row);

      double credit = readOptionalAmount(onlyDebit, row);
      // With onlyDebit the credit is always 0, so only a zero debit decides the skip.
      if ((MathUtil.isZero(debit)) && (MathUtil.isZero(credit)) && 
        (this.context.isSkipZeroRows()))
        continue;
      BusinessEvent.Entry entry = createEntry(onlyDebit, accountNameStringBuilder, profitCenterName, legalEntityPartner, transactionType, accountType, debit, credit);

      Parameter currencyParameter = readCurrencyParameter(row);

      addEntry(businessEvents, entry, currencyParameter);

      // Reached only by rows that were passed to addEntry.
      pl.updateDataRowCount(++this.rowCount);
    }
  }

  /**
   * Normalized with the account settings; a null result tells readValues to skip the row.
   */
  private String readAccountKey(ExcelRow row) {
    String accountValue = row.getOrCreateCell(this.context.getAccountColumn().getIndex()).getStringValue();
    boolean stripLetters = this.context.isAccountKeyAsName();
    boolean stripSpaces = this.context.isAccountKeyNumeric();
    boolean pad = this.context.isAccountKeyPadded();
    int padToLen = this.context.getAccountKeyLength();
    return normalizeCode(accountValue, stripLetters, stripSpaces, pad, padToLen);
  }

  private Parameter readCurrencyParameter(ExcelRow row) {
    Parameter currencyParameter = null;
    // COLUMN reads the currency name per row and yields null for an empty cell. CELL reuses the
    // value read once in run, ACCOUNTING_AREA yields null, and IMPORT uses the object id of the
    // import's currency. A null parameter puts the row under an event whose transaction currency
    // is null.
    switch ( context.getTransactionCurrencySource() ) {
      case COLUMN:
        String currencyName = row.getOrCreateCell(context.getTransactionCurrencyColumn().getIndex()).getStringValue();
        if (!StringUtil.isEmpty(currencyName) ) {
          currencyParameter = new NameParameter(currencyName);
        }
        break;
      case CELL:
        // The assert is checked only when assertions are enabled at run time.
        assert (transactionCurrency != null && !transactionCurrency.isEmpty());
        currencyParameter = new NameParameter(transactionCurrency);
        break;
      default:
        throw new IllegalStateException("snh: unknown transaction currency source!");
      case ACCOUNTING_AREA:
        break;
      case IMPORT:
        DefaultImportContext context = (DefaultImportContext) this.excelParser.getImportController().getSuSaParserImportContext();
        currencyParameter = new ObjectIDParameter(context.getTransactionCurrency().getObjectID());
    }
    return currencyParameter;
  }

  /**
   * The singleAmount parameter receives onlyDebit from readValues: when it is set, only the debit
   * is stored as the entry's value; otherwise debit and credit are stored separately.
   */
  private BusinessEvent.Entry createEntry(boolean singleAmount, String accountName, String profitCenterFromRow, String legalEntityPartnerName, String transactionTypeName, String accountTypeName, double debit, double credit) {
    BusinessEvent.Entry entry = new BusinessEvent.Entry();

    entry.setAccountName(accountName);
    // The company id is the default profit center and is replaced below when the row supplied one;
    // readProfitCenter returns null only when profit centers are disabled.
    entry.setProfitCenterName(this.companyId);
    if (singleAmount) {
      entry.setDoubleValue(debit);
    } else {
      entry.setDebit(debit);
      entry.setCredit(credit);
    }

    if (profitCenterFromRow != null) {
      entry.setProfitCenterName(profitCenterFromRow);
    }
    if (legalEntityPartnerName != null) {
      entry.setLegalEntityPartner(legalEntityPartnerName);
    }
    if (transactionTypeName != null) {
      entry.setTransactionType(transactionTypeName);
    }
    if (accountTypeName != null) {
      entry.setAccountType(accountTypeName);
    }
    return entry;
  }

  private double readAmount(ExcelRow row) throws ImportParseException {
    double debit = SummaExcelParser.readNumber(row.getOrCreateCell(this.context.getDebitColumn().getIndex()));
    if (this.context.isNegateDebit()) {
      // With negation set, 120.5 in the cell becomes -120.5.
      debit *= -1.0D;
    }
    return debit;
  }

  private double readOptionalAmount(boolean onlyDebit, ExcelRow row) throws ImportParseException {
    // Stays 0 when only the debit column is used, so the credit column is never read.
    double credit = 0.0D;
    if (!onlyDebit) {
      credit = SummaExcelParser.readNumber(row.getOrCreateCell(this.context.getCreditColumn().getIndex()));
      if (this.context.isNegateCredit()) {
        credit *= -1.0D;
      }
    }
    return credit;
  }

  private String readAccountType(boolean accountTypeEnabled, ExcelRow row) {
    String accountTypeName = null;
 	if (accountTypeEnabled) {
      accountTypeName = row.getOrCreateCell(this.context.getAccountTypeColumn().getIndex()).getStringValue();
    }
    return accountTypeName;
  }

  private String readTransactionType(boolean transactionTypeEnabled, ExcelRow row) {
    String transactionTypeName = null;
    if (transactionTypeEnabled) {
      transactionTypeName = row.getOrCreateCell(this.context.getTransactionTypeColumn().getIndex()).getStringValue();
    }
    return transactionTypeName;
  }

  private String readLegalEntityPartner(boolean legalEntityPartnerEnabled, ExcelRow row) {
    String legalEntityPartnerName = null;
 	if (legalEntityPartnerEnabled) {
	  legalEntityPartnerName = row.getOrCreateCell(this.context.getLegalEntityPartnerColumn().getIndex()).getStringValue();
	}
	return legalEntityPartnerName;
  }

  /**
   * Returns null when profit centers are disabled; otherwise it returns a name prefixed by the
   * company id and a dot.
   */
  private String readProfitCenter(boolean profitCenters, boolean pcFromName, ExcelRow row) {
    String profitCenterName = null;
    if (profitCenters) {
      String pcValue1 = row.getOrCreateCell(this.context.getProfitCenterColumn().getIndex()).getStringValue();
      boolean stripLetters1 = this.context.isProfitCenterKeyAsName();
      boolean stripSpaces1 = this.context.isProfitCenterKeyNumeric();
      boolean pad1 = this.context.isProfitCenterKeyPadded();
      int padToLen1 = this.context.getProfitCenterKeyLength();
      String profitCenterKey = normalizeCode(pcValue1, stripLetters1, stripSpaces1, pad1, padToLen1);

      // A blank or all-zero key falls back to the company's standard profit center, so company
      // 1000 gives "1000.Standard".
      if (profitCenterKey == null) {
        profitCenterName = this.companyId + ".Standard";
      } else {
        String profitCenterDescription;
        // pcFromName is the same setting as stripLetters1, so a key used as a name keeps its
        // letters and stands alone.
        if (pcFromName) {
          profitCenterDescription = profitCenterKey;
        } else {
          String name1 = row.getOrCreateCell(this.context.getProfitCenterNameColumn().getIndex()).getStringValue();
          if (name1 == null) {
            name1 = "";
          }
          if (name1.length() == 0) {
            name1 = "ohne Bezeichnung";
          }

          // Key "42" with an empty name cell gives "42 ohne Bezeichnung", which becomes "1000.42
          // ohne Bezeichnung" below for company 1000.
          profitCenterDescription = (profitCenterKey + " " + name1).trim();
        }

        profitCenterName = this.companyId + "." + profitCenterDescription;
      }
    }
    return profitCenterName;
  }

  /**
   * With singleAmount the key is the whole account name. Otherwise the name column is appended
   * after a space, using "ohne Bezeichnung" when the cell is null or empty, so key "4711" with
   * name "Bank" gives "4711 Bank".
   */
  private String appendDescription(boolean singleAmount, ExcelRow row, String accountKey) {
    String accountName;
    if (singleAmount) {
      accountName = accountKey;
    } else {
      String name = row.getOrCreateCell(this.context.getAccountNameColumn().getIndex()).getStringValue();
      if (name == null) {
        name = "";
      }
      if (name.length() == 0) {
        name = "ohne Bezeichnung";
      }

      accountName = (accountKey + " " + name).trim();
    }
    return accountName;
  }

  private void addEntry(Map<Parameter, BusinessEvent> businessEvents, BusinessEvent.Entry entry, Parameter currencyParameter) {
    BusinessEvent businessEvent = businessEvents.get(currencyParameter);
    // The first entry for a currency creates the event with the parser's time and valuation levels
    // and the posting date, adds it to the document and registers it, so later rows with the same
    // currency join it.
    if (businessEvent == null) {
      businessEvent = new BusinessEvent(this.excelParser.getImportTimeLevel(), this.excelParser.getImportValuationLevel(), this.postingDate);
      businessEvent.setTransactionCurrency(currencyParameter);
      this.document.addBusinessEvent(businessEvent);
      businessEvents.put(currencyParameter, businessEvent);
      businessEvent.addEntry(entry);
    } else {
      businessEvent.addEntry(entry);
    }

  }

  /**
   * Trims the key, optionally removes spaces and left-pads it with zeros.
   * Returns null for keys made only of zeros, and for keys that are not all digits
   * when spaces are to be removed.
   */
  private String normalizeCode(String value, boolean stripLetters, boolean stripSpaces, boolean pad, int padToLen)
  {
    if (value == null) {
      return null;
    }

    value = value.trim();

    // With stripLetters the key is only trimmed; space removal and padding apply only to codes not
    // used as names.
    if (!stripLetters) {
      if (stripSpaces) {
        value = StringUtil.remove(value, " ");
      }

      if (pad) {
        // Padding follows space removal, so removed spaces never take padded positions.
        value = FormatUtil.right("000000000000000000000000000" + value, padToLen);
      }

    }

    // One pass tracks whether every character is '0' and whether every character is a digit;
    // Character.isDigit also accepts non-ASCII digits.
    boolean all0 = true;
    boolean allNum = true;
    for (int i = 0; i < value.length(); ++i) {
      char c = value.charAt(i);
      if ((all0) && (c != '0')) {
        all0 = false;
      }

      if ((!allNum) || (Character.isDigit(c))) continue;
      allNum = false;
    }

    // A string that is empty after trimming counts as all zeros, so a blank cell yields null as
    // well.
    if (all0) {
      return null;
    }
    // The digit check applies only in numeric mode without stripLetters: "12A" then yields null,
    // while with stripLetters it is returned trimmed.
    if ((!stripLetters) && (!allNum) && (stripSpaces)) {
      return null;
    }
    return value;
  }
}
