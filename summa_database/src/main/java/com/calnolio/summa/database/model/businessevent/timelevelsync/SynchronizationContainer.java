/*
 * Holds the result of one slice task. Container k in the array belongs to the journal at index
 * journalStartIndex + k of the list the task read.
 */
package com.calnolio.summa.database.model.businessevent.timelevelsync;

import com.calnolio.summa.shared.container.businessevent.PlanningStartValueSynchronizerDataContainer;

class SynchronizationContainer {

    private final int journalStartIndex;
    private final PlanningStartValueSynchronizerDataContainer[] updateContainers;

    SynchronizationContainer(final int journalStartIndex, final PlanningStartValueSynchronizerDataContainer[] updateContainers) {
        this.journalStartIndex = journalStartIndex;
        this.updateContainers = updateContainers;
    }

    public int getJournalStartIndex() {
        return journalStartIndex;
    }

    /**
     * Returns the stored array itself, in the same journal order the task produced.
     */
    public PlanningStartValueSynchronizerDataContainer[] getUpdateContainer() {
        return updateContainers;
    }

}
