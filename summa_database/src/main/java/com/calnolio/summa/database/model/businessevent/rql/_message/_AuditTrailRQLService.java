/*
 * Defines the messages of an execute call that takes one consolidation assistant and a set of
 * valuation level deltas, and answers with a set of consolidation areas. ExecuteRequest checks the
 * incoming columns, reads a single row and resolves each path to a resource when its getter is
 * called. ExecuteResponse declares its columns up front. Its fillRowData then drains the iterator
 * given to setConsolidationAreaSetIterator, so that iterator must be set first.
 */
package com.calnolio.summa.database.model.businessevent.rql._message;

import com.calnolio.summa.database.model.datalevel.rql.RQLValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.nodes.ConsolidationAssistantRQLCapable;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationarea.ConsolidationAreaRQLCapable;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ln.base_data.num.Int32;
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

public abstract class _AuditTrailRQLService {
  public static class ExecuteRequest implements Request {
    private static final DataField<URIPath> consolidatedAssistantField = DataField.valueOf("consolidatedAssistant", URIPath.TYPE, true);

    private static final DataField<URIPath> valuationLevelDeltaSetField = DataField.valueOf("valuationLevelDeltaSet", URIPath.TYPE, true);
    private static final IndexField valuationLevelDeltaSetIndex = new IndexField("valuationLevelDeltaSetIndex", true);
    /**
     * The delta paths arrive as a nested table of index plus path, so they are read through a
     * separate table reader and not from the top-level row.
     */
    private static final TableField valuationLevelDeltaSetTable = new TableField("valuationLevelDeltaSet", valuationLevelDeltaSetIndex, new Field[] { valuationLevelDeltaSetField });

    private final RequestReader reader;
    private final RequestReader tableReader;

    /**
     * Checks the declared columns first, then opens the reader for the delta table, and only then
     * runs the single-row check on the top-level reader.
     */
    public ExecuteRequest(RequestReader reader) throws ResourceException {
      this.reader = reader;

      final List<Field> columns = new LinkedList<Field>();
      addColumns(columns);
      this.reader.checkColumns(columns.toArray(new Field[columns.size()]));
      this.tableReader = this.reader.getReader(valuationLevelDeltaSetTable);
      this.reader.checkSingleRow();
    }

    /**
     * Required. 
     */
    public ConsolidationAssistantRQLCapable getConsolidatedAssistant() throws ResourceException {
      // A missing path is not checked here; null is handed to loadResource as is.
      final URIPath consolidatedAssistantURIPath = reader.getData(consolidatedAssistantField, null);
      return ResourceUtil.loadResource(ConsolidationAssistantRQLCapable.class, consolidatedAssistantURIPath);
    }

    /**
     * Required.
     */
    public Iterator<RQLValuationLevelDelta> getValuationLevelDeltaSetIterator() throws ResourceException {
      final Iterator<URIPath> valuationLevelDeltaSetURIPathIterator = tableReader.getDataIterator(valuationLevelDeltaSetField);
      // A null iterator means the delta table column carried no data, which is reported as a
      // missing mandatory value.
      if (valuationLevelDeltaSetURIPathIterator == null) {
        throw passThrough(ContractViolationException.mandatoryDataMissing(valuationLevelDeltaSetField));
      }
      // Resources are loaded lazily, one per call to next, so a bad path surfaces only when that
      // element is reached.
      return new Iterator<RQLValuationLevelDelta>() {
        @Override
        public boolean hasNext() {
          return valuationLevelDeltaSetURIPathIterator.hasNext();
        }

        @Override
        public RQLValuationLevelDelta next() {
          final URIPath valuationLevelDeltaSetURIPath = valuationLevelDeltaSetURIPathIterator.next();
          try {
            return ResourceUtil.loadResource(RQLValuationLevelDelta.class, valuationLevelDeltaSetURIPath);
          } catch (ResourceException e) {
            // Iterator.next cannot throw checked exceptions, so the ResourceException is wrapped
            // in an unchecked IllegalStateException.
            throw new IllegalStateException(e);
          }
        }
      };
    }

    public boolean isReaderContentEmpty() {
      return reader.isReaderContentEmpty();
    }

    /**
     * This order is the column list passed to checkColumns: the assistant first, then the delta
     * table, whose own path field is reached through that table.
     */
    private static void addColumns(final List<Field> columns) {
      columns.add(consolidatedAssistantField);
      columns.add(valuationLevelDeltaSetTable);
    }

    /**
     * Returns its argument unchanged so call sites can write throw passThrough(...) and keep the
     * exception type.
     */
    private static ResourceException passThrough(ResourceException x) {
      return x;
    }
  }

  public static class ExecuteResponse implements Response {
    private final ResponseWriter writer;
    private final ResponseWriter tableWriter;

    private Iterator<? extends ConsolidationAreaRQLCapable> consolidationAreaSetIterator;

    private final ConsolidationAreaSetContainer containerWriter;

    public ExecuteResponse(ResponseWriter writer) {
      this.writer = writer;
      this.tableWriter = this.writer.getTableWriter();
      // The container asks the writer for its own table writer and writes each row's data through
      // it.
      this.containerWriter = new ConsolidationAreaSetContainer(this.writer);

      final List<Field> columns = new LinkedList<Field>();
      addColumns(columns);
      // The only columns are the container's index and path, so the response is a single table of
      // consolidation areas.
      this.writer.setColumns(columns.toArray(new Field[columns.size()]));
    }

    /**
     * Required. Set the rows which should be written.
     */
    public void setConsolidationAreaSetIterator(Iterator<? extends ConsolidationAreaRQLCapable> consolidationAreaSetIterator) {
      this.consolidationAreaSetIterator = consolidationAreaSetIterator;
    }

    /**
     * Write the rows to the ResponseWriter.
     */
    public void fillRowData() throws ResourceException {
      // Calling fillRowData before setConsolidationAreaSetIterator reports the consolidation area
      // field as missing mandatory data.
      if (consolidationAreaSetIterator == null) {
        throw passThrough(ContractViolationException.mandatoryDataMissing(ConsolidationAreaSetContainer.consolidationAreaSetField));
      }

      boolean hasMoreRows;
      // Each pass writes at most one element and tells write whether another follows. With two
      // areas A and B, A gets index 0 and write(true), then B gets index 1 and write(false), and
      // the loop stops. An empty iterator still calls write(false) once with no data set.
      do {
        hasMoreRows = false;
        if (consolidationAreaSetIterator.hasNext()) {
          final ConsolidationAreaRQLCapable consolidationAreaSetValue = consolidationAreaSetIterator.next();
          containerWriter.setConsolidationAreaRQLCapable(consolidationAreaSetValue);
          hasMoreRows |= consolidationAreaSetIterator.hasNext();
        }
        tableWriter.write(hasMoreRows);
      } while (hasMoreRows);
    }

    private static void addColumns(final List<Field> columns) {
      ConsolidationAreaSetContainer.addColumns(columns);
    }

    private static ResourceException passThrough(ResourceException x) {
      return x;
    }

    public static class ConsolidationAreaSetContainer implements Response {
      private static final DataField<URIPath> consolidationAreaSetField = DataField.valueOf("consolidationAreaSet", URIPath.TYPE, true);
      private static final IndexField consolidationAreaSetIndex = new IndexField("consolidationAreaSetIndex");
      private static final TableField consolidationAreaSetTable = new TableField("consolidationAreaSetContainer", consolidationAreaSetIndex, new Field[] { consolidationAreaSetField });

      private final ResponseWriter writer;
      /**
       * Counts the rows written so far and is never reset, so a second fillRowData on the same
       * response continues the numbering where the first stopped.
       */
      private int rowCount = 0;

      private ConsolidationAreaSetContainer(ResponseWriter writer) {
        this.writer = writer.getTableWriter();
      }

      /**
       * Required. Writes the row index and the path of the consolidation area.
       */
      public void setConsolidationAreaRQLCapable(@Nullable ConsolidationAreaRQLCapable consolidationAreaSetValue) {
        writer.setData(consolidationAreaSetIndex, Int32.valueOf(rowCount++));
        // A null element is written as URIPath.NIL and is not skipped, so it still occupies an
        // indexed row.
        writer.setData(consolidationAreaSetField, consolidationAreaSetValue == null ? URIPath.NIL : consolidationAreaSetValue.getPath());
      }

      public void fillRowData() {
        // no data to fill itself
      }

      private static void addColumns(final List<Field> columns) {
        columns.add(consolidationAreaSetIndex);
        columns.add(consolidationAreaSetField);
      }
    }
  }
}
