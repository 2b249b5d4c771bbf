/*
 * Selection field over a tree rooted at a fixed node labeled "Change Reason", with its popup size
 * tied to its own user view config key.
 */
package com.calnolio.summa.client.sections.biintegration;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.application.viewconfig.UserViewConfigSelectionFieldPopupSizeController;
import com.calnolio.lisa.widgets.combobox.SimpleTreeSelectionField;

import ln.base_data.i18n.UIName;
import ln.base_data.text.NameData;

public final class ChangeReasonTreeSelectionField extends SimpleTreeSelectionField {

    public ChangeReasonTreeSelectionField() {
        super(null, CHANGE_REASON_NODE, false);
        setPopupSizeController(new UserViewConfigSelectionFieldPopupSizeController(
                "selectionFieldPopupSizeChangeReason", getUIScaleContext()));
    }

    /**
     * Static initialization runs before any instance exists, so the root node is already set when
     * the constructor passes it on, even though it is declared below.
     */
    private static final TreeDataNode CHANGE_REASON_NODE = new TreeDataNode((NameData) UIName.DE("Change Reason"), null);

}
