/*
 * Writes a response listing IMDBModuleRQLCapable references as a nested table. Read declares the
 * table's index and path columns at construction and receives an iterator of modules. fillRowData
 * then walks that iterator and hands each module to ImdbModulesContainer. The container writes a
 * running index and the module's path into the table writer. setImdbModulesIterator must come
 * before fillRowData, which otherwise throws a mandatory-data violation on the imdbModules column.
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

public abstract class _ConsolidationApplicationIMDBModuleRQLManager {
    public static class Read implements Response {
        private final ResponseWriter writer;
        private final ResponseWriter tableWriter;
        /**
         * Stays null until setImdbModulesIterator is called, and fillRowData consumes it to the
         * end.
         */
        private Iterator<? extends IMDBModuleRQLCapable> imdbModulesIterator;
        private final ImdbModulesContainer imdbModulesContainer;
    
        public Read(ResponseWriter responseWriter) {
            this.writer = responseWriter;
            this.tableWriter = this.writer.getTableWriter();
            this.imdbModulesContainer = new ImdbModulesContainer(this.writer);
            List<Field> fields = new LinkedList<Field>();
            addColumns(fields);
            this.writer.setColumns(fields.toArray(new Field[fields.size()]));
        }
        
        public void setImdbModulesIterator(Iterator<? extends IMDBModuleRQLCapable> imdbModulesIterator) {
            this.imdbModulesIterator = imdbModulesIterator;
        }
    
        /**
         * For modules A and B, the rows are written as write(true) after A and write(false) after
         * B. An empty iterator still produces one write(false) with no module columns set.
         */
        public void fillRowData() throws ResourceException {
            try {
                if (this.imdbModulesIterator == null) {
                    throw ContractViolationException.mandatoryDataMissing(ImdbModulesContainer.imdbModulesField);
                }
            }
            catch (ResourceException e) {
                throw toResourceException(e);
            }
            boolean hasMorePrimaryRows = false;
            do {
                // Cleared at the start of every pass so that the loop ends after the row for the
                // last module.
                hasMorePrimaryRows = false;
                if (this.imdbModulesIterator.hasNext()) {
                    IMDBModuleRQLCapable row = this.imdbModulesIterator.next();
                    this.imdbModulesContainer.setIMDBModuleRQLCapable(row);
                    // Looking ahead after next() tells the writer whether this row is the last
                    // one.
                    if (this.imdbModulesIterator.hasNext()) {
                        hasMorePrimaryRows = true;
                    }
                }
                this.tableWriter.write(hasMorePrimaryRows);
            }
            while (hasMorePrimaryRows);
        }
    
        /**
         * The only columns declared are the container's index and path columns.
         */
        private static void addColumns(List<Field> fields) {
            ImdbModulesContainer.addColumns(fields);
        }
        
        /**
         * Returns the exception unchanged, so the catch block rethrows the same ResourceException.
         */
        private static ResourceException toResourceException(ResourceException e) {
            return e;
        }
    
        public static class ImdbModulesContainer implements Response {
            private static final DataField<URIPath> imdbModulesField = DataField.valueOf("imdbModules", URIPath.TYPE, true);
            private static final IndexField imdbModulesIndexField = new IndexField("imdbModulesIndex");
            private static final TableField imdbModulesContainerField = new TableField("imdbModulesContainer", imdbModulesIndexField, new Field[] {imdbModulesField});
            private final ResponseWriter writer;
            /**
             * Starts at 0 and rises by one for each module written. It is never reset on the same
             * instance.
             */
            private int rowIndex = 0;
        
            private ImdbModulesContainer(ResponseWriter responseWriter) {
                // Writes into the response's table writer, which is the same source Read uses for
                // its tableWriter.
                this.writer = responseWriter.getTableWriter();
            }
            
            public void setIMDBModuleRQLCapable(@Nullable IMDBModuleRQLCapable iMDBModuleRQLCapable) {
                // Post-increment gives the first module index 0 and the next one index 1.
                this.writer.setData(imdbModulesIndexField, Int32.valueOf(this.rowIndex++));
                // A null module is written as URIPath.NIL, so the path column is never left unset.
                this.writer.setData(imdbModulesField, iMDBModuleRQLCapable == null ? URIPath.NIL : iMDBModuleRQLCapable.getPath());
            }
        
            public void fillRowData() { }
        
            private static void addColumns(List<Field> fields) {
                fields.add(imdbModulesIndexField);
                fields.add(imdbModulesField);
            }
        }
    }
}
