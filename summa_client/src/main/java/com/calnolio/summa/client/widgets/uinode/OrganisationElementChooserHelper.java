/*
 * Builds a chooser UI node over the organisation element data model that the given config reads
 * itself. Validator turns the config's selection check into a ValidationSummary. A
 * SelectionUpdateListener on the same model resets the chosen value on relevant changes. It is
 * registered only while the returned node is active.
 */
package com.calnolio.summa.client.widgets.uinode;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.organisationelement.OrganisationElementSelectionFieldConfig;
import com.calnolio.summa.shared.datamodel.OrganisationElementDataModel;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.ui_node.UINodeService;
import ln.ui_node._impl.ActivatableUINode;
import ln.ui_node.control.chooser.node.UINodeChooser;
import ln.ui_node.control.selection.ValidationAccess;
import ln.ui_node.control.selection.ValidationSummary;

import org.jetbrains.annotations.NotNull;

public class OrganisationElementChooserHelper {

  /**
   * Hands every selection, including null, to config.checkSelection. Normal return gives
   * VALID_STATE. A SelectionException becomes an invalid summary whose text is the exception's
   * localized message wrapped as global UI text.
   */
  public static final class Validator implements ValidationAccess<TreeDataNode> {

    private final OrganisationElementSelectionFieldConfig config;

    public Validator(@NotNull OrganisationElementSelectionFieldConfig config) {
      this.config = config;
    }

    @Override
    public ValidationSummary isValid(TreeDataNode selection) {
      try {
        config.checkSelection(selection);
        return ValidationSummary.VALID_STATE;
      } catch (SelectionException e) {
        return ValidationSummary.createInvalidSummary((Data) UIText.GLOBAL(e.getLocalizedMessage()));
      }
    }
  }

  @SuppressWarnings("ConstantConditions")
  public static ActivatableUINode createOrganisationElementChooser(@NotNull OrganisationElementSelectionFieldConfig config) {

    // The model comes from the config rather than DimensionAccess, and this one instance backs
    // both the chooser model and the listener.
    OrganisationElementDataModel organisationElementDataModel = config.readDataModel();

    FIDataModelChooserModel model = new FIDataModelChooserModel(organisationElementDataModel, new Validator(config));

    UINodeChooser chooser = UINodeService.get().getNodeFactory().newNodeChooser(null, model);

    SelectionUpdateListener listener = new SelectionUpdateListener(organisationElementDataModel, model, chooser.propChosenValue());

    // Activation turns the chooser model on and then adds the listener; deactivation turns it off
    // and then removes the listener.
    return new ActivatableUINode(chooser, (uiNode) -> {
      model.activate();
      model.addDataModelListener(listener);
    }, (uiNode) -> {
      model.deactivate();
      model.removeDataModelListener(listener);
    });
  }
}
