/*
 * Carries a hierarchy element's fields in tabular messages. Read writes one outgoing row through a
 * ResponseWriter, and Update reads one incoming row through a RequestReader. Both constructors
 * declare their columns from static DataField constants in the order that their addColumns methods
 * give. Parent and root go through nested containers that share Read's writer and store an
 * element's path, or URIPath.NIL for null. Update loads the parent path back into an
 * RQLHierarchyElement only when getParent is called, and its other getters pass a caller default
 * to the reader.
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

@SuppressWarnings({"unused", "WeakerAccess", "ThrowableResultOfMethodCallIgnored", "RedundantSuppression"})
public abstract class _OrganisationElementWorkspaceRQLCapable {

    public static class Read implements Response {

        private final ResponseWriter writer;

        private final ParentContainer parentContainer;
        private final RootContainer rootContainer;

        /**
         * The containers store only the writer, so building them first is harmless; the
         * eight-field column array is set before any setter can be called.
         */
        public Read(ResponseWriter w) {
            this.writer = w;
            parentContainer = new ParentContainer(writer);
            rootContainer = new RootContainer(writer);

            LinkedList<Field> columns = new LinkedList<>();
            addColumns(columns);
            writer.setColumns(columns.toArray(new Field[]{}));
        }

        public void setName(Name data) {
            writer.setData(nameField, data);
        }

        public void setUiName(UIName data) {
            writer.setData(uiNameField, data);
        }

        public void setAnyName(AnyName data) {
            writer.setData(anyNameField, data);
        }

        /**
         * A null parent is written as URIPath.NIL by ParentContainer.
         */
        public final void setParent(@Nullable RQLHierarchyElement parent) {
            parentContainer.setRQLHierarchyElement(parent);
        }

        public void setLevel(Int32 data) {
            writer.setData(levelField, data);
        }

        /**
         * Wraps the primitive, so setLevel(7) writes Int32.valueOf(7) into the same column as the
         * Int32 overload.
         */
        public void setLevel(int data) {
            writer.setData(levelField, Int32.valueOf(data));
        }

        public void setIcon(Symbol data) {
            writer.setData(iconField, data);
        }

        public void setDescription(Binary data) {
            writer.setData(descriptionField, data);
        }

        public final void setRoot(RQLHierarchyElement root) {
            rootContainer.setRQLHierarchyElement(root);
        }

        /**
         * Values are written by the setters as they are called, so nothing remains to fill here.
         */
        @Override
        public void fillRowData() throws ResourceException {
        }

        /**
         * Holds the parent column and writes an element's path; only code within the enclosing
         * class can construct it.
         */
        public static class ParentContainer implements Response {
            private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);

            private final ResponseWriter writer;

            private ParentContainer(ResponseWriter w) {
                this.writer = w;
            }

            public void setRQLHierarchyElement(@Nullable RQLHierarchyElement value) {
                writer.setData(parentField, value == null ? URIPath.NIL : value.getPath());
            }

            @Override
            public void fillRowData() {
            }

            /**
             * Read.addColumns calls this between anyName and level, making parent the fourth
             * column.
             */
            private static void addColumns(List<Field> list) {
                list.add(parentField);
            }
        }

        public static class RootContainer implements Response {
            private static final DataField<URIPath> rootField = DataField.valueOf("root", URIPath.TYPE, true);

            private final ResponseWriter writer;

            private RootContainer(ResponseWriter w) {
                this.writer = w;
            }

            public void setRQLHierarchyElement(@Nullable RQLHierarchyElement value) {
                writer.setData(rootField, value == null ? URIPath.NIL : value.getPath());
            }

            @Override
            public void fillRowData() {
            }

            private static void addColumns(List<Field> list) {
                list.add(rootField);
            }
        }

        /**
         * Each descriptor passes true as its third argument, while the matching Update descriptors
         * pass false.
         */
        private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);
        private static final DataField<UIName> uiNameField = DataField.valueOf("uiName", UIName.TYPE, true);
        private static final DataField<AnyName> anyNameField = DataField.valueOf("anyName", AnyName.TYPE, true);
        private static final DataField<Int32> levelField = DataField.valueOf("level", Int32.TYPE, true);
        private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, true);
        private static final DataField<Binary> descriptionField = DataField.valueOf("description", Binary.TYPE, true);

        /**
         * Produces name, uiName, anyName, parent, level, icon, description, root, and this order
         * is what setColumns receives.
         */
        private static void addColumns(List<Field> list) {
            list.add(nameField);
            list.add(uiNameField);
            list.add(anyNameField);
            ParentContainer.addColumns(list);
            list.add(levelField);
            list.add(iconField);
            list.add(descriptionField);
            RootContainer.addColumns(list);

        }
    }

    public static class Update implements Request {
        private static final DataField<UIName> uiNameField = DataField.valueOf("uiName", UIName.TYPE, false);
        private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, false);
        private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, false);

        private final RequestReader reader;

        /**
         * checkColumns gets the three expected fields, and checkSingleRow runs only after it; a
         * ResourceException from either aborts construction.
         */
        public Update(RequestReader r) throws ResourceException {
            this.reader = r;

            LinkedList<Field> columns = new LinkedList<>();
            addColumns(columns);
            reader.checkColumns(columns.toArray(new Field[]{}));
            reader.checkSingleRow();
        }

        public UIName getUiName(UIName defaultValue) throws ResourceException {
            return reader.getData(uiNameField, defaultValue);
        }

        /**
         * reader.getData is called with a null default, so an absent path returns defaultValue and
         * loads nothing. A present path goes to ResourceUtil.loadResource, whose ResourceException
         * is rethrown through unwrap. A failure inside getData itself happens before the try.
         */
        @SuppressWarnings("ResultOfMethodCallIgnored")
        public RQLHierarchyElement getParent(RQLHierarchyElement defaultValue) throws ResourceException {
            URIPath resource = reader.getData(parentField, null);
            try {
                if (resource == null) {
                    return defaultValue;
                }
                return ResourceUtil.loadResource(RQLHierarchyElement.class, resource);
            } catch (ResourceException e) {
                throw unwrap(e);
            }
        }

        public Symbol getIcon(Symbol defaultValue) throws ResourceException {
            return reader.getData(iconField, defaultValue);
        }

        private static void addColumns(List<Field> list) {
            list.add(uiNameField);
            list.add(parentField);
            list.add(iconField);

        }

        /**
         * Identity: returns the same exception that getParent caught.
         */
        @SuppressWarnings("SameParameterValue")
        private static ResourceException unwrap(ResourceException ex) {
            return ex;
        }

        @Override
        public boolean isReaderContentEmpty() {
            return reader.isReaderContentEmpty();
        }
    }
}
