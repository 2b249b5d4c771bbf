/*
 * Writes a hierarchy-element record into a ResponseWriter. The Read constructor declares the
 * column order once, and the setters put each scalar value and the parent path straight into the
 * main writer. fillRowData then emits the children as rows of a nested table. ParentContainer
 * writes to the main writer, while ChildrenContainer writes to a table writer obtained from it,
 * and each Read owns one of each. Callers must set the children iterator before fillRowData, which
 * otherwise throws mandatoryDataMissing for the children field. Null parent or child elements are
 * written as URIPath.NIL rather than rejected.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;

import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import ln.base_data.i18n.AnyName;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.num.Int32;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.messaging.ContractViolationException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.IndexField;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;
import calnolio.plaf.jre.service.res.messaging.TableField;

import org.jetbrains.annotations.Nullable;

public abstract class _BusinessUnitSubTotalRQLCapable {


    /**
     * API class for the 'Read' operation
     * of a _BusinessUnitSubTotalRQLCapable object.
     */
    public static class Read implements Response {

        /**
         * These column definitions are shared by all Read instances. Their order in the response
         * is set by addFields, not by the order they are declared here.
         */
        private static final DataField<Name> NAME_FIELD = DataField.valueOf("name",Name.TYPE,true);
        private static final DataField<AnyName> ANY_NAME_FIELD = DataField.valueOf("anyName",AnyName.TYPE,true);
        private static final DataField<NameAndAttributes> NAME_AND_ATTRIBUTES_FIELD = DataField.valueOf("nameAndAttributes",NameAndAttributes.TYPE,true);
        private static final DataField<Int32> LEVEL_FIELD = DataField.valueOf("level",Int32.TYPE,true);
        private static final DataField<Symbol> ICON_FIELD = DataField.valueOf("icon",Symbol.TYPE,true);
        private final ResponseWriter writer;
        /**
         * This writer is used by fillRowData to end each child row. ChildrenContainer calls
         * getTableWriter on the same writer for itself.
         */
        private final ResponseWriter tableWriter;

        public Read(ResponseWriter writer) {
            this.writer = writer;
            this.tableWriter = writer.getTableWriter();
            // Both containers are final and bound to this same writer, so setParent and
            // fillRowData write into this response's columns.
            this.parentContainer = new ParentContainer(this.writer);
            this.childrenContainer = new ChildrenContainer(this.writer);
            List<Field> allFields = new LinkedList<Field>();
            addFields(allFields);
            // Columns are declared once per Read, in the order built by addFields. The setters
            // afterwards fill values by field.
            this.writer.setColumns(allFields.toArray(new Field[allFields.size()]));
        }

        /**
         * <b>mandatory</b> field 'name' of class 'Name'.
         */
        public void setName(Name name) {
            writer.setData(NAME_FIELD,name);
        }

        /**
         * <b>mandatory</b> field 'anyName' of class 'AnyName'.
         */
        public void setAnyName(AnyName name) {
            writer.setData(ANY_NAME_FIELD,name);
        }

        /**
         * <b>mandatory</b> field 'nameAndAttributes' of class 'NameAndAttributes'.
         */
        public void setNameAndAttributes(NameAndAttributes nameAndAttributes) {
            writer.setData(NAME_AND_ATTRIBUTES_FIELD,nameAndAttributes);
        }
        private final ParentContainer parentContainer;


        /**
         * <b>mandatory</b> field 'parent'.
         */
        public final void setParent(RQLHierarchyElement parent) {
            // Delegates so the parent is stored as its path in the 'parent' column. A null parent
            // becomes URIPath.NIL.
            parentContainer.setRQLHierarchyElement(parent);
        }

        /**
         * Writes the parent path into the main writer rather than into a table, so a record has a
         * single parent column. Its fillRowData does nothing.
         */
        public static class ParentContainer implements Response {

            private static final DataField<URIPath> PARENT_FIELD = DataField.valueOf("parent",URIPath.TYPE,true);
            private final ResponseWriter writer;

            private ParentContainer(ResponseWriter writer) {
                this.writer = writer;
            }

            public void setRQLHierarchyElement(@Nullable RQLHierarchyElement parent) {
                // getPath() is called only on a non-null element. Null maps to URIPath.NIL, so the
                // column still receives a value.
                writer.setData(PARENT_FIELD,(parent == null) ? URIPath.NIL : parent.getPath());
            }

            /**
             * {@inheritDoc}
             */

            public void fillRowData() {
            }

            /**
             * Contributes the parent column at the position where Read.addFields calls it, between
             * nameAndAttributes and level.
             */
            private static void addFields(List<Field> allFields) {
                allFields.add(PARENT_FIELD);
            }

        }

        /**
         * <b>mandatory</b> field 'level' of class 'Int32'.
         */
        public void setLevel(Int32 level) {
            writer.setData(LEVEL_FIELD,level);
        }

        /**
         * <b>mandatory</b> field 'level' of class 'Int32'.
         */
        public void setLevel(int level) {
            // Convenience overload that wraps a primitive through Int32.valueOf; for example,
            // setLevel(2) stores Int32.valueOf(2).
            writer.setData(LEVEL_FIELD, Int32.valueOf(level));
        }

        /**
         * <b>mandatory</b> field 'icon' of class 'Symbol'.
         */
        public void setIcon(Symbol icon) {
            writer.setData(ICON_FIELD,icon);
        }
        /**
         * Stays null until setChildrenIterator is called. fillRowData rejects a null iterator and
         * consumes the one it is given.
         */
        private Iterator<? extends RQLHierarchyElement> childrenIterator;
        private final ChildrenContainer childrenContainer;


        /**
         * Sets the iterator over the children.
         */
        public void setChildrenIterator(Iterator<? extends RQLHierarchyElement> childrenIterator) {
            this.childrenIterator = childrenIterator;
        }

        /**
         * Writes each child as a row of a nested table, made of an index column counting from zero
         * and the child's path. rowIndex lives on the container, so indices keep rising across
         * calls within one Read.
         */
        public static class ChildrenContainer implements Response {

            private static final DataField<URIPath> CHILDREN_FIELD = DataField.valueOf("children",URIPath.TYPE,true);
            private static final IndexField CHILDREN_INDEX_FIELD = new IndexField("childrenIndex");
            private static final TableField CHILDREN_CONTAINER_FIELD = new TableField("childrenContainer",CHILDREN_INDEX_FIELD,CHILDREN_FIELD);
            private int rowIndex = 0;
            private final ResponseWriter tableWriter;

            private ChildrenContainer(ResponseWriter writer) {
                this.tableWriter = writer.getTableWriter();
            }

            public void setRQLHierarchyElement(@Nullable RQLHierarchyElement parent) {
                // The post-increment writes the current index and then advances it, giving 0, 1, 2
                // for three children.
                tableWriter.setData(CHILDREN_INDEX_FIELD,Int32.valueOf(rowIndex++));
                tableWriter.setData(CHILDREN_FIELD,(parent == null) ? URIPath.NIL : parent.getPath());
            }

            /**
             * {@inheritDoc}
             */

            public void fillRowData() {
            }

            private static void addFields(List<Field> allFields) {
                allFields.add(CHILDREN_INDEX_FIELD);
                allFields.add(CHILDREN_FIELD);
            }

        }

        /**
         * {@inheritDoc}
         */

        public void fillRowData() throws ResourceException {
            // A missing iterator is reported against the children column, and the exception is
            // rethrown unchanged through passThroughException.
            try {
                if (childrenIterator == null) {
                    throw ContractViolationException.mandatoryDataMissing(ChildrenContainer.CHILDREN_FIELD);
                }
            } catch(ResourceException ex) {
                throw passThroughException(ex);
            }
            boolean more;
            // Writes one row per child. For children A, B, C the loop sets A with index 0 and
            // calls write(true), then B with index 1 and write(true), then C with index 2 and
            // write(false) because hasNext is false, and stops. With an empty iterator it sets
            // nothing and calls write(false) once.
            do {
                more = false;
                if (childrenIterator.hasNext()) {
                    childrenContainer.setRQLHierarchyElement(childrenIterator.next());
                    if (childrenIterator.hasNext()) more = true;
                }
                // The flag passed is whether another child follows, computed before writing.
                tableWriter.write(more);
            } while (more);
        }

        /**
         * Defines the response column order: name, anyName, nameAndAttributes, parent, level,
         * icon, then childrenIndex and children. Reordering these calls changes the declared
         * column order.
         */
        private static void addFields(List<Field> allFields) {
            allFields.add(NAME_FIELD);
            allFields.add(ANY_NAME_FIELD);
            allFields.add(NAME_AND_ATTRIBUTES_FIELD);
            ParentContainer.addFields(allFields);
            allFields.add(LEVEL_FIELD);
            allFields.add(ICON_FIELD);
            ChildrenContainer.addFields(allFields);
        }

        @SuppressWarnings({"StaticVariableMayNotBeInitialized"})
        private static ResourceException passThroughException(ResourceException rex) {
            // Returns the argument itself, so callers rethrow the very exception they caught.
            return rex;
        }

    }
}
