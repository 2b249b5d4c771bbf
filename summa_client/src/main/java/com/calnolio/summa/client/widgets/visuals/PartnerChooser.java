/*
 * Lets the user pick a node from the legal-entity-partner tree model that the DimensionAccess
 * singleton supplies. The static factory wraps that model in a chooser model with a validator
 * built from the field config. The private constructor gives the chooser model to NodeChooser and
 * builds a SelectionUpdateListener from the data model, the chooser model and this chooser's
 * chosen-value property. That listener is registered on the chooser model only between activate
 * and deactivate, so callers must pair those calls.
 */
package com.calnolio.summa.client.widgets.visuals;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.shared.datamodel.DataModelListener;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.widgets.LegalEntityPartnerSelectionField;
import com.calnolio.summa.client.widgets.uinode.PartnerChooserHelper;
import com.calnolio.summa.client.widgets.uinode.SelectionUpdateListener;

import ln.base_binding.object.ObjectProperty;
import ln.base_data.text.Identifier;
import ln.ui_node.Activatable;
import ln.ui_visual.control.chooser.nodechooser.NodeChooser;

import org.jetbrains.annotations.NotNull;

/**
 * visual for choosing legal entities and legal entity partners
 */
public class PartnerChooser extends NodeChooser<TreeDataNode> implements Activatable {

    /**
     * Kept so that activate and deactivate reach the same chooser model that was handed to the
     * superclass.
     */
    private final FIDataModelVisualChooserModel chooserModel;
    /**
     * Built once in the constructor, so the instance removed in deactivate is the very one added
     * in activate.
     */
    private final DataModelListener selectionListener;

    /**
     * creates a new PartnerChooser
     *
     * @return the created PartnerChooser
     */
    @NotNull
    public static PartnerChooser create(@NotNull Identifier identifier, @NotNull LegalEntityPartnerSelectionField.LegalEntityPartnerConfig config) {
        // Taken from the DimensionAccess singleton, so every PartnerChooser created here is built
        // on that same model rather than a private copy.
        TreeDataModel legalEntityPartnerDataModel = DimensionAccess.getInstance().getLegalEntityPartnerDataModel();
        return new PartnerChooser(identifier, legalEntityPartnerDataModel,
                new FIDataModelVisualChooserModel(legalEntityPartnerDataModel, new PartnerChooserHelper.Validator(config)));
    }

    private PartnerChooser(@NotNull Identifier identifier, @NotNull TreeDataModel dataModel, @NotNull FIDataModelVisualChooserModel chooserModel) {
        super(identifier, chooserModel);
        this.chooserModel = chooserModel;
        selectionListener = new SelectionUpdateListener<>(dataModel, chooserModel, (ObjectProperty) propChosenValue());
    }

    @Override
    public void activate() {
        chooserModel.activate();
        chooserModel.addDataModelListener(selectionListener);
    }

    @Override
    public void deactivate() {
        chooserModel.deactivate();
        chooserModel.removeDataModelListener(selectionListener);
    }
}
