/*
 * Builds a table report of sub-ledger accounts that have no general ledger carried-forward
 * account. create walks every sub-ledger workspace and each of its accounts. For each match,
 * addAccountRow adds a row of three columns to a shared column value handler, and the report is
 * then filled from that handler. Collection stops once the match count reaches the cap. A run with
 * no matches returns a one-cell message report instead.
 */
package com.calnolio.summa.servlet.communication.imdb.servlet.misc;

import com.calnolio.identifiable.database.model.Navigatable;
import com.calnolio.lisa.applicationframe.navigation.InternalNavigationPoint;
import com.calnolio.lisa.report.ColumnValue;
import com.calnolio.lisa.report.ColumnValueHandler;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.financial.ledger.SubLedger;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.other.Symbol;
import ln.base_data.text.Text;

public class FindMissingCarriedForwardAccountsReportCreator {

    public FindMissingCarriedForwardAccountsReportCreator() {
        // nothing to do
    }

    /**
     * Creates new Report for missing carried forward accounts.
     *
     * @return mssing accounts report
     */
    public SimpleTableReport create() {
        // Counts matches so far; it drives both the cap check and the empty-result branch below.
        int missingAccounts = 0;
        ColumnValueHandler columnValueHandler = new ColumnValueHandler();
        List<SubLedger> subLedgerList = SummaRoot.current().getWorkspaceManager().getAllWorkspaces(SubLedger.class);
        for (SubLedger subLedger : subLedgerList) {
            Iterator<? extends Account> accountIterator = subLedger.getAllAccounts();
            while (accountIterator.hasNext()) {
                Account account = accountIterator.next();
                // Each account is treated as a bookable account, and a null carried-forward
                // account marks it as missing.
                if (((BookableAccount) account).getGeneralLedgerCarriedForwardAccount() == null) {
                    missingAccounts++;
                    addAccountRow(columnValueHandler, subLedger, account);
                    // stop after 10000 missing accounts
                    if (missingAccounts == 10000) {
                        // The report holds only the rows gathered so far, so at most 10000 rows
                        // are shown even when more accounts match.
                        SimpleTableReport report = new SimpleTableReport();
                        columnValueHandler.fill(report, true);
                        return report;
                    }
                }
            }
        }
        // With no matches the handler holds no values, so a single text column with one fixed
        // message row is built by hand instead.
        if (missingAccounts == 0) {
            SimpleTableReport report = new SimpleTableReport();
            report.addLeftColumn(Text.NIL);
            report.addRow().addValue("Puh! Keine kaputten Konten gefunden! Alles ist OK.");
            return report;
        } else {
            SimpleTableReport report = new SimpleTableReport();
            columnValueHandler.fill(report, true);
            return report;
        }
    }

    /**
     * Builds one report row from three column values: the sub-ledger name linked to the
     * sub-ledger, the account name linked to the account, and the account object ID with no link.
     * Each column has its own column and row IDs, and all three values are handed to the handler
     * together in that order.
     */
    private void addAccountRow(ColumnValueHandler handler, SubLedger subLedger, Account account) {
        List<ColumnValue> columnValues = new ArrayList<>();
        String subLedgerLink = navigationUrl(subLedger);
        String accountLink = navigationUrl(account);
        ColumnValue columnSL = new ColumnValue((byte) 1,           //dataType
            new Data[]{Text.valueOf("Nebenbuch")},        //columnHierarchy
            "subLedgerColumn",                    //columnId
            "subLedgerRow",                    //rowId
            false,                                //isStartOfEachRow
            subLedger.getNameAsString(),                        // what we show
            Symbol.NIL,
            subLedgerLink,                        // link URL
            false);                                // sub total value
        columnValues.add(columnSL);
        ColumnValue columnAcc = new ColumnValue((byte) 1,           //dataType
            new Data[]{Text.valueOf("Konto")},                //columnHierarchy
            "accountColumn",                        //columnId
            "acountRow",                        //rowId
            false,                                //isStartOfEachRow
            account.getNameAsString(),                            // what we show
            Symbol.NIL,
            accountLink,                            // link URL
            false);                                // sub total value
        columnValues.add(columnAcc);
        ColumnValue columnOid = new ColumnValue((byte) 1,           //dataType
            new Data[]{Text.valueOf("OID")},                //columnHierarchy
            "oidColumn",                        //columnId
            "oidRow",                        //rowId
            false,                                //isStartOfEachRow
            account.getObjectID(),                            // what we show
            Symbol.NIL,
            null,                            // link URL
            false);                                // sub total value
        columnValues.add(columnOid);
        handler.addColumnValues(columnValues.toArray(new ColumnValue[columnValues.size()]));
    }

    /**
     * Returns the internal URL of the object's navigation point, or null when there is none or
     * creating it throws; either way the row is still added, just without a link.
     */
    private String navigationUrl(Navigatable navigatable) {
        try {
            InternalNavigationPoint internalNavigationPoint = navigatable.createNavigationPoint();
            return internalNavigationPoint != null ? internalNavigationPoint.getInternalURL().toString() : null;
        } catch (Exception e) {
            return null;
        }
    }

}
