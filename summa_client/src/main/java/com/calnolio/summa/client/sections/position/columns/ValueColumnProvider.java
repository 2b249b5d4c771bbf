/*
 * Contract for a column that, for a given multi-dimensional node and financial-view configuration
 * context, supplies the node's value element and the wrapper of its dimension objects.
 */
package com.calnolio.summa.client.sections.position.columns;

import com.calnolio.summa.client.sections.journal.wizard.comment.DimObjectsWrapper;
import com.calnolio.summa.client.sections.position.columns.financialViewConfig.FinancialViewConfigContext;
import com.calnolio.summa.client.sections.position.multidim.MultiDimNode;
import com.calnolio.summa.shared.ValueElement;

interface ValueColumnProvider {

	ValueElement getValueElement(
			MultiDimNode multiDimNode,
			FinancialViewConfigContext financialViewConfigContext
	);

	DimObjectsWrapper getDimObjectsWrapper(
			MultiDimNode multiDimNode,
			FinancialViewConfigContext financialViewConfigContext
	);
}
