/*
 * Builds the four-column table rows of a currency conversion checkpoint report: row number, time
 * stamp, user and entry name, with no area column. Every fill method adds one value per header
 * column in header order, so the three row kinds stay aligned under getColumnHeaderLabels.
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
public class CurrencyConversionCheckPointReportSupport extends CheckPointReportSupport {


    @Override
    public List<UIText> getColumnHeaderLabels(boolean isAccountingArea) {
        // The area flag is ignored, so both areas get the same four labels.
        List<UIText> tableHeaderBuilder = new ArrayList<>();
        tableHeaderBuilder.add(UIText.GLOBAL("#"));
        tableHeaderBuilder.add(UIText.DE("Zeitpunkt"));
        tableHeaderBuilder.add(UIText.DE("Benutzer (DE:EZ)"));
        tableHeaderBuilder.add(UIText.DE("Name"));
        return tableHeaderBuilder;
    }

    @Override
    public void fillEntryRow(SimpleTableReport.Row row, AuditTrailCheckPointEntryContainer atcpc, int i) {
        row.addValue(i);
        // The legacy timestamp is read as UTC and shown as its zone-less local date time.
        DateTime time = TimeUtil.legacyLongToUTC(atcpc.getCreateInfo().getTimeStamp()).toLocalDateTime();
        row.addValue(time);
        String userName = DisplayDataFormatContextManager.toDisplayString(atcpc.getCreateInfo().getUserName());
        String userLnk = atcpc.getCreateInfo().getUserLink();
        if (userLnk == null) {
            row.addValue(userName);
        } else {
            row.addValue(userName, Symbol.NIL, userLnk, true);
        }
        String entryName = atcpc.getEntryName();
        String entryLink = atcpc.getEntryLink();
        // The entry name is always passed with the link flag true, whatever entryLink holds.
        row.addValue(entryName, Symbol.NIL, entryLink, true);
    }


    @Override
    public void fillCheckpointCreationRow(SimpleTableReport.Row row, AuditTrailCheckPointContainer cpp,
            boolean withLink) {
        // Checkpoint creation rows are not numbered, so the # cell stays empty.
        row.addValue(null);
        DateTime timeStamp =
                TimeUtil.legacyLongToUTC(cpp.getCreationInfo().getTimeStamp()).toLocalDateTime();
        row.addValue(timeStamp);
        final String userName = DisplayDataFormatContextManager.toDisplayString(cpp.getCreationInfo().getUserName());
        final String userLnk = cpp.getCreationInfo().getUserLink();
        if (userLnk == null) {
            row.addValue(userName);
        } else {
            row.addValue(userName, Symbol.NIL, userLnk, true);
        }

        // withLink decides whether the Name cell links to the checkpoint through a reference built
        // from its checkpoint id or shows it unlinked.
        if (withLink) {
            row.addValue(cpp, Symbol.NIL, AuditTrailNavigationPoint.createCheckPointReference(cpp
                    .getCheckPointID()), true);
        } else {
            //not navigated
            row.addValue(cpp);
        }
    }

    @Override
    public void fillNoEntryRow(SimpleTableReport.Row row) {
        // The message plus three nulls fills all four columns, one cell fewer than the business
        // event report because there is no area column.
        row.addValue(UIText.DE("keine Änderungen"));
        row.addValue(null);
        row.addValue(null);
        row.addValue(null);
    }
}
