/*
 * Describes the response row for a posting directory wrapper with three path columns: data level,
 * accounting or consolidation area, and root hierarchy element. Read creates one container per
 * column, all writing through the same writer, and registers the columns in that fixed order when
 * constructed. Each public setter on Read forwards to its container, which stores the object's URI
 * path, or URIPath.NIL for null. The containers' constructors are private, so only Read builds
 * them.
 */
package com.calnolio.summa.database.model.businessevent.rql._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.datalevel.rql.RQLTimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.rql.RQLFinancialArea;

import java.util.LinkedList;
import java.util.List;

import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

public abstract class _PostingDirectoryRQLWrapper
{
    public static class Read implements Response
    {
        public Read(final ResponseWriter writer)
        {
            // All three containers share this writer, so every setter writes into the same current
            // row.
            this.writer = writer;

            this.dataLevelContainer = new DataLevelContainer(this.writer);
            this.accountingAreaContainer = new AccountingAreaOrConsolidationAreaContainer(this.writer);
            this.rootContainer = new RootContainer(this.writer);

            final List<Field> columns = new LinkedList<>();
            addColumns(columns);
            this.writer.setColumns(columns.toArray(new Field[columns.size()]));
        }

        /**
         * Empty; values reach the writer only through the set methods.
         */
        public void fillRowData() throws ResourceException
        {
        }

        public final void setDataLevel(final RQLTimeLevel dataLevel)
        {
            this.dataLevelContainer.setRQLTimeLevel(dataLevel);
        }

        public final void setAccountingAreaOrConsolidationArea(final RQLFinancialArea accountingArea)
        {
            this.accountingAreaContainer.setRQLFinancialArea(accountingArea);
        }

        public final void setRoot(RQLHierarchyElement root)
        {
            this.rootContainer.setRQLHierarchyElement(root);
        }


        private final ResponseWriter writer;
        private final DataLevelContainer dataLevelContainer;
        private final AccountingAreaOrConsolidationAreaContainer accountingAreaContainer;
        private final RootContainer rootContainer;

        /**
         * Fixed column order: dataLevel, accountingAreaOrConsolidationArea, root. Each container
         * contributes exactly one field.
         */
        private static void addColumns(final List<Field> columns)
        {
            DataLevelContainer.addColumns(columns);
            AccountingAreaOrConsolidationAreaContainer.addColumns(columns);
            RootContainer.addColumns(columns);
        }


        public static class DataLevelContainer implements Response
        {
            public void fillRowData()
            {
            }

            /**
             * Null is written as URIPath.NIL so the column is set either way; otherwise the
             * level's path is stored.
             */
            public void setRQLTimeLevel(@Nullable final RQLTimeLevel dataLevel)
            {
                writer.setData(dataLevelField, (dataLevel == null) ? URIPath.NIL : dataLevel.getPath());
            }

            private DataLevelContainer(final ResponseWriter writer)
            {
                this.writer = writer;
            }

            private final ResponseWriter writer;

            private static final DataField<URIPath> dataLevelField = DataField.valueOf("dataLevel", URIPath.TYPE, true);

            private static void addColumns(final List<Field> columns)
            {
                columns.add(dataLevelField);
            }
        }

        public static class AccountingAreaOrConsolidationAreaContainer implements Response
        {
            public void fillRowData()
            {
            }

            /**
             * Same rule as for the data level: null becomes URIPath.NIL, otherwise the area's path
             * is written.
             */
            public void setRQLFinancialArea(@Nullable final RQLFinancialArea accountingArea)
            {
                this.writer.setData(areaField, (accountingArea == null) ? URIPath.NIL : accountingArea.getPath());
            }

            private AccountingAreaOrConsolidationAreaContainer(final ResponseWriter writer)
            {
                this.writer = writer;
            }

            private final ResponseWriter writer;

            private static final DataField<URIPath> areaField = DataField.valueOf("accountingAreaOrConsolidationArea", URIPath.TYPE, true);

            private static void addColumns(final List<Field> columns)
            {
                columns.add(areaField);
            }
        }

        public static class RootContainer implements Response
        {
            public void fillRowData()
            {
            }

            /**
             * Null becomes URIPath.NIL; otherwise the root element's path is written.
             */
            public void setRQLHierarchyElement(@Nullable final RQLHierarchyElement root)
            {
                writer.setData(rootField, (root == null) ? URIPath.NIL : root.getPath());
            }

            private RootContainer(final ResponseWriter writer)
            {
                this.writer = writer;
            }

            private final ResponseWriter writer;

            private static final DataField<URIPath> rootField = DataField.valueOf("root", URIPath.TYPE, true);

            private static void addColumns(final List<Field> columns)
            {
                columns.add(rootField);
            }
        }
    }
}
