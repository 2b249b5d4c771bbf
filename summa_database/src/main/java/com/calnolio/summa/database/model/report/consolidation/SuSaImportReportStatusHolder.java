/*
 * Declares what a persistent model object offers to the consolidation status report: copying
 * per-month import counts in from a ConsolidationUnitAdditionalReportDataContainer, building such
 * a container, and looking up the import count for one month.
 */
package com.calnolio.summa.database.model.report.consolidation;

import com.calnolio.lisa.time.Month;
import com.calnolio.sarah.database.model.attribute.Attributable;
import com.calnolio.summa.shared.container.report.importStatus.ConsolidationUnitAdditionalReportDataContainer;

public interface SuSaImportReportStatusHolder extends Attributable {

    public void updateByConsolidationUnitAdditionalReportDataContainer(ConsolidationUnitAdditionalReportDataContainer additionalData);
    public ConsolidationUnitAdditionalReportDataContainer createConsolidationUnitAdditionalReportDataContainer();
    public int getSuSaImportCount(Month month);
}
