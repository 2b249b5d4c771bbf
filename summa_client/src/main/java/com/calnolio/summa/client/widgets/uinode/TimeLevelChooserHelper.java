/*
 * Builds a chooser UI node over the time level data model from DimensionAccess. Validity comes
 * from the error text that the given config returns for each selection. A SelectionUpdateListener
 * on the same model resets the chosen value when changes affect it. It is registered only while
 * the returned node is active.
 */
package com.calnolio.summa.client.widgets.uinode;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.widgets.TimeLevelSelectionFieldConfig;
import com.calnolio.summa.shared.datamodel.TimeLevelDataModel;

import ln.base_data.Data;
import ln.base_data.text.TextData;
import ln.ui_node.UINodeService;
import ln.ui_node._impl.ActivatableUINode;
import ln.ui_node.control.chooser.node.UINodeChooser;
import ln.ui_node.control.selection.ValidationAccess;
import ln.ui_node.control.selection.ValidationSummary;

import org.jetbrains.annotations.NotNull;

public class TimeLevelChooserHelper {

  /**
   * An empty error message from config.getErrorMessage means valid; non-empty text is returned as
   * the invalid summary. A null selection is passed to the config unchanged. A null message would
   * fail at isEmpty.
   */
  public static final class Validator implements ValidationAccess<TreeDataNode> {

    private final TimeLevelSelectionFieldConfig config;

    public Validator(@NotNull TimeLevelSelectionFieldConfig config) {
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

  public static ActivatableUINode createTimeLevelChooser(TimeLevelSelectionFieldConfig config) {

    // One model instance backs both the chooser model and the listener, so both resolve nodes
    // against the same data.
    TimeLevelDataModel timeLevelDataModel = DimensionAccess.getInstance().getTimeLevelDataModel();

    FIDataModelChooserModel chooserModel = new FIDataModelChooserModel(timeLevelDataModel, new Validator(config));

    UINodeChooser chooser = UINodeService.get().getNodeFactory().newNodeChooser(null, chooserModel);

    SelectionUpdateListener listener = new SelectionUpdateListener(timeLevelDataModel, chooserModel, chooser.propChosenValue());

    // The chooser model is activated before the listener is added and deactivated before it is
    // removed.
    return new ActivatableUINode(chooser, (uiNode) -> {
      chooserModel.activate();
      chooserModel.addDataModelListener(listener);
    }, (uiNode) -> {
      chooserModel.deactivate();
      chooserModel.removeDataModelListener(listener);
    });
  }
}
