/*
 * Holds one posting line read from a source row: a line number, amounts in transaction and
 * reporting currency, a currency code, a description and a value per dimension code. Dimension
 * values live in an insertion-ordered map; null or blank values are simply absent and read back as
 * empty strings. fillPreparedStatement writes the line in the same column layout that the row
 * constructor reads. mergeCounterBookingLines builds a new line from this line's dimensions and a
 * counter line's reversed amounts, and getValueState classifies the net amount so that
 * ValueState.isCompatible can compare signs.
 */
package com.calnolio.summa.shared.etl.fsa.transfer;

import com.calnolio.lisa.connections.jdbc.JDBCPreparedStatement;
import com.calnolio.lisa.datawrapper.data.MutableInputDataRow;
import com.calnolio.summa.shared.etl.fsa.DimensionContainer;
import com.calnolio.summa.shared.etl.fsa.FWHConstants;

import java.sql.SQLException;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import ln.base_data.num.Float64;
import ln.base_data.num.Int32;
import ln.base_data.other.UserDefinedDataType;
import ln.base_data.text.VarChar;
import ln.base_util.StringUtil;

import org.jetbrains.annotations.NotNull;

public class TransferLine {
    private final int lineNumber;

    private final double debitAmount;

    private final double creditAmount;

    private final String transactionCurrencyCode;

    private final double debitAmountReporting;

    private final double creditAmountReporting;

    private final String description;

    private final Map<String, String> dimensionValues = new LinkedHashMap<>();

    private final UserDefinedDataType<VarChar> dimensionValueDataType;

    /**
     * Reads from offset onward: the line number, one trimmed value per dimension in list order,
     * then debit, credit, currency, reporting debit, reporting credit and description. For
     * example, offset 11 with two dimensions reads the line number at 11, the dimensions at 12 and
     * 13, the debit at 14 and the description at 19.
     */
    public TransferLine(MutableInputDataRow inputDataRow, int offset, List<DimensionContainer> fsaDimensions, UserDefinedDataType<VarChar> dimensionValueDataType) throws SQLException {
        this.dimensionValueDataType = dimensionValueDataType;
        int ii = offset;
        lineNumber = inputDataRow.getInt(ii);
        for (DimensionContainer dim : fsaDimensions) {
            String code = FinancialWarehouseTransferContainers.trim(inputDataRow.getString(++ii));
            setDimensionValue(dim.getCode(), code);
        }
        debitAmount = inputDataRow.getDouble(++ii);
        creditAmount = inputDataRow.getDouble(++ii);
        transactionCurrencyCode = inputDataRow.getString(++ii);
        debitAmountReporting = inputDataRow.getDouble(++ii);
        creditAmountReporting = inputDataRow.getDouble(++ii);
        description = inputDataRow.getString(++ii);
    }

    private TransferLine(int lineNumber, double debitAmount, double creditAmount, String transactionCurrencyCode, double debitAmountReporting, double creditAmountReporting, String description, UserDefinedDataType<VarChar> dimensionValueDataType) {
        this.dimensionValueDataType = dimensionValueDataType;
        this.lineNumber = lineNumber;
        this.debitAmount = debitAmount;
        this.creditAmount = creditAmount;
        this.transactionCurrencyCode = transactionCurrencyCode;
        this.debitAmountReporting = debitAmountReporting;
        this.creditAmountReporting = creditAmountReporting;
        this.description = description;
    }

    public int getLineNumber() {
        return lineNumber;
    }

    public boolean dimensionSet(String dimensionCode) {
        return dimensionValues.containsKey(dimensionCode);
    }

    /**
     * A null value, an empty value and the text null in any letter case are ignored. An existing
     * value for the code is therefore kept, and dimensionSet stays false for a code not yet set.
     */
    public void setDimensionValue(String dimensionCode, String dimensionValue) {
        if (dimensionValue == null || dimensionValue.equalsIgnoreCase("null") || dimensionValue.length() <= 0)
            return;

        dimensionValues.put(dimensionCode, dimensionValue);
    }

    public String getTransactionCurrencyCode() {
        return transactionCurrencyCode;
    }

    @NotNull
    public String getDimensionValue(String dimensionCode) {
        String value = dimensionValues.get(dimensionCode);
        return (value != null) ? value : "";
    }

    /**
     * Returns NULL only when both amounts are exactly zero; otherwise the result follows the sign
     * of debit minus credit, with zero counted as positive. For example, debit 5 and credit 5 give
     * POSITIVE, while debit 0 and credit 5 give NEGATIVE.
     */
    public ValueState getValueState() {
        if (debitAmount == 0.0 && creditAmount == 0.0) {
            return ValueState.NULL;
        }
        else {
            return (debitAmount - creditAmount >= 0.0) ? ValueState.POSITIVE : ValueState.NEGATIVE;
        }
    }

    /**
     * Binds 7 + fsaDimensions.size() parameters starting at offset, in the layout the row
     * constructor reads; the last index is used without increment. Dimensions are looked up by
     * code, so a code with no value is written as an empty string.
     */
    public void fillPreparedStatement(JDBCPreparedStatement preparedStatement, int offset, List<DimensionContainer> fsaDimensions) throws SQLException {
        int ii = offset;
        preparedStatement.setData(ii++, Int32.valueOf(lineNumber));
        for (DimensionContainer dim : fsaDimensions) {
            preparedStatement.setData(ii++, dimensionValueDataType.accept(VarChar.valueOf(getDimensionValue(dim.getCode()))));
        }
        preparedStatement.setData(ii++, Float64.valueOf(debitAmount));
        preparedStatement.setData(ii++, Float64.valueOf(creditAmount));
        preparedStatement.setData(ii++, FWHConstants.VARCHAR_3.accept(VarChar.valueOf(transactionCurrencyCode)));
        preparedStatement.setData(ii++, Float64.valueOf(debitAmountReporting));
        preparedStatement.setData(ii++, Float64.valueOf(creditAmountReporting));
        preparedStatement.setData(ii, FWHConstants.VARCHAR_255.accept(VarChar.valueOf(description)));
    }

    /**
     * Builds a line numbered newLineNumber that takes the counter line's currency and its amounts
     * with debit and credit swapped, so debit 100 and credit 0 become debit 0 and credit 100, and
     * the same for the reporting amounts. The new line keeps this line's description and
     * dimensions and adds the counter line's value for mappedCode. The assertion requires that
     * this line has no value for mappedCode; if the counter line has none either, that dimension
     * stays unset.
     */
    public TransferLine mergeCounterBookingLines(int newLineNumber, String mappedCode, TransferLine counterBookingLine) {
        assert StringUtil.isEmpty(getDimensionValue(mappedCode)) : "merge only lines with empty dimension values!";

        final TransferLine newLine = new TransferLine(newLineNumber, counterBookingLine.creditAmount, counterBookingLine.debitAmount,
                counterBookingLine.getTransactionCurrencyCode(), counterBookingLine.creditAmountReporting, counterBookingLine.debitAmountReporting,
                description, dimensionValueDataType);

        newLine.dimensionValues.putAll(this.dimensionValues);
        newLine.setDimensionValue(mappedCode, counterBookingLine.getDimensionValue(mappedCode));
        return newLine;
    }

    /**
     * isCompatible lets NULL pair with any state and otherwise requires the same sign, so the
     * relation is symmetric.
     */
    public enum ValueState {
        NULL {
            @Override
            public boolean isCompatible(ValueState other) {
                return true;
            }
        },
        POSITIVE {
            @Override
            public boolean isCompatible(ValueState other) {
                return other == NULL || other == POSITIVE;
            }
        },
        NEGATIVE {
            @Override
            public boolean isCompatible(ValueState other) {
                return other == NULL || other == NEGATIVE;
            }
        };

        public abstract boolean isCompatible(ValueState other);
    }
}
