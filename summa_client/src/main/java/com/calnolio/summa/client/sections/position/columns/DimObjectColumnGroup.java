/*
 * Declares a column group that resolves which dimension object its columns display for a given
 * column config context.
 */
package com.calnolio.summa.client.sections.position.columns;

import com.calnolio.summa.client.sections.position.columns.financialViewConfig.AbstractFinancialViewColumnConfigContext;
import com.calnolio.summa.shared.datamodel.DimObject;

public interface DimObjectColumnGroup {
    DimObject getDimensionObject(AbstractFinancialViewColumnConfigContext configContext);
}
