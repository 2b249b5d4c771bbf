/*
 * Toolbar button that lets the user pick a form block in a chooser dialog and appends it to a
 * block form. The chooser is built from the context's time level and financial area plus the
 * target form. Period and profit center blocks also need a title entered by the user before they
 * are added.
 */
package com.calnolio.summa.client.sections.journal.formbe.useractions;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.ui.UIController;
import com.calnolio.lisa.widgets.table.LNTableSelection;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.summa.client.sections.journal.formbe.FormViewContext;
import com.calnolio.summa.client.sections.journal.formbe.blockform.AbstractBlockForm;
import com.calnolio.summa.client.sections.journal.formbe.gui.formchooser.FormChooserContext;
import com.calnolio.summa.client.sections.journal.formbe.gui.formchooser.FormChooserDialogCreator;
import com.calnolio.summa.client.sections.journal.formbe.gui.toolbar.AbstractFormButton;
import com.calnolio.summa.shared.container.businessevent.formbe.FormBlockData;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.AbstractPeriodFormBlockData;
import com.calnolio.summa.shared.container.businessevent.formbe.profitcenterformbe.AbstractProfitCenterFormBlockData;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.Name;
import ln.ui_x.dialog.result.ResultMap;

public class AddBlockButton extends AbstractFormButton {

  private AbstractBlockForm blockForm;

  public AddBlockButton(FormViewContext context, AbstractBlockForm blockForm) {
    super(Name.NIL, Symbol.BLOCK_ADD_16, context);
    setToolTipText(UIText.DE("Block hinzufügen"));
    this.blockForm = blockForm;
  }

  /**
   * {@inheritDoc}
   */
  protected boolean isUsable(LNTableSelection selection, boolean financialAreaEditable, boolean userStateEditable) {
    // Only the two editability flags matter; the selection is ignored.
    return financialAreaEditable && userStateEditable;
  }

  /**
   * {@inheritDoc}
   */
  protected void actionPerformed(LNTableSelection selection) {
    FormChooserContext context = new FormChooserContext(getContext().getTimeLevel(), getContext().getFinancialArea(), blockForm);
    UIContext uiContext = UIController.getInstance().getCurrentUIContainer().getUIContext();
    ResultMap result = FormChooserDialogCreator.showDialog(this, uiContext, context);
    // A canceled chooser leaves the form unchanged.
    if (result.wasDialogCanceled()) return;
    FormBlockData data = (FormBlockData) result.get("selectedFormBlockData");
    // Period and profit center block data both ask for a title, and a null answer from the name
    // prompt aborts the whole add, so neither kind is added without a title. Any other block data
    // is added exactly as the chooser returned it.
    if (data instanceof AbstractPeriodFormBlockData) {
      String newTitle = LNSwingUtilities.queryNewName(uiContext, null, UIText.DE("Block hinzufügen"));
      if (newTitle == null) return;
      ((AbstractPeriodFormBlockData) data).setTitle(newTitle);
    } else if (data instanceof AbstractProfitCenterFormBlockData) {
      String newTitle = LNSwingUtilities.queryNewName(uiContext, null, UIText.DE("Block hinzufügen"));
      if (newTitle == null) return;
      ((AbstractProfitCenterFormBlockData) data).setTitle(newTitle);
    }
    // Reached only after the chooser was confirmed and, for the titled kinds, a name was given.
    blockForm.addBlock(data);
  }
}
