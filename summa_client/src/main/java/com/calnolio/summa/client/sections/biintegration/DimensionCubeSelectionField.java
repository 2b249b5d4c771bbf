/*
 * Provides a tree selection field for picking a BI cube from the BI integration tree data model,
 * through a partial tree view model. The field's activate and deactivate also switch that view
 * model on and off. initSelectionField must run before use: it installs the popup sizing, a sorted
 * tree model and a validator that allows only cube nodes. It can also bind the selection to a
 * panel model key.
 */
package com.calnolio.summa.client.sections.biintegration;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.UserViewConfigSelectionFieldPopupSizeController;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.widgets.combobox.DefaultTreeSelectionFieldModel;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField;
import com.calnolio.lisa.widgets.combobox.TreeSelectionValidator;
import com.calnolio.lisa.widgets.treetable.LNTreeTableControlModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableFormatModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableModel;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.lisa.widgets.treetable.SortedLNTreeTableModel;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.sections.PartialTreeDataModel;
import com.calnolio.sarah.client.view.TreeViewModel;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.shared.communication.datamodel.BIIntegrationDataModelGenerator;

import ln.base_data.i18n.UIText;
import ln.base_util.Util;

class DimensionCubeSelectionField
    extends TreeSelectionField
{

  /**
   * Tree selection model whose validator rejects any selection that is not a cube node.
   */
  private static class CubeSelectionFieldModel
      extends DefaultTreeSelectionFieldModel
  {

    private final TreeSelectionValidator cubeValidator = path -> {
        final UIText errorMsg =
            UIText.DE("Bitte wählen Sie einen Cube aus."); //$NON-NLS-1$
        // A non-empty path whose tree path has no parent is rejected. In the shown tree, those are
        // nodes at the top level.
        if (!path.isEmpty() && path.getTreePath().getParentPath() == null) {
            throw new SelectionException(errorMsg);
        }
        final Object object = toObject(path);
        // A path with no object, such as a cleared selection, is accepted.
        if (object == null) return;
        final TreeDataNode node = (TreeDataNode)object;
        // Only the two cube delegate classes named here are accepted. Any other node, such as a
        // folder, gets the same "please choose a cube" error.
        if (Util.equals(node.getDelegateClass(),
            "com.calnolio.summa.database.model.biintegration.financialcubes.FinancialViewCube")) return; //$NON-NLS-1$
        if (Util.equals(node.getDelegateClass(),
            "com.calnolio.summa.database.model.biintegration.financialcubes.FinancialPostingCube")) return; //$NON-NLS-1$
        throw new SelectionException(errorMsg);
      };

    private CubeSelectionFieldModel(final LNTreeTableModel treeTableModel,
        final LNTreeTableFormatModel formatModel,
        final LNTreeTableControlModel controlModel)
    {
      // The fourth superclass argument is passed as false.
      super(treeTableModel, formatModel, controlModel, false);
      setSelectionValidator(cubeValidator);
    }
  }

  private final TreeViewModel treeViewModel;

  DimensionCubeSelectionField() {
    // The tree is fetched once when the field is built. The number passed to PartialTreeDataModel
    // selects which part of the tree is shown.
    final TreeDataModel model =
        (TreeDataModel) DataModelAccess.get(BIIntegrationDataModelGenerator.class);
    final PartialTreeDataModel partialTreeDataModel =
        new PartialTreeDataModel(model, 4120L);
    treeViewModel =
        new TreeViewModel(partialTreeDataModel);
  }

  public void initSelectionField() {
    initSelectionField(null, null);
  }

  @Override
  public void activate()
  {
    // The view model is activated before the field and deactivated after it, so the tree data is
    // live for as long as the field is active.
    treeViewModel.activate();
    super.activate();
  }

  @Override
  public void deactivate()
  {
    super.deactivate();
    treeViewModel.deactivate();
  }

  // this way we can get the cube as object selection delegate
  public void initSelectionField(final PanelModel model, final String modelKey) {
    // The popup size is stored in the user view config under its own key, so it is remembered
    // separately from other selection fields.
    setPopupSizeController(
        new UserViewConfigSelectionFieldPopupSizeController(
            "selectionFieldPopupSizeFinancialViewCubes", //$NON-NLS-1$
            getUIScaleContext()));
    final DefaultTreeSelectionFieldModel selectionFieldModel =
        new CubeSelectionFieldModel(
            new SortedLNTreeTableModel(treeViewModel), new NodeFormatModel(),
            null);
    // The object selection delegate is set only when both the model and the key are given. The
    // no-argument variant leaves the selection unbound.
    if (model != null && modelKey != null) {
      selectionFieldModel.setObjectSelectionDelegate(model, modelKey);
    }
    setTreeSelectionFieldModel(selectionFieldModel);
  }

}
