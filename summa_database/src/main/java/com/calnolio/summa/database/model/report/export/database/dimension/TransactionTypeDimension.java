package com.calnolio.summa.database.model.report.export.database.dimension;

import com.calnolio.sarah.server.model.export.DBExportException;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;

import java.util.Set;

/**
 * Dimension containing all information about the transactions and the section to transaction type mapping.
 */
public interface TransactionTypeDimension {

    /**
     * Creates the mapping from a section UID to the transaction categories.
     * 
     * @param sectionUID The UID of the section of which the mapping to the given transaction category should be persisted
     * @param tc The transaction category
     */
    public void handleSectionToTransactionTypeMapping(String sectionUID, TransactionCategory tc) throws DBExportException;
    
    /**
     * Handles all transaction categories used in the selected export positions.
     * 
     * @param transactionCategories The transaction categories to handle
     */
    public void handleTransactionCategories(Set<TransactionCategory> transactionCategories) throws DBExportException;

    /**
     * Executes a method to do all necessary house keeping tasks after the export is finished.
     */
    public void finalizeExport() throws DBExportException;

}
