/*
 * Carries the messages for creating a consolidation valuation level: Create reads a single-row
 * request with nameAndAttributes and a parent path, and Read answers with one column that holds
 * the level's path. Create's constructor checks the columns and the row count before its getters
 * can run. getNameAndAttributes rejects a missing value, while getParent loads the element found
 * at the sent path.
 */
package com.calnolio.summa.database.model.datalevel.rql._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.datalevel.rql.ConsolidationValuationLevelRQLCapable;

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

public abstract class _ConsolidationValuationLevelDeltaRQLManager {

    public static class Read implements Response {

        private final ResponseWriter writer;

        public Read(ResponseWriter writer) {
            this.writer = writer;
            // The URI field is the only column, so a response from this class carries just a path.
            writer.setColumns(new Field[]{uriField});
        }

        /**
         * Null is written as URIPath.NIL; otherwise the instance's path is written.
         */
        public void setConsolidationValuationLevelRQLCapable(@Nullable ConsolidationValuationLevelRQLCapable instance) {
            this.writer.setData(uriField, instance == null ? URIPath.NIL : instance.getPath());
        }

        /**
         * Passes true, the same flag the consolidation level Read passes to its table writer while
         * more group rows remain.
         */
        public void write() {
            this.writer.write(true);
        }

        public void fillRowData() {
        }

        /**
         * Read declares no URI_COLUMN itself, so this is the constant it inherits through
         * Response.
         */
        private static final DataField<URIPath> uriField = Read.URI_COLUMN;

    }

    public static class Create implements Request {
        private final RequestReader reader;

        public Create(RequestReader reader) throws ResourceException {
            this.reader = reader;

            List<Field> fields = new LinkedList<Field>();
            addColumns(fields);
            this.reader.checkColumns(fields.toArray(new Field[fields.size()]));
            this.reader.checkSingleRow();
        }


        public NameAndAttributes getNameAndAttributes() throws ResourceException {
            // Read with a null default so that absence can be detected; a missing value becomes
            // the mandatory-data-missing contract violation, which is thrown rather than returned.
            NameAndAttributes ret = reader.getData(nameAndAttributesField, null);
        	try {
	            if (ret == null) {
	                throw ContractViolationException.mandatoryDataMissing(nameAndAttributesField);
	            }
				return ret;
			} catch (ResourceException e) {
				throw wrapException(e);
			}
        }

        public RQLHierarchyElement getParent() throws ResourceException {
            // Unlike Update.getParent there is no default: the path goes to loadResource as read,
            // null included.
            URIPath parentUri = reader.getData(parentField, null);
            return ResourceUtil.loadResource(RQLHierarchyElement.class, parentUri);
        }

        public boolean isReaderContentEmpty() {
            return this.reader.isReaderContentEmpty();
        }


        private static final DataField<NameAndAttributes> nameAndAttributesField = DataField.valueOf(
        	"nameAndAttributes", 
        	NameAndAttributes.TYPE, 
        	true);

        private static final DataField<URIPath> parentField = DataField.valueOf(
        	"parent", 
        	URIPath.TYPE, 
        	true);

        private static void addColumns(List<Field> result) {
            
            result.add(nameAndAttributesField);
        
            result.add(parentField);

        }

        private static ResourceException wrapException(ResourceException e) {
            return e;
        }

    }

}
