package com.calnolio.summa.client.sections.journal.formbe;

/**
 * Notified when a form's data, structure, button bar or panel changes.
 */
public interface FormChangeListener {

    void formDataChanged();

    void formStructureChanged();

    void formButtonBarChanged();

    void formPanelChanged();

}
