/*
 * Writes a consolidation unit group as a response row, and parses a one-row update request for it.
 * Read registers all columns with the writer in its constructor. Its plain setters write scalar
 * values straight into the row, while three nested containers turn referenced resources into URI
 * paths, using URIPath.NIL for null. Children form a nested table: the caller must supply an
 * iterator before fillRowData, which then writes one table row per child with a running index.
 * Update checks its columns and single row up front, and each getter passes the caller's value as
 * the getData fallback.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationarea._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationarea.ConsolidationAreaRQLCapable;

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

public abstract class _ConsolidationUnitGroupRQLCapable {

    /**
     * The parent and area containers write through the same writer as the scalar setters. The
     * children container uses the writer's table writer instead.
     */
    public static class Read implements Response {

        private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);
        private static final DataField<AnyName> anyNameField = DataField.valueOf("anyName", AnyName.TYPE, true);
        private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, true);
        private static final DataField<Int32> levelField = DataField.valueOf("level", Int32.TYPE, true);
        private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, true);
        private static final DataField<RowFormat> rowFormatField = DataField.valueOf("rowFormat", RowFormat.TYPE, true);
        private static final DataField<Binary> descriptionField = DataField.valueOf("description", Binary.TYPE, true);



        private final ResponseWriter writer;
        /**
         * Obtained once here; fillRowData calls write on it for every child row.
         */
        private final ResponseWriter tableWriter;
        private final ParentContainer parentContainer;
        private final ConsolidationAreaContainer consolidationAreaContainer;
        private final ChildrenContainer childrenContainer;
        /**
         * Stays null until setChildrenIterator is called. fillRowData rejects that state with a
         * mandatory-data violation on the children field.
         */
        private Iterator<? extends RQLHierarchyElement> childrenIterator;

        public Read(ResponseWriter writer) {
            this.writer = writer;
            this.tableWriter = this.writer.getTableWriter();


            this.parentContainer = new ParentContainer(this.writer);
            this.consolidationAreaContainer = new ConsolidationAreaContainer(this.writer);
            this.childrenContainer = new ChildrenContainer(this.writer);

            List<Field> fields = new LinkedList<Field>();
            addFields(fields);
            // The column set covers the scalar fields plus the fields of all three containers, in
            // the order addFields lists them.
            this.writer.setColumns(fields.toArray(new Field[fields.size()]));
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
         * Being final, like setConsolidationArea, this cannot be overridden. A subclass therefore
         * cannot skip the container's mapping of null to URIPath.NIL.
         */
        public final void setParent(RQLHierarchyElement parent) {
            this.parentContainer.setRQLHierarchyElement(parent);
        }

        public void setLevel(Int32 level) { this.writer.setData(levelField, level); }

        /**
         * Overload that boxes a primitive int into Int32 and writes the same level column.
         */
        public void setLevel(final int level) {
            this.writer.setData(levelField, Int32.valueOf(level)); }

        public void setIcon(Symbol icon) { this.writer.setData(iconField, icon); }

        public void setRowFormat(RowFormat rowFormat) { this.writer.setData(rowFormatField, rowFormat); }

        public void setDescription(Binary description) { this.writer.setData(descriptionField, description); }

        public final void setConsolidationArea(ConsolidationAreaRQLCapable consolidationAreaRQLCapable) {
            this.consolidationAreaContainer.setConsolidationAreaRQLCapable(consolidationAreaRQLCapable);
        }

        public void setChildrenIterator(Iterator<? extends RQLHierarchyElement> iterator) {
            this.childrenIterator = iterator;
        }

        /**
         * Must come after setChildrenIterator. The iterator is consumed and never reset, so a
         * second call starts from an exhausted iterator and only writes a single false.
         */
        public void fillRowData() throws ResourceException {
            try {
                if (this.childrenIterator == null)
                    throw ContractViolationException.mandatoryDataMissing(ChildrenContainer.childrenField);

            } catch (ResourceException e) {
                throw passException(e);
            }

            // The argument to write tells whether another child row follows. With children a, b,
            // c, the loop sets a and calls write(true), sets b and calls write(true), then sets c
            // and calls write(false) and stops. With no children nothing is set and write(false)
            // runs once. So write is always called at least once, and its last call always passes
            // false.
            boolean iterate;
            do {
                iterate = false;
                if (this.childrenIterator.hasNext()) {
                    RQLHierarchyElement next = this.childrenIterator.next();
                    this.childrenContainer.setRQLHierarchyElement(next);
                    if (this.childrenIterator.hasNext())
                        iterate = true;

                }
                this.tableWriter.write(iterate);
            } while (iterate);
        }

        /**
         * Hands back the same exception object, so the caller sees the violation unchanged.
         */
        private static ResourceException passException(ResourceException e) {
            return e;
        }

        private static void addFields(List<Field> fields) {
            fields.add(nameField);
            fields.add(anyNameField);
            // ParentContainer.addFields runs on this same line, placing the parent column directly
            // after nameAndAttributes and before level. The area and children columns come last.
            fields.add(nameAndAttributesField);            ParentContainer.addFields(fields);
            fields.add(levelField);
            fields.add(iconField);
            fields.add(rowFormatField);
            fields.add(descriptionField);
            ConsolidationAreaContainer.addFields(fields);
            ChildrenContainer.addFields(fields);
        }

        /**
         * Holds only the shared writer. fillRowData is empty because the parent column is written
         * directly by setRQLHierarchyElement.
         */
        public static class ParentContainer implements Response {

            private static final DataField<URIPath> parentField = DataField.<URIPath>valueOf("parent", URIPath.TYPE, true);

            private final ResponseWriter writer;

            private ParentContainer(ResponseWriter writer) {
                this.writer = writer;
            }

            public void setRQLHierarchyElement(@Nullable RQLHierarchyElement rqlHierarchyElement) {
                // Null becomes URIPath.NIL rather than a null value; otherwise the element's own
                // path is written.
                this.writer.setData(parentField, rqlHierarchyElement == null ? URIPath.NIL : rqlHierarchyElement.getPath());
            }

            public void fillRowData() {
            }

            private static void addFields(List<Field> fields) {
                fields.add(parentField);
            }

        }

        public static class ConsolidationAreaContainer implements Response {

            private static final DataField<URIPath> consolidationAreaField = DataField.<URIPath>valueOf("consolidationArea", URIPath.TYPE, true);

            private final ResponseWriter writer;

            private ConsolidationAreaContainer(ResponseWriter writer) {
                this.writer = writer;
            }

            public void setConsolidationAreaRQLCapable(@Nullable ConsolidationAreaRQLCapable consolidationAreaRQLCapable) {
                // Same null-to-NIL mapping as the parent column, applied to the consolidation area
                // reference.
                this.writer.setData(consolidationAreaField, consolidationAreaRQLCapable == null ? URIPath.NIL : consolidationAreaRQLCapable.getPath());
            }

            public void fillRowData() {
            }

            private static void addFields(List<Field> fields) {
                fields.add(consolidationAreaField);
            }

        }

        /**
         * Writes child rows through the table writer. nextRowIndex numbers those rows and is never
         * reset, so one container numbers every child written by its Read instance.
         */
        public static class ChildrenContainer implements Response {

            private static final DataField<URIPath> childrenField = DataField.<URIPath>valueOf("children", URIPath.TYPE, true);
            private static final IndexField childrenIndexField = new IndexField("childrenIndex");
            private static final TableField childrenTableField = new TableField("childrenContainer", childrenIndexField, new Field[]{childrenField});

            private final ResponseWriter writer;
            private int nextRowIndex;

            private ChildrenContainer(ResponseWriter writer) {
                this.nextRowIndex = 0;
                this.writer = writer.getTableWriter();
            }

            public void setRQLHierarchyElement(@Nullable RQLHierarchyElement rqlHierarchyElement) {
                // Post-increment means the first child gets index 0, the second 1, and so on. The
                // raw DataField cast is what lets the index field go through setData.
                this.writer.setData((DataField) childrenIndexField, Int32.valueOf(nextRowIndex++));
                this.writer.setData(childrenField, rqlHierarchyElement == null ? URIPath.NIL : rqlHierarchyElement.getPath());
            }

            public void fillRowData() {
            }

            private static void addFields(List<Field> fields) {
                // The index column is registered before the children column, matching the order in
                // which setRQLHierarchyElement writes them.
                fields.add(childrenIndexField);
                fields.add(childrenField);
            }

        }

    }

    /**
     * Unlike Read and Create, its field descriptors pass false as the third argument. Every getter
     * takes the value the caller wants back when the request omits that field.
     */
    public static class Update implements Request {

        private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, false);
        private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, false);
        private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, false);
        private static final DataField<Binary> descriptionField = DataField.valueOf("description", Binary.TYPE, false);

        private final RequestReader reader;

        public Update(RequestReader reader) throws ResourceException {
            this.reader = reader;

            List<Field> fields = new LinkedList<Field>();
            addFields(fields);
            reader.checkColumns(fields.toArray(new Field[fields.size()]));

            reader.checkSingleRow();
        }

        public NameAndAttributes getNameAndAttributes(NameAndAttributes nameAndAttributes) throws ResourceException {
            // The argument is passed as the getData fallback, so the caller's value comes back
            // when the request carries no name.
            return this.reader.getData(nameAndAttributesField, nameAndAttributes);
        }

        public RQLHierarchyElement getParent(RQLHierarchyElement parent) throws ResourceException {
            // Uses a null fallback here, rather than the caller's parent, so that an absent path
            // can be told apart from a supplied one.
            URIPath uriPath = this.reader.getData(parentField, null);

            try {
                // When the path is absent, the caller's parent object is returned as is, without
                // being loaded. Only a supplied path is resolved through loadResource.
                if (uriPath == null)
                    return parent;

                return ResourceUtil.loadResource(RQLHierarchyElement.class, uriPath);
            } catch (ResourceException e) {
                throw passException(e);
            }
        }

        public Symbol getIcon(Symbol icon) throws ResourceException { return this.reader.getData(iconField, icon); }

        public Binary getDescription(Binary description) throws ResourceException { return this.reader.getData(descriptionField, description); }

        public boolean isReaderContentEmpty() {
            return reader.isReaderContentEmpty();
        }

        private static ResourceException passException(ResourceException e) {
            return e;
        }

        /**
         * Column order for checkColumns: name, parent, icon, description. A new Update field must
         * be listed here to be checked.
         */
        private static void addFields(List<Field> fields) {
            fields.add(nameAndAttributesField);
            fields.add(parentField);
            fields.add(iconField);
            fields.add(descriptionField);
        }

    }

}
