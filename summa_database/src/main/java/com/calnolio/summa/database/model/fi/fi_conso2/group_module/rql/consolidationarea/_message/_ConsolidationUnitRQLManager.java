/*
 * Parses a single-row create request for a consolidation unit. The constructor builds the expected
 * column list (name and attributes, parent path, consolidation dimension element path), hands it
 * to the reader's column check and requires exactly one row. After that, the getters read values
 * from that row. The name and attributes value must be present or a contract violation is thrown.
 * Both path values are resolved into resource objects through ResourceUtil.loadResource.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationarea._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.rql.consolidationdimension.ConsolidationDimensionElementRQLCapable;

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

public abstract class _ConsolidationUnitRQLManager {

    public static class Create implements Request {
        /**
         * Describes the column which contains data of type {@link NameAndAttributes}
         */
        private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf(
                "nameAndAttributes", NameAndAttributes.TYPE, true);
        /**
         * Describes the column which contains data of type {@link URIPath}
         */
        private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);
        /**
         * Describes the column which contains data of type {@link URIPath}
         */
        private static final DataField<URIPath> consolidationDimensionElementField = DataField.valueOf(
                "consolidationDimensionElement", URIPath.TYPE, true);

        /**
         * Shared by every getter; all of them read from the one row accepted by the constructor
         * checks.
         */
        private final RequestReader requestReader;


        public Create(RequestReader requestReader) throws ResourceException {
            this.requestReader = requestReader;

            // The list order comes from addFields and is the column order handed to checkColumns.
            List<Field> columns = new LinkedList<Field>();
            addFields(columns);
            this.requestReader.checkColumns(columns.toArray(new Field[columns.size()]));

            // Runs after the column check, so a request with wrong columns fails before its row
            // count is looked at.
            this.requestReader.checkSingleRow();
        }


        public NameAndAttributes getNameAndAttributes() throws ResourceException {
            // A null default turns an absent value into null, which the next check reports as
            // missing mandatory data.
            NameAndAttributes value = requestReader.getData(nameAndAttributesField, null);
            try {
                if (value == null) {
                    throw ContractViolationException.mandatoryDataMissing(nameAndAttributesField);
                }
                return value;
            } catch (ResourceException resourceException) {
                // asResourceException returns its argument unchanged, so the caught exception is
                // rethrown as it is.
                throw asResourceException(resourceException);
            }
        }

        public RQLHierarchyElement getParent() throws ResourceException {
            // The path read with a null default goes to loadResource without a null check;
            // handling of an absent parent is left to that call.
            URIPath value = requestReader.getData(parentField, null);
            return ResourceUtil.loadResource(RQLHierarchyElement.class, value);
        }

        public ConsolidationDimensionElementRQLCapable getConsolidationDimensionElement() throws ResourceException {
            URIPath value = requestReader.getData(consolidationDimensionElementField, null);
            return ResourceUtil.loadResource(ConsolidationDimensionElementRQLCapable.class, value);
        }


        public boolean isReaderContentEmpty() {
            return requestReader.isReaderContentEmpty();
        }

        /**
         * Each field is added once, in a fixed order that sets the expected column layout.
         */
        private static void addFields(List<Field> columns) {
            columns.add(nameAndAttributesField);
            columns.add(parentField);
            columns.add(consolidationDimensionElementField);
        }

        private static ResourceException asResourceException(ResourceException resourceException) {
            return resourceException;
        }


    }

}
