/*
 * Streams a table of IMDB module references as a response. Read registers an index column and a
 * path column, takes a module iterator from the caller, and in fillRowData pulls one module per
 * pass. For each module it writes a running index and a path through the nested container, then
 * calls write with a flag that says whether another row follows. setImdbModulesIterator must be
 * called first, or fillRowData throws a ContractViolationException.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.nodes._message;

import com.calnolio.summa.database.model.imdb.rql.IMDBModuleRQLCapable;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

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

public abstract class _ConsolidationAssistantIMDBModuleRQLManager {

  public static class Read implements Response {
    private final ResponseWriter writer;
    private final ResponseWriter tableWriter;
    /**
     * Stays null until setImdbModulesIterator runs, and fillRowData rejects that.
     */
    private Iterator<? extends IMDBModuleRQLCapable> iterator;

    public Read(ResponseWriter writer) {
      this.writer = writer;
      this.tableWriter = this.writer.getTableWriter() ;
      this.imdbModulesContainer = new ImdbModulesContainer(this.writer)  ;
      List<Field> fields = new LinkedList<Field>() ;
      addFields(fields) ;
      this.writer.setColumns(fields.toArray(new Field[fields.size()]));
    }

    public void setImdbModulesIterator(Iterator<? extends IMDBModuleRQLCapable> iterator) {
      this.iterator = iterator;
    }

    private final ImdbModulesContainer imdbModulesContainer;
    public static class ImdbModulesContainer implements Response {
      private final ResponseWriter tableWriter;
      /**
       * Counts every row written through this container and is never reset.
       */
      private int rowIndex;

      private ImdbModulesContainer(ResponseWriter writer) {
        rowIndex = 0 ;
        this.tableWriter = writer.getTableWriter();
      }

      public void setIMDBModuleRQLCapable(@Nullable IMDBModuleRQLCapable value) {
        // The index is post-incremented, so the first module gets 0 and the second gets 1. A null
        // module still takes an index and is written as URIPath.NIL.
        tableWriter.setData(indexField, Int32.valueOf(rowIndex++));
        tableWriter.setData(imdbModulesField, value == null ? URIPath.NIL : value.getPath());
      }

      private static final DataField<URIPath> imdbModulesField = DataField.valueOf("imdbModules", URIPath.TYPE, true);
      private static final IndexField indexField = new IndexField("imdbModulesIndex") ;
      private static final TableField tableField = new TableField("imdbModulesContainer", indexField, new Field[]{
          imdbModulesField
      });

      public void fillRowData() {
      }
      
      private static void addFields(List<Field> fields) {
        fields.add(indexField);
        fields.add(imdbModulesField);
      }    
    }                    

    public void fillRowData() throws ResourceException {
      if(iterator == null) {
          throw ContractViolationException.mandatoryDataMissing(ImdbModulesContainer.imdbModulesField);
      }
      // Write rows - always write one row, and then more rows afterwards
      boolean writeMore;
      // With two modules, pass one writes index 0 and calls write(true), and pass two writes index
      // 1 and calls write(false). An empty iterator still calls write(false) once.
      do {
        writeMore = false;
        // Part of a streamed response message
        if (iterator.hasNext()) {
          // Fill one row of the response
          IMDBModuleRQLCapable value = iterator.next();
          imdbModulesContainer.setIMDBModuleRQLCapable(value) ;
          if (iterator.hasNext()) {
              writeMore = true ;
          }
        }
        tableWriter.write(writeMore);
      } while (writeMore);

    }

    private static void addFields(List<Field> fields) {
      // The index column comes first, followed by the module path column.
      ImdbModulesContainer.addFields(fields);
    }
  }
}
