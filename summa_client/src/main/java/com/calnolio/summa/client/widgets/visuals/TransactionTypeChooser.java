/*
 * Lets the user pick a transaction type from a PartialTreeDataModel that wraps the transaction
 * type tree supplied by DimensionAccess. The factory creates that wrapper and builds the chooser
 * model and validator on the wrapper rather than on the full tree. The constructor keeps the
 * wrapper so that setRoot can later narrow what the chooser shows. It also builds a
 * SelectionUpdateListener over the wrapper, the chooser model and the chosen-value property.
 * activate attaches that listener and deactivate detaches it.
 */
package com.calnolio.summa.client.widgets.visuals;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.client.sections.PartialTreeDataModel;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.summa.client.sections.transactiontype.TransactionTypeSelectionFieldConfig;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.widgets.uinode.SelectionUpdateListener;
import com.calnolio.summa.client.widgets.uinode.TransactionTypeChooserHelper;

import ln.base_binding.object.ObjectProperty;
import ln.base_data.text.Identifier;
import ln.ui_node.Activatable;
import ln.ui_visual.control.chooser.nodechooser.NodeChooser;

import org.jetbrains.annotations.NotNull;

/**
 * implementation of {@link NodeChooser} for transaction types
 */
public class TransactionTypeChooser extends NodeChooser<TreeDataNode> implements Activatable {

    private final FIDataModelVisualChooserModel chooserModel;
    /**
     * The same wrapper the chooser model and the listener were built on, so a root set through it
     * applies to what the chooser shows.
     */
    private final PartialTreeDataModel partialTreeModel;
    private final DataModelListener selectionListener;

    /**
     * creates a new TransactionTypeChooser
     *
     * @return the created TransactionTypeChooser
     */
    @NotNull
    public static TransactionTypeChooser create(@NotNull Identifier identifier, @NotNull TransactionTypeSelectionFieldConfig config) {
        // A fresh wrapper is made on each call, so setRoot on one chooser acts only on that
        // chooser's wrapper.
        PartialTreeDataModel model = new PartialTreeDataModel(
                DimensionAccess.getInstance().getTransactionTypeTreeDataModel());
        return new TransactionTypeChooser(identifier, model,
                new FIDataModelVisualChooserModel(model, new TransactionTypeChooserHelper.Validator(config)));
    }

    private TransactionTypeChooser(@NotNull Identifier identifier, @NotNull PartialTreeDataModel partialModel,
                                   @NotNull FIDataModelVisualChooserModel chooserModel) {
        super(identifier, chooserModel);
        this.chooserModel = chooserModel;
        partialTreeModel = partialModel;
        // The listener watches the wrapper, not the underlying tree, so it works against the same
        // partial view as the chooser model.
        selectionListener = new SelectionUpdateListener<>(partialModel, chooserModel, (ObjectProperty) propChosenValue());
    }

    @Override
    public void activate() {
        // The listener is attached only while the chooser model is active, and deactivate undoes
        // both steps.
        chooserModel.activate();
        chooserModel.addDataModelListener(selectionListener);
    }

    @Override
    public void deactivate() {
        chooserModel.deactivate();
        chooserModel.removeDataModelListener(selectionListener);
    }

    /**
     * use the first occurrence of the given type as the root of the partial tree model
     */
    public void setRoot(@NotNull IdentifiableView type) {
        // Can be called at any time after creation, because the wrapper is a field rather than
        // being fixed in the factory.
        partialTreeModel.setFirstRepresentantAsRoot(type);
    }
}
