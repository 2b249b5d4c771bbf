/*
 * Adds one form row with a caption and a dropdown that offers every BookingValuationLevelType and
 * is bound to the model key "bookingValuationLevelType". The dropdown is usable only while the
 * model flag "isBookingValuationLevelTypeEditable" is true and the row itself is editable; other
 * widgets follow the base-class rule. The row appears only when the caller asks for it and at
 * least one of FC1 or FC2 is enabled. The combo model is started before the base activation and
 * stopped after the base deactivation, so it stays active for the whole time the row is active.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement.rows;

import com.calnolio.lisa.panelwidgets.PanelComboBoxModel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.combobox.DefaultPopupSizeController;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.summa.client.fi.fi_conso2.base.ConsolidatableElementClientUtil;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.AbstractGeneralPanelRow;
import com.calnolio.summa.shared.container.consolidation.BookingValuationLevelType;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_util.Util;

public final class BookingValuationLevelTypeRow extends AbstractGeneralPanelRow {
    private final LNLabel label = LNLabel.createCaption((Data) UIText.DE("Bewertungsebenen:"));
    private final PanelComboBoxModel comboBoxModel = new PanelComboBoxModel();
    private final ListSelectionField selectionField;

    public BookingValuationLevelTypeRow() {
        this.selectionField = new ListSelectionField(this.comboBoxModel);
    }

    @Override
    public void addRow(FormLayout layout, int currentRow) {
        layout.add(0, currentRow, this.label, FormLayout.LABEL_WEST);
        layout.add(1, currentRow, this.selectionField, FormLayout.HORIZONTAL_FILL);
    }

    @Override
    public void activate() {
        this.comboBoxModel.activate();
        super.activate();
    }

    @Override
    public void deactivate() {
        super.deactivate();
        this.comboBoxModel.deactivate();
    }

    @Override
    public boolean shouldSetUsable(Usable usable, boolean usableFromModel) {
        // The model must hold a Boolean under this key, since a null would fail on unboxing; e.g.
        // flag true but row not editable gives false.
        return Util.equals(usable, this.selectionField) ? (Boolean) this.getModel().get("isBookingValuationLevelTypeEditable") && this.isEditable() : super.shouldSetUsable(usable, usableFromModel);
    }

    @Override
    protected void init() {
        this.selectionField.setMaximumSize(null);
        this.selectionField.setPopupSizeController(new DefaultPopupSizeController(380, 100));
        // Fills the list before the model binding so a stored value can match one of the items.
        this.comboBoxModel.setItemList(BookingValuationLevelType.values());
        // Binds the selection to the model value, reading and writing "bookingValuationLevelType".
        this.comboBoxModel.setModelAndKey(this.getModel(), "bookingValuationLevelType");
    }

    @Override
    protected void setVisible(boolean visible) {
        // Both conditions must hold: with visible true but neither FC1 nor FC2 enabled, the
        // caption and dropdown are both hidden.
        boolean fcEnabled = ConsolidatableElementClientUtil.isFC2Enabled() || ConsolidatableElementClientUtil.isFC1Enabled();
        this.label.setVisible(visible && fcEnabled);
        this.selectionField.setVisible(visible && fcEnabled);
    }
}
