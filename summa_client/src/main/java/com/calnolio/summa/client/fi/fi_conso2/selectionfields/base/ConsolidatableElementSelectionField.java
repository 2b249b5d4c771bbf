/*
 * Tree selection field for consolidatable elements that builds its tree view from one or several
 * data models and can translate between the nodes stored in a cell and the nodes offered for
 * selection. Setup runs in a fixed order: setSelectionModel first, then configure, which reads
 * that model and creates the view model, then applySelectionModel, which hands the model to the
 * base field. When a converter is set, it works in both directions: a cell's target node becomes a
 * selectable node when editing starts, and the chosen node becomes a target node again when the
 * editor value is read.
 */
package com.calnolio.summa.client.fi.fi_conso2.selectionfields.base;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.UserViewConfigSelectionFieldPopupSizeController;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.selection.SelectionException;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField;
import com.calnolio.lisa.widgets.table.LNCellInfo;
import com.calnolio.lisa.widgets.treetable.AbstractLNTreeTableViewModel;
import com.calnolio.sarah.client.view.TreeViewModel;
import com.calnolio.sarah.client.view.viewfiltertreemodel.ParentStructureBehavior;
import com.calnolio.sarah.client.view.viewfiltertreemodel.ViewFilterTreeViewModelDecorator;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;

import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * {@link com.calnolio.lisa.widgets.combobox.TreeSelectionField} configured for selection of consolidatable elements.
 *
 * An instance is preferably to be created via the {@link ConsolidatableElementSelectionFieldBuilder}.
 */
public class ConsolidatableElementSelectionField extends TreeSelectionField {

    /**
     * Holds the plain tree view model, or a filtering decorator around it when a parent filter
     * behaviour was given; assigned by configure.
     */
    private AbstractLNTreeTableViewModel viewModel;
    /**
     * Null when no converter is configured, in which case editing passes nodes through unchanged.
     */
    private ConsolidatableElementSelectionFieldConfig.SelectionConverter converter;
    private ConsolidatableElementSelectionFieldModel selectionModel;

    public ConsolidatableElementSelectionField() {
    }

    /**
     * Requires setSelectionModel to have run first, because the delegate is stored on the
     * selection model.
     */
    public void setModelAndKey(final PanelModel model, final String key) {
        selectionModel.setObjectSelectionDelegate(model, key);
    }

    @Override
    public void startEditing(LNCellInfo cellInfo) {
        if (converter != null) {
            // The cell holds a target node; swapping it for its selectable counterpart lets the
            // tree show the matching entry. The cast requires the cell content to be a
            // TreeDataNode or null.
            final TreeDataNode converted = converter.convertTargetToSelectable((TreeDataNode) cellInfo.getCellContent());
            cellInfo.setCellContent(converted);
            cellInfo.setCellFormat(cellInfo.getCellFormat().cloneFormat());
        }
        super.startEditing(cellInfo);
    }

    @Override
    public TreeDataNode getCellEditorValue() {
        if (converter != null) {
            // Maps the node picked in the tree back into the target domain, the inverse of the
            // conversion in startEditing.
            return converter.convertSelectionToTarget((TreeDataNode) super.getCellEditorValue());
        } else {
            return (TreeDataNode) super.getCellEditorValue();
        }
    }

    /**
     * Get the view model that is underlying this selection field.
     *
     * @return the view model
     */
    public AbstractLNTreeTableViewModel getTreeViewModel() {
        return this.viewModel;
    }

    /**
     * Sets the selection model.
     * Private access. Use alternate methods to change configuration.
     *
     * @param selectionModel the model
     * @see #configure(ConsolidatableElementSelectionFieldConfig, ParentStructureBehavior)
     */
    void setSelectionModel(@NotNull ConsolidatableElementSelectionFieldModel selectionModel) {
        this.selectionModel = selectionModel;
    }

    /**
     * Configure this field.
     * Private access. Use alternate methods to change configuration.
     *
     * @param config the config derived from {@link ConsolidatableElementSelectionFieldBuilder}
     * @param parentFilterBehaviour the filter structure behavior, or {@code null}
     * @see #setSelectionModel(ConsolidatableElementSelectionFieldModel)
     * @see #applySelectionModel()
     */
    void configure(@NotNull ConsolidatableElementSelectionFieldConfig config,
                   @Nullable ParentStructureBehavior parentFilterBehaviour) {
        // Throws IllegalArgumentException when the config holds no models.
        final AbstractLNTreeTableViewModel abstractViewModel = createViewModel(config.getModels());
        // optional filter in the view model
        if (parentFilterBehaviour == null) {
            this.viewModel = abstractViewModel;
        } else {
            // The decorator hides nodes for which config.validate throws SelectionException; a
            // null node passes, since validate skips the validator for null.
            this.viewModel = new ViewFilterTreeViewModelDecorator(
                    abstractViewModel,
                    treeDataNode -> {
                        try {
                            config.validate(treeDataNode);
                            return true;
                        } catch (SelectionException ignored) {
                            return false;
                        }
                    },
                    parentFilterBehaviour);
        }
        this.converter = config.getConverter();
        this.setPopupSizeController(new UserViewConfigSelectionFieldPopupSizeController(
                "selectionFieldPopupSizeConsolidatables", this.getUIScaleContext()));
        // Relies on setSelectionModel having run; with no selection model set, this line throws a
        // NullPointerException.
        this.selectionModel.setConfig(config);
        // A total reset makes the view rebuild from the newly created model.
        this.viewModel.fireTreeTableTotalReset();
    }

    /**
     * Finally applies the selection model configured with {@link #configure(ConsolidatableElementSelectionFieldConfig,
     * ParentStructureBehavior)} to the field.
     */
    void applySelectionModel() {
        super.setTreeSelectionFieldModel(this.selectionModel);
    }

    @NotNull
    private static AbstractLNTreeTableViewModel createViewModel(@NotNull Map<TreeDataModel, TreeDataNode> models) {
        // Example: a map with one entry yields a TreeViewModel over a partial model, and a map
        // with three entries yields a MultipleTreeDataViewModel with three top-level nodes under a
        // shared root.
        if (models.isEmpty()) {
            throw new IllegalArgumentException("snh: no models, no fun");
        } else if (models.size() == 1) {
            return createSingleModelViewModel(models);
        } else {
            return createMultipleModelViewModel(models);
        }
    }

    private static TreeViewModel createSingleModelViewModel(Map<TreeDataModel, TreeDataNode> models) {
        Map.Entry<TreeDataModel, TreeDataNode> e = models.entrySet().iterator().next();
        TreeDataModel model = e.getKey();
        TreeDataNode highlight = e.getValue();
        ConsolidatableElementPartialTreeDataModel completeModel;
        // A non-null value gives, by its object ID, the node used as the partial model's root;
        // null shows the whole tree.
        if (highlight != null) {
            completeModel = new ConsolidatableElementPartialTreeDataModel(model, highlight.getObjectID());
        } else {
            completeModel = new ConsolidatableElementPartialTreeDataModel(model);
        }
        return new TreeViewModel(completeModel);
    }

    private static AbstractLNTreeTableViewModel createMultipleModelViewModel(Map<TreeDataModel, TreeDataNode> models) {
        MultipleTreeDataViewModel tvm = new MultipleTreeDataViewModel();
        // Entries arrive in the map's iteration order, which for the builder's LinkedHashMap is
        // insertion order, so the top-level order follows the order of the addTreeDataModel calls.
        for (Map.Entry<TreeDataModel, TreeDataNode> e : models.entrySet()) {
            tvm.addTreeDataModel(e.getKey(), e.getValue());
        }
        return tvm;
    }

}
