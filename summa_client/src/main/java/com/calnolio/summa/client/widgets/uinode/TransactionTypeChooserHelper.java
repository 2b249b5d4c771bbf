/*
 * Builds a transaction type chooser over a partial view of the transaction type tree from
 * DimensionAccess, whose root is set later through a callback. Validator turns the config's
 * selection check into a ValidationSummary. A SelectionUpdateListener on the same partial model
 * resets the chosen value on relevant changes. It is registered only while the returned node is
 * active.
 */
package com.calnolio.summa.client.widgets.uinode;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.sarah.client.sections.PartialTreeDataModel;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeSelectionFieldConfig;
import com.calnolio.summa.client.serveraccess.DimensionAccess;

import java.util.function.Consumer;

import ln.base_data.exception.LNException;
import ln.ui_node.UINodeService;
import ln.ui_node._impl.ActivatableUINode;
import ln.ui_node.control.chooser.node.UINodeChooser;
import ln.ui_node.control.selection.ValidationAccess;
import ln.ui_node.control.selection.ValidationSummary;

import org.jetbrains.annotations.NotNull;

public class TransactionTypeChooserHelper {

  /**
   * Passes every selection, null included, to config.checkSelection. Normal return gives
   * VALID_STATE. A SelectionException becomes an invalid summary with the message data LNException
   * extracts from it.
   */
  public static class Validator implements ValidationAccess<TreeDataNode> {

    private final TransactionTypeSelectionFieldConfig config;

    public Validator(@NotNull TransactionTypeSelectionFieldConfig config) {
      this.config = config;
    }

    @Override
    public ValidationSummary isValid(TreeDataNode selection) {
      try {
        config.checkSelection(selection);
        return ValidationSummary.VALID_STATE;
      } catch (SelectionException e) {
        return ValidationSummary.createInvalidSummary(LNException.getMessageDataFrom(e));
      }
    }
  }

  public static ActivatableUINode createTransactionTypeChooser(TransactionTypeSelectionFieldConfig config, Consumer<Consumer<IdentifiableView>> callBack) {

    // The partial model is created without a root; its root comes only from whatever
    // IdentifiableView the caller later feeds into the consumer handed over below.
    PartialTreeDataModel model = new PartialTreeDataModel(DimensionAccess.getInstance().getTransactionTypeTreeDataModel());
    // change first view callback - set first representant as root
    callBack.accept(model::setFirstRepresentantAsRoot);

    FIDataModelChooserModel chooserModel = new FIDataModelChooserModel(model, new Validator(config));

    UINodeChooser chooser = UINodeService.get().getNodeFactory().newNodeChooser(null, chooserModel);

    // The listener works on the partial model, so OID checks after a change follow whatever root
    // the callback has set.
    SelectionUpdateListener listener = new SelectionUpdateListener(model, chooserModel, chooser.propChosenValue());

    // Activation turns the chooser model on and then adds the listener; deactivation turns it off
    // and then removes the listener.
    return new ActivatableUINode(chooser, (uiNode) -> {
      chooserModel.activate();
      chooserModel.addDataModelListener(listener);
    }, (uiNode) -> {
      chooserModel.deactivate();
      chooserModel.removeDataModelListener(listener);
    });
  }
}
