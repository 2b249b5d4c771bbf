package com.calnolio.summa.client.sections.position.columns;

import com.calnolio.summa.client.sections.position.columns.financialViewConfig.FinancialViewConfigContext;
import com.calnolio.summa.client.sections.position.columns.financialViewConfig.ValueFinancialViewColumnConfigContext;

/**
 * Columns that support charts. This provides some information how they need to be styled.
 */
public interface ChartableSupport {

    /**
     * Configuration context this column's chart styling is read from.
     */
    ValueFinancialViewColumnConfigContext getValueFinancialViewColumnConfigContext();

    /**
     * Whether this column can be charted
     * @return true if this column can be charted. false otherwise.
     */
    boolean isChartable(FinancialViewConfigContext config);

    /**
     * should a vertical line be drawn after a column?
     *
     * @return true if there should be a vertical line.
     */
    boolean drawVerticalLineAfterColumn(FinancialViewConfigContext config);
}
