/*
 * Describes one resource's message formats: a Read response that writes scalar columns and three
 * nested tables (slaves, children, warnings and hints) through a ResponseWriter, and an Update
 * request that checks and reads incoming columns through a RequestReader. Each nested container
 * adds its own columns through a static addColumns, and the outer constructor collects them in
 * order and registers them before any data is set. Read.fillRowData needs all three iterators to
 * be set first, then emits rows that take one item from each iterator until every iterator is
 * drained. References to other resources travel as paths, with URIPath.NIL standing for null, and
 * Update turns a path back into a resource with ResourceUtil.loadResource.
 */
package com.calnolio.summa.database.model.fi.smartaccounting.rql.nodes._message;

import com.calnolio.sarah.database.model.master_slave.rql.RQLSlave;
import com.calnolio.sarah.database.model.tree.rql.ExecutionStatus;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.fi.ConfigurationStatus;
import com.calnolio.summa.database.model.fi.MessageType;
import com.calnolio.summa.database.model.fi.smartaccounting.rql.RQLSmartAccountingStatementWorkspaceElement;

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

public abstract class _SmartAccountingAssistantRQLCapable {

    
/**
 * Containers are built before setColumns runs because the column list is assembled from their
 * static addColumns methods, and setColumns is the last step of the constructor.
 */
public static class Read implements Response {
    private static final DataField<Name> nameColumn = DataField.valueOf("name", Name.TYPE, true);
    private static final DataField<AnyName> anyNameColumn = DataField.valueOf("anyName", AnyName.TYPE, true);
    private static final DataField<Int32> levelColumn = DataField.valueOf("level", Int32.TYPE, true);
    private static final DataField<Symbol> iconColumn = DataField.valueOf("icon", Symbol.TYPE, true);
    private static final DataField<Binary> descriptionColumn = DataField.valueOf("description", Binary.TYPE, true);
    private static final DataField<RowFormat> rowFormatColumn = DataField.valueOf("rowFormat", RowFormat.TYPE, true);
    
    private final ResponseWriter writer;
    
    public Read(final ResponseWriter writer) {
        this.writer = writer;
        // Row output in fillRowData goes through this table writer, while the scalar setters write
        // to the outer writer.
        this.tableWriter = this.writer.getTableWriter();
        this.parentContainer = new ParentContainer(this.writer);
        this.slavesContainer = new SlavesContainer(this.writer);
        this.childrenContainer = new ChildrenContainer(this.writer);
        this.financialStatementContainer = new FinancialStatementContainer(this.writer);
        this.executionStatusContainer = new ExecutionStatusContainer(this.writer);
        this.configurationStatusContainer = new ConfigurationStatusContainer(this.writer);
        this.warningsAndHints = new WarningsAndHints(this.writer);
        
        // The order of addColumns fixes the column order: name, anyName, parent, level, icon,
        // description, rowFormat, slaves index and path, children index and path,
        // financialStatement, executionStatus, configurationStatus, then the warnings index, type
        // and text.
        final List<Field> fields = new LinkedList<Field>();
        addColumns(fields);
        this.writer.setColumns(fields.toArray(new Field[fields.size()]));
    }
    
    public void setName(final Name data) {
        this.writer.setData(nameColumn, data);
    }
    
    public void setAnyName(final AnyName data) {
        this.writer.setData(anyNameColumn, data);
    }
    
    private final ParentContainer parentContainer;
    
    public static class ParentContainer implements Response {
        private static final DataField<URIPath> parentColumn = DataField.valueOf("parent", URIPath.TYPE, true);
        
        private final ResponseWriter writer;
        
        private ParentContainer(final ResponseWriter writer) {
            this.writer = writer;
        }
        
        public void setRQLHierarchyElement(@Nullable final RQLHierarchyElement data) {
            // A null element is written as URIPath.NIL, so the column always gets a value.
            this.writer.setData(parentColumn, (data == null ? URIPath.NIL : data.getPath()));
        }
        
        public void fillRowData() {}
        
        private static void addColumns(final List<Field> fields) {
            fields.add(parentColumn);
        }
    }
    
    public final void setParent(final RQLHierarchyElement data) {
        this.parentContainer.setRQLHierarchyElement(data);
    }
    
    public void setLevel(final Int32 data) {
        this.writer.setData(levelColumn, data);
    }
    
    /**
     * Convenience overload that wraps the primitive in Int32 before writing.
     */
    public void setLevel(final int data) {
        this.writer.setData(levelColumn, Int32.valueOf(data));
    }
    
    public void setIcon(final Symbol data) {
        this.writer.setData(iconColumn, data);
    }
    
    public void setDescription(final Binary data) {
        this.writer.setData(descriptionColumn, data);
    }
    
    public void setRowFormat(final RowFormat data) {
        this.writer.setData(rowFormatColumn, data);
    }
    
    /**
     * Must be set through setSlavesIterator before fillRowData, which throws a mandatory-data
     * error while it is null.
     */
    private Iterator<? extends RQLSlave> slavesIterator;
    
    private final SlavesContainer slavesContainer;
    
    public static class SlavesContainer implements Response {
        private static final DataField<URIPath> slavesColumn = DataField.valueOf("slaves", URIPath.TYPE, true);
        private static final IndexField slavesIndexField = new IndexField("slavesIndex");
        private static final TableField slavesTableField = new TableField("slavesContainer", slavesIndexField, new Field[] {slavesColumn});
        
        private final ResponseWriter writer;
        /**
         * Gives row indexes 0, 1, 2 and so on, in call order. It is never reset, so a second pass
         * through fillRowData continues the numbering.
         */
        private int rowCounter = 0;
        
        private SlavesContainer(final ResponseWriter writer) {
            this.writer = writer.getTableWriter();
        }
        
        public void setRQLSlave(@Nullable final RQLSlave data) {
            // Post-increment means the first slave gets index 0 and the counter then holds 1.
            this.writer.setData(slavesIndexField, Int32.valueOf(this.rowCounter++));
            this.writer.setData(slavesColumn, (data == null ? URIPath.NIL : data.getPath()));
        }
        
        public void fillRowData() {}
        
        private static void addColumns(final List<Field> fields) {
            fields.add(slavesIndexField);
            fields.add(slavesColumn);
        }
    }
    
    public void setSlavesIterator(final Iterator<? extends RQLSlave> data) {
        this.slavesIterator = data;
    }
    /**
     * Required by fillRowData in the same way as slavesIterator.
     */
    private Iterator<? extends RQLHierarchyElement> childrenIterator;
    
    private final ChildrenContainer childrenContainer;
    
    public static class ChildrenContainer implements Response {
        private static final DataField<URIPath> childrenColumn = DataField.valueOf("children", URIPath.TYPE, true);
        private static final IndexField childrenIndexField = new IndexField("childrenIndex");
        private static final TableField childrenTableField = new TableField("childrenContainer", childrenIndexField, new Field[] {childrenColumn});
        
        private final ResponseWriter writer;
        private int rowCounter = 0;
        
        private ChildrenContainer(final ResponseWriter writer) {
            this.writer = writer.getTableWriter();
        }
        
        public void setRQLHierarchyElement(@Nullable final RQLHierarchyElement data) {
            // Numbered independently of the slaves table, so both tables start at index 0.
            this.writer.setData(childrenIndexField, Int32.valueOf(this.rowCounter++));
            this.writer.setData(childrenColumn, (data == null ? URIPath.NIL : data.getPath()));
        }
        
        public void fillRowData() {}
        
        private static void addColumns(final List<Field> fields) {
            fields.add(childrenIndexField);
            fields.add(childrenColumn);
        }
    }
    
    public void setChildrenIterator(final Iterator<? extends RQLHierarchyElement> data) {
        this.childrenIterator = data;
    }
    
    private final FinancialStatementContainer financialStatementContainer;
    
    public static class FinancialStatementContainer implements Response {
        private static final DataField<URIPath> financialStatementColumn = DataField.valueOf("financialStatement", URIPath.TYPE, true);
        
        private final ResponseWriter writer;

        
        private FinancialStatementContainer(final ResponseWriter writer) {
            this.writer = writer;
        }
        
        public void setRQLSmartAccountingStatementWorkspaceElement(@Nullable final RQLSmartAccountingStatementWorkspaceElement data) {
            this.writer.setData(financialStatementColumn, (data == null ? URIPath.NIL : data.getPath()));
        }
        
        public void fillRowData() {}
        
        private static void addColumns(final List<Field> fields) {
            fields.add(financialStatementColumn);
        }

    }
    
    /**
     * Null is allowed and ends up as URIPath.NIL in the container.
     */
    public final void setFinancialStatement(final RQLSmartAccountingStatementWorkspaceElement data) {
        this.financialStatementContainer.setRQLSmartAccountingStatementWorkspaceElement(data);
    } 
    
    private final ExecutionStatusContainer executionStatusContainer;
    
    public static class ExecutionStatusContainer implements Response {
        private static final DataField<URIPath> executionStatusColumn = DataField.valueOf("executionStatus", URIPath.TYPE, true);
        
        private final ResponseWriter writer;

        private ExecutionStatusContainer(final ResponseWriter writer) {
            this.writer = writer;
        }
        
        public void setExecutionStatus(@Nullable final ExecutionStatus data) {
            this.writer.setData(executionStatusColumn, (data == null ? URIPath.NIL : data.getPath()));
        }
        
        public void fillRowData() {}
        
        private static void addColumns(final List<Field> fields) {
            fields.add(executionStatusColumn);
        }


    }
    
    public final void setExecutionStatus(final ExecutionStatus data) {
        this.executionStatusContainer.setExecutionStatus(data);
    } 

    private final ConfigurationStatusContainer configurationStatusContainer;

    public static class ConfigurationStatusContainer implements Response {
        private static final DataField<URIPath> configurationStatusColumn = DataField.valueOf("configurationStatus", URIPath.TYPE, true);

        private final ResponseWriter writer;

        private ConfigurationStatusContainer(final ResponseWriter writer) {
            this.writer = writer;
        }

        public void setConfigurationStatus(@Nullable final ConfigurationStatus data) {
            this.writer.setData(configurationStatusColumn, (data == null ? URIPath.NIL : data.getPath()));
        }

        public void fillRowData() {}

        private static void addColumns(final List<Field> fields) {
            fields.add(configurationStatusColumn);
        }
    }

    public final void setConfigurationStatus(final ConfigurationStatus data) {
        this.configurationStatusContainer.setConfigurationStatus(data);
    }
    
    /**
     * Holds WarningsAndHints objects, not raw messages. For each one, fillRowData only stamps the
     * row index, so its type and text must already have been set.
     */
    private Iterator<? extends WarningsAndHints> warningsAndHintsIterator;
    
    private final WarningsAndHints warningsAndHints;

    public static class WarningsAndHints implements Response {
        /**
         * The index field and the type and text columns carry a "warningsAndHints." prefix, which
         * sets them apart from the unprefixed outer columns.
         */
        private static final IndexField indexField = new IndexField("warningsAndHints.Index");
        private static final DataField<Text> textColumn = DataField.valueOf("warningsAndHints.text", Text.TYPE, true);
        
        private final ResponseWriter writer;
        private int rowCounter = 0;
        private final TypeContainer typeContainer;
        
        private WarningsAndHints(final ResponseWriter writer) {
            this.writer = writer.getTableWriter();
            // The type column is written through this table writer, so type and text land in the
            // same row.
            this.typeContainer = new TypeContainer(this.writer);
        }
        
        public final void setType(final MessageType data) {
            this.typeContainer.setMessageType(data);
        }

        public void setText(final Text data) {
            this.writer.setData(textColumn, data);
        }
        
        /**
         * Writes only the row index, from a counter that starts at 0. Type and text come from
         * earlier setType and setText calls.
         */
        public void fillRowData() throws ResourceException {
            this.writer.setData(indexField, Int32.valueOf(this.rowCounter++));
        }
        
        /**
         * Stamps the index and writes the row with true, which signals that more rows follow on
         * every call.
         */
        public void write() throws ResourceException {
            fillRowData();
            this.writer.write(true);
        }
        
        /**
         * Places the index first, then the type column contributed by TypeContainer, then the
         * text.
         */
        private static void addColumns(final List<Field> fields) {
            fields.add(indexField);
            TypeContainer.addColumns(fields);
            fields.add(textColumn);
        }
        
        public static class TypeContainer implements Response {
            private static final DataField<URIPath> typeColumn = DataField.valueOf("warningsAndHints.type", URIPath.TYPE, true);
            
            private final ResponseWriter writer;

            
            private TypeContainer(final ResponseWriter writer) {
                this.writer = writer;
            }
            
            public void setMessageType(@Nullable final MessageType data) {
                this.writer.setData(typeColumn, (data == null ? URIPath.NIL : data.getPath()));
            }
            
            public void fillRowData() {}
            
            private static void addColumns(final List<Field> fields) {
                fields.add(typeColumn);
            }
        }

    }
    
    public void setWarningsAndHintsIterator(final Iterator<? extends WarningsAndHints> data) {
        this.warningsAndHintsIterator = data;
    }

    /**
     * Returns the one instance created in the constructor, so every caller shares its row counter
     * and writer.
     */
    public WarningsAndHints getWarningsAndHints() {
        return this.warningsAndHints;
    }

    
    /**
     * Checks the iterators in the order slaves, children, warnings and hints, and throws on the
     * first one missing. wrapException returns its argument unchanged, so the caller receives the
     * ContractViolationException itself.
     */
    public void fillRowData() throws ResourceException {
        try {
            if (this.slavesIterator == null) {
                throw ContractViolationException.mandatoryDataMissing(SlavesContainer.slavesColumn);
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
        try {
            if (this.warningsAndHintsIterator == null) {
                throw ContractViolationException.mandatoryDataMissing("WarningsAndHints");
            }
        } catch (final ResourceException e) {
            throw wrapException(e);
        }
        // One pass fills at most one item from each iterator into a single row. Example with 2
        // slaves, 1 child and no warnings: pass 1 writes slave 0 and child 0, and recordPending is
        // true because one slave remains. Pass 2 writes slave 1 only, recordPending becomes false,
        // and the loop ends after two rows. With all three empty, one pass still writes one row.
        boolean recordPending;
        do {
            // Reset on each pass, so only iterators that still hold items after this pass can keep
            // the loop going.
            recordPending = false;

            if (this.slavesIterator.hasNext()) {
                final RQLSlave resource = this.slavesIterator.next();
                this.slavesContainer.setRQLSlave(resource);
                // A plain assignment is enough because this is the first contribution to the flag
                // in each pass.
                recordPending = this.slavesIterator.hasNext();
            }
            if (this.childrenIterator.hasNext()) {
                final RQLHierarchyElement resource = this.childrenIterator.next();
                this.childrenContainer.setRQLHierarchyElement(resource);
                // Uses or-assignment so that a slave still pending is not overwritten by an
                // exhausted children iterator.
                recordPending |= this.childrenIterator.hasNext();
            }
            if (this.warningsAndHintsIterator.hasNext()) {
                final WarningsAndHints resource = this.warningsAndHintsIterator.next();
                resource.fillRowData();
                recordPending |= this.warningsAndHintsIterator.hasNext();
            }

            // The flag tells the writer whether another row follows. The final pass always passes
            // false.
            this.tableWriter.write(recordPending);
        } while (recordPending);
    }
    
    private final ResponseWriter tableWriter;
    
    /**
     * The outer column list used by the constructor. Nested containers append their own fields at
     * the marked positions.
     */
    private static void addColumns(final List<Field> fields) {
        fields.add(nameColumn);
        fields.add(anyNameColumn);
        ParentContainer.addColumns(fields);
        fields.add(levelColumn);
        fields.add(iconColumn);
        fields.add(descriptionColumn);
        fields.add(rowFormatColumn);
        SlavesContainer.addColumns(fields);
        ChildrenContainer.addColumns(fields);
        FinancialStatementContainer.addColumns(fields);
        ExecutionStatusContainer.addColumns(fields);
        ConfigurationStatusContainer.addColumns(fields);
        WarningsAndHints.addColumns(fields);
    }
    
    /**
     * Returns the exception unchanged. It acts as a single point where all rethrown errors pass.
     */
    private static ResourceException wrapException(final ResourceException exc) {
        return exc;
    }
}
    
    
/**
 * Reads an update request. Only name, parent, icon, description and the WarningsAndHints table are
 * accepted, and each getter takes a default for an absent value.
 */
public static class Update implements Request {
    private static final DataField<Name> nameColumn = DataField.valueOf("name", Name.TYPE, false);
    private static final DataField<URIPath> parentColumn = DataField.valueOf("parent", URIPath.TYPE, false);
    private static final DataField<Symbol> iconColumn = DataField.valueOf("icon", Symbol.TYPE, false);
    private static final DataField<Binary> descriptionColumn = DataField.valueOf("description", Binary.TYPE, false);
    
    private final RequestReader reader;
    
    /**
     * Checks columns against the expected list before creating the nested table reader, then runs
     * checkSingleRow. Any ResourceException from these checks surfaces before a getter can be
     * called.
     */
    public Update(final RequestReader reader)throws ResourceException {
        this.reader = reader;
        
        final List<Field> fields = new LinkedList<Field>();
        addColumns(fields);
        this.reader.checkColumns(fields.toArray(new Field[fields.size()]));
        this.warningsAndHints = new WarningsAndHints(this.reader);
        this.reader.checkSingleRow();
    }
    
    public Name getName(final Name defaultValue) throws ResourceException {
        return this.reader.getData(nameColumn, defaultValue);
    }
    
    /**
     * A null default in getData marks the column as absent, and the caller's default is then
     * returned without loading. A present path is resolved into a resource by
     * ResourceUtil.loadResource.
     */
    public RQLHierarchyElement getParent(final RQLHierarchyElement defaultValue) throws ResourceException {
        try {
            final URIPath path = this.reader.getData(parentColumn, null);
            if (path == null) {
                return defaultValue;
            }
            return ResourceUtil.loadResource(RQLHierarchyElement.class, path);
        } catch (final ResourceException e) {
            throw wrapException(e);
        }
    }
    
    public Symbol getIcon(final Symbol defaultValue) throws ResourceException {
        return this.reader.getData(iconColumn, defaultValue);
    }
    
    public Binary getDescription(final Binary defaultValue) throws ResourceException {
        return this.reader.getData(descriptionColumn, defaultValue);
    }
    
    private final WarningsAndHints warningsAndHints;
    
    public static class WarningsAndHints implements Request {
        private static final DataField<URIPath> typeColumn = DataField.valueOf("warningsAndHints.type", URIPath.TYPE, false);
        private static final DataField<Text> textColumn = DataField.valueOf("warningsAndHints.text", Text.TYPE, false);
        /**
         * Built with false as its second argument, unlike the IndexField instances in Read, which
         * take only a name.
         */
        private static final IndexField indexField = new IndexField("warningsAndHints.Index", false);
        private static final TableField tableField = new TableField("WarningsAndHints", indexField, new Field[]{typeColumn, textColumn});
        
        private final RequestReader reader;
        
        private WarningsAndHints(final RequestReader reader)throws ResourceException {
            // Obtains a sub-reader scoped to the WarningsAndHints table, and all getters of this
            // class read through it.
            this.reader = reader.getReader(tableField);
        }
        
        /**
         * Reads the type path for the current row and loads the MessageType it names.
         */
        public MessageType getType() throws ResourceException {
            final URIPath path = this.reader.getData(typeColumn, null);
            return ResourceUtil.loadResource(MessageType.class, path);
        }
        
        /**
         * Text is mandatory here. A missing value raises a mandatory-data
         * ContractViolationException instead of returning null.
         */
        public Text getText() throws ResourceException {
            try {
                final Text value = this.reader.getData(textColumn, null);
                if (value == null) {
                    throw ContractViolationException.mandatoryDataMissing(textColumn);
                }
                return value;
            } catch (final ResourceException e) {
                throw wrapException(e);
            }
        }
        
        @Override
        public boolean next() throws ResourceException {
            return this.reader.next();
        }
        
        private static ResourceException wrapException(final ResourceException exc) {
            return exc;
        }
    }
    
    
    /**
     * Only DataField entries of the table are checked, so the index field alone does not make the
     * table count as present. When data is found, the same instance from the constructor is
     * returned each time.
     */
    @Nullable
    public WarningsAndHints getWarningsAndHintsOrNull() throws ResourceException {
        try {
            // The nested table counts as present once any of its data columns has content
            for (final Field field : WarningsAndHints.tableField.getContent()) {
                if (field instanceof DataField<?>) {
                    if (this.warningsAndHints.reader.getDataIterator((DataField<?>) field) != null) {
                        return this.warningsAndHints;
                    }
                }
            }
            return null;
        } catch (final ResourceException e) {
            throw wrapException(e);
        }
    }
    
    
    /**
     * Delegates to the outer reader, not the nested table reader.
     */
    public boolean isReaderContentEmpty() {
        return this.reader.isReaderContentEmpty();
    }
    
    /**
     * The expected column set passed to checkColumns. The nested table counts as a single
     * TableField entry.
     */
    private static void addColumns(final List<Field> fields) {
        fields.add(nameColumn);
        fields.add(parentColumn);
        fields.add(iconColumn);
        fields.add(descriptionColumn);
        fields.add(WarningsAndHints.tableField);
    }
    
    private static ResourceException wrapException(final ResourceException exc) {
        return exc;
    }
}

    
}
