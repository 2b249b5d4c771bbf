/*
 * Builds a chooser UI node over the accounting area data model from DimensionAccess, with
 * selections checked by the given SelectionValidator through FIDataModelChooserModel. A
 * SelectionUpdateListener ties data model changes to the chooser's chosen value. The listener is
 * attached only while the returned node is active.
 */
package com.calnolio.summa.client.widgets.uinode;

import com.calnolio.summa.client.fi.fi_conso2.selectionfields.base.ConsolidatableElementSelectionFieldConfig;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.accountingarea.AccountingAreaDataModel;

import ln.ui_node.UINodeService;
import ln.ui_node._impl.ActivatableUINode;
import ln.ui_node.control.chooser.node.UINodeChooser;

import org.jetbrains.annotations.NotNull;

public class AccountingAreaChooserHelper {

  @NotNull
  public static ActivatableUINode createAccountingAreaChooser(ConsolidatableElementSelectionFieldConfig.SelectionValidator validator) {

    // The same model instance is shared by the chooser model and the listener, so the listener
    // checks the chosen element against the data the chooser shows.
    AccountingAreaDataModel accountingAreaDataModel = DimensionAccess.getInstance().getAccountingAreaDataModel();

    FIDataModelChooserModel model = new FIDataModelChooserModel(accountingAreaDataModel, validator);

    UINodeChooser chooser = UINodeService.get().getNodeFactory().newNodeChooser(null, model);

    // may be called from a non ui thread - therefore Platform.runLater in the listener
    SelectionUpdateListener listener = new SelectionUpdateListener(accountingAreaDataModel, model, chooser.propChosenValue());

    // On activation the chooser model is activated before the listener is added; on deactivation
    // it is deactivated before the listener is removed. The listener is therefore registered only
    // between these two callbacks.
    return new ActivatableUINode(chooser, (uiNode) -> {
      model.activate();
      model.addDataModelListener(listener);
    }, (uiNode) -> {
      model.deactivate();
      model.removeDataModelListener(listener);
    });
  }
}
