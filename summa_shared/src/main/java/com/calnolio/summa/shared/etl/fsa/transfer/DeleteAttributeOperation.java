/*
 * Deletes one ElementAttribute row per call, matched on legal entity, dimension, element,
 * attribute, fiscal year and first period. A caller builds the statement once with
 * createDeleteStatement and then calls writeRow for each DeleteAttributeOperation. Each call
 * passes in the batch counter returned by the previous call, so the count carries across rows.
 */
package com.calnolio.summa.shared.etl.fsa.transfer;

import com.calnolio.lisa.connections.jdbc.JDBCConnection;
import com.calnolio.lisa.connections.jdbc.JDBCPreparedStatement;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.summa.shared.etl.fsa.FWHConstants;
import com.calnolio.summa.shared.etl.fsa.transfer.FinancialWarehouseTransferContainers.AttributeRecord;

import java.sql.SQLException;
import java.util.Arrays;

import ln.base_data.num.Int32;
import ln.base_data.other.UserDefinedDataType;
import ln.base_data.text.VarChar;

class DeleteAttributeOperation extends AttributeOperation {

    /**
     * Always tagged DELETE. PendingOperations lets it replace a pending INSERT_OLD, INSERT_NEW,
     * UPDATE or BLOCK for the same period, and nothing replaces a pending DELETE.
     */
    DeleteAttributeOperation(final AttributeRecord attributeValue,
                             final UserDefinedDataType<VarChar> dimensionCodeDataType) {
        super(OperationType.DELETE, attributeValue, dimensionCodeDataType);
    }

    /**
     * writeRow binds the key columns in this list's order, indices 0 to 5, so reordering the list
     * needs the same change in writeRow.
     */
    static JDBCPreparedStatement createDeleteStatement(final ProcessLogger log,
                                                       final JDBCConnection conn) throws SQLException, UserAbortedException {

        return conn.createDeleteStatement(log, "ElementAttribute", Arrays.asList(
                "LegalEntityCode", "DimensionCode",
                "ElementCode", "AttributeCode",
                "FiscalYear", "PeriodFrom"));

    }

    @Override
    int writeRow(JDBCPreparedStatement ps, boolean isBatch, int batchCount) throws SQLException {

        try {

            // Set LegalEntity
            ps.setData(0,
                    dimensionCodeDataType.accept(VarChar.valueOf(attributeValue.getLegalEntityCode2())));

            // Set Dimension
            ps.setData(1,
                    FWHConstants.VARCHAR_20.accept(VarChar.valueOf(attributeValue.getDimensionCode2())));

            // Set ElementCode
            ps.setData(2,
                    dimensionCodeDataType.accept(VarChar.valueOf(attributeValue.getElementCode2())));

            // Set AttributeCode
            ps.setData(3,
                    FWHConstants.VARCHAR_20.accept(VarChar.valueOf(attributeValue.getAttributeCode2())));

            // Set FiscalYear
            ps.setData(4, Int32.valueOf(attributeValue.getFiscalYear()));

            // Set PeriodFrom
            ps.setData(5, Int32.valueOf(attributeValue.getFirstPeriod()));

            // The batch runs only once the counter exceeds batchSize. With the default 5000, the
            // 5001st added row triggers executeBatch and resets the count to 0. Rows added below
            // the limit stay queued on the statement when this returns.
            if (isBatch) {
                ps.addToBatch();

                batchCount++;

                if (batchCount > batchSize) {
                    ps.executeBatch();
                    batchCount = 0;
                }
            } else {
                ps.executeUpdate();
            }
        } catch (final SQLException e) {
            // asSqlException returns its argument, so the original exception is rethrown
            // unchanged.
            throw asSqlException(e);
        }

        return batchCount;
    }

    private static SQLException asSqlException(SQLException e) {
        return e;
    }
}
