package com.calnolio.summa.servlet.communication.imdb.servlet.edgar;

import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.lisa.util.Token;
import com.calnolio.summa.database.model.financial.PositionType;
import com.calnolio.summa.shared.SummaTokens;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_data.time.point.Date;

import calnolio.service.excel.ExcelException;

import org.jetbrains.annotations.NotNull;

/**
 * Parses the requests of the value-like functions. The request token is the function name,
 * optionally followed by keywords after '.' (the no-error keyword, or start, transaction figures or
 * balance for the kind of value) and a scaling after '*' (multiplier) or '/' (divider), e.g.
 * "Wert.Saldo.noerror/1000". The values follow in this order:
 * work area, data level, valuation level, organisation element, position or account, optional
 * transaction type, periodicity, start date, optional end date (else the start date), then the
 * optional transaction currency, display currency, partner and year-to-date value by name.
 */
public abstract class AbstractEdgarRequestHandler extends EdgarRequestHandler {

  AbstractEdgarRequestHandler(EdgarController controller) {
    super(controller);
  }

  /** The function token this handler answers. */
  protected abstract Token getRequestToken();

  /** Whether the token may carry a '*' or '/' scaling. */
  protected abstract boolean isNumericParameterSupported();

  protected abstract EdgarRequest createRequest(KeyParameter parameter, String accountNamespace, String timeLevelKey,
                                                String valuationLevelKey, String organisationElementKey, String valueHolderName,
                                                String transactionTypeKey, byte periodType, @NotNull Date startDate, @NotNull Date endDate,
                                                long displayCurrencyOid, long transactionCurrencyOid, long legalEntityPartnerOid,
                                                long yearToDateOID)
      throws ImportParseException;

  /** The work area keys "fin" and "stat"; any other key names a workspace by its mnemonic. */
  protected static PositionType getPositionType(String accountNamespace) {
    if (SummaTokens.WorkSpaces.FINANCIAL.contains(accountNamespace)) {
      return PositionType.FINANCIAL;
    }
    if (SummaTokens.WorkSpaces.STATISTIC.contains(accountNamespace)) {
      return PositionType.STATISTIC;
    }
    return PositionType.MNEMONIC;
  }

  @Override
  protected boolean isMyRequest(String requestString) {
    return functionLength(requestString) >= 0;
  }

  /**
   * The length of the function name the string starts with, if what follows it is empty or starts
   * with '.', '*' or '/'; else -1.
   */
  private int functionLength(String requestString) {
    if (requestString == null) {
      return -1;
    }
    String request = requestString.trim();
    int best = -1;
    for (String spelling : getRequestToken().getOriginalTokens()) {
      if (request.regionMatches(true, 0, spelling, 0, spelling.length())
          && (request.length() == spelling.length() || ".*/".indexOf(request.charAt(spelling.length())) >= 0)) {
        best = Math.max(best, spelling.length());
      }
    }
    return best;
  }

  @Override
  protected EdgarRequest handleRequestString(String requestString, EdgarValueString valueString) {
    try {
      final String request = requestString.trim();
      final KeyParameter parameter = KeyParameter.parse(request.substring(functionLength(request)), isNumericParameterSupported());

      final EdgarValueParsers.ValueCursor cursor = new EdgarValueParsers.ValueCursor(valueString);
      final String accountNamespace = EdgarValueParsers.workAreaParser.getValue(cursor);
      final String timeLevelKey = EdgarValueParsers.dataLevelParser.getValue(cursor);
      final String valuationLevelKey = EdgarValueParsers.valuationLevelParser.getValue(cursor);
      final String organisationElementKey = EdgarValueParsers.organisationElementParser.getValue(cursor);
      final String valueHolderName = EdgarValueParsers.positionOrAccountParser.getValue(cursor);
      // null when the periodicity follows the position directly
      final String transactionTypeKey = EdgarValueParsers.nonPeriodicityParser.getValue(cursor);
      final byte periodType = EdgarValueParsers.periodicityParser.getValue(cursor);
      final Date startDate = EdgarValueParsers.dateParser.getValue(cursor);
      final Date givenEndDate = EdgarValueParsers.dateOrNilParser.getValue(cursor);
      final Date endDate = givenEndDate.isNIL() ? startDate : givenEndDate;
      final long transactionCurrencyOid = EdgarValueParsers.transactionCurrencyParser.getValue(cursor);
      final long displayCurrencyOid = EdgarValueParsers.displayCurrencyParser.getValue(cursor);
      final long legalEntityPartnerOid = EdgarValueParsers.legalEntityPartnerParser.getValue(cursor);
      final long yearToDateOid = EdgarValueParsers.yearToDateParser.getValue(cursor);
      if (cursor.hasValue()) {
        throw new ExcelException((Data) UIText.textDE("Unbekannter Parameter '%1'")
            .param("%1", (Data) Text.safeValueOf(cursor.getCurrentValue()))
            .build());
      }
      if (startDate.compareTo(endDate) > 0) {
        throw new ExcelException((Data) UIText.DE("Das Startdatum liegt nach dem Enddatum"));
      }

      return createRequest(parameter, accountNamespace, timeLevelKey, valuationLevelKey, organisationElementKey,
          valueHolderName, transactionTypeKey, periodType, startDate, endDate, displayCurrencyOid,
          transactionCurrencyOid, legalEntityPartnerOid, yearToDateOid);
    }
    catch (ExcelException ex) {
      return new ErrorRequest(ex.getMessageData());
    }
    catch (ImportParseException ex) {
      return new ErrorRequest(LNException.getMessageDataFrom(ex));
    }
  }

  /**
   * What the request token carries behind the function name: the no-error flag, the kind of value
   * and the scaling.
   */
  protected static final class KeyParameter {

    private final boolean noError;
    private final byte getType;
    private final long multiplier;
    private final long divider;

    private KeyParameter(boolean noError, byte getType, long multiplier, long divider) {
      this.noError = noError;
      this.getType = getType;
      this.multiplier = multiplier;
      this.divider = divider;
    }

    /** Parses e.g. ".Saldo.noerror*100" or "/1000"; several scalings multiply. */
    static KeyParameter parse(String suffix, boolean numericSupported) throws ExcelException {
      boolean noError = false;
      byte getType = 0;
      long multiplier = 1;
      long divider = 1;
      int i = 0;
      while (i < suffix.length()) {
        final char kind = suffix.charAt(i);
        int end = i + 1;
        while (end < suffix.length() && ".*/".indexOf(suffix.charAt(end)) < 0) {
          end++;
        }
        final String part = suffix.substring(i + 1, end).trim();
        if (kind == '.') {
          if (SummaTokens.FunctionParameters.NO_ERROR.contains(part)) {
            noError = true;
          }
          else if (SummaTokens.ValueGetTypes.START.contains(part)) {
            getType = AccountValueByNameRequest.GET_START;
          }
          else if (SummaTokens.ValueGetTypes.DIFF.contains(part)) {
            getType = AccountValueByNameRequest.GET_INC_AND_DEC;
          }
          else if (SummaTokens.ValueGetTypes.END.contains(part)) {
            getType = AccountValueByNameRequest.GET_END;
          }
          else {
            throw new ExcelException((Data) UIText.textDE("Unbekanntes Schlüsselwort: %1")
                .param("%1", (Data) Text.safeValueOf(part))
                .build());
          }
        }
        else {
          if (!numericSupported) {
            throw new ExcelException((Data) UIText.textDE("Der Faktor '%1' ist für diese Funktion nicht erlaubt")
                .param("%1", (Data) Text.safeValueOf(kind + part))
                .build());
          }
          final long factor = parseFactor(part);
          if (kind == '*') {
            multiplier *= factor;
          }
          else {
            divider *= factor;
          }
        }
        i = end;
      }
      return new KeyParameter(noError, getType, multiplier, divider);
    }

    private static long parseFactor(String part) throws ExcelException {
      try {
        final long factor = Long.parseLong(part);
        if (factor > 0) {
          return factor;
        }
      }
      catch (NumberFormatException e) {
        // reported below
      }
      throw new ExcelException((Data) UIText.textDE("Ungültiger Faktor '%1'")
          .param("%1", (Data) Text.safeValueOf(part))
          .build());
    }

    /** Whether errors are to be ignored (the row shows the value anyway). */
    public boolean isNoError() {
      return noError;
    }

    /**
     * The kind of value asked for (AccountValueByNameRequest.GET_START, GET_INC_AND_DEC or
     * GET_END); 0 if the token names none.
     */
    public byte getGetType() {
      return getType;
    }

    public long getMultiplier() {
      return multiplier;
    }

    public long getDivider() {
      return divider;
    }
  }
}
