/*
 * Defines the wire messages of the accounting-area workspace resource. Read registers eight
 * columns on a ResponseWriter in its constructor and writes one row eagerly through its setters.
 * Root and parent paths go through two nested containers that share that writer. Update checks
 * that the request uses only its four columns in a single row. Each getter then returns the
 * request value, or the caller's fallback when the field is absent.
 */
package com.calnolio.summa.database.model.workspace.rql._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;

import java.util.LinkedList;
import java.util.List;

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
 * Only a holder for the nested Read and Update types; it has no members of its own.
 */
public abstract class _AccountingAreaWorkspaceRQLCapable {
    public static class Read implements Response {

        /**
         * The third argument is true for every Read field here and false for every Update field.
         */
        private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);
        private static final DataField<UIName> uiNameField = DataField.valueOf("uiName", UIName.TYPE, true);
        private static final DataField<AnyName> anyNameField = DataField.valueOf("anyName", AnyName.TYPE, true);
        private static final DataField<Int32> levelField = DataField.valueOf("level", Int32.TYPE, true);
        private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, true);
        private static final DataField<Binary> descriptionField = DataField.valueOf("description", Binary.TYPE, true);

        private final ResponseWriter writer;

        /**
         * Writes the root column into the writer it shares with Read; only Read can build it,
         * since the constructor is private.
         */
        public static class RootContainer implements Response {

            private static final DataField<URIPath> rootField = DataField.valueOf("root", URIPath.TYPE, true);

            private final ResponseWriter writer;

            private RootContainer(ResponseWriter writer) {
                this.writer = writer;
            }

            public void setRQLHierarchyElement(@Nullable RQLHierarchyElement rqlHierarchyElement) {
                // A null element is written as URIPath.NIL, not as a missing value.
                writer.setData(rootField, rqlHierarchyElement == null ? URIPath.NIL : rqlHierarchyElement.getPath());
            }

            @Override
            public void fillRowData() {
            }

            /**
             * Contributes the root column to the column list Read assembles.
             */
            private static void addColumns(List<Field> columns) {
                columns.add(rootField);
            }
        }

        /**
         * Same pattern as RootContainer, for the parent column.
         */
        public static class ParentContainer implements Response {

            private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);

            private final ResponseWriter writer;

            private ParentContainer(ResponseWriter writer) {
                this.writer = writer;
            }

            public void setRQLHierarchyElement(@Nullable RQLHierarchyElement rqlHierarchyElement) {
                // A null parent becomes URIPath.NIL.
                writer.setData(parentField, rqlHierarchyElement == null ? URIPath.NIL : rqlHierarchyElement.getPath());
            }

            @Override
            public void fillRowData() {
            }

            private static void addColumns(List<Field> columns) {
                columns.add(parentField);
            }
        }

        private final RootContainer rootContainer;
        private final ParentContainer parentContainer;

        /**
         * The containers get the same writer, so their columns belong to the same row as Read's
         * own fields.
         */
        public Read(ResponseWriter writer) {
            this.writer = writer;
            this.rootContainer = new RootContainer(writer);
            this.parentContainer = new ParentContainer(writer);

            final List<Field> columns = new LinkedList<>();
            addColumns(columns);
            // Columns are registered once, before any setter runs, in the order name, uiName,
            // anyName, root, parent, level, icon, description.
            writer.setColumns(columns.toArray(new Field[columns.size()]));
        }

        public void setName(Name name) {
            writer.setData(nameField, name);
        }

        public void setUiName(UIName uiName) {
            writer.setData(uiNameField, uiName);
        }

        public void setAnyName(AnyName anyName) {
            writer.setData(anyNameField, anyName);
        }

        /**
         * Final, so subclasses cannot bypass the container's null-to-NIL handling.
         */
        public final void setRoot(RQLHierarchyElement rqlHierarchyElement) {
            rootContainer.setRQLHierarchyElement(rqlHierarchyElement);
        }

        public final void setParent(RQLHierarchyElement rqlHierarchyElement) {
            parentContainer.setRQLHierarchyElement(rqlHierarchyElement);
        }

        public void setLevel(Int32 level) {
            writer.setData(levelField, level);
        }

        /**
         * Wraps a primitive level, e.g. 2 becomes Int32.valueOf(2), into the same column as the
         * Int32 overload.
         */
        public void setLevel(int level) {
            writer.setData(levelField, Int32.valueOf(level));
        }

        public void setIcon(Symbol icon) {
            writer.setData(iconField, icon);
        }

        public void setDescription(Binary description) {
            writer.setData(descriptionField, description);
        }

        @Override
        public void fillRowData() throws ResourceException {
        }

        /**
         * The order here is the column order of the message; the containers insert root and parent
         * after anyName.
         */
        private static void addColumns(List<Field> columns) {
            columns.add(nameField);
            columns.add(uiNameField);
            columns.add(anyNameField);
            RootContainer.addColumns(columns);
            ParentContainer.addColumns(columns);
            columns.add(levelField);
            columns.add(iconField);
            columns.add(descriptionField);
        }
    }

    /**
     * Reads an update request with four fields, each of which the client may leave out.
     */
    public static class Update implements Request {

        private static final DataField<UIName> uiNameField = DataField.valueOf("uiName", UIName.TYPE, false);
        private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, false);
        private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, false);
        private static final DataField<Binary> descriptionField = DataField.valueOf("description", Binary.TYPE, false);

        private final RequestReader reader;

        public Update(RequestReader reader) throws ResourceException {
            this.reader = reader;
            final List<Field> columns = new LinkedList<>();
            addColumns(columns);
            // Validates the incoming columns against the four known fields, then insists on
            // exactly one row, before any getter can be used.
            reader.checkColumns(columns.toArray(new Field[columns.size()]));
            reader.checkSingleRow();
        }

        public UIName getUiName(UIName uiName) throws ResourceException {
            // Returns the request's UI name, or the given fallback when the request has none.
            return reader.getData(uiNameField, uiName);
        }

        public RQLHierarchyElement getParent(RQLHierarchyElement rqlHierarchyElement) throws ResourceException {
            // Null is the fallback so absence can be detected; for example, with no parent path
            // the caller's element is returned, with a path the resource at that path is loaded as
            // an RQLHierarchyElement.
            final URIPath uriPath = reader.getData(parentField, null);
            return uriPath == null
                    ? rqlHierarchyElement
                    : ResourceUtil.loadResource(RQLHierarchyElement.class, uriPath);
        }

        public Symbol getIcon(Symbol icon) throws ResourceException {
            return reader.getData(iconField, icon);
        }

        public Binary getDescription(Binary description) throws ResourceException {
            // Passing null as the fallback lets a caller tell whether a description was sent at
            // all.
            return reader.getData(descriptionField, description);
        }

        public boolean isReaderContentEmpty() {
            // Lets a caller see whether the request carried no content at all.
            return reader.isReaderContentEmpty();
        }

        private static void addColumns(List<Field> columns) {
            columns.add(uiNameField);
            columns.add(parentField);
            columns.add(iconField);
            columns.add(descriptionField);
        }
    }
}
