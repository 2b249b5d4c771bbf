/*
 * Adds rows for selected objects to a block at a given row, or removes a row.
 */
package com.calnolio.summa.client.sections.journal.formbe.blockform;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;

public interface FormBlockActionController {

    void addRows(FormBlock block, FormBlockRow row, IdentifiableView[] selectedObjects);

    void removeRow(FormBlock block, FormBlockRow row);

}
