package com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationarea._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationarea.ConsolidationAreaRQLCapable;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationdimension.ConsolidationDimensionElementRQLCapable;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.num.Int32;
import ln.base_data.other.Binary;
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
 * RQL messages for reading and updating a consolidation unit.
 */
public abstract class _ConsolidationUnitRQLCapable {
    /**
     * Response writer for one consolidation unit. The single-valued fields fill one record, and
     * the children are sent as an indexed table through fillRowData.
     */
    public static class Read implements Response {

        /**
         * Describes the column which contains optional data of type {@link Name}.
         */
        private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);
        /**
         * Describes the column which contains optional data of type {@link AnyName}.
         */
        private static final DataField<AnyName> anyNameField = DataField.valueOf("anyName", AnyName.TYPE, true);
        /**
         * Describes the column which contains optional data of type {@link NameAndAttributes}.
         */
        private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf(
                "nameAndAttributes", NameAndAttributes.TYPE, true);
        /**
         * Describes the column which contains optional data of type {@link Int32}.
         */
        private static final DataField<Int32> levelField = DataField.valueOf("level", Int32.TYPE, true);
        /**
         * Describes the column which contains optional data of type {@link Symbol}.
         */
        private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, true);
        /**
         * Describes the column which contains optional data of type {@link RowFormat}.
         */
        private static final DataField<RowFormat> rowFormatField = DataField.valueOf("rowFormat", RowFormat.TYPE, true);
        /**
         * Describes the column which contains optional data of type {@link Binary}.
         */
        private static final DataField<Binary> descriptionField = DataField.valueOf("description", Binary.TYPE, true);
        /**
         * The object which can write the data to send.
         */
        private final ResponseWriter writer;
        /**
         * The object which can write many rows.
         */
        private final ResponseWriter tableWriter;
        /**
         * Writes the parent's path into the "parent" column, or URIPath.NIL when there is no
         * parent.
         */
        private final ParentContainer parentContainer;

        /**
         * Writes the consolidation dimension element's path, or URIPath.NIL when none is set.
         */
        private final ConsolidationDimensionElementContainer consolidationDimensionElementContainer;

        /**
         * Writes the consolidation area's path, or URIPath.NIL when none is set.
         */
        private final ConsolidationAreaContainer consolidationAreaContainer;
        /**
         * Stays null until setChildrenIterator is called. fillRowData rejects a null iterator.
         */
        private Iterator<? extends RQLHierarchyElement> childrenIterator;

        /**
         * Writes one children table row per element through its own table writer.
         */
        private final ChildrenContainer childrenContainer;


        /**
         * The containers are built before setColumns runs, but they only keep the writer here.
         * Data is written later, through the setters.
         */
        public Read(ResponseWriter writer) {
            this.writer = writer;
            // Kept separately because fillRowData ends each children row through this writer with
            // write(hasMoreRows).
            this.tableWriter = writer.getTableWriter();
            this.parentContainer = new ParentContainer(this.writer);
            this.consolidationDimensionElementContainer = new ConsolidationDimensionElementContainer(this.writer);
            this.consolidationAreaContainer = new ConsolidationAreaContainer(this.writer);
            this.childrenContainer = new ChildrenContainer(this.writer);

            // The order of this list is the column order passed to setColumns. It comes from
            // addFields, which adds the container columns in between.
            List<Field> columns = new LinkedList<Field>();
            addFields(columns);
            this.writer.setColumns(columns.toArray(new Field[columns.size()]));
        }

        /**
         * Set the optional field {@link #nameField}
         */
        public void setName(Name name) {
            this.writer.setData(nameField, name);
        }

        /**
         * Set the optional field {@link #anyNameField}
         */
        public void setAnyName(AnyName anyName) {
            this.writer.setData(anyNameField, anyName);
        }

        /**
         * Set the optional field {@link #nameAndAttributesField}
         */
        public void setNameAndAttributes(NameAndAttributes nameAndAttributes) {
            this.writer.setData(nameAndAttributesField, nameAndAttributes);
        }

        /**
         * Set the nullable field of {@link ParentContainer}
         */
        public final void setParent(RQLHierarchyElement parent) {
            // A null parent is sent as URIPath.NIL, not left unset.
            this.parentContainer.setRQLHierarchyElement(parent);
        }

        /**
         * Set the optional field {@link #levelField}
         */
        public void setLevel(Int32 level) {
            this.writer.setData(levelField, level);
        }

        /**
         * Set the optional field {@link #levelField}
         */
        public void setLevel(int level) {
            // Boxes the primitive level as Int32 so it can be written to the same column as
            // setLevel(Int32).
            this.writer.setData(levelField, Int32.valueOf(level));
        }

        /**
         * Set the optional field {@link #iconField}
         */
        public void setIcon(Symbol icon) {
            this.writer.setData(iconField, icon);
        }

        /**
         * Set the optional field {@link #rowFormatField}
         */
        public void setRowFormat(RowFormat rowFormat) {
            this.writer.setData(rowFormatField, rowFormat);
        }

        /**
         * Set the optional field {@link #descriptionField}
         */
        public void setDescription(Binary description) {
            this.writer.setData(descriptionField, description);
        }

        /**
         * Set the nullable field of {@link ConsolidationDimensionElementContainer}
         */
        public final void setConsolidationDimensionElement(ConsolidationDimensionElementRQLCapable consolidationDimensionElement) {
            this.consolidationDimensionElementContainer.setConsolidationDimensionElementRQLCapable(consolidationDimensionElement);
        }

        /**
         * Set the nullable field of {@link ConsolidationAreaContainer}
         */
        public final void setConsolidationArea(ConsolidationAreaRQLCapable consolidationArea) {
            this.consolidationAreaContainer.setConsolidationAreaRQLCapable(consolidationArea);
        }

        /** 
         * Set the mandatory field of {@link ChildrenContainer}
         */
        public void setChildrenIterator(Iterator<? extends RQLHierarchyElement> iterator) {
            // The iterator is not read here. It is only drained in fillRowData, so it has to be
            // set before that call.
            this.childrenIterator = iterator;
        }


        /**
         * Writes the children table. Each element becomes one row, and write gets true while
         * another element follows. With A and B: A is index 0 and write(true), then B is index 1
         * and write(false).
         */
        public void fillRowData() throws ResourceException {
            try {
                // A missing iterator is reported as missing "children" data before any row is
                // written.
                if (this.childrenIterator == null) {
                    throw ContractViolationException.mandatoryDataMissing(ChildrenContainer.childrenField);
                }
            } catch (ResourceException resourceException) {
                // asResourceException returns the same exception, so the
                // ContractViolationException reaches the caller unchanged.
                throw asResourceException(resourceException);
            }

            boolean hasMoreRows;
            do {
                // Reset on every pass, so the loop stops unless the iterator has another element
                // after the current one.
                hasMoreRows = false;
                // With an empty iterator, no child is set and write(false) is still called once.
                if (this.childrenIterator.hasNext()) {
                    RQLHierarchyElement childrenElement = this.childrenIterator.next(); 
                    this.childrenContainer.setRQLHierarchyElement(childrenElement);
        
                    // Checked after next() so the current row is marked as the last one when
                    // nothing follows it.
                    hasMoreRows = this.childrenIterator.hasNext();
        
                }
                tableWriter.write(hasMoreRows);
            } while (hasMoreRows);

        }


        /**
         * Column order is name, anyName, nameAndAttributes, parent, level, icon, rowFormat,
         * description, consolidationDimensionElement, consolidationArea, then childrenIndex and
         * children.
         */
        private static void addFields(List<Field> columns) {
            columns.add(nameField);
            columns.add(anyNameField);
            columns.add(nameAndAttributesField);
            ParentContainer.addFields(columns);
            columns.add(levelField);
            columns.add(iconField);
            columns.add(rowFormatField);
            columns.add(descriptionField);
            ConsolidationDimensionElementContainer.addFields(columns);
            ConsolidationAreaContainer.addFields(columns);
            // Adds childrenIndex and children. tableField is not added to the column list.
            ChildrenContainer.addFields(columns);

        }

        /**
         * Owns the "parent" column. It shares the record writer passed in by Read.
         */
        public static class ParentContainer implements Response {

            /**
             * Describes the nullable column.
             */
            private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);

            /**
             * The object which can write the data to send.
             */
            private final ResponseWriter writer;


            private ParentContainer(ResponseWriter writer) {
                this.writer = writer;
            }

            /**
             * Set the nullable field {@link #parentField}
             */
            public void setRQLHierarchyElement(@Nullable RQLHierarchyElement value) {
                // Null maps to URIPath.NIL. Otherwise the element's path is sent.
                this.writer.setData(parentField, value == null ? URIPath.NIL : value.getPath());
            }

            /**
             * Intentionally empty. The value is written directly by the setter.
             */
            public void fillRowData() {

            }

            private static void addFields(List<Field> columns) {
                columns.add(parentField);
            }

        }

        /**
         * Owns the "consolidationDimensionElement" column and shares Read's record writer.
         */
        public static class ConsolidationDimensionElementContainer implements Response {

            /**
             * Describes the nullable column.
             */
            private static final DataField<URIPath> consolidationDimensionElementField = DataField.valueOf("consolidationDimensionElement", URIPath.TYPE, true);

            /**
             * The object which can write the data to send.
             */
            private final ResponseWriter writer;


            private ConsolidationDimensionElementContainer(ResponseWriter writer) {
                this.writer = writer;
            }

            /**
             * Set the nullable field {@link #consolidationDimensionElementField}
             */
            public void setConsolidationDimensionElementRQLCapable(@Nullable ConsolidationDimensionElementRQLCapable value) {
                // Null maps to URIPath.NIL. Otherwise the element's path is sent.
                this.writer.setData(consolidationDimensionElementField, value == null ? URIPath.NIL : value.getPath());
            }

            public void fillRowData() {

            }

            private static void addFields(List<Field> columns) {
                columns.add(consolidationDimensionElementField);
            }

        }

        /**
         * Owns the "consolidationArea" column and shares Read's record writer.
         */
        public static class ConsolidationAreaContainer implements Response {

            /**
             * Describes the nullable column.
             */
            private static final DataField<URIPath> consolidationAreaField = DataField.valueOf("consolidationArea", URIPath.TYPE, true);

            /**
             * The object which can write the data to send.
             */
            private final ResponseWriter writer;


            private ConsolidationAreaContainer(ResponseWriter writer) {
                this.writer = writer;
            }

            /**
             * Set the nullable field {@link #consolidationAreaField}
             */
            public void setConsolidationAreaRQLCapable(@Nullable ConsolidationAreaRQLCapable value) {
                // Null maps to URIPath.NIL. Otherwise the area's path is sent.
                this.writer.setData(consolidationAreaField, value == null ? URIPath.NIL : value.getPath());
            }

            public void fillRowData() {

            }

            private static void addFields(List<Field> columns) {
                columns.add(consolidationAreaField);
            }

        }

        /**
         * Builds the rows of the children table. Every call to setRQLHierarchyElement fills one
         * row with its index and path.
         */
        public static class ChildrenContainer implements Response {

            /**
             * Describes the mandatory column.
             */
            private static final DataField<URIPath> childrenField = DataField.valueOf("children", URIPath.TYPE, true);

            /**
             * {@link IndexField} to count rows of table field.
             */
            private static final IndexField indexField = new IndexField("childrenIndex");

            /**
             * {@link TableField} for the table content.
             */
            private static final TableField tableField = new TableField("childrenContainer", indexField, childrenField);

            private final ResponseWriter writer;
            /**
             * Starts at 0 and is never reset. A second pass over children in the same Read would
             * go on counting from where the first stopped.
             */
            private int rowCounter = 0;


            private ChildrenContainer(ResponseWriter writer) {     
                // Writes through the table writer obtained from the passed writer, not through the
                // record writer.
                this.writer = writer.getTableWriter();           
            }

            /** 
             * Set the mandatory field {@link #childrenField}
             */
            public void setRQLHierarchyElement(@Nullable RQLHierarchyElement value) {
                // Post-increment: the first child gets index 0, the second gets 1, and so on.
                this.writer.setData(indexField, Int32.valueOf(rowCounter++));
                // A null child element is sent as URIPath.NIL.
                this.writer.setData(childrenField, value == null ? URIPath.NIL : value.getPath());

            }

            public void fillRowData() {

            }

            private static void addFields(List<Field> columns) {
                columns.add(indexField);
                columns.add(childrenField);
            }

        }

        /**
         * Returns the exception unchanged.
         */
        private static ResourceException asResourceException(ResourceException resourceException) {
            return resourceException;
        }


    }
    /**
     * Request reader for an update of a consolidation unit. Only these four columns are checked,
     * and exactly one row is expected.
     */
    public static class Update implements Request {
        /**
         * Describes the column which contains optional data of type {@link NameAndAttributes}
         */
        private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf(
                "nameAndAttributes", NameAndAttributes.TYPE, false);
        /**
         * Describes the column which contains optional data of type {@link URIPath}
         */
        private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, false);
        /**
         * Describes the column which contains optional data of type {@link Symbol}
         */
        private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, false);
        /**
         * Describes the column which contains optional data of type {@link Binary}
         */
        private static final DataField<Binary> descriptionField = DataField.valueOf("description", Binary.TYPE, false);


        private final RequestReader requestReader;


        /**
         * Throws ResourceException if the columns or the row count do not fit.
         */
        public Update(RequestReader requestReader) throws ResourceException {
            this.requestReader = requestReader;

            List<Field> columns = new LinkedList<Field>();
            addFields(columns);
            // The column list comes from addFields and must list every field read by the getters.
            this.requestReader.checkColumns(columns.toArray(new Field[columns.size()]));

            // Runs after checkColumns, so a column mismatch is reported first.
            this.requestReader.checkSingleRow();
        }

        /**
         * Get the optional field {@link #nameAndAttributesField}
         */
        public NameAndAttributes getNameAndAttributes(NameAndAttributes defaultValue) throws ResourceException {
            return requestReader.getData(nameAndAttributesField, defaultValue);
        }

        /**
         * Get the optional field {@link #parentField}
         */
        public RQLHierarchyElement getParent(RQLHierarchyElement defaultValue) throws ResourceException {
            // Read with a null default so that an absent parent can be told apart from a present
            // one before any load happens.
            URIPath value = this.requestReader.getData(parentField, null);
            try {
                // With no parent in the request, the caller's default is returned and nothing is
                // loaded.
                if (value == null) return defaultValue;

                // Loads the element at the given path. A failure to load reaches the caller as
                // ResourceException.
                return ResourceUtil.loadResource(RQLHierarchyElement.class, value);
            } catch (ResourceException resourceException) {
                throw asResourceException(resourceException);
            }
        }

        /**
         * Get the optional field {@link #iconField}
         */
        public Symbol getIcon(Symbol defaultValue) throws ResourceException {
            return requestReader.getData(iconField, defaultValue);
        }

        /**
         * Get the optional field {@link #descriptionField}
         */
        public Binary getDescription(Binary defaultValue) throws ResourceException {
            return requestReader.getData(descriptionField, defaultValue);
        }

        /**
         * Lets callers check whether the request carried any content.
         */
        public boolean isReaderContentEmpty() {
            return requestReader.isReaderContentEmpty();
        }

        /**
         * Column order is nameAndAttributes, parent, icon, description.
         */
        private static void addFields(List<Field> columns) {
            columns.add(nameAndAttributesField);
            columns.add(parentField);
            columns.add(iconField);
            columns.add(descriptionField);
        }

        /**
         * Returns the exception unchanged.
         */
        private static ResourceException asResourceException(ResourceException resourceException) {
            return resourceException;
        }


    }

}
