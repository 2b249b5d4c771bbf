package com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.folder._message;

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
 * Holder for the folder's Read and Update messages; it only groups the nested classes and is never
 * instantiated.
 */
public abstract class _GroupFolderRQLCapable {

    /**
     * Read response message. The table field contains information about all children,
     * while all others reflect self-related information.
     */
    public static class Read implements Response {

        /**
         * Read fields are created with true as the last argument, while the Update fields below
         * use false.
         */
        private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);
        private static final DataField<AnyName> anyNameField = DataField.valueOf("anyName", AnyName.TYPE, true);
        private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, true);
        private static final DataField<Int32> levelField = DataField.valueOf("level", Int32.TYPE, true);
        private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, true);
        private static final DataField<RowFormat> rowFormatField = DataField.valueOf("rowFormat", RowFormat.TYPE, true);
        private static final DataField<Binary> descriptionField = DataField.valueOf("description", Binary.TYPE, true);

        private final ResponseWriter writer;
        private final ResponseWriter tableWriter;
        private final ParentContainer parentContainer;
        private Iterator<? extends RQLHierarchyElement> childrenIterator;
        private final ChildrenContainer childrenContainer;

        /**
         * The columns are fixed once, before any setter runs. The order addColumns builds is name,
         * anyName, nameAndAttributes, parent, level, icon, rowFormat, description, childrenIndex,
         * children.
         */
        public Read(ResponseWriter writer) {
            this.writer = writer;
            this.tableWriter = writer.getTableWriter();
            // The parent and children containers share this writer, so their values go into the
            // same message as the self-related fields.
            this.parentContainer = new ParentContainer(this.writer);
            this.childrenContainer = new ChildrenContainer(this.writer);

            List<Field> columns = new LinkedList<>();
            addColumns(columns);
            this.writer.setColumns(columns.toArray(new Field[columns.size()]));
        }

        public void setName(final Name name) {
            this.writer.setData(Read.nameField, name);
        }

        public void setAnyName(final AnyName name) {
            this.writer.setData(Read.anyNameField, name);
        }

        public void setNameAndAttributes(final NameAndAttributes nameAndAttributes) {
            this.writer.setData(Read.nameAndAttributesField, nameAndAttributes);
        }

        /**
         * @param parent the parent resource, can be null
         */
        public final void setParent(final RQLHierarchyElement parent) {
            // A null parent is written as URIPath.NIL, not left unset.
            this.parentContainer.setRQLHierarchyElement(parent);
        }


        /**
         * @param level the value equivalent to the nesting depth
         */
        public void setLevel(final Int32 level) {
            this.writer.setData(Read.levelField, level);
        }

        /**
         * @param level the value equivalent to the nesting depth
         */
        public void setLevel(final int level) {
            this.writer.setData(Read.levelField, Int32.valueOf(level));
        }

        public void setIcon(final Symbol icon) {
            this.writer.setData(iconField, icon);
        }

        public void setRowFormat(final RowFormat rowFormat) {
            this.writer.setData(Read.rowFormatField, rowFormat);
        }

        public void setDescription(final Binary description) {
            this.writer.setData(Read.descriptionField, description);
        }

        /**
         * @param childrenIterator children iterator
         */
        public void setChildrenIterator(final Iterator<? extends RQLHierarchyElement> childrenIterator) {
            // Must be called before fillRowData, which rejects a null iterator.
            this.childrenIterator = childrenIterator;
        }

        /**
         * Completes the writing of data into message instance via writer interfaces.
         *
         * @throws ResourceException in case of missing mandatory data
         */
        public void fillRowData() throws ResourceException {
            // The error names the children field because the iterator is the source of that
            // column.
            if (this.childrenIterator == null)
                throw ContractViolationException.mandatoryDataMissing(ChildrenContainer.childrenField);

            // one row is always written; the flag tells whether more rows follow
            boolean hasMore;
            // At least one row is always written. For three children the flags are true, true,
            // false. For one child the single flag is false. For an empty iterator one row is
            // written with false and no child data.
            do {
                hasMore = false;
                if (this.childrenIterator.hasNext()) {
                    this.childrenContainer.setRQLHierarchyElement(this.childrenIterator.next());
                    // hasNext is checked again after next(), so the last child is written with
                    // false and the loop ends.
                    if (this.childrenIterator.hasNext()) {
                        hasMore = true;
                    }
                }
                this.tableWriter.write(hasMore);
            } while (hasMore);
        }

        /**
         * Parent columns sit between the name columns and the level column, and the children
         * columns come last. Moving these calls changes the column order.
         */
        private static void addColumns(final List<Field> columns) {
            // list related columns
            columns.add(Read.nameField);
            columns.add(Read.anyNameField);
            columns.add(Read.nameAndAttributesField);

            // dependent columns
            ParentContainer.addColumns(columns);

            // more related columns
            columns.add(Read.levelField);
            columns.add(Read.iconField);
            columns.add(Read.rowFormatField);
            columns.add(Read.descriptionField);

            // dependent columns
            ChildrenContainer.addColumns(columns);
        }

        /**
         * Container, which manages parent related information.
         */
        public static class ParentContainer implements Response {

            private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);

            private final ResponseWriter writer;

            /**
             * Private: only Read creates containers, bound to its own writer.
             */
            private ParentContainer(final ResponseWriter writer) {
                this.writer = writer;
            }

            /**
             * @param parent resource, can be null
             */
            public void setRQLHierarchyElement(final @Nullable RQLHierarchyElement parent) {
                // A missing parent becomes URIPath.NIL, so the parent column is always filled.
                this.writer.setData(ParentContainer.parentField, parent == null ? URIPath.NIL : parent.getPath());
            }

            /**
             * Nothing to do here; setRQLHierarchyElement already writes the value.
             */
            public void fillRowData() {
            }

            private static void addColumns(final List<Field> columns) {
                columns.add(ParentContainer.parentField);
            }

        }

        /**
         * Container, which manages children related information, based on a table field and own writer.
         */
        public static class ChildrenContainer implements Response {

            private static final DataField<URIPath> childrenField = DataField.valueOf("children", URIPath.TYPE, true);

            private final static IndexField indexField = new IndexField("childrenIndex");
            private final static TableField tableField = new TableField("childrenContainer", indexField,
                    // inner columns below
                    new Field[]{childrenField});

            private final ResponseWriter tableWriter;
            /**
             * Starts at 0 for each Read and is never reset. Three children get indexes 0, 1 and 2,
             * and a second fillRowData on the same Read would continue from 3.
             */
            private int rowIndex = 0;

            private ChildrenContainer(final ResponseWriter writer) {
                this.tableWriter = writer.getTableWriter();
            }

            /**
             * @param child resource, can be null
             */
            public void setRQLHierarchyElement(final @Nullable RQLHierarchyElement child) {
                // The index is taken and then incremented, so each child row gets the next number.
                this.tableWriter.setData((DataField) ChildrenContainer.indexField, Int32.valueOf(this.rowIndex++));
                // A null child is written as URIPath.NIL, in the same way as the parent.
                this.tableWriter.setData(childrenField, child == null ? URIPath.NIL : child.getPath());
            }

            public void fillRowData() {
            }

            private static void addColumns(final List<Field> columns) {
                columns.add(ChildrenContainer.indexField);
                columns.add(ChildrenContainer.childrenField);
            }

        }

    }

    /**
     * Update request message.
     */
    public static class Update implements Request {

        private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, false);
        private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, false);
        private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, false);
        private static final DataField<Binary> descriptionField = DataField.valueOf("description", Binary.TYPE, false);

        private final RequestReader reader;

        /**
         * Throws ResourceException if the request does not match these four columns or has more
         * than one row. A message object therefore exists only for a valid single-row update.
         */
        public Update(final RequestReader reader) throws ResourceException {
            this.reader = reader;
            List<Field> columns = new LinkedList<>();
            addColumns(columns);
            this.reader.checkColumns(columns.toArray(new Field[columns.size()]));
            this.reader.checkSingleRow();
        }

        /**
         * @param defaultValue default value to be returned, when no value is specified in the update message
         * @return new value, defined with the update message
         */
        public NameAndAttributes getNameAndAttributes(final NameAndAttributes defaultValue) throws ResourceException {
            return this.reader.getData(Update.nameAndAttributesField, defaultValue);
        }

        /**
         * @param defaultValue default value to be returned, when no value is specified in the update message
         * @return new value, defined with the update message
         */
        public RQLHierarchyElement getParent(final RQLHierarchyElement defaultValue) throws ResourceException {
            // Reading with a null default tells "not sent" apart from "sent". Only a sent path is
            // loaded as a resource; otherwise the caller's default is returned unchanged.
            final URIPath data = this.reader.getData(Update.parentField, null);
            if (data == null) {
                return defaultValue;
            } else {
                return ResourceUtil.loadResource(RQLHierarchyElement.class, data);
            }
        }

        /**
         * @param defaultValue default value to be returned, when no value is specified in the update message
         * @return new value, defined with the update message
         */
        public Symbol getIcon(final Symbol defaultValue) throws ResourceException {
            return this.reader.getData(iconField, defaultValue);
        }

        /**
         * @param defaultValue default value to be returned, when no value is specified in the update message
         * @return new value, defined with the update message
         */
        public Binary getDescription(final Binary defaultValue) throws ResourceException {
            return this.reader.getData(Update.descriptionField, defaultValue);
        }

        /**
         * @return true, when the reader content is empty
         */
        public boolean isReaderContentEmpty() {
            return this.reader.isReaderContentEmpty();
        }

        private static void addColumns(final List<Field> columns) {
            // list related columns
            columns.add(Update.nameAndAttributesField);
            columns.add(Update.parentField);
            columns.add(Update.iconField);
            columns.add(Update.descriptionField);
        }

    }

}
