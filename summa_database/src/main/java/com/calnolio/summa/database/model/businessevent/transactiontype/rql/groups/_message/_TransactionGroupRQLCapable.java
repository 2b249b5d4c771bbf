/*
 * Defines the message shapes for the transaction group resource: Read writes a response and Update
 * reads a request. Read's constructor declares all columns once, in the order its addColumns
 * builds, and each nested container writes one association as a URIPath, with URIPath.NIL for
 * null. Scalar and 1:1 values go to the writer as soon as they are set, while the two table
 * associations are held as iterators until fillRowData walks them side by side, writing one table
 * row per step. Update passes its columns to checkColumns and calls checkSingleRow on
 * construction, and each getter falls back to a value the caller supplies.
 */
package com.calnolio.summa.database.model.businessevent.transactiontype.rql.groups._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.categories.TransactionCategoryRQLCapable;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.types.PostingTransactionTypeRQLCapable;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.num.Int32;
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
 * Provides the definition for the Read response and the Update request.
 * @see com.calnolio.summa.database.model.businessevent.transactiontype.rql.groups.TransactionGroupRQLCapable
 */
@SuppressWarnings("unchecked")
public abstract class _TransactionGroupRQLCapable {

    /**
     * Response for one group. Setters may come in any order, but both iterators must be set before
     * fillRowData or it throws.
     */
    public static class Read implements Response {
        /* PROPERTIES */
        private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true); //Neuer Name der Bewegungsartengruppe
        /**
         * Main writer, shared by the five 1:1 containers and by the name, level, icon and row
         * format setters.
         */
        private final ResponseWriter writer;
        
        private static final DataField<AnyName> anyNameField = DataField.valueOf("anyName", AnyName.TYPE, true); //Neuer Name der Bewegungsartengruppe
        private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, true); //Neuer Name der Bewegungsartengruppe
        /**
         * Both setLevel overloads write this field; the int overload wraps its value with
         * Int32.valueOf.
         */
        private static final DataField<Int32> levelField = DataField.valueOf("level", Int32.TYPE, true);
        private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, true);
        private static final DataField<RowFormat> rowFormatField = DataField.valueOf("rowFormat", RowFormat.TYPE, true);
        
        /* MODEL PROPERTIES */
        private final ResponseWriter tableWriter;
        
        /* ASSOCIATIONS (1:1) */
        private final ParentContainer parentContainer;
        private final TransactionTypeCategoryContainer transactionTypeCategoryContainer;
        
        /* ASSOCIATIONS (TABLE) */
        private Iterator<? extends PostingTransactionTypeRQLCapable> postingTransactionTypesIterator;
        /**
         * Table container for posting types; it keeps its own row counter, separate from the
         * children container's.
         */
        private final PostingTransactionTypesContainer postingTransactionTypesContainer;
        
        /* DERIVED ASSOCIATIONS (1:1) */
        private final DefaultConsolidationAdditionContainer defaultConsolidationAdditionContainer;
        private final DefaultConsolidationDevestmentContainer defaultConsolidationDevestmentContainer;
        private final DefaultImportStartValueDifferenceContainer defaultImportStartValueDifferenceContainer;
                
        /* SEMI DERIVED ASSOCIATIONS (TABLE) */
        private Iterator<? extends RQLHierarchyElement> childrenIterator;
        private final ChildrenContainer childrenContainer;
        
        /**
         * Every container is built on the same writer before the columns are declared, and
         * setColumns runs once here, so the column set is fixed for the life of this Read.
         */
        public Read(final ResponseWriter writer) {
            this.writer = writer;
            // This table writer is used only by fillRowData to emit the table rows; the table
            // containers fetch their own from the same writer.
            this.tableWriter = writer.getTableWriter();
            this.parentContainer = new ParentContainer(this.writer);
            this.transactionTypeCategoryContainer = new TransactionTypeCategoryContainer(this.writer);
            this.postingTransactionTypesContainer = new PostingTransactionTypesContainer(this.writer);
            this.defaultConsolidationAdditionContainer = new DefaultConsolidationAdditionContainer(this.writer);
            this.defaultConsolidationDevestmentContainer = new DefaultConsolidationDevestmentContainer(this.writer);
            this.defaultImportStartValueDifferenceContainer = new DefaultImportStartValueDifferenceContainer(this.writer);
            this.childrenContainer = new ChildrenContainer(this.writer);
            // The list collects columns in the order addColumns adds them, which becomes the
            // column order of the response.
            final List<Field> topLevelElements = new LinkedList<>();
            addColumns(topLevelElements);
            this.writer.setColumns(topLevelElements.toArray(new Field[topLevelElements.size()]));
        }
        
        public void setName(Name name) {
            this.writer.setData(nameField, name);
        }
        
        public void setAnyName(AnyName anyName) {
            this.writer.setData(anyNameField, anyName);
        }
        
        public void setNameAndAttributes(NameAndAttributes nameAndAttributes) {
            this.writer.setData(nameAndAttributesField, nameAndAttributes);
        }
        
        /**
         * Delegates to the container, which writes the path or URIPath.NIL for null.
         */
        public final void setParent(RQLHierarchyElement rQLHierarchyElement) {
            this.parentContainer.setRQLHierarchyElement(rQLHierarchyElement);
        }
        
        public void setLevel(Int32 level) {
            this.writer.setData(levelField, level);
        }
        
        public void setLevel(int level) {
            this.writer.setData(levelField, Int32.valueOf(level));
        }
        
        public void setIcon(Symbol icon) {
            this.writer.setData(iconField, icon);
        }
        
        public void setRowFormat(RowFormat rowFormat) {
            this.writer.setData(rowFormatField, rowFormat);
        }
        
        public final void setTransactionTypeCategory(TransactionCategoryRQLCapable transactionCategory) {
            this.transactionTypeCategoryContainer.setTransactionCategoryRQLCapable(transactionCategory);
        }
        
        /**
         * Only stores the iterator without reading it; fillRowData consumes it, so it must stay
         * valid until then.
         */
        public void setPostingTransactionTypesIterator(Iterator<? extends PostingTransactionTypeRQLCapable> postingTransactionTypesIterator) {
            this.postingTransactionTypesIterator = postingTransactionTypesIterator;
        }
        
        public final void setDefaultConsolidationAddition(PostingTransactionTypeRQLCapable defaultConsolidationAddition) {
            this.defaultConsolidationAdditionContainer.setPostingTransactionTypeRQLCapable(defaultConsolidationAddition);
        }
        
        public final void setDefaultConsolidationDevestment(PostingTransactionTypeRQLCapable defaultConsolidationDevestment) {
            this.defaultConsolidationDevestmentContainer.setPostingTransactionTypeRQLCapable(defaultConsolidationDevestment);
        }
        
        public final void setDefaultImportStartValueDifference(PostingTransactionTypeRQLCapable defaultImportStartValueDifference) {
            this.defaultImportStartValueDifferenceContainer.setPostingTransactionTypeRQLCapable(defaultImportStartValueDifference);
        }
        
        public void setChildrenIterator(Iterator<? extends RQLHierarchyElement> childrenIterator) {
            this.childrenIterator = childrenIterator;
        }
        
        /**
         * Writes one table row per step, each step taking the next element from each iterator that
         * still has one, and keeps going while either iterator has more after its current element.
         * For example, with posting types A, B and child X: step one sets A and X, B is still
         * pending, so write(true); step two sets B, nothing is left, so write(false) and the loop
         * stops, giving two rows.
         */
        public void fillRowData() throws ResourceException {
            // Both iterators are checked before any row is written, so a missing one throws
            // without writing a partial table.
            if (this.postingTransactionTypesIterator == null) {
                throw ContractViolationException.mandatoryDataMissing(PostingTransactionTypesContainer.postingTransactionTypeField);
            }
            if (this.childrenIterator == null) {
                throw ContractViolationException.mandatoryDataMissing(ChildrenContainer.childField);
            }
            boolean writeRow;
            do {
                writeRow = false;
                // When one iterator runs out before the other, only the longer one sets new data
                // on the remaining rows.
                if (this.postingTransactionTypesIterator.hasNext()) {
                    postingTransactionTypesContainer.setPostingTransactionTypeRQLCapable(this.postingTransactionTypesIterator.next());
                    if (this.postingTransactionTypesIterator.hasNext()) {
                        writeRow = true;
                    }
                }
                if (this.childrenIterator.hasNext()) {
                    childrenContainer.setRQLHierarchyElement(this.childrenIterator.next());
                    if (this.childrenIterator.hasNext()) {
                        writeRow = true;
                    }
                }
                // write is called on every pass with the flag telling whether another row follows,
                // so even two empty iterators produce a single write(false).
                this.tableWriter.write(writeRow);
            } while (writeRow);
        }
        
        /**
         * Sets the column order: the name fields, parent, level, icon and row format, category,
         * the posting type index and path, the three default types, then the child index and path.
         */
        private static void addColumns(final List<Field> topLevelElements) {
            topLevelElements.add(nameField);
            topLevelElements.add(anyNameField);
            topLevelElements.add(nameAndAttributesField);
            ParentContainer.addColumns(topLevelElements);
            topLevelElements.add(levelField);
            topLevelElements.add(iconField);
            topLevelElements.add(rowFormatField);
            TransactionTypeCategoryContainer.addColumns(topLevelElements);
            PostingTransactionTypesContainer.addColumns(topLevelElements);
            DefaultConsolidationAdditionContainer.addColumns(topLevelElements);
            DefaultConsolidationDevestmentContainer.addColumns(topLevelElements);
            DefaultImportStartValueDifferenceContainer.addColumns(topLevelElements);
            ChildrenContainer.addColumns(topLevelElements);
        }
        
        /**
         * Writes the parent's path to the main writer as soon as it is set.
         */
        public static class ParentContainer implements Response {
        
            /* ASSOCIATIONS (1:1) */
            private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true); 
            private final ResponseWriter writer;
            
        
            private ParentContainer(final ResponseWriter writer) {
                this.writer = writer;
            }
        
            public void setRQLHierarchyElement(@Nullable RQLHierarchyElement rQLHierarchyElement) {
                writer.setData(parentField, rQLHierarchyElement == null ? URIPath.NIL : rQLHierarchyElement.getPath());
            }
        
            /**
             * Left empty because all data is written when it is set; the same holds for every
             * container here.
             */
            public void fillRowData() {}
        
            /**
             * Called only from Read.addColumns, so the parent column sits between the name fields
             * and the level.
             */
            private static void addColumns(final List<Field> topLevelElements) {
                topLevelElements.add(parentField);
            }
        }
        
        /**
         * Writes the group's category as a path, URIPath.NIL for null, to the main writer.
         */
        public static class TransactionTypeCategoryContainer implements Response {
        
            /* ASSOCIATIONS (1:1) */
            private static final DataField<URIPath> transactionTypeCategoryField = DataField.valueOf("transactionTypeCategory", URIPath.TYPE, true); 
            private final ResponseWriter writer;
            
        
            private TransactionTypeCategoryContainer(final ResponseWriter writer) {
                this.writer = writer;
            }
        
            public void setTransactionCategoryRQLCapable(@Nullable TransactionCategoryRQLCapable transactionCategoryRQLCapable) {
                writer.setData(transactionTypeCategoryField, transactionCategoryRQLCapable == null ? URIPath.NIL : transactionCategoryRQLCapable.getPath());
            }
        
            public void fillRowData() {}
        
            private static void addColumns(final List<Field> topLevelElements) {
                topLevelElements.add(transactionTypeCategoryField);
            }
        }
        
        /**
         * Writes the posting types as a table column pair: a running index and the type's path.
         */
        public static class PostingTransactionTypesContainer implements Response {
        
            /* ASSOCIATIONS (TABLE) */
            private static final DataField<URIPath> postingTransactionTypeField = DataField.valueOf("postingTransactionTypes", URIPath.TYPE, true); 
            private static final IndexField indexField = new IndexField("postingTransactionTypesIndex");
            private static final TableField tableField = new TableField("postingTransactionTypesContainer", indexField, new Field[] { postingTransactionTypeField });
            private final ResponseWriter tableWriter;
            /**
             * Starts at 0 and grows on every set, so rows are numbered 0, 1, 2 in call order; a
             * new Read starts a new count because its containers are built fresh.
             */
            private int rowIndex = 0; 
            
        
            private PostingTransactionTypesContainer(final ResponseWriter writer) {
                // Holds the table writer rather than the main writer, so its values go into the
                // current table row.
                this.tableWriter = writer.getTableWriter();
            }
        
            public void setPostingTransactionTypeRQLCapable(@Nullable PostingTransactionTypeRQLCapable postingTransactionTypeRQLCapable) {
                // Post-increment, so the first posting type gets index 0 and the counter is ready
                // for the next row.
                this.tableWriter.setData(indexField, Int32.valueOf(rowIndex++));
                this.tableWriter.setData(postingTransactionTypeField, postingTransactionTypeRQLCapable == null ? URIPath.NIL : postingTransactionTypeRQLCapable.getPath());
            }
        
            public void fillRowData() {}
        
            private static void addColumns(final List<Field> topLevelElements) {
                topLevelElements.add(indexField);
                topLevelElements.add(postingTransactionTypeField);
            }
        }
        
        /**
         * Writes the default consolidation addition type as a path to the main writer, URIPath.NIL
         * for null.
         */
        public static class DefaultConsolidationAdditionContainer implements Response {
        
            /* DERIVED ASSOCIATIONS (1:1) */
            private static final DataField<URIPath> defaultConsolidationAdditionField = DataField.valueOf("defaultConsolidationAddition", URIPath.TYPE, true);
            private final ResponseWriter writer;
            
        
            private DefaultConsolidationAdditionContainer(final ResponseWriter writer) {
                this.writer = writer;
            }
        
            public void setPostingTransactionTypeRQLCapable(@Nullable PostingTransactionTypeRQLCapable postingTransactionTypeRQLCapable) {
                writer.setData(defaultConsolidationAdditionField, postingTransactionTypeRQLCapable == null ? URIPath.NIL : postingTransactionTypeRQLCapable.getPath());
            }
        
            public void fillRowData() {}
        
            private static void addColumns(final List<Field> topLevelElements) {
                topLevelElements.add(defaultConsolidationAdditionField);
            }
        }
        
        /**
         * Same pattern as the addition container, for the default consolidation devestment type.
         */
        public static class DefaultConsolidationDevestmentContainer implements Response {
        
            /* DERIVED ASSOCIATIONS (1:1) */
            private static final DataField<URIPath> defaultConsolidationDevestmentField = DataField.valueOf("defaultConsolidationDevestment", URIPath.TYPE, true);
            private final ResponseWriter writer;
            
        
            private DefaultConsolidationDevestmentContainer(final ResponseWriter writer) {
                this.writer = writer;
            }
        
            public void setPostingTransactionTypeRQLCapable(@Nullable PostingTransactionTypeRQLCapable postingTransactionTypeRQLCapable) {
                writer.setData(defaultConsolidationDevestmentField, postingTransactionTypeRQLCapable == null ? URIPath.NIL : postingTransactionTypeRQLCapable.getPath());
            }
        
            public void fillRowData() {}
        
            private static void addColumns(final List<Field> topLevelElements) {
                topLevelElements.add(defaultConsolidationDevestmentField);
            }
        }
        
        /**
         * Same pattern, for the default type used for differing start values on import.
         */
        public static class DefaultImportStartValueDifferenceContainer implements Response {
        
            /* DERIVED ASSOCIATIONS (1:1) */
            private static final DataField<URIPath> defaultImportStartValueDifferenceField = DataField.valueOf("defaultImportStartValueDifference", URIPath.TYPE, true);
            private final ResponseWriter writer;
            
        
            private DefaultImportStartValueDifferenceContainer(final ResponseWriter writer) {
                this.writer = writer;
            }
        
            public void setPostingTransactionTypeRQLCapable(@Nullable PostingTransactionTypeRQLCapable postingTransactionTypeRQLCapable) {
                writer.setData(defaultImportStartValueDifferenceField, postingTransactionTypeRQLCapable == null ? URIPath.NIL : postingTransactionTypeRQLCapable.getPath());
            }
        
            public void fillRowData() {}
        
            private static void addColumns(final List<Field> topLevelElements) {
                topLevelElements.add(defaultImportStartValueDifferenceField);
            }
        }
        
        /**
         * Writes the children as a table column pair: a running index and the child's path, with a
         * counter separate from the posting types.
         */
        public static class ChildrenContainer implements Response {
        
            /* SEMI DERIVED ASSOCIATIONS (TABLE) */
            private static final DataField<URIPath> childField = DataField.valueOf("children", URIPath.TYPE, true);
            private static final IndexField indexField = new IndexField("childrenIndex");
            private static final TableField tableField = new TableField("childrenContainer", indexField, new Field[] { childField });
            private final ResponseWriter tableWriter;
            private int rowIndex = 0;
            
        
            private ChildrenContainer(final ResponseWriter writer) {
                this.tableWriter = writer.getTableWriter();
            }
        
            public void setRQLHierarchyElement(@Nullable RQLHierarchyElement rQLHierarchyElement) {
                // Post-increment, so the first child gets index 0 whether or not posting type rows
                // were written.
                this.tableWriter.setData(indexField, Int32.valueOf(rowIndex++));
                this.tableWriter.setData(childField, rQLHierarchyElement == null ? URIPath.NIL : rQLHierarchyElement.getPath());
            }
        
            public void fillRowData() {}
        
            private static void addColumns(final List<Field> topLevelElements) {
                topLevelElements.add(indexField);
                topLevelElements.add(childField);
            }
        }
        
        

    }

    /**
     * Request for a group update; only name and attributes and the three default posting types can
     * be changed through it.
     */
    public static class Update implements Request {
        /* PROPERTIES */
        private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, false); //Neuer Name der Bewegungsartengruppe
        /**
         * The three default types travel as paths and are loaded as resources only in their
         * getters.
         */
        private static final DataField<URIPath> defaultConsolidationAdditionField = DataField.valueOf("defaultConsolidationAddition", URIPath.TYPE, false);
        private static final DataField<URIPath> defaultConsolidationDevestmentField = DataField.valueOf("defaultConsolidationDevestment", URIPath.TYPE, false);
        private static final DataField<URIPath> defaultImportStartValueDifferenceField = DataField.valueOf("defaultImportStartValueDifference", URIPath.TYPE, false);
        private final RequestReader reader;
        
        /**
         * The request's shape is checked in the constructor before any getter runs; checkColumns
         * and checkSingleRow may throw ResourceException.
         */
        public Update(final RequestReader reader) throws ResourceException {
            this.reader = reader;
            final List<Field> topLevelElements = new LinkedList<>();
            addColumns(topLevelElements);
            this.reader.checkColumns(topLevelElements.toArray(new Field[topLevelElements.size()]));
            this.reader.checkSingleRow();
        }
        
        /**
         * The caller's value is passed to the reader as the default, which update uses to keep the
         * current name and attributes.
         */
        public NameAndAttributes getNameAndAttributes(NameAndAttributes placeHolder) throws ResourceException {
            return reader.getData(nameAndAttributesField, placeHolder);
        }
        
        public PostingTransactionTypeRQLCapable getDefaultConsolidationAddition(PostingTransactionTypeRQLCapable placeHolder) throws ResourceException {
            // The reader's default here is null, so a null result returns the placeholder and
            // leaves the type unchanged; otherwise the path is loaded as a posting type resource.
            final URIPath path = this.reader.getData(defaultConsolidationAdditionField, null);
            if (path == null) {
                return placeHolder;
            }
            // Loading may throw ResourceException, which update passes on before setting this
            // type.
            return ResourceUtil.loadResource(PostingTransactionTypeRQLCapable.class, path);
        }
        
        public PostingTransactionTypeRQLCapable getDefaultConsolidationDevestment(PostingTransactionTypeRQLCapable placeHolder) throws ResourceException {
            // Same rule as the addition getter: a null path returns the placeholder, otherwise the
            // path is loaded.
            final URIPath path = this.reader.getData(defaultConsolidationDevestmentField, null);
            if (path == null) {
                return placeHolder;
            }
            return ResourceUtil.loadResource(PostingTransactionTypeRQLCapable.class, path);
        }
        
        public PostingTransactionTypeRQLCapable getDefaultImportStartValueDifference(PostingTransactionTypeRQLCapable placeHolder) throws ResourceException {
            // Same rule again: a null path returns the placeholder, otherwise the path is loaded.
            final URIPath path = this.reader.getData(defaultImportStartValueDifferenceField, null);
            if (path == null) {
                return placeHolder;
            }
            return ResourceUtil.loadResource(PostingTransactionTypeRQLCapable.class, path);
        }
        
        /**
         * Delegates to the reader.
         */
        public boolean isReaderContentEmpty() {
            return this.reader.isReaderContentEmpty();
        }
        
        /**
         * The four columns the constructor passes to checkColumns, in this order.
         */
        private static void addColumns(final List<Field> topLevelElements) {
            topLevelElements.add(nameAndAttributesField);
            topLevelElements.add(defaultConsolidationAdditionField);
            topLevelElements.add(defaultConsolidationDevestmentField);
            topLevelElements.add(defaultImportStartValueDifferenceField);
        }
    }

}
