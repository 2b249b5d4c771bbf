/*
 * Node chooser over an organisation-element data model supplied by the field config. Validation
 * comes from the organisation element chooser helper's validator for the same config. A
 * selection-update listener links that data model, the chooser model and the chosen-value
 * property. It is attached on activate and detached on deactivate.
 */
package com.calnolio.summa.client.widgets.visuals;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.organisationelement.OrganisationElementSelectionFieldConfig;
import com.calnolio.summa.client.widgets.uinode.OrganisationElementChooserHelper;
import com.calnolio.summa.client.widgets.uinode.SelectionUpdateListener;
import com.calnolio.summa.shared.datamodel.OrganisationElementDataModel;

import ln.base_data.text.Identifier;
import ln.ui_node.Activatable;
import ln.ui_visual.control.chooser.nodechooser.NodeChooser;

import org.jetbrains.annotations.NotNull;

public class OrganisationElementChooser extends NodeChooser<TreeDataNode> implements Activatable {
  private final FIDataModelVisualChooserModel chooserModel;
  private final DataModelListener modelListener;

  @NotNull
  public static OrganisationElementChooser create(@NotNull Identifier id, @NotNull OrganisationElementSelectionFieldConfig fieldConfig) {
    // The data model is read from the field config, so each chooser uses the model its config
    // provides.
    OrganisationElementDataModel dataModel = fieldConfig.readDataModel();
    FIDataModelVisualChooserModel chooserModel = new FIDataModelVisualChooserModel(dataModel, new OrganisationElementChooserHelper.Validator(fieldConfig));
    return new OrganisationElementChooser(id, dataModel, chooserModel);
  }

  /**
   * Private so that construction goes through create, which gives the chooser model and the
   * listener the same data model.
   */
  private OrganisationElementChooser(@NotNull Identifier id, @NotNull OrganisationElementDataModel dataModel, @NotNull FIDataModelVisualChooserModel chooserModel) {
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
