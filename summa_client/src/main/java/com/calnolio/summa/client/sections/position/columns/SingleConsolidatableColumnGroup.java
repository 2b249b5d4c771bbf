/*
 * Column group for one dimension object whose columns are each formatted by their own
 * TimeLevelColumnGroupFormatter, bound to that column.
 */
package com.calnolio.summa.client.sections.position.columns;

import com.calnolio.summa.client.sections.position.columns.financialViewConfig.FinancialViewConfigContext;
import com.calnolio.summa.shared.datamodel.DimObject;

public class SingleConsolidatableColumnGroup extends DimColumnGroup {

	public SingleConsolidatableColumnGroup(DimObject element, FinancialViewConfigContext columnContext) {
		super(element, columnContext);
	}

	@Override
	protected Formatter createFormatter(Column column) {
		return new TimeLevelColumnGroupFormatter(column);
	}


}
