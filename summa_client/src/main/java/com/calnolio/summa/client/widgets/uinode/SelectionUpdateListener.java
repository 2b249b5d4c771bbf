package com.calnolio.summa.client.widgets.uinode;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.datamodel.DataModelEvent;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.sarah.shared.datamodel.TreeDataModelEvent;
import com.calnolio.summa.shared.datamodel.AccountDataModelEvent;

import javafx.application.Platform;

import ln.base_binding.object.ObjectProperty;
import ln.base_util.EqualsAndHashCodeUtil;
import ln.ui_node.control.selection.TreePath;

import org.jetbrains.annotations.NotNull;

/**
 * Resets the chosen value to the chooser model's default when a model change removes the chosen
 * element or affects it.
 */
public class SelectionUpdateListener<P extends TreePath<TreeDataNode>> implements DataModelListener {

  private final TreeDataModel dataModel;
  private final AbstractFIDataModelNodeChooserModel chooserModel;
  private final ObjectProperty<P> chosenValue;

  public SelectionUpdateListener(
      @NotNull TreeDataModel dataModel,
      @NotNull AbstractFIDataModelNodeChooserModel chooserModel,
      @NotNull ObjectProperty<P> chosenValue) {

    this.dataModel = dataModel;
    this.chooserModel = chooserModel;
    this.chosenValue = chosenValue;
  }

  @Override
  public void dataModelChanged(DataModelEvent dataModelEvent) {

    // Events may arrive off the FX thread. The same event is re-posted so the chosen value is only
    // read and written on the FX thread.
    if (!Platform.isFxApplicationThread()) {
      // ensure that this is called on the fx thread
      Platform.runLater(() -> {
        SelectionUpdateListener.this.dataModelChanged(dataModelEvent);
      });
    } else {

      // For action type 0 the chosen element is looked up by OID. Action types other than 0, 12
      // and 31 leave the selection untouched.
      if (dataModelEvent.getActionType() == 0) {
        TreePath<TreeDataNode> selection = chosenValue.get();
        // reset the selection if the chosen element is no longer part of the data model
        if (selection == null
            || dataModel.getTreeDataNodeForOID(selection.getElement().getObjectID()) == null) {
          chosenValue.set((P) chooserModel.getDefaultValue());
        }
      } else if (dataModelEvent.getActionType() == 12
          || dataModelEvent.getActionType() == 31) {

        // determine the affected node (both for account and generic tree data nodes)
        TreeDataNode treeDataNode;

        // Account events carry the affected node as their old value. All other events are expected
        // to be TreeDataModelEvents, but this is checked only when assertions are enabled.
        if (dataModelEvent instanceof AccountDataModelEvent) {
          treeDataNode = ((AccountDataModelEvent) dataModelEvent).getOldValue();
        } else {
          assert (dataModelEvent instanceof TreeDataModelEvent);
          TreeDataModelEvent treeDataModelEvent = (TreeDataModelEvent) dataModelEvent;
          treeDataNode = treeDataModelEvent.getTreeDataNode();
        }

        // A null-tolerant comparison, so an affected node that equals the chosen element triggers
        // the reset. With nothing chosen there is nothing to reset.
        if (chosenValue.get() != null
            && EqualsAndHashCodeUtil.equals(chosenValue.get().getElement(), treeDataNode)) {
          // the currently selected value is affected
          // reset to the default value
          chosenValue.set((P) chooserModel.getDefaultValue());
        }
      }
    }
  }
}
