package com.calnolio.summa.database.model.excel.reporting.format;

import com.calnolio.lisa.locale.UILocaleManager;
import com.calnolio.lisa.time.Period;
import com.calnolio.lisa.time.Periodicity;
import com.calnolio.lisa.util.Token;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingUtil;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingValidationContext;
import com.calnolio.summa.database.model.excel.reporting.ExcelReportingValueContext;
import com.calnolio.summa.shared.SummaTokens;
import com.calnolio.summa.shared.container.excel.ExcelReportingPlaceholderMap;

import java.util.regex.Pattern;

import ln.base_data.i18n.UIText;
import ln.base_data.locale.DataFormatContext;
import ln.base_data.time.point.MonthOfYear;
import ln.base_util.FormatUtil;
import ln.base_util.StringUtil;
import ln.base_util.Util;

import calnolio.service.excel.ExcelException;

/**
 * Formats a period, or a value whose text parses to one, in one language. It uses either one
 * quoted pattern with placeholders or a default pattern chosen by periodicity type.
 */
public class ExcelReportingPeriodFormatter implements ExcelReportingFormatter
{
  public static final String DEFAULT_FORMATTER_STRING = "KEY_DEFAULT_PERIOD_FORMAT";
  private static final String[] ROMAN_QUARTERS = {"I", "II", "III", "IV"};

  private DataFormatContext dataFormatContext;
  private String textFormat;

  public ExcelReportingPeriodFormatter(String input) throws ExcelException
  {
    // The default key skips token parsing and uses the current UI locale with the default
    // patterns.
    if (Util.equals(DEFAULT_FORMATTER_STRING, input))
    {
      textFormat = null;
      dataFormatContext = UILocaleManager.getInstance().getDataFormatContext();
      return;
    }

    // Each ';'-separated token is either the quoted pattern or a locale name; a second token of
    // either kind is rejected.
    ExcelReportingTokenizer tokenizer = new ExcelReportingTokenizer(input, SEPARATOR);
    while (tokenizer.hasMoreTokens())
    {
      String trimmedToken = tokenizer.getNextToken().trim();
      if (Pattern.matches(textPattern, trimmedToken))
      {
        if (textFormat != null)
        {
          String message = "Es darf nur ein Formatierungstext pro Formatierung angegeben werden!";
          throw new ExcelException(UIText.DE(message));
        }

        // Quotes are removed but inner blanks are kept, since they are part of the output.
        textFormat = trimmedToken.substring(1, trimmedToken.length() -1);
      }
      else
      {
        if (dataFormatContext != null)
        {
          String message = "Es darf nur eine Sprache pro Formatierung ausgewählt werden!";
          throw new ExcelException(UIText.DE(message));
        }

        ExcelReportingUILocaleFormatter localeFormatter = new ExcelReportingUILocaleFormatter(trimmedToken);
        dataFormatContext = localeFormatter.getLocale().getDataFormatContext();
      }
    }
    // Without a locale token the current UI locale is used, so a spec holding only a pattern still
    // works.
    if (dataFormatContext == null)
    {
      dataFormatContext = UILocaleManager.getInstance().getDataFormatContext();
    }
  }
    
  @Override
  public Object format(Object value, ExcelReportingValueContext valueContext) throws ExcelReportingFormatException
  {
    if (textFormat == null)
    {
      return formatPeriod(value);
    }
    else
    {
      return formatPeriodWithPattern(value, textFormat);
    }
  }

  @Override
  public void validate(ExcelReportingValueContext valueContext, ExcelReportingValidationContext validationContext)
    throws ExcelException
  {
  }

  @Override
  public void fillPlaceholderMap(ExcelReportingValueContext valueContext, ExcelReportingPlaceholderMap placeholderMap)
  {
    // do nothing
  }

  private String formatPeriod(Object value) throws ExcelReportingFormatException
  {
    final Period period = toPeriod(value);
    if (period == null)
      return "";
    // A range uses lowercase placeholders for its first period and uppercase ones for its last; a
    // single period uses only the last.
    final boolean isMultiPeriod = !period.isSinglePeriod();
    
    // Types 2 and 3 get their own patterns, and every other type shows years only. Each German
    // pattern is translated first, so a language may reorder it.
    final byte periodType = period.getPeriodicity().getType();
    final String defaultPattern;
    if (isMultiPeriod)
    {
      switch (periodType)
      {
        case 2:
          defaultPattern = UIText.DE("%mmm %yyyy-%MMM %YYYY").translate(dataFormatContext).stringValue();
          break;
        case 3:
          defaultPattern = UIText.DE("Q%q.%yyyy-Q%Q.%YYYY").translate(dataFormatContext).stringValue();
          break;
        default:
          defaultPattern = UIText.DE("%yyyy-%YYYY").translate(dataFormatContext).stringValue();
          break;
      }
      return formatPeriodWithPattern(period, defaultPattern);
    }
    else
    {
      switch (periodType)
      {
        case 2:
          defaultPattern = UIText.DE("%MMM %YYYY").translate(dataFormatContext).stringValue();
          break;
        case 3:
          defaultPattern = UIText.DE("Q%Q.%YYYY").translate(dataFormatContext).stringValue();
          break;
        default:
          defaultPattern = UIText.DE("%YYYY").translate(dataFormatContext).stringValue();
          break;
      }
      return formatPeriodWithPattern(period, defaultPattern);
    }
  }
  
  /**
   * Formatiert ein Objekt mit Hilfe eines Formats.
   * @param pattern das Format, welches Platzhalter verwendet werden kann
   * @return formatierte Periode als String
   */
  private String formatPeriodWithPattern(Object value, String pattern) throws ExcelReportingFormatException
  {
    final Period period = toPeriod(value);
    if (period == null)
      return "";

    String output = pattern;
    Periodicity pricingPeriodicity = period.getPeriodicity();

    // Order matters here. For each letter, longer placeholders are replaced before shorter ones
    // (YYYY before YY, MMMM before MMM before MM before M), so a short one cannot consume part of
    // a long one.
    output = replaceToken(output, SummaTokens.FormatPlaceholders.YYYY, period.getLastYear(pricingPeriodicity
      .getDeviantYear()).getName(dataFormatContext));
    output = replaceToken(output, SummaTokens.FormatPlaceholders.YY, shortYear(period.getLastYear(pricingPeriodicity
      .getDeviantYear())));
    output = replaceToken(output, SummaTokens.FormatPlaceholders.QQ, lastQuarterRoman(period));
    output = replaceToken(output, SummaTokens.FormatPlaceholders.Q, "" + lastQuarterNumber(period));
    output = replaceToken(output, SummaTokens.FormatPlaceholders.MMMM, MonthOfYear
      .valueOf(period.getLastMonth().getMonthOfYear()).format(dataFormatContext).stringValue());
    output = replaceToken(output, SummaTokens.FormatPlaceholders.MMM, MonthOfYear
      .valueOf(period.getLastMonth().getMonthOfYear()).format(dataFormatContext.with(MonthOfYear.SHORT_NAME))
      .stringValue());
    // Padding keeps the right-most two characters: month 3 gives "003" and then "03", and month 12
    // gives "0012" and then "12".
    output = replaceToken(output, SummaTokens.FormatPlaceholders.MM, FormatUtil.right("00" + period.getLastMonth().getMonthOfYear(),
      2));
    output = replaceToken(output, SummaTokens.FormatPlaceholders.M, "" + period.getLastMonth().getMonthOfYear());
    output = replaceToken(output, SummaTokens.FormatPlaceholders.DD, FormatUtil.right("00" + period.getLastMonth().getLastDay()
      .getDayOfMonth(), 2));
    output = replaceToken(output, SummaTokens.FormatPlaceholders.D, "" + period.getLastMonth().getLastDay()
      .getDayOfMonth());

    output = replaceToken(output, SummaTokens.FormatPlaceholders.yyyy, period.getFirstYear(pricingPeriodicity
      .getDeviantYear()).getName(dataFormatContext));
    output = replaceToken(output, SummaTokens.FormatPlaceholders.yy, shortYear(period.getFirstYear(pricingPeriodicity
      .getDeviantYear())));
    output = replaceToken(output, SummaTokens.FormatPlaceholders.qq, firstQuarterRoman(period));
    output = replaceToken(output, SummaTokens.FormatPlaceholders.q, "" + firstQuarterNumber(period));
    output = replaceToken(output, SummaTokens.FormatPlaceholders.mmmm, MonthOfYear
      .valueOf(period.getFirstMonth().getMonthOfYear()).format(dataFormatContext).stringValue());
    output = replaceToken(output, SummaTokens.FormatPlaceholders.mmm, MonthOfYear.valueOf(
      period.getFirstMonth().getMonthOfYear()).format(dataFormatContext.with(MonthOfYear.SHORT_NAME)).stringValue());
    output = replaceToken(output, SummaTokens.FormatPlaceholders.mm, FormatUtil.right("00" + period.getFirstMonth()
      .getMonthOfYear(), 2));
    output = replaceToken(output, SummaTokens.FormatPlaceholders.m, "" + period.getFirstMonth().getMonthOfYear());
    // The start is always day 1 of the first month, so the start-day placeholders are fixed.
    output = replaceToken(output, SummaTokens.FormatPlaceholders.dd, "01");
    output = replaceToken(output, SummaTokens.FormatPlaceholders.d, "1");

    return output;
  }

  /**
   * Wandelt das uebergebene Objekt in ein Period-Objekt um. Ist das Objekt keine Period, wird seine String-Darstellung in eine Period geparst.
   * @param value Objekt, das in eine Period umgewandelt werden soll
   * @return Period-Objekt des uebergebenen Objekts, null wenn das Objekt null ist
   * @throws ExcelReportingFormatException wenn keine passende Umwandlung moeglich ist.
   */
  private Period toPeriod(Object value) throws ExcelReportingFormatException {
    if (value instanceof Period)
      return (Period) value;
    // A null value yields null, which both formatting methods turn into an empty string.
    if (value == null)
      return null;

    try {
      // Any other value is parsed from its text, and a parse failure is rethrown as a format
      // exception.
      return ExcelReportingUtil.parsePeriod(value.toString());
    } catch (ExcelException e) {
      throw new ExcelReportingFormatException(e);
    }
  }

  /**
   * Ersetzt in einem String einen oder mehrere Platzhalter (verwaltet in Token) mit einem Wert.
   * @param output auszugebener String, wird in dieser Methode modifiziert
   * @param placeholder zu ersetzende Platzhalter (ggf. mehrere)
   * @param value einzufuegender Wert
   * @return der modifizierte String
   */
  private String replaceToken(String output, Token placeholder, String value)
  {
    // One Token may carry several spellings, and each one is replaced with the same value.
    String[] placeholders = placeholder.getOriginalTokens();

    for (int i = 0; i < placeholders.length; i++)
    {
      output = StringUtil.replace(output, placeholders[i], value);
    }

    return output;
  }

  /**
   * Ermittelt das Quartal des letzten Monats der übergebenen Periode als römische Ziffer.
   * @param p übergebene Periode
   * @return Quartal des letzten Monats der übergebenen Periode
   */
  private String lastQuarterRoman(Period p)
  {
    // Indexes the numerals by quarter minus one, so quarter 1 maps to "I" and quarter 4 to "IV".
    return ROMAN_QUARTERS[lastQuarterNumber(p) - 1];
  }

  /**
   * Ermittelt das Quartal des letzten Monats der übergebenen Periode als Ziffer.
   * @param p übergebene Periode
   * @return Quartal des letzten Monats der übergebenen Periode
   */
  private int lastQuarterNumber(Period p)
  {
    Periodicity pricingPeriodicity = p.getPeriodicity();
    // Counts quarters from the deviant year's first month. Start month 4 and last month 2 give
    // 2-4+1 = -1, plus 12 = 11, and (11+2)/3 = 4. Months 1..12 always yield 1..4.
    int month = p.getLastMonth().getMonthOfYear() - pricingPeriodicity.getDeviantYear().getFirstMonthOfCalenderYear()
      + 1;
    if (month < 1)
      month += 12;
    return (month + 2) / 3;
  }

  /**
   * Ermittelt das Quartal des ersten Monats der übergebenen Periode als römische Ziffer.
   * @param p übergebene Periode
   * @return Quartal des ersten Monats der übergebenen Periode
   */
  private String firstQuarterRoman(Period p)
  {
    return ROMAN_QUARTERS[firstQuarterNumber(p) - 1];
  }

  /**
   * Ermittelt das Quartal des ersten Monats der übergebenen Periode als Ziffer.
   * @param p übergebene Periode
   * @return Quartal des ersten Monats der übergebenen Periode
   */
  private int firstQuarterNumber(Period p)
  {
    Periodicity pricingPeriodicity = p.getPeriodicity();
    // Same rule as lastQuarterNumber, applied to the period's first month.
    int month = p.getFirstMonth().getMonthOfYear() - pricingPeriodicity.getDeviantYear().getFirstMonthOfCalenderYear()
      + 1;
    if (month < 1)
      month += 12;
    return (month + 2) / 3;
  }
  
  private String shortYear(Period p)
  {
    // Keeps only the last two characters, so a name "2024" becomes "24"; names of two characters
    // or fewer stay unchanged.
    String out = p.getShortName(dataFormatContext);
    if (out.length() > 2) {
      out = out.substring(out.length() - 2);
    }
    return out;
  }
}
