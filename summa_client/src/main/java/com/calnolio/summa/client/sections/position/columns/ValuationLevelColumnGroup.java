/*
 * Dim column group for a valuation level. Its formatter is a TimeLevelColumnGroupFormatter, but
 * when consolidatable is set the column format is replaced by LIGHTBLUE_CONSOLIDATABLE. The
 * generator sets the flag only for the selected level appended last.
 */
package com.calnolio.summa.client.sections.position.columns;

import com.calnolio.lisa.widgets.table.LNCellFormat;
import com.calnolio.summa.client.sections.position.columns.financialViewConfig.FinancialViewConfigContext;
import com.calnolio.summa.client.sections.position.multidim.MultiDimFormatModel;
import com.calnolio.summa.shared.datamodel.DimObject;

public class ValuationLevelColumnGroup extends DimColumnGroup {

    /**
     * Only changes the column format; cell and label formats come from the time-level formatter.
     */
    private final boolean consolidatable;

    public ValuationLevelColumnGroup(DimObject dimObject, FinancialViewConfigContext context, boolean consolidatable) {
        super(dimObject, context);
        this.consolidatable = consolidatable;
    }

    @Override
    protected Formatter createFormatter(Column column) {
    	// Creates a new formatter for each column, passing the column on to the time-level
    	// formatter.
    	return new ConsolidatableFormatter(column);
    }

    private class ConsolidatableFormatter extends TimeLevelColumnGroupFormatter {

        public ConsolidatableFormatter(Column column) {
            super(column);
        }

        @Override
        public LNCellFormat getColumnFormat(FinancialViewConfigContext fvEA) {
            return consolidatable ? MultiDimFormatModel.LIGHTBLUE_CONSOLIDATABLE : super.getColumnFormat(fvEA);
        }
    }
}
