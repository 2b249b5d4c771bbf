/*
 * Defines the message shapes for reading and updating a consolidation assistant node through the
 * resource messaging layer. Read is a response: its constructor builds the whole column list by
 * calling each nested container's static addColumns in a fixed order and registers that list on
 * the writer. Its plain setters then write single values, and fillRowData streams the slave, child
 * and warning/hint iterators into table rows. Update is a request: its constructor checks the
 * incoming columns against name, parent, icon, description and the warnings-and-hints table, and
 * requires a single row. Its getters then return each value or the caller's default. The nested
 * containers write through their owner's writer and turn a possibly null resource into its path or
 * URIPath.NIL.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.nodes._message;

import com.calnolio.sarah.database.model.master_slave.rql.RQLSlave;
import com.calnolio.sarah.database.model.tree.rql.ExecutionStatus;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.fi.ConfigurationStatus;
import com.calnolio.summa.database.model.fi.MessageType;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.RQLConsolidatedStatementWorkspace;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ln.base_data.i18n.AnyName;
import ln.base_data.num.Int32;
import ln.base_data.other.Binary;
import ln.base_data.other.RowFormat;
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

public abstract class _ConsolidationAssistantRQLCapable {

    /**
     * Response for one assistant node. Scalar fields go straight to the writer, while slaves,
     * children and warnings/hints arrive as iterators and are only consumed in fillRowData, so all
     * three iterators must be set before the row is filled.
     */
    public static class Read implements Response {

        private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);

        private static final DataField<AnyName> anyNameField = DataField.valueOf("anyName", AnyName.TYPE, true);

        /**
         * The writer passed to the constructor; it receives the scalar fields and is handed to
         * every nested container.
         */
        private final ResponseWriter writer;

        /**
         * Taken once from writer.getTableWriter() in the constructor; fillRowData calls write on
         * it once per pass of its loop.
         */
        private final ResponseWriter tableWriter;

        private final ParentContainer parentContainer;

        /**
         * Writes the parent reference as a path column; a null element becomes URIPath.NIL rather
         * than leaving the value out.
         */
        public static class ParentContainer implements Response {

            private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);

            private final ResponseWriter writer;

            private ParentContainer(ResponseWriter writer) {
                super();
                this.writer = writer;
            }

            public void setRQLHierarchyElement(@Nullable RQLHierarchyElement rQLHierarchyElement) {
                writer.setData(parentField, rQLHierarchyElement == null ? URIPath.NIL : rQLHierarchyElement.getPath());
            }

            /**
             * Empty because setRQLHierarchyElement already writes the value when it is called; the
             * other single-value containers follow the same pattern.
             */
            @Override
            public void fillRowData() {
            }

            private static void addColumns(List<Field> columns) {
                columns.add(parentField);
            }

        }

        private static final DataField<Int32> levelField = DataField.valueOf("level", Int32.TYPE, true);

        private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, true);

        private static final DataField<Binary> descriptionField = DataField.valueOf("description", Binary.TYPE, true);

        private static final DataField<RowFormat> rowFormatField = DataField.valueOf("rowFormat", RowFormat.TYPE, true);

        /**
         * Stays null until setSlavesIterator is called, and fillRowData rejects null as missing
         * mandatory data.
         */
        private Iterator< ? extends RQLSlave> slavesIterator;

        private final SlavesContainer slavesContainer;

        /**
         * Writes one slaves row per setRQLSlave call through the table writer taken from the given
         * writer, pairing each slave path with a running index.
         */
        public static class SlavesContainer implements Response {

            private static final DataField<URIPath> slavesField = DataField.valueOf("slaves", URIPath.TYPE, true);

            private static final IndexField slavesIndexField = new IndexField("slavesIndex");

            private static final TableField slavesTableField =
                    new TableField("slavesContainer", slavesIndexField, new Field< ? >[] {slavesField});

            private final ResponseWriter writer;

            /**
             * Starts at 0, rises by one per call and is never reset, so one Read instance numbers
             * its slaves 0, 1, 2 and so on across all fillRowData passes.
             */
            private int index = 0;

            private SlavesContainer(ResponseWriter slavesTableWriter) {
                super();
                this.writer = slavesTableWriter.getTableWriter();
            }

            public void setRQLSlave(@Nullable RQLSlave rQLSlave) {
                // The post-increment means the first slave is written with index 0 and the counter
                // then holds 1.
                writer.setData(slavesIndexField, Int32.valueOf(index++));
                writer.setData(slavesField, rQLSlave == null ? URIPath.NIL : rQLSlave.getPath());
            }

            @Override
            public void fillRowData() {
            }

            private static void addColumns(List<Field> columns) {
                columns.add(slavesIndexField);
                columns.add(slavesField);
            }

        }

        private Iterator< ? extends RQLHierarchyElement> childrenIterator;

        private final ChildrenContainer childrenContainer;

        /**
         * Same pattern as SlavesContainer, applied to child hierarchy elements, with its own
         * independent counter.
         */
        public static class ChildrenContainer implements Response {

            private static final DataField<URIPath> childrenField = DataField.valueOf("children", URIPath.TYPE, true);

            private static final IndexField childrenIndexField = new IndexField("childrenIndex");

            private static final TableField childrenTableField =
                    new TableField("childrenContainer", childrenIndexField, new Field< ? >[] {childrenField});

            private final ResponseWriter writer;

            private int index = 0;

            private ChildrenContainer(ResponseWriter childrenTableWriter) {
                super();
                this.writer = childrenTableWriter.getTableWriter();
            }

            public void setRQLHierarchyElement(@Nullable RQLHierarchyElement rQLHierarchyElement) {
                writer.setData(childrenIndexField, Int32.valueOf(index++));
                writer.setData(childrenField, rQLHierarchyElement == null ? URIPath.NIL : rQLHierarchyElement.getPath());
            }

            @Override
            public void fillRowData() {
            }

            private static void addColumns(List<Field> columns) {
                columns.add(childrenIndexField);
                columns.add(childrenField);
            }

        }

        private final GroupStatementContainer groupStatementContainer;

        /**
         * Writes the group statement workspace path, or URIPath.NIL for null, into a single column
         * on the shared writer.
         */
        public static class GroupStatementContainer implements Response {

            private static final DataField<URIPath> groupStatementField =
                    DataField.valueOf("groupStatement", URIPath.TYPE, true);

            private final ResponseWriter writer;

            private GroupStatementContainer(ResponseWriter writer) {
                super();
                this.writer = writer;
            }

            public void setRQLConsolidatedStatementWorkspace(@Nullable RQLConsolidatedStatementWorkspace rQLConsolidatedStatementWorkspace) {
                writer.setData(groupStatementField, rQLConsolidatedStatementWorkspace == null ? URIPath.NIL
                        : rQLConsolidatedStatementWorkspace.getPath());
            }

            @Override
            public void fillRowData() {
            }

            private static void addColumns(List<Field> columns) {
                columns.add(groupStatementField);
            }

        }

        private final ExecutionStatusContainer executionStatusContainer;

        public static class ExecutionStatusContainer implements Response {

            private static final DataField<URIPath> executionStatusField =
                    DataField.valueOf("executionStatus", URIPath.TYPE, true);

            private final ResponseWriter writer;

            private ExecutionStatusContainer(ResponseWriter writer) {
                super();
                this.writer = writer;
            }

            public void setExecutionStatus(@Nullable ExecutionStatus executionStatus) {
                writer.setData(executionStatusField, executionStatus == null ? URIPath.NIL : executionStatus.getPath());
            }

            @Override
            public void fillRowData() {
            }

            private static void addColumns(List<Field> columns) {
                columns.add(executionStatusField);
            }

        }

        private final ConfigurationStatusContainer configurationStatusContainer;

        public static class ConfigurationStatusContainer implements Response {

            private static final DataField<URIPath> configurationStatusField =
                    DataField.valueOf("configurationStatus", URIPath.TYPE, true);

            private final ResponseWriter writer;

            private ConfigurationStatusContainer(ResponseWriter writer) {
                super();
                this.writer = writer;
            }

            public void setConfigurationStatus(@Nullable ConfigurationStatus configurationStatus) {
                writer.setData(configurationStatusField,
                        configurationStatus == null ? URIPath.NIL : configurationStatus.getPath());
            }

            @Override
            public void fillRowData() {
            }

            private static void addColumns(List<Field> columns) {
                columns.add(configurationStatusField);
            }

        }

        private Iterator< ? extends WarningsAndHints> warningsAndHintsIterator;

        private final WarningsAndHints warningsAndHints;

        /**
         * Serves both as a row object and as the element type of warningsAndHintsIterator. Its
         * writer is the table writer of the writer it was built with, and the type and text
         * setters write straight to it, while the row index is added only in fillRowData.
         */
        public static class WarningsAndHints implements Response {

            public static class TypeContainer implements Response {

                private static final DataField<URIPath> typeField =
                        DataField.valueOf("warningsAndHints.type", URIPath.TYPE, true);

                private final ResponseWriter writer;

                private TypeContainer(ResponseWriter writer) {
                    super();
                    this.writer = writer;
                }

                public void setMessageType(@Nullable MessageType messageType) {
                    writer.setData(typeField, messageType == null ? URIPath.NIL : messageType.getPath());
                }

                @Override
                public void fillRowData() {
                }

                private static void addColumns(List<Field> columns) {
                    columns.add(typeField);
                }

            }

            private static final IndexField indexField = new IndexField("warningsAndHints.Index");

            private final ResponseWriter writer;

            /**
             * Incremented each time fillRowData runs, so the first filled row gets index 0 and the
             * next gets 1.
             */
            private int index = 0;

            private final TypeContainer typeContainer;

            private static final DataField<Text> textField = DataField.valueOf("warningsAndHints.text", Text.TYPE, true);

            private WarningsAndHints(ResponseWriter warningsAndHintsRow) {
                super();
                this.writer = warningsAndHintsRow.getTableWriter();
                // The type container gets the table writer rather than the outer writer, so the
                // type lands in the same row as the text and the index.
                typeContainer = new TypeContainer(this.writer);
            }

            public final void setType(MessageType type) {
                typeContainer.setMessageType(type);
            }

            /**
             * @param text the text to set
             */
            public void setText(Text text) {
                this.writer.setData(textField, text);
            }

            @Override
            public void fillRowData() throws ResourceException {
                writer.setData(indexField, Int32.valueOf(index++));
            }

            @Override
            public void write() throws ResourceException {
                // Filling before writing means every row written this way carries its index; write
                // always passes true.
                fillRowData();
                writer.write(true);
            }

            /**
             * Column order is index, type, then text; Read.addColumns appends these after all the
             * other containers.
             */
            private static void addColumns(List<Field> columns) {
                columns.add(indexField);
                TypeContainer.addColumns(columns);
                columns.add(textField);
            }

        }

        /**
         * Every container is built before the columns are registered; all except WarningsAndHints
         * receive the outer writer directly.
         */
        public Read(final ResponseWriter writer) {

            this.writer = writer;

            tableWriter = writer.getTableWriter();

            parentContainer = new ParentContainer(this.writer);
            slavesContainer = new SlavesContainer(this.writer);
            childrenContainer = new ChildrenContainer(this.writer);
            groupStatementContainer = new GroupStatementContainer(this.writer);
            executionStatusContainer = new ExecutionStatusContainer(this.writer);
            configurationStatusContainer = new ConfigurationStatusContainer(this.writer);

            // This instance is handed out by getWarningsAndHints, but it is not used as an
            // iterator automatically, so callers still have to supply warningsAndHintsIterator.
            warningsAndHints = new WarningsAndHints(this.writer);

            List<Field> columns = new LinkedList<Field>();

            addColumns(columns);

            // The array keeps the insertion order that addColumns fixes.
            this.writer.setColumns(columns.toArray(new Field[columns.size()]));
        }

        public final void setParent(final RQLHierarchyElement hierarchyElement) {
            parentContainer.setRQLHierarchyElement(hierarchyElement);
        }

        /**
         * @param slavesIterator the slavesIterator to set
         */
        public void setSlavesIterator(final Iterator< ? extends RQLSlave> slavesIterator) {
            this.slavesIterator = slavesIterator;
        }

        /**
         * @param childrenIterator the childrenIterator to set
         */
        public void setChildrenIterator(final Iterator< ? extends RQLHierarchyElement> childrenIterator) {
            this.childrenIterator = childrenIterator;
        }

        public final void setGroupStatement(final RQLConsolidatedStatementWorkspace groupStatement) {
            groupStatementContainer.setRQLConsolidatedStatementWorkspace(groupStatement);
        }

        public final void setExecutionStatus(final ExecutionStatus executionStatus) {
            executionStatusContainer.setExecutionStatus(executionStatus);
        }

        public final void setConfigurationStatus(final ConfigurationStatus configurationStatus) {
            configurationStatusContainer.setConfigurationStatus(configurationStatus);
        }

        /**
         * @param warningsAndHintsIterator the warningsAndHintsIterator to set
         */
        public void setWarningsAndHintsIterator(final Iterator< ? extends WarningsAndHints> warningsAndHintsIterator) {
            this.warningsAndHintsIterator = warningsAndHintsIterator;
        }

        /**
         * @return the warningsAndHints
         */
        public WarningsAndHints getWarningsAndHints() {
            return warningsAndHints;
        }

        /**
         * Checks that all three iterators are set, then walks them in lockstep. Each pass takes at
         * most one element from each iterator, and the loop repeats while any of them still has an
         * element. With 2 slaves, 1 child and no warnings, pass one writes slave 0 and child 0
         * with doContinue true, and pass two writes slave 1 alone and ends with write(false). With
         * all three empty, one pass still runs and write(false) is called once.
         */
        @Override
        public void fillRowData() throws ResourceException {

            // Each null check has its own try block, so the thrown exception passes through
            // wrapException, which returns it unchanged.
            try {
                if (slavesIterator == null) {
                    throw ContractViolationException.mandatoryDataMissing(SlavesContainer.slavesField);
                }
            } catch (ResourceException e) {
                throw wrapException(e);
            }

            try {
                if (childrenIterator == null) {
                    throw ContractViolationException.mandatoryDataMissing(ChildrenContainer.childrenField);
                }
            } catch (ResourceException e) {
                throw wrapException(e);
            }

            try {
                if (warningsAndHintsIterator == null) {
                    throw ContractViolationException.mandatoryDataMissing("WarningsAndHints");
                }
            } catch (ResourceException e) {
                throw wrapException(e);
            }

            boolean doContinue = false;

            do {

                // Reset on every pass so the flag reflects only this pass's lookahead.
                doContinue = false;

                if (slavesIterator.hasNext()) {
                    RQLSlave slave = slavesIterator.next();
                    slavesContainer.setRQLSlave(slave);
                    // The hasNext check after consuming an element decides whether to continue, so
                    // the final pass is the one that calls write with false.
                    if (slavesIterator.hasNext()) {
                        doContinue = true;
                    }
                }

                if (childrenIterator.hasNext()) {
                    RQLHierarchyElement hierarchyElement = childrenIterator.next();
                    childrenContainer.setRQLHierarchyElement(hierarchyElement);
                    if (childrenIterator.hasNext()) {
                        doContinue = true;
                    }
                }

                if (warningsAndHintsIterator.hasNext()) {
                    WarningsAndHints warningsAndHintsRow = warningsAndHintsIterator.next();
                    // Each warnings row object fills only its own index on its own table writer;
                    // its type and text must already have been set by whoever produced it.
                    warningsAndHintsRow.fillRowData();
                    if (warningsAndHintsIterator.hasNext()) {
                        doContinue = true;
                    }
                }

                // The flag tells the table writer whether more rows follow.
                tableWriter.write(doContinue);
            } while (doContinue);
        }

        public void setName(final Name name) {

            writer.setData(nameField, name);

        }

        /**
         * @param anyName the anyName to set
         */
        public void setAnyName(AnyName anyName) {
            writer.setData(anyNameField, anyName);
        }

        /**
         * @param level the level to set
         */
        public void setLevel(Int32 level) {
            writer.setData(levelField, level);
        }

        /**
         * @param level the level to set (numeric)
         */
        public void setLevel(int level) {
            // Overload that wraps the int with Int32.valueOf and writes the same level column.
            writer.setData(levelField, Int32.valueOf(level));
        }

        /**
         * @param icon the icon to set
         */
        public void setIcon(Symbol icon) {
            writer.setData(iconField, icon);
        }

        /**
         * @param description the description to set
         */
        public void setDescription(Binary description) {
            writer.setData(descriptionField, description);
        }

        /**
         * @param rowFormat the rowFormat to set
         */
        public void setRowFormat(RowFormat rowFormat) {
            writer.setData(rowFormatField, rowFormat);
        }

        /**
         * This order becomes the column order sent to the writer: name, anyName, parent, level,
         * icon, description, rowFormat, slaves index and path, children index and path, group
         * statement, execution status, configuration status, then warnings and hints.
         */
        private static void addColumns(List<Field> columns) {

            columns.add(nameField);
            // anyName

            columns.add(anyNameField);
            ParentContainer.addColumns(columns);

            columns.add(levelField);

            columns.add(iconField);
            columns.add(descriptionField);
            columns.add(rowFormatField);
            SlavesContainer.addColumns(columns);
            ChildrenContainer.addColumns(columns);
            GroupStatementContainer.addColumns(columns);
            ExecutionStatusContainer.addColumns(columns);
            ConfigurationStatusContainer.addColumns(columns);
            WarningsAndHints.addColumns(columns);
        }

        /**
         * Returns the caught exception itself, so every catch that uses it rethrows the original.
         */
        private static ResourceException wrapException(ResourceException caught) {
            return caught;
        }

    }

    /**
     * Request for changing an assistant node; each scalar getter takes a default that it returns
     * when the value is absent from the single incoming row.
     */
    public static class Update implements Request {

        private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, false);

        private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, false);

        private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, false);

        private static final DataField<Binary> descriptionField = DataField.valueOf("description", Binary.TYPE, false);

        /**
         * Reads the warnings-and-hints table: the constructor obtains a sub-reader for tableField,
         * and next advances that sub-reader row by row.
         */
        public static class WarningsAndHints implements Request {

            private static final DataField<URIPath> typeField =
                    DataField.valueOf("warningsAndHints.type", URIPath.TYPE, false);

            private static final DataField<Text> textField = DataField.valueOf("warningsAndHints.text", Text.TYPE, false);

            private static final IndexField indexField = new IndexField("warningsAndHints.Index", false);

            private static final TableField tableField =
                    new TableField("WarningsAndHints", indexField, new Field< ? >[] {typeField, textField});

            private final RequestReader reader;

            private WarningsAndHints(RequestReader requestReader) throws ResourceException {
                super();
                this.reader = requestReader.getReader(tableField);
            }

            /**
             * The type arrives as a path and is resolved with ResourceUtil.loadResource; when it
             * is absent, null is passed on to that call.
             */
            public MessageType getType() throws ResourceException {
                URIPath type = reader.getData(typeField, null);
                return ResourceUtil.loadResource(MessageType.class, type);
            }

            /**
             * Unlike the type, the text is mandatory: a missing value raises mandatoryDataMissing
             * for textField.
             */
            public Text getText() throws ResourceException {
                final Text text = reader.getData(textField, null);

                try {
                    if (text == null) {
                        throw ContractViolationException.mandatoryDataMissing(textField);
                    }
                    return text;
                } catch (ResourceException e) {
                    throw wrapException(e);
                }
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public boolean next() throws ResourceException {
                return reader.next();
            }

            private static ResourceException wrapException(ResourceException caught) {
                return caught;
            }

        }

        private final RequestReader reader;

        private final WarningsAndHints warningsAndHints;

        /**
         * Checks the incoming columns against the five expected ones, builds the nested table
         * reader, then requires the request to hold a single row.
         */
        public Update(final RequestReader reader) throws ResourceException {

            this.reader = reader;

            List<Field> columns = new LinkedList<Field>();
            addColumns(columns);
            this.reader.checkColumns(columns.toArray(new Field[columns.size()]));

            this.warningsAndHints = new WarningsAndHints(this.reader);

            this.reader.checkSingleRow();
        }

        /**
         * @param nr the name to get, default return value if it doesn't exist
         * @return the requested data
         */
        public Name getName(final Name nr) throws ResourceException {
            return reader.getData(nameField, nr);
        }

        /**
         * @param doeWs the parent to get, default return value if it doesn't exist
         * @return the requested data
         */
        public RQLHierarchyElement getParent(final RQLHierarchyElement doeWs) throws ResourceException {

            // An absent parent returns the caller's default, which may itself be null; otherwise
            // the path is resolved to a hierarchy element.
            URIPath parent = reader.getData(parentField, null);

            try {
                if (parent == null) {
                    return doeWs; // might be null!
                }
            } catch (ResourceException e) {
                throw wrapException(e);
            }

            return ResourceUtil.loadResource(RQLHierarchyElement.class, parent);
        }

        /**
         * @param sym the icon to get, default return value if it doesn't exist
         * @return the requested data
         */
        public Symbol getIcon(final Symbol sym) throws ResourceException {
            return reader.getData(iconField, sym);
        }

        /**
         * @param b the description to get, default return value if it doesn't exist
         * @return the requested data
         */
        public Binary getDescription(final Binary b) throws ResourceException {
            return reader.getData(descriptionField, b);
        }

        /**
         * Returns the shared warningsAndHints reader as soon as any DataField of the table has a
         * data iterator, and null when none does, so callers can tell an omitted table from a
         * present one. Entries of the table content that are not DataFields are skipped.
         */
        @Nullable
        public WarningsAndHints getWarningsAndHintsOrNull() throws ResourceException {
            for (final Field field : WarningsAndHints.tableField.getContent()) {
                try {
                    if (!(field instanceof DataField)
                            || warningsAndHints.reader.getDataIterator((DataField< ? >) field) == null) {
                        continue;
                    }
                    return warningsAndHints;
                } catch (ResourceException e) {
                    throw wrapException(e);
                }
            }

            return null;
        }

        @Override
        public boolean isReaderContentEmpty() {
            return reader.isReaderContentEmpty();
        }

        /**
         * Expected request columns: the four scalar fields plus the warnings table as a single
         * TableField.
         */
        private static void addColumns(List<Field> columns) {
            columns.add(nameField);
            columns.add(parentField);
            columns.add(iconField);
            columns.add(descriptionField);
            columns.add(WarningsAndHints.tableField);
        }

        private static ResourceException wrapException(ResourceException ife) {
            return ife;
        }

    }

}
