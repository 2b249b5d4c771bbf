/*
 * Offers a tree selection field over the ETL process hierarchy, taken from the shared data model
 * for ETLProcessNodeDataModelGenerator. One of the initSelectionField overloads must run first,
 * because only the selection-model variant installs the popup size controller and the tree field
 * model. Its validator accepts an empty selection, or a node whose delegate class is one of the
 * two ETL process node classes, and rejects anything else. activate and deactivate also switch the
 * underlying tree view model on and off.
 */
package com.calnolio.summa.client.widgets;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.application.viewconfig.UserViewConfigSelectionFieldPopupSizeController;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.selection.DefaultSelectionModel;
import com.calnolio.lisa.selection.PanelSelectionModel;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.selection.SelectionModel;
import com.calnolio.lisa.widgets.combobox.DefaultTreeSelectionFieldModel;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldTreePath;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.lisa.widgets.treetable.SortedLNTreeTableModel;
import com.calnolio.sarah.client.communication.framework.datamodel.DataModelAccess;
import com.calnolio.sarah.client.view.TreeViewModel;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.shared.communication.datamodel.ETLProcessNodeDataModelGenerator;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_util.Util;

/**
 * Uses the ETL hierarchy
 */
public class ETLProcessSelectionField extends TreeSelectionField
{
   /**
    * Created per instance when the field is constructed, but the view model is only activated
    * through activate.
    */
   private final TreeViewModel treeViewModel = new TreeViewModel(
      (TreeDataModel) DataModelAccess.get(ETLProcessNodeDataModelGenerator.class));

   /**
    * @param panelModel the panel model
    * @param componentID the component id
    */
   public void initSelectionField(PanelModel panelModel, String componentID)
   {
      // Selections are routed to the panel model under the given component ID.
      initSelectionField(new PanelSelectionModel(panelModel, componentID));
   }

   /**
    * initialize with default selection model
    */
   public void initSelectionField()
   {
      initSelectionField(new DefaultSelectionModel());
   }

   /**
    * @param selectionModel the selection model
    */
   public void initSelectionField(SelectionModel selectionModel)
   {
      // The popup size is persisted in the user's view config under this key.
      setPopupSizeController(new UserViewConfigSelectionFieldPopupSizeController(
         "selectionFieldPopupSizeETLProcess", getUIScaleContext()));

      final DefaultTreeSelectionFieldModel typeIDSelectionFieldModel = new DefaultTreeSelectionFieldModel(
         new SortedLNTreeTableModel(treeViewModel), new NodeFormatModel(), null, true);

      // Returning from the validator accepts the selection; throwing SelectionException rejects it
      // and supplies the message shown.
      typeIDSelectionFieldModel.setSelectionValidator(selection ->
      {
         // Accepting the empty path lets the user clear the field.
         if (TreeSelectionFieldTreePath.EMPTY.equals(selection))
            return;

         Object selectedObject = typeIDSelectionFieldModel.toObject(selection);
         // Both alternatives require an IdentifiableView, so any other object, such as a grouping
         // node, fails and reaches the throw below.
         if ((selectedObject instanceof IdentifiableView &&
            Util.equals(((IdentifiableView) selectedObject).getDelegateClass(), "com.calnolio.summa.database.etl.fsa.DOMETLProcessNode"))
            || (selectedObject instanceof IdentifiableView &&
               Util.equals(((IdentifiableView) selectedObject).getDelegateClass(), "com.calnolio.summa.database.etl.fsa.AppETLProcessNode")))
            return;
         throw new SelectionException((Data) UIText.DE(("Bitte w\u00e4hlen Sie eine Datenquelle!")));
      });

      typeIDSelectionFieldModel.setObjectSelectionDelegate(selectionModel);
      setTreeSelectionFieldModel(typeIDSelectionFieldModel);
   }

   @Override
   public void activate()
   {
      super.activate();
      // super is activated before the view model, and deactivate keeps that same order.
      treeViewModel.activate();
   }

   @Override
   public void deactivate()
   {
      super.deactivate();
      treeViewModel.deactivate();
   }
}
