/*
 * Holds two message classes for cost centers. Create reads a request carrying nameAndAttributes
 * and a parent path, and Read writes a single-column response holding a business unit's path.
 * Create validates the reader's columns and single row in its constructor, then exposes typed
 * getters. Read declares its one column in its constructor, and the caller sets the business unit
 * before calling write.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql.BusinessUnitRQLCapable;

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

public abstract class _CostCentersRQLManager {

    /**
     * API class for the 'Create' operation
     * of a _CostCentersRQLManager object.
     */
    public static class Create implements Request {

        private static final DataField<NameAndAttributes> NAME_AND_ATTRIBUTES_FIELD = DataField.valueOf("nameAndAttributes",NameAndAttributes.TYPE,true);
        private static final DataField<URIPath> PARENT_FIELD = DataField.valueOf("parent",URIPath.TYPE,true);
        private final RequestReader reader;

        public Create(RequestReader reader) throws ResourceException {
            this.reader = reader;
            List<Field> expectedFields = new LinkedList<Field>();
            addFields(expectedFields);
            // A failing column or single-row check throws out of the constructor, so getters only
            // run on a reader that passed both checks.
            this.reader.checkColumns(expectedFields.toArray(new Field[expectedFields.size()]));
            this.reader.checkSingleRow();
        }

        /**
         * <b>mandatory</b> field 'nameAndAttributes' of class 'NameAndAttributes'.
         */
        public NameAndAttributes getNameAndAttributes() throws ResourceException {

            // Absent data comes back as the null default and is turned into mandatoryDataMissing
            // for this field. The catch rethrows that same exception.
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
            // The parent path, null if absent, is passed to loadResource without a check here, and
            // its result is returned as the parent element.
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

        @SuppressWarnings({"StaticVariableMayNotBeInitialized"})
        private static ResourceException passThroughException(ResourceException e) {
            return e;
        }
    }

    /**
     * API class for the 'Read' operation
     * of a _CostCentersRQLManager object.
     */
    public static class Read implements Response {
        /**
         * URI_COLUMN is not declared in Read, so it comes from the Response type that Read
         * implements.
         */
        private static final DataField<URIPath> URI_FIELD = Read.URI_COLUMN;
        private final ResponseWriter writer;

        public Read(ResponseWriter writer) {
            this.writer = writer;
            // The response has only this column, so setBusinessUnitRQLCapable supplies its whole
            // content.
            this.writer.setColumns(new Field[] {URI_FIELD});
        }

        /**
         * Sets the business unit whose path is written.
         */
        public void setBusinessUnitRQLCapable(@Nullable BusinessUnitRQLCapable businessUnit) {
            // A null business unit is written as URIPath.NIL; otherwise its path is written.
            writer.setData(URI_FIELD, businessUnit == null ? URIPath.NIL : businessUnit.getPath());
        }

        /**
         * {@inheritDoc}
         */

        public void fillRowData() {
        }

        /**
         * Writes the response row.
         */

        public void write() {
            // Always passes true to write, unlike the table loops, which pass whether another row
            // follows.
            writer.write(true);
        }
    }
}
