/*
 * Node chooser over the currency tree, limited to the subtree under a root chosen from the field
 * config. Validation comes from the currency chooser helper's validator for the same config. A
 * selection-update listener links the partial model, the chooser model and the chosen-value
 * property. It is attached on activate and detached on deactivate.
 */
package com.calnolio.summa.client.widgets.visuals;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.client.sections.PartialTreeDataModel;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.summa.client.fi.fi_currency2.gui.selectionfields.CurrencySelectionField;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.widgets.uinode.CurrencyChooserHelper;
import com.calnolio.summa.client.widgets.uinode.SelectionUpdateListener;

import ln.base_data.text.Identifier;
import ln.ui_node.Activatable;
import ln.ui_visual.control.chooser.nodechooser.NodeChooser;

import org.jetbrains.annotations.NotNull;

public class CurrencyChooser extends NodeChooser<TreeDataNode> implements Activatable {
  private final FIDataModelVisualChooserModel chooserModel;
  private final DataModelListener modelListener;

  @NotNull
  public static CurrencyChooser create(@NotNull Identifier id, @NotNull CurrencySelectionField.Config fieldConfig) {
    // The root OID comes from the helper for this config, so only currencies under that node are
    // offered.
    PartialTreeDataModel dataModel = new PartialTreeDataModel((DimensionAccess.getInstance().getCurrency2TreeDataModel()), CurrencyChooserHelper.getRootOID(fieldConfig));
    FIDataModelVisualChooserModel chooserModel = new FIDataModelVisualChooserModel(dataModel, new CurrencyChooserHelper.Validator(fieldConfig));

    return new CurrencyChooser(id, dataModel, chooserModel);
  }

  /**
   * Private so that construction goes through create, which builds the listener and the chooser
   * model on the same partial model.
   */
  private CurrencyChooser(@NotNull Identifier id, @NotNull PartialTreeDataModel dataModel, @NotNull FIDataModelVisualChooserModel chooserModel) {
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
   * instance.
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
