/*
 * Defines the wire messages of an application resource in the workspace hierarchy. Read registers
 * name, parent, level, icon and a children table on one ResponseWriter. Scalar values are written
 * by setters, and the children are streamed in fillRowData from an iterator the caller must set
 * beforehand. Update accepts a single-row request with name, parent and icon, each optional. Its
 * getters fall back to the caller's value when a field is absent.
 */
package com.calnolio.summa.database.model.workspace.rql._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ln.base_data.num.Int32;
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
 * Only a holder for the nested Read and Update types.
 */
public abstract class _ApplicationRQLCapable {
    public static class Read implements Response {

        /**
         * Writes the parent column into the writer it shares with Read.
         */
        public static class ParentContainer implements Response {

            private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);

            private final ResponseWriter writer;

            private ParentContainer(ResponseWriter writer) {
                this.writer = writer;
            }

            public void setRQLHierarchyElement(@Nullable RQLHierarchyElement rqlHierarchyElement) {
                // A null parent is written as URIPath.NIL.
                writer.setData(parentField, rqlHierarchyElement == null ? URIPath.NIL : rqlHierarchyElement.getPath());
            }

            @Override
            public void fillRowData() {
            }

            private static void addColumns(List<Field> columns) {
                columns.add(parentField);
            }
        }

        /**
         * Writes the rows of the children table, each an index plus a child's path.
         */
        public static class ChildrenContainer implements Response {

            private static final DataField<URIPath> childrenField = DataField.valueOf("children", URIPath.TYPE, true);

            private static final IndexField indexField = new IndexField("childrenIndex");

            private static final TableField tableField = new TableField("childrenContainer", indexField,
                    new Field[]{childrenField}
            );

            private final ResponseWriter writer;
            /**
             * Index for the next child row, starting at 0.
             */
            private int rowIndex = 0;

            private ChildrenContainer(ResponseWriter writer) {
                // Holds the table writer obtained from the writer Read passes in.
                this.writer = writer.getTableWriter();
            }

            public void setRQLHierarchyElement(@Nullable RQLHierarchyElement rqlHierarchyElement) {
                // Post-increment gives rows 0, 1, 2 and so on; a null child still gets an index
                // and a NIL path.
                writer.setData(indexField, Int32.valueOf(rowIndex ++));
                writer.setData(childrenField, rqlHierarchyElement == null ? URIPath.NIL : rqlHierarchyElement.getPath());
            }

            @Override
            public void fillRowData() {
            }

            private static void addColumns(List<Field> columns) {
                columns.add(indexField);
                columns.add(childrenField);
            }
        }

        /**
         * Read fields pass true as the third argument; the matching Update fields pass false.
         */
        private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);
        private static final DataField<Int32> levelField = DataField.valueOf("level", Int32.TYPE, true);
        private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, true);

        private final ResponseWriter writer;

        private final ParentContainer parentContainer;
        private final ChildrenContainer childrenContainer;
        /**
         * Set by the caller through setChildrenIterator; consumed once by fillRowData.
         */
        private Iterator<? extends RQLHierarchyElement> childrenIterator;
        private final ResponseWriter tableWriter;

        /**
         * The table writer is taken from the same writer the children container uses.
         */
        public Read(ResponseWriter writer) {
            this.writer = writer;
            this.tableWriter = writer.getTableWriter();

            this.parentContainer = new ParentContainer(writer);
            this.childrenContainer = new ChildrenContainer(writer);

            final List<Field> columns = new LinkedList<>();
            addColumns(columns);
            // Registers every column once, before any data is written.
            writer.setColumns(columns.toArray(new Field[columns.size()]));
        }

        public void setName(Name name) {
            writer.setData(nameField, name);
        }

        /**
         * Final, so the parent always goes through the container's null-to-NIL handling.
         */
        public final void setParent(RQLHierarchyElement rqlHierarchyElement) {
            parentContainer.setRQLHierarchyElement(rqlHierarchyElement);
        }

        public void setLevel(Int32 level) {
            writer.setData(levelField, level);
        }

        /**
         * Wraps a primitive level, e.g. 3 becomes Int32.valueOf(3).
         */
        public void setLevel(int level) {
            writer.setData(levelField, Int32.valueOf(level));
        }

        public void setIcon(Symbol icon) {
            writer.setData(iconField, icon);
        }

        /**
         * Must be called before fillRowData, or the response fails.
         */
        public void setChildrenIterator(Iterator<? extends RQLHierarchyElement> rQLHierarchyElements) {
            this.childrenIterator = rQLHierarchyElements;
        }

        @Override
        public void fillRowData() throws ResourceException {

            if (childrenIterator == null) {
                // Reports the children field as mandatory data that was not supplied.
                throw ContractViolationException.mandatoryDataMissing(ChildrenContainer.childrenField);
            }
            // Writes one row per pass and passes true while another child follows. For children X,
            // Y: X is set and write(true) runs, then Y is set and write(false) ends the loop. With
            // no children, a single write(false) runs with no row data set.
            boolean moreData;
            do {
                moreData = false;
                if (childrenIterator.hasNext()) {
                    RQLHierarchyElement child = childrenIterator.next();
                    childrenContainer.setRQLHierarchyElement(child);
                    if (childrenIterator.hasNext()) {
                        moreData = true;
                    }
                }

                tableWriter.write(moreData);

            } while (moreData);

        }

        /**
         * Column order of the message: name, parent, level, icon, then the children index and
         * path.
         */
        private static void addColumns(List<Field> columns) {
            columns.add(nameField);
            ParentContainer.addColumns(columns);
            columns.add(levelField);
            columns.add(iconField);
            ChildrenContainer.addColumns(columns);
        }
    }

    /**
     * Reads an update request whose three fields are all optional.
     */
    public static class Update implements Request {

        private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, false);
        private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, false);
        private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, false);

        private final RequestReader reader;

        public Update(RequestReader reader) throws ResourceException {
            this.reader = reader;
            final List<Field> columns = new LinkedList<>();
            addColumns(columns);
            // Checks the request's columns against name, parent and icon, and requires exactly one
            // row.
            reader.checkColumns(columns.toArray(new Field[columns.size()]));
            reader.checkSingleRow();
        }

        public Name getName(Name name) throws ResourceException {
            // Returns the request's name, or the given fallback when the request has none.
            return reader.getData(nameField, name);
        }

        public RQLHierarchyElement getParent(RQLHierarchyElement rqlHierarchyElement) throws ResourceException {
            // Null is the fallback so absence is detectable: without a parent path the caller's
            // element is returned, otherwise the resource at that path is loaded.
            final URIPath uriPath = reader.getData(parentField, null);
            return uriPath == null
                    ? rqlHierarchyElement
                    : ResourceUtil.loadResource(RQLHierarchyElement.class, uriPath);
        }

        public Symbol getIcon(Symbol icon) throws ResourceException {
            return reader.getData(iconField, icon);
        }

        public boolean isReaderContentEmpty() {
            // Lets a caller see whether the request carried no content.
            return reader.isReaderContentEmpty();
        }

        private static void addColumns(List<Field> columns) {
            columns.add(nameField);
            columns.add(parentField);
            columns.add(iconField);
        }
    }
}
