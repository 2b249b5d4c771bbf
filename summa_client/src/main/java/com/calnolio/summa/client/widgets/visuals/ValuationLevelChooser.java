/*
 * Lets the user pick a valuation level from a PartialTreeDataModel that wraps the valuation level
 * tree supplied by DimensionAccess. The factory reads the configured root and may narrow the
 * wrapper to one folder before building the chooser model and validator on it. The constructor
 * gives the chooser model to NodeChooser and builds a SelectionUpdateListener over the wrapper,
 * the chooser model and the chosen-value property. That listener is attached in activate and
 * removed in deactivate.
 */
package com.calnolio.summa.client.widgets.visuals;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.client.sections.PartialTreeDataModel;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.widgets.ValuationLevelSelectionFieldConfig;
import com.calnolio.summa.client.widgets.uinode.SelectionUpdateListener;
import com.calnolio.summa.client.widgets.uinode.ValuationLevelChooserHelper;

import ln.base_binding.object.ObjectProperty;
import ln.base_data.text.Identifier;
import ln.ui_node.Activatable;
import ln.ui_visual.control.chooser.nodechooser.NodeChooser;

import org.jetbrains.annotations.NotNull;

/**
 * implementation of {@link NodeChooser} for valuation levels
 */
public class ValuationLevelChooser extends NodeChooser<TreeDataNode> implements Activatable {

    private final FIDataModelVisualChooserModel chooserModel;
    private final DataModelListener selectionListener;

    /**
     * creates a new ValuationLevelChooser
     *
     * @return the created ValuationLevelChooser
     */
    @NotNull
    public static ValuationLevelChooser create(@NotNull Identifier identifier,
                                               @NotNull ValuationLevelSelectionFieldConfig config) {
        // A new wrapper per chooser, so the root chosen below affects only this chooser's view.
        PartialTreeDataModel dataModel = new PartialTreeDataModel(DimensionAccess.getInstance().getValuationLevelTreeDataModel());
        // restrict the tree to the folder matching the configured root
        switch (config.getRoot()) {
            // config.getRoot() must not return null, because a switch on a null enum value throws
            // NullPointerException. With this case, id 1126L is looked up and its first occurrence
            // becomes the wrapper's root.
            case VALUATION_LEVEL_GROUP_ROOT:
                // The lookup runs against the full tree from DimensionAccess, not the wrapper, so
                // the id is resolved over the whole valuation level tree.
                dataModel.setFirstRepresentantAsRoot(DimensionAccess.getInstance().getValuationLevelTreeDataModel().getValuationLevelOrFolder(1126L));
                break;
            // For example, when getRoot() returns VALUATION_LEVEL_ROOT, the folder with id 1127L
            // is fetched and its first occurrence becomes the root.
            case VALUATION_LEVEL_ROOT:
                dataModel.setFirstRepresentantAsRoot(DimensionAccess.getInstance().getValuationLevelTreeDataModel().getValuationLevelOrFolder(1127L));
                break;
            // Any other root value leaves the wrapper unnarrowed, so the chooser shows the whole
            // tree.
            default:
                break;
        }
        return new ValuationLevelChooser(identifier, dataModel, new FIDataModelVisualChooserModel(dataModel,
                new ValuationLevelChooserHelper.Validator(config)));
    }

    private ValuationLevelChooser(@NotNull Identifier identifier, @NotNull PartialTreeDataModel partialModel,
                                  @NotNull FIDataModelVisualChooserModel chooserModel) {
        super(identifier, chooserModel);
        this.chooserModel = chooserModel;
        // No field keeps the wrapper, so unlike TransactionTypeChooser the root cannot change
        // after creation.
        selectionListener = new SelectionUpdateListener<>(partialModel, chooserModel, (ObjectProperty) propChosenValue());
    }

    @Override
    public void activate() {
        // The chooser model is activated before the listener is attached, and deactivate switches
        // it off before detaching the same listener instance.
        chooserModel.activate();
        chooserModel.addDataModelListener(selectionListener);
    }

    @Override
    public void deactivate() {
        chooserModel.deactivate();
        chooserModel.removeDataModelListener(selectionListener);
    }
}
