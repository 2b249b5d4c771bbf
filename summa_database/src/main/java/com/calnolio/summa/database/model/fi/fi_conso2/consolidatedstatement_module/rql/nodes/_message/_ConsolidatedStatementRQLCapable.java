/*
 * Defines the message shapes for one consolidated-statement node. Read writes a response whose
 * scalar columns describe the node and whose nested table lists its children. Update reads an
 * optional set of changed attributes from a single-row request. Read's constructor fixes the
 * column layout once through addColumns, and the setters then put values into the writer.
 * Reference-valued attributes go through small container classes that write the element's path, or
 * URIPath.NIL when given null. fillRowData must run after setChildrenIterator, because it walks
 * that iterator to emit one table row per child.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.nodes._message;

import com.calnolio.sarah.database.model.tree.rql.ExecutionStatus;
import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.journal.ConsolidatedStatementJournalRQLWrapper;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ln.base_data.i18n.AnyName;
import ln.base_data.num.Int32;
import ln.base_data.other.Binary;
import ln.base_data.other.Bool;
import ln.base_data.other.RowFormat;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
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

public abstract class _ConsolidatedStatementRQLCapable {
    /**
     * Response for reading a node. Callers fill the scalar values with the setters, set the
     * parent, directory and status references, supply a children iterator, and then call
     * fillRowData. All of these write into the ResponseWriter given to the constructor.
     */
    public static class Read implements Response {
        /**
         * Column definitions shared by every Read instance. Their names are the wire names of the
         * response columns, and addColumns decides their order.
         */
        private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);
        private static final DataField<AnyName> anyNameField = DataField.valueOf("anyName", AnyName.TYPE, true);
        private static final DataField<Int32> levelField = DataField.valueOf("level", Int32.TYPE, true);
        private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, true);
        private static final DataField<Binary> descriptionField = DataField.valueOf("description", Binary.TYPE, true);
        private static final DataField<RowFormat> rowFormatField = DataField.valueOf("rowFormat", RowFormat.TYPE, true);
        private static final DataField<PostingPeriod> periodFromField = DataField.valueOf("periodFrom", PostingPeriod.TYPE, true);
        private static final DataField<PostingPeriod> periodToField = DataField.valueOf("periodTo", PostingPeriod.TYPE, true);
        private static final DataField<Bool> continueIfFailureField = DataField.valueOf("continueIfFailure", Bool.TYPE, true);
        private final ResponseWriter writer;
        private final ResponseWriter tableWriter;
        private final ParentContainer parentContainer;
        private final GroupStatementDirectoryContainer groupStatementDirectoryContainer;
        private final ExecutionStatusContainer executionStatusContainer;
        /**
         * Stays null until setChildrenIterator is called. fillRowData rejects a null iterator with
         * a mandatory-data violation on the children column.
         */
        private Iterator<? extends RQLHierarchyElement> childrenIterator;
        private final ChildrenContainer childrenContainer;
    
        public Read(ResponseWriter responseWriter) {
            this.writer = responseWriter;
            // Child rows go through the table writer, while scalar values go through writer
            // itself. ChildrenContainer takes its own table writer from the same response writer.
            this.tableWriter = this.writer.getTableWriter();
            this.parentContainer = new ParentContainer(this.writer);
            this.groupStatementDirectoryContainer = new GroupStatementDirectoryContainer(this.writer);
            this.executionStatusContainer = new ExecutionStatusContainer(this.writer);
            this.childrenContainer = new ChildrenContainer(this.writer);
            // The list collects the columns in addColumns order and becomes an array for
            // setColumns. This declares the whole layout before any setter writes data.
            List<Field> fields = new LinkedList<Field>();
            addColumns(fields);
            this.writer.setColumns(fields.toArray(new Field[fields.size()]));
        }
        
        public void setName(Name name) {
            this.writer.setData(nameField, name);
        }
    
        public void setAnyName(AnyName anyName) {
            this.writer.setData(anyNameField, anyName);
        }
    
        /**
         * Stores the parent as a path through ParentContainer, and a null parent is written as
         * URIPath.NIL.
         */
        public final void setParent(RQLHierarchyElement parent) {
            this.parentContainer.setRQLHierarchyElement(parent);
        }
    
        public void setLevel(Int32 level) {
            this.writer.setData(levelField, level);
        }
    
        /**
         * Overload that boxes a primitive level, so 2 becomes Int32.valueOf(2), and writes it to
         * the same level column as the Int32 overload.
         */
        public void setLevel(int level) {
            this.writer.setData(levelField, Int32.valueOf(level));
        }
    
        public void setIcon(Symbol icon) {
            this.writer.setData(iconField, icon);
        }
    
        public void setDescription(Binary description) {
            this.writer.setData(descriptionField, description);
        }
    
        public void setRowFormat(RowFormat rowFormat) {
            this.writer.setData(rowFormatField, rowFormat);
        }
    
        public final void setGroupStatementDirectory(ConsolidatedStatementJournalRQLWrapper groupStatementDirectory) {
            this.groupStatementDirectoryContainer.setConsolidatedStatementJournalRQLWrapper(groupStatementDirectory);
        }
    
        public void setPeriodFrom(PostingPeriod periodFrom) {
            this.writer.setData(periodFromField, periodFrom);
        }
    
        public void setPeriodTo(PostingPeriod periodTo) {
            this.writer.setData(periodToField, periodTo);
        }
    
        /**
         * Stores the status as its path through ExecutionStatusContainer, and null is written as
         * URIPath.NIL.
         */
        public final void setExecutionStatus(ExecutionStatus executionStatus) {
            this.executionStatusContainer.setExecutionStatus(executionStatus);
        }
    
        public void setContinueIfFailure(Bool continueIfFailure) {
            this.writer.setData(continueIfFailureField, continueIfFailure);
        }
    
        /**
         * Overload that boxes the primitive through Bool.valueOf and writes the same
         * continueIfFailure column.
         */
        public void setContinueIfFailure(boolean continueIfFailure) {
            this.writer.setData(continueIfFailureField, Bool.valueOf(continueIfFailure));
        }
        
        /**
         * Only stores the iterator, and nothing is read until fillRowData runs. That method
         * consumes the iterator to the end.
         */
        public void setChildrenIterator(Iterator<? extends RQLHierarchyElement> childrenIterator) {
            this.childrenIterator = childrenIterator;
        }
    
        /**
         * Writes the children table with one row per element, each passed to ChildrenContainer,
         * and flags each write true while another element follows. For three children the calls
         * are write(true), write(true), write(false). With an empty iterator the loop still runs
         * once and calls write(false) without setting any child columns.
         */
        public void fillRowData() throws ResourceException {
            try {
                if (this.childrenIterator == null) {
                    throw ContractViolationException.mandatoryDataMissing(ChildrenContainer.childrenField);
                }
            }
            catch (ResourceException e) {
                throw toResourceException(e);
            }
            boolean hasMorePrimaryRows = false;
            do {
                // The flag is cleared at the start of every pass so that the loop ends after the
                // row written for the last element.
                hasMorePrimaryRows = false;
                if (this.childrenIterator.hasNext()) {
                    RQLHierarchyElement row = this.childrenIterator.next();
                    this.childrenContainer.setRQLHierarchyElement(row);
                    // Looking ahead after next() tells the writer whether this row is the last
                    // one.
                    if (this.childrenIterator.hasNext()) {
                        hasMorePrimaryRows = true;
                    }
                }
                this.tableWriter.write(hasMorePrimaryRows);
            }
            while (hasMorePrimaryRows);
        }
    
        /**
         * Fixes the column order: name, anyName, parent, level, icon, description, rowFormat,
         * groupStatementDirectory, periodFrom, periodTo, executionStatus, continueIfFailure, then
         * childrenIndex and children. Reordering here changes the declared layout of every Read
         * response.
         */
        private static void addColumns(List<Field> fields) {
            fields.add(nameField);
            fields.add(anyNameField);
            ParentContainer.addColumns(fields);
            fields.add(levelField);
            fields.add(iconField);
            fields.add(descriptionField);
            fields.add(rowFormatField);
            GroupStatementDirectoryContainer.addColumns(fields);
            fields.add(periodFromField);
            fields.add(periodToField);
            ExecutionStatusContainer.addColumns(fields);
            fields.add(continueIfFailureField);
            ChildrenContainer.addColumns(fields);
        }
        
        /**
         * Returns the exception unchanged, so the catch blocks rethrow the same ResourceException.
         */
        private static ResourceException toResourceException(ResourceException e) {
            return e;
        }
    
        /**
         * Writes the single parent column, holding the element's path.
         */
        public static class ParentContainer implements Response {
            private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);
            private final ResponseWriter writer;
        
            private ParentContainer(ResponseWriter writer) {
                this.writer = writer;
            }
            
            public void setRQLHierarchyElement(@Nullable RQLHierarchyElement rQLHierarchyElement) {
                // A null element becomes URIPath.NIL rather than being left unset, so the column
                // gets a value on every call.
                this.writer.setData(parentField, rQLHierarchyElement == null ? URIPath.NIL : rQLHierarchyElement.getPath());
            }
        
            public void fillRowData() { }
        
            private static void addColumns(List<Field> fields) {
                fields.add(parentField);
            }
        }
    
    
        /**
         * Writes the groupStatementDirectory column from the journal wrapper's path, or
         * URIPath.NIL for null.
         */
        public static class GroupStatementDirectoryContainer implements Response {
            private static final DataField<URIPath> groupStatementDirectoryField = DataField.valueOf("groupStatementDirectory", URIPath.TYPE, true);
            private final ResponseWriter writer;
        
            private GroupStatementDirectoryContainer(ResponseWriter writer) {
                this.writer = writer;
            }
            
            public void setConsolidatedStatementJournalRQLWrapper(@Nullable ConsolidatedStatementJournalRQLWrapper consolidatedStatementJournalRQLWrapper) {
                this.writer.setData(groupStatementDirectoryField, consolidatedStatementJournalRQLWrapper == null ? URIPath.NIL : consolidatedStatementJournalRQLWrapper.getPath());
            }
        
            public void fillRowData() { }
        
            private static void addColumns(List<Field> fields) {
                fields.add(groupStatementDirectoryField);
            }
        }
    
    
        /**
         * Writes the executionStatus column from the status's path, or URIPath.NIL for null.
         */
        public static class ExecutionStatusContainer implements Response {
            private static final DataField<URIPath> executionStatusField = DataField.valueOf("executionStatus", URIPath.TYPE, true);
            private final ResponseWriter writer;
        
            private ExecutionStatusContainer(ResponseWriter writer) {
                this.writer = writer;
            }
            
            public void setExecutionStatus(@Nullable ExecutionStatus executionStatus) {
                this.writer.setData(executionStatusField, executionStatus == null ? URIPath.NIL : executionStatus.getPath());
            }
        
            public void fillRowData() { }
        
            private static void addColumns(List<Field> fields) {
                fields.add(executionStatusField);
            }
        }
    
    
        /**
         * Writes the nested children rows, each holding an index column and the child's path.
         */
        public static class ChildrenContainer implements Response {
            private static final DataField<URIPath> childrenField = DataField.valueOf("children", URIPath.TYPE, true);
            private static final IndexField childrenIndexField = new IndexField("childrenIndex");
            private static final TableField childrenContainerField = new TableField("childrenContainer", childrenIndexField, new Field[] {childrenField});
            private final ResponseWriter writer;
            /**
             * Counts the rows this container has written. It starts at 0 and is never reset, so it
             * keeps rising across calls on the same instance.
             */
            private int rowIndex = 0;
        
            private ChildrenContainer(ResponseWriter writer) {
                // Takes the response's table writer, so these values land in the nested children
                // rows rather than in the top-level row.
                this.writer = writer.getTableWriter();
            }
            
            public void setRQLHierarchyElement(@Nullable RQLHierarchyElement rQLHierarchyElement) {
                // Post-increment writes the current count and then advances it, so the first child
                // gets index 0 and the second gets 1.
                this.writer.setData(childrenIndexField, Int32.valueOf(this.rowIndex++));
                this.writer.setData(childrenField, rQLHierarchyElement == null ? URIPath.NIL : rQLHierarchyElement.getPath());
            }
        
            public void fillRowData() { }
        
            private static void addColumns(List<Field> fields) {
                fields.add(childrenIndexField);
                fields.add(childrenField);
            }
        }
    }
    
    /**
     * Request for changing a node. Every field is optional, and each getter returns the caller's
     * default when its field is absent.
     */
    public static class Update implements Request {
        private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, false);
        private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, false);
        private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, false);
        private static final DataField<Binary> descriptionField = DataField.valueOf("description", Binary.TYPE, false);
        private static final DataField<PostingPeriod> periodFromField = DataField.valueOf("periodFrom", PostingPeriod.TYPE, false);
        private static final DataField<PostingPeriod> periodToField = DataField.valueOf("periodTo", PostingPeriod.TYPE, false);
        private static final DataField<Bool> continueIfFailureField = DataField.valueOf("continueIfFailure", Bool.TYPE, false);
        private final RequestReader reader;
    
        /**
         * Validates the request against the seven accepted columns and runs checkSingleRow at
         * construction. Every getter therefore reads from an already checked reader.
         */
        public Update(RequestReader requestReader) throws ResourceException {
            this.reader = requestReader;
            List<Field> fields = new LinkedList<Field>();
            addColumns(fields);
            this.reader.checkColumns(fields.toArray(new Field[fields.size()]));
            this.reader.checkSingleRow();
        }
        
        public Name getName(Name ifNotFound) throws ResourceException {
            return this.reader.getData(nameField, ifNotFound);
        }
    
        public RQLHierarchyElement getParent(RQLHierarchyElement ifNotFound) throws ResourceException {
            // Reads the path with a null default. An absent path returns ifNotFound without any
            // lookup; otherwise ResourceUtil.loadResource resolves the path to an element.
            URIPath inputField = this.reader.getData(parentField, null);
            try {
                if (inputField == null) {
                    return ifNotFound;
                }
            }
            catch (ResourceException e) {
                throw toResourceException(e);
            }
            return ResourceUtil.loadResource(RQLHierarchyElement.class, inputField);
        }
    
        public Symbol getIcon(Symbol ifNotFound) throws ResourceException {
            return this.reader.getData(iconField, ifNotFound);
        }
    
        public Binary getDescription(Binary ifNotFound) throws ResourceException {
            return this.reader.getData(descriptionField, ifNotFound);
        }
    
        public PostingPeriod getPeriodFrom(PostingPeriod ifNotFound) throws ResourceException {
            return this.reader.getData(periodFromField, ifNotFound);
        }
    
        public PostingPeriod getPeriodTo(PostingPeriod ifNotFound) throws ResourceException {
            return this.reader.getData(periodToField, ifNotFound);
        }
    
        public Bool getContinueIfFailure(Bool ifNotFound) throws ResourceException {
            return this.reader.getData(continueIfFailureField, ifNotFound);
        }
    
        /**
         * Wraps the primitive default in a Bool before the read and unwraps the result. An absent
         * field with ifNotFound false yields false.
         */
        public boolean isContinueIfFailure(boolean ifNotFound) throws ResourceException {
            return this.reader.getData(continueIfFailureField, Bool.valueOf(ifNotFound)).booleanValue();
        }
    
        public boolean isReaderContentEmpty() {
            return this.reader.isReaderContentEmpty();
        }
    
        /**
         * Unlike Read, this list has no anyName, level, rowFormat, groupStatementDirectory,
         * executionStatus or children columns, so checkColumns receives only these seven.
         */
        private static void addColumns(List<Field> fields) {
            fields.add(nameField);
            fields.add(parentField);
            fields.add(iconField);
            fields.add(descriptionField);
            fields.add(periodFromField);
            fields.add(periodToField);
            fields.add(continueIfFailureField);
        }
        
        private static ResourceException toResourceException(ResourceException e) {
            return e;
        }
    }
}
