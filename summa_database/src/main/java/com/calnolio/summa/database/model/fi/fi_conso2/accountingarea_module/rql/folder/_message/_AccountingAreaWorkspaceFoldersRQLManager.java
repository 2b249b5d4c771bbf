/*
 * Parses a request that creates an accounting-area folder. On construction, Create checks that the
 * request holds the name-and-attributes and parent columns in a single row, and its getters then
 * read those two values. The name is required: if it is missing, a contract violation is raised.
 * The parent path is passed to ResourceUtil.loadResource to get the hierarchy element.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql.folder._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;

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

/** @exclude */
public abstract class _AccountingAreaWorkspaceFoldersRQLManager {
    public static class Create implements Request {

        // Fields

        private final static DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf(
                    "nameAndAttributes", NameAndAttributes.TYPE, true);
        private final static DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);
        private final RequestReader reader;

        // Constructors

        public Create(RequestReader reader) throws ResourceException {
            this.reader = reader;

            final List<Field> fields = new LinkedList<Field>();
            addFields(fields);
            // Columns are checked first, then that only one row came in; a failed check throws
            // from the constructor, so no Create exists for a bad request.
            reader.checkColumns(fields.toArray(new Field[fields.size()]));
            reader.checkSingleRow();
        }

        // Methods

        public NameAndAttributes getNameAndAttributes() throws ResourceException {
            // Reads with a null default, so a missing value is caught here and reported as
            // mandatory data missing instead of being returned.
            NameAndAttributes _ret = reader.getData(nameAndAttributesField, null);
            try {
                if (_ret == null) {
                    throw ContractViolationException.mandatoryDataMissing(nameAndAttributesField);
                }
            } catch (ResourceException e) {
                throw wrapException(e);
            }
            return _ret;
        }

        public RQLHierarchyElement getParent() throws ResourceException {
            // The path goes to loadResource as read; unlike Update, there is no default value to
            // fall back on.
            final URIPath parentUriPath = reader.getData(parentField, null);
            return ResourceUtil.loadResource(RQLHierarchyElement.class, parentUriPath);
        }

        public boolean isReaderContentEmpty() {
            return reader.isReaderContentEmpty();
        }

        private static void addFields(List<Field> columns) {
            columns.add(nameAndAttributesField);
            columns.add(parentField);
        }

        private static ResourceException wrapException(ResourceException e) {
            return e;
        }
    }
}
