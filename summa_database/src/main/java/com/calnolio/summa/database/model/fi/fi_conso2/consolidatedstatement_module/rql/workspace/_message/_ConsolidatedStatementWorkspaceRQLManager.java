/*
 * Defines the messages that read and update a consolidated statement workspace element whose
 * parent is a workspace folder. Read declares seven columns on a ResponseWriter when constructed,
 * then fills the row through typed setters. Its nested ParentContainer writes the parent folder
 * into that same writer as a path. Update validates the RequestReader's four columns and single
 * row in its constructor, then returns each value with a fallback. The parent is loaded as a
 * WorkspaceFolderRQLCapable from its path.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.workspace._message;

import com.calnolio.sarah.database.model.workspace.rql.WorkspaceFolderRQLCapable;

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

public abstract class _ConsolidatedStatementWorkspaceRQLManager {

    public static class Read implements Response {

        /**
         * Keys here are capitalised (Name, Level, Icon, Description, Parent) except anyName and
         * uiName, so these column names differ in case from those of the RQLCapable message.
         */
        private static final DataField<Name> nameField = DataField.valueOf("Name", Name.TYPE, true);
        private static final DataField<AnyName> anyNameField = DataField.valueOf("anyName", AnyName.TYPE, true);
        private static final DataField<UIName> uiNameField = DataField.valueOf("uiName", UIName.TYPE, true);
        private static final DataField<Int32> levelField = DataField.valueOf("Level", Int32.TYPE, true);
        private static final DataField<Symbol> iconField = DataField.valueOf("Icon", Symbol.TYPE, true);
        private static final DataField<Binary> descriptionField = DataField.valueOf("Description", Binary.TYPE, true);

        private final ResponseWriter writer;
        /**
         * Bound to the same writer, so the parent column is filled in the row the other setters
         * write.
         */
        private final Read.ParentContainer parentContainer;

        public Read(ResponseWriter writer) {
            this.writer = writer;
            this.parentContainer = new Read.ParentContainer(this.writer);
            List<Field> columns = new LinkedList<>();
            // Declares the columns before any setData call; order is Name, anyName, uiName,
            // Parent, Level, Icon, Description.
            addColumns(columns);       
            this.writer.setColumns(columns.toArray(new Field[columns.size()]));
        }

        public void setName(Name data) {
            this.writer.setData(nameField, data);
        }

        public void setAnyName(AnyName data) {
            this.writer.setData(anyNameField, data);
        }

        public void setUiName(UIName data) {
            this.writer.setData(uiNameField, data);
        }

        /**
         * Final, so the folder-to-path conversion cannot be overridden; null yields URIPath.NIL.
         */
        public final void setParent(WorkspaceFolderRQLCapable rqlManager) {
            this.parentContainer.setWorkspaceFolderWrapper(rqlManager);
        }

        public void setLevel(Int32 data) {
            this.writer.setData(levelField, data);
        }

        /**
         * setLevel(7) stores Int32.valueOf(7), matching the Int32 overload.
         */
        public void setLevel(int intValue) {
            this.writer.setData(levelField, Int32.valueOf(intValue));
        }

        public void setIcon(Symbol data) {
            this.writer.setData(iconField, data);
        }

        public void setDescription(Binary data) {
            this.writer.setData(descriptionField, data);
        }

        /**
         * No-op by default; a subclass can override it to populate the row.
         */
        public void fillRowData() throws ResourceException {}

        private static void addColumns(List<Field> columns) {
            columns.add(nameField);
            columns.add(anyNameField);
            columns.add(uiNameField);
            // Inserts the Parent column from the container, which places it between uiName and
            // Level.
            Read.ParentContainer.addColumns(columns);
            columns.add(levelField);
            columns.add(iconField);
            columns.add(descriptionField);
        }

        public static class ParentContainer implements Response {

            /**
             * The only column the container declares; its constructor is private, so only Read
             * creates one.
             */
            private static final DataField<URIPath> parentField = DataField.valueOf("Parent", URIPath.TYPE, true);

            private final ResponseWriter writer;

            private ParentContainer(ResponseWriter writer) {
                this.writer = writer;
            }

            public void setWorkspaceFolderWrapper(@Nullable WorkspaceFolderRQLCapable data) {
                // Writes URIPath.NIL when no folder is given, so the Parent column is never left
                // without a value.
                this.writer.setData(parentField, data == null ? URIPath.NIL : data.getPath());
            }

            public void fillRowData() {}

            private static void addColumns(List<Field> columns) {
                columns.add(parentField);
            }
        }
    }


    public static class Update implements Request {



        /**
         * Input columns; an update can supply only these four, with Name, anyName and Level
         * absent.
         */
        private static final DataField<UIName> uiNameField = DataField.valueOf("uiName", UIName.TYPE, false);
        private static final DataField<URIPath> parentField = DataField.valueOf("Parent", URIPath.TYPE, false);
        private static final DataField<Symbol> iconField = DataField.valueOf("Icon", Symbol.TYPE, false);
        private static final DataField<Binary> descriptionField = DataField.valueOf("Description", Binary.TYPE, false);

        private final RequestReader reader;

        /**
         * checkColumns then checkSingleRow run before any getter can be called; a failure throws
         * ResourceException and no Update is built.
         */
        public Update(RequestReader reader) throws ResourceException {
            this.reader = reader;
            List<Field> columns = new LinkedList<>();
            addColumns(columns);
            this.reader.checkColumns(columns.toArray(new Field[columns.size()]));
            this.reader.checkSingleRow();
        }

        public UIName getUiName(UIName def) throws ResourceException {
            return this.reader.getData(uiNameField, def);
        }

        public WorkspaceFolderRQLCapable getParent(WorkspaceFolderRQLCapable def) throws ResourceException {
            // With null as the default, an absent Parent returns def directly; otherwise the path
            // is loaded as a WorkspaceFolderRQLCapable, and load errors pass through unwrap
            // unchanged.
            URIPath uri = this.reader.getData(parentField, null);
            try {
                if (uri == null) {
                    return def;
                }
                return ResourceUtil.loadResource(WorkspaceFolderRQLCapable.class, uri);
            } catch (ResourceException e) {
                throw unwrap(e);
            }
        }

        public Symbol getIcon(Symbol def) throws ResourceException {
            return this.reader.getData(iconField, def);
        }

        public Binary getDescription(Binary def) throws ResourceException {
            return this.reader.getData(descriptionField, def);
        }

        /**
         * Lets callers test whether the request had any content before asking for values.
         */
        public boolean isReaderContentEmpty() {
            return this.reader.isReaderContentEmpty();
        }

        private static void addColumns(List<Field> columns) {
            columns.add(uiNameField);
            columns.add(parentField);
            columns.add(iconField);
            columns.add(descriptionField);
        }

        private static ResourceException unwrap(ResourceException e) {
            return e;
        }
    }

}
