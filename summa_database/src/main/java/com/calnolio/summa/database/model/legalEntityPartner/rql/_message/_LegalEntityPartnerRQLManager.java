/*
 * Request and response messages for the partner manager. Create checks a single-row request and
 * exposes its mandatory name-and-attributes value and its parent, loaded from a path, as typed
 * objects. Read answers with one row that holds only the object's URI path.
 */
package com.calnolio.summa.database.model.legalEntityPartner.rql._message;

import com.calnolio.summa.database.model.legalEntityPartner.rql.FolderOrPartnerGroup;
import com.calnolio.summa.database.model.legalEntityPartner.rql.LegalEntityPartnerRQLCapable;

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

public abstract class _LegalEntityPartnerRQLManager {

    public static class Create implements Request {

        private final RequestReader reader;

        public Create(RequestReader reader) throws ResourceException {
            this.reader = reader;

            List<Field> fields = new LinkedList<Field>();
            addFields(fields);
            this.reader.checkColumns(fields.toArray(new Field[fields.size()]));

            this.reader.checkSingleRow();
        }

        /**
         * Throws a mandatory-data contract violation instead of returning null when the value is
         * absent; unlike Update, there is no default-value variant.
         */
        public NameAndAttributes getNameAndAttributes() throws ResourceException {
            NameAndAttributes data = reader.getData(nameAndAttributesField, null);
            if (data == null) {
                throw passThrough(ContractViolationException.mandatoryDataMissing(nameAndAttributesField));
            }
            return data;
        }
        private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, true);

        /**
         * There is no default here: the path read with a null default goes straight to
         * loadResource.
         */
        public FolderOrPartnerGroup getParent() throws ResourceException {
            URIPath path = reader.getData(parentField, null);
            return ResourceUtil.loadResource(FolderOrPartnerGroup.class, path);
        }
        private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);


        public boolean isReaderContentEmpty() {
            return reader.isReaderContentEmpty();
        }

        private static void addFields(List<Field> fields) {
            fields.add(nameAndAttributesField);
            fields.add(parentField);
        }

        private static ResourceException passThrough(ResourceException exception) {
            return exception;
        }
    }

    /**
     * Response container for reading a LegalEntityPartnerRQLCapable.
     */
    public static class Read implements Response {

        private final ResponseWriter writer;

        public Read(ResponseWriter writer) {
            this.writer = writer;

            // One column only, so the response carries nothing but the object's path.
            this.writer.setColumns(new Field[]{uriField});
        }

        public void setLegalEntityPartnerRQLCapable(@Nullable LegalEntityPartnerRQLCapable data) {
            // A null object is written as URIPath.NIL.
            writer.setData(uriField, (data == null) ? URIPath.NIL : data.getPath());
        }

        public void fillRowData() {
        }

        public void write() {
            // Writes the row holding the path set through setLegalEntityPartnerRQLCapable.
            writer.write(true);
        }

        /**
         * URI_COLUMN is not declared in Read, so it is the constant inherited through Response.
         */
        private static final DataField<URIPath> uriField = Read.URI_COLUMN;
    }

}
