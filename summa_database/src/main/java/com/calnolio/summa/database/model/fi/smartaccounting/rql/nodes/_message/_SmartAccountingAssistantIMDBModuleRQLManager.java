/*
 * Describes the read response for an IMDB module list, sent as a table with one row per module.
 * Each row holds the row's index and the module's path. The Read constructor declares the columns.
 * setImdbModulesIterator must be called before fillRowData, which drains the iterator into
 * ImdbModulesContainer and commits each row on the shared table writer.
 */
package com.calnolio.summa.database.model.fi.smartaccounting.rql.nodes._message;

import com.calnolio.summa.database.model.imdb.rql.IMDBModuleRQLCapable;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.num.Int32;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.messaging.ContractViolationException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.IndexField;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;
import calnolio.plaf.jre.service.res.messaging.TableField;

import org.jetbrains.annotations.Nullable;

@SuppressWarnings("all")
public abstract class _SmartAccountingAssistantIMDBModuleRQLManager {
  /**
   * Read response.
   */
  public static class Read implements Response {
    private final ResponseWriter writer;

    private final ResponseWriter tableWriter;

    private final Read.ImdbModulesContainer imdbModulesContainer;

    /**
     * Must be set before fillRowData; a missing iterator is reported as a contract violation, not
     * as an empty table.
     */
    private Iterator<? extends IMDBModuleRQLCapable> imdbModulesIterator;

    /**
     * Creates a new instance of {@link Read}.
     *
     * @param writer Response
     */
    public Read(ResponseWriter writer) {
      this.writer = writer;
      tableWriter = writer.getTableWriter();

      // initialize table writers
      imdbModulesContainer = new Read.ImdbModulesContainer(this.writer);

      // addColumns builds the layout by delegating to the container, which adds the index column
      // before the path column.
      List<Field> columns = new LinkedList<>();
      addColumns(columns);
      this.writer.setColumns(columns.toArray(new Field[columns.size()]));
    }

    /**
     * Sets an iterator for IMDBModules. <br>Supported Parameters:
     *
     * <ul>
     * <li>{@link IMDBModuleRQLCapable#getPath()}</li>
     * </ul>
     *
     * @see IMDBModuleRQLCapable
     * @param param Parameter
     */
    public void setImdbModulesIterator(Iterator<? extends IMDBModuleRQLCapable> param) {
      imdbModulesIterator = param;
    }

    /**
     * Not to be invoked. Retrieves field data from underlying parameter and fills row data.
     *
     * @throws ResourceException if fields are not properly defined, or an exception happens during
     *         resource loading
     */
    public void fillRowData() throws ResourceException {
      boolean continueTable;

      // This check runs before the loop, so a null iterator causes no partial table output.
      if (imdbModulesIterator == null)
        throw ContractViolationException.mandatoryDataMissing(Read.ImdbModulesContainer.imdbModulesField);

      do {
        // continueTable is reset on every pass and set only when hasNext is still true after the
        // current row. Three modules therefore give writes of true, true and false.
        continueTable = false;

        if (imdbModulesIterator.hasNext()) {
          IMDBModuleRQLCapable imdbModules = (IMDBModuleRQLCapable) imdbModulesIterator.next();
          imdbModulesContainer.setIMDBModuleRQLCapable(imdbModules);

          if (imdbModulesIterator.hasNext())
            continueTable = true;
        }

        // With no modules, the loop runs once and writes false, which closes an empty table.
        tableWriter.write(continueTable);
      } while (continueTable);
    }

    private static void addColumns(List<Field> columns) {
      Read.ImdbModulesContainer.addColumns(columns);
    }

    public static class ImdbModulesContainer implements Response {
      private static final DataField<URIPath> imdbModulesField = DataField.valueOf("imdbModules", URIPath.TYPE, true);

      private static final IndexField imdbModulesIndexField = new IndexField("imdbModulesIndex");

      /**
       * Groups the index and path fields under the container table's name.
       */
      private static final TableField imdbModulesTableField = new TableField("imdbModulesContainer", imdbModulesIndexField,
            imdbModulesField);

      private final ResponseWriter tableWriter;

      /**
       * Not reset between rows or responses. Each call to setIMDBModuleRQLCapable takes the
       * current value and then increments it, so the first row gets 0.
       */
      private int rowIndex = 0;

      private ImdbModulesContainer(ResponseWriter writer) {
        this.tableWriter = writer.getTableWriter();
      }

      public void setIMDBModuleRQLCapable(@Nullable IMDBModuleRQLCapable param) {
        tableWriter.setData(imdbModulesIndexField, Int32.valueOf(rowIndex++));

        // A null module is written as URIPath.NIL; otherwise the module's getPath value is used.
        tableWriter.setData(imdbModulesField, param == null ? (Data) URIPath.NIL : param.getPath());
      }

      /**
       * Left empty because each row is filled when the enclosing fillRowData calls
       * setIMDBModuleRQLCapable.
       */
      public void fillRowData() {}

      private static void addColumns(List<Field> columns) {
        columns.add(imdbModulesIndexField);
        columns.add(imdbModulesField);
      }
    }
  }
}
