/*
 * Builds a valuation-level node chooser for a field config. It wraps the shared valuation-level
 * tree in a partial view whose root depends on the config's root setting, and pairs that view with
 * a chooser model validated by the config. The result is a UI node whose activation attaches a
 * selection-update listener and whose deactivation detaches it. The listener links the partial
 * model, the chooser model and the widget's chosen-value property, so the chosen value tracks data
 * model changes only while the node is active.
 */
package com.calnolio.summa.client.widgets.uinode;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.sarah.client.sections.PartialTreeDataModel;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.widgets.ValuationLevelSelectionFieldConfig;

import ln.base_data.i18n.UIText;
import ln.ui_node.UINodeService;
import ln.ui_node._impl.ActivatableUINode;
import ln.ui_node.control.chooser.node.UINodeChooser;
import ln.ui_node.control.selection.ValidationAccess;
import ln.ui_node.control.selection.ValidationSummary;

import org.jetbrains.annotations.NotNull;

public class ValuationLevelChooserHelper {

  public static ActivatableUINode createValuationLevelChooser(@NotNull ValuationLevelSelectionFieldConfig fieldConfig) {
    // Wrapping the shared tree in a partial model means the re-rooting below changes only this
    // chooser's view, not the shared model.
    PartialTreeDataModel partialTreeDataModel = new PartialTreeDataModel(DimensionAccess.getInstance().getValuationLevelTreeDataModel());

    ValuationLevelSelectionFieldConfig.Root root = fieldConfig.getRoot();
    // For any other root value the partial model keeps the root of the full tree.
    switch (root) {
      case VALUATION_LEVEL_GROUP_ROOT:
        partialTreeDataModel.setFirstRepresentantAsRoot(DimensionAccess.getInstance()
            .getValuationLevelTreeDataModel().getValuationLevelOrFolder(1126L)
        );
        break;
      case VALUATION_LEVEL_ROOT:
        partialTreeDataModel.setFirstRepresentantAsRoot(DimensionAccess.getInstance()
            .getValuationLevelTreeDataModel().getValuationLevelOrFolder(1127L)
        );
        break;
      default:
        // nothing to do
    }

    FIDataModelChooserModel chooserModel = new FIDataModelChooserModel(partialTreeDataModel, new Validator(fieldConfig));

    UINodeChooser widget = UINodeService.get().getNodeFactory().newNodeChooser(null, chooserModel);
    SelectionUpdateListener selectionUpdateListener =
            new SelectionUpdateListener<>(partialTreeDataModel, chooserModel, widget.propChosenValue());

    // Activation starts the chooser model before registering the listener, and deactivation stops
    // it before removing the same listener instance. Both lambdas ignore their argument.
    return new ActivatableUINode(widget, nix -> {
      chooserModel.activate();
      chooserModel.addDataModelListener(selectionUpdateListener);
    }, nix -> {
      chooserModel.deactivate();
      chooserModel.removeDataModelListener(selectionUpdateListener);
    });
  }


  /**
   * Adapts the field config's checkSelection to ValidationAccess. A node that passes gives the
   * valid state. A SelectionException becomes an invalid summary carrying the exception's
   * localized message.
   */
  public static class Validator implements ValidationAccess<TreeDataNode> {
    private final ValuationLevelSelectionFieldConfig fieldConfig;


    public Validator(@NotNull ValuationLevelSelectionFieldConfig fieldConfig) {
      this.fieldConfig = fieldConfig;
    }

    @Override
    public ValidationSummary isValid(TreeDataNode node) {
      try {
        fieldConfig.checkSelection(node);
        return ValidationSummary.VALID_STATE;
      } catch (SelectionException e) {
        return ValidationSummary.createInvalidSummary(UIText.GLOBAL(e.getLocalizedMessage()));
      }
    }
  }
}
