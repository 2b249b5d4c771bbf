/*
 * Reads a create request carrying a nameAndAttributes value and a parent path from a
 * RequestReader. The constructor checks the reader's columns against those two fields and calls
 * checkSingleRow before any getter runs. The getters then read values by field. nameAndAttributes
 * must be non-null, and the parent path is turned into an RQLHierarchyElement through
 * ResourceUtil.loadResource.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql._message;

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

public abstract class _CostCenterGroupsRQLManager {

    public static class Create implements Request {
        private static final DataField<NameAndAttributes> NAME_AND_ATTRIBUTES_FIELD = DataField.valueOf("nameAndAttributes",NameAndAttributes.TYPE,true);
        private static final DataField<URIPath> PARENT_FIELD = DataField.valueOf("parent",URIPath.TYPE,true);
        private final RequestReader reader;

        public Create(RequestReader reader) throws ResourceException{
            this.reader = reader;
            List<Field> expectedFields = new LinkedList<Field>();
            addFields(expectedFields);
            // The expected columns come from addFields. If checkColumns or checkSingleRow throws,
            // the ResourceException leaves the constructor and no Create is made.
            this.reader.checkColumns(expectedFields.toArray(new Field[expectedFields.size()]));
            this.reader.checkSingleRow();
        }

        /**
         * <b>mandatory</b> field 'nameAndAttributes' of class 'NameAndAttributes'.
         */
        public NameAndAttributes getNameAndAttributes() throws ResourceException {

            // The null default lets an absent value arrive as null, which the next step turns into
            // mandatoryDataMissing for this field.
            NameAndAttributes nameAndAttributes = reader.getData(NAME_AND_ATTRIBUTES_FIELD,null);
            try {
                if (nameAndAttributes == null) throw ContractViolationException.mandatoryDataMissing(NAME_AND_ATTRIBUTES_FIELD);
                return nameAndAttributes;
            } catch(ResourceException ex) {
                throw passThroughException(ex);
            }
        }

        /**
         * <b>mandatory</b> field 'parent'.
         */
        public RQLHierarchyElement getParent() throws ResourceException{
            URIPath parent = reader.getData(PARENT_FIELD,null);
            // The path is read with a null default and handed to loadResource as it is, with no
            // null check here; the result is returned directly.
            return ResourceUtil.loadResource(RQLHierarchyElement.class,parent);
        }

        /**
         * Returns whether the data of this message is empty.
         */
        public boolean isReaderContentEmpty() {
            return reader.isReaderContentEmpty();
        }


        private static void addFields(List<Field> allFields) {
            allFields.add(NAME_AND_ATTRIBUTES_FIELD);
            allFields.add(PARENT_FIELD);
        }

        private static ResourceException passThroughException(ResourceException e) {
            // Returns its argument, so the catch block rethrows the original exception.
            return e;
        }
    }
}
