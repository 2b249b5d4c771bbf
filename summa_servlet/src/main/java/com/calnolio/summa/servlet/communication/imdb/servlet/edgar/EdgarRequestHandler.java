/*
 * Base for handlers that claim request tokens, turn them into requests and later run them,
 * reaching the shared context and the parsed requests through their controller. It also offers
 * parsing of periodicity tokens and of dates limited to the minDate to maxDate range.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.edgar;

import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.summa.shared.SummaTokens;

import java.util.List;

import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_data.time.point.Date;
import ln.imdb.string.WrongCharacterException;

import calnolio.plaf.jre.service.excel.JREExcelUtil;

public abstract class EdgarRequestHandler {
  
  /**
   * Inclusive bounds for getDate; a parsed date equal to either one is accepted.
   */
  static final Date minDate = Date.valueOf(1900, 1, 1);
  static final Date maxDate = Date.valueOf(2099, 12, 31);
  
  private EdgarController controller;

  /**
   * Parses a String to a valid Edgar periodicity.
   * 
   * @param periodicityToCheck
   *        the string to be checked if equal to the known hard-coded periodicity-String
   * @return the known hard-coded periodicity-int if String valid, else -1<br>
   * 
   */
  protected static byte getPeriodicity(String periodicityToCheck) {
    // Sets are tested in this order and the first containing the string decides, e.g. a string in
    // QUARTER gives 2; no match gives -1.
    if (SummaTokens.Time.MONTH.contains(periodicityToCheck))
      return 1;
    else if (SummaTokens.Time.QUARTER.contains(periodicityToCheck))
      return 2;
    else if (SummaTokens.Time.TRIMESTER.contains(periodicityToCheck))
      return 3;
    else if (SummaTokens.Time.SEMESTER.contains(periodicityToCheck))
      return 4;
    else if (SummaTokens.Time.YEAR.contains(periodicityToCheck))
      return 5;
    else if (SummaTokens.Time.FINANCIAL_QUARTER.contains(periodicityToCheck))
      return 6;
    else if (SummaTokens.Time.FINANCIAL_TRIMESTER.contains(periodicityToCheck))
      return 7;
    else if (SummaTokens.Time.FINANCIAL_SEMESTER.contains(periodicityToCheck))
      return 8;
    else if (SummaTokens.Time.FINANCIAL_YEAR.contains(periodicityToCheck))
      return 9;
    
    return -1;
  }
  
  protected static Date getDate(String dateString) throws ImportParseException {
    try {
      Date date = JREExcelUtil.parseDate(dateString);
      // A parse result outside the bounds gets the same invalid-date message as a parse failure,
      // and the parse failure also keeps the WrongCharacterException as cause.
      if (date.compareTo(minDate) < 0) {
        throw new ImportParseException(UIText.textDE("Ungültiges Datum '%1'!")
            .param("%1", Text.safeValueOf(dateString)).build());
      } else if (date.compareTo(maxDate) > 0) {
        throw new ImportParseException(UIText.textDE("Ungültiges Datum '%1'!")
            .param("%1", Text.safeValueOf(dateString)).build());
      } else {
        return date;
      }
    } catch (WrongCharacterException e) {
      throw new ImportParseException(UIText.textDE("Ungültiges Datum '%1'!")
          .param("%1", Text.safeValueOf(dateString)).build(), e);
    }
  }
  
  EdgarRequestHandler(EdgarController controller) {
    this.controller = controller;
  }

  public EdgarContext getEdgarContext() {
    return controller.getEdgarContext();
  }
  
  /**
   * Returns the controller's live list of requests of exactly that class, or an empty one.
   */
  protected <T extends EdgarRequest> List<T> getEdgarRequests(Class<T> type) {
    return controller.getRequestsOfType(type);
  }

  /**
   * @return the request parsed from the given request string
   */
  protected abstract EdgarRequest handleRequestString(String requestString, EdgarValueString valueString);

  /**
   * May be called with a null token, since the controller asks the handlers before checking for
   * null, and a second time with the rewritten token if no handler claimed the first.
   */
  protected abstract boolean isMyRequest(String requestString);

  /**
   * Executes the stored requests.
   */
  protected abstract void executeRequests();

}
