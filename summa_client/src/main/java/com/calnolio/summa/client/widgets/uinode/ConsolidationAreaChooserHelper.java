/*
 * Builds a chooser UI node over the consolidation area data model from DimensionAccess, either
 * whole or cut down to the subtree under a given root. Selections are checked by the given
 * SelectionValidator through FIDataModelChooserModel. A SelectionUpdateListener, attached only
 * while the node is active, resets the chosen value when data changes affect it.
 */
package com.calnolio.summa.client.widgets.uinode;

import com.calnolio.sarah.client.sections.PartialTreeDataModel;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.base.ConsolidatableElementSelectionFieldConfig;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;

import ln.ui_node.UINodeService;
import ln.ui_node._impl.ActivatableUINode;
import ln.ui_node.control.chooser.node.UINodeChooser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConsolidationAreaChooserHelper {

  public static ActivatableUINode createConsolidationAreaChooser(
      @Nullable ConsolidatableElementTreeDataNode root,
      @NotNull ConsolidatableElementSelectionFieldConfig.SelectionValidator validator) {

    // A null root selects the whole model. Otherwise a PartialTreeDataModel is built from the
    // root's object ID.
    TreeDataModel model = root == null
        ? DimensionAccess.getInstance().getConsolidationAreaDataModel()
        : new PartialTreeDataModel(DimensionAccess.getInstance().getConsolidationAreaDataModel(), root.getObjectID());

    FIDataModelChooserModel chooserModel = new FIDataModelChooserModel(model, validator);

    UINodeChooser chooser = UINodeService.get().getNodeFactory().newNodeChooser(null, chooserModel);

    // The listener gets the same model the chooser shows. With a partial model, a chosen element
    // that the partial model no longer resolves by OID is replaced by the chooser model's default
    // value on a type 0 event.
    SelectionUpdateListener listener = new SelectionUpdateListener(model, chooserModel, chooser.propChosenValue());

    // The listener is registered on activation and removed on deactivation, after the chooser
    // model has been activated or deactivated.
    return new ActivatableUINode(chooser, (uiNode) -> {
      chooserModel.activate();
      chooserModel.addDataModelListener(listener);
    }, (uiNode) -> {
      chooserModel.deactivate();
      chooserModel.removeDataModelListener(listener);
    });
  }
}
