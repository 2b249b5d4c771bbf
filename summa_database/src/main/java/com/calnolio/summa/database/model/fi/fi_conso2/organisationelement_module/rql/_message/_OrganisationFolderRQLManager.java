package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.rql._message;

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

/**
 * An abstract class that provides the messaging entity <i>Create</i>
 * for the resource type <i>OrganisationFolderRQLManager</i>.
 */
public abstract class _OrganisationFolderRQLManager {

    /**
     * A <i>Create</i> entity that provides a convenient access to request columns.
     */
    public static class Create implements Request {
        
        // -----------------------------------------------------------------------------------------
        // Private data members
        
        private static final DataField<NameAndAttributes> nameAndAttributesField = 
                DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, true);
        private static final DataField<URIPath> parentField = 
                DataField.valueOf("parent", URIPath.TYPE, true);
        
        private final RequestReader reader;

        // -----------------------------------------------------------------------------------------
        // Constructors
        
        /**
         * Creates a Create entity.
         * 
         * @param reader this request's reader to get an access to request data 
         * @throws ResourceException if the given reader is not compatible to this entity
         */
        public Create(RequestReader reader) throws ResourceException {
            this.reader = reader;
            
            // check the existence of request columns
            List<Field> dataColumns = new LinkedList<>();
            addColumns(dataColumns);
            // The constructor checks the reader against nameAndAttributes and parent and demands a
            // single row. Both checks can throw ResourceException before any getter is used.
            this.reader.checkColumns(dataColumns.toArray(new Field[dataColumns.size()]));
            this.reader.checkSingleRow();
        }

        // -----------------------------------------------------------------------------------------
        // Methods
        
        /**
         * Reads the value from the request column.
         * 
         * @return returns the field value
         * @throws ResourceException if the request does not provide the value
         */
        public NameAndAttributes getNameAndAttributes() throws ResourceException {
            // A null default lets absence be detected, so this getter throws mandatoryDataMissing
            // instead of returning null.
            NameAndAttributes fieldValue = this.reader.getData(nameAndAttributesField, null);
            if (fieldValue == null) {
                throw ContractViolationException.mandatoryDataMissing(nameAndAttributesField);
            }
            return fieldValue;
        }

        /**
         * Reads the value from the request column.
         * 
         * @return the rql capable instance
         * @throws ResourceException if the resource cannot be loaded
         */
        public RQLHierarchyElement getParent() throws ResourceException {
            // There is no default here: the path read is passed directly to loadResource.
            URIPath resourceIdOrNull = this.reader.getData(parentField, null);
            return (RQLHierarchyElement)ResourceUtil.loadResource(RQLHierarchyElement.class, resourceIdOrNull);
        }

        /**
         * Checks whether the reader has no content.
         */
        public boolean isReaderContentEmpty() {
            return this.reader.isReaderContentEmpty();
        }

        // -----------------------------------------------------------------------------------------
        // Private methods
        
        /**
         * Appends this request's columns to the given list.
         * 
         * @param columns the columns list
         */
        private static void addColumns(List<Field> columns) {
            // Column order for checkColumns is nameAndAttributes, then parent.
            columns.add(nameAndAttributesField);
            columns.add(parentField);
        }

        /**
         * Returns the given resource exception unchanged.
         * 
         * @param resourceException a resource exception
         * @return the same resource exception
         */
        private static ResourceException asResourceException(ResourceException resourceException) {
            return resourceException;
        }
    }
}
