/*
 * Builds the read response that lists IMDB modules as a table of URI paths. The caller supplies an
 * iterator before fillRowData runs. fillRowData then streams one table row per module through the
 * table writer, each row carrying a running index and the module's path. A missing iterator fails
 * with a contract violation, not an empty table.
 */
package com.calnolio.summa.database.model.workspace.rql._message;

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

public abstract class _ApplicationIMDBModuleRQLManager {
    public static class Read implements Response {

        /**
         * Writes one table row's cells: an index, then the module's path.
         */
        public static class ImdbModulesContainer implements Response {

            private static final DataField<URIPath> imdbModulesField = DataField.valueOf("imdbModules", URIPath.TYPE, true);

            private static final IndexField indexField = new IndexField("imdbModulesIndex");

            private static final TableField tableField = new TableField("imdbModulesContainer", indexField,
                    new Field[]{imdbModulesField}
            );

            private final ResponseWriter writer;
            /**
             * Row counter for the index column, starting at 0 and advancing with every module
             * written.
             */
            private int rowIndex = 0;

            private ImdbModulesContainer(ResponseWriter writer) {
                // Keeps the table writer of the given writer, not the writer itself.
                this.writer = writer.getTableWriter();
            }

            public void setIMDBModuleRQLCapable(@Nullable IMDBModuleRQLCapable iMDBModuleRQLCapable) {
                // The post-increment numbers rows 0, 1, 2 and so on; a null module still gets an
                // index and a NIL path.
                writer.setData(indexField, Int32.valueOf(rowIndex ++));
                writer.setData(imdbModulesField, iMDBModuleRQLCapable == null ? URIPath.NIL : iMDBModuleRQLCapable.getPath());
            }

            @Override
            public void fillRowData() {
            }

            private static void addColumns(List<Field> columns) {
                columns.add(indexField);
                columns.add(imdbModulesField);
            }
        }

        private final ResponseWriter writer;

        private final ImdbModulesContainer imdbModulesContainer;
        private Iterator<? extends IMDBModuleRQLCapable> imdbModulesIterator;
        private final ResponseWriter tableWriter;

        public Read(ResponseWriter writer) {
            this.writer = writer;
            this.tableWriter = writer.getTableWriter();

            this.imdbModulesContainer = new ImdbModulesContainer(writer);

            final List<Field> columns = new LinkedList<>();
            addColumns(columns);
            writer.setColumns(columns.toArray(new Field[columns.size()]));
        }

        /**
         * Must be called before fillRowData.
         */
        public void setImdbModulesIterator(Iterator<? extends IMDBModuleRQLCapable> iMDBModuleRQLCapables) {
            this.imdbModulesIterator = iMDBModuleRQLCapables;
        }

        @Override
        public void fillRowData() throws ResourceException {

            if (imdbModulesIterator == null) {
                // Reports the modules field as mandatory data that was not supplied.
                throw ContractViolationException.mandatoryDataMissing(ImdbModulesContainer.imdbModulesField);
            }
            // Each pass writes one row and tells the writer whether another follows. With modules
            // A and B: A is set and write(true) runs, then B is set and write(false) ends the
            // loop. With an empty iterator, one write(false) runs with no row data set.
            boolean moreData;
            do {
                moreData = false;
                if (imdbModulesIterator.hasNext()) {
                    IMDBModuleRQLCapable template = imdbModulesIterator.next();
                    imdbModulesContainer.setIMDBModuleRQLCapable(template);
                    if (imdbModulesIterator.hasNext()) {
                        moreData = true;
                    }
                }

                tableWriter.write(moreData);

            } while (moreData);

        }

        private static void addColumns(List<Field> columns) {
            ImdbModulesContainer.addColumns(columns);
        }
    }
}
