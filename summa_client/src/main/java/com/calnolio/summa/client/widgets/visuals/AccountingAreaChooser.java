/*
 * Node chooser over the shared accounting-area data model. The create factory wraps that model in
 * a visual chooser model using the given selection validator. A selection-update listener links
 * the data model, the chooser model and the chosen-value property. It is attached on activate and
 * detached on deactivate, so the chosen value follows data model changes only while the chooser is
 * active.
 */
package com.calnolio.summa.client.widgets.visuals;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.base.ConsolidatableElementSelectionFieldConfig;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.widgets.uinode.SelectionUpdateListener;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.accountingarea.AccountingAreaDataModel;

import ln.base_data.text.Identifier;
import ln.ui_node.Activatable;
import ln.ui_visual.control.chooser.nodechooser.NodeChooser;

import org.jetbrains.annotations.NotNull;

public class AccountingAreaChooser extends NodeChooser<TreeDataNode> implements Activatable {
  private final FIDataModelVisualChooserModel chooserModel;
  private final DataModelListener modelListener;

  @NotNull
  public static AccountingAreaChooser create(@NotNull Identifier id, @NotNull ConsolidatableElementSelectionFieldConfig.SelectionValidator validator) {
    AccountingAreaDataModel dataModel = DimensionAccess.getInstance().getAccountingAreaDataModel();
    FIDataModelVisualChooserModel chooserModel = new FIDataModelVisualChooserModel(dataModel, validator);
    return new AccountingAreaChooser(id, dataModel, chooserModel);
  }

  /**
   * Private so that construction goes through create, which builds the chooser model on the same
   * data model the listener watches.
   */
  private AccountingAreaChooser(@NotNull Identifier id, @NotNull TreeDataModel dataModel, @NotNull FIDataModelVisualChooserModel chooserModel) {
    super(id, chooserModel);
    this.chooserModel = chooserModel;

    modelListener = new SelectionUpdateListener<>(
            dataModel,
            chooserModel,
            propChosenValue()
    );
  }

  /**
   * Starts the chooser model before attaching the listener. deactivate reverses both steps with
   * the same listener instance.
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
