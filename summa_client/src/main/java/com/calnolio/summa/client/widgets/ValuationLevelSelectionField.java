package com.calnolio.summa.client.widgets;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.application.viewconfig.UserViewConfigSelectionFieldPopupSizeController;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.selection.DefaultSelectionModel;
import com.calnolio.lisa.selection.PanelSelectionModel;
import com.calnolio.lisa.selection.SelectionModel;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.combobox.DefaultTreeSelectionFieldModel;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldTreePath;
import com.calnolio.lisa.widgets.treetable.LNTreeTableModel;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.sarah.client.sections.PartialTreeDataModel;
import com.calnolio.sarah.client.view.FilterTreeViewModel;
import com.calnolio.sarah.client.view.TreeViewModel;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.Nullable;

/**
 * Editable Selection Field for ValuationLevel-Trees.
 */
public class ValuationLevelSelectionField extends TreeSelectionField {

    /**
     * Default Constructor. The selection field model must be set via one of the init methods!
     */
    public ValuationLevelSelectionField() {
        // The key string names where this field's popup size is kept in the user view config,
        // together with the UI scale context. Fields built with the same key share that entry.
        setPopupSizeController(new UserViewConfigSelectionFieldPopupSizeController(
            "selectionFieldPopupSizeValuationLevels",
            getUIScaleContext()));
    }

    /**
     * Set the current selected Valuation-Level in the Selectionfield.
     * Falls back to the default booking valuation level if the given one is not in the tree.
     * @param valuationLevel New Valuation-Level
     */
    public void setValuationLevel(final IdentifiableView valuationLevel) {
        // The state is captured before activating, so a field that was inactive is deactivated
        // again at the end. Callers see no lasting change in activation.
        final boolean wasActivated = isActivated();
        if (!isActivated()) {
            activate();
        }

        TreeSelectionFieldTreePath path = getTreeSelectionFieldModel()
                .toTreePath(valuationLevel);
        // An empty path means the level is not in the offered tree, for example because the root
        // or the write filter hides it. The default booking valuation level is used instead, and
        // that lookup can itself give an empty path.
        if (path.isEmpty()) {
            path = getTreeSelectionFieldModel().toTreePath(
                DimensionAccess.getInstance().getValuationLevelTreeDataModel().getDefaultBookingValuationLevel(
                    DimensionAccess.readDefaultValuationLevelLockedForManualBookingsBooleanSupplier));
        }

        // This runs while the field is activated.
        getTreeSelectionFieldModel().setSelection(path);

        if (!wasActivated) {
            deactivate();
        }
    }

    /**
     * @see TreeSelectionField#getSelectedItem()
     * @return selected item or {@code null}
     */
    @Nullable
    public ValuationLevelTreeDataNode getSelectedValuationLevel() {
        // The field's selected item is a tree path, not a node, so it is mapped back through the
        // model. The cast assumes every node this model offers is a ValuationLevelTreeDataNode.
        final Object selectedItem = super.getSelectedItem();
        if (selectedItem == null) {
            return null;
        }
        final TreeSelectionFieldTreePath selectedPath = (TreeSelectionFieldTreePath)selectedItem;
        return (ValuationLevelTreeDataNode)getTreeSelectionFieldModel().toObject(selectedPath);
    }

    /**
     * Call this method if you want to initialize the selection field and attach the default hyperlink.
     * @see #initSelectionField(ValuationLevelSelectionFieldConfig, PanelModel, String)
     * @param config the {@link ValuationLevelSelectionFieldConfig}
     * @param factbookModel the panel model
     * @param hyperlinkSectionId the section id
     * @param uiContext the context to attach the hyperlink to
     */
    public void initSelectionFieldWithHyperlink(final ValuationLevelSelectionFieldConfig config,
                                                final PanelModel factbookModel,
                                                final String hyperlinkSectionId,
                                                final UIContext uiContext) {
        // The model is set first, so the link is attached to a field that already has its tree.
        initSelectionField(config, factbookModel, hyperlinkSectionId);
        openHyperlink(uiContext);
    }

    /**
     * call this method if you want to initialize the selection field with a panel selection model.
     * @param config the {@link ValuationLevelSelectionFieldConfig}
     * @param factbookModel the panel model the selection is communicated via
     * @param customSectionId the section id passed to the panel selection model
     */
    public void initSelectionField(final ValuationLevelSelectionFieldConfig config,
                                   final PanelModel factbookModel,
                                   final String customSectionId) {
        // The selection is communicated via the panel model under the given section id.
        initSelectionField(config, new PanelSelectionModel(factbookModel, customSectionId));
    }

    /**
     * Call this method if you just want to init this selection field without any parent panel model.
     * @param config the {@link ValuationLevelSelectionFieldConfig}
     */
    public void initSelectionField(final ValuationLevelSelectionFieldConfig config) {
        initSelectionField(config, new DefaultSelectionModel());
    }

    /**
     * Call this method if you want to initialize the selection field and attach the default hyperlink.
     * @see #initSelectionField(ValuationLevelSelectionFieldConfig, SelectionModel)
     * @param config the {@link ValuationLevelSelectionFieldConfig}
     * @param uiContext the context to attach the hyperlink to
     */
    public void initSelectionFieldWithHyperlink(final ValuationLevelSelectionFieldConfig config,
                                                final UIContext uiContext) {
        initSelectionField(config, new DefaultSelectionModel());
        openHyperlink(uiContext);
    }

    /**
     * Initializes the selection field with the given selection delegate.
     * @param config the {@link ValuationLevelSelectionFieldConfig}
     * @param selectionDelegate any selection model
     */
    public void initSelectionField(final ValuationLevelSelectionFieldConfig config,
                                   final SelectionModel selectionDelegate) {
        // The delegate is set on the model before the model is handed to the field.
        final ValuationLevelTreeSelectionModel model = new ValuationLevelTreeSelectionModel(config);
        model.setObjectSelectionDelegate(selectionDelegate);
        // The tree opens fully expanded whenever the popup is shown.
        this.setExpandAllOnPopupShow(true);
        setTreeSelectionFieldModel(model);
    }

    /**
     * allows to replace the current {@link ValuationLevelSelectionFieldConfig}.
     * @param config the new {@link ValuationLevelSelectionFieldConfig}
     */
    public void setConfig(final ValuationLevelSelectionFieldConfig config) {
        ((ValuationLevelTreeSelectionModel)getTreeSelectionFieldModel()).setConfig(config);
    }

    private void openHyperlink(final UIContext uiContext) {
        new EditValuationLevelsLink().attachTo(this, uiContext);
    }

    /**
     * Holds one tree entry built from the current config. Replacing the config rebuilds the data
     * model, the view model and the entry.
     */
    private static class ValuationLevelTreeSelectionModel extends DefaultTreeSelectionFieldModel {

        private ValuationLevelSelectionFieldConfig config;

        /**
         * Constructor.
         * @param config the {@link ValuationLevelSelectionFieldConfig}
         */
        public ValuationLevelTreeSelectionModel(final ValuationLevelSelectionFieldConfig config) {
            // This builds the first tree entry.
            this.setConfig(config);

            // Each checked path is turned back into its node, so the config only ever checks
            // nodes. A path with no node reaches the config as null, which is allowed only for
            // configs that permit null.
            this.setSelectionValidator(path -> this.config.checkSelection(this.toObject(path)));
        }

        /**
         * setter for selection field config.
         * @param config the {@link ValuationLevelSelectionFieldConfig}
         */
        public void setConfig(final ValuationLevelSelectionFieldConfig config) {
            this.config = config;
            // Drops the entry added by the previous call, so repeated setConfig calls leave
            // exactly one tree entry.
            removeLastEntry();
            final LNTreeTableModel valuationLevelModel = createViewModel(createDataModel());
            // The final flag is false only for Root.ROOT and true for both narrowed roots.
            add(valuationLevelModel,
                valuationLevelModel,
                new NodeFormatModel(),
                null,
                (Data) UIText.DE("Bewertungsebenen"),
                Symbol.VALUATIONLEVEL_16,
                UIText.NIL,
                config.getRoot() != ValuationLevelSelectionFieldConfig.Root.ROOT);
        }

        /**
         * Builds a partial view over the shared valuation level tree.
         */
        private TreeDataModel createDataModel() {
            // the root obtained from the config decides which part of the valuation level tree is offered
            final PartialTreeDataModel valuationLevelModel = new PartialTreeDataModel(
                DimensionAccess.getInstance().getValuationLevelTreeDataModel());
            switch (config.getRoot()) {
                // only the valuation levels, no groups
                case VALUATION_LEVEL_ROOT: {
                    // The fixed id is looked up in the shared tree and its node becomes the
                    // visible root. The lookup is repeated on every setConfig.
                    valuationLevelModel.setFirstRepresentantAsRoot(DimensionAccess.getInstance()
                            .getValuationLevelTreeDataModel().getValuationLevelOrFolder(1127L));
                    break;
                }
                // only the groups, no valuation levels
                case VALUATION_LEVEL_GROUP_ROOT: {
                    valuationLevelModel.setFirstRepresentantAsRoot(DimensionAccess.getInstance()
                            .getValuationLevelTreeDataModel().getValuationLevelOrFolder(1126L));
                    break;
                }
                // Root.ROOT lands here and keeps the whole tree.
                default: {
                    break;
                }
            }
            return valuationLevelModel;
        }

        private LNTreeTableModel createViewModel(final TreeDataModel valuationLevelModel) {
            // With write access required, nodes are filtered per permission. Without it, every
            // node of the data model is shown.
            if (config.needsWriteAccess()) {
                return new FilterTreeViewModel(valuationLevelModel, node -> {
                    final IdentifiableView valuationLevelNode = (IdentifiableView) node;
                    final boolean writeAccess = true;
                    // A folder stays visible if write permission is granted on its children. Every
                    // other node, including a group, needs write permission on the node itself.
                    if (isFolder(valuationLevelNode)) {
                        return SummaPermissions.hasGrantedValuationLevelChildPermission(
                                valuationLevelNode, writeAccess);
                    }
                    return SummaPermissions.isValuationLevelAccessPermissionGranted(
                            valuationLevelNode, writeAccess);
                });
            } else {
                return new TreeViewModel(valuationLevelModel);
            }
        }

        /**
         * Only group folders and delta folders count as folders. A ValuationLevelGroup node is not
         * a folder here.
         */
        private boolean isFolder(final IdentifiableView node) {
            return "com.calnolio.summa.database.model.datalevel.ValuationLevelGroupFolder"
                    .equals(node.getDelegateClass())
                || "com.calnolio.summa.database.model.datalevel.ValuationLevelDeltaFolder"
                    .equals(node.getDelegateClass());

        }
    }
}
