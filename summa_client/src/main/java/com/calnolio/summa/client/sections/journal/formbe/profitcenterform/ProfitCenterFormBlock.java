/*
 * Block of a profit-center form that exposes its data rows by index, for ProfitCenterForm to
 * flatten into display rows.
 */
package com.calnolio.summa.client.sections.journal.formbe.profitcenterform;

import com.calnolio.summa.client.sections.journal.formbe.blockform.FormBlock;
import com.calnolio.summa.client.sections.journal.formbe.profitcenterform.rows.ProfitCenterFormBlockRow;

public interface ProfitCenterFormBlock extends FormBlock {
    int getRowCount();
    ProfitCenterFormBlockRow getRow(int row);
}
