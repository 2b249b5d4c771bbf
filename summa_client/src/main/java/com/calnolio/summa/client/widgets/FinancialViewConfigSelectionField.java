/*
 * Offers a tree selection field for financial view configurations. The shared
 * FinancialViewConfigDMG model is wrapped in a PartialTreeDataModel and shown through a
 * TreeViewModel. initSelectionField installs a persisted width controller, a popup size controller
 * and a validator, then sets the field model. The validator accepts an empty selection and rejects
 * anything that is not a FinancialViewConfigNode. It also rejects a node that carries a non-NIL
 * error or permission message, using that message as the rejection text. The lifecycle methods
 * forward activation and UI-scale changes to the view model and the popup size controller.
 */
package com.calnolio.summa.client.widgets;

import com.calnolio.lisa.application.viewconfig.UserViewConfigComponentWidthController;
import com.calnolio.lisa.application.viewconfig.UserViewConfigSelectionFieldPopupSizeController;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.selection.SelectionModel;
import com.calnolio.lisa.widgets.combobox.DefaultTreeSelectionFieldModel;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.lisa.widgets.treetable.SortedLNTreeTableModel;
import com.calnolio.lisa.widgets.util.ResizableComponent;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.sections.PartialTreeDataModel;
import com.calnolio.sarah.client.view.TreeViewModel;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.shared.communication.datamodel.FinancialViewConfigDMG;
import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfigNode;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

/**
 * This component displays and manages a treeselectionfield for a financial view configuration tree
 */
public class FinancialViewConfigSelectionField extends TreeSelectionField
{
   /**
    * The partial model sits between the shared data model and the view model, so the field sees it
    * rather than the full model.
    */
   private final PartialTreeDataModel partialTreeDataModel = new PartialTreeDataModel(
      (TreeDataModel) DataModelAccess.get(FinancialViewConfigDMG.class));
   private final TreeViewModel treeViewModel = new TreeViewModel(partialTreeDataModel);
   /**
    * Kept as a field so the same controller can be activated, deactivated and told about scale
    * changes; getUIScaleContext is called during field initialisation, before the constructor
    * body.
    */
   private final UserViewConfigSelectionFieldPopupSizeController popupSizeController = new UserViewConfigSelectionFieldPopupSizeController(
         "selectionFieldPopupSizeFinancialViewConfig", getUIScaleContext());

   /**
    * @param selectionModel the selection model
    */
   public void initSelectionField(SelectionModel selectionModel)
   {
      // The width is persisted under this key, and the resize handle sits on the left edge.
      setComponentWidthController(new UserViewConfigComponentWidthController("componentWidthViewConfig"),
         ResizableComponent.ResizePosition.LEFT);

      setPopupSizeController(popupSizeController);

      final DefaultTreeSelectionFieldModel typeIDSelectionFieldModel = new DefaultTreeSelectionFieldModel(
         new SortedLNTreeTableModel(treeViewModel), new NodeFormatModel(), null, false);

      typeIDSelectionFieldModel.setSelectionValidator(selection ->
      {
         Object selectedObject = typeIDSelectionFieldModel.toObject(selection);

         // A null object is accepted, so clearing the field is not rejected.
         if (selectedObject == null)
            return;

         if (!(selectedObject instanceof FinancialViewConfigNode))
         {
            throw new SelectionException((Data) UIText.DE(("Bitte w\u00e4hlen Sie eine Konfiguration!")));
         }

         // A non-NIL message marks a configuration that cannot be chosen, and the message itself
         // becomes the text shown to the user.
         if (!((FinancialViewConfigNode) selectedObject).getErrorPermissionMessage().isNIL())
            throw new SelectionException((Data) ((FinancialViewConfigNode) selectedObject).getErrorPermissionMessage());
      });
      typeIDSelectionFieldModel.setObjectSelectionDelegate(selectionModel);
      setTreeSelectionFieldModel(typeIDSelectionFieldModel);
   }

   @Override
   public void uiScaleContextChanged(UIScaleContext uiScaleContext)
   {
      super.uiScaleContextChanged(uiScaleContext);
      // Forwarded so the popup size follows the new scale, as well as the field itself.
      popupSizeController.uiScaleContextChanged(uiScaleContext);
   }

   @Override
   public void activate()
   {
      // The view model and popup controller are activated before super; on deactivate super goes
      // first, then the view model, then the controller.
      treeViewModel.activate();
      popupSizeController.activate();
      super.activate();
   }

   @Override
   public void deactivate()
   {
      super.deactivate();
      treeViewModel.deactivate();
      popupSizeController.deactivate();
   }
}
