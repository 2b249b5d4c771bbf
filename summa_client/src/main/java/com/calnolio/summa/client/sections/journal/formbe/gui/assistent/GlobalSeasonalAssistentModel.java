/*
 * Tracks the keyboard focus and attaches itself to whichever seasonal assistent table currently
 * holds it, exposing that table's target areas for its current selection. The constructor
 * registers for "focusOwner" changes and then evaluates the present focus owner once. Every focus,
 * selection or table model change schedules a deferred recomputation of the target areas, which
 * then fires a "targetArea" property change carrying the old and new area counts. set pushes
 * values into the current target areas using the stored periodicity, and kill detaches the model
 * from the focus manager and from the tracked table.
 */
package com.calnolio.summa.client.sections.journal.formbe.gui.assistent;

import com.calnolio.lisa.time.Periodicity;
import com.calnolio.lisa.widgets.table.LNTable;
import com.calnolio.lisa.widgets.table.LNTableModelEvent;
import com.calnolio.lisa.widgets.table.LNTableModelListener;
import com.calnolio.lisa.widgets.table.LNTableSelectionEvent;
import com.calnolio.lisa.widgets.table.LNTableSelectionListener;
import com.calnolio.lisa.widgets.table.SelectionVetoException;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import javax.swing.FocusManager;
import javax.swing.SwingUtilities;

/**
 * A seasonal assistent model that works on the currently focused seasonal assistent table.
 * 
 */
public class GlobalSeasonalAssistentModel extends AbstractSeasonalAssistentModel
        implements PropertyChangeListener, LNTableSelectionListener, LNTableModelListener {

    /**
     * The tracked table, or null. While it is non-null this model is registered as its selection
     * and model listener, and those listeners are removed before the table is replaced or cleared.
     */
    private LNTable table;
    /**
     * Snapshot from the last deferred update, null when no table is tracked; it can lag behind the
     * table until the scheduled update has run.
     */
    private SeasonalAssistentTableModel.TargetArea[] targetAreas;

    private Periodicity periodicity;
    private double[] columnValues;

    /**
     * Create a {@code GlobalSeasonalAssistentModel} instance for a given periodicity and initial
     * column values. If these column values are all 0, a default uniform distribution will be used.
     * 
     * @param periodicity the periodicity
     * @param columnValues the column values
     */
    public GlobalSeasonalAssistentModel(Periodicity periodicity, double[] columnValues) {
        FocusManager.getCurrentKeyboardFocusManager().addPropertyChangeListener(
                "focusOwner", this);

        this.periodicity = periodicity;
        this.columnValues = columnValues;

        normalizeColumnValues();
        // The current owner is evaluated explicitly because the listener only reports later
        // changes.
        onFocusOwnerChanged(FocusManager.getCurrentKeyboardFocusManager()
                .getFocusOwner());
    }

    @Override
    public Periodicity getPeriodicity() {
        return periodicity;
    }

    @Override
    public double[] getColumnValues() {
        return columnValues;
    }

    @Override
    public int getTargetAreaCount() {
        if (targetAreas == null) {
            return 0;
        }
        return targetAreas.length;
    }

    @Override
    public void set(double[] values) {
        for (int i = 0; i < targetAreas.length; i++) {
            targetAreas[i].setValues(periodicity, values);
        }
    }

    @Override
    public void kill() {
        FocusManager.getCurrentKeyboardFocusManager().removePropertyChangeListener(
                "focusOwner", this);
        if (table != null) {
            removeListeners();
            table = null;
        }
    }

    @Override
    public void propertyChange(PropertyChangeEvent evt) {
        // the focused component changed
        onFocusOwnerChanged(evt.getNewValue());
    }

    @Override
    public void selectionWillChange(LNTableSelectionEvent evt) throws SelectionVetoException {
        // nothing to do
    }

    @Override
    public void selectionChanged(LNTableSelectionEvent evt) {
        scheduleUpdate();
    }

    @Override
    public void modelChanged(LNTableModelEvent evt) {
        scheduleUpdate();
    }

    /**
     * Rewrites the caller's array in place. For example, four zeros become 0.25 each. An empty
     * array is left unchanged, and if any entry is nonzero nothing is rescaled.
     */
    private void normalizeColumnValues() {
        // if all components are zero, fallback to default uniform distribution
        boolean zero = true;
        for (int i = 0; i < columnValues.length; i++) {
            if (columnValues[i] != 0) {
                zero = false;
                break;
            }
        }

        if (zero) {
            for (int i = 0; i < columnValues.length; i++) {
                columnValues[i] = 1. / columnValues.length;
            }
        }
    }

    /**
     * Focus usually sits in a cell or editor nested inside the table, so it is mapped to its
     * enclosing LNTable. Non-Component values pass through unchanged, and a missing ancestor
     * yields null, which clears the table.
     */
    private void onFocusOwnerChanged(Object focusOwner) {
        // the focus is held by the table's cells (or their editor) inside the LNTable
        focusOwner = focusOwner instanceof java.awt.Component
                ? SwingUtilities.getAncestorOfClass(LNTable.class, (java.awt.Component) focusOwner) : focusOwner;
        if (focusOwner instanceof LNTable
                && ((LNTable) focusOwner).getModel() instanceof SeasonalAssistentTableModel) {
            setTable((LNTable) focusOwner);
        } else {
            // can only set / scale values of seasonal assistent tables
            clearTable();
        }
    }

    private void setTable(LNTable table) {
        // tables with selection policy 1 are ignored
        if (table.getSelectionModel().getSelectionPolicy() != 1) {
            // Listeners come off the old table before reassignment so that registrations don't
            // pile up, even when the same table regains focus.
            if (this.table != null) {
                // remove existing listeners
                removeListeners();
            }

            // set the new table and add listeners
            this.table = table;
            addListeners();

            scheduleUpdate();
        }
    }

    private void addListeners() {
        table.getSelectionModel().addSelectionListener(this);
        table.getModel().addTableModelListener(this);
    }

    private void removeListeners() {
        table.getSelectionModel().removeSelectionListener(this);
        table.getModel().removeTableModelListener(this);
    }

    private void clearTable() {
        // Only acts when a table is tracked, so repeated focus moves outside tables schedule no
        // updates.
        if (table != null) {
            // remove existing listeners
            removeListeners();

            table = null;

            scheduleUpdate();
        }
    }

    private void scheduleUpdate() {
        // Each event queues its own recomputation, so a burst of events leads to several updates,
        // each reading the table state current when it runs.
        LNSwingUtilities.invokeLater(() -> updateTargetAreas());
    }

    private void updateTargetAreas() {
        // Captured before replacement so the event reports the transition, for example 3 to 0 when
        // focus leaves the table.
        int oldCount = (targetAreas != null ? targetAreas.length : 0);

        if (table != null) {
            targetAreas =
                    ((SeasonalAssistentTableModel) table.getModel()).getTargetAreas(periodicity,
                            table.getSelectionModel().getSelection());
        } else {
            targetAreas = null;
        }

        int newCount = (targetAreas == null ? 0 : targetAreas.length);
        // Listeners receive only counts and must call getTargetAreaCount or set to act on the new
        // areas.
        firePropertyChange(new PropertyChangeEvent(this, "targetArea", oldCount, newCount));
    }

}
