package com.calnolio.summa.database.model.workspace.rql._message;

import com.calnolio.sarah.database.model.master_slave.rql.RQLSlave;
import com.calnolio.sarah.database.model.tree.rql.ExecutionStatus;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.fi.ConfigurationStatus;
import com.calnolio.summa.database.model.fi.MessageType;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ln.base_data.num.Int32;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.text.Text;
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

/**
 * Holds the request and response messages for an RQL-capable assistant element. Update reads
 * incoming fields, and Read writes an element out with its table columns.
 */
public abstract class _AssistantRQLCapable {

    public static class Update implements Request {

        /**
         * Description of data field {@link #nameField}.
         * <p><em>Note:</em> This field must <b>not</b> be accessed by code of derived classes.</p>
         */
        private final static DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, false);

        /**
         * Description of data field {@link #parentField}.
         * <p><em>Note:</em> This field must <b>not</b> be accessed by code of derived classes.</p>
         */
        private final static DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, false);

        /**
         * Description of data field {@link #iconField}.
         * <p><em>Note:</em> This field must <b>not</b> be accessed by code of derived classes.</p>
         */
        private final static DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, false);

        /**
         * Index of the slaves table. The table as a whole is declared as one column of the
         * request.
         */
        private final static IndexField slavesIndexField = new IndexField("slavesIndex", false);

        /**
         * Description of data field {@link #slavesField}.
         * <p><em>Note:</em> This field must <b>not</b> be accessed by code of derived classes.</p>
         */
        private final static DataField<URIPath> slavesField = DataField.valueOf("slaves", URIPath.TYPE, false);

        /**
         * {@link TableField} for {@link #slavesField}.
         */
        private final static TableField slavesTableField =
            new TableField("slaves", slavesIndexField, new Field[]{slavesField});

        //- used members
        private final RequestReader reader;

        private final RequestReader slavesReader;

        //- warnings and hints fields

        final private WarningsAndHints warningsAndHints;

        /**
         * Request-side view of the warnings-and-hints table. It reads type and text row by row
         * through its own table reader.
         */
        public static class WarningsAndHints implements Request {

            /**
             * {@link DataField} for {@link #typeField}.
             *
             * @env.ino.type  field
             */
            private final static DataField<URIPath> typeField = DataField.valueOf("warningsAndHints.type", URIPath.TYPE, false);

            /**
             * {@link DataField} for {@link #textField}.
             *
             * @env.ino.type  field
             */
            private final static DataField<Text> textField = DataField.valueOf("warningsAndHints.text", Text.TYPE, false);

            /**
             * {@link IndexField} to key the table.
             *
             * @env.ino.type  constant
             */
            private final static IndexField indexField = new IndexField("warningsAndHints.Index", false);

            /**
             * {@link TableField} for the warnings and hints table.
             *
             * @env.ino.type  constant
             */
            private final static TableField tableField = new TableField("WarningsAndHints", indexField,
                    new Field[]{typeField, textField});
            //- reader

            /**
             * Reader to read table fields.
             *
             * @env.ino.type  used member
             */
            private final RequestReader reader;


            //- constructor

            /**
             * Constructor to be used internally only.
             *
             * @param reader  the request reader providing the table fields.
             * @throws ResourceException  on error creating the table reader.
             */
            private WarningsAndHints(RequestReader reader) throws ResourceException {
                // The table reader comes from the parent reader. If it cannot be created, the
                // ResourceException aborts construction of the enclosing Update.
                this.reader = reader.getReader(tableField);
            }

            //MessageType

            /**
             * @return  value of "Messagetype".
             *
             * @env.ino.type  getter
             * @throws ResourceException  on read error
             */
            public MessageType getType() throws ResourceException {
                // A missing type value is handed to loadResource as null. No alternative is
                // applied here, unlike the getters of Update.
                URIPath pathValue = reader.getData(typeField, null);
                return (MessageType) ResourceUtil.loadResource(MessageType.class , pathValue);
            }

            //Text

            /**
             * @return "Text".
             *
             * @env.ino.type  getter
             * @throws  ResourceException  on read error or if value was null.
             */
            public Text getText() throws ResourceException {

                // Text is mandatory in every row. A null value throws a contract violation instead
                // of returning an alternative.
                Text value = reader.getData(textField, null);
                if (null == value) {
                    throw ContractViolationException.mandatoryDataMissing(textField);
                }
                return value;
            }

            //- query

            /**
             * Switches the reader to the next row. Returns false if no more rows.
             *
             * @return  true if switched to another data set.
             * @throws ResourceException on reading error
             */
            @Override
            public boolean next() throws ResourceException {
                // Advances the table reader taken in the constructor, not the main request reader.
                return reader.next();
            }

        }

        /**
         * Construction order matters. Columns are checked first, then both table readers are
         * taken, and the single-row check runs last.
         */
        public Update(RequestReader reader) throws ResourceException {
            this.reader = reader;
            final List<Field> columns = new LinkedList<Field>();
            addColumns(columns);
            // The expected layout comes from addColumns, so any column added there must also be
            // read somewhere, and the reverse.
            this.reader.checkColumns(columns.toArray(new Field[columns.size()]));
            this.warningsAndHints = new WarningsAndHints(this.reader);
            this.slavesReader = reader.getReader(slavesTableField);
            // Runs only after both table readers exist on the request.
            this.reader.checkSingleRow();
        }


        /**
         * Retrieves the value of {@link #nameField}.
         *
         * @param alternative  value to return if the value of {@link #nameField} was <code>NULL</code>.
         * @return  value of {@link #nameField} / <code>alternative</code> on <code>NULL</code>.
         * @throws  ResourceException  on error during retrieval.
         */
        public Name getName(Name alternative) throws ResourceException {
            return reader.getData(nameField, alternative);
        }

        /**
         * Retrieves the value of {@link #parentField}.
         *
         * @param alternative  value to return if the value of {@link #parentField} was <code>NULL</code>.
         * @return  value of {@link #parentField} / <code>alternative</code> on <code>NULL</code>.
         * @throws  ResourceException  on error during retrieval.
         */
        public RQLHierarchyElement getParent(RQLHierarchyElement alternative) throws ResourceException {
             // A missing parent path returns the alternative without calling loadResource. A
             // present path is always loaded and cast to RQLHierarchyElement.
             URIPath pathValue = reader.getData(parentField, null);
           if (pathValue == null) {
               return alternative;
           }else {
               return (RQLHierarchyElement) ResourceUtil.loadResource(RQLHierarchyElement.class , pathValue);
           }
        }

        /**
         * Retrieves the value of {@link #iconField}.
         *
         * @param alternative  value to return if the value of {@link #iconField} was <code>NULL</code>.
         * @return  value of {@link #iconField} / <code>alternative</code> on <code>NULL</code>.
         * @throws  ResourceException  on error during retrieval.
         */
        public Symbol getIcon(Symbol alternative) throws ResourceException {
            return reader.getData(iconField, alternative);
        }

        @org.jetbrains.annotations.Nullable
        public WarningsAndHints getWarningsAndHintsOrNull() throws ResourceException {

            // Warnings and hints count as present only if some data field of the table has a data
            // iterator. The index field is skipped because it is not a DataField. If neither type
            // nor text has data, null is returned.
            for (Field field : WarningsAndHints.tableField.getContent())
            {
                // we are searching for a data field...
                if (field instanceof DataField)
                {
                    // ...with non-null values in reader
                    final DataField<?> dataField = (DataField<?>) field;
                    // Queries the table reader, because these fields live inside the table and not
                    // in the main row.
                    Iterator<?> data = this.warningsAndHints.reader.getDataIterator(dataField);
                    if (data != null)
                    {
                        return this.warningsAndHints;
                    }
                }
            }
            return null;
        }

        public boolean isReaderContentEmpty() {
            return reader.isReaderContentEmpty();
        }

        /**
         * Retrieves iterator over values of {@link #slavesField}/{@link #slavesTableField}, loading each URI path
         * with {@link ResourceUtil#loadResource} as an {@link RQLSlave}.
         *
         * @return  iterator over the loaded slaves / <code>null</code> if the reader provides no data iterator
         *                      for {@link #slavesField}.
         * @throws  ResourceException  on error during retrieval
         */
        @org.jetbrains.annotations.Nullable
        public Iterator<RQLSlave> getSlavesIteratorOrNull() throws ResourceException {
            // A null iterator from the reader is passed on as null rather than as an empty
            // iterator. Callers must tell an absent column from an empty one.
            final Iterator<URIPath> urlIterator = slavesReader.getDataIterator(slavesField);
            if(urlIterator == null) return null;
            // Each slave is loaded lazily when next() is called, so a bad path fails only when
            // that element is reached, not when the iterator is returned.
            return new Iterator<RQLSlave>() {
                @Override
                public boolean hasNext() {
                    return urlIterator.hasNext();
                }

                @Override
                public RQLSlave next() {
                    URIPath path = urlIterator.next();
                    try {
                        return ResourceUtil.loadResource(RQLSlave.class, path);
                    } catch (ResourceException e) {
                        // Iterator.next cannot throw checked exceptions, so the ResourceException
                        // is wrapped. Callers see an unchecked IllegalStateException with the
                        // original as its cause.
                        throw new IllegalStateException(e);
                    }

                }
            };
        }

        /**
         * Expected request columns are three plain fields plus two tables. This list is what
         * checkColumns compares against.
         */
        private static void addColumns(List<Field> columns) {
            columns.add(nameField);
            columns.add(parentField);
            columns.add(iconField);
            columns.add(WarningsAndHints.tableField);
            columns.add(slavesTableField);
        }

    }

    /**
     * Response for one RQL-capable element. Plain fields go to the base writer. Children, slaves
     * and warnings-and-hints are parallel table columns written row by row in fillRowData.
     */
    public static class Read implements Response {

        /**
         * Description of data field {@link #nameField}.
         * <p><em>Note:</em> This field must <b>not</b> be accessed by code of derived classes.</p>
         */
        private final static DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);

        /**
         * Description of data field {@link #levelField}.
         * <p><em>Note:</em> This field must <b>not</b> be accessed by code of derived classes.</p>
         */
        private final static DataField<Int32> levelField = DataField.valueOf("level", Int32.TYPE, true);

        /**
         * Description of data field {@link #iconField}.
         * <p><em>Note:</em> This field must <b>not</b> be accessed by code of derived classes.</p>
         */
        private final static DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, true);

        //- used members
        private final ResponseWriter writer;
        /**
         * Table writer used to commit each row in fillRowData.
         */
        private final ResponseWriter tableWriter;

        /**
         * Sets "children iterator".
         *
         * @param children  to set.
         */
        public void setChildrenIterator(Iterator<? extends RQLHierarchyElement> children) {
            this.childrenIterator = children;
        }

        private Iterator<? extends RQLHierarchyElement> childrenIterator;
        private final ChildrenContainer childrenContainer;

        //- parent field

        private final ParentContainer parentContainer;

        //warnings fields

        /**
         * Sets "warnings and hints iterator".
         *
         * @param warningsAndHints  to set.
         */
        public void setWarningsAndHintsIterator(Iterator<? extends WarningsAndHints> warningsAndHints) {
            this.warningsAndHintsIterator = warningsAndHints;
        }

        private Iterator<? extends WarningsAndHints> warningsAndHintsIterator;
        /**
         * A single container is built once per Read. It is handed out by getWarningsAndHints so
         * callers can set type and text.
         */
        private final WarningsAndHints warningsAndHintsContainer;

        /**
         * Returns reference to the warnings and hints container.
         *
         * @return  the reference to warnings and hints container.
        */
        public WarningsAndHints getWarningsAndHints() {
            return warningsAndHintsContainer;
        }

        private final ExecutionStatusContainer executionStatusContainer;
        private final ConfigurationStatusContainer configurationStatusContainer;

        //- slave fields

        /**
         * Sets "slaves iterator".
         *
         * @param slaves  to set.
         */
        public void setSlavesIterator(Iterator<? extends RQLSlave> slaves) {
            this.slavesIterator = slaves;
        }

        /**
         * Slaves iterator - data to write to the "slaves" table column.
         *
         * @env.ino.type  used member
         */
        private Iterator<? extends RQLSlave> slavesIterator;

        /**
         * Container writing the "slaves" table rows while {@link #slavesIterator} has data.
         *
         * @env.ino.type  used member
         */
        private final SlavesContainer slavesContainer;

        /**
         * Constructs a {@link Read} instance using the given writer.
         *
         * @param writer  response writer.
         */
        public Read(ResponseWriter writer)
        {
            this.writer = writer;
            this.tableWriter = writer.getTableWriter();

            // Parent, execution status and configuration status write through the base writer.
            // Children, warnings and slaves each take a table writer from it.
            parentContainer = new ParentContainer(this.writer);

            childrenContainer = new ChildrenContainer(this.writer);
            executionStatusContainer = new ExecutionStatusContainer(this.writer);
            configurationStatusContainer = new ConfigurationStatusContainer(this.writer);
            warningsAndHintsContainer = new Read.WarningsAndHints(this.writer);
            slavesContainer = new SlavesContainer(this.writer);
            final List<Field> columns = new LinkedList<Field>();
            addColumns(columns);
            // The column order follows addColumns, and changing it changes the response layout.
            this.writer.setColumns(columns.toArray(new Field[columns.size()]));
        }

        /**
         * Sets {@link #nameField} to <code>value</code>.
         *
         * @param value  to set value of {@link #nameField} to.
         */
        public void setName(Name value) {
            writer.setData(nameField, value);
        }

        /**
         * Sets the parent field to <code>value</code>.
         *
         * @param value  to set value of the parent field to.
         */
        final public void setParent(RQLHierarchyElement value) {
            parentContainer.setRQLHierarchyElement(value);
        }

        /**
         * Sets {@link #levelField} to <code>value</code>.
         *
         * @param value  to set value of {@link #levelField} to.
         */
        public void setLevel(Int32 value) {
            writer.setData(levelField, value);
        }

        /**
         * Sets {@link #levelField} to <code>value</code>.
         *
         * @param value  to set value of {@link #levelField} to.
         */
        public void setLevel(int value) {
            // The primitive overload boxes the value into Int32 before writing.
            writer.setData(levelField, Int32.valueOf(value));
        }

        /**
         * Sets {@link #iconField} to <code>value</code>.
         *
         * @param value  to set value of {@link #iconField} to.
         */
        public void setIcon(Symbol value) {
            writer.setData(iconField, value);
        }

        /**
         * Sets value of {@link ExecutionStatusContainer} to value of <code>status</code>
         *
         * @param status  the new value of executionStatusContainer
         */
        final public void setExecutionStatus(com.calnolio.sarah.database.model.tree.rql.ExecutionStatus status)
        {
            executionStatusContainer.setExecutionStatus(status);
        }

        /**
         * Sets value of the configuration status container to value of <code>configurationStatus</code>
         *
         * @param configurationStatus  new value of the configuration status container.
         */
        final public void setConfigurationStatus(ConfigurationStatus configurationStatus) {

            configurationStatusContainer.setConfigurationStatus(configurationStatus);
        }

        /**
         * Fills the row data with values of the getters.
         *
         * @throws ResourceException according to contract (checked)
         */
        public void fillRowData() throws ResourceException {

            // All three iterators are checked before any row is written, so one missing iterator
            // throws before the loop starts.
            if (null == childrenIterator) {
                throw ContractViolationException.mandatoryDataMissing(ChildrenContainer.childrenField);
            }

            if (null == warningsAndHintsIterator) {
                throw ContractViolationException.mandatoryDataMissing("WarningsAndHints");
            }

            if (null == slavesIterator) {
                throw ContractViolationException.mandatoryDataMissing(SlavesContainer.slavesField);
            }
            // Each pass writes one row. The loop runs while any of the three iterators still has
            // elements, so the row count equals the longest list, and is at least one. For
            // example, 3 children, 1 slave and no warnings give 3 rows. The slave is set only in
            // the first row, and warnings in none.
            boolean more;
            do {
                more = false;
                if(childrenIterator.hasNext()) {
                    RQLHierarchyElement rneElement = childrenIterator.next();
                    childrenContainer.setRQLHierarchyElement(rneElement);
                    if(childrenIterator.hasNext()) more = true;
                }

                // Slaves advance in the same row as children. Once a shorter list ends, later rows
                // get no new value from it.
                if(slavesIterator.hasNext()) {
                    RQLSlave slave = slavesIterator.next();
                    slavesContainer.setRQLSlave(slave);
                    if(slavesIterator.hasNext()) more = true;
                }

                if (warningsAndHintsIterator.hasNext()) {
                    WarningsAndHints warningsAndHints = warningsAndHintsIterator.next();
                    // The element assigns the next warnings index from its own counter.
                    warningsAndHints.fillRowData();
                    // Only after the last element is its counter reset to 0, so a later fill
                    // through that element numbers its rows from 0 again.
                    if (warningsAndHintsIterator.hasNext()) {
                        more = true;
                    } else {
                        // Clear the row counter
                        warningsAndHints.rowCount = 0;
                    }
                }

                // true tells the writer another row follows; the final row is written with false.
                tableWriter.write(more);

            }
            while (more);
        }

 
        /**
         * Base columns come first, then each container's columns in a fixed order. Every field
         * written by the setters and by fillRowData must appear here.
         */
        private static void addColumns(List<Field> columns) {
            columns.add(nameField);
            ParentContainer.addColumns(columns);
            columns.add(levelField);
            columns.add(iconField);

            // add columns filled by the nested containers
            ChildrenContainer.addColumns(columns);
            ExecutionStatusContainer.addColumns(columns);
            ConfigurationStatusContainer.addColumns(columns);
            WarningsAndHints.addColumns(columns);
            SlavesContainer.addColumns(columns);

        }

        //- nested classes


    public static class ParentContainer implements Response {

        /**
         * Description of data field "parent".
         */
        private final static DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);

        private final ResponseWriter writer;
        /**
         * Constructor
         */
        private ParentContainer(ResponseWriter writer) {

            this.writer =  writer;
        }

        /**
         * Sets {@link #parentField} to <code>value</code>.
         *
         * @param parent  to set value of {@link #parentField} to.
         */
        public void setRQLHierarchyElement(@Nullable RQLHierarchyElement parent) {
            // A null parent is written as NIL, so the column is always set once this is called.
            writer.setData(parentField,
                    (parent == null) ? URIPath.NIL : parent.getPath());
        }

        /**
         * Fills the row data with values of the getters.
         *
         */
        public void fillRowData() {
        }

 
        private static void addColumns(List<Field> columns) {
           columns.add(parentField);
        }
    }

    public static class ChildrenContainer implements Response {

        /**
         * Description of data field "children".
         *
         * @env.ino.type  field
         */
        private final static DataField<URIPath> childrenField = DataField.valueOf("children", URIPath.TYPE, true);

        // index
        private final static IndexField childrenIndexField = new IndexField("childrenIndex");

        private final static TableField childrenTableField =
            new TableField("childrenContainer", childrenIndexField , new Field[]{childrenField});

        //- used members
        private final ResponseWriter writer;

        private int rowCount = 0;

        /**
         * Constructor
         *
         * @param writer  Base Response writer.
         */
        private ChildrenContainer(ResponseWriter writer)
        {
            // Keeps only the table writer derived from the base writer.
            this.writer = writer.getTableWriter();
        }

        /**
         * Sets {@link #childrenField} to URI path of "RQL hierarchy element" or NULL if the argument was
         * NULL.
         *
         * @param child  to set from which path is to be retrieved.
         */
        public void setRQLHierarchyElement(@Nullable RQLHierarchyElement child) {
            // The index is written before the path. The counter is never reset in this class, so
            // indices continue across fills on the same Read. A null child still uses an index and
            // writes NIL.
            writer.setData(childrenIndexField, Int32.valueOf(rowCount++));
            writer.setData(childrenField,
                (child == null) ? URIPath.NIL :  child.getPath());
        }

        /**
         * Fills the row data with values of the getters.
         *
         */
        public void fillRowData() {
        }

        private static void addColumns(List<Field> columns) {
            columns.add(childrenIndexField);
            columns.add(childrenField);
        }
    }

    public static class WarningsAndHints implements Response {

        /**
         * {@link IndexField} for {@link #warningsAndHintsIndexField}.
         */
        private final static IndexField warningsAndHintsIndexField = new IndexField("warningsAndHints.Index");

        /**
         * {@link DataField} for {@link #textField}.
         */
        private final static DataField<Text> textField =
            DataField.valueOf("warningsAndHints.text", Text.TYPE, true);

        // used members

        /**
         * Writer for normal columns to be filled by getters.
         */
        private final ResponseWriter writer;


        private int rowCount = 0;

        private final TypeContainer typeContainer;

        /**
         * Constructor to be used internally only.
         *
         * @param writer  base writer for table column.
         */
        private WarningsAndHints(ResponseWriter writer) {
            // The type container shares this table writer, so the type lands in the same row as
            // the index and text.
            this.writer = writer.getTableWriter();

            typeContainer = new TypeContainer(this.writer);
        }

        public final void setType(MessageType type) {
            typeContainer.setMessageType(type);
        }


        public void setText(Text text)
        {
            writer.setData(textField, text);
        }

        public void fillRowData() throws ResourceException
        {
            // The index is assigned here, not in setType or setText. Each call uses up one number,
            // so calling it twice for one row skips an index.
            writer.setData(warningsAndHintsIndexField, Int32.valueOf(rowCount++));
        }


        /**
         * Writes one row marked as followed by another. The index is set first, so no row from
         * this method is written without one.
         */
        public void write() throws ResourceException
        {
            fillRowData();
            writer.write(true);
        }


        /**
         * Adds messages columns to <code>columns</code>.
         *
         * @param columns  list of columns to add messages columns to.
         */
        private static void addColumns(List<Field> columns)
        {
            // The columns run index, type, then text, with the type column coming from the nested
            // container.
            columns.add(warningsAndHintsIndexField);
            TypeContainer.addColumns(columns);
            columns.add(textField);
        }

        public static class TypeContainer implements Response {

            /**
             * Description of data field {@link #typeField}.
             * <p><em>Note:</em> This field must <b>not</b> be accessed by code of derived classes.</p>
             */
            private final static DataField<URIPath> typeField = DataField.valueOf("warningsAndHints.type", URIPath.TYPE, true);


            //- used members
            private final ResponseWriter writer;

            /**
             * Constructor
             */
            private TypeContainer(ResponseWriter writer) {
                this.writer = writer;
            }

            /**
             * Sets {@link #typeField} to URI path of <code>messageType</code> / {@link URIPath#NIL NIL} on
             * <code>NULL</code> argument.
             *
             * @param messageType  value to set value of {@link #typeField} from.
             */
            public void setMessageType(@Nullable MessageType messageType) {
                // A null type is written as NIL.
                writer.setData(typeField, (messageType == null) ? URIPath.NIL : messageType.getPath() );
            }

            /**
             * Fills the row data with values of the getters.
             *
             */
            public void fillRowData() {
            }

            //- factory

            /**
             * Adds columns for read operation to the list.
             *
             * @param columns  list to add columns to.
             */
            private static void addColumns(List<Field> columns) {
                columns.add(typeField);
            }
        }
    }

    public static class SlavesContainer implements Response {

        /**
         * Description of data field "slaves".
         * <p><em>Note:</em> This field must <b>not</b> be accessed by code of derived classes.</p>
         *
         * @env.ino.type  field
         */
        private final static DataField<URIPath> slavesField = DataField.valueOf("slaves", URIPath.TYPE, true);

        // index
        private final static IndexField slavesIndexField = new IndexField("slavesIndex");

        private final static TableField slavesTableField =
            new TableField("slavesContainer", slavesIndexField , new Field[]{slavesField});

        //- used members
        private final ResponseWriter writer;

        private int rowCount = 0;

        /**
         * Constructor
         *
         * @param writer  Base Response writer.
         */
        private SlavesContainer(ResponseWriter writer)
        {
            this.writer = writer.getTableWriter();
        }

        /**
         * Sets {@link #slavesField} to URI path of the slave or NULL if the argument was
         * NULL.
         *
         * @param slave  to set from which path is to be retrieved.
         */
        public void setRQLSlave(@Nullable RQLSlave slave) {
            // The index is written before the path and the counter is never reset here, so
            // numbering continues across fills. A null slave still uses an index and writes NIL.
            writer.setData(slavesIndexField, Int32.valueOf(rowCount++));
            writer.setData(slavesField,
                (slave == null) ? URIPath.NIL : slave.getPath());
        }

        /**
         * Fills the row data with values of the getters.
         *
         */
        public void fillRowData() {
        }

        //- factory

        /**
         * Adds columns for read operation to the list.
         *
         * @param columns  list to add columns to.
         */
        private static void addColumns(List<Field> columns) {
            columns.add(slavesIndexField);
            columns.add(slavesField);
        }
    }

        public static class ExecutionStatusContainer implements Response
        {
            /**
             * {@link DataField} of the execution status.
             *
             */
            private final static DataField<URIPath> executionStatusField =
                DataField.valueOf("executionStatus", URIPath.TYPE, true);

            /**
             * Base response writer.
             */
            private final ResponseWriter writer;

            /**
             * Constructor
             *
             * @param writer  Base Response writer.
             */
            private ExecutionStatusContainer(ResponseWriter writer)
            {
                this.writer = writer;
            }


            /**
             * Sets {@link #executionStatusField} to URI path of argument <code>executionStatus</code> or {@link URIPath#NIL
             * NIL} if the argument was <code>NULL</code>.
             *
             * @param executionStatus  value to set execution status from.
             */
            public void setExecutionStatus(@Nullable ExecutionStatus executionStatus)
            {
                // A null status is written as NIL.
                writer.setData(executionStatusField, executionStatus == null ? URIPath.NIL : executionStatus.getPath());
            }

            @Override
            public void fillRowData()
            {
                // nothing todo, only normal ResponseWriters must be filled
            }

            private static void addColumns(List<Field> columns)
            {
                columns.add(executionStatusField);
            }
        }

        public static class ConfigurationStatusContainer implements Response
        {
            /**
             * {@link DataField} of the configuration status.
             *
             * @env.ino.type  constant
             */
            private final static DataField<URIPath> configurationStatusField =
                DataField.valueOf("configurationStatus", URIPath.TYPE, true);

            /**
             * Base response writer.
             *
             * @env.ino.type  used member
             */
            private final ResponseWriter writer;

            /**
             * Constructor
             *
             * @param writer  Base Response writer.
             */
            private ConfigurationStatusContainer(ResponseWriter writer)
            {
                this.writer = writer;
            }

            /**
             * Sets {@link #configurationStatusField} to URI path of argument <code>configurationStatus</code> or {@link URIPath#NIL
             * NIL} if the argument was <code>NULL</code>.
             *
             * @param configurationStatus  value to set configuration status from.
             */
            public void setConfigurationStatus(@Nullable ConfigurationStatus configurationStatus) {

                // A null status is written as NIL.
                writer.setData(configurationStatusField, configurationStatus == null ? URIPath.NIL :
                        configurationStatus.getPath());
            }

            @Override
            public void fillRowData()
            {
                // nothing todo, only normal ResponseWriters must be filled
            }

            private static void addColumns(List<Field> columns)
            {
                columns.add(configurationStatusField);
            }
        }

    }
}
