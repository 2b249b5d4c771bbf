/*
 * Answers exchange-rate functions, which are average, closing or year-to-date rates, with an
 * optional "1/" prefix that asks for the inverse rate. After the keyword it reads three values in
 * order: the conversion table name, the time level name and a date. It checks these inputs, looks
 * up the time level and the table by name, reduces the date to its month and returns either a
 * CurrencyRequest holding the rate or an ErrorRequest. isMyRequest decides beforehand whether a
 * request string belongs to this handler.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.edgar;

import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.server.modelaccess.NameNotUniqueException;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.sarah.server.modelaccess.ObjectNotFoundException;
import com.calnolio.summa.database.model.SummaIdentifiableFinder;
import com.calnolio.summa.database.model.datalevel.ActualTimeLevel;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_currency2.api.CurrencyConversion;
import com.calnolio.summa.shared.SummaTokens;

import ln.base_data.Data;
import ln.base_data.exception.LNException;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_util.StringUtil;
import ln.xml.XMLUtil;

/**
 * Verarbeitet Edgar-Requests, um Wechselkurse (Durchschnitts-, Stichtags- und YearToDate-Kurse)
 * abzufragen. Mit dem Präfix '1/' wird der inverse Wechselkurs geliefert.
 */
public class CurrencyRequestHandler extends EdgarRequestHandler {
  
  /** Kennung für den inversen Wechselkurs */
  private static final String RATE_PREFIX = "1/";
  
  /**
   * Instanziiert ein neues Objekt.
   */
  public CurrencyRequestHandler(EdgarController controller) {
    super(controller);
  }

  /**
   * The rate is already worked out in handleRequestString, so nothing is left to run here.
   */
  @Override
  protected void executeRequests() {
  }

  @Override
  protected EdgarRequest handleRequestString(String requestString, EdgarValueString values) {
    
    // The string is lowercased before the prefix is stripped and before it is matched against the
    // keyword sets.
    requestString = requestString.toLowerCase();
    boolean inverse = false;
    if(requestString.startsWith(RATE_PREFIX)) {
      // inversen Wechselkurs
      inverse = true;
      requestString = requestString.substring(RATE_PREFIX.length());
    }
    
    // All three values are read before any check, so that the empty checks report the first one
    // missing in the order table, time level, date.
    String convTabName = values.nextValue();
    String timeLevelName = values.nextValue();
    String stichtagString = values.nextValue();
    try {
      if(StringUtil.isEmpty(convTabName)) {
        return new ErrorRequest((Data) UIText.DE("Name der Wechelkurstabelle fehlt"));
      }
      if(StringUtil.isEmpty(timeLevelName)) {
        return new ErrorRequest((Data) UIText.DE("Datenebene fehlt"));
      }
      if(StringUtil.isEmpty(stichtagString)) {
        return new ErrorRequest((Data) UIText.DE("Datum fehlt"));
      }
      // Names go through XMLUtil.enhanceName before the lookup, and a lookup failure throws an
      // exception that the catch blocks below turn into an ErrorRequest.
      TimeLevel timeLevel = SummaIdentifiableFinder.getIdentifiable(XMLUtil.enhanceName(timeLevelName),
          TimeLevel.class, TimeLevel.NAMESPACE_TIMELEVEL);
      CurrencyConversion convTab = SummaIdentifiableFinder.getIdentifiable(XMLUtil.enhanceName(convTabName),
          CurrencyConversion.class, "CurrencyConversion");
      
      // Stichtag ermitteln
      Month stichtagFd = LisaTimeUtil.dateToLisaDay(getDate(stichtagString)).toMonth();
      
      // Prüfen, ob der angegebene Monat außerhalb des Zeitraums der Datenebene liegt
      if(!timeLevel.getUsableMonthRange().contains(stichtagFd)) {
        // Only the month is checked against the time level's usable month range, so any day of a
        // month inside that range is accepted.
        return new ErrorRequest((Data) UIText.textDE("Der Monat %1 liegt außerhalb des Zeitraums der Datenebene '%2'.")
          .param("%1", stichtagFd.toData())
          .param("%2", (Data) Text.safeValueOf(timeLevel.toString()))
          .build());
      }
      
      double rate = 0.0;
      // The keyword is tested against the average set first, then the closing set, then the
      // year-to-date set. An unknown word gets its own error request.
      if(SummaTokens.FunctionParameters.AVERAGE_EXCHANGE_RATE_EN_DE.contains(requestString)) {
        rate = convTab.getAverageRate(timeLevel, stichtagFd);
      }
      else if(SummaTokens.FunctionParameters.CLOSING_EXCHANGE_RATE_EN_DE.contains(requestString)) {
        rate = convTab.getEndRate(timeLevel, stichtagFd);
      }
      // Nur für Ist-Datenebenen verfügbar; für Planungen wird ein Fehler erzeugt
      else if(SummaTokens.FunctionParameters.YEAR_TO_DATE_EXCHANGE_RATE_EN_DE.contains(requestString)) {
        // A year-to-date rate is given only for an ActualTimeLevel, and the conversion table looks
        // it up by month alone.
        if(timeLevel instanceof ActualTimeLevel) {
          // get YTD rate
          rate = convTab.getYearToDateRate(stichtagFd);
        }
        else {
          return new ErrorRequest((Data) UIText.DE("YearToDate-Werte für Wechselkurse in Plan-Datenebenen sind nicht vorhanden!"));
        }
      }
      else {
        return new ErrorRequest((Data) UIText.textDE("Unbekanntes Schlüsselwort: %1")
          .param("%1", (Data) Text.safeValueOf(requestString))
          .build());
      }
    
      // The inverse is taken after the lookup, so for example a rate of 0.8 becomes 1.25. A rate
      // of 0.0 gives Infinity under double division.
      if(inverse) {
        rate = 1.0/ rate;
      }
      // The result is formatted later with the decimal separator from the Excel context.
      return new CurrencyRequest(this.getEdgarContext().getExcelDecimalSeparator(), rate);
    }
    
    catch(ObjectNotFoundException ex) {
      // Each of the four exceptions becomes an ErrorRequest that carries its message data, so the
      // caller gets an error result and not a thrown exception.
      return new ErrorRequest(LNException.getMessageDataFrom(ex));
    }
    catch(NameNotUniqueException ex) {
      return new ErrorRequest(LNException.getMessageDataFrom(ex));
    }
    catch(IllegalUserActionException ex) {
      return new ErrorRequest(LNException.getMessageDataFrom(ex));
    }
    catch(ImportParseException ex) {
      return new ErrorRequest(LNException.getMessageDataFrom(ex));
    }
  }

  @Override
  protected boolean isMyRequest(String requestString) {
    // The "1/" prefix is stripped before the keyword sets are checked, so an inverse request is
    // claimed just like a plain one.
    if(requestString != null && requestString.startsWith(RATE_PREFIX)) {
      requestString = requestString.substring(RATE_PREFIX.length());
    }
    if(SummaTokens.FunctionParameters.AVERAGE_EXCHANGE_RATE_EN_DE.contains(requestString)) {
      return true;
    }
    if(SummaTokens.FunctionParameters.CLOSING_EXCHANGE_RATE_EN_DE.contains(requestString)) {
      return true;
    }
    if(SummaTokens.FunctionParameters.YEAR_TO_DATE_EXCHANGE_RATE_EN_DE.contains(requestString)) {
      return true;
    }
    else {
      return false;
    }
  }
  
}
