package com.calnolio.summa.client.fi.fi_currency2.gui.selectionfields;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.AppFrameViewConfig;
import com.calnolio.lisa.application.viewconfig.UserViewConfigSelectionFieldPopupSizeController;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.selection.SelectionModel;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.combobox.DefaultTreeSelectionFieldModel;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableControlModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableFormatModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableModel;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.lisa.widgets.treetable.SortedLNTreeTableModel;
import com.calnolio.sarah.client.sections.PartialTreeDataModel;
import com.calnolio.sarah.client.view.FilterTreeViewModel;
import com.calnolio.sarah.client.view.TreeViewModel;
import com.calnolio.summa.client.serveraccess.DimensionAccess;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for fields capable of picking currencies below a currency root folder.
 *
 * @param <T> The expected type of selected nodes.
 */
abstract class CurrencySelectionFieldBase<T extends TreeDataNode>
    extends TreeSelectionField
{
    private TreeViewModel treeViewModel;

    protected CurrencySelectionFieldBase()
    {
        this(false);
    }

    /**
     * If deferTreeViewModel is true, doInitTreeViewModel must run before activate or either
     * initSelectionField method. Until then treeViewModel is null.
     */
    protected CurrencySelectionFieldBase(boolean deferTreeViewModel)
    {
        if(!deferTreeViewModel)
        {
            treeViewModel = createTreeViewModel();
        }
    }

    /**
     * Adds a listener to immediately respond to changes in the selected value.
     * @param listener Callback instance to receive events.
     */
    public void addSelectionListener(TreeSelectionFieldModel.SelectionListener listener)
    {
        getTreeSelectionFieldModel().addSelectionListener(listener);
    }

    /**
     * Removes a listener from receiving selection change events.
     * @param listener Callback instance to stop receiving events.
     */
    public void removeSelectionListener(TreeSelectionFieldModel.SelectionListener listener)
    {
        getTreeSelectionFieldModel().removeSelectionListener(listener);
    }

    protected void doInitTreeViewModel()
    {
        treeViewModel = createTreeViewModel();
    }

    @Override
    public final void activate()
    {
        // The tree model is activated before the field and deactivated after it, so it is live for
        // the whole time the field is active.
        treeViewModel.activate();
        super.activate();
    }

    @Override
    public final void deactivate()
    {
        super.deactivate();
        treeViewModel.deactivate();
    }

    public boolean isMultipleSelectionAllowed()
    {
        return false;
    }


    /**
     * Initializes the selection field without connecting it to a model.
     */
    public final void initSelectionField()
    {
        initSelectionField(null, null);
    }

    /**
     * Initializes the selection field, hyperlink to open the currencies section and a popup size controller.
     */
    public final void initSelectionFieldAndIncludeHyperLink(
        @Nullable final UIContext uiContext, @Nullable AppFrameViewConfig viewConfig)
    {
        initSelectionFieldAndIncludeHyperLink(null, null, uiContext, viewConfig);
    }

    /**
     * Initializes the selection field, hyperlink to open the currencies section and a popup size controller.
     *  @param panelModel The panel model of the connected selection model.
     * @param propertyId The property id of the connected selection model.
     * @param uiContext The ui context this field is opened in.
     * @param viewConfig The view configuration this field is opened in.
     */
    public final void initSelectionFieldAndIncludeHyperLink(
        @Nullable PanelModel panelModel, @Nullable String propertyId,
        @Nullable UIContext uiContext, @Nullable AppFrameViewConfig viewConfig)
    {
        // set selectionModel
        initSelectionField(panelModel, propertyId);

        // init currency hyperlink
        createCurrencyHyperlink().attachToField(this, uiContext, viewConfig);
    }

    /**
     * Attaches this field to a selection model.
     */
    public final void initSelectionField(@NotNull SelectionModel selectionModel)
    {
        // Both init methods and every subclass use the same key, so all currency fields share one
        // popup size setting.
        setPopupSizeController(new UserViewConfigSelectionFieldPopupSizeController("selectionFieldPopupSizeCurrencies", getUIScaleContext()));
        // tree model
        DefaultTreeSelectionFieldModel tsfModel =
            new SelectionValidatingTreeModel(
                new SortedLNTreeTableModel(treeViewModel), new NodeFormatModel(),
                null, true);
        tsfModel.setObjectSelectionDelegate(selectionModel);
        setTreeSelectionFieldModel(tsfModel);
    }

    /**
     * Attaches this field to a selection model.
     *
     * @param panelModel The panel model of the connected selection model, or {@code null}.
     * @param propertyId The property id of the connected selection model. Ignored if {@code panelModel}
     *                   or {@code propertyId} is {@code null}.
     */
    public final void initSelectionField(
        @Nullable PanelModel panelModel, @Nullable String propertyId)
    {
        setPopupSizeController(new UserViewConfigSelectionFieldPopupSizeController("selectionFieldPopupSizeCurrencies", getUIScaleContext()));
        // tree model
        DefaultTreeSelectionFieldModel tsfModel =
            new SelectionValidatingTreeModel(
                new SortedLNTreeTableModel(treeViewModel), new NodeFormatModel(),
                null, true);
        // Binding needs both values. With either one null the field works unbound, which is what
        // initSelectionField() relies on.
        if(panelModel != null && propertyId != null)
        {
            tsfModel.setObjectSelectionDelegate(panelModel, propertyId);
        }
        setTreeSelectionFieldModel(tsfModel);
    }

    public final void setSelectedCurrency(T node)
    {
        getTreeSelectionFieldModel().setSelection(getTreeSelectionFieldModel().toTreePath(node));
    }

    public final T getSelectedCurrency()
    {
        // Unchecked cast. It returns whatever node type the model holds for the current selection.
        return (T)getTreeSelectionFieldModel().toObject(getTreeSelectionFieldModel().getSelection());
    }

    /**
     * Sets the client property that allows multiple selection in this selection field.
     * @param multipleSelectionAllowed True to allow multiple selection; otherwise false.
     */
    public final void setMultipleSelection(boolean multipleSelectionAllowed)
    {
        putClientProperty("multipleSelectionAllowedChanged", multipleSelectionAllowed);
    }

    protected abstract long getCurrencyRootFolderOID();

    protected abstract void checkSelection(Object selectedNode) throws SelectionException;

    protected abstract boolean isNodeVisible(Object node);

    protected abstract CurrencySelectionHyperlink<T> createCurrencyHyperlink();

    private TreeViewModel createTreeViewModel()
    {
        PartialTreeDataModel treeModel = new PartialTreeDataModel(
            DimensionAccess.getInstance().getCurrency2TreeDataModel(),
            getCurrencyRootFolderOID());

        // The subclass's isNodeVisible decides which nodes below the root folder are shown. Nodes
        // for which it returns false are left out of the popup tree.
        return new FilterTreeViewModel(treeModel, this::isNodeVisible);
    }

    private class SelectionValidatingTreeModel
        extends DefaultTreeSelectionFieldModel
    {
        private SelectionValidatingTreeModel(LNTreeTableModel tsfTreeModel,
            LNTreeTableFormatModel formatModel, LNTreeTableControlModel tsfControlModel, boolean disabled)
        {
            super(tsfTreeModel, formatModel, tsfControlModel, disabled);

            // Converts the chosen path back to its node before validating it. A SelectionException
            // from checkSelection propagates out of the validator.
            setSelectionValidator(selectedPath ->
            {
                Object selectedNode = toObject(selectedPath);
                CurrencySelectionFieldBase.this.checkSelection(selectedNode);
            });
        }
    }
}
