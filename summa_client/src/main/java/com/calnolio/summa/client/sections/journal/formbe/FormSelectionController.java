package com.calnolio.summa.client.sections.journal.formbe;

/**
 * Supplies the cell a form requests focus for; AbstractForm returns no controller.
 */
public interface FormSelectionController {

    Cell getFocusRequestCell();

}
