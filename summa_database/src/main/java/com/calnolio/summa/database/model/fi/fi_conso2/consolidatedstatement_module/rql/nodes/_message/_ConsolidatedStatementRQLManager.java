/*
 * Defines the messages for creating a consolidated-statement node and reporting the created node.
 * Create reads one request row, resolves the parent path to an element, and falls back to a caller
 * default for continueIfFailure. Its name, periodFrom and periodTo getters throw a mandatory-data
 * violation when the value is absent. Read writes a response with a single URI column carrying a
 * node's path, or URIPath.NIL for null; callers set the node and then call write.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.nodes._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.fi.fi_conso2.consolidatedstatement_module.rql.nodes.ConsolidatedStatementRQLCapable;

import java.util.LinkedList;
import java.util.List;

import ln.base_data.other.Bool;
import ln.base_data.text.Name;
import ln.base_data.time.financial.PostingPeriod;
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

public abstract class _ConsolidatedStatementRQLManager {
    public static class Create implements Request {
        private static final DataField<Name> nameField = DataField.valueOf("name", Name.TYPE, true);
        private static final DataField<URIPath> parentField = DataField.valueOf("parent", URIPath.TYPE, true);
        private static final DataField<PostingPeriod> periodFromField = DataField.valueOf("periodFrom", PostingPeriod.TYPE, true);
        private static final DataField<PostingPeriod> periodToField = DataField.valueOf("periodTo", PostingPeriod.TYPE, true);
        private static final DataField<Bool> continueIfFailureField = DataField.valueOf("continueIfFailure", Bool.TYPE, false);
        private final RequestReader reader;
    
        /**
         * Validates the five accepted columns and the single-row shape before any getter can run.
         */
        public Create(RequestReader requestReader) throws ResourceException {
            this.reader = requestReader;
            List<Field> fields = new LinkedList<Field>();
            addColumns(fields);
            this.reader.checkColumns(fields.toArray(new Field[fields.size()]));
            this.reader.checkSingleRow();
        }
    
        public Name getName() throws ResourceException {
            // Reads with a null default so that absence can be detected. It is then reported as a
            // violation naming the name field instead of returning null.
            Name inputField = this.reader.getData(nameField, null);
            try {
                if (inputField == null) {
                    throw ContractViolationException.mandatoryDataMissing(nameField);
                }
                return inputField;
            }
            catch (ResourceException e) {
                throw toResourceException(e);
            }
        }
    
        public RQLHierarchyElement getParent() throws ResourceException {
            URIPath inputField = this.reader.getData(parentField, null);
            // Resolves the parent path to an element through ResourceUtil.loadResource.
            return ResourceUtil.loadResource(RQLHierarchyElement.class, inputField);
        }
    
        public PostingPeriod getPeriodFrom() throws ResourceException {
            // Same pattern as getName: an absent value becomes a mandatory-data violation on
            // periodFrom.
            PostingPeriod inputField = this.reader.getData(periodFromField, null);
            try {
                if (inputField == null) {
                    throw ContractViolationException.mandatoryDataMissing(periodFromField);
                }
                return inputField;
            }
            catch (ResourceException e) {
                throw toResourceException(e);
            }
        }
    
        public PostingPeriod getPeriodTo() throws ResourceException {
            // Same pattern as getName: an absent value becomes a mandatory-data violation on
            // periodTo.
            PostingPeriod inputField = this.reader.getData(periodToField, null);
            try {
                if (inputField == null) {
                    throw ContractViolationException.mandatoryDataMissing(periodToField);
                }
                return inputField;
            }
            catch (ResourceException e) {
                throw toResourceException(e);
            }
        }
    
        public Bool getContinueIfFailure(Bool ifNotFound) throws ResourceException {
            return this.reader.getData(continueIfFailureField, ifNotFound);
        }
    
        /**
         * Wraps the primitive default in a Bool and unwraps the result, so an absent field with
         * ifNotFound true yields true.
         */
        public boolean isContinueIfFailure(boolean ifNotFound) throws ResourceException {
            return this.reader.getData(continueIfFailureField, Bool.valueOf(ifNotFound)).booleanValue();
        }
    
        public boolean isReaderContentEmpty() {
            return this.reader.isReaderContentEmpty();
        }
    
        private static void addColumns(List<Field> fields) {
            fields.add(nameField);
            fields.add(parentField);
            fields.add(periodFromField);
            fields.add(periodToField);
            fields.add(continueIfFailureField);
        }
        
        private static ResourceException toResourceException(ResourceException e) {
            return e;
        }
    }
    
    public static class Read implements Response {
        /**
         * URI_COLUMN is the only column, and the constructor declares it through setColumns.
         */
        private static final DataField<URIPath> uriField = Read.URI_COLUMN;
        private final ResponseWriter writer;
    
        public Read(ResponseWriter responseWriter) {
            this.writer = responseWriter;
            this.writer.setColumns(new Field[] {uriField});
        }
        
        /**
         * Writes the node's path, or URIPath.NIL when given null.
         */
        public void setConsolidatedStatementRQLCapable(@Nullable ConsolidatedStatementRQLCapable consolidatedStatementRQLCapable) {
            this.writer.setData(uriField, consolidatedStatementRQLCapable == null ? URIPath.NIL : consolidatedStatementRQLCapable.getPath());
        }
        
        /**
         * Calls write with true. setConsolidatedStatementRQLCapable has to come first so that the
         * URI column holds the intended value.
         */
        public void write() {
            this.writer.write(true);
        }
        
        public void fillRowData() { }
    }
}
