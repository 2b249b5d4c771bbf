package com.calnolio.summa.database.model.financial.rql.reference._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.types.PostingTransactionTypeRQLCapable;
import com.calnolio.summa.database.model.financial.rql.financialpositionmodel.FinancialPositionModelRQLCapable;
import com.calnolio.summa.database.model.financial.rql.financialpositionmodel.RQLFinancialPositionModelElement;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.num.Int32;
import ln.base_data.other.Bool;
import ln.base_data.other.RowFormat;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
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
 * Message class definitions for 'ReferencePositionRQLCapable'.
 *
 */
public abstract class _ReferencePositionRQLCapable {

    //==========================================================================
    //= Nested Class: Read
    //==========================================================================

    public static class Read implements Response {

        /**
         * Columns for the single-valued fields of one response row. The two relations keep their
         * own fields in the nested containers below.
         */
        private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);
        private static final DataField<AnyName> anyNameField = DataField.valueOf("anyName", AnyName.TYPE, true);
        private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, true);
        private static final DataField<Int32> levelField = DataField.valueOf("level", Int32.TYPE, true);
        private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, true);
        private static final DataField<RowFormat> rowFormatField = DataField.valueOf("rowFormat", RowFormat.TYPE, true);
        private static final DataField<Bool> directReferenceField = DataField.valueOf("isDirectReference", Bool.TYPE, true);
        private static final DataField<Bool> invertSignField = DataField.valueOf("invertSign", Bool.TYPE, true);

        private final ResponseWriter writer;

        private final ResponseWriter tableWriter;

        /**
         * Each arc writes one URI path into the main writer. A null target becomes URIPath.NIL,
         * never a missing value.
         */
        private final ParentContainer parentContainer;
        private final AccountHierarchyContainer accountHierarchyContainer;
        private final AccountReferenceSourceContainer accountReferenceSourceContainer;

        /**
         * Both iterators are set by the caller and consumed in fillRowData. fillRowData refuses to
         * run while either is null, so an empty relation must be passed as an empty iterator.
         */
        private Iterator<? extends PostingTransactionTypeRQLCapable> transactionTypesIterator;
        private final IndividualTransactionTypesContainer individualTransactionTypesContainer;

        private Iterator<? extends RQLHierarchyElement> childrenIterator;
        private final ChildrenContainer childrenContainer;

        /**
         * Order matters here. The containers must exist before addColumns runs, and the column
         * array is fixed once at the end of the constructor.
         */
        public Read(
                ResponseWriter writer) {
            this.writer = writer;

            this.tableWriter = this.writer.getTableWriter();

            this.parentContainer = new ParentContainer(this.writer);
            this.accountHierarchyContainer = new AccountHierarchyContainer(this.writer);
            this.accountReferenceSourceContainer = new AccountReferenceSourceContainer(this.writer);
            this.individualTransactionTypesContainer = new IndividualTransactionTypesContainer(this.writer);
            this.childrenContainer = new ChildrenContainer(this.writer);


            // The list order produced by addColumns becomes the writer's column order.
            List<Field> columns = new LinkedList<>();
            addColumns(columns);
            this.writer.setColumns(columns.toArray(new Field[columns.size()]));
        }

        /**
         * Set data for field 'name'.
         *
         * @param data the data object to be written
         */
        public void setName(
                Name data) {
            writer.setData(nameField, data);
        }

        /**
         * Set data for field 'anyName'.
         *
         * @param data the data object to be written
         */
        public void setAnyName(
                AnyName data) {
            writer.setData(anyNameField, data);
        }

        /**
         * Set data for field 'nameAndAttributes'.
         *
         * @param data the data object to be written
         */
        public void setNameAndAttributes(
                NameAndAttributes data) {
            writer.setData(nameAndAttributesField, data);
        }

        /**
         * Set data for the field 'parent' from another <code>RQLHierarchyElement</code>.
         *
         * @param container the container holding data for the containee
         */
        public final void setParent(
                RQLHierarchyElement container) {
            parentContainer.setRQLHierarchyElement(container);
        }

        /**
         * Set data for field 'level'.
         *
         * @param data the data object to be written
         */
        public void setLevel(
                Int32 data) {
            this.writer.setData(levelField, data);
        }

        /**
         * Set data for field 'level' from primitive value.
         *
         * @param value the data object value to be written
         */
        public void setLevel(
                int value) {
            this.writer.setData(levelField, Int32.valueOf(value));
        }

        /**
         * Set data for field 'icon'.
         *
         * @param data the data object to be written
         */
        public void setIcon(
                Symbol data) {
            writer.setData(iconField, data);
        }

        /**
         * Set data for field 'rowFormat'.
         *
         * @param data the data object to be written
         */
        public void setRowFormat(
                RowFormat data) {
            writer.setData(rowFormatField, data);
        }

        /**
         * Set data for the field 'accountHierarchy' from another <code>FinancialPositionModelRQLCapable</code>.
         *
         * @param container the container holding data for the containee
         */
        public final void setAccountHierarchy(
                FinancialPositionModelRQLCapable container) {
            accountHierarchyContainer.setFinancialPositionModelRQLCapable(container);
        }

        /**
         * Set data for the field 'accountReferenceSource' from another <code>RQLFinancialPositionModelElement</code>.
         *
         * @param container the container holding data for the containee
         */
        public final void setAccountReferenceSource(
                RQLFinancialPositionModelElement container) {
            accountReferenceSourceContainer.setRQLFinancialPositionModel(container);
        }

        /**
         * Set data for field 'isDirectReference'.
         *
         * @param data the data object to be written
         */
        public void setIsDirectReference(
                Bool data) {
            writer.setData(directReferenceField, data);
        }

        /**
         * Set data for field 'isDirectReference' from primitive value.
         *
         * @param value the data object value to be written
         */
        public void setIsDirectReference(
                boolean value) {
            writer.setData(directReferenceField, Bool.valueOf(value));
        }

        /**
         * Set the <code>Iterator</code> for the <code>PostingTransactionTypeRQLCapable</code> objects.
         *
         * @param transactionTypesIterator iterator of types
         */
        public void setIndividualTransactionTypesIterator(
                Iterator<? extends PostingTransactionTypeRQLCapable> transactionTypesIterator) {
            this.transactionTypesIterator = transactionTypesIterator;
        }

        /**
         * Set data for field 'invertSign'.
         *
         * @param data the data object to be written
         */
        public void setInvertSign(
                Bool data) {
            writer.setData(invertSignField, data);
        }

        /**
         * Set data for field 'invertSign' from primitive value.
         *
         * @param value the data object value to be written
         */
        public void setInvertSign(
                boolean value) {
            writer.setData(invertSignField, Bool.valueOf(value));
        }

        /**
         * Set the <code>Iterator</code> for the <code>RQLHierarchyElement</code> objects.
         *
         * @param childrenIterator iterator of elements
         */
        public void setChildrenIterator(
                Iterator<? extends RQLHierarchyElement> childrenIterator) {
            this.childrenIterator = childrenIterator;
        }

        /**
         * {@inheritDoc}
         */
        @Override
        public void fillRowData() throws ResourceException {
            // An unset iterator is reported against the relation's field, so the error names the
            // missing relation.
            if (this.transactionTypesIterator == null) {
                throw ContractViolationException.mandatoryDataMissing(IndividualTransactionTypesContainer.transactionTypeField);
            }
            if (this.childrenIterator == null) {
                throw ContractViolationException.mandatoryDataMissing(ChildrenContainer.childField);
            }

            // Both relations are written side by side, one element of each per row, for as many
            // rows as the longer one needs. For example, 3 types and 1 child give 3 rows. Row 1
            // carries type 0 and child 0. Rows 2 and 3 carry only types 1 and 2. With both empty,
            // exactly one row is still written.
            boolean repeatRow;
            do {
                repeatRow = false;

                if (transactionTypesIterator.hasNext()) {
                    PostingTransactionTypeRQLCapable container = transactionTypesIterator.next();
                    individualTransactionTypesContainer.setPostingTransactionTypeRQLCapable(container);

                    if (transactionTypesIterator.hasNext()) {
                        repeatRow = true;
                    }
                }
                if (childrenIterator.hasNext()) {
                    RQLHierarchyElement container = childrenIterator.next();
                    childrenContainer.setRQLHierarchyElement(container);

                    if (childrenIterator.hasNext()) {
                        repeatRow = true;
                    }
                }
                // Passes whether another row follows. The final call of the loop always passes
                // false.
                tableWriter.write(repeatRow);
            } while (repeatRow);
        }

        /**
         * Single fields and container columns are interleaved. Moving a line here changes the
         * column order of the whole response.
         */
        private static void addColumns(
                List<Field> columns) {
            columns.add(nameField);
            columns.add(anyNameField);
            columns.add(nameAndAttributesField);
            ParentContainer.addColumns(columns);
            columns.add(levelField);
            columns.add(iconField);
            columns.add(rowFormatField);
            AccountHierarchyContainer.addColumns(columns);
            AccountReferenceSourceContainer.addColumns(columns);
            columns.add(directReferenceField);
            IndividualTransactionTypesContainer.addColumns(columns);
            columns.add(invertSignField);
            ChildrenContainer.addColumns(columns);
        }

        /**
         * Container for arc 'parent' from 'ReferencePositionRQLCapable'to 'RQLHierarchyElement'.
         */
        public static class ParentContainer implements Response {


            private ParentContainer(
                    ResponseWriter writer) {
                this.writer = writer;
            }

            /**
             * Set the relation-ready data object (<code>URIPath</code>) to be written via the container. If this is
             * '<code>null</code>', the field will be set to <code>URIPath.NIL</code>.
             *
             * @param container relation-ready data object
             */
            public void setRQLHierarchyElement(
                    @Nullable RQLHierarchyElement container) {
                // A null parent is written as URIPath.NIL.
                writer.setData(parentField, (container == null) ? URIPath.NIL : container.getPath());
            }

            private static void addColumns(
                    List<Field> columns) {
                columns.add(parentField);
            }

            private final ResponseWriter writer;

            private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);

            /**
             * {@inheritDoc}
             */
            @Override
            public void fillRowData() {
                // do nothing
            }
        }

        /**
         * Container for arc 'accountHierarchy' from 'ReferencePositionRQLCapable'to 'FinancialPositionModelRQLCapable'.
         */
        public static class AccountHierarchyContainer implements Response {

            private static final DataField<URIPath> accountHierarchyField = DataField.valueOf("accountHierarchy", URIPath.TYPE, true);

            private final ResponseWriter writer;

            private AccountHierarchyContainer(
                    ResponseWriter writer) {
                this.writer = writer;
            }

            /**
             * Set the relation-ready data object (<code>URIPath</code>) to be written via the container. If this is
             * '<code>null</code>', the field will be set to <code>URIPath.NIL</code>.
             *
             * @param container relation-ready data object
             */
            public void setFinancialPositionModelRQLCapable(
                    @Nullable FinancialPositionModelRQLCapable container) {
                writer.setData(accountHierarchyField, (container == null) ? URIPath.NIL : container.getPath());
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void fillRowData() {
                // do nothing
            }

            private static void addColumns(
                    List<Field> columns) {
                columns.add(accountHierarchyField);
            }
        }

        /**
         * Container for arc 'accountReferenceSource' from 'ReferencePositionRQLCapable'to 'RQLFinancialPositionModelElement'.
         */
        public static class AccountReferenceSourceContainer implements Response {

            private static final DataField<URIPath> accountReferenceSourceField = DataField.valueOf("accountReferenceSource", URIPath.TYPE, true);

            private final ResponseWriter writer;

            private AccountReferenceSourceContainer(
                    ResponseWriter writer) {
                this.writer = writer;
            }

            /**
             * Set the relation-ready data object (<code>URIPath</code>) to be written via the container. If this is
             * '<code>null</code>', the field will be set to <code>URIPath.NIL</code>.
             *
             * @param container relation-ready data object
             */
            public void setRQLFinancialPositionModel(
                    @Nullable RQLFinancialPositionModelElement container) {
                writer.setData(accountReferenceSourceField, (container == null) ? URIPath.NIL : container.getPath());
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void fillRowData() {
                // do nothing
            }

            private static void addColumns(
                    List<Field> columns) {
                columns.add(accountReferenceSourceField);
            }
        }

        /**
         * Container for relation 'individualTransactionTypes' from 'ReferencePositionRQLCapable'to 'PostingTransactionTypeRQLCapable'.
         */
        public static class IndividualTransactionTypesContainer implements Response {

            private static final DataField<URIPath> transactionTypeField = DataField.valueOf("individualTransactionTypes", URIPath.TYPE, true);

            private static final IndexField indexField = new IndexField("individualTransactionTypesIndex");
            private static final TableField tableField = new TableField("individualTransactionTypesContainer", indexField,
                    new Field[] {transactionTypeField});

            /**
             * Counts up on every set call and is never reset. Indexes therefore run 0, 1, 2 across
             * the whole response from this Read instance.
             */
            private int position;

            private final ResponseWriter writer;

            private IndividualTransactionTypesContainer(
                    ResponseWriter writer) {
                this.position = 0;
                // Writes go to the table writer, so these fields land in the nested relation rows,
                // not the main row.
                this.writer = writer.getTableWriter();
            }

            /**
             * Set the relation-ready data object (<code>URIPath</code>) to be written via the container. If this is
             * '<code>null</code>', the field will be set to <code>URIPath.NIL</code>.
             *
             * @param container relation-ready data object
             */
            public void setPostingTransactionTypeRQLCapable(@Nullable PostingTransactionTypeRQLCapable container) {
                // The post-increment means the first element gets index 0 and the next one 1.
                writer.setData(IndividualTransactionTypesContainer.indexField, Int32.valueOf(position++));
                writer.setData(transactionTypeField, (container == null) ? URIPath.NIL : container.getPath());
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void fillRowData() {
                // do nothing
            }

            private static void addColumns(
                    List<Field> columns) {
                columns.add(indexField);
                columns.add(transactionTypeField);
            }
        }

        /**
         * Container for relation 'children' from 'ReferencePositionRQLCapable'to 'RQLHierarchyElement'.
         */
        public static class ChildrenContainer implements Response {

            private static final DataField<URIPath> childField = DataField.valueOf("children", URIPath.TYPE, true);

            private static final IndexField indexField = new IndexField("childrenIndex");
            private static final TableField tableField = new TableField("childrenContainer", indexField,
                    new Field[] {childField});

            /**
             * Same rule as the transaction types: one running index per Read instance, starting at
             * 0.
             */
            private int position;

            private final ResponseWriter writer;

            private ChildrenContainer(
                    ResponseWriter writer) {
                this.position = 0;
                // Writes to the table writer like the transaction-types container, so child paths
                // go into nested rows.
                this.writer = writer.getTableWriter();
            }

            /**
             * Set the relation-ready data object (<code>URIPath</code>) to be written via the container. If this is
             * '<code>null</code>', the field will be set to <code>URIPath.NIL</code>.
             *
             * @param container relation-ready data object
             */
            public void setRQLHierarchyElement(@Nullable RQLHierarchyElement container) {
                writer.setData(ChildrenContainer.indexField, Int32.valueOf(position++));
                writer.setData(childField, (container == null) ? URIPath.NIL : container.getPath());
            }

            /**
             * {@inheritDoc}
             */
            @Override
            public void fillRowData() {
                // do nothing
            }

            private static void addColumns(
                    List<Field> columns) {
                columns.add(indexField);
                columns.add(childField);
            }
        }
    }

    /**
     * Reads an update body. Only these fields can be sent. Name, level, children and the other
     * read-only columns have no getter here.
     */
    public static class Update implements Request {

        private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, false);
        private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, false);
        private static final DataField<Bool> directReferenceField = DataField.valueOf("isDirectReference", Bool.TYPE, false);
        private static final DataField<URIPath> transactionTypesField = DataField.valueOf("individualTransactionTypes", URIPath.TYPE, false);
        private static final IndexField transactionTypesIndexField = new IndexField("individualTransactionTypesIndex", false);
        private static final TableField transactionTypesTableField = new TableField("individualTransactionTypes", transactionTypesIndexField,
                new Field[] {transactionTypesField});
        private static final DataField<Bool> invertSignField = DataField.valueOf("invertSign", Bool.TYPE, false);

        private final RequestReader reader;

        private final RequestReader childReader;

        /**
         * The column check and the single-row check both run here. A ResourceException from either
         * is raised when the request object is built, before any getter is called. The nested
         * reader is taken from the transaction-types table field.
         */
        public Update(
                RequestReader reader) throws ResourceException {
            this.reader = reader;

            List<Field> columns = new LinkedList<>();
            addColumns(columns);
            this.reader.checkColumns(columns.toArray(new Field[columns.size()]));

            this.childReader = reader.getReader(transactionTypesTableField);

            this.reader.checkSingleRow();
        }

        /**
         * Get data for field 'nameAndAttributes'.
         *
         * @param defaultValue default value to return if no data has been set
         * @return the data object as provided by the client
         * @throws ResourceException if data has not been set and no default value provided
         */
        public NameAndAttributes getNameAndAttributes(
                NameAndAttributes defaultValue) throws ResourceException{
            return reader.getData(nameAndAttributesField, defaultValue);
        }

        /**
         * Get the relation Parent as a RQLHierarchyElement.
         *
         * @param defaultValue default URIPath value to return if no data has been set
         * @return the RQLHierarchyElement object as provided by the client
         * @throws ResourceException if data has not been set and no default value provided
         */
        public RQLHierarchyElement getParent(
                RQLHierarchyElement defaultValue) throws ResourceException {
            // Reads with a null default so that absence can be told apart. The given default is
            // returned as it is, without loading. A resource is loaded only when a path was sent.
            URIPath url = reader.getData(parentField, null);
            if (url == null) {
                return defaultValue;
            }

            return ResourceUtil.loadResource(RQLHierarchyElement.class, url);
        }

        /**
         * Get data for field 'isDirectReference'.
         *
         * @param defaultValue default value to return if no data has been set
         * @return the data object as provided by the client
         * @throws ResourceException if data has not been set and no default value provided
         */
        public Bool getIsDirectReference(
                Bool defaultValue) throws ResourceException{
            return reader.getData(directReferenceField, defaultValue);
        }

        /**
         * Get primitive data for field 'isDirectReference'.
         *
         * @param defaultValue default data object to use if no data object has been provided by the client
         * @return the data as provided by the client, as a primitive value
         * @throws ResourceException if data has not been set and no default value provided
         */
        public boolean isisDirectReference(
                boolean defaultValue) throws ResourceException{
            // Wraps the primitive default in a Bool, so an absent field yields the caller's
            // default.
            return reader.getData(directReferenceField, Bool.valueOf(defaultValue)).booleanValue();
        }

        /**
         * Get the relation IndividualTransactionTypes as an Iterator of PostingTransactionTypeRQLCapable.
         *
         * @return an <code>Iterator</code> over the requested type of objects
         * @throws ResourceException if data has not been set and no default value provided
         */
        @Nullable		
        public Iterator<PostingTransactionTypeRQLCapable> getIndividualTransactionTypesIteratorOrNull() throws ResourceException {
            // Null means the body carried no transaction-type table at all. A non-null iterator
            // may still be empty.
            Iterator<URIPath> urlIterator = childReader.getDataIterator(transactionTypesField);

            if (urlIterator == null) {
                return null;
            }

            // in order to avoid unnecessary resource overhead for this iterator, a
            // special implementation is used which delegates loading required to
            // read-out of the underlying data structures
            return new Iterator<PostingTransactionTypeRQLCapable>() {
                @Override
                public boolean hasNext() {
                    return urlIterator.hasNext();
                }

                @Override
                public PostingTransactionTypeRQLCapable next() {
                    // Each path is loaded only when next is called. A failing path therefore
                    // surfaces only when it is reached, after earlier elements have already been
                    // handed out.
                    URIPath url = urlIterator.next();

                    try {
                        return ResourceUtil.loadResource(PostingTransactionTypeRQLCapable.class, url);
                    }
                    catch (ResourceException e) {
                        // Iterator.next cannot throw checked exceptions, so the ResourceException
                        // is wrapped and kept as the cause.
                        throw new IllegalStateException(e);
                    }
                }
            };
        }

        /**
         * Get data for field 'invertSign'.
         *
         * @param defaultValue default value to return if no data has been set
         * @return the data object as provided by the client
         * @throws ResourceException if data has not been set and no default value provided
         */
        public Bool getInvertSign(
                Bool defaultValue) throws ResourceException{
            return reader.getData(invertSignField, defaultValue);
        }

        /**
         * Get primitive data for field 'invertSign'.
         *
         * @param defaultValue default data object to use if no data object has been provided by the client
         * @return the data as provided by the client, as a primitive value
         * @throws ResourceException if data has not been set and no default value provided
         */
        public boolean isinvertSign(
                boolean defaultValue) throws ResourceException{
            return reader.getData(invertSignField, Bool.valueOf(defaultValue)).booleanValue();
        }

        /**
         * Ob der Reader keine Daten enthält.
         *
         */
        public boolean isReaderContentEmpty() {
            return reader.isReaderContentEmpty();
        }

        /**
         * Transaction types are registered through their table field. Their path field is read
         * through childReader, not through the main reader.
         */
        private static void addColumns(
                List<Field> columns) {
            columns.add(nameAndAttributesField);
            columns.add(parentField);
            columns.add(directReferenceField);
            columns.add(transactionTypesTableField);
            columns.add(invertSignField);
        }
    }
}
