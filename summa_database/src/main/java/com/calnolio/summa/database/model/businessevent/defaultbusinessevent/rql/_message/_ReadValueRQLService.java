/*
 * Provides the request and response message types for a service that reads values: the request
 * side checks and reads one structured input row per call, and the response side declares and
 * fills one output row of columns. ExecuteRequest checks the reader's columns at construction.
 * Each next() then builds a fresh ValuesRequest over the single-row sub-structure, and its getters
 * turn URIPath columns into loaded resources or fall back to caller defaults. ExecuteResponse
 * fixes the output columns in the order given by the addFields chain. Its ValuesResponse setters
 * and per-column containers all write into one shared ResponseWriter, and write() runs the
 * fillRowData hook before handing the row to the writer.
 */
package com.calnolio.summa.database.model.businessevent.defaultbusinessevent.rql._message;

import com.calnolio.summa.database.model.FinancialValueHolderSplitUpType;
import com.calnolio.summa.database.model.PostingType;
import com.calnolio.summa.database.model.ValueHolderSplitUpType;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.categories.TransactionCategoryRQLCapable;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.types.RQLTransactionType;
import com.calnolio.summa.database.model.datalevel.rql.RQLTimeLevel;
import com.calnolio.summa.database.model.datalevel.rql.RQLValuationLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.rql.RQLConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.displaycurrency.DisplayCurrencyRQLCapable;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.transactioncurrency.TransactionCurrencyRQLCapable;
import com.calnolio.summa.database.model.financial.rql.financialpositionmodel.RQLAccountOrPosition;
import com.calnolio.summa.database.model.legalEntityPartner.rql.PartnerOrPartnerGroup;

import java.util.LinkedList;
import java.util.List;

import ln.base_data.num.Int64;
import ln.base_data.num.Int8;
import ln.base_data.other.Bool;
import ln.base_data.time.financial.PostingPeriod;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.ResourceUtil;
import calnolio.plaf.jre.service.res.messaging.ContractViolationException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.DataStructureField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Request;
import calnolio.plaf.jre.service.res.messaging.RequestReader;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

/**
 * Abstract and with no members of its own, so it only groups the nested request and response types
 * under one name.
 */
public abstract class _ReadValueRQLService {

  /**
   * Checks the expected columns once when constructed, then is walked row by row with next(),
   * which exposes each row as a ValuesRequest.
   */
  public static class ExecuteRequest implements Request {

    /**
     * Top-level reader; each ValuesRequest takes a structured sub-reader from it, so both read the
     * row that next() last advanced to.
     */
    private final RequestReader reader;

    /**
     * Null until the first next() returns true, then replaced on every row; when next() returns
     * false it keeps the previous row's object.
     */
    private ValuesRequest valuesRequest;

    public ExecuteRequest(RequestReader reader)
    throws ResourceException {
      this.reader = reader;

      // The list ends up holding one element, the whole ValuesRequest structure, rather than its
      // nineteen leaf fields.
      List<Field> fields = new LinkedList<>();
      addFields(fields);

      // Column checking runs before any row is read, so a reader with the wrong shape fails here
      // with a ResourceException instead of on a later getter call.
      this.reader.checkColumns(fields.toArray(new Field[fields.size()]));
    }

    /**
     * Returns null if next() has not yet returned true; callers should only use it after a
     * successful next().
     */
    public ValuesRequest getValuesRequest() {
      return valuesRequest;
    }

    @Override
    public boolean next()
    throws ResourceException {
      // The reader is advanced first so that the ValuesRequest below is built from the row just
      // reached; on false nothing new is built.
      boolean next = reader.next();
      try {
        if (next) {
          valuesRequest = new ValuesRequest(reader);
        }
      } catch (ResourceException e) {
        // passThroughException hands back the same instance, so callers receive the original
        // exception with its type and stack unchanged.
        throw passThroughException(e);
      }
      return next;
    }


    /**
     * Registers the structure field that checkColumns validates; adding a leaf field here instead
     * would change the expected column layout.
     */
    private static void addFields(List<Field> fields$) {
      fields$.add(ValuesRequest.STRUCTURE);
    }

    /**
     * Identity helper: returns its argument so it can be used in a throw expression.
     */
    private static ResourceException passThroughException(ResourceException e)
    {
      return e;
    }


    /**
     * View over one row of the ValuesRequest structure; every getter reads lazily from the
     * sub-reader, so values are fetched only when asked for.
     */
    public static class ValuesRequest implements Request {

      /**
       * Created with true as the last argument, like the financial value holder, data level,
       * adjustment level and periodFrom fields; the getters for these take no default value.
       */
      private static final DataField<URIPath> VALUE_HOLDER
      = DataField.valueOf("valuesRequest.valueHolder", URIPath.TYPE, true);

      /**
       * Created with false as the last argument; its getter takes a default that is returned when
       * the column holds no path.
       */
      private static final DataField<URIPath> VALUE_HOLDER_SPLIT_UP_TYPE
      = DataField.valueOf("valuesRequest.valueHolderSplitUpType", URIPath.TYPE, false);

      private static final DataField<URIPath> FINANCIAL_VALUE_HOLDER
      = DataField.valueOf("valuesRequest.financialValueHolder", URIPath.TYPE, true);

      private static final DataField<URIPath> FINANCIAL_VALUE_HOLDER_SPLIT_UP_TYPE
      = DataField.valueOf("valuesRequest.financialValueHolderSplitUpType", URIPath.TYPE, false);

      private static final DataField<URIPath> DATA_LEVEL
      = DataField.valueOf("valuesRequest.dataLevel", URIPath.TYPE, true);

      private static final DataField<URIPath> ADJUSTMENT_LEVEL
      = DataField.valueOf("valuesRequest.adjustmentLevel", URIPath.TYPE, true);

      /**
       * Bool flags such as this one get two getters: one that returns the Bool, and one that
       * unwraps it to a primitive boolean.
       */
      private static final DataField<Bool> EXCLUDE_CONSOLIDATION_VALUES
      = DataField.valueOf("valuesRequest.excludeConsolidationValues", Bool.TYPE, false);

      private static final DataField<Bool> ONLY_CONSOLIDATION_VALUES
      = DataField.valueOf("valuesRequest.onlyConsolidationValues", Bool.TYPE, false);

      /**
       * The only field whose getter checks for null itself and throws a contract violation when
       * the value is absent.
       */
      private static final DataField<PostingPeriod> PERIOD_FROM
      = DataField.valueOf("valuesRequest.periodFrom", PostingPeriod.TYPE, true);

      private static final DataField<PostingPeriod> PERIOD_TO
      = DataField.valueOf("valuesRequest.periodTo", PostingPeriod.TYPE, false);

      private static final DataField<URIPath> PARTNER
      = DataField.valueOf("valuesRequest.partner", URIPath.TYPE, false);

      private static final DataField<Bool> SPLIT_UP_BY_PARTNER
      = DataField.valueOf("valuesRequest.splitUpByPartner", Bool.TYPE, false);

      private static final DataField<URIPath> TRANSACTION_TYPE_CATEGORY
      = DataField.valueOf("valuesRequest.transactionTypeCategory", URIPath.TYPE, false);

      private static final DataField<URIPath> TRANSACTION_TYPE
      = DataField.valueOf("valuesRequest.transactionType", URIPath.TYPE, false);

      private static final DataField<Bool> SPLIT_UP_BY_TRANSACTION_TYPE
      = DataField.valueOf("valuesRequest.splitUpByTransactionType", Bool.TYPE, false);

      private static final DataField<URIPath> TRANSACTION_CURRENCY
      = DataField.valueOf("valuesRequest.transactionCurrency", URIPath.TYPE, false);

      private static final DataField<Bool> SPLIT_UP_BY_TRANSACTION_CURRENCY
      = DataField.valueOf("valuesRequest.splitUpByTransactionCurrency", Bool.TYPE, false);

      private static final DataField<URIPath> DISPLAY_CURRENCY
      = DataField.valueOf("valuesRequest.displayCurrency", URIPath.TYPE, false);

      private static final DataField<Bool> SPLIT_UP_BY_POSTING_TYPE
      = DataField.valueOf("valuesRequest.splitUpByPostingType", Bool.TYPE, false);


      /**
       * Named "ValuesRequest" and made of the nineteen fields above; this is the single field
       * ExecuteRequest passes to checkColumns.
       */
      private static final DataStructureField STRUCTURE
      = new DataStructureField("ValuesRequest", new Field[] {
        VALUE_HOLDER
      , VALUE_HOLDER_SPLIT_UP_TYPE
      , FINANCIAL_VALUE_HOLDER
      , FINANCIAL_VALUE_HOLDER_SPLIT_UP_TYPE
      , DATA_LEVEL
      , ADJUSTMENT_LEVEL
      , EXCLUDE_CONSOLIDATION_VALUES
      , ONLY_CONSOLIDATION_VALUES
      , PERIOD_FROM
      , PERIOD_TO
      , PARTNER
      , SPLIT_UP_BY_PARTNER
      , TRANSACTION_TYPE_CATEGORY
      , TRANSACTION_TYPE
      , SPLIT_UP_BY_TRANSACTION_TYPE
      , TRANSACTION_CURRENCY
      , SPLIT_UP_BY_TRANSACTION_CURRENCY
      , DISPLAY_CURRENCY
      , SPLIT_UP_BY_POSTING_TYPE
      });

      /**
       * Sub-reader scoped to STRUCTURE, obtained from the top-level reader for the current row.
       */
      private final RequestReader reader;

      /**
       * Private, so instances come only from ExecuteRequest.next().
       */
      private ValuesRequest(RequestReader requestReader$)
      throws ResourceException {
        this.reader = requestReader$.getReader(STRUCTURE);
        // Makes the structure hold exactly one row for each outer row, so every getter reads a
        // single value rather than a list.
        reader.checkSingleRow();
      }


      public RQLAccountOrPosition getValueHolder()
      throws ResourceException {
        // Passes null as the default and hands the path to loadResource without a null check,
        // unlike the optional resource getters further down.
        URIPath currentPath$ = reader.getData(VALUE_HOLDER, null);
        return ResourceUtil.loadResource(RQLAccountOrPosition.class
        , currentPath$
        );
      }



      /**
       * Optional resource getter: when the column is absent the default is returned and nothing is
       * loaded; otherwise the path is resolved with loadResource into a ValueHolderSplitUpType.
       */
      public ValueHolderSplitUpType getValueHolderSplitUpType(ValueHolderSplitUpType defaultValue)
      throws ResourceException {
        URIPath currentPath$ = reader.getData(VALUE_HOLDER_SPLIT_UP_TYPE, null);
        try {
          // Returning here skips loadResource entirely; a caller passing null as the default
          // therefore gets null back for a missing column.
          if (currentPath$ == null) {
            return defaultValue;
          }
          return ResourceUtil.loadResource(ValueHolderSplitUpType.class
        , currentPath$
        );
        } catch (ResourceException e) {
          // Any ResourceException from loading is rethrown as the same instance.
          throw passThroughException(e);
        }
      }





      /**
       * Same pattern as getValueHolder: there is no default, and the read path goes straight to
       * loadResource as an RQLConsolidatableElement.
       */
      public RQLConsolidatableElement getFinancialValueHolder()
      throws ResourceException {
        URIPath currentPath$ = reader.getData(FINANCIAL_VALUE_HOLDER, null);
        return ResourceUtil.loadResource(RQLConsolidatableElement.class
        , currentPath$
        );
      }



      /**
       * Optional getter: a missing column yields defaultValue, otherwise the path is loaded as a
       * FinancialValueHolderSplitUpType.
       */
      public FinancialValueHolderSplitUpType getFinancialValueHolderSplitUpType(FinancialValueHolderSplitUpType defaultValue)
      throws ResourceException {
        URIPath currentPath$ = reader.getData(FINANCIAL_VALUE_HOLDER_SPLIT_UP_TYPE, null);
        try {
          if (currentPath$ == null) {
            return defaultValue;
          }
          return ResourceUtil.loadResource(FinancialValueHolderSplitUpType.class
        , currentPath$
        );
        } catch (ResourceException e) {
          throw passThroughException(e);
        }
      }





      /**
       * The dataLevel column is loaded as an RQLTimeLevel; no default can be given.
       */
      public RQLTimeLevel getDataLevel()
      throws ResourceException {
        URIPath currentPath$ = reader.getData(DATA_LEVEL, null);
        return ResourceUtil.loadResource(RQLTimeLevel.class
        , currentPath$
        );
      }



      /**
       * The adjustmentLevel column is loaded as an RQLValuationLevel; no default can be given.
       */
      public RQLValuationLevel getAdjustmentLevel()
      throws ResourceException {
        URIPath currentPath$ = reader.getData(ADJUSTMENT_LEVEL, null);
        return ResourceUtil.loadResource(RQLValuationLevel.class
        , currentPath$
        );
      }


      /**
       * The default goes straight to reader.getData, which returns the stored Bool or that
       * default.
       */
      public Bool
      getExcludeConsolidationValues(Bool defaultValue)
      throws ResourceException {
        return reader.getData(EXCLUDE_CONSOLIDATION_VALUES, defaultValue);
      }

      /**
       * Boxes the default so that getData can return it. For example, with the column absent and
       * defaultValue true, getData returns Bool true and the method returns true.
       */
      public boolean isExcludeConsolidationValues(boolean defaultValue)
      throws ResourceException {
        return reader.getData(EXCLUDE_CONSOLIDATION_VALUES
        , Bool.valueOf(defaultValue)
        ).booleanValue();
      }


      /**
       * Same read as the exclude flag, on the onlyConsolidationValues column; the two flags are
       * read independently, and nothing here checks them against each other.
       */
      public Bool
      getOnlyConsolidationValues(Bool defaultValue)
      throws ResourceException {
        return reader.getData(ONLY_CONSOLIDATION_VALUES, defaultValue);
      }

      /**
       * Primitive variant; the default is boxed with Bool.valueOf and the result is unboxed with
       * booleanValue.
       */
      public boolean isOnlyConsolidationValues(boolean defaultValue)
      throws ResourceException {
        return reader.getData(ONLY_CONSOLIDATION_VALUES
        , Bool.valueOf(defaultValue)
        ).booleanValue();
      }



      public PostingPeriod
      getPeriodFrom()
      throws ResourceException {
        // Read with a null default so that an absent value can be told apart and rejected below.
        PostingPeriod data = reader.getData(PERIOD_FROM, null);
        try {
          if (data != null) {
            return data;
          } else {
            // The error names PERIOD_FROM, so the report points at the missing column; it is
            // raised inside the try, and any ResourceException from there is rethrown unchanged.
            throw ContractViolationException.mandatoryDataMissing(PERIOD_FROM);
          }
        } catch (ResourceException e) {
          throw passThroughException(e);
        }
      }


      /**
       * Unlike periodFrom this is optional; getData returns defaultValue when the column is empty.
       */
      public PostingPeriod
      getPeriodTo(PostingPeriod defaultValue)
      throws ResourceException {
        return reader.getData(PERIOD_TO, defaultValue);
      }





      /**
       * Optional getter: a missing column yields defaultValue, otherwise the path is loaded as a
       * PartnerOrPartnerGroup.
       */
      public PartnerOrPartnerGroup getPartner(PartnerOrPartnerGroup defaultValue)
      throws ResourceException {
        URIPath currentPath$ = reader.getData(PARTNER, null);
        try {
          if (currentPath$ == null) {
            return defaultValue;
          }
          return ResourceUtil.loadResource(PartnerOrPartnerGroup.class
        , currentPath$
        );
        } catch (ResourceException e) {
          throw passThroughException(e);
        }
      }


      /**
       * Returns the stored splitUpByPartner flag, or defaultValue when it is absent.
       */
      public Bool
      getSplitUpByPartner(Bool defaultValue)
      throws ResourceException {
        return reader.getData(SPLIT_UP_BY_PARTNER, defaultValue);
      }

      /**
       * Primitive variant of the partner split flag, with the same boxing of the default as the
       * other is-getters.
       */
      public boolean isSplitUpByPartner(boolean defaultValue)
      throws ResourceException {
        return reader.getData(SPLIT_UP_BY_PARTNER
        , Bool.valueOf(defaultValue)
        ).booleanValue();
      }




      /**
       * Optional getter: a missing column yields defaultValue, otherwise the path is loaded as a
       * TransactionCategoryRQLCapable.
       */
      public TransactionCategoryRQLCapable getTransactionTypeCategory(TransactionCategoryRQLCapable defaultValue)
      throws ResourceException {
        URIPath currentPath$ = reader.getData(TRANSACTION_TYPE_CATEGORY, null);
        try {
          if (currentPath$ == null) {
            return defaultValue;
          }
          return ResourceUtil.loadResource(TransactionCategoryRQLCapable.class
        , currentPath$
        );
        } catch (ResourceException e) {
          throw passThroughException(e);
        }
      }





      /**
       * Optional getter for the transactionType column; it is read separately from the category
       * above, and either may be present alone.
       */
      public RQLTransactionType getTransactionType(RQLTransactionType defaultValue)
      throws ResourceException {
        URIPath currentPath$ = reader.getData(TRANSACTION_TYPE, null);
        try {
          if (currentPath$ == null) {
            return defaultValue;
          }
          return ResourceUtil.loadResource(RQLTransactionType.class
        , currentPath$
        );
        } catch (ResourceException e) {
          throw passThroughException(e);
        }
      }


      /**
       * Returns the stored splitUpByTransactionType flag, or defaultValue when it is absent.
       */
      public Bool
      getSplitUpByTransactionType(Bool defaultValue)
      throws ResourceException {
        return reader.getData(SPLIT_UP_BY_TRANSACTION_TYPE, defaultValue);
      }

      /**
       * Primitive variant of the transaction-type split flag.
       */
      public boolean isSplitUpByTransactionType(boolean defaultValue)
      throws ResourceException {
        return reader.getData(SPLIT_UP_BY_TRANSACTION_TYPE
        , Bool.valueOf(defaultValue)
        ).booleanValue();
      }



      /**
       * Optional getter: a missing column yields defaultValue, otherwise the path is loaded as a
       * TransactionCurrencyRQLCapable.
       */
      public TransactionCurrencyRQLCapable getTransactionCurrency(TransactionCurrencyRQLCapable defaultValue)
      throws ResourceException {
        URIPath currentPath$ = reader.getData(TRANSACTION_CURRENCY, null);
        try {
          if (currentPath$ == null) {
            return defaultValue;
          }
          return ResourceUtil.loadResource(TransactionCurrencyRQLCapable.class
        , currentPath$
        );
        } catch (ResourceException e) {
          throw passThroughException(e);
        }
      }


      /**
       * Returns the stored splitUpByTransactionCurrency flag, or defaultValue when it is absent.
       */
      public Bool
      getSplitUpByTransactionCurrency(Bool defaultValue)
      throws ResourceException {
        return reader.getData(SPLIT_UP_BY_TRANSACTION_CURRENCY, defaultValue);
      }

      /**
       * Primitive variant of the transaction-currency split flag.
       */
      public boolean isSplitUpByTransactionCurrency(boolean defaultValue)
      throws ResourceException {
        return reader.getData(SPLIT_UP_BY_TRANSACTION_CURRENCY
        , Bool.valueOf(defaultValue)
        ).booleanValue();
      }



      /**
       * Optional getter: a missing column yields defaultValue, otherwise the path is loaded as a
       * DisplayCurrencyRQLCapable; there is no split flag for this column.
       */
      public DisplayCurrencyRQLCapable getDisplayCurrency(DisplayCurrencyRQLCapable defaultValue)
      throws ResourceException {
        URIPath currentPath$ = reader.getData(DISPLAY_CURRENCY, null);
        try {
          if (currentPath$ == null) {
            return defaultValue;
          }
          return ResourceUtil.loadResource(DisplayCurrencyRQLCapable.class
        , currentPath$
        );
        } catch (ResourceException e) {
          throw passThroughException(e);
        }
      }


      /**
       * Returns the stored splitUpByPostingType flag, or defaultValue when it is absent.
       */
      public Bool
      getSplitUpByPostingType(Bool defaultValue)
      throws ResourceException {
        return reader.getData(SPLIT_UP_BY_POSTING_TYPE, defaultValue);
      }

      /**
       * Primitive variant of the posting-type split flag.
       */
      public boolean isSplitUpByPostingType(boolean defaultValue)
      throws ResourceException {
        return reader.getData(SPLIT_UP_BY_POSTING_TYPE
        , Bool.valueOf(defaultValue)
        ).booleanValue();
      }


      /**
       * Delegates to the structured sub-reader, so it reports on this row's ValuesRequest content
       * and not on the whole outer reader.
       */
      public boolean isReaderContentEmpty()
      {
        return reader.isReaderContentEmpty();
      }


      /**
       * Identity helper: rethrowing its result keeps the caught exception unchanged.
       */
      private static ResourceException passThroughException(ResourceException e)
      {
        return e;
      }


    }

  }

  /**
   * Owns the writer for one output row: it declares the columns at construction and exposes the
   * ValuesResponse that sets them.
   */
  public static class ExecuteResponse implements Response {

    private final ResponseWriter writer;

    /**
     * Built once per ExecuteResponse and never replaced, so every setter call goes to the same
     * writer.
     */
    private final ValuesResponse valuesResponse;

    public ExecuteResponse(ResponseWriter writer) {
      this.writer = writer;

      // Created before setColumns runs; constructing it only stores the writer in each container
      // and writes no data.
      valuesResponse = new ValuesResponse(this.writer);

      List<Field> fields = new LinkedList<>();
      addFields(fields);

      // Declares the twelve output columns in the order produced by ValuesResponse.addFields.
      this.writer.setColumns(fields.toArray(new Field[fields.size()]));
    }

    public ValuesResponse getValuesResponse() {
      return valuesResponse;
    }

    /**
     * Empty here; write() calls it just before the row is written, so an overriding subclass can
     * set remaining data at that point.
     */
    public void fillRowData()
    throws ResourceException {
    }

    public void write()
    throws ResourceException {
      fillRowData();
      // fillRowData must come first, or whatever it sets would miss this write.
      writer.write(true);
    }

    /**
     * Delegates entirely to ValuesResponse, which builds the full column order.
     */
    private static void addFields(List<Field> fields$) {
      ValuesResponse.addFields(fields$);
    }

    /**
     * Setter facade for one output row: plain values go straight to the writer, and resource
     * references go through one container per column.
     */
    public static class ValuesResponse implements Response {

      /**
       * PERIOD, VALUE and DECIMAL_DIGITS are the three columns this class writes directly; the
       * others belong to the containers.
       */
      private static final DataField<PostingPeriod> PERIOD
      = DataField.valueOf("valuesResponse.period", PostingPeriod.TYPE, true);

      private static final DataField<Int64> VALUE
      = DataField.valueOf("valuesResponse.value", Int64.TYPE, true);

      private static final DataField<Int8> DECIMAL_DIGITS
      = DataField.valueOf("valuesResponse.decimalDigits", Int8.TYPE, true);

      /**
       * Shared with all nine containers, so every setter writes into the same row.
       */
      private final ResponseWriter writer;

      private final ValueHolderContainer valueHolderContainer;

      private final FinancialValueHolderContainer financialValueHolderContainer;

      private final DataLevelContainer dataLevelContainer;

      private final AdjustmentLevelContainer adjustmentLevelContainer;

      private final PartnerContainer partnerContainer;

      private final TransactionTypeContainer transactionTypeContainer;

      private final TransactionCurrencyContainer transactionCurrencyContainer;

      private final DisplayCurrencyContainer displayCurrencyContainer;

      private final PostingTypeContainer postingTypeContainer;

      /**
       * Private, so only ExecuteResponse creates it; each container gets the same writer instance.
       */
      private ValuesResponse(ResponseWriter writer$) {
        this.writer = writer$;

        valueHolderContainer = new ValueHolderContainer(writer);

        financialValueHolderContainer = new FinancialValueHolderContainer(writer);

        dataLevelContainer = new DataLevelContainer(writer);

        adjustmentLevelContainer = new AdjustmentLevelContainer(writer);

        partnerContainer = new PartnerContainer(writer);

        transactionTypeContainer = new TransactionTypeContainer(writer);

        transactionCurrencyContainer = new TransactionCurrencyContainer(writer);

        displayCurrencyContainer = new DisplayCurrencyContainer(writer);

        postingTypeContainer = new PostingTypeContainer(writer);
      }

      /**
       * Resource setters are final and delegate to their container, which stores only the resource
       * path, or URIPath.NIL for null.
       */
      public final void setValueHolder(RQLAccountOrPosition rqlaccountorposition)
      {
        valueHolderContainer.setRQLAccountOrPosition(rqlaccountorposition);
      }

      public final void setFinancialValueHolder(RQLConsolidatableElement rqlconsolidatableelement)
      {
        financialValueHolderContainer.setRQLConsolidatableElement(rqlconsolidatableelement);
      }

      public final void setDataLevel(RQLTimeLevel rqltimelevel)
      {
        dataLevelContainer.setRQLTimeLevel(rqltimelevel);
      }

      public final void setAdjustmentLevel(RQLValuationLevel rqlvaluationlevel)
      {
        adjustmentLevelContainer.setRQLValuationLevel(rqlvaluationlevel);
      }

      public void
      setPeriod(PostingPeriod period)
      {
        // Written as passed; unlike the resource setters, there is no null mapping.
        writer.setData(PERIOD, period);
      }

      public final void setPartner(PartnerOrPartnerGroup partnerorpartnergroup)
      {
        partnerContainer.setPartnerOrPartnerGroup(partnerorpartnergroup);
      }

      public final void setTransactionType(RQLTransactionType rqltransactiontype)
      {
        transactionTypeContainer.setRQLTransactionType(rqltransactiontype);
      }

      public final void setTransactionCurrency(TransactionCurrencyRQLCapable transactioncurrencyrqlcapable)
      {
        transactionCurrencyContainer.setTransactionCurrencyRQLCapable(transactioncurrencyrqlcapable);
      }

      public final void setDisplayCurrency(DisplayCurrencyRQLCapable displaycurrencyrqlcapable)
      {
        displayCurrencyContainer.setDisplayCurrencyRQLCapable(displaycurrencyrqlcapable);
      }

      public void
      setValue(Int64 value)
      {
        // Writes the Int64 as given.
        writer.setData(VALUE, value);
      }

      public void setValue(long value)
      {
        // Convenience overload: wraps the primitive with Int64.valueOf, so setValue(42L) stores
        // Int64 42.
        writer.setData(VALUE
        , Int64.valueOf(value)
        );
      }


      public void
      setDecimalDigits(Int8 decimaldigits)
      {
        // Writes the Int8 as given.
        writer.setData(DECIMAL_DIGITS, decimaldigits);
      }

      public void setDecimalDigits(byte decimaldigits)
      {
        // Convenience overload: wraps the byte with Int8.valueOf before writing.
        writer.setData(DECIMAL_DIGITS
        , Int8.valueOf(decimaldigits)
        );
      }


      public final void setPostingType(PostingType postingtype)
      {
        postingTypeContainer.setPostingType(postingtype);
      }


      public void fillRowData()
      throws ResourceException {
      }

      /**
       * This order defines the output column order passed to setColumns; reordering these calls
       * changes the layout consumers see.
       */
      private static void addFields(List<Field> fields$) {
        ValueHolderContainer.addFields(fields$);

        FinancialValueHolderContainer.addFields(fields$);

        DataLevelContainer.addFields(fields$);

        AdjustmentLevelContainer.addFields(fields$);

        // Period sits between the adjustment level and partner columns, not with the other
        // directly written fields.
        fields$.add(PERIOD);
        PartnerContainer.addFields(fields$);

        TransactionTypeContainer.addFields(fields$);

        TransactionCurrencyContainer.addFields(fields$);

        DisplayCurrencyContainer.addFields(fields$);

        // Value and decimal digits come after display currency and just before the posting type,
        // the last column.
        fields$.add(VALUE);
        fields$.add(DECIMAL_DIGITS);
        PostingTypeContainer.addFields(fields$);
      }


      /**
       * Writes the value holder as a path column; its private constructor lets only ValuesResponse
       * create it.
       */
      public static class ValueHolderContainer implements Response {

        private static final DataField<URIPath> FIELD
        = DataField.valueOf("valuesResponse.valueHolder", URIPath.TYPE, true);

        private final ResponseWriter writer;

        private ValueHolderContainer(ResponseWriter writer) {
          this.writer = writer;
        }
 
        public void setRQLAccountOrPosition(@Nullable RQLAccountOrPosition rqlaccountorposition) {
          // A null resource is written as URIPath.NIL, so the column always receives a value;
          // otherwise the resource's own path is stored.
          writer.setData(FIELD, (rqlaccountorposition == null ? URIPath.NIL : rqlaccountorposition.getPath()));
        }


        public void fillRowData() {
        }

        /**
         * Contributes this container's single column to the shared field list.
         */
        private static void addFields(List<Field> fields$) {
          fields$.add(FIELD);
        }

      }

      /**
       * Writes the financial value holder as a path column, with NIL for null.
       */
      public static class FinancialValueHolderContainer implements Response {

        private static final DataField<URIPath> FIELD
        = DataField.valueOf("valuesResponse.financialValueHolder", URIPath.TYPE, true);

        private final ResponseWriter writer;

        private FinancialValueHolderContainer(ResponseWriter writer) {
          this.writer = writer;
        }
 
        public void setRQLConsolidatableElement(@Nullable RQLConsolidatableElement rqlconsolidatableelement) {
          writer.setData(FIELD, (rqlconsolidatableelement == null ? URIPath.NIL : rqlconsolidatableelement.getPath()));
        }


        public void fillRowData() {
        }

        private static void addFields(List<Field> fields$) {
          fields$.add(FIELD);
        }

      }

      /**
       * Writes the data level as a path column, with NIL for null.
       */
      public static class DataLevelContainer implements Response {

        private static final DataField<URIPath> FIELD
        = DataField.valueOf("valuesResponse.dataLevel", URIPath.TYPE, true);

        private final ResponseWriter writer;

        private DataLevelContainer(ResponseWriter writer) {
          this.writer = writer;
        }
 
        public void setRQLTimeLevel(@Nullable RQLTimeLevel rqltimelevel) {
          writer.setData(FIELD, (rqltimelevel == null ? URIPath.NIL : rqltimelevel.getPath()));
        }


        public void fillRowData() {
        }

        private static void addFields(List<Field> fields$) {
          fields$.add(FIELD);
        }

      }

      /**
       * Writes the adjustment level as a path column, with NIL for null.
       */
      public static class AdjustmentLevelContainer implements Response {

        private static final DataField<URIPath> FIELD
        = DataField.valueOf("valuesResponse.adjustmentLevel", URIPath.TYPE, true);

        private final ResponseWriter writer;

        private AdjustmentLevelContainer(ResponseWriter writer) {
          this.writer = writer;
        }
 
        public void setRQLValuationLevel(@Nullable RQLValuationLevel rqlvaluationlevel) {
          writer.setData(FIELD, (rqlvaluationlevel == null ? URIPath.NIL : rqlvaluationlevel.getPath()));
        }


        public void fillRowData() {
        }

        private static void addFields(List<Field> fields$) {
          fields$.add(FIELD);
        }

      }

      /**
       * Writes the partner or partner group as a path column, with NIL for null.
       */
      public static class PartnerContainer implements Response {

        private static final DataField<URIPath> FIELD
        = DataField.valueOf("valuesResponse.partner", URIPath.TYPE, true);

        private final ResponseWriter writer;

        private PartnerContainer(ResponseWriter writer) {
          this.writer = writer;
        }
 
        public void setPartnerOrPartnerGroup(@Nullable PartnerOrPartnerGroup partnerorpartnergroup) {
          writer.setData(FIELD, (partnerorpartnergroup == null ? URIPath.NIL : partnerorpartnergroup.getPath()));
        }


        public void fillRowData() {
        }

        private static void addFields(List<Field> fields$) {
          fields$.add(FIELD);
        }

      }

      /**
       * Writes the transaction type as a path column, with NIL for null.
       */
      public static class TransactionTypeContainer implements Response {

        private static final DataField<URIPath> FIELD
        = DataField.valueOf("valuesResponse.transactionType", URIPath.TYPE, true);

        private final ResponseWriter writer;

        private TransactionTypeContainer(ResponseWriter writer) {
          this.writer = writer;
        }
 
        public void setRQLTransactionType(@Nullable RQLTransactionType rqltransactiontype) {
          writer.setData(FIELD, (rqltransactiontype == null ? URIPath.NIL : rqltransactiontype.getPath()));
        }


        public void fillRowData() {
        }

        private static void addFields(List<Field> fields$) {
          fields$.add(FIELD);
        }

      }

      /**
       * Writes the transaction currency as a path column, with NIL for null.
       */
      public static class TransactionCurrencyContainer implements Response {

        private static final DataField<URIPath> FIELD
        = DataField.valueOf("valuesResponse.transactionCurrency", URIPath.TYPE, true);

        private final ResponseWriter writer;

        private TransactionCurrencyContainer(ResponseWriter writer) {
          this.writer = writer;
        }
 
        public void setTransactionCurrencyRQLCapable(@Nullable TransactionCurrencyRQLCapable transactioncurrencyrqlcapable) {
          writer.setData(FIELD, (transactioncurrencyrqlcapable == null ? URIPath.NIL : transactioncurrencyrqlcapable.getPath()));
        }


        public void fillRowData() {
        }

        private static void addFields(List<Field> fields$) {
          fields$.add(FIELD);
        }

      }

      /**
       * Writes the display currency as a path column, with NIL for null.
       */
      public static class DisplayCurrencyContainer implements Response {

        private static final DataField<URIPath> FIELD
        = DataField.valueOf("valuesResponse.displayCurrency", URIPath.TYPE, true);

        private final ResponseWriter writer;

        private DisplayCurrencyContainer(ResponseWriter writer) {
          this.writer = writer;
        }
 
        public void setDisplayCurrencyRQLCapable(@Nullable DisplayCurrencyRQLCapable displaycurrencyrqlcapable) {
          writer.setData(FIELD, (displaycurrencyrqlcapable == null ? URIPath.NIL : displaycurrencyrqlcapable.getPath()));
        }


        public void fillRowData() {
        }

        private static void addFields(List<Field> fields$) {
          fields$.add(FIELD);
        }

      }

      /**
       * Writes the posting type as a path column; it supplies the final column in the order built
       * by ValuesResponse.addFields.
       */
      public static class PostingTypeContainer implements Response {

        private static final DataField<URIPath> FIELD
        = DataField.valueOf("valuesResponse.postingType", URIPath.TYPE, true);

        private final ResponseWriter writer;

        private PostingTypeContainer(ResponseWriter writer) {
          this.writer = writer;
        }
 
        public void setPostingType(@Nullable PostingType postingtype) {
          // Null becomes URIPath.NIL, otherwise the posting type's own path is written.
          writer.setData(FIELD, (postingtype == null ? URIPath.NIL : postingtype.getPath()));
        }


        public void fillRowData() {
        }

        private static void addFields(List<Field> fields$) {
          fields$.add(FIELD);
        }

      }

    }

  }

}
