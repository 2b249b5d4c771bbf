/*
 * A tree selection field whose popup shows one tree built from a TreeDataModel and whose choices
 * are checked by a caller-given validator. The popup size controller is keyed by a fixed user view
 * config name.
 */
package com.calnolio.summa.client.fi.fi_conso2.selectionfields.multidimensionalTrees;

import com.calnolio.lisa.application.viewconfig.UserViewConfigSelectionFieldPopupSizeController;
import com.calnolio.lisa.widgets.combobox.DefaultTreeSelectionFieldModel;
import com.calnolio.lisa.widgets.combobox.TreeSelectionField;
import com.calnolio.lisa.widgets.combobox.TreeSelectionValidator;
import com.calnolio.lisa.widgets.treetable.NodeFormatModel;
import com.calnolio.sarah.client.view.TreeViewModel;
import com.calnolio.sarah.shared.datamodel.TreeDataModel;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;

public class MultidimensionalTreeSelectionField extends TreeSelectionField {

    public MultidimensionalTreeSelectionField() {
        // The same key is used by OrganisationElementSelectionField for non-business-unit configs,
        // so both kinds of field share one stored popup size.
        UserViewConfigSelectionFieldPopupSizeController popupSizeController =
                new UserViewConfigSelectionFieldPopupSizeController("selectionFieldPopupSizeConsolidatables", getUIScaleContext());
        setPopupSizeController(popupSizeController);
    }

    /**
     * Initializes this selection field with a data model and a selection validator.
     *
     * @param dataModel the data model.
     * @param validator the validator.
     */
    public void setDataModel(TreeDataModel dataModel, TreeSelectionValidator validator) {
        // The field is deactivated while its model is replaced and reactivated afterwards.
        deactivate();

        DefaultTreeSelectionFieldModel treeModel = new DefaultTreeSelectionFieldModel();
        TreeViewModel dataTreeModel = new TreeViewModel(dataModel);
        // The model holds exactly one tree, with a global no-title text, a nil symbol and a nil
        // text.
        treeModel.add(dataTreeModel, null, dataTreeModel, new NodeFormatModel(), null, (Data) UIText.GLOBAL("NO_TITLE"),
                Symbol.NIL, UIText.NIL, true);
        treeModel.setSelectionValidator(validator);

        setTreeSelectionFieldModel(treeModel);

        activate();
    }

}
