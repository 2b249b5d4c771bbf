/*
 * Request and response messages for creating a currency conversion. Create checks on construction
 * that the body carries four fields (name and attributes, parent, transaction currency and display
 * currency) in a single row; each getter then reads one field, and the three references are loaded
 * as resources from their URI paths. Read answers with one URI column holding a conversion's path,
 * or URIPath.NIL for null, and write emits that row.
 */
package com.calnolio.summa.database.model.fi.fi_currency2.rql.currencyconversion._message;

import com.calnolio.sarah.database.model.workspace.rql.RQLHierarchyElement;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.currencyconversion.CurrencyConversionRQLCapable;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.displaycurrency.DisplayCurrencyRQLCapable;
import com.calnolio.summa.database.model.fi.fi_currency2.rql.transactioncurrency.TransactionCurrencyRQLCapable;

import java.util.LinkedList;
import java.util.List;

import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.uri.URIPath;

import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.messaging.ContractViolationException;
import calnolio.plaf.jre.service.res.messaging.DataField;
import calnolio.plaf.jre.service.res.messaging.Field;
import calnolio.plaf.jre.service.res.messaging.Request;
import calnolio.plaf.jre.service.res.messaging.RequestReader;
import calnolio.plaf.jre.service.res.messaging.Response;
import calnolio.plaf.jre.service.res.messaging.ResponseWriter;

import org.jetbrains.annotations.Nullable;

/**
 * Abstract holder with no members of its own; only its nested Create and Read classes carry
 * behaviour.
 */
public abstract class _CurrencyConversionRQLManager {
    
    /**
     * Its four fields are registered together by addColumns and checked in the constructor.
     */
    public static class Create implements Request {
        // mandatory fields
        private static final DataField<NameAndAttributes> nameAndAttributesColumn = 
                        DataField.valueOf("nameAndAttributes", NameAndAttributes.TYPE, true);
        private static final DataField<URIPath> parentColumn = 
                        DataField.valueOf("parent", URIPath.TYPE, true);
        private static final DataField<URIPath> transactionCurrencyColumn = 
                        DataField.valueOf("transactionCurrency", URIPath.TYPE, true);
        private static final DataField<URIPath> displayCurrencyColumn = 
                        DataField.valueOf("displayCurrency", URIPath.TYPE, true);
        
        // optional fields
        // none
        
        private final RequestReader requestReader;
        
        
        /**
         * Throws ResourceException from checkColumns or checkSingleRow before any getter can run.
         */
        public Create(RequestReader requestReader) throws ResourceException {
            this.requestReader = requestReader;
            
            List<Field> fields = new LinkedList<Field>();
            addColumns(fields);
            this.requestReader.checkColumns(fields.toArray(new Field[fields.size()]));
            this.requestReader.checkSingleRow();
        }
        
        
        /**
         * Reads with a null default and turns a missing value into mandatoryDataMissing naming the
         * column; wrapResourceException passes that exception back unchanged.
         */
        public NameAndAttributes getNameAndAttributes() throws ResourceException {
            NameAndAttributes value = this.requestReader.getData(nameAndAttributesColumn, null);
            try {
                if (value == null) {
                    throw ContractViolationException.mandatoryDataMissing(nameAndAttributesColumn);
                }
            }
            catch (ResourceException e) {
                throw wrapResourceException(e);
            }
            
            return value;            
        }
        
        
        /**
         * No null check here: the URI read with a null default goes to loadResource as read, and
         * the result is typed as RQLHierarchyElement.
         */
        public RQLHierarchyElement getParent() throws ResourceException {
            URIPath parentURI = this.requestReader.getData(parentColumn, null);
            
            return calnolio.plaf.jre.service.res.ResourceUtil.loadResource(RQLHierarchyElement.class, parentURI);
        }
        
        
        /**
         * Same pattern as getParent, loading the path as a TransactionCurrencyRQLCapable.
         */
        public TransactionCurrencyRQLCapable getTransactionCurrency() throws ResourceException {
            URIPath transactionCurrencyURI = this.requestReader.getData(transactionCurrencyColumn, null);
            
            return calnolio.plaf.jre.service.res.ResourceUtil.loadResource(TransactionCurrencyRQLCapable.class, transactionCurrencyURI);
        }
        
        
        /**
         * Same pattern as getParent, loading the path as a DisplayCurrencyRQLCapable.
         */
        public DisplayCurrencyRQLCapable getDisplayCurrency() throws ResourceException {
            URIPath displayCurrencyURI = this.requestReader.getData(displayCurrencyColumn, null);
            
            return calnolio.plaf.jre.service.res.ResourceUtil.loadResource(DisplayCurrencyRQLCapable.class, displayCurrencyURI);
        }
        
        
        public boolean isReaderContentEmpty() {
            return this.requestReader.isReaderContentEmpty();
        }
        
        
        private static void addColumns(List<Field> fields) {
            fields.add(nameAndAttributesColumn);
            fields.add(parentColumn);
            fields.add(transactionCurrencyColumn);
            fields.add(displayCurrencyColumn);
        }
        
        
        private static ResourceException wrapResourceException(ResourceException e) {
            return e;
        }
    } // end of Create
    
    
    /**
     * URI_COLUMN is not declared in this class, so it comes from the Response interface it
     * implements.
     */
    public static class Read implements Response {
        private static final DataField<URIPath> uriColumn = 
                        Read.URI_COLUMN;
        
        private final ResponseWriter writer;
        
        
        public Read(ResponseWriter writer) {
            this.writer = writer;
            
            // Registers the single URI column directly, with no addColumns step.
            this.writer.setColumns(new Field[] { uriColumn });
        }
        
        
        /**
         * @param currencyConversion can be <code>null</code>
         */
        public void setCurrencyConversionRQLCapable(
                        @Nullable CurrencyConversionRQLCapable currencyConversion) {
            // A null conversion becomes URIPath.NIL, so the row gets a URI value either way.
            this.writer.setData(uriColumn, (currencyConversion == null) ? URIPath.NIL : currencyConversion.getPath());
        }
        
        
        /**
         * Writes the current row with true.
         */
        public void write() {
            this.writer.write(true);
        }
        
        
        public void fillRowData() {
        }
    }
}
