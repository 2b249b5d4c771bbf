package com.calnolio.summa.servlet.communication.imdb.servlet.edgar;

import com.calnolio.identifiable.database.model.Identifiable;
import com.calnolio.identifiable.server.modelaccess.NameNotUniqueException;
import com.calnolio.lisa.util.ImportParseException;
import com.calnolio.sarah.server.modelaccess.ObjectNotFoundException;
import com.calnolio.summa.database.model.SummaIdentifiableFinder;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.yeartodate.YearToDateValue;
import com.calnolio.summa.shared.SummaTokens;

import java.net.MalformedURLException;
import java.util.HashMap;
import java.util.Map;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.base_data.time.point.Date;
import ln.base_util.StringUtil;
import ln.imdb.txn.Transaction;

import calnolio.service.excel.ExcelException;

import org.jetbrains.annotations.NotNull;

/**
 * This class collects a couple of necessary value parsers for Edgar requests. Given parsers are immutable and may be
 * shared statically among threads.
 */
class EdgarValueParsers {

  /**
   * Prohibits instantiation
   */
  private EdgarValueParsers() {
    // Fails even if the constructor is reached through reflection.
    throw new UnsupportedOperationException("not necessary");
  }

  /**
   * Utility class for accessing next string values in edgar requests.
   */
  static class ValueCursor {

    /**
     * The String values.
     */
    private final EdgarValueString values;

    /**
     * The current value
     */
    private String currentValue;


    /**
     * Constructor
     *
     * @param values the string values to use
     */
    ValueCursor(EdgarValueString values) {
      this.values = values;
      // The first value is read at construction, so the values must already have a current request
      // with at least one value.
      currentValue = values.nextValue();
    }


    /**
     * Gets the current value.
     *
     * @return the current value
     */
    String getCurrentValue() {
      return currentValue;
    }

    /**
     * Convenience method to check for a value.
     *
     * @return {@code true} if there is a value, {@code false} if not
     */
    boolean hasValue() {
      // Both null and the empty string count as no value.
      return !StringUtil.isEmpty(currentValue);
    }


    /**
     * Advances to the next value.
     */
    private void advance() {
      currentValue = values.nextValue();
    }
  }


  /**
   * Interface for accessing value parsers
   *
   * @param <T> the result type returned by the parser
   */
  interface ValueParser<T> {

    /**
     * Gets the value and advances the cursor if the parsed value is not empty.
     *
     * @param cursor the cursor
     * @return the value
     * @throws ExcelException in case of parsing errors
     */
    T getValue(ValueCursor cursor) throws ExcelException;
  }


  /**
   * Value parser implementation that caches its values in the current {@link Transaction} and brings a template
   * implementation for sub classes. Correctly advances the value cursor and parses the actual values.
   *
   * @param <T> the type of the result value
   */
  private static abstract class CachingValueParser<T> implements ValueParser<T> {
    /**
     * The method is final so subclasses cannot bypass the caching and cursor-advance rules.
     */
    @Override
    public final T getValue(ValueCursor cursor) throws ExcelException {
      final String value = cursor.getCurrentValue();
      // The map is keyed by this parser instance in the current transaction. Each parser therefore
      // has its own cache, and results are reused only within one transaction.
      final Map<String, T> parsingCache = Transaction.current().computeContextIfAbsent(this, "parsing cache",
          HashMap::new);
      final T result;
      // containsKey is used so that cached null results are reused without parsing again.
      // Exceptions are not cached, so a failing value is parsed again on every call.
      if (parsingCache.containsKey(value)) {
        result = parsingCache.get(value);
      }
      else {
        result = parseString(value);
        parsingCache.put(value, result);
      }

      // An empty result leaves the cursor in place. Optional parts can therefore be skipped, and
      // the next parser sees the same value.
      if (!isEmptyValue(result)) {
        cursor.advance();
      }

      return result;
    }

    /**
     * Actual parsing of the string.
     * @param value the string value
     * @return the parsed value
     * @throws ExcelException in case of parsing errors
     */
    protected abstract T parseString(String value) throws ExcelException;

    /**
     * Tests whether a result value practically has a semantic {@code null} value, like an ID of {@code -1}. If the
     * result is empty, the value cursor is not advanced.
     * @param result the result value
     * @return {@code true} if the result is semantically {@code null}, {@code false} otherwise
     */
    protected abstract boolean isEmptyValue(T result);
  }


  /**
   * A parser returning {@link String} values, but throwing an {@link ExcelException} if the value is empty. The thrown
   * exception carries an optional error message.
   */
  private static class RequiredStringParser extends CachingValueParser<String> {

    private final UIText message;

    private RequiredStringParser() {
      // With no message given, the exception carries UIText.NIL.
      this(UIText.NIL);
    }

    private RequiredStringParser(@NotNull UIText message) {
      // not typed nullable for implicit null assertion in constructor
      this.message = message;
    }

    @Override
    protected String parseString(String value) throws ExcelException {
      if (StringUtil.isEmpty(value)) {
        throw new ExcelException((Data) message);
      }
      return value;
    }

    @Override
    protected boolean isEmptyValue(String result) {
      // parseString here never returns null, so this parser always advances. The null check
      // matters for NonPeriodicityStringParser.
      return result == null;
    }
  }


  /**
   * A parser that returns the given value unchanged, or {@code null} if the value is a periodicity token. Throws no
   * exceptions.
   *
   * A {@code null} result leaves the cursor in place, so the following parser receives the same value.
   */
  private static class NonPeriodicityStringParser extends RequiredStringParser {
    @Override
    protected String parseString(String value) {
      // For example, a periodicity token yields null, so the cursor stays and periodicityParser
      // can consume that token next.
      if (SummaTokens.Time.PERIODICITIES.contains(value)) {
        return null;
      }

      return value;
    }
  }


  /**
   * A parser that correctly parses any periodicity value, throwing an {@link ExcelException} if the periodicity is
   * missing or invalid.
   */
  private static class PeriodicityParser extends CachingValueParser<Byte> {
    @Override
    protected Byte parseString(String value) throws ExcelException {

      if (StringUtil.isEmpty(value)) {
        throw new ExcelException((Data) UIText.DE("Periodizit\u00e4t (MQY) fehlt"));
      }

      // -1 marks an unrecognized periodicity token.
      final byte periodicity = EdgarRequestHandler.getPeriodicity(value);
      if (periodicity == -1) {
        throw new ExcelException((Data) UIText.textDE("Falsche Periodizit\u00e4t: %1").param("%1", (Data) Text.safeValueOf(value)).build());
      }

      return periodicity;
    }

    @Override
    protected boolean isEmptyValue(Byte result) {
      // parseString never returns null, so a successful parse always advances the cursor.
      return result == null;
    }
  }


  /**
   * A parser that correctly parses any date value, throwing an {@link ExcelException} if the date is invalid or
   * missing, unless NIL is allowed, in which case NIL is returned.
   */
  private static class DateParser extends CachingValueParser<Date> {

    private final boolean allowNil;

    private DateParser(boolean allowNil) {
      this.allowNil = allowNil;
    }

    @Override
    protected Date parseString(String value) throws ExcelException {
      if (StringUtil.isEmpty(value)) {
        if (allowNil) {
          // NIL counts as empty, so the cursor stays on the empty value.
          return Date.NIL;
        }
        throw new ExcelException((Data) UIText.DE("Periode fehlt"));
      }

      try {
        return EdgarRequestHandler.getDate(value);
      }
      catch (ImportParseException e) {
        // With NIL allowed, an unparseable string is not consumed and stays current for the next
        // parser.
        if (allowNil) {
          return Date.NIL;
        }
        throw new ExcelException(e);
      }
    }

    @Override
    protected boolean isEmptyValue(Date result) {
      // Both null and NIL count as empty.
      return result == null || result.isNIL();
    }
  }


  /**
   * A parser that resolves an Identifiable by name and returns its object ID, or {@code -1} if the value is empty or
   * no Identifiable is found. Throws an {@link ExcelException} if the name is not unique or the lookup failed on a
   * malformed URL. It may be configured with the class and namespace to use.
   */
  private static class IdentifiableIdParser extends CachingValueParser<Long> {

    private final Class type;

    private final String namespace;

    private IdentifiableIdParser(Class type, String namespace) {
      this.type = type;
      this.namespace = namespace;
    }

    @Override
    protected Long parseString(String value) throws ExcelException {


      if (StringUtil.isEmpty(value)) {
        // -1 is the empty marker. The cursor is not advanced, and the caller applies its own
        // validation.
        return -1L;
      }

      try {
        final Identifiable result = (Identifiable) SummaIdentifiableFinder.getIdentifiable(value, type, namespace);
        return result.getObjectID();
      }
      catch (ObjectNotFoundException e) {
        // Only a lookup that failed on a malformed URL is escalated. Other not-found cases fall
        // through to -1.
        if (e.getCause() instanceof MalformedURLException) {
          throw new ExcelException(e);
        }
        //Not being able to find it - might just be there is no such Identifiable, so we just return -1 for the caller
        //to apply the actual validation logic.
        return -1L;
      }
      catch (NameNotUniqueException e) {
        //The name matches more than one Identifiable.
        throw new ExcelException(e);
      }
    }

    @Override
    protected boolean isEmptyValue(Long result) {
      // null is tested first because comparing with -1L unboxes the Long.
      return result == null || result == -1L;
    }
  }

  /**
   * Parser instance to use to parse work areas.
   */
  static final ValueParser<String> workAreaParser = new RequiredStringParser(UIText.DE("Arbeitsbereich fehlt"));

  /**
   * Parser instance to use to parse the data level.
   */
  static final ValueParser<String> dataLevelParser = new RequiredStringParser(UIText.DE("Datenebene fehlt"));

  /**
   * Parser instance to use to parse the valuation level.
   */
  static final ValueParser<String> valuationLevelParser = new RequiredStringParser(UIText.DE("Bewertungsebene fehlt"));

  /**
   * Parser instance to use to parse the organisation element.
   */
  static final ValueParser<String> organisationElementParser = new RequiredStringParser(UIText.DE("Element aus dem " +
      "Arbeitsbereich 'Organisationselemente' fehlt"));

  /**
   * Parser instance to use to parse a position or account.
   */
  static final ValueParser<String> positionOrAccountParser = new RequiredStringParser(UIText.DE("Position bzw. Konto " +
      "fehlt"));

  /**
   * Parser instance used to parse an optional value, if the current value is not a periodicity.
   */
  static final ValueParser<String> nonPeriodicityParser = new NonPeriodicityStringParser();

  /**
   * Parser instance to use to parse a periodicity. Throws an exception if the periodicity is not parseable.
   */
  static final ValueParser<Byte> periodicityParser = new PeriodicityParser();

  /**
   * Parser instance to use to parse a date. Throws an exception if the date is not parseable.
   */
  static final ValueParser<Date> dateParser = new DateParser(false);

  /**
   * Parser instance to use to parse a date. Accepts NIL as value and returns NIL if the date is not parseable.
   */
  static final ValueParser<Date> dateOrNilParser = new DateParser(true);

  /**
   * Parser instance to use to parse a transaction currency.
   */
  static final ValueParser<Long> transactionCurrencyParser = new IdentifiableIdParser(TransactionCurrency.class,
      "namespaceTransactionCurrency");

  /**
   * Parser instance to use to parse a display currency.
   */
  static final ValueParser<Long> displayCurrencyParser = new IdentifiableIdParser(DisplayCurrency.class,
      "namespaceDisplayCurrency");

  /**
   * Parser instance to use to parse a legal entity partner.
   */
  static final ValueParser<Long> legalEntityPartnerParser = new IdentifiableIdParser(LegalEntityPartner.class,
      "namespaceLegalEntityPartner");

  /**
   * Parser instance to use to parse a year to date value.
   */
  static final ValueParser<Long> yearToDateParser = new IdentifiableIdParser(YearToDateValue.class,
          YearToDateValue.NAMESPACE_YEAR_TO_DATE);
}
