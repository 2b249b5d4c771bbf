/*
 * Lets the user pick a node from the time level tree model that the DimensionAccess singleton
 * supplies. The factory wraps that model in a chooser model whose validator comes from the
 * TimeLevelSelectionFieldConfig. The constructor passes the chooser model to NodeChooser and
 * creates a SelectionUpdateListener tied to the data model, the chooser model and the chosen-value
 * property. activate switches the chooser model on and attaches the listener, and deactivate
 * reverses both steps, so the listener is attached only while the chooser is active.
 */
package com.calnolio.summa.client.widgets.visuals;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.widgets.TimeLevelSelectionFieldConfig;
import com.calnolio.summa.client.widgets.uinode.SelectionUpdateListener;
import com.calnolio.summa.client.widgets.uinode.TimeLevelChooserHelper;
import com.calnolio.summa.shared.datamodel.TimeLevelDataModel;

import ln.base_binding.object.ObjectProperty;
import ln.base_data.text.Identifier;
import ln.ui_node.Activatable;
import ln.ui_visual.control.chooser.nodechooser.NodeChooser;

import org.jetbrains.annotations.NotNull;

/**
 * implementation of {@link NodeChooser} for time level data objects
 *
 * @see com.calnolio.summa.client.widgets.TimeLevelSelectionFieldConfig
 */
public class TimeLevelChooser extends NodeChooser<TreeDataNode> implements Activatable {

    /**
     * Held so that the activation methods work on the instance given to the superclass.
     */
    private final FIDataModelVisualChooserModel chooserModel;
    /**
     * Created once per chooser; the same instance is attached in activate and detached in
     * deactivate.
     */
    private final DataModelListener selectionListener;

    /**
     * creates a new TimeLevelChooser
     *
     * @return the created TimeLevelChooser
     */
    @NotNull
    public static TimeLevelChooser create(@NotNull Identifier identifier, @NotNull TimeLevelSelectionFieldConfig config) {
        // The model is the one held by the DimensionAccess singleton, so it is passed both to the
        // constructor and to the chooser model.
        TimeLevelDataModel timeLevelDataModel = DimensionAccess.getInstance().getTimeLevelDataModel();
        return new TimeLevelChooser(identifier, timeLevelDataModel,
                new FIDataModelVisualChooserModel(timeLevelDataModel, new TimeLevelChooserHelper.Validator(config)));
    }

    private TimeLevelChooser(@NotNull Identifier identifier, @NotNull TreeDataModel dataModel,
                             @NotNull FIDataModelVisualChooserModel chooserModel) {
        super(identifier, chooserModel);
        this.chooserModel = chooserModel;
        selectionListener = new SelectionUpdateListener<>(dataModel, chooserModel, (ObjectProperty) propChosenValue());
    }

    @Override
    public void activate() {
        // The chooser model is switched on before the listener is added, and in deactivate it is
        // switched off before the listener is removed.
        chooserModel.activate();
        chooserModel.addDataModelListener(selectionListener);
    }

    @Override
    public void deactivate() {
        chooserModel.deactivate();
        chooserModel.removeDataModelListener(selectionListener);
    }
}
