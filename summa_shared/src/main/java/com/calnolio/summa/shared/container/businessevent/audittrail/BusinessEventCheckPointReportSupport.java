/*
 * Builds the five-column table rows of a business event checkpoint report: row number, time stamp,
 * user, area and entry name. Each fill method adds one value per header column in header order, so
 * entry, checkpoint creation and no-change rows line up under getColumnHeaderLabels. Adding or
 * removing a column means changing all four methods together.
 */
package com.calnolio.summa.shared.container.businessevent.audittrail;

import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.summa.shared.AuditTrailNavigationPoint;

import java.util.ArrayList;
import java.util.List;

import ln.base_data.i18n.UIText;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.other.Symbol;
import ln.base_data.time.TimeUtil;
import ln.base_data.time.point.DateTime;

/**
 * See also {@link CheckPointReportSupport} for an explanation what this serves for.
 */
public class BusinessEventCheckPointReportSupport extends CheckPointReportSupport {

    @Override
    public List<UIText> getColumnHeaderLabels(boolean isAccountingArea) {
        // The order of these labels fixes the cell order every fill method follows. Only the
        // fourth label depends on the flag; there are always five columns.
        List<UIText> tableHeaderBuilder = new ArrayList<>();
        tableHeaderBuilder.add(UIText.GLOBAL("#"));
        tableHeaderBuilder.add(UIText.DE("Zeitpunkt"));
        tableHeaderBuilder.add(UIText.DE("Benutzer (DE:EZ)"));
        tableHeaderBuilder.add(isAccountingArea ? UIText.DE("Buchungs- oder Konsolidierungskreis") : UIText
                .DE("Buchungskreis"));
        tableHeaderBuilder.add(UIText.DE("Name"));
        return tableHeaderBuilder;
    }


    @Override
    public void fillEntryRow(SimpleTableReport.Row row, AuditTrailCheckPointEntryContainer auditTrailCheckPointEntry,
                                    int i) {
        row.addValue(i);
        // The stored legacy timestamp is read as UTC. The DateTime carries no zone, so it
        // shows UTC wall-clock time.
        DateTime time = TimeUtil.legacyLongToUTC(
                auditTrailCheckPointEntry.getCreateInfo().getTimeStamp()).toLocalDateTime();
        row.addValue(time);
        String userName = DisplayDataFormatContextManager.toDisplayString(auditTrailCheckPointEntry.getCreateInfo().getUserName());
        String userLnk = auditTrailCheckPointEntry.getCreateInfo().getUserLink();
        // Without a user link the name is added as plain text; otherwise it is added with the link
        // and the link flag set.
        if (userLnk == null) {
            row.addValue(userName);
        } else {
            row.addValue(userName, Symbol.NIL, userLnk, true);
        }

        String accountingAreaLink = auditTrailCheckPointEntry.getAccountingAreaLink();
        // The area name is linked only when a link exists. The entry name below is always passed
        // with the flag true, even if entryLink is null.
        row.addValue(auditTrailCheckPointEntry.getAccountingAreaName(), Symbol.NIL, accountingAreaLink,
                accountingAreaLink != null);
        String entryName = auditTrailCheckPointEntry.getEntryName();
        String entryLink = auditTrailCheckPointEntry.getEntryLink();
        row.addValue(entryName, Symbol.NIL, entryLink, true);
    }

    @Override
    public void fillCheckpointCreationRow(SimpleTableReport.Row row,
                                                 AuditTrailCheckPointContainer cpp,
                                                 boolean hasLink) {
        // Checkpoint creation rows are not numbered, so the # cell stays empty.
        row.addValue(null);
        DateTime timeStamp =
                TimeUtil.legacyLongToUTC(cpp.getCreationInfo().getTimeStamp()).toLocalDateTime();
        row.addValue(timeStamp);
        String userName = DisplayDataFormatContextManager.toDisplayString(cpp.getCreationInfo().getUserName());
        String userLnk = cpp.getCreationInfo().getUserLink();
        if (userLnk == null) {
            row.addValue(userName);
        } else {
            row.addValue(userName, Symbol.NIL, userLnk, true);
        }
        // The area cell stays empty, which keeps the checkpoint in the Name column.
        row.addValue(null);//empty

        // With hasLink, the checkpoint cell links to a navigation reference built from its
        // checkpoint id; otherwise the checkpoint is added unlinked.
        if (hasLink) {
            row.addValue(cpp, Symbol.NIL, AuditTrailNavigationPoint.createCheckPointReference(cpp
                    .getCheckPointID()), true);
        } else {
            //not navigated
            row.addValue(cpp);
        }

    }

    @Override
    public void fillNoEntryRow(SimpleTableReport.Row row) {
        // The message plus four nulls gives the same five cells as the header.
        row.addValue(UIText.DE("keine Änderungen"));
        row.addValue(null);
        row.addValue(null);
        row.addValue(null);
        row.addValue(null);
    }
}
