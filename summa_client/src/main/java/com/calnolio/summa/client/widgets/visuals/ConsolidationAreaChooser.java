/*
 * Node chooser over consolidation areas, optionally limited to the subtree under one node. The
 * create factory picks either the shared consolidation-area model or a partial view of it, then
 * builds a visual chooser model with the given validator on that model. The same model feeds a
 * selection-update listener tied to the chosen-value property. The listener is attached on
 * activate and detached on deactivate.
 */
package com.calnolio.summa.client.widgets.visuals;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.client.sections.PartialTreeDataModel;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.base.ConsolidatableElementSelectionFieldConfig;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.widgets.uinode.SelectionUpdateListener;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;

import ln.base_data.text.Identifier;
import ln.ui_node.Activatable;
import ln.ui_visual.control.chooser.nodechooser.NodeChooser;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConsolidationAreaChooser extends NodeChooser<TreeDataNode> implements Activatable {
  private final FIDataModelVisualChooserModel chooserModel;
  private final DataModelListener modelListener;

  @NotNull
  public static ConsolidationAreaChooser create(@NotNull Identifier id, @Nullable ConsolidatableElementTreeDataNode limitingRoot, @NotNull ConsolidatableElementSelectionFieldConfig.SelectionValidator validator) {
    TreeDataModel dataModel;
    // With no limiting root the whole shared tree is offered. Otherwise a partial model rooted at
    // the limiting node's object ID offers only that subtree. Both the chooser model and the
    // listener use the chosen model.
    if (limitingRoot == null) {
      dataModel = DimensionAccess.getInstance().getConsolidationAreaDataModel();
    } else {
      dataModel = new PartialTreeDataModel(DimensionAccess.getInstance().getConsolidationAreaDataModel(), limitingRoot.getObjectID());
    }
    FIDataModelVisualChooserModel chooserModel = new FIDataModelVisualChooserModel(dataModel, validator);
    return new ConsolidationAreaChooser(id, dataModel, chooserModel);
  }

  /**
   * Private so that construction goes through create, which keeps the chooser model and the
   * listener on the same data model.
   */
  private ConsolidationAreaChooser(@NotNull Identifier id,@NotNull TreeDataModel dataModel, @NotNull FIDataModelVisualChooserModel chooserModel) {
    super(id, chooserModel);
    this.chooserModel = chooserModel;

    modelListener = new SelectionUpdateListener<>(
            dataModel,
            chooserModel,
            propChosenValue()
    );
  }

  /**
   * Starts the chooser model before attaching the listener. deactivate reverses both with the same
   * listener instance.
   */
  @Override
  public void activate() {
    this.chooserModel.activate();
    this.chooserModel.addDataModelListener(modelListener);
  }

  @Override
  public void deactivate() {
    this.chooserModel.deactivate();
    this.chooserModel.removeDataModelListener(modelListener);
  }
}
