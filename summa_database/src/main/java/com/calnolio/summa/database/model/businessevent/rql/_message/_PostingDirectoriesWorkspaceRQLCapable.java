/*
 * Describes the response row for a posting directory entry in a workspace hierarchy: three name
 * forms, a parent path, a level, an icon and a description. Read registers all seven columns with
 * the writer when constructed. Each setter then writes one column of the current row directly, and
 * the parent goes through ParentContainer, which shares the same writer. fillRowData does nothing,
 * so rows are filled only through the setters.
 */
package com.calnolio.summa.database.model.businessevent.rql._message;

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
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

public abstract class _PostingDirectoriesWorkspaceRQLCapable
{
    public static class Read implements Response
    {
        /**
         * The parent container shares this writer. Its column is placed by addColumns between the
         * name columns and the level column.
         */
        public Read(final ResponseWriter writer)
        {
            this.writer = writer;

            this.parentContainer = new ParentContainer(this.writer);

            final List<Field> columns = new LinkedList<>();
            addColumns(columns);
            this.writer.setColumns(columns.toArray(new Field[columns.size()]));
        }

        public void fillRowData() throws ResourceException
        {
        }

        /**
         * This and the other plain setters pass the value straight to the writer with no null
         * check. Only setParent converts its argument.
         */
        public void setName(final Name name)
        {
            this.writer.setData(nameField, name);
        }

        public void setUiName(final UIName name)
        {
            this.writer.setData(uiNameField, name);
        }

        public void setAnyName(final AnyName name)
        {
            this.writer.setData(anyNameField, name);
        }

        /**
         * The element is reduced to its URI path, and null is written as URIPath.NIL.
         */
        public final void setParent(final RQLHierarchyElement parent)
        {
            this.parentContainer.setRQLHierarchyElement(parent);
        }

        public void setLevel(final Int32 level)
        {
            this.writer.setData(levelField, level);
        }

        /**
         * Overload that wraps the primitive in Int32 and writes the same level column.
         */
        public void setLevel(final int level)
        {
            this.writer.setData(levelField, Int32.valueOf(level));
        }

        public void setIcon(final Symbol icon)
        {
            this.writer.setData(iconField, icon);
        }

        public void setDescription(final Binary description)
        {
            this.writer.setData(descriptionField, description);
        }

        private final ResponseWriter writer;
        private final ParentContainer parentContainer;

        private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);
        private static final DataField<UIName> uiNameField = DataField.valueOf("uiName", UIName.TYPE, true);
        private static final DataField<AnyName> anyNameField = DataField.valueOf("anyName", AnyName.TYPE, true);
        private static final DataField<Int32> levelField = DataField.valueOf("level", Int32.TYPE, true);
        private static final DataField<Symbol> iconField = DataField.valueOf("icon", Symbol.TYPE, true);
        private static final DataField<Binary> descriptionField = DataField.valueOf("description", Binary.TYPE, true);

        /**
         * Column order sent to the writer is name, uiName, anyName, parent, level, icon,
         * description. Changing the order here changes the column order of the response.
         */
        private static void addColumns(final List<Field> columns)
        {
            columns.add(nameField);
            columns.add(uiNameField);
            columns.add(anyNameField);
            ParentContainer.addColumns(columns);
            columns.add(levelField);
            columns.add(iconField);
            columns.add(descriptionField);
        }

        public static class ParentContainer implements Response
        {
            public void fillRowData()
            {
            }

            public void setRQLHierarchyElement(@Nullable final RQLHierarchyElement parent)
            {
                this.writer.setData(parentField, (parent == null) ? URIPath.NIL : parent.getPath());
            }

            private ParentContainer(final ResponseWriter writer)
            {
                this.writer = writer;
            }

            private final ResponseWriter writer;

            /**
             * This column holds the parent's URI path, not the element itself.
             */
            private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);

            private static void addColumns(final List<Field> columns)
            {
                columns.add(parentField);
            }
        }
    }
}
