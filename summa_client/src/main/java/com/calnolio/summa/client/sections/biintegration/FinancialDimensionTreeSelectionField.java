/*
 * Offers a tree selection field for choosing a financial dimension subset from a partial view of
 * the BI integration tree data model. The constructor builds the shared TreeViewModel, and
 * initSelectionField wraps it in a sorted tree-table model inside a field model whose validator
 * rejects root nodes and nodes of any delegate class outside a fixed list. activate starts the
 * view model before the field, and deactivate stops them in reverse order.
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

class FinancialDimensionTreeSelectionField extends TreeSelectionField
{
    /**
     * Created once in the constructor and reused by activate, deactivate and every field model
     * that initSelectionField builds.
     */
    private final TreeViewModel treeViewModel;
    
    FinancialDimensionTreeSelectionField()
    {
        // The cast requires the data model registered for BIIntegrationDataModelGenerator to be a
        // TreeDataModel.
        TreeDataModel treeDataModel = (TreeDataModel) DataModelAccess.get(BIIntegrationDataModelGenerator.class);
        this.treeViewModel = new TreeViewModel(new PartialTreeDataModel(treeDataModel, 
                4110L));
    }
    
    public void initSelectionField()
    {
        // Passing nulls installs the field model without any object selection delegate.
        initSelectionField(null, null);
    }
    
    @Override
    public void activate()
    {
        // The view model is activated first so its data is live before the field activates.
        // deactivate reverses the order.
        treeViewModel.activate();        
        super.activate();
    }
        
    @Override
    public void deactivate()
    {
        super.deactivate();
        treeViewModel.deactivate();
    }
        
    public void initSelectionField(PanelModel model, String objectSelectionDelegatePropertyName)
    {
        setPopupSizeController(new UserViewConfigSelectionFieldPopupSizeController(
                "selectionFieldPopupSizeFinancialDimensions", getUIScaleContext()));
        DefaultTreeSelectionFieldModel selectionFieldModel = new DimensionSelectionFieldModel(
                new SortedLNTreeTableModel(treeViewModel),
                new NodeFormatModel(), null);

        // The delegate is set only when both arguments are non-null. If either is null, it is
        // skipped without any error.
        if (model != null && objectSelectionDelegatePropertyName != null)
        {
            selectionFieldModel.setObjectSelectionDelegate(model, objectSelectionDelegatePropertyName);
        }
        
        // Each call builds a new field model and popup size controller, replacing the previous
        // ones.
        setTreeSelectionFieldModel(selectionFieldModel);
    }

    private static class DimensionSelectionFieldModel extends DefaultTreeSelectionFieldModel
    {
        private DimensionSelectionFieldModel(LNTreeTableModel treeModel, LNTreeTableFormatModel formatModel, LNTreeTableControlModel controlModel)
        {
            super(treeModel, formatModel, controlModel, false);
            // Instance field initializers run before the rest of this constructor body, so
            // selectionValidator is already assigned here.
            setSelectionValidator(selectionValidator);
        }
        
        // Rejects a selected root node and any node that is not a dimension subset.
        private final TreeSelectionValidator selectionValidator = selectedNode ->
        {
            // The same message is used for both rejections below.
            UIText missingValueErrorMessage = UIText.DE("Bitte wählen Sie eine Dimension aus.");
            // A node whose tree path has no parent is a root. An empty selection skips this check,
            // and if it maps to no object it is accepted by the return below.
            if (!selectedNode.isEmpty() && selectedNode.getTreePath().getParentPath() == null)
            {
                throw new SelectionException(missingValueErrorMessage);
            }

            Object selectedObject = toObject(selectedNode);
            if (selectedObject == null)
            {
                return;
            }

            TreeDataNode selected = (TreeDataNode) selectedObject;
            // Delegate classes are matched by exact fully-qualified name, so a subclass not on the
            // list is rejected. For example, a node whose delegate is DefaultDimensionSubset
            // passes, and any other class name throws.
            if (!(Util.equals(selected.getDelegateClass(), "com.calnolio.summa.database.model.biintegration.financialdimensions.AccountDimensionSubset")
                    || Util.equals(selected.getDelegateClass(), "com.calnolio.summa.database.model.biintegration.financialdimensions.FinancialDimensionSubset")
                    || Util.equals(selected.getDelegateClass(), "com.calnolio.summa.database.model.biintegration.financialdimensions.PeriodDimensionSubset")
                    || Util.equals(selected.getDelegateClass(), "com.calnolio.summa.server.model.biintegration.financialdimensions.DefaultIdentifiableDimensionSubset")
                    || Util.equals(selected.getDelegateClass(), "com.calnolio.summa.database.model.biintegration.financialdimensions.DefaultDimensionSubset")
                    || Util.equals(selected.getDelegateClass(), "com.calnolio.summa.database.model.biintegration.financialdimensions.LegalEntityPartnerDimensionSubset")
                    || Util.equals(selected.getDelegateClass(), "com.calnolio.summa.database.model.biintegration.financialdimensions.ConsolidatableDimensionSubset")))
            {
                throw new SelectionException(missingValueErrorMessage);
            }
        };
    }
}
