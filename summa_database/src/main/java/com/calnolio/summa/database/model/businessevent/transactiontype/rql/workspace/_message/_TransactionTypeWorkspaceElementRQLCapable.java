package com.calnolio.summa.database.model.businessevent.transactiontype.rql.workspace._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.businessevent.transactiontype.rql.RQLTransactionTypeWorkspaceNode;

import java.util.LinkedList;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.UIName;
import ln.base_data.num.Int32;
import ln.base_data.other.Binary;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.ResourceUtil;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Request;
import calnolio.plaf.jre.service.res.messaging.RequestReader;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

/**
 * Message types for the transaction type workspace element resource. Read writes the response row
 * and Update reads the single request row.
 */
public abstract class _TransactionTypeWorkspaceElementRQLCapable {

    /**
     * Representation of resource for reading an existing object with parameter parent=URIPath
     *
     * @see Response
     */
    public static class Read implements Response {

        // Fields
        private static final DataField<Name> nameField = DataField.valueOf("name", (DataType) Name.TYPE, true); //$NON-NLS-1$
        private static final DataField<AnyName> anyNameField = DataField.valueOf("anyName", (DataType) AnyName.TYPE, true); //$NON-NLS-1$
        private static final DataField<UIName> uiNameField = DataField.valueOf("uiName", (DataType) UIName.TYPE, true); //$NON-NLS-1$
        private static final DataField<Int32> levelField = DataField.valueOf("level", (DataType) Int32.TYPE, true); //$NON-NLS-1$
        private static final DataField<Symbol> iconField = DataField.valueOf("icon", (DataType) Symbol.TYPE, true); //$NON-NLS-1$
        private static final DataField<Binary> descriptionField = DataField.valueOf("description", (DataType) Binary.TYPE, true); //$NON-NLS-1$

        // Response fields for container objects
        // The constructor installs the inner objects and adds the accordant fields
        private final ParentContainer parentContainer;
        /**
         * Both containers share the Read writer and only set data. The column header is set by
         * Read alone.
         */
        private final RootContainer rootContainer;

        private final ResponseWriter writer;

        /**
         * Columns are fixed once here, in addColumns order. The setters afterwards only fill data
         * for those fields.
         */
        public Read(ResponseWriter writer) {
            this.writer = writer;
            this.parentContainer = new ParentContainer(this.writer);
            this.rootContainer = new RootContainer(this.writer);
            List<Field> columns = new LinkedList<>();
            addColumns(columns);
            this.writer.setColumns(columns.toArray(new Field[columns.size()]));
        }

        /**
         * Set column "name" for the current row.
         *
         * @param name
         */
        public void setName(Name name) {
            writer.setData(nameField, (Data) name);
        }

        /**
         * Set column "anyName" for the current row.
         *
         * @param name
         */
        public void setAnyName(AnyName name) {
            writer.setData(anyNameField, (Data) name);
        }

        /**
         * Set column "uiName" for the current row.
         *
         * @param name
         */
        public void setUiName(UIName name) {
            writer.setData(uiNameField, (Data) name);
        }

        /**
         * Set column "parent" for the current row.
         *
         * @param element node
         */
        public final void setParent(RQLHierarchyElement element) {
            this.parentContainer.setRQLHierarchyElement(element);
        }

        /**
         * Set column "level" for the current row.
         *
         * @param level
         */
        public void setLevel(Int32 level) {
            writer.setData(levelField, (Data) level);
        }

        /**
         * Set column "level" for the current row.
         *
         * @param level
         */
        public void setLevel(int level) {
            // Convenience overload that wraps the primitive in Int32 before writing.
            writer.setData(levelField, (Data) Int32.valueOf(level));
        }

        /**
         * Set column "icon" for the current row.
         *
         * @param icon
         */
        public void setIcon(Symbol icon) {
            writer.setData(iconField, (Data) icon);
        }

        /**
         * Set column "description" for the current row.
         *
         * @param description
         */
        public void setDescription(Binary description) {
            writer.setData(descriptionField, (Data) description);
        }

        /**
         * Set column "root" for the current row.
         *
         * @param element
         */
        public final void setRoot(RQLTransactionTypeWorkspaceNode element) {
            this.rootContainer.setRQLTransactionTypeWorkspaceNode(element);
        }

        /**
         * <i>For internal use only!</i><br>
         * Set the data from the parameters given in the read-method call to the
         * response.<br>
         * This method should only be called by the resource itself.
         *
         * @throws ResourceException
         */
        @Override
        public void fillRowData() throws ResourceException {
        }

        /**
         * Defines the response column order: name, anyName, uiName, parent, level, icon,
         * description, root. The containers append their own fields here, so moving a call moves
         * that column.
         */
        private static void addColumns(List<Field> fields) {
            fields.add(nameField);
            fields.add(anyNameField);
            fields.add(uiNameField);
            ParentContainer.addColumns(fields);
            fields.add(levelField);
            fields.add(iconField);
            fields.add(descriptionField);
            RootContainer.addColumns(fields);
        }

        /**
         * Writes the parent column into the shared writer and never sets columns itself.
         */
        public static class ParentContainer implements Response {

            // Fields
            private static final DataField<URIPath> parentField = DataField.valueOf("parent", (DataType) URIPath.TYPE, true); //$NON-NLS-1$

            // The header of the writer is managed by the containing Response object

            private final ResponseWriter writer;

            /**
             * Private, so only Read creates it, always with Read's writer.
             */
            private ParentContainer(ResponseWriter writer) {
                super();
                this.writer = writer;
            }

            /**
             * Set column "parent" for the current row.
             *
             * @param element node
             */
            public void setRQLHierarchyElement(@Nullable RQLHierarchyElement element) {
                // A null element is written as URIPath.NIL, so the column always gets a value.
                writer.setData(parentField, element == null ? (Data) URIPath.NIL : (Data) element.getPath());
            }

            /**
             * <i>For internal use only!</i><br>
             * Set the data from the parameters given in the read-method call to the
             * response.<br>
             * This method should only be called by the resource itself.
             */
            @Override
            public void fillRowData() {
            }

            private static void addColumns(List<Field> fields) {
                fields.add(parentField);
            }
        }

        /**
         * Same pattern as ParentContainer, for the root column.
         */
        public static class RootContainer implements Response {

            // Fields
            private static final DataField<URIPath> rootField = DataField.valueOf("root", (DataType) URIPath.TYPE, true); //$NON-NLS-1$

            // The header of the writer is managed by the containing Response object

            private final ResponseWriter writer;

            private RootContainer(ResponseWriter writer) {
                super();
                this.writer = writer;
            }

            /**
             * Set column "root" for the current row.
             *
             * @param element node
             */
            public void setRQLTransactionTypeWorkspaceNode(@Nullable RQLTransactionTypeWorkspaceNode element) {
                // Null maps to URIPath.NIL, as for the parent.
                writer.setData(rootField, element == null ? (Data) URIPath.NIL : (Data) element.getPath());
            }

            /**
             * <i>For internal use only!</i><br>
             * Set the data from the parameters given in the read-method call to the
             * response.<br>
             * This method should only be called by the resource itself.
             */
            @Override
            public void fillRowData() {
            }

            private static void addColumns(List<Field> fields) {
                fields.add(rootField);
            }
        }

    }

    /**
     * Representation of resource for updating an existing object
     *
     * @see Request
     */
    public static class Update implements Request {

        // Fields
        private static final DataField<UIName> uiNameField = DataField.valueOf("uiName", (DataType) UIName.TYPE, false); //$NON-NLS-1$
        private static final DataField<URIPath> parentField = DataField.valueOf("parent", (DataType) URIPath.TYPE, false); //$NON-NLS-1$
        private static final DataField<Symbol> iconField = DataField.valueOf("icon", (DataType) Symbol.TYPE, false); //$NON-NLS-1$
        private static final DataField<Binary> descriptionField = DataField.valueOf("description", (DataType) Binary.TYPE, false); //$NON-NLS-1$

        // The reader of the request
        private final RequestReader reader;

        /**
         * Constructor
         *
         * @param reader The request reader, that provides the update-data.
         */
        public Update(RequestReader reader) throws ResourceException {
            this.reader = reader;
            List<Field> columns = new LinkedList<>();
            addColumns(columns);
            // Only these four fields are declared for update. Name, anyName, level and root appear
            // only in Read.
            this.reader.checkColumns(columns.toArray(new Field[columns.size()]));
            // An update addresses one object, so the request must hold exactly one row.
            this.reader.checkSingleRow(); // object interface only
        }

        /**
         * Get column "uiName" for the object.
         */
        public UIName getUiName(UIName defaultValue) throws ResourceException {
            // Returns defaultValue when the field is absent, as the other getters do.
            return (UIName) reader.getData(uiNameField, (Data) defaultValue);
        }

        /**
         * Get field parent for the object. Parameter links to resource
         * {@link RQLHierarchyElement}
         */
        public RQLHierarchyElement getParent(RQLHierarchyElement defaultValue) throws ResourceException {
            // Reads with a null default so that an absent field can be detected. Only a given path
            // is loaded as a resource; otherwise the caller's default element is returned
            // unchanged.
            URIPath id = (URIPath) reader.getData(parentField, null);
            return id == null ? defaultValue : (RQLHierarchyElement) ResourceUtil.loadResource(RQLHierarchyElement.class, id);
        }

        /**
         * Get column "icon" for the object.
         */
        public Symbol getIcon(Symbol defaultValue) throws ResourceException {
            return (Symbol) reader.getData(iconField, (Data) defaultValue);
        }

        /**
         * Get column "description" for the object.
         */
        public Binary getDescription(Binary defaultValue) throws ResourceException {
            // Callers may pass null as the default to tell an absent field apart from a sent one.
            return (Binary) reader.getData(descriptionField, (Data) defaultValue);
        }

        /**
         * Returns whether the content of the underlying request reader is empty.
         */
        public boolean isReaderContentEmpty() {
            return reader.isReaderContentEmpty();
        }

        /**
         * Order of the declared update fields. It differs from the Read column order.
         */
        private static void addColumns(List<Field> fields) {
            fields.add(uiNameField);
            fields.add(parentField);
            fields.add(iconField);
            fields.add(descriptionField);
        }

    }

}
