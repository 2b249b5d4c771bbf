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

/**
 * Holds the read response that lists IMDB modules as rows of one table column, each row carrying
 * an index and a module path.
 */
public abstract class _AssistantIMDBModuleRQLManager {

    public static class Read implements Response {

        //- internal writer
        private final ResponseWriter writer;
        /**
         * Table writer used to commit each row in fillRowData.
         */
        private final ResponseWriter tableWriter;
        /**
         * Sets "imdbModules iterator".
         *
         * @param imdbModules  to set.
         */
        public void setImdbModulesIterator(Iterator<? extends IMDBModuleRQLCapable> imdbModules) {
            this.imdbModulesIterator = imdbModules;
        }

        // used members
        private Iterator<? extends IMDBModuleRQLCapable> imdbModulesIterator;
        private final ImdbModulesContainer container;

        /**
         * Constructs a {@link Read} instance using the given writer.
         *
         * @param writer  response writer.
         */
        public Read(ResponseWriter writer)
        {
            this.writer = writer;
            this.tableWriter = writer.getTableWriter();

            // The container takes its own table writer from the same base writer.
            container = new ImdbModulesContainer(this.writer);

            final List<Field> columns = new LinkedList<Field>();
            addColumns(columns);
            // Columns are declared here, before any row data is set. Their order (index, then
            // path) follows addColumns.
            this.writer.setColumns(columns.toArray(new Field[columns.size()]));
        }


        /**
         * Fills the row data with values of the getters.
         *
         * @throws ResourceException according to contract (checked)
         */
        public void fillRowData() throws ResourceException {
            // The iterator is checked before any row is written, so a missing iterator leaves this
            // call without rows.
            if (null == imdbModulesIterator) {
                throw ContractViolationException.mandatoryDataMissing(ImdbModulesContainer.imdbModulesField);
            }
            boolean more;
            // The do-while always writes at least one row. An empty iterator still gives one
            // write(false), with no module data set in it. Three modules give write(true),
            // write(true), write(false).
            do {
                more = false;
                if(imdbModulesIterator.hasNext()) {
                    IMDBModuleRQLCapable imdbModule = imdbModulesIterator.next();
                    container.setIMDBModuleRQLCapable(imdbModule);
                    // more is true only when another element follows, so the last row is written
                    // with false.
                    if(imdbModulesIterator.hasNext()) more = true;
                }
                tableWriter.write(more);

            }
            while (more);
        }

        private static void addColumns(List<Field> columns) {

            ImdbModulesContainer.addColumns(columns);
        }

        //- nested classes


        public static class ImdbModulesContainer implements Response {

        /**
         * Description of data field "imdbModules".
         * <em>Note:</em> This field must <b>not</b> be accessed by code of derived classes.
         */
        private final static DataField<URIPath> imdbModulesField = DataField.valueOf("imdbModules", URIPath.TYPE, true);

        // index
        private final static IndexField imdbModulesIndexField = new IndexField("imdbModulesIndex");

        private final static TableField imdbModulesTableField =
            new TableField("imdbModulesContainer", imdbModulesIndexField , new Field[]{imdbModulesField});

        //- used members
        private final ResponseWriter tableWriter;

        private int rowCount = 0;

        /**
         * Constructor
         *
         * @param writer  Base Response writer.
         */
        private ImdbModulesContainer(ResponseWriter writer)
        {
            this.tableWriter = writer.getTableWriter();
        }

        /**
         * Sets "imdbModules" to URI path of {@link IMDBModuleRQLCapable} or NULL if the argument was
         * NULL.
         *
         * @param imdbModule  to set from which path is to be retrieved.
         */
        public void setIMDBModuleRQLCapable(@Nullable IMDBModuleRQLCapable imdbModule) {
            // The index is read before the increment and is never reset, so it keeps counting
            // across repeated fills on the same instance. A first fill of three gives 0, 1, 2, and
            // the next fill starts at 3. A null module still uses an index and writes NIL.
            tableWriter.setData(ImdbModulesContainer.imdbModulesIndexField, Int32.valueOf(rowCount++));
            tableWriter.setData(ImdbModulesContainer.imdbModulesField,
                    (imdbModule == null) ? URIPath.NIL : imdbModule.getPath());
        }

        /**
         * Fills the row data
         */
        public void fillRowData() {
        }

        /**
         * Adds columns for read operation to the list.
         *
         * @param columns  list to add columns to.
         */
        private static void addColumns(List<Field> columns) {
            columns.add(ImdbModulesContainer.imdbModulesIndexField);
            columns.add(ImdbModulesContainer.imdbModulesField);
        }


    }

    }
}
