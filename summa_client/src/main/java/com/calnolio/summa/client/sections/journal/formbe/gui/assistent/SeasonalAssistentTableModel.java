package com.calnolio.summa.client.sections.journal.formbe.gui.assistent;

import com.calnolio.lisa.time.Periodicity;
import com.calnolio.lisa.widgets.table.LNTableSelection;

public interface SeasonalAssistentTableModel {

    /**
     * Returns the target areas for the given periodicity and table selection; each one receives
     * its values through setValues.
     */
    TargetArea[] getTargetAreas(Periodicity periodicity, LNTableSelection tableSelection);

    // interface to the table model targets area data
    interface TargetArea {
        /**
         * set the values for the given periodicity.
         */
        void setValues(Periodicity periodicity, double[] values);
    }

}
