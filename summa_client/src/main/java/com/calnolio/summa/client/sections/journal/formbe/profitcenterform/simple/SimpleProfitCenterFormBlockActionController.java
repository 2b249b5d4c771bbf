package com.calnolio.summa.client.sections.journal.formbe.profitcenterform.simple;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.summa.client.sections.journal.formbe.blockform.FormBlock;
import com.calnolio.summa.client.sections.journal.formbe.blockform.FormBlockActionController;
import com.calnolio.summa.client.sections.journal.formbe.blockform.FormBlockRow;

/**
 * Implements the actions that can be invoked on a <code>SimpleProfitCenterFormEntryRow</code>, i.e. removal
 * and addition of rows.
 */
public class SimpleProfitCenterFormBlockActionController implements FormBlockActionController {

	/**
	 * Calls for the sum row or any other row type are ignored and change nothing.
	 */
	public void addRows(FormBlock block, FormBlockRow row, IdentifiableView[] rowViewObjects) {
		// only append rows below input rows
		if (row instanceof SimpleProfitCenterFormEntryRow) {
			((SimpleProfitCenterFormBlock) block).addRowsAfter((SimpleProfitCenterFormEntryRow) row, rowViewObjects);
		}
	}

	/**
	 * Only entry rows can be removed; the sum row is ignored.
	 */
	public void removeRow(FormBlock block, FormBlockRow row) {
		if (row instanceof SimpleProfitCenterFormEntryRow) {
			((SimpleProfitCenterFormBlock) block).removeEntryRow((SimpleProfitCenterFormEntryRow) row);
		}
	}
}
