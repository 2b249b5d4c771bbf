/*
 * Response message for reading one journal: a single row with three URI path columns, dataLevel,
 * group and root. Each column is handled by its own container, and all three containers share the
 * writer given to Read. The constructor creates the containers and registers their columns. Each
 * setter hands its element to its container, which writes the element's path, or URIPath.NIL for
 * null. ConsolidatedStatementJournalRQLWrapper.read calls all three setters.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.journal._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.datalevel.rql.RQLTimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.group.GroupRQLCapable;

import java.util.LinkedList;
import java.util.List;

import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

public abstract class _ConsolidatedStatementJournalRQLWrapper {

    public static class Read implements Response {
        private final ResponseWriter writer;

        private final DataLevelContainer dataLevel;

        private final GroupContainer group;

        private final RootContainer root;

        public Read(ResponseWriter writer) {
            this.writer = writer;

            // All three containers keep the same writer, so their values land in one row rather
            // than in separate tables.
            this.dataLevel = new DataLevelContainer(this.writer);
            this.group = new GroupContainer(this.writer);
            this.root = new RootContainer(this.writer);

            // The column array passed to setColumns holds exactly the fields that the addColumns
            // calls add, in the same order.
            List<Field> columns = new LinkedList<Field>();

            addColumns(columns);

            this.writer.setColumns(columns.toArray(new Field[columns.size()]));
        }

        /**
         * TimeLevel values from the journal wrapper arrive here as RQLTimeLevel and are written
         * only as their path.
         */
        public final void setDataLevel(RQLTimeLevel element) {
            this.dataLevel.setRQLTimeLevel(element);
        }

        public final void setGroup(GroupRQLCapable element) {
            this.group.setGroupRQLCapable(element);
        }

        public final void setRoot(RQLHierarchyElement element) {
            this.root.setRQLHierarchyElement(element);
        }

        /**
         * Left empty: the row data is set only through the three setters, and nothing here writes
         * the row.
         */
        public void fillRowData()throws ResourceException {

        }

        /**
         * Puts the columns required to write the data of this response into the given list. To preserve column
         * order, take care to add the columns in the order of method calls of this class.
         *
         * @param addTo the list to put the columns into
         */
        private static void addColumns(List<Field> addTo) {

                // The order of these three calls fixes the column order as dataLevel, group, root.
                DataLevelContainer.addColumns(addTo);

                GroupContainer.addColumns(addTo);

                RootContainer.addColumns(addTo);
        }

        public static class DataLevelContainer implements Response {
            private static final DataField<URIPath> dataLevelField = DataField.valueOf("dataLevel", URIPath.TYPE, true);

            private final ResponseWriter writer;

            private DataLevelContainer(ResponseWriter writer) {
                this.writer = writer;
            }

            public void setRQLTimeLevel(@Nullable RQLTimeLevel element) {
                // A null element becomes URIPath.NIL, so the column always receives a value.
                writer.setData(dataLevelField, element == null ? URIPath.NIL : element.getPath());
            }

            public void fillRowData(){
            }


            private static void addColumns(List<Field> addTo) {
                addTo.add(dataLevelField);
            }
        }

        public static class GroupContainer implements Response {
            private static final DataField<URIPath> groupField = DataField.valueOf("group", URIPath.TYPE, true);

            private final ResponseWriter writer;

            private GroupContainer(ResponseWriter writer) {
                this.writer = writer;
            }

            public void setGroupRQLCapable(@Nullable GroupRQLCapable element) {
                // As with the data level, a null group is written as URIPath.NIL.
                writer.setData(groupField, element == null ? URIPath.NIL : element.getPath());
            }

            public void fillRowData(){
            }


            private static void addColumns(List<Field> addTo) {
                addTo.add(groupField);
            }
        }

        public static class RootContainer implements Response {
            private static final DataField<URIPath> rootField = DataField.valueOf("root", URIPath.TYPE, true);

            private final ResponseWriter writer;

            private RootContainer(ResponseWriter writer) {
                this.writer = writer;
            }

            public void setRQLHierarchyElement(@Nullable RQLHierarchyElement element) {
                // The root wrapper is written only as its path; a null root becomes URIPath.NIL.
                writer.setData(rootField, element == null ? URIPath.NIL : element.getPath());
            }

            public void fillRowData(){
            }


            private static void addColumns(List<Field> addTo) {
                addTo.add(rootField);
            }
        }
    }
}
