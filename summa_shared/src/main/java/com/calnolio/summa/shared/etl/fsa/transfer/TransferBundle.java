/*
 * Holds one bundle's header values, which are written out under a new bundle code. A bundle is
 * built either from a source row or by copying another bundle with a different adjustment level
 * and data level. A thread-safe counter records whether anything was counted for the bundle, and
 * shouldBeInserted reports that. fillPreparedStatement binds the header, and matches compares the
 * bundle with required dimension values.
 */
package com.calnolio.summa.shared.etl.fsa.transfer;

import com.calnolio.lisa.connections.jdbc.JDBCPreparedStatement;
import com.calnolio.lisa.datawrapper.data.MutableInputDataRow;
import com.calnolio.summa.shared.etl.fsa.FWHConstants;
import com.calnolio.summa.shared.etl.fsa.transformation.BundleDimensionType;

import java.sql.SQLException;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import ln.base_data.num.Int32;
import ln.base_data.other.UserDefinedDataType;
import ln.base_data.text.VarChar;
import ln.base_data.time.point.DateTime;

public class TransferBundle {
    /**
     * Code read from the source row; the copy constructor takes it over unchanged.
     */
    private final int originalBundleCode;

    /**
     * Code the bundle is written under; it is bound as the first parameter.
     */
    private final int newBundleCode;

    private final UserDefinedDataType<VarChar> dimensionCodeDataType;

    private String accountingAreaCode;

    private String adjustmentLevelCode;

    private String dataLevelCode;

    private int fiscalYear;

    private final DateTime timestamp;

    private final String sourceCode;

    private final String sourceDescription;

    private final String sourceReference;

    /**
     * Starts at 0 in both constructors, so a copy does not inherit the source bundle's count.
     */
    private AtomicInteger insertCounter = new AtomicInteger(0);

    /**
     * Expects a source row with these columns: 0 original bundle code, 1 accounting area, 2
     * adjustment level, 3 data level, 4 fiscal year, 5 source reference. The text argument becomes
     * the source code.
     */
    public TransferBundle(MutableInputDataRow inputDataRow, int newBundleCode, DateTime timestamp, String text, String description, UserDefinedDataType<VarChar> dimensionCodeDataType) throws SQLException {
        this.dimensionCodeDataType = dimensionCodeDataType;
        originalBundleCode = inputDataRow.getInt(0);
        accountingAreaCode = inputDataRow.getString(1);
        adjustmentLevelCode = inputDataRow.getString(2);
        dataLevelCode = inputDataRow.getString(3);
        fiscalYear = inputDataRow.getInt(4);
        this.timestamp = timestamp;
        sourceCode = text;
        sourceDescription = description;
        sourceReference = inputDataRow.getString(5);
        this.newBundleCode = newBundleCode;
    }

    /**
     * Takes every value from the given bundle except the new code, adjustment level, data level
     * and dimension type, which come from the arguments.
     */
    public TransferBundle(final TransferBundle transferBundle, int newBundleCode, String adjustmentLevelCode, String dataLevelCode, UserDefinedDataType<VarChar> dimensionCodeDataType) {
        originalBundleCode = transferBundle.originalBundleCode;
        this.dimensionCodeDataType = dimensionCodeDataType;
        this.newBundleCode = newBundleCode;
        accountingAreaCode = transferBundle.accountingAreaCode;
        this.adjustmentLevelCode = adjustmentLevelCode;
        this.dataLevelCode = dataLevelCode;
        fiscalYear = transferBundle.fiscalYear;
        timestamp = transferBundle.timestamp;
        sourceCode = transferBundle.sourceCode;
        sourceDescription = transferBundle.sourceDescription;
        sourceReference = transferBundle.sourceReference;
    }

    public int getOriginalBundleCode() {
        return originalBundleCode;
    }

    public UserDefinedDataType<VarChar> getDimensionCodeDataType() {
        return dimensionCodeDataType;
    }

    public int getNewBundleCode() {
        return newBundleCode;
    }

    public String getAccountingAreaCode() {
        return accountingAreaCode;
    }

    public String getAdjustmentLevelCode() {
        return adjustmentLevelCode;
    }

    public String getDataLevelCode() {
        return dataLevelCode;
    }

    public int getFiscalYear() {
        return fiscalYear;
    }

    public void setAccountingAreaCode(String accountingAreaCode) {
        this.accountingAreaCode = accountingAreaCode;
    }

    public void setAdjustmentLevelCode(String adjustmentLevelCode) {
        this.adjustmentLevelCode = adjustmentLevelCode;
    }

    public void setDataLevelCode(String dataLevelCode) {
        this.dataLevelCode = dataLevelCode;
    }

    public void setFiscalYear(int fiscalYear) {
        this.fiscalYear = fiscalYear;
    }

    /**
     * AtomicInteger lets several threads count against the same bundle without losing increments.
     */
    public void incCounter() {
        this.insertCounter.incrementAndGet();
    }

    /**
     * True once incCounter has been called at least once.
     */
    public boolean shouldBeInserted() {
        return this.insertCounter.intValue() > 0;
    }

    /**
     * Binds nine parameters at indexes 0 through 8, in this order: new code, accounting area,
     * adjustment level, data level, fiscal year, timestamp, source code, description, reference.
     * The three dimension codes pass through dimensionCodeDataType, and the texts through
     * FWHConstants.VARCHAR_50 and VARCHAR_255.
     */
    public void fillPreparedStatement(JDBCPreparedStatement preparedStatement) throws SQLException {
        int ii = 0;
        preparedStatement.setData(ii++, Int32.valueOf(newBundleCode));
        preparedStatement.setData(ii++, dimensionCodeDataType.accept(VarChar.valueOf(accountingAreaCode)));
        preparedStatement.setData(ii++, dimensionCodeDataType.accept(VarChar.valueOf(adjustmentLevelCode)));
        preparedStatement.setData(ii++, dimensionCodeDataType.accept(VarChar.valueOf(dataLevelCode)));
        preparedStatement.setData(ii++, Int32.valueOf(fiscalYear));
        preparedStatement.setData(ii++, timestamp);
        preparedStatement.setData(ii++, FWHConstants.VARCHAR_50.accept(VarChar.valueOf(sourceCode)));
        preparedStatement.setData(ii++, FWHConstants.VARCHAR_255.accept(VarChar.valueOf(sourceDescription)));
        preparedStatement.setData(ii++, FWHConstants.VARCHAR_255.accept(VarChar.valueOf(sourceReference)));
    }

    /**
     * True when, for every entry, the dimension type yields a value from this bundle that equals
     * the expected one. An empty map matches any bundle, and the comparison is case-sensitive.
     */
    public boolean matches(Map<BundleDimensionType, String> dimensionValues) {
        for (Map.Entry<BundleDimensionType, String> dimensionValue : dimensionValues.entrySet()) {
            if (!dimensionValue.getKey().getBundleDimensionValue(this).equals(dimensionValue.getValue()))
                return false;
        }
        return true;
    }
}
