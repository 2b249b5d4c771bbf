/*
 * Defines an attribute operation of type BLOCK, built with a null second argument and the NIL data
 * type. Its writeRow binds nothing to the statement and returns 0.
 */
package com.calnolio.summa.shared.etl.fsa.transfer;

import com.calnolio.lisa.connections.jdbc.JDBCPreparedStatement;

import java.sql.SQLException;

import ln.base_data.other.UserDefinedDataType;

public class BlockPeriodKeyOperation extends AttributeOperation {

    public BlockPeriodKeyOperation() {
        super(OperationType.BLOCK, null, UserDefinedDataType.NIL);
    }

    @Override
    int writeRow(JDBCPreparedStatement statement, boolean stringTypeFlag, int index) throws SQLException {
        return 0;
    }

}
