package com.calnolio.summa.client.sections.journal.formbe.editors;

import com.calnolio.lisa.widgets.combobox.AdditionalSelectionHandler;

/**
 * This interface serves as a means to provide form based additional selection.
 */
public interface FormAdditionalSelectionHandler extends AdditionalSelectionHandler {

}
