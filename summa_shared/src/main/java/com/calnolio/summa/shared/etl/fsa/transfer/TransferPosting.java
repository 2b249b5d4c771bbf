/*
 * Holds one financial posting header read from a source row, together with the lines added to it,
 * and binds the header to a prepared statement. The bundle code is used only by getBundleCode and
 * createPostingKey and is not among the bound parameters.
 */
package com.calnolio.summa.shared.etl.fsa.transfer;

import com.calnolio.lisa.LisaDataUtils;
import com.calnolio.lisa.connections.jdbc.JDBCPreparedStatement;
import com.calnolio.lisa.datawrapper.data.MutableInputDataRow;
import com.calnolio.summa.shared.etl.fsa.FWHConstants;
import com.calnolio.summa.shared.etl.fsa.transfer.FinancialWarehouseTransferContainers.PostingKey;

import java.sql.SQLException;
import java.util.ArrayList;
import java.util.List;

import ln.base_data.num.Int32;
import ln.base_data.other.UserDefinedDataType;
import ln.base_data.text.VarChar;
import ln.base_data.time.point.Date;

public class TransferPosting {
    private final int bundleCode;

    private final int financialPostingCode;

    private final int period;

    private final String dataSourcePostingCode;

    private final Date postingDate;

    private final String documentNumber;

    private final Date documentDate;

    private final Date entryDate;

    private final String sourceCode;

    private final String description;

    private final String referenceText;

    /**
     * Filled only through addPostingLine, in the order the lines are added; containsPostingLines
     * stays false until the first one.
     */
    private final List<TransferLine> postingLines = new ArrayList<>();

    private final UserDefinedDataType<VarChar> documentNumberDataType;

    /**
     * Expects a source row with these columns: 0 bundle code, 1 posting code, 2 period, 3 data
     * source posting code, 4 posting date, 5 document number, 6 document date, 7 entry date, 8
     * source code, 9 description, 10 reference text. The three dates pass through
     * LisaDataUtils.toDate.
     */
    public TransferPosting(MutableInputDataRow inputDataRow, UserDefinedDataType<VarChar> documentNumberDataType) throws SQLException {
        bundleCode = inputDataRow.getInt(0);
        financialPostingCode = inputDataRow.getInt(1);
        period = inputDataRow.getInt(2);
        dataSourcePostingCode = inputDataRow.getString(3);
        postingDate = LisaDataUtils.toDate(inputDataRow.getDate(4));
        documentNumber = inputDataRow.getString(5);
        documentDate = LisaDataUtils.toDate(inputDataRow.getDate(6));
        entryDate = LisaDataUtils.toDate(inputDataRow.getDate(7));
        sourceCode = inputDataRow.getString(8);
        description = inputDataRow.getString(9);
        referenceText = inputDataRow.getString(10);
        this.documentNumberDataType = documentNumberDataType;
    }

    public void addPostingLine(TransferLine transferLine) {
        postingLines.add(transferLine);
    }

    public boolean containsPostingLines(){
        return !postingLines.isEmpty();
    }

    public int getBundleCode() {
        return bundleCode;
    }

    public int getPeriod() {
        return period;
    }

    public String getDataSourcePostingCode() {
        return dataSourcePostingCode;
    }

    public PostingKey createPostingKey() {
        return new PostingKey(bundleCode, financialPostingCode);
    }

    /**
     * Returns the live list, so changes made by the caller alter this posting's lines.
     */
    public List<TransferLine> getPostingLines() {
        return postingLines;
    }

    /**
     * Binds ten parameters at indexes 1 through 10, since ii is incremented before each use,
     * starting with the posting code. The document number passes through documentNumberDataType,
     * and the texts through the FWHConstants varchar types.
     */
    public void fillPreparedStatement(JDBCPreparedStatement preparedStatement) throws SQLException {
        int ii = 0;
        preparedStatement.setData(++ii, Int32.valueOf(financialPostingCode));
        preparedStatement.setData(++ii, Int32.valueOf(period));
        preparedStatement.setData(++ii, FWHConstants.VARCHAR_255.accept(VarChar.valueOf(dataSourcePostingCode)));
        preparedStatement.setData(++ii, postingDate);
        preparedStatement.setData(++ii, documentNumberDataType.accept(VarChar.valueOf(documentNumber)));
        preparedStatement.setData(++ii, documentDate);
        preparedStatement.setData(++ii, entryDate);
        preparedStatement.setData(++ii, FWHConstants.VARCHAR_50.accept(VarChar.valueOf(sourceCode)));
        preparedStatement.setData(++ii, FWHConstants.VARCHAR_255.accept(VarChar.valueOf(description)));
        preparedStatement.setData(++ii, FWHConstants.VARCHAR_255.accept(VarChar.valueOf(referenceText)));
    }
}
