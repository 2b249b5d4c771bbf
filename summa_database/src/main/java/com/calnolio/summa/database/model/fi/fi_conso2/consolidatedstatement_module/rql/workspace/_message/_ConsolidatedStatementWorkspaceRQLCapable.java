/*
 * Defines the messages that read and update a consolidated statement workspace element. Read
 * declares seven output columns on a ResponseWriter in its constructor, then writes each value
 * through a typed setter. Its nested ParentContainer shares that writer and turns the parent
 * element into a path column. Update checks an incoming RequestReader for its four input columns
 * and a single row up front. It then returns each value with a caller default, loading the parent
 * as a hierarchy element from its path.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.workspace._message;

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

public abstract class _ConsolidatedStatementWorkspaceRQLCapable {

    public static class Read implements Response {

        /**
         * Output columns, each written under its key; all pass true as the third argument, while
         * the Update fields pass false.
         */
        private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);
        private static final DataField<AnyName> anyNameField = DataField.valueOf("anyName", AnyName.TYPE, true);
        private static final DataField<UIName> uiNameField = DataField.valueOf("uiName", UIName.TYPE, true);
        private static final DataField<Int32> levelField = DataField.valueOf("level", Int32.TYPE, true);
        private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, true);
        private static final DataField<Binary> descriptionField = DataField.valueOf("description", Binary.TYPE, true);

        private final ResponseWriter writer;
        /**
         * Shares this object's writer, so the parent value goes into the same row as the other
         * setters.
         */
        private final Read.ParentContainer parentContainer;

        public Read(ResponseWriter writer) {
            this.writer = writer;
            this.parentContainer = new Read.ParentContainer(this.writer);
            List<Field> columns = new LinkedList<>();
            // Columns are declared on the writer here, before any setter calls setData; the
            // resulting order is name, anyName, uiName, parent, level, icon, description.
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
         * Final, so subclasses keep the path conversion; null is accepted and written as
         * URIPath.NIL.
         */
        public final void setParent(RQLHierarchyElement rqlHierarchyElement) {
            this.parentContainer.setRQLHierarchyElement(rqlHierarchyElement);
        }

        public void setLevel(Int32 data) {
            this.writer.setData(levelField, data);
        }

        /**
         * Wraps the primitive, so setLevel(3) writes the same value as setLevel(Int32.valueOf(3)).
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
         * Empty hook that subclasses can override to call the setters for a row.
         */
        public void fillRowData() throws ResourceException {}

        private static void addColumns(List<Field> columns) {
            columns.add(nameField);
            columns.add(anyNameField);
            columns.add(uiNameField);
            // The parent column sits between uiName and level because the container appends it at
            // this point.
            Read.ParentContainer.addColumns(columns);
            columns.add(levelField);
            columns.add(iconField);
            columns.add(descriptionField);
        }

        public static class ParentContainer implements Response {

            private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);

            private final ResponseWriter writer;

            private ParentContainer(ResponseWriter writer) {
                this.writer = writer;
            }

            public void setRQLHierarchyElement(@Nullable RQLHierarchyElement data) {
                // A missing parent becomes URIPath.NIL rather than null, so the column always gets
                // a value.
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
         * Only these four values are read from an update; name, anyName and level have no getter
         * here.
         */
        private static final DataField<UIName> uiNameField = DataField.valueOf("uiName", UIName.TYPE, false);
        private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, false);
        private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, false);
        private static final DataField<Binary> descriptionField = DataField.valueOf("description", Binary.TYPE, false);

        private final RequestReader reader;

        /**
         * Both checks run at construction and either may throw ResourceException, so any Update
         * that exists has passed them.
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

        public RQLHierarchyElement getParent(RQLHierarchyElement def) throws ResourceException {
            // Null is the default so an absent parent returns def without loading anything; a
            // present path is loaded as an RQLHierarchyElement, and a ResourceException from the
            // load is rethrown through unwrap, which returns it unchanged.
            URIPath uri = this.reader.getData(parentField, null);
            try {
                if (uri == null) {
                    return def;
                }
                return ResourceUtil.loadResource(RQLHierarchyElement.class, uri);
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
