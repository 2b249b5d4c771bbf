/*
 * Defines the request message for creating an element under a parent: it reads a
 * name-and-attributes value and a parent path from the request and turns the path into an
 * RQLHierarchyElement. The constructor hands the reader the two declared columns and calls its
 * single-row check before any getter is used. The getters then read single values from that row.
 * The name is mandatory and checked here; the parent path is passed on to ResourceUtil for
 * loading.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.folder._message;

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

public abstract class _GroupFolderRQLManager {

    /**
     * Create request message.
     */
    public static class Create implements Request {

        private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, true);
        private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);

        private final RequestReader reader;

        public Create(final RequestReader reader) throws ResourceException {
            this.reader = reader;
            // The column array is built by the static helper, so checkColumns always receives
            // exactly nameAndAttributes followed by parent, in that order.
            List<Field> columns = new LinkedList<>();
            addColumns(columns);
            this.reader.checkColumns(columns.toArray(new Field[columns.size()]));
            this.reader.checkSingleRow();
        }

        /**
         * @return the name and attributes, which are mandatory
         */
        public NameAndAttributes getNameAndAttributes() throws ResourceException {
            // A null default lets an absent value be told apart from a present one, so it can be
            // reported as a contract violation that names this field instead of being returned.
            final NameAndAttributes data = this.reader.getData(Create.nameAndAttributesField, null);
            if (data == null)
                throw ContractViolationException.mandatoryDataMissing(Create.nameAndAttributesField);
            return data;
        }

        /**
         * @return the parent resource
         */
        public RQLHierarchyElement getParent() throws ResourceException {
            // An absent parent path is not rejected here; the null default goes to loadResource as
            // it is.
            final URIPath data = this.reader.getData(Create.parentField, null);
            return ResourceUtil.loadResource(RQLHierarchyElement.class, data);
        }

        /**
         * @return true, when the reader content is empty
         */
        public boolean isReaderContentEmpty() {
            return this.reader.isReaderContentEmpty();
        }

        /**
         * The order added here is the column order the constructor checks against.
         */
        private static void addColumns(final List<Field> columns) {
            // list related columns
            columns.add(Create.nameAndAttributesField);
            columns.add(Create.parentField);
        }

    }

}
