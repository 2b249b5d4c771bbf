/*
 * Defines the request and response messages for the time series collection: Create parses the
 * request for a new time series, and Read answers with the URI of a time series. Create validates
 * the columns and the single row in its constructor. Its getters then return the fields: the name
 * is required and raises a contract violation when absent, parent and type are loaded straight
 * from their paths, and the periods, period view and values fall back to caller defaults or a
 * nullable iterator. Read declares one URI column and emits one row each time write is called.
 */
package com.calnolio.summa.database.model.financial.rql.timeseries._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.PeriodView;
import com.calnolio.summa.database.model.TimeSeries;
import com.calnolio.summa.database.model.financial.rql.timeseries.TimeSeriesRQLCapable;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.num.Decimal5;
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

public abstract class _TimeSeriesRQLManager {
  public static class Create implements Request {

    private static final DataField<NameAndAttributes> nameAndAttributesColumn = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, true);
    private static final DataField<URIPath> parentColumn = DataField.valueOf("parent", URIPath.TYPE, true);
    private static final DataField<URIPath> timeSeriesTypeColumn = DataField.valueOf("timeSeriesType", URIPath.TYPE, true);
    private static final DataField<PostingPeriod> periodFromColumn = DataField.valueOf("periodFrom", PostingPeriod.TYPE, false);
    private static final DataField<PostingPeriod> periodToColumn = DataField.valueOf("periodTo", PostingPeriod.TYPE, false);
    private static final DataField<URIPath> periodViewColumn = DataField.valueOf("periodView", URIPath.TYPE, false);
    private static final DataField<Decimal5> valuesColumn = DataField.valueOf("values", Decimal5.TYPE, false);
    private static final IndexField valuesIndexColumn = new IndexField("valuesIndex", false);
    private static final TableField valuesTableColumn = new TableField("values", valuesIndexColumn, valuesColumn);
    private final RequestReader reader;
    private final RequestReader valuesReader;

    /**
     * Same order as Update: column check, then the values sub-reader, then the single-row check. A
     * check that throws stops construction.
     */
    public Create(final RequestReader reader) throws ResourceException {
      this.reader = reader;

      final List<Field> columns = new LinkedList<>();
      addColumns(columns);
      this.reader.checkColumns(columns.toArray(new Field[columns.size()]));

      this.valuesReader = reader.getReader(valuesTableColumn);

      this.reader.checkSingleRow();
    }

    public NameAndAttributes getNameAndAttributes() throws ResourceException {
      // Read with a null default so that absence can be detected and reported as
      // mandatoryDataMissing for this column instead of being returned.
      final NameAndAttributes nameAndAttributes = reader.getData(nameAndAttributesColumn, null);
      try {
        if (nameAndAttributes == null) {
          throw ContractViolationException.mandatoryDataMissing(nameAndAttributesColumn);
        }
      } catch (final ResourceException e) {
        throw wrapException(e);
      }
      return nameAndAttributes;
    }

    public RQLHierarchyElement getParent() throws ResourceException {
      // No default here: the path that was read, including null, is passed directly to
      // loadResource.
      final URIPath path = reader.getData(parentColumn, null);
      return ResourceUtil.loadResource(RQLHierarchyElement.class, path);
    }

    public TimeSeries getTimeSeriesType() throws ResourceException {
      // Same as getParent, for the time series type: the path goes straight to loadResource.
      final URIPath path = reader.getData(timeSeriesTypeColumn, null);
      return ResourceUtil.loadResource(TimeSeries.class, path);
    }

    public PostingPeriod getPeriodFrom(final PostingPeriod defaultValue) throws ResourceException {
      return reader.getData(periodFromColumn, defaultValue);
    }

    public PostingPeriod getPeriodTo(final PostingPeriod defaultValue) throws ResourceException {
      return reader.getData(periodToColumn, defaultValue);
    }

    public PeriodView getPeriodView(final PeriodView defaultValue) throws ResourceException {
      // Unlike parent and type, the period view falls back to the caller's default when absent; a
      // present path is loaded.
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

    @Nullable
    public Iterator<Decimal5> getValuesIteratorOrNull() throws ResourceException {
      return valuesReader.getDataIterator(valuesColumn);
    }

    @Override
    public boolean isReaderContentEmpty() {
      return this.reader.isReaderContentEmpty();
    }

    private static void addColumns(final List<Field> columns) {
      columns.add(nameAndAttributesColumn);
      columns.add(parentColumn);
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

  /**
   * Answers with a single URI column. URI_COLUMN is not declared here, so it comes through the
   * Response type that Read implements.
   */
  public static class Read implements Response {

    private static final DataField<URIPath> uriColumn = Read.URI_COLUMN;
    private final ResponseWriter writer;

    public Read(final ResponseWriter writer) {
      super();
      this.writer = writer;
      this.writer.setColumns(uriColumn);
    }

    /**
     * Nothing to fill here; rows are emitted explicitly through write.
     */
    @Override
    public void fillRowData() {
    }

    public void setTimeSeriesRQLCapable(@Nullable final TimeSeriesRQLCapable capable) {
      // A null capable writes URIPath.NIL, so the row still carries a value.
      this.writer.setData(uriColumn, capable == null ? URIPath.NIL : capable.getPath());
    }

    /**
     * Emits the current row with write(true). The caller sets the capable and then calls write,
     * once for each row.
     */
    public void write() {
      this.writer.write(true);
    }
  }
}
