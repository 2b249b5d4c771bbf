/*
 * Defines the wire messages for reading and updating a currency folder resource. Read writes the
 * single-valued folder fields into one main row through a ResponseWriter and hands the parent path
 * to ParentContainer. It passes the child paths to ChildrenContainer, which writes into the
 * writer's table writer. The caller sets the plain fields and a children iterator, and fillRowData
 * then writes one table row per child. Update checks the incoming columns and the single row when
 * it is built, then lets callers fetch each field, passing a fallback default to the reader.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.rql.folder._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;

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
 * Only a holder for the nested message classes; it declares no members of its own.
 */
public abstract class _CurrencyFolderRQLCapable {

    public static class Read implements Response {
        /**
         * Every response field here is created with the flag true, whereas the Update fields below
         * use false.
         */
        private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);
        private static final DataField<AnyName> anyNameField = DataField.valueOf("anyName", AnyName.TYPE, true);
        private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, true);
        private static final DataField<Int32> levelField = DataField.valueOf("level", Int32.TYPE, true);
        private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, true);
        private static final DataField<RowFormat> rowFormatField = DataField.valueOf("rowFormat", RowFormat.TYPE, true);

        private final ResponseWriter writer;
        /**
         * Obtained once from writer; fillRowData writes the child rows through it, while
         * ChildrenContainer fetches its own table writer from the same writer.
         */
        private final ResponseWriter tableWriter;

        private final ParentContainer parentContainer;
        /**
         * Not final and null until setChildrenIterator is called, which fillRowData requires.
         */
        private Iterator<? extends RQLHierarchyElement> childrenIterator;
        private final ChildrenContainer childrenContainer;

        /**
         * The column list merges this class's fields with those of both containers, so the parent
         * column sits after nameAndAttributes and the children index and path come last.
         */
        public Read(ResponseWriter writer) {
            this.writer = writer;
            tableWriter = this.writer.getTableWriter();

            this.parentContainer = new ParentContainer(this.writer);
            this.childrenContainer = new ChildrenContainer(this.writer);

            List<Field> columns = new LinkedList<>();
            addColumns(columns);
            this.writer.setColumns(columns.toArray(new Field[columns.size()]));
        }

        public void setName(Name name) { writer.setData(nameField, name); }
        public void setAnyName(AnyName anyName) { writer.setData(anyNameField, anyName); }
        public void setNameAndAttributes(NameAndAttributes nameAndAttributes) { writer.setData(nameAndAttributesField, nameAndAttributes); }
        /**
         * Final, unlike the other setters; a null parent is written as URIPath.NIL by
         * ParentContainer.
         */
        public final void setParent(RQLHierarchyElement parent) { parentContainer.setRQLHierarchyElement(parent); }
        public void setLevel(Int32 level) { writer.setData(levelField, level); }
        /**
         * Overload for a primitive level, wrapped in Int32, so 2 is stored as Int32.valueOf(2).
         */
        public void setLevel(int level) {
            writer.setData(levelField, Int32.valueOf(level));
        }
        public void setIcon(Symbol icon) { writer.setData(iconField, icon); }
        public void setRowFormat(RowFormat rowFormat) { writer.setData(rowFormatField, rowFormat); }
        public void setChildrenIterator(Iterator<? extends RQLHierarchyElement> iterator) {
            childrenIterator = iterator;
        }

        @Override
        public void fillRowData() throws ResourceException {
            if (childrenIterator == null) {
                // A missing iterator is reported as missing data for the children field instead of
                // failing on the null iterator.
                throw ContractViolationException.mandatoryDataMissing(ChildrenContainer.childrenField);
            }

            boolean cont;
            do {
                cont = false;

                if(childrenIterator.hasNext()) {
                    RQLHierarchyElement child = childrenIterator.next();
                    childrenContainer.setRQLHierarchyElement(child);
                    // Checked after next, so the flag says whether this row is followed by
                    // another.
                    cont = childrenIterator.hasNext();
                }
                tableWriter.write(cont);
            } while (cont);
        }

        /**
         * Builds the columns in order: name, anyName, nameAndAttributes, parent, level, icon,
         * rowFormat, then childrenIndex and children.
         */
        private static void addColumns(List<Field> columns) {
            columns.add(nameField);
            columns.add(anyNameField);
            columns.add(nameAndAttributesField);
            ParentContainer.addColumns(columns);
            columns.add(levelField);
            columns.add(iconField);
            columns.add(rowFormatField);
            ChildrenContainer.addColumns(columns);
        }

        /**
         * Writes the parent path into the main row; it has no row data of its own, so its
         * fillRowData does nothing.
         */
        public static class ParentContainer implements Response {
            private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);

            private final ResponseWriter writer;

            private ParentContainer(ResponseWriter writer) {
                this.writer = writer;
            }

            public void setRQLHierarchyElement(@Nullable RQLHierarchyElement rqlHierarchyElement) {
                // A null element is written as URIPath.NIL rather than left unset.
                writer.setData(parentField, rqlHierarchyElement == null ? URIPath.NIL : rqlHierarchyElement.getPath());
            }

            @Override
            public void fillRowData() {
                // Empty
            }

            private static void addColumns(List<Field> columns) {
                columns.add(parentField);
            }
        }

        /**
         * Writes each child path into the table writer of the given writer, paired with a running
         * index.
         */
        public static class ChildrenContainer implements Response {
            private static final DataField<URIPath> childrenField = DataField.valueOf("children", URIPath.TYPE, true);
            private static final IndexField childrenIndexField = new IndexField("childrenIndex");
            /**
             * Groups childrenIndex and children as the table named childrenContainer.
             */
            private static final TableField childrenTableField = new TableField("childrenContainer", childrenIndexField, childrenField);

            private final ResponseWriter writer;

            /**
             * Incremented on every setRQLHierarchyElement call and never reset, so the first child
             * gets index 0, the second 1, and so on.
             */
            private int rowIndex = 0;
            private ChildrenContainer(ResponseWriter writer) {
                this.writer = writer.getTableWriter();
            }

            public void setRQLHierarchyElement(@Nullable RQLHierarchyElement rqlHierarchyElement) {
                writer.setData(childrenIndexField, Int32.valueOf(rowIndex++));
                // As with the parent, a null element becomes URIPath.NIL.
                writer.setData(childrenField, rqlHierarchyElement == null ? URIPath.NIL : rqlHierarchyElement.getPath());
            }

            @Override
            public void fillRowData() {
                // Empty
            }

            private static void addColumns(List<Field> columns) {
                columns.add(childrenIndexField);
                columns.add(childrenField);
            }
        }

    }

    /**
     * Each getter takes a default that is handed to the reader, so callers pass the value to use
     * when the request does not supply the field.
     */
    public static class Update implements Request {
        private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, false);
        private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, false);
        private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, false);

        private final RequestReader reader;

        /**
         * Validation happens at construction: the column check runs first, then the single-row
         * check, and either can throw ResourceException.
         */
        public Update(RequestReader reader) throws ResourceException {
            this.reader = reader;

            List<Field> columns = new LinkedList<>();
            addColumns(columns);
            this.reader.checkColumns(columns.toArray(new Field[columns.size()]));

            this.reader.checkSingleRow();
        }

        public NameAndAttributes getNameAndAttributes(NameAndAttributes def) throws ResourceException { return reader.getData(nameAndAttributesField, def); }
        /**
         * Only a sent parent path is resolved through ResourceUtil.loadResource; when none is
         * read, the default is returned unchanged without any lookup.
         */
        public RQLHierarchyElement getParent(RQLHierarchyElement def) throws ResourceException {
            RQLHierarchyElement res;
            URIPath parentPath = reader.getData(parentField, null);
            if (parentPath == null) {
                res = def;
            } else {
                res = ResourceUtil.loadResource(RQLHierarchyElement.class, parentPath);
            }
            return res;
        }
        public Symbol getIcon(Symbol def) throws ResourceException { return reader.getData(iconField, def); }

        public boolean isReaderContentEmpty() {
            return reader.isReaderContentEmpty();
        }

        private static void addColumns(List<Field> columns) {
            columns.add(nameAndAttributesField);
            columns.add(parentField);
            columns.add(iconField);
        }

    }
}
