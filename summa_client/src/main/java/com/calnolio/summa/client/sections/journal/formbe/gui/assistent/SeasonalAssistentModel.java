/*
 * Contract of a seasonal assistant model: it exposes periodicity, column values and target area
 * count, set supplies new column values, and listeners hear changes under the three property names
 * below.
 */
package com.calnolio.summa.client.sections.journal.formbe.gui.assistent;

import com.calnolio.lisa.time.Periodicity;

import java.beans.PropertyChangeListener;

public interface SeasonalAssistentModel {

    public static final String PROP_PERIODICITY = "periodicity";
    public static final String PROP_VALUES = "values";
    public static final String PROP_TARGET_AREA = "targetArea";

    Periodicity getPeriodicity();
    double[] getColumnValues();
    int getTargetAreaCount();

    void set(double[] columnValues);

    void kill();

    void addPropertyChangeListener(PropertyChangeListener listener);
    void removePropertyChangeListener(PropertyChangeListener listener);
}
