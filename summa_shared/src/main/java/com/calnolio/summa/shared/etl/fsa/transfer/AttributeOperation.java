package com.calnolio.summa.shared.etl.fsa.transfer;

import com.calnolio.lisa.connections.jdbc.JDBCPreparedStatement;
import com.calnolio.summa.shared.etl.fsa.transfer.FinancialWarehouseTransferContainers.AttributeRecord;

import java.sql.SQLException;

import ln.base_data.other.UserDefinedDataType;
import ln.base_data.text.VarChar;

/**
 * One pending write of an attribute row for a single period key. Each subclass binds the
 * parameters of its own statement in writeRow.
 */
abstract class AttributeOperation {

    /**
     * Indicates the operation to be performed for a specific attribute row.
     */
    enum OperationType {
        /**
         * The weakest type in PendingOperations: it gives way to DELETE, UPDATE and INSERT_NEW,
         * and it never replaces anything itself.
         */
        INSERT_OLD,
        INSERT_NEW,
        UPDATE,
        DELETE,
        /**
         * The period key is blocked; only a later update or deletion replaces
         * this operation.
         */
        BLOCK
    }

    /**
     * Batch counter limit above which a pending batch is executed.
     */
    static int batchSize = 5000;

    protected final OperationType operationType;

    protected final AttributeRecord attributeValue;

    /**
     * Data type of the legal entity and element codes.
     */
    protected final UserDefinedDataType<VarChar> dimensionCodeDataType;

    /**
     * Writes the provided attribute row with the given statement.
     *
     * @param ps         the Prepared Statement to write the row with.
     * @param isBatch    boolean which indicates if the operation is to be added to the
     *                   batch or not.
     * @param batchCount the current value of the batch counter.
     * @return the updated batch counter value.
     * @throws SQLException if setting a value or executing the statement fails.
     */
    abstract int writeRow(JDBCPreparedStatement ps, boolean isBatch,
                          int batchCount) throws SQLException;

    /**
     * @param operationType         the kind of operation; BLOCK marks a blocked
     *                              period key.
     * @param attributeValue        the attribute row to write.
     * @param dimensionCodeDataType data type of the legal entity and element codes.
     */
    AttributeOperation(final OperationType operationType,
                       final AttributeRecord attributeValue, final UserDefinedDataType<VarChar> dimensionCodeDataType) {
        super();
        this.operationType = operationType;
        this.attributeValue = attributeValue;
        this.dimensionCodeDataType = dimensionCodeDataType;
    }

    OperationType getOperationType() {
        return operationType;
    }

    AttributeRecord getAttributeValue() {
        return attributeValue;
    }
}
