package com.calnolio.summa.client.sections.journal.formbe.periodform;

import com.calnolio.summa.client.sections.journal.formbe.blockform.FormBlock;
import com.calnolio.summa.client.sections.journal.formbe.periodform.rows.PeriodFormBlockRow;

/**
 * <p/>
 * An interface to clients which allows more specific access to a
 * {@link com.calnolio.summa.client.sections.journal.formbe.blockform.FormBlock}.
 */
public interface PeriodFormBlock extends FormBlock {
    /**
     * @return the number of rows which are contained within this period form block
     */
    int getRowCount();

    /**
     * @param index The index of the row to return
     * @return the row with the specified index
     */
    PeriodFormBlockRow getRow(int index);
}
