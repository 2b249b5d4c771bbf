/*
 * Defines the messages for creating currency folders and for listing them by URI. Create checks
 * the request columns and single row when built. Its name getter throws when the value is missing,
 * and getParent resolves the sent parent path to a hierarchy element. Read declares a single URI
 * column, and the caller pairs each setCurrencyFolderRQLCapable with a write call to emit one row
 * per folder.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.rql.folder._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.folder.CurrencyFolderRQLCapable;

import java.util.LinkedList;
import java.util.List;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.ResourceUtil;
import calnolio.plaf.jre.service.res.messaging.ContractViolationException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Request;
import calnolio.plaf.jre.service.res.messaging.RequestReader;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

public abstract class _CurrencyFolderRQLManager {

    public static class Create implements Request {
        private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, true);
        private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);

        private final RequestReader reader;

        public Create(RequestReader reader) throws ResourceException {
            this.reader = reader;

            List<Field> columns = new LinkedList<>();
            addColumns(columns);
            this.reader.checkColumns(columns.toArray(new Field[columns.size()]));

            this.reader.checkSingleRow();
        }

        /**
         * Reading with a null default makes an absent value visible, so it is turned into a
         * contract violation naming the field instead of being returned as null.
         */
        public NameAndAttributes getNameAndAttributes() throws ResourceException { final NameAndAttributes v = reader.getData(nameAndAttributesField, null); if (v == null) throw ContractViolationException.mandatoryDataMissing(nameAndAttributesField); return v; }
        /**
         * Resolves the parent path read from the request into a loaded RQLHierarchyElement via
         * ResourceUtil.
         */
        public RQLHierarchyElement getParent() throws ResourceException {
            URIPath parentPath = reader.getData(parentField, null);
            return ResourceUtil.loadResource(RQLHierarchyElement.class, parentPath);
        }

        public boolean isReaderContentEmpty() {
            return reader.isReaderContentEmpty();
        }

        private static void addColumns(List<Field> columns) {
            columns.add(nameAndAttributesField);
            columns.add(parentField);
        }

    }

    public static class Read implements Response {
        /**
         * URI_COLUMN is inherited from the Response interface, since Read extends no class and
         * declares no such field itself.
         */
        private static final DataField<URIPath> uriField = Read.URI_COLUMN;

        private final ResponseWriter writer;

        public Read(ResponseWriter writer) {
            this.writer = writer;
            this.writer.setColumns(uriField);
        }

        public void setCurrencyFolderRQLCapable(@Nullable CurrencyFolderRQLCapable folderRQLCapable) {
            // A null folder is written as URIPath.NIL, so a row still gets a value.
            writer.setData(uriField, folderRQLCapable == null ? URIPath.NIL : folderRQLCapable.getPath());
        }

        public void write() {
            // Always passes true, in contrast to the child-table loop of the folder capable Read
            // message, which passes false for its last row.
            writer.write(true);
        }

        @Override
        public void fillRowData() {
            // Empty
        }
    }
}
