/*
 * Inserts one ElementAttribute row holding a typed attribute value for a period range.
 * createInsertStatement prepares the eleven-column statement once. writeRow binds the key columns,
 * the period range and all four value columns, where only the column matching the value type
 * carries the record's value, and then batches or executes the row. The caller chooses the
 * operation type. replaceExisting matters only when PendingOperations meets a second INSERT_NEW
 * for a period that already has one pending.
 */
package com.calnolio.summa.shared.etl.fsa.transfer;

import com.calnolio.lisa.connections.jdbc.JDBCConnection;
import com.calnolio.lisa.connections.jdbc.JDBCPreparedStatement;
import com.calnolio.lisa.util.interrupt.UserAbortedException;
import com.calnolio.lisa.widgets.processlogger.ProcessLogger;
import com.calnolio.summa.shared.etl.fsa.FWHConstants;
import com.calnolio.summa.shared.etl.fsa.transfer.FinancialWarehouseTransferContainers.AttributeRecord;
import com.calnolio.summa.shared.etl.fsa.transfer.FinancialWarehouseTransferContainers.ValueType;

import java.sql.Date;
import java.sql.SQLException;
import java.util.Arrays;

import ln.base_data.num.Float64;
import ln.base_data.num.Int32;
import ln.base_data.other.Bool;
import ln.base_data.other.UserDefinedDataType;
import ln.base_data.text.VarChar;

class InsertAttributeOperation extends AttributeOperation {

    /**
     * Whether this insert replaces an INSERT_NEW operation already pending for
     * the same period key.
     */
    private final boolean replaceExisting;

    /**
     * Leaves replaceExisting false, so PendingOperations drops this insert if an INSERT_NEW is
     * already pending for the same period.
     */
    InsertAttributeOperation(final OperationType operationType,
                             final AttributeRecord attributeValue,
                             final UserDefinedDataType<VarChar> dimensionCodeDataType) {
        super(operationType, attributeValue, dimensionCodeDataType);
        replaceExisting = false;
    }

    InsertAttributeOperation(final OperationType operationType,
                             final AttributeRecord attributeValue, final boolean replaceExisting,
                             final UserDefinedDataType<VarChar> dimensionCodeDataType) {
        super(operationType, attributeValue, dimensionCodeDataType);
        this.replaceExisting = replaceExisting;
    }

    boolean isReplaceExisting() {
        return replaceExisting;
    }

    /**
     * writeRow binds parameters 0 to 10 in exactly this column order. Here DimensionCode comes
     * before LegalEntityCode, the reverse of the delete statement.
     */
    static JDBCPreparedStatement createInsertStatement(final ProcessLogger log,
                                                       final JDBCConnection conn) throws SQLException, UserAbortedException {

        return conn.createInsertStatement(log, "ElementAttribute", Arrays.asList(
                "DimensionCode", "LegalEntityCode",
                "ElementCode", "AttributeCode",
                "FiscalYear", "PeriodFrom",
                "PeriodTo", "StringValue",
                "DoubleValue", "BooleanValue",
                "DateValue"));
    }

    @Override
    int writeRow(final JDBCPreparedStatement ps, final boolean isBatch,
                 int batchCount) throws SQLException {

        // Legal entity and element codes pass through the configurable dimensionCodeDataType,
        // while dimension and attribute codes use the fixed FWHConstants.VARCHAR_20 type.
        try {

            // Set DimensionCode
            ps.setData(0,
                    FWHConstants.VARCHAR_20.accept(VarChar.valueOf(attributeValue.getDimensionCode2())));

            // Set LegalEntity
            ps.setData(1,
                    dimensionCodeDataType.accept(VarChar.valueOf(attributeValue.getLegalEntityCode2())));

            // Set ElementCode
            ps.setData(2,
                    dimensionCodeDataType.accept(VarChar.valueOf(attributeValue.getElementCode2())));

            // Set AttributeCode
            ps.setData(3, FWHConstants.VARCHAR_20
                    .accept(VarChar.valueOf(attributeValue.getAttributeCode2())));

            // Set FiscalYear
            ps.setData(4, Int32.valueOf(attributeValue.getFiscalYear()));

            // Set PeriodFrom
            ps.setData(5, Int32.valueOf(attributeValue.getFirstPeriod()));

            // Set PeriodTo
            ps.setData(6, Int32.valueOf(attributeValue.getLastPeriod()));

            // Enter value depending on the ValueType
            String stringValue = null;
            Double doubleValue = null;
            Boolean booleanValue = null;
            Date dateValue = null;

            // Set value based on the value type (String, double, Boolean or Date)

            final ValueType valType = attributeValue.getValueType();

            // If getValue's runtime type does not match the case, a ClassCastException is thrown,
            // and the SQLException catch does not handle it. A null value type makes the enum
            // switch throw NullPointerException. Any other type constant leaves all four locals
            // null, so every value column gets its filler.
            switch (valType) {

                case STRING:
                    stringValue = (String) attributeValue.getValue();
                    break;
                case DOUBLE:
                    doubleValue = (Double) attributeValue.getValue();
                    break;
                case BOOLEAN:
                    booleanValue = (Boolean) attributeValue.getValue();
                    break;
                case DATE:
                    dateValue = (Date) attributeValue.getValue();
                    break;
                default:
                    break;

            }

            // Value columns that don't match the type get fillers: StringValue and DateValue NIL,
            // DoubleValue 0.0, BooleanValue false. For example, a BOOLEAN record holding true
            // writes NIL, 0.0, true, NIL into parameters 7 to 10, and a DOUBLE record with a null
            // value also writes 0.0.
            if (stringValue == null) {
                ps.setData(7, FWHConstants.VARCHAR_255.NIL());
            } else {
                ps.setData(7, FWHConstants.VARCHAR_255.accept(VarChar.valueOf(stringValue)));
            }

            if (doubleValue == null) {
                ps.setData(8, Float64.valueOf(0d));
            } else {
                ps.setData(8, Float64.valueOf(doubleValue));
            }

            if (booleanValue == null) {
                ps.setData(9, Bool.FALSE);
            } else {
                ps.setData(9, Bool.valueOf(booleanValue));
            }

            // If the attribute is of date type, insert the date. If not, insert NIL.

            if (dateValue == null) {
                ps.setData(10, ln.base_data.time.point.Date.NIL);
            } else {

                // convert the java.sql.Date via ln.source.api.Date to the
                // ln.base_data.time.point.Date target data type.
                final ln.source.api.Date date = ln.source.api.Date.valueOf(dateValue);

                // The target date is built from year, month and day only. The local named year
                // holds the complete date.
                final ln.base_data.time.point.Date year = ln.base_data.time.point.Date.valueOf(
                        date.getYear(), date.getMonth(), date.getDay());

                ps.setData(10, year);

            }

            // Add or execute insert
            if (isBatch) {

                ps.addToBatch();

                // Execute Batch if batch limit is reached.
                batchCount++;

                // The batch flushes once the counter goes past batchSize. With 5000, the 5001st
                // queued insert calls executeBatch and the counter restarts at 0. A smaller
                // remainder stays queued when this returns.
                if (batchCount > batchSize) {
                    ps.executeBatch();
                    batchCount = 0;
                }
            } else {

                ps.executeUpdate();
            }
        } catch (final SQLException e) {
            // Rethrows the caught exception itself, since asSqlException returns its argument.
            throw asSqlException(e);
        }
        return batchCount;
    }

    private static SQLException asSqlException(SQLException e) {
        return e;
    }
}
