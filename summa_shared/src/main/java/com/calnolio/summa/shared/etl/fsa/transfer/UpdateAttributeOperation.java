/*
 * Updates the period end and the typed value of one ElementAttribute row, matched on dimension,
 * legal entity, element, attribute, fiscal year and first period. createUpdateStatement prepares
 * five set columns and six key columns. writeRow binds the set values at indices 0 to 4 and the
 * key at 5 to 10, then batches or executes the row. Value columns that don't match the record's
 * type are overwritten with the same fillers the insert uses.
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

class UpdateAttributeOperation extends AttributeOperation {

    /**
     * Tagged UPDATE. PendingOperations lets it replace a pending INSERT_OLD, INSERT_NEW or BLOCK,
     * and only a later DELETE replaces it in turn.
     */
    UpdateAttributeOperation(final AttributeRecord attributeValue,
                             final UserDefinedDataType<VarChar> dimensionCodeDataType) {
        super(OperationType.UPDATE, attributeValue, dimensionCodeDataType);
    }

    static JDBCPreparedStatement createUpdateStatement(final ProcessLogger log,
                                                       final JDBCConnection conn) throws SQLException, UserAbortedException {
        // The first list holds the columns writeRow sets at indices 0 to 4, and the second the key
        // columns bound at 5 to 10. Both orders must stay in step with writeRow.
        return conn.createUpdateStatement(log, "ElementAttribute",
                Arrays.asList("PeriodTo",
                        "StringValue", "DoubleValue",
                        "BooleanValue", "DateValue"),
                Arrays.asList("DimensionCode",
                        "LegalEntityCode", "ElementCode",
                        "AttributeCode", "FiscalYear",
                        "PeriodFrom"));
    }

    @Override
    int writeRow(final JDBCPreparedStatement ps, final boolean isBatch,
                 int batchCount) throws SQLException {

        // Set PeriodTo
        ps.setData(0, Int32.valueOf(attributeValue.getLastPeriod()));

        String stringValue = null;
        Double doubleValue = null;
        Boolean booleanValue = null;
        Date dateValue = null;

        // Set value based on the value type (String, double, Boolean or Date)

        final ValueType valType = attributeValue.getValueType();

        // The casts and switch run outside the try block. They can throw only unchecked
        // exceptions: ClassCastException on a mismatched value, or NullPointerException on a null
        // value type.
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

        try {
            // Fillers for the other types are StringValue and DateValue NIL, DoubleValue 0.0 and
            // BooleanValue false. So a STRING record holding x sets PeriodTo, then x, 0.0, false
            // and NIL.
            if (stringValue == null) {
                ps.setData(1, FWHConstants.VARCHAR_255.NIL());
            } else {
                ps.setData(1, FWHConstants.VARCHAR_255.accept(VarChar.valueOf(stringValue)));
            }

            if (doubleValue == null) {
                ps.setData(2, Float64.valueOf(0d));
            } else {
                ps.setData(2, Float64.valueOf(doubleValue));
            }

            if (booleanValue == null) {
                ps.setData(3, Bool.FALSE);
            } else {
                ps.setData(3, Bool.valueOf(booleanValue));
            }

            // If the attribute is of date type, set the date. If not, set NIL.

            if (dateValue == null) {
                ps.setData(4, ln.base_data.time.point.Date.NIL);
            } else {

                // convert the java.sql.Date via ln.source.api.Date to the
                // ln.base_data.time.point.Date target data type.
                final ln.source.api.Date date = ln.source.api.Date.valueOf(dateValue);

                final ln.base_data.time.point.Date year = ln.base_data.time.point.Date.valueOf(
                        date.getYear(), date.getMonth(), date.getDay());

                ps.setData(4, year);

            }

            // Key binding starts at index 5. Legal entity and element codes use the configurable
            // dimensionCodeDataType, and dimension and attribute codes use the fixed VARCHAR_20
            // type.
            ps.setData(5, FWHConstants.VARCHAR_20
                    .accept(VarChar.valueOf(attributeValue.getDimensionCode2())));
            ps.setData(6, dimensionCodeDataType.accept(VarChar.valueOf(attributeValue.getLegalEntityCode2())));

            ps.setData(7, dimensionCodeDataType.accept(VarChar.valueOf(attributeValue.getElementCode2())));

            ps.setData(8, FWHConstants.VARCHAR_20
                    .accept(VarChar.valueOf(attributeValue.getAttributeCode2())));

            ps.setData(9, Int32.valueOf(attributeValue.getFiscalYear()));
            ps.setData(10, Int32.valueOf(attributeValue.getFirstPeriod()));

            if (isBatch) {

                ps.addToBatch();

                // Execute Batch if batch limit is reached.
                batchCount++;

                // The batch flushes when the counter goes past batchSize, at 5001 with the
                // default, after which the counter is reset to 0. Rows below that stay queued when
                // this returns.
                if (batchCount > batchSize) {
                    ps.executeBatch();
                    batchCount = 0;
                }
            } else {

                ps.executeUpdate();
            }
        } catch (final SQLException e) {
            throw asSqlException(e);
        }
        return batchCount;
    }

    private static SQLException asSqlException(SQLException e) {
        return e;
    }
}
