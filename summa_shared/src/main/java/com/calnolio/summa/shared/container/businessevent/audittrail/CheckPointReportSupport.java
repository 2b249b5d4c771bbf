package com.calnolio.summa.shared.container.businessevent.audittrail;

import com.calnolio.lisa.report.SimpleTableReport;

import java.util.List;

import ln.base_data.i18n.UIText;

/**
 * Allows to format a checkpoint report according to the given audit trail type.
 */
public abstract class CheckPointReportSupport {

    /**
     * To create a instance for the given type of report that includes or is {@link AuditTrailCheckPointContainer}
     * @param logType the report audit trail type
     * @return the report support
     */
    public static CheckPointReportSupport createReportSupport(AuditTrailType logType) {
        // Switching on a null logType throws NullPointerException. A new AuditTrailType constant
        // needs its own case here, or it reaches the default branch.
        switch (logType) {
            case BusinessEvent:
                return new BusinessEventCheckPointReportSupport();
            case CurrencyConversion:
                return new CurrencyConversionCheckPointReportSupport();
            default:
                throw new IllegalStateException("snh: unknown AuditTrailType");
        }
    }

    /**
     * To be set as first row of the given report
     * @param isAccountingArea set <code>true</code> iff it is about the account area
     * @return the header labels
     */
    public abstract List<UIText> getColumnHeaderLabels(boolean isAccountingArea);

    /**
     * set row entries of specific type on specific capacity
     * @param row the row to init
     * @param auditTrailCheckPointEntry the entry - must match the type of the audit trail
     * @param rowNo the number shown in the first column of the row
     */
    public abstract void fillEntryRow(SimpleTableReport.Row row,
                             AuditTrailCheckPointEntryContainer auditTrailCheckPointEntry, int rowNo);


    /**
     * to set a creation row for given type
     * @param row the row to be inited
     * @param cpp the AuditTrailCheckPointContainer issuer (aka: checkpoint)
     * @param links true to link the checkpoint entry
     */
    public abstract void fillCheckpointCreationRow(SimpleTableReport.Row row,
                                          AuditTrailCheckPointContainer cpp, boolean links);

    /**
     * fill a description row to indicate to the user that the given checkpoint is the very first, i. e. there has not
     * been a prior checkpoint log yet.
     * @param row the row to be filled
     */
    public abstract void fillNoEntryRow(SimpleTableReport.Row row);
}
