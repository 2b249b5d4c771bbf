/*
 * Base for forms that keeps a set of change listeners and the column width controller. Subclasses
 * call the protected fire methods to tell every registered listener that the data, structure,
 * button bar or panel changed. getColumnWidthController returns null until init has run. init
 * calls getFormContext, so a subclass's context must be obtainable at that point.
 */
package com.calnolio.summa.client.sections.journal.formbe;

import com.calnolio.summa.client.sections.journal.formbe.useractions.DefaultFormBEColumnWidthController;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;

import java.util.HashSet;
import java.util.Set;

public abstract class AbstractForm implements Form {

    private DefaultFormBEColumnWidthController columnWidthController;
    /**
     * A HashSet, so adding the same listener twice registers it once, and the order in which
     * listeners are notified is unspecified.
     */
    private Set<FormChangeListener> formChangeListeners = new HashSet<FormChangeListener>();

    @Override
    public void init(ClarkAppFrameViewConfig viewConfig) {
        columnWidthController = new DefaultFormBEColumnWidthController(viewConfig, getFormContext());
    }

    @Override
    public final DefaultFormBEColumnWidthController getColumnWidthController() {
        return columnWidthController;
    }

    @Override
    public void addFormChangeListener(FormChangeListener formChangeListener) {
        formChangeListeners.add(formChangeListener);
    }

    @Override
    public void removeFormChangeListener(FormChangeListener formChangeListener) {
        formChangeListeners.remove(formChangeListener);
    }

    @Override
    public FormSelectionController getFormSelectionController() {
        // Default is no selection controller; subclasses override this to supply one.
        return null;
    }

    protected void fireFormDataChanged() {
        // Iterating over a copy lets a listener add or remove listeners, itself included, during
        // the callback without a ConcurrentModificationException. The other fire methods do the
        // same.
        for (FormChangeListener formChangeListener : new HashSet<FormChangeListener>(formChangeListeners)) {
            formChangeListener.formDataChanged();
        }
    }

    protected void fireFormStructureChanged() {
        for (FormChangeListener formChangeListener : new HashSet<FormChangeListener>(formChangeListeners)) {
            formChangeListener.formStructureChanged();
        }
    }

    protected void fireFormButtonBarChanged() {
        for (FormChangeListener formChangeListener : new HashSet<FormChangeListener>(formChangeListeners)) {
            formChangeListener.formButtonBarChanged();
        }
    }

    protected void fireFormPanelChanged() {
        for (FormChangeListener formChangeListener : new HashSet<FormChangeListener>(formChangeListeners)) {
            formChangeListener.formPanelChanged();
        }
    }

}
