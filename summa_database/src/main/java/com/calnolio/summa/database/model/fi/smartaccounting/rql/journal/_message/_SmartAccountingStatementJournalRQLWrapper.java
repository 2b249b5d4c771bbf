/*
 * Writes one response row that describes a statement journal wrapper through three URI path
 * columns: data level, accounting area and root. Read builds one small container per column, all
 * sharing the same writer, and registers their columns when it is constructed. Each public setter
 * on Read delegates to its container, which stores the element's path in its column. Neither Read
 * nor the containers call write, so the row is emitted by whoever drives this Read after the
 * setters have run.
 */
package com.calnolio.summa.database.model.fi.smartaccounting.rql.journal._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.datalevel.rql.RQLTimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql.AccountingAreaRQLCapable;

import java.util.LinkedList;
import java.util.List;

import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

public abstract class _SmartAccountingStatementJournalRQLWrapper {

    public static class Read implements Response {
        private final ResponseWriter writer;

        /**
         * The containers hold no state except the shared writer; each one only maps one element
         * type to one column.
         */
        private final DataLevelContainer dataLevelContainer;
        private final AccountingAreaContainer accountingAreaContainer;
        private final RootContainer rootContainer;

        public Read(final ResponseWriter writer) {
            this.writer = writer;

            this.dataLevelContainer = new DataLevelContainer(this.writer);
            this.accountingAreaContainer = new AccountingAreaContainer(this.writer);
            this.rootContainer = new RootContainer(this.writer);

            final List<Field> fields = new LinkedList<>();
            addColumns(fields);
            // The column order is dataLevel, accountingArea, root, following the calls in
            // addColumns; changing that order changes the column layout of the response.
            this.writer.setColumns(fields.toArray(new Field[fields.size()]));
        }

        /**
         * The parameter is not annotated as nullable here, but the container accepts null and
         * writes URIPath.NIL for it.
         */
        public final void setDataLevel(final RQLTimeLevel dataLevel) {
            dataLevelContainer.setRQLTimeLevel(dataLevel);
        }

        public final void setAccountingArea(final AccountingAreaRQLCapable accountingArea) {
            accountingAreaContainer.setAccountingAreaRQLCapable(accountingArea);
        }

        public final void setRoot(final RQLHierarchyElement root) {
            rootContainer.setRQLHierarchyElement(root);
        }

        /**
         * Writes nothing itself; the row data comes only from the three setters.
         */
        public void fillRowData() throws ResourceException {
        }

        private static void addColumns(final List<Field> f) {
            // Columns from DataLevelContainer
            DataLevelContainer.addColumns(f);
            // Columns from AccountingAreaContainer
            AccountingAreaContainer.addColumns(f);
            // Columns from RootContainer
            RootContainer.addColumns(f);
        }

        public static class DataLevelContainer implements Response {
            private static final DataField<URIPath> dataLevelField = DataField.valueOf("dataLevel", URIPath.TYPE, true);

            private final ResponseWriter writer;

            private DataLevelContainer(ResponseWriter writer) {
                this.writer = writer;
            }

            public void setRQLTimeLevel(final @Nullable RQLTimeLevel e) {
                // Null becomes URIPath.NIL, so the column always receives a value once this setter
                // has run.
                writer.setData(dataLevelField, e == null ? URIPath.NIL : e.getPath());
            }

            public void fillRowData() {
            }

            private static void addColumns(final List<Field> fields) {
                // Each container adds exactly one column, so the Read row has three columns.
                fields.add(dataLevelField);
            }
        }

        public static class AccountingAreaContainer implements Response {
            private static final DataField<URIPath> accountingAreaField = DataField.valueOf("accountingArea", URIPath.TYPE, true);

            private final ResponseWriter writer;

            private AccountingAreaContainer(ResponseWriter writer) {
                this.writer = writer;
            }

            public void setAccountingAreaRQLCapable(final @Nullable AccountingAreaRQLCapable e) {
                writer.setData(accountingAreaField, e == null ? URIPath.NIL : e.getPath());
            }

            public void fillRowData() {
            }

            private static void addColumns(final List<Field> fields) {
                fields.add(accountingAreaField);
            }
        }

        public static class RootContainer implements Response {
            private static final DataField<URIPath> rootField = DataField.valueOf("root", URIPath.TYPE, true);

            private final ResponseWriter writer;

            private RootContainer(ResponseWriter writer) {
                this.writer = writer;
            }

            public void setRQLHierarchyElement(final @Nullable RQLHierarchyElement e) {
                // As in the other containers, a missing root is written as URIPath.NIL instead of
                // the column being skipped.
                writer.setData(rootField, e == null ? URIPath.NIL : e.getPath());
            }

            public void fillRowData() {
            }

            private static void addColumns(final List<Field> fields) {
                fields.add(rootField);
            }
        }
    }
}
