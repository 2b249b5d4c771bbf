package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;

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
 * An abstract class that provides the messaging entities <i>Read</i> and <i>Update</i>
 * for the resource type <i>OrganisationFolderRQLCapable</i>.
 */
public abstract class _OrganisationFolderRQLCapable {

    /**
     * A <i>Read</i> entity that provides a convenient access to response columns.
     */
    public static class Read implements Response {

        // -----------------------------------------------------------------------------------------
        // Private data members
        
        private static final DataField<Name> nameField = 
            DataField.valueOf("name", Name.TYPE, true);
        private static final DataField<AnyName> anyNameField = 
            DataField.valueOf("anyName", AnyName.TYPE, true);
        private static final DataField<NameAndAttributes> nameAndAttributesField = 
            DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, true);
        private static final DataField<Int32> levelField = 
            DataField.valueOf("level", Int32.TYPE, true);
        private static final DataField<Symbol> iconField = 
            DataField.valueOf("icon", Symbol.TYPE, true);
        private static final DataField<RowFormat> rowFormatField = 
                DataField.valueOf("rowFormat", RowFormat.TYPE, true);
        private static final DataField<Binary> descriptionField = 
            DataField.valueOf("description", Binary.TYPE, true);
        
        /**
         * The data writer holds the single-valued fields. The table writer taken from it gets one
         * write per pass of the loop in fillRowData.
         */
        private final ResponseWriter dataWriter;
        private final ResponseWriter tableWriter;
        private final ParentContainer parentContainer;
        /**
         * This field is not final and starts as null. It must be set through setChildrenIterator
         * before fillRowData, which throws otherwise.
         */
        private Iterator<? extends RQLHierarchyElement> childrenIterator;
        private final ChildrenContainer childrenContainer;

        // -----------------------------------------------------------------------------------------
        // Constructors
        
        /**
         * Creates a Read entity for a response.
         * 
         * @param dataWriter this request's writer to get an access to response data
         */
        public Read(ResponseWriter dataWriter) {
            this.dataWriter = dataWriter;
            this.tableWriter = dataWriter.getTableWriter();
            // The containers only keep writers, so building them before the columns are configured
            // does not change the column layout.
            this.parentContainer = new ParentContainer(this.dataWriter);
            this.childrenContainer = new ChildrenContainer(this.dataWriter);
            
            // configure the response data columns
            List<Field> dataColumns = new LinkedList<>();
            // The array given to setColumns lists the fields in the order addColumns appends them:
            // name, anyName, nameAndAttributes, parent, level, icon, rowFormat, description,
            // childrenIndex, children.
            addColumns(dataColumns);
            this.dataWriter.setColumns(
                    dataColumns.toArray(new Field[dataColumns.size()]));
        }

        // -----------------------------------------------------------------------------------------
        // Methods
        
        /**
         * Convenience method that writes the {@code name} field.
         * 
         * @param name the field value
         */
        public void setName(Name name) {
            dataWriter.setData(nameField, name);
        }

        /**
         * Convenience method that writes the {@code anyName} field.
         * 
         * @param anyName the field value
         */
        public void setAnyName(AnyName anyName) {
            dataWriter.setData(anyNameField, anyName);
        }

        /**
         * Convenience method that writes the {@code nameAndAttributes} field.
         * 
         * @param nameAndAttributes the field value
         */
        public void setNameAndAttributes(NameAndAttributes nameAndAttributes) {
            dataWriter.setData(nameAndAttributesField, nameAndAttributes);
        }

        /**
         * Writes the parent relationship through its container.
         * 
         * @param parent the rql capable instance
         */
        public final void setParent(RQLHierarchyElement parent) {
            // A null parent is written by the container as URIPath.NIL, not as null.
            parentContainer.setRQLHierarchyElement(parent);
        }
        /**
         * Convenience method that writes the {@code level} field.
         * 
         * @param level the field value
         */
        public void setLevel(Int32 level) {
            dataWriter.setData(levelField, level);
        }

        /**
         * Convenience method that writes the {@code level} field.
         * 
         * @param level the field value
         */
        public void setLevel(int level) {
            // This overload wraps the primitive in Int32 and writes the same column as
            // setLevel(Int32).
            dataWriter.setData(levelField, Int32.valueOf(level));
        }

        /**
         * Convenience method that writes the {@code icon} field.
         * 
         * @param icon the field value
         */
        public void setIcon(Symbol icon) {
            dataWriter.setData(iconField, icon);
        }

        /**
         * Convenience method that writes the {@code rowFormat} field.
         * 
         * @param rowFormat the field value
         */
        public void setRowFormat(RowFormat rowFormat) {
            dataWriter.setData(rowFormatField, rowFormat);
        }

        /**
         * Convenience method that writes the {@code description} field.
         * 
         * @param description the field value
         */
        public void setDescription(Binary description) {
            dataWriter.setData(descriptionField, description);
        }

        /**
         * Sets the iterator over the children that are written on {@link #fillRowData()}.
         * 
         * @param childrenCol the children iterator
         */
        public void setChildrenIterator(Iterator<? extends RQLHierarchyElement> childrenCol) {
            // The iterator is only stored here. fillRowData advances it to the end, so a second
            // fillRowData on the same iterator finds it exhausted and makes one write(false)
            // without setting a child.
            this.childrenIterator = childrenCol;
        }
        
        /**
         * Writes current data to the response row and proceeds with the next row.
         * 
         * @throws ResourceException if the children iterator is missing
         */
        @Override
        public void fillRowData() throws ResourceException {
            
            // check presence of mandatory relationship columns
            if (this.childrenIterator == null) {
                // The check runs before any table write, so a failing call writes no rows.
                throw ContractViolationException.mandatoryDataMissing(ChildrenContainer.childrenField);
            }
            
            // each response row numbers its children from zero
            this.childrenContainer.rowIndex = 0;
            
            // writeMode is true only when another child follows the one just set. Three children
            // give write(true), write(true), write(false). With no children the loop still runs
            // once and calls write(false) without setting any child values.
            boolean writeMode;
            do {
                writeMode = false;
                
                // proceed with the child containers where one table-entry is added per element                
                if (this.childrenIterator.hasNext()) {
                    RQLHierarchyElement rqlEl = this.childrenIterator.next();
                    
                    this.childrenContainer.setRQLHierarchyElement(rqlEl);
                    // The look-ahead happens after the values are set, so the last element is
                    // written with false and that write ends the loop.
                    if (this.childrenIterator.hasNext()) {
                        writeMode = true;
                    }
                }
                // write the row for the current child element
                this.tableWriter.write(writeMode);
            } while (writeMode);
        }

        // -----------------------------------------------------------------------------------------
        // Private methods

        /**
         * Appends this request's columns to the given list.
         * 
         * @param columns the columns list
         */
        private static void addColumns(List<Field> columns) {
            columns.add(nameField);
            columns.add(anyNameField);
            columns.add(nameAndAttributesField);
            // The container's column is inserted at this position, so moving this call moves the
            // parent column in the response.
            ParentContainer.addColumns(columns);
            columns.add(levelField);
            columns.add(iconField);
            columns.add(rowFormatField);
            columns.add(descriptionField);
            // This adds childrenIndex and then children as the last two columns.
            ChildrenContainer.addColumns(columns);
        }

        /**
         * Returns the given resource exception unchanged.
         * 
         * @param resourceException a resource exception
         * @return the same resource exception
         */
        private static ResourceException asResourceException(ResourceException resourceException) {
            return resourceException;
        }
        
        /**
         * A convenience to be used as relationship container.
         */
        public static class ParentContainer implements Response {
            
            // -------------------------------------------------------------------------------------
            // Private data members
            
            private static final DataField<URIPath> parentField =
                DataField.valueOf("parent", URIPath.TYPE, true);
            
            private final ResponseWriter writer;
            
            // -------------------------------------------------------------------------------------
            // Constructors

            /**
             * Creates a container object.
             * 
             * @param writer the response writer
             */
            private ParentContainer(ResponseWriter writer) {
                this.writer = writer;
            }

            // -------------------------------------------------------------------------------------
            // Methods
            
            /**
             * Convenience method that writes the parent field.
             * 
             * @param rqlCapable the rql capable instance
             */
            public void setRQLHierarchyElement(@Nullable RQLHierarchyElement rqlCapable) {
                // A missing element becomes URIPath.NIL, so this branch never hands null to the
                // writer.
                this.writer.setData(parentField, 
                        rqlCapable == null ? URIPath.NIL : rqlCapable.getPath());
            }

            /**
             * Does nothing for this container.
             */
            @Override
            public void fillRowData() { /* nothing to do */ }

            /**
             * Appends this container's columns to the given list.
             * 
             * @param columns the columns list
             */
            private static void addColumns(List<Field> columns) {
                columns.add(parentField);
            }
            
        }
        
        /**
         * A convenience to be used as container for a list of children.
         */
        public static class ChildrenContainer implements Response {
            
            // -------------------------------------------------------------------------------------
            // Private data members
            
            private static final DataField<URIPath> childrenField =
                DataField.valueOf("children", URIPath.TYPE, true);
            private static final IndexField indexField =
                new IndexField("childrenIndex");
            private static final TableField tableField = new TableField("childrenContainer"
                    , indexField, new Field[] { childrenField });
            
            private final ResponseWriter writer;
            /**
             * This counts the elements written through this container, starting at 0. It is reset
             * by each fillRowData call on the owning Read, so numbering restarts for every row.
             */
            private int rowIndex;
            
            // -------------------------------------------------------------------------------------
            // Constructors

            /**
             * Creates a container object.
             * 
             * @param writer the response writer
             */
            private ChildrenContainer(ResponseWriter writer) {
                this.rowIndex = 0;
                // Index and child path change from row to row, so they go to the table writer and
                // not to the writer passed in.
                this.writer = writer.getTableWriter();
            }
            
            // -------------------------------------------------------------------------------------
            // Methods
            
            /**
             * Convenience method that writes the children field.
             * 
             * @param rqlCapable the rql capable instance
             */
            public void setRQLHierarchyElement(@Nullable RQLHierarchyElement rqlCapable) {
                // Post-increment means the first element gets index 0 and the third gets index 2.
                // A null element still uses up an index.
                this.writer.setData(indexField, Int32.valueOf(this.rowIndex++));
                this.writer.setData(childrenField, 
                        rqlCapable == null ? URIPath.NIL : rqlCapable.getPath());
            }

            /**
             * Does nothing for this container.
             */
            @Override
            public void fillRowData() { /* nothing to do */ }

            /**
             * Appends this container's columns to the given list.
             * 
             * @param columns the columns list
             */
            private static void addColumns(List<Field> columns) {
                columns.add(indexField);
                columns.add(childrenField);
            }
            
        }
    }

    /**
     * An <i>Update</i> entity that provides a convenient access to request columns.
     */
    public static class Update implements Request {
        
        // -----------------------------------------------------------------------------------------
        // Private data members
  
        private static final DataField<NameAndAttributes> nameAndAttributesField = 
            DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, false);
        private static final DataField<URIPath> parentField = 
            DataField.valueOf("parent", URIPath.TYPE, false);
        private static final DataField<Symbol> iconField = 
            DataField.valueOf("icon", Symbol.TYPE, false);
        private static final DataField<Binary> descriptionField = 
            DataField.valueOf("description", Binary.TYPE, false);
        
        private final RequestReader reader;
        
        // -----------------------------------------------------------------------------------------
        // Constructors
        
        /**
         * Creates an Update entity for a request.
         * 
         * @param reader this request's reader to get an access to request data
         * @throws ResourceException if the given reader is not compatible to this entity
         */
        public Update(RequestReader reader) throws ResourceException {
            this.reader = reader;
            
            // check the request data columns
            List<Field> dataColumns = new LinkedList<>();
            addColumns(dataColumns);
            // These checks run in the constructor and can throw ResourceException, so an Update
            // exists only for a reader that passed both of them.
            this.reader.checkColumns(             
                    dataColumns.toArray(new Field[dataColumns.size()]));
            
            // The getters read plain values with no row index, which relies on this single-row
            // check.
            this.reader.checkSingleRow();
        }

        // -----------------------------------------------------------------------------------------
        // Methods
        
        /**
         * Reads the value from the request column.
         * 
         * @param defaultValue the value to return if the request does not provide the respective 
         *                     column
         * @return returns the field value or the given default value
         */
        public NameAndAttributes getNameAndAttributes(NameAndAttributes defaultValue) throws ResourceException {
            // defaultValue is returned when the request leaves out the column, and it may be null.
            return this.reader.getData(nameAndAttributesField, defaultValue);
        }
        
        /**
         * Convenience method that reads the {@code parent} field.
         * 
         * @param defaultValue the value to return if the request does not provide the field
         * @return the rql capable instance
         * @throws ResourceException if the resource cannot be loaded
         */
        public RQLHierarchyElement getParent(RQLHierarchyElement defaultValue) throws ResourceException {
            // A null default is used here to detect absence, so the caller's default is returned
            // without loading any resource.
            URIPath resourceIdOrNull = this.reader.getData(parentField, null);
            if (resourceIdOrNull == null) {
                return defaultValue;
            }
            // Only a path that is present triggers a load. The result is cast to
            // RQLHierarchyElement.
            return (RQLHierarchyElement)ResourceUtil.loadResource(RQLHierarchyElement.class, resourceIdOrNull);
        }

        /**
         * Reads the value from the request column.
         * 
         * @param defaultValue the value to return if the request does not provide the respective 
         *                     column
         * @return returns the field value or the given default value
         */
        public Symbol getIcon(Symbol defaultValue) throws ResourceException {
            return this.reader.getData(iconField, defaultValue);
        }
        
        /**
         * Reads the value from the request column.
         * 
         * @param defaultValue the value to return if the request does not provide the respective 
         *                     column
         * @return returns the field value or the given default value
         */
        public Binary getDescription(Binary defaultValue) throws ResourceException {
            return this.reader.getData(descriptionField, defaultValue);
        }
        
        /**
         * Checks whether the reader has no content.
         */
        public boolean isReaderContentEmpty() {
            return this.reader.isReaderContentEmpty();
        }

        // -----------------------------------------------------------------------------------------
        // Private methods
        
        /**
         * Appends this entity's columns to the given list.
         * 
         * @param columns the columns list
         */
        private static void addColumns(List<Field> columns) {
            // These are the columns handed to checkColumns. The parent arrives as a URIPath and is
            // resolved only in getParent.
            columns.add(nameAndAttributesField);
            columns.add(parentField);
            columns.add(iconField);
            columns.add(descriptionField);
        }

        /**
         * Returns the given resource exception unchanged.
         * 
         * @param resourceException a resource exception
         * @return the same resource exception
         */
        private static ResourceException asResourceException(ResourceException resourceException) {
            return resourceException;
        }

    }
}
