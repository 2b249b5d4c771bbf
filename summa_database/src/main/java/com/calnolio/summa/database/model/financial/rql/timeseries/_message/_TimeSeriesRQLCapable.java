/*
 * Defines the request and response messages for reading and updating one time series over the
 * resource messaging layer. Read is a response. Its constructor declares every column once, in a
 * fixed order. Scalar setters write into the current row, and small nested containers turn
 * referenced objects into their paths, or URIPath.NIL for null. fillRowData then streams the
 * values and children iterators into table rows, so both iterators must be set first. Update is a
 * request. Its constructor validates the incoming columns and the single row, and its getters
 * return each field or the caller's default, loading referenced resources from their paths.
 */
package com.calnolio.summa.database.model.financial.rql.timeseries._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.PeriodView;
import com.calnolio.summa.database.model.TimeSeries;
import com.calnolio.summa.database.model.financial.rql.financialpositionmodel.FinancialPositionModelRQLCapable;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.num.Decimal5;
import ln.base_data.num.Int32;
import ln.base_data.other.RowFormat;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.time.financial.PostingPeriod;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.ResourceUtil;
import calnolio.plaf.jre.service.res.messaging.ContractViolationException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.IndexField;
import calnolio.plaf.jre.service.res.messaging.Request;
import calnolio.plaf.jre.service.res.messaging.RequestReader;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;
import calnolio.plaf.jre.service.res.messaging.TableField;

import org.jetbrains.annotations.Nullable;

public abstract class _TimeSeriesRQLCapable {
  public static class Read implements Response {

    /**
     * Writes the parent reference into the shared row writer as a path. It keeps no row data of
     * its own, so fillRowData does nothing and the value goes out only through the setter.
     */
    public static class ParentContainer implements Response {

      private static final DataField<URIPath> parentColumn = DataField.valueOf("parent", URIPath.TYPE, true);

      private final ResponseWriter writer;

      private ParentContainer(final ResponseWriter writer) {
        super();
        this.writer = writer;
      }

      @Override
      public void fillRowData() {
      }

      public void setRQLHierarchyElement(@Nullable final RQLHierarchyElement element) {
        // A null element writes URIPath.NIL instead of leaving the column unset, so once this is
        // called the column holds a value.
        this.writer.setData(parentColumn, element == null ? URIPath.NIL : element.getPath());
      }

      /**
       * Called only from Read.addColumns, which decides where the parent column sits among the
       * others.
       */
      private static void addColumns(final List<Field> columns) {
        columns.add(parentColumn);
      }
    }

    /**
     * Same pattern as ParentContainer, for the financial position model: a null model is written
     * as URIPath.NIL.
     */
    public static class AccountHierarchyContainer implements Response {

      private static final DataField<URIPath> accountHierarchyColumn = DataField.valueOf("accountHierarchy", URIPath.TYPE, true);

      private final ResponseWriter writer;

      private AccountHierarchyContainer(final ResponseWriter writer) {
        super();
        this.writer = writer;
      }

      @Override
      public void fillRowData() {
      }

      public void setFinancialPositionModelRQLCapable(@Nullable final FinancialPositionModelRQLCapable model) {
        this.writer.setData(accountHierarchyColumn, model == null ? URIPath.NIL : model.getPath());
      }

      private static void addColumns(final List<Field> columns) {
        columns.add(accountHierarchyColumn);
      }
    }

    /**
     * Same pattern as ParentContainer, for the time series type: a null type is written as
     * URIPath.NIL.
     */
    public static class TimeSeriesTypeContainer implements Response {

      private static final DataField<URIPath> timeSeriesTypeColumn = DataField.valueOf("timeSeriesType", URIPath.TYPE, true);

      private final ResponseWriter writer;

      private TimeSeriesTypeContainer(final ResponseWriter writer) {
        super();
        this.writer = writer;
      }

      @Override
      public void fillRowData() {
      }

      public void setTimeSeries(@Nullable final TimeSeries type) {
        this.writer.setData(timeSeriesTypeColumn, type == null ? URIPath.NIL : type.getPath());
      }

      private static void addColumns(final List<Field> columns) {
        columns.add(timeSeriesTypeColumn);
      }
    }

    /**
     * Same pattern as ParentContainer, for the period view: a null view is written as URIPath.NIL.
     */
    public static class PeriodViewContainer implements Response {

      private static final DataField<URIPath> periodViewColumn = DataField.valueOf("periodView", URIPath.TYPE, true);

      private final ResponseWriter writer;

      private PeriodViewContainer(final ResponseWriter writer) {
        super();
        this.writer = writer;
      }

      @Override
      public void fillRowData() {
      }

      public void setPeriodView(@Nullable final PeriodView periodView) {
        this.writer.setData(periodViewColumn, periodView == null ? URIPath.NIL : periodView.getPath());
      }

      private static void addColumns(final List<Field> columns) {
        columns.add(periodViewColumn);
      }
    }

    /**
     * Writes one child per table row together with a running index. Unlike the other containers,
     * it writes through the writer's table writer rather than through the row writer itself.
     */
    public static class ChildrenContainer implements Response {

      private static final DataField<URIPath> childrenColumn = DataField.valueOf("children", URIPath.TYPE, true);
      private static final IndexField childrenIndexColumn = new IndexField("childrenIndex");
      private static final TableField childrenTableColumn = new TableField("childrenContainer", childrenIndexColumn, childrenColumn);

      private final ResponseWriter writer;
      /**
       * Counts the children written since construction and is never reset, so the indexes keep
       * rising if fillRowData runs more than once on the same Read.
       */
      private int rowCount = 0;

      private ChildrenContainer(final ResponseWriter writer) {
        super();
        this.writer = writer.getTableWriter();
      }

      @Override
      public void fillRowData() {
      }

      public void setRQLHierarchyElement(@Nullable final RQLHierarchyElement element) {
        // Post-increment: the first child gets index 0, the second gets 1, and so on. A null child
        // still uses up an index and writes URIPath.NIL.
        this.writer.setData(childrenIndexColumn, Int32.valueOf(this.rowCount++));
        this.writer.setData(childrenColumn, element == null ? URIPath.NIL : element.getPath());
      }

      private static void addColumns(final List<Field> columns) {
        columns.add(childrenIndexColumn);
        columns.add(childrenColumn);
      }
    }

    private static final DataField<Name> nameColumn = DataField.valueOf("name", Name.TYPE, true);
    private static final DataField<AnyName> anyNameColumn = DataField.valueOf("anyName", AnyName.TYPE, true);
    private static final DataField<NameAndAttributes> nameAndAttributesColumn = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, true);
    private static final DataField<Int32> levelColumn = DataField.valueOf("level", Int32.TYPE, true);
    private static final DataField<Symbol> iconColumn = DataField.valueOf("icon", Symbol.TYPE, true);
    private static final DataField<RowFormat> rowFormatColumn = DataField.valueOf("rowFormat", RowFormat.TYPE, true);
    private static final DataField<PostingPeriod> periodFromColumn = DataField.valueOf("periodFrom", PostingPeriod.TYPE, true);
    private static final DataField<PostingPeriod> periodToColumn = DataField.valueOf("periodTo", PostingPeriod.TYPE, true);
    /**
     * valuesIndex and values form the repeated part of each row. Only fillRowData writes the
     * index; no setter does.
     */
    private static final IndexField valuesIndexColumn = new IndexField("valuesIndex");
    private static final DataField<Decimal5> valuesColumn = DataField.valueOf("values", Decimal5.TYPE, true);
    /**
     * writer carries the scalar columns and is shared with the four single-value containers.
     * tableWriter carries the values rows written in fillRowData.
     */
    private final ResponseWriter writer;
    private final ResponseWriter tableWriter;
    private final ParentContainer parentContainer;
    private final AccountHierarchyContainer accountHierarchyContainer;
    private final TimeSeriesTypeContainer timeSeriesTypeContainer;
    private final PeriodViewContainer periodViewContainer;
    /**
     * Both iterators start null and are only assigned by their setters. fillRowData reports
     * missing data if either is still null when it runs.
     */
    private Iterator<? extends Decimal5> valuesIterator;
    private Iterator<? extends RQLHierarchyElement> childrenIterator;
    private final ChildrenContainer childrenContainer;

    /**
     * The containers are built first, all sharing this writer. Then the column list is assembled
     * and passed to setColumns once. The order in addColumns becomes the column order of the
     * response.
     */
    public Read(final ResponseWriter writer) {
      super();
      this.writer = writer;
      this.tableWriter = this.writer.getTableWriter();
      this.parentContainer = new ParentContainer(this.writer);
      this.accountHierarchyContainer = new AccountHierarchyContainer(this.writer);
      this.timeSeriesTypeContainer = new TimeSeriesTypeContainer(this.writer);
      this.periodViewContainer = new PeriodViewContainer(this.writer);
      this.childrenContainer = new ChildrenContainer(this.writer);

      final List<Field> columns = new LinkedList<>();
      addColumns(columns);
      this.writer.setColumns(columns.toArray(new Field[columns.size()]));
    }

    public void setName(final Name name) {
      this.writer.setData(nameColumn, name);
    }

    public void setAnyName(final AnyName anyName) {
      this.writer.setData(anyNameColumn, anyName);
    }

    public void setNameAndAttributes(final NameAndAttributes nameAndAttributes) {
      this.writer.setData(nameAndAttributesColumn, nameAndAttributes);
    }

    /**
     * Delegates to the container, so a null parent is written as URIPath.NIL rather than passed to
     * the writer.
     */
    public final void setParent(final RQLHierarchyElement parent) {
      this.parentContainer.setRQLHierarchyElement(parent);
    }

    public void setLevel(final Int32 level) {
      this.writer.setData(levelColumn, level);
    }

    /**
     * Convenience overload that wraps a plain int: for example, 2 is written as Int32.valueOf(2).
     */
    public void setLevel(final int level) {
      this.writer.setData(levelColumn, Int32.valueOf(level));
    }

    public void setIcon(final Symbol icon) {
      this.writer.setData(iconColumn, icon);
    }

    public final void setAccountHierarchy(final FinancialPositionModelRQLCapable model) {
      this.accountHierarchyContainer.setFinancialPositionModelRQLCapable(model);
    }

    public void setRowFormat(final RowFormat rowFormat) {
      this.writer.setData(rowFormatColumn, rowFormat);
    }

    public final void setTimeSeriesType(final TimeSeries type) {
      this.timeSeriesTypeContainer.setTimeSeries(type);
    }

    public void setPeriodFrom(final PostingPeriod periodFrom) {
      this.writer.setData(periodFromColumn, periodFrom);
    }

    public void setPeriodTo(final PostingPeriod periodTo) {
      this.writer.setData(periodToColumn, periodTo);
    }

    public final void setPeriodView(final PeriodView periodView) {
      this.periodViewContainer.setPeriodView(periodView);
    }

    /**
     * Only stores the iterator; it is consumed later in fillRowData, and once exhausted a second
     * fill would find no values left.
     */
    public void setValuesIterator(final Iterator<? extends Decimal5> iterator) {
      this.valuesIterator = iterator;
    }
    
    public void setChildrenIterator(final Iterator<? extends RQLHierarchyElement> iterator) {
      this.childrenIterator = iterator;
    }

    @Override
    public void fillRowData() throws ResourceException {
      // The values check comes before the children check, so when both are missing the reported
      // column is values. wrapException passes the exception through unchanged.
      try {
        if (this.valuesIterator == null) {
          throw ContractViolationException.mandatoryDataMissing(valuesColumn);
        }
      } catch (final ResourceException e) {
        throw wrapException(e);
      }
      try {
        if (this.childrenIterator == null) {
          throw ContractViolationException.mandatoryDataMissing(ChildrenContainer.childrenColumn);
        }
      } catch (final ResourceException e) {
        throw wrapException(e);
      }
      // Numbers the values rows from 0 on each call, independent of the children index kept in
      // ChildrenContainer.
      int index = 0;
      // Each pass takes at most one value and one child and puts them in the same row. The row
      // count is therefore that of the longer iterator, and nothing is set for the shorter side in
      // later passes. The flag turns true when either iterator still has elements after this pass.
      // Example: three values and one child give rows (v0, c0), (v1), (v2), with flags true, true
      // and false.
      while (true) {
        boolean isLastRow = false;

        if (this.valuesIterator.hasNext()) {
          final Decimal5 values = this.valuesIterator.next();
          this.tableWriter.setData(valuesColumn, values);
          this.tableWriter.setData(valuesIndexColumn, Int32.valueOf(index++));
          if (this.valuesIterator.hasNext()) {
            isLastRow = true;
          }
        }
        if (this.childrenIterator.hasNext()) {
          final RQLHierarchyElement element = this.childrenIterator.next();
          this.childrenContainer.setRQLHierarchyElement(element);
          if (this.childrenIterator.hasNext()) {
            isLastRow = true;
          }
        }

        // write is called on every pass, including the final one with false. With both iterators
        // empty, the loop still runs once and this single call is made with false.
        this.tableWriter.write(isLastRow);

        // Ends the loop once neither iterator had anything left after this pass.
        if (!isLastRow)
          break;
      }
    }

    /**
     * Fixes the response's column order: the scalar fields, with each container's column placed
     * inline, then the values index and value pair, and the children pair last.
     */
    private static void addColumns(final List<Field> columns) {
      columns.add(nameColumn);
      columns.add(anyNameColumn);
      columns.add(nameAndAttributesColumn);
      ParentContainer.addColumns(columns);
      columns.add(levelColumn);
      columns.add(iconColumn);
      AccountHierarchyContainer.addColumns(columns);
      columns.add(rowFormatColumn);
      TimeSeriesTypeContainer.addColumns(columns);
      columns.add(periodFromColumn);
      columns.add(periodToColumn);
      PeriodViewContainer.addColumns(columns);
      columns.add(valuesIndexColumn);
      columns.add(valuesColumn);
      ChildrenContainer.addColumns(columns);
    }

    /**
     * Returns the exception unchanged, so each surrounding catch rethrows the same instance.
     */
    private static ResourceException wrapException(final ResourceException e) {
      return e;
    }
  }

  /**
   * Reads an update request. Each getter takes the caller's default and returns it when the
   * request carries no value for that field.
   */
  public static class Update implements Request {

    private static final DataField<NameAndAttributes> nameAndAttributesColumn = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, false);
    private static final DataField<URIPath> parentColumn = DataField.valueOf("parent", URIPath.TYPE, false);
    private static final DataField<Symbol> iconColumn = DataField.valueOf("icon", Symbol.TYPE, false);
    private static final DataField<RowFormat> rowFormatColumn = DataField.valueOf("rowFormat", RowFormat.TYPE, false);
    private static final DataField<URIPath> timeSeriesTypeColumn = DataField.valueOf("timeSeriesType", URIPath.TYPE, false);
    private static final DataField<PostingPeriod> periodFromColumn = DataField.valueOf("periodFrom", PostingPeriod.TYPE, false);
    private static final DataField<PostingPeriod> periodToColumn = DataField.valueOf("periodTo", PostingPeriod.TYPE, false);
    private static final DataField<URIPath> periodViewColumn = DataField.valueOf("periodView", URIPath.TYPE, false);
    private static final DataField<Decimal5> valuesColumn = DataField.valueOf("values", Decimal5.TYPE, false);
    private static final IndexField valuesIndexColumn = new IndexField("valuesIndex", false);
    /**
     * The values arrive as a nested table of index and value pairs, read through their own
     * sub-reader.
     */
    private static final TableField valuesTableColumn = new TableField("values", valuesIndexColumn, valuesColumn);
    private final RequestReader reader;
    private final RequestReader valuesReader;

    /**
     * Checks the columns first, then opens the values sub-reader, then requires exactly one row.
     * If any of these throws, no Update is constructed.
     */
    public Update(final RequestReader reader) throws ResourceException {
      this.reader = reader;

      final List<Field> columns = new LinkedList<>();
      addColumns(columns);
      this.reader.checkColumns(columns.toArray(new Field[columns.size()]));

      this.valuesReader = reader.getReader(valuesTableColumn);

      this.reader.checkSingleRow();
    }

    public NameAndAttributes getNameAndAttributes(final NameAndAttributes defaultValue) throws ResourceException {
      return reader.getData(nameAndAttributesColumn, defaultValue);
    }

    /**
     * The path is read with a null default so that an absent parent can be detected. In that case
     * the caller's default comes back without a load; a present path is resolved through
     * ResourceUtil.loadResource.
     */
    public RQLHierarchyElement getParent(final RQLHierarchyElement defaultValue) throws ResourceException {
      final URIPath path = reader.getData(parentColumn, null);
      try {
        if (path == null) {
          return defaultValue;
        }
      } catch (final ResourceException e) {
        throw wrapException(e);
      }
      return ResourceUtil.loadResource(RQLHierarchyElement.class, path);
    }

    public Symbol getIcon(final Symbol defaultValue) throws ResourceException {
      return reader.getData(iconColumn, defaultValue);
    }

    public RowFormat getRowFormat(final RowFormat defaultValue) throws ResourceException {
      return reader.getData(rowFormatColumn, defaultValue);
    }

    /**
     * Same absent-or-load logic as getParent, for the time series type.
     */
    public TimeSeries getTimeSeriesType(final TimeSeries defaultValue) throws ResourceException {
      final URIPath path = reader.getData(timeSeriesTypeColumn, null);
      try {
        if (path == null) {
          return defaultValue;
        }
      } catch (final ResourceException e) {
        throw wrapException(e);
      }
      return ResourceUtil.loadResource(TimeSeries.class, path);
    }

    public PostingPeriod getPeriodFrom(final PostingPeriod defaultValue) throws ResourceException {
      return reader.getData(periodFromColumn, defaultValue);
    }

    public PostingPeriod getPeriodTo(final PostingPeriod defaultValue) throws ResourceException {
      return reader.getData(periodToColumn, defaultValue);
    }

    /**
     * Same absent-or-load logic as getParent, for the period view.
     */
    public PeriodView getPeriodView(final PeriodView defaultValue) throws ResourceException {
      final URIPath path = reader.getData(periodViewColumn, null);
      try {
        if (path == null) {
          return defaultValue;
        }
      } catch (final ResourceException e) {
        throw wrapException(e);
      }
      return ResourceUtil.loadResource(PeriodView.class, path);
    }

    /**
     * Returns the iterator from the values sub-reader. The annotation allows null, so callers
     * check for null before use.
     */
    @Nullable
    public Iterator<Decimal5> getValuesIteratorOrNull() throws ResourceException {
      return valuesReader.getDataIterator(valuesColumn);
    }

    /**
     * Asks only the main reader; the values sub-reader is not consulted.
     */
    @Override
    public boolean isReaderContentEmpty() {
      return this.reader.isReaderContentEmpty();
    }

    private static void addColumns(final List<Field> columns) {
      columns.add(nameAndAttributesColumn);
      columns.add(parentColumn);
      columns.add(iconColumn);
      columns.add(rowFormatColumn);
      columns.add(timeSeriesTypeColumn);
      columns.add(periodFromColumn);
      columns.add(periodToColumn);
      columns.add(periodViewColumn);
      columns.add(valuesTableColumn);
    }

    private static ResourceException wrapException(final ResourceException e) {
      return e;
    }
  }
}
