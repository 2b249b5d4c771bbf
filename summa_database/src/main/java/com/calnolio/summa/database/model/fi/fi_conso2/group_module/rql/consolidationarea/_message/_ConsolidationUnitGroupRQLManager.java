/*
 * Parses a one-row request that creates a consolidation unit group, carrying only a name with
 * attributes and a parent reference. The constructor registers both fields with the reader, checks
 * the columns and requires a single row before any getter runs. Afterwards the name getter
 * enforces that a value is present. The parent getter resolves the URI path to a hierarchy
 * element.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationarea._message;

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

public abstract class _ConsolidationUnitGroupRQLManager {

    public static class Create implements Request {

        private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, true);
        private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);

        private final RequestReader reader;

        public Create(RequestReader reader) throws ResourceException {
            this.reader = reader;

            List<Field> fields = new LinkedList<Field>();
            addFields(fields);
            reader.checkColumns(fields.toArray(new Field[fields.size()]));

            reader.checkSingleRow();
        }

        public NameAndAttributes getNameAndAttributes() throws ResourceException {
            // The null fallback turns an absent name into null. The check below then raises a
            // mandatory-data violation, which passException rethrows unchanged.
            NameAndAttributes nameAndAttributes = reader.getData(nameAndAttributesField, null);

            try {
                if (nameAndAttributes == null)
                    throw ContractViolationException.mandatoryDataMissing(nameAndAttributesField);

                return nameAndAttributes;
            } catch (ResourceException e) {
                throw passException(e);
            }
        }

        public RQLHierarchyElement getParent() throws ResourceException {
            // There is no presence check: the path goes to loadResource exactly as read, even when
            // it is null.
            URIPath uriPath = reader.getData(parentField, null);

            return ResourceUtil.loadResource(RQLHierarchyElement.class, uriPath);
        }

        public boolean isReaderContentEmpty() {
            return reader.isReaderContentEmpty();
        }

        private static ResourceException passException(ResourceException e) {
            return e;
        }

        /**
         * Sets the column order for checkColumns, name first and then parent. A new field must be
         * added here to be checked.
         */
        private static void addFields(List<Field> fields) {
            fields.add(nameAndAttributesField);
            fields.add(parentField);
        }

    }

}
