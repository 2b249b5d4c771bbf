/*
 * Holds the state of a seasonal assistant: a periodicity, an array of column values and a target
 * area count, which the base model's getters hand out. The periodicity and target-count setters
 * change state only when the value differs, and then notify listeners through the inherited
 * firePropertyChange. The values setter always notifies.
 */
package com.calnolio.summa.client.sections.journal.formbe.gui.assistent;

import com.calnolio.lisa.time.DeviantYear;
import com.calnolio.lisa.time.Periodicity;

import java.beans.PropertyChangeEvent;

import ln.base_log.Logger;

public class DefaultSeasonalAssistentModel extends AbstractSeasonalAssistentModel {

    private double[] columnValues;
    private Periodicity periodicity;
    private int targetAreaCount;

    public DefaultSeasonalAssistentModel() {
        this.periodicity = DeviantYear.calendarYear.getYearPeriodicity();
        // Twelve defaults, eight of 0.1 and four of 0.05, which add up to 1.0.
        this.columnValues = new double[] {0.1, 0.05, 0.1, 0.1, 0.05, 0.1, 0.1, 0.1, 0.1, 0.05, 0.1, 0.05};
        this.targetAreaCount = 0;
    }

    @Override
    public Periodicity getPeriodicity() {
        return this.periodicity;
    }

    @Override
    public double[] getColumnValues() {
        return this.columnValues;
    }

    @Override
    public int getTargetAreaCount() {
        return this.targetAreaCount;
    }

    @Override
    public void set(double[] seasonValues) {
        Logger.sout().println("Setting new Values");
    }

    @Override
    public void kill() {
    }


    public void setPeriodicity(final Periodicity newPeriodicity) {
        if (!this.periodicity.equals(newPeriodicity)) {
            // The event is built before the field is overwritten, so it carries the old
            // periodicity.
            final PropertyChangeEvent evt = new PropertyChangeEvent(this, "periodicity", this.periodicity, newPeriodicity);
            this.periodicity = newPeriodicity;
            firePropertyChange(evt);
        }
    }

    /**
     * Stores the caller's array itself, so later changes to it show through getColumnValues. The
     * event fires even when nothing changed, and its old and new values are null.
     */
    public void setValuesSKA(Periodicity theNumber, final double[] theArray) {
        this.columnValues = theArray;
        this.periodicity = theNumber;
        firePropertyChange(new PropertyChangeEvent(this, "values", null, null));
    }

    public void setTargetAreaCountSKA(int targetAreaCount) {
        if (this.targetAreaCount != targetAreaCount) {
            // As with periodicity, the event is built first so that it holds the previous count.
            final PropertyChangeEvent evt = new PropertyChangeEvent(this, "targetArea",
                    this.targetAreaCount, targetAreaCount);
            this.targetAreaCount = targetAreaCount;
            firePropertyChange(evt);
        }
    }
}
