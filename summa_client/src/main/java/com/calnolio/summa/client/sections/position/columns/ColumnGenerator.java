/*
 * Single method that takes a column group and a view configuration and returns a list of DimObject
 * values.
 */
package com.calnolio.summa.client.sections.position.columns;

import com.calnolio.summa.client.sections.position.columns.financialViewConfig.FinancialViewConfigContext;
import com.calnolio.summa.shared.datamodel.DimObject;

import java.util.List;

public interface ColumnGenerator {
    List<DimObject> fillGroupList(ColumnGroup group, FinancialViewConfigContext config);
}
