/*
 * Turns persistent accounting-area folders into messages and back: Read writes a response row with
 * one table row per child, and Update reads a request that has one row. Read's constructor
 * declares every column once. Its setters then put values on the shared ResponseWriter, with
 * parent and child paths routed through two nested containers. setChildrenIterator has to be
 * called before fillRowData, which walks the iterator and writes the child table. Update validates
 * the request's columns and row count when constructed, so its getters run only after both checks
 * pass.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql.folder._message;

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

/** @exclude */
public abstract class _PersistentAccountingAreaFolderRQLCapable {
    /**
     * Built around one ResponseWriter for one folder row; its containers and table writer live as
     * long as the instance.
     */
    public static class Read implements Response {

        // Fields

        private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);
        private static final DataField<AnyName> anyNameField = DataField.valueOf("anyName", AnyName.TYPE, true);
        private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, true);
        private static final DataField<Int32> levelField = DataField.valueOf("level", Int32.TYPE, true);
        private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, true);
        private static final DataField<RowFormat> rowFormatField = DataField.valueOf("rowFormat", RowFormat.TYPE, true);
        private final ResponseWriter writer;
        private final ResponseWriter tableWriter;

        // Children

        private final ParentContainer parentContainer;

        // Fields

        private Iterator<? extends RQLHierarchyElement> childrenIterator;
        private final ChildrenContainer childrenContainer;

        // Constructors

        public Read(ResponseWriter writer) {
            this.writer = writer;

            // Child rows go through this table writer in fillRowData, apart from the folder fields
            // set on writer.
            tableWriter = this.writer.getTableWriter();
            parentContainer = new ParentContainer(this.writer);
            // The containers write into the same response as the setters; ChildrenContainer takes
            // its own table writer from the writer passed in.
            childrenContainer = new ChildrenContainer(this.writer);

            // columns
            final List<Field> columns = new LinkedList<Field>();
            addFields(columns);
            // The column set is fixed here in addFields order; later setters only fill values for
            // these fields.
            this.writer.setColumns(columns.toArray(new Field[columns.size()]));
        }

        // Methods

        public void setName(Name name) {
            writer.setData(nameField, name);
        }

        public void setAnyName(AnyName name) {
            writer.setData(anyNameField, name);
        }

        public void setNameAndAttributes(NameAndAttributes nameAndAttributes) {
            writer.setData(nameAndAttributesField, nameAndAttributes);
        }

        /**
         * A null parent becomes URIPath.NIL inside ParentContainer, so the parent column is always
         * written.
         */
        public final void setParent(RQLHierarchyElement parent) {
            parentContainer.setRQLHierarchyElement(parent);
        }

        public void setLevel(Int32 level) {
            writer.setData(levelField, level);
        }

        /**
         * The int overload wraps the value with Int32.valueOf and writes the same levelField as
         * the Int32 overload.
         */
        public void setLevel(int level) {
            writer.setData(levelField, Int32.valueOf(level));
        }

        public void setIcon(Symbol icon) {
            writer.setData(iconField, icon);
        }

        public void setRowFormat(RowFormat rowFormat) {
            writer.setData(rowFormatField, rowFormat);
        }

        /**
         * fillRowData reads this iterator to its end and never resets it, so it must be set first
         * and is spent afterwards.
         */
        public void setChildrenIterator(Iterator<? extends RQLHierarchyElement> iterator) {
            childrenIterator = iterator;
        }

        @Override
        public void fillRowData() throws ResourceException {
            try {

                // children iterator should be set
                if (childrenIterator == null) {
                    // A missing iterator is reported as mandatory data missing for the children
                    // field, before any table row is written.
                    throw ContractViolationException.mandatoryDataMissing(ChildrenContainer.childrenField);
                }

                boolean hasMoreChildren;
                // One row per pass, each told whether another follows: for three children the
                // passes write indices 0, 1 and 2 with true, true and false. An empty iterator
                // still makes one pass and writes a row with false, without setting any child
                // value.
                do {
                    hasMoreChildren = false;
                    if (childrenIterator.hasNext()) {
                        final RQLHierarchyElement child = childrenIterator.next();
                        childrenContainer.setRQLHierarchyElement(child);
                        if (childrenIterator.hasNext()) {
                            hasMoreChildren = true;
                        }
                    }
                    tableWriter.write(hasMoreChildren);
                } while (hasMoreChildren);

            } catch (ResourceException e) {
                // wrapException returns its argument unchanged, so the original ResourceException
                // propagates.
                throw wrapException(e);
            }
        }

        /**
         * Sets the response's column order: name, anyName, nameAndAttributes, parent, level, icon,
         * rowFormat, childrenIndex, children.
         */
        private static void addFields(List<Field> columns) {
            columns.add(nameField);
            columns.add(anyNameField);
            columns.add(nameAndAttributesField);
            ParentContainer.addFields(columns);
            columns.add(levelField);
            columns.add(iconField);
            columns.add(rowFormatField);
            ChildrenContainer.addFields(columns);
        }

        private static ResourceException wrapException(ResourceException e) {
            return e;
        }

        // Children

        public static class ParentContainer implements Response {

            // Fields

            private final static DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);
            private final ResponseWriter writer;

            // Constructors

            private ParentContainer(ResponseWriter writer) {
                this.writer = writer;
            }

            // Methods

            public void setRQLHierarchyElement(@Nullable RQLHierarchyElement parent) {
                writer.setData(parentField, parent == null ? URIPath.NIL : parent.getPath());
            }

            /**
             * The parent value is already written when it is set, so there is nothing to fill
             * here.
             */
            public void fillRowData() {
                // nothing to do
            }

            private static void addFields(List<Field> columns) {
                columns.add(parentField);
            }

        }

        public static class ChildrenContainer implements Response {

            // Fields

            private final static DataField<URIPath> childrenField = DataField.valueOf("children", URIPath.TYPE, true);
            /**
             * Holds the row number, taken from rowIndex rather than from the child element.
             */
            private static final IndexField childrenIndexField = new IndexField("childrenIndex");
            private final static TableField childrenTableField = new TableField("childrenContainer", childrenIndexField,
                        childrenField);
            private final ResponseWriter writer;

            // Fields

            private int rowIndex = 0;

            // Constructors

            private ChildrenContainer(ResponseWriter writer) {
                // Child values are set on a table writer taken from the given writer, not on the
                // folder row.
                this.writer = writer.getTableWriter();
            }

            // Methods

            public void setRQLHierarchyElement(@Nullable RQLHierarchyElement children) {
                // Indices start at 0 and rowIndex is not reset, so numbering continues across all
                // children this container writes. A null child still uses an index and writes
                // URIPath.NIL.
                writer.setData(childrenIndexField, Int32.valueOf(rowIndex++));
                writer.setData(childrenField, children == null ? URIPath.NIL : children.getPath());
            }

            public void fillRowData() {
                // nothing to do
            }

            private static void addFields(List<Field> columns) {
                columns.add(childrenIndexField);
                columns.add(childrenField);
            }

        }

    }

    /**
     * Each field is optional here; callers pass the value to use when the request leaves it out.
     */
    public static class Update implements Request {

        // Fields

        private final static DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf(
                    "nameAndAttributes", NameAndAttributes.TYPE, false);
        /**
         * Read's fields pass true as the last argument to DataField.valueOf; these pass false.
         */
        private final static DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, false);
        private final static DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, false);
        private final RequestReader reader;

        // Constructors

        public Update(RequestReader reader) throws ResourceException {
            this.reader = reader;

            final List<Field> fields = new LinkedList<Field>();
            addFields(fields);
            // Column check first, then the single-row check; either one can throw before the
            // instance exists.
            reader.checkColumns(fields.toArray(new Field[fields.size()]));
            reader.checkSingleRow();
        }

        // Methods

        public NameAndAttributes getNameAndAttributes(NameAndAttributes defaultValue) throws ResourceException {
            return reader.getData(nameAndAttributesField, defaultValue);
        }

        public RQLHierarchyElement getParent(RQLHierarchyElement defaultValue) throws ResourceException {
            // The null default separates an absent parent from a present one. A present path is
            // loaded with ResourceUtil.loadResource; an absent one returns defaultValue.
            final URIPath parentUriPath = reader.getData(parentField, null);
            try {
                if (parentUriPath == null) {
                    return defaultValue;
                }
            } catch (ResourceException e) {
                throw wrapException(e);
            }
            return ResourceUtil.loadResource(RQLHierarchyElement.class, parentUriPath);
        }

        public Symbol getIcon(Symbol defaultValue) throws ResourceException {
            return reader.getData(iconField, defaultValue);
        }

        /**
         * Returns the reader's answer as it is.
         */
        public boolean isReaderContentEmpty() {
            return reader.isReaderContentEmpty();
        }

        private static void addFields(List<Field> columns) {
            columns.add(nameAndAttributesField);
            columns.add(parentField);
            columns.add(iconField);
        }

        private static ResourceException wrapException(ResourceException e) {
            return e;
        }

    }

}
