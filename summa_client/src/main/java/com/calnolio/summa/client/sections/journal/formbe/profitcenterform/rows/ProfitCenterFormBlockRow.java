/*
 * Row contract for the profit center form: besides the generic block row, it provides an editor
 * for profit center cells and reads or writes one value for each profit center node.
 */
package com.calnolio.summa.client.sections.journal.formbe.profitcenterform.rows;

import com.calnolio.summa.client.sections.journal.formbe.blockform.FormBlockRow;
import com.calnolio.summa.client.sections.journal.formbe.editors.Editor;
import com.calnolio.summa.client.sections.journal.formbe.editors.FormValue;
import com.calnolio.summa.shared.container.businessevent.formbe.FormValueContext;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;

public interface ProfitCenterFormBlockRow extends FormBlockRow {

  Editor getProfitCenterColumnEditor(boolean visible);

  FormValue getValue(FormValueContext context, ConsolidatableElementTreeDataNode profitCenter,
      boolean isActualDataNeeded);

  /**
   * Returns whether the value was stored; the callers shown notify the form only on true.
   */
  boolean setValue(FormValueContext context, ConsolidatableElementTreeDataNode profitCenter,
      boolean isActualDataNeeded, double value);
}
