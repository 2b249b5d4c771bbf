package com.calnolio.summa.client.fi.fi_conso2.selectionfields.organisationelement;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.UserViewConfigSelectionFieldPopupSizeController;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.selection.SelectionModel;
import com.calnolio.lisa.widgets.combobox.DefaultTreeSelectionFieldModel;
import com.calnolio.lisa.widgets.combobox.SelectionFieldValidator;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField;
import com.calnolio.lisa.widgets.combobox.TreeSelectionFieldTreePath;
import com.calnolio.lisa.widgets.treetable.LNTreeTableControlModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableFormatModel;
import com.calnolio.lisa.widgets.treetable.LNTreeTableModel;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.lisa.widgets.treetable.SortedLNTreeTableModel;
import com.calnolio.sarah.client.sections.PartialTreeDataModel;
import com.calnolio.sarah.client.view.TreeViewModel;
import com.calnolio.summa.client.fi.fi_conso2.selectionfields.base.ConsolidatableElementPartialTreeDataModel;
import com.calnolio.summa.shared.datamodel.OrganisationElementDataModel;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;

import javax.swing.tree.TreePath;

import org.jetbrains.annotations.Nullable;

/**
 * <p>
 * The <code>OrganisationElementSelectionField</code> is a selection field to search, show, and select elements from a {@link OrganisationElementDataModel}.
 * The selection field is configured by one of the <code>initSelectionField</code> methods or by
 * {@link #setConfig(OrganisationElementSelectionFieldConfig)}.
 * </p>
 */
public class OrganisationElementSelectionField extends TreeSelectionField {
    private OrganisationElementSelectionFieldConfig config;
    private SelectionFieldValidator<Object> validator;

    /**
     * dataModel and treeViewModel stay null until setConfig runs. Calling activate, deactivate or
     * setRootConsolidatable before that throws NullPointerException.
     */
    private PartialTreeDataModel dataModel;
    private TreeViewModel treeViewModel;

    public OrganisationElementSelectionField() {
        super();
        setPrototypeDisplayValue("Anteil A - Tochter 1 GmbH");
    }

    @Override
    public void activate() {
        // The tree view model is activated before the field and deactivated after it, so it is
        // live for the whole time the field is active.
        treeViewModel.activate();
        super.activate();
    }

    @Override
    public void deactivate() {
        super.deactivate();
        treeViewModel.deactivate();
    }

    /**
     * This acts on the current data model only. The next setConfig creates a new data model, so
     * the root must be set again after re-initialising.
     */
    public void setRootConsolidatable(IdentifiableView consolidatable) {
        dataModel.setFirstRepresentantAsRoot(consolidatable);
    }

    public void initSelectionField(OrganisationElementSelectionFieldConfig config) {
        initSelectionField(config, null);
    }

    public void initSelectionField(OrganisationElementSelectionFieldConfig config, @Nullable SelectionFieldValidator<Object> validator) {
        // The validator is stored in a field and read on every selection check, not captured when
        // the model is built. The latest init call's validator applies, and null means only the
        // config check runs.
        this.validator = validator;
        setConfig(config);
        setTreeSelectionFieldModel(createSelectionFieldModel());
    }

    /**
     * Initializes this SelectionField with a given config, a {@link PanelModel} and a property.
     *
     * @param config               the OrganisationElementSelectionFieldConfig to configure this SelectionField
     * @param panelModel           the PanelModel
     * @param organisationElementId the property ID of a property of the PanelModel
     * @see #initSelectionField(OrganisationElementSelectionFieldConfig, PanelModel, String, SelectionFieldValidator)
     */
    public void initSelectionField(OrganisationElementSelectionFieldConfig config, PanelModel panelModel, String organisationElementId) {
        initSelectionField(config, panelModel, organisationElementId, null);
    }

    /**
     * Initializes this SelectionField with a given config, a {@link PanelModel}, a property and a validator. The selection is delegated to the
     * <code>panelModel</code>.
     *
     * @param config               the OrganisationElementSelectionFieldConfig to configure this SelectionField
     * @param panelModel           the PanelModel
     * @param OrganisationElementId the property ID of a property of the PanelModel
     * @param validator            a {@link SelectionFieldValidator} to validate the selection
     */
    public void initSelectionField(OrganisationElementSelectionFieldConfig config, PanelModel panelModel, String OrganisationElementId,
                                   @Nullable SelectionFieldValidator validator) {
        this.validator = validator;
        setConfig(config);
        DefaultTreeSelectionFieldModel treeSelectionModel = createSelectionFieldModel();
        // Selected objects are written to the panelModel property named by OrganisationElementId,
        // not kept only in the field.
        treeSelectionModel.setObjectSelectionDelegate(panelModel, OrganisationElementId);
        setTreeSelectionFieldModel(treeSelectionModel);
    }

    /**
     * Initializes this SelectionField with a given config and a {@link SelectionModel}.
     *
     * @param config               the OrganisationElementSelectionFieldConfig to configure this SelectionField
     * @param selectionModel       the SelectionModel instance
     * @param isObjectSelectionModel whether the selection is delegated to the <code>selectionModel</code> as object or as tree path
     * @see #initSelectionField(OrganisationElementSelectionFieldConfig, SelectionModel, boolean, SelectionFieldValidator)
     */
    public void initSelectionField(OrganisationElementSelectionFieldConfig config, SelectionModel selectionModel, boolean isObjectSelectionModel) {
        initSelectionField(config, selectionModel, isObjectSelectionModel, null);
    }

    /**
     * Initializes this SelectionField with a given config, a {@link SelectionModel} and a validator.
     *
     * @param config               the OrganisationElementSelectionFieldConfig
     * @param selectionModel       the SelectionModel instance
     * @param isObjectSelectionModel whether the selection is delegated to the <code>selectionModel</code> as object or as tree path
     * @param validator            the {@link SelectionFieldValidator}
     */
    public void initSelectionField(OrganisationElementSelectionFieldConfig config, SelectionModel selectionModel, boolean isObjectSelectionModel,
                                   @Nullable SelectionFieldValidator validator) {
        this.validator = validator;
        setConfig(config);
        DefaultTreeSelectionFieldModel treeSelectionModel = createSelectionFieldModel();
        // true delegates the selected object; false delegates the tree path.
        if (isObjectSelectionModel) {
            treeSelectionModel.setObjectSelectionDelegate(selectionModel);
        } else {
            treeSelectionModel.setTreePathSelectionDelegate(selectionModel);
        }
        setTreeSelectionFieldModel(treeSelectionModel);
    }

    /**
     * Each call fetches the data model and builds a new tree view model. An already installed
     * field model keeps wrapping the previous tree view model. Its selection check, however, reads
     * the new config immediately.
     */
    public void setConfig(OrganisationElementSelectionFieldConfig config) {
        this.config = config;
        this.dataModel = new ConsolidatableElementPartialTreeDataModel(config.readDataModel());
        this.treeViewModel = new TreeViewModel(this.dataModel);
        // Business-unit fields keep their own popup size. All other configs share the
        // consolidatables size key.
        if (config.isOnlyBusinessUnitReferenceSelectionField()) {
            UserViewConfigSelectionFieldPopupSizeController popupSizeController =
                    new UserViewConfigSelectionFieldPopupSizeController("selectionFieldPopupSizeBusinessUnits", getUIScaleContext());
            setPopupSizeController(popupSizeController);
        } else {
            UserViewConfigSelectionFieldPopupSizeController popupSizeController =
                    new UserViewConfigSelectionFieldPopupSizeController("selectionFieldPopupSizeConsolidatables", getUIScaleContext());
            setPopupSizeController(popupSizeController);
        }
    }

    private DefaultTreeSelectionFieldModel createSelectionFieldModel() {
        // Nodes are sorted with consolidatableComparator. No control model is passed, and
        // client-side sorting is enabled.
        return new ValidatingSelectionFieldModel(new SortedLNTreeTableModel(this.treeViewModel, OrganisationElementDataModel.consolidatableComparator),
                new NodeFormatModel(), null, true);
    }

    @Override
    public void setSelectedItem(Object anObject) {
        // Anything other than a tree selection path is passed on unchanged.
        if (!(anObject instanceof TreeSelectionFieldTreePath)) {
            super.setSelectedItem(anObject);
            return;
        }

        TreeSelectionFieldTreePath treeSelectionFieldTreePath = (TreeSelectionFieldTreePath) anObject;
        // Only the last component of the incoming path is used. The path is rebuilt from that
        // node's getPathToRoot, keeping the model index. The cast throws ClassCastException if the
        // last component is not an OrganisationElementTreeDataNode.
        if (!treeSelectionFieldTreePath.isEmpty()) {
            OrganisationElementTreeDataNode consolidatableTreenode =
                    (OrganisationElementTreeDataNode) treeSelectionFieldTreePath.getTreePath().getLastPathComponent();
            super.setSelectedItem(new TreeSelectionFieldTreePath(treeSelectionFieldTreePath.getModelIndex(), new TreePath(consolidatableTreenode.getPathToRoot())));
        } else {
            // An empty path is passed on as it is, since it has no last component to rebuild from.
            super.setSelectedItem(treeSelectionFieldTreePath);
        }
    }

    /**
     * Field model whose flat model is filtered by the config's validator. Its selection check
     * combines the config with the optional extra validator.
     */
    private class ValidatingSelectionFieldModel extends DefaultTreeSelectionFieldModel {
        private ValidatingSelectionFieldModel(LNTreeTableModel lnTreeTableModel,
                                              LNTreeTableFormatModel lnTreeTableFormatModel,
                                              LNTreeTableControlModel lnTreeTableControlModel,
                                              boolean clientSortingActive) {
            super(lnTreeTableModel,
                    config.readDataModel().getFlatModel(config.getValidator()),
                    lnTreeTableModel,
                    lnTreeTableFormatModel,
                    lnTreeTableControlModel,
                    clientSortingActive);
            setSelectionValidator(path -> {
                try {
                    // The config check runs first and handles a null selection. The extra
                    // validator is consulted only if the config accepts the node.
                    config.checkSelection((TreeDataNode) toObject(path));
                    if (validator != null) {
                        validator.checkSelection(toObject(path));
                    }
                } catch (SelectionException e) {
                    throw passException(e);
                }
            });
        }

        private static SelectionException passException(SelectionException exception) {
            // The argument is returned unchanged, so the throw above rethrows the same
            // SelectionException.
            return exception;
        }
    }
}
