/*
 * Builds a chooser UI node over the legal entity partner data model from DimensionAccess. Validity
 * is decided by the error text that the config returns for a selection. A SelectionUpdateListener
 * on the same model keeps the chosen value in step with data changes. It is registered only while
 * the returned node is active.
 */
package com.calnolio.summa.client.widgets.uinode;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.widgets.LegalEntityPartnerSelectionField;

import ln.base_data.Data;
import ln.base_data.text.TextData;
import ln.ui_node.UINodeService;
import ln.ui_node._impl.ActivatableUINode;
import ln.ui_node.control.chooser.node.UINodeChooser;
import ln.ui_node.control.selection.ValidationAccess;
import ln.ui_node.control.selection.ValidationSummary;

import org.jetbrains.annotations.NotNull;

public class PartnerChooserHelper {

  /**
   * Asks the config for an error message for the selection, null included. An empty message means
   * valid. Any other text becomes the invalid summary as it is. getErrorMessage must not return
   * null, since isEmpty is called on its result.
   */
  public static final class Validator implements ValidationAccess<TreeDataNode> {

    private final LegalEntityPartnerSelectionField.LegalEntityPartnerConfig config;

    public Validator(@NotNull LegalEntityPartnerSelectionField.LegalEntityPartnerConfig config) {
      this.config = config;
    }

    @Override
    public ValidationSummary isValid(TreeDataNode selection) {

      TextData errorMessage = config.getErrorMessage(selection);

      if (errorMessage.isEmpty()) {
        return ValidationSummary.VALID_STATE;
      } else {
        return ValidationSummary.createInvalidSummary((Data) errorMessage);
      }
    }
  }

  public static ActivatableUINode createPartnerChooser(LegalEntityPartnerSelectionField.LegalEntityPartnerConfig config) {

    // The shared partner model is used unfiltered, so restrictions come only from the Validator's
    // error message.
    TreeDataModel model = DimensionAccess.getInstance().getLegalEntityPartnerDataModel();

    FIDataModelChooserModel chooserModel = new FIDataModelChooserModel(model, new Validator(config));

    UINodeChooser chooser = UINodeService.get().getNodeFactory().newNodeChooser(null, chooserModel);

    SelectionUpdateListener listener = new SelectionUpdateListener(model, chooserModel, chooser.propChosenValue());

    // On activation the chooser model is activated and then the listener is added; deactivation
    // reverses both in the same order.
    return new ActivatableUINode(chooser, (uiNode) -> {
      chooserModel.activate();
      chooserModel.addDataModelListener(listener);
    }, (uiNode) -> {
      chooserModel.deactivate();
      chooserModel.removeDataModelListener(listener);
    });
  }
}
