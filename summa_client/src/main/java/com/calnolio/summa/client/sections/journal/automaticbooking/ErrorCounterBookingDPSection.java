/*
 * Shows a read-only detail-panel section for nodes on which no automatic counter booking can be
 * defined. The layout is built once in the constructor. It has a type selector whose only entry is
 * the "not activated" text, above a bold label that fills the remaining space. activate fills that
 * label from CounterBookingValidation using the owner held by the nested Model, which forces read
 * access.
 */
package com.calnolio.summa.client.sections.journal.automaticbooking;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.NonScrollingDPSection;
import com.calnolio.lisa.util.Colors;
import com.calnolio.lisa.util.LookAndFeel;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.MultiLineLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;

import java.util.Collections;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

public class ErrorCounterBookingDPSection extends NonScrollingDPSection implements Usable.Callback {

    static private final UIText notActivatedText = UIText.DE("nicht aktiviert");
    /**
     * Passing this as callback lets shouldSetUsable decide the state of the panel's components; it
     * accepts each requested state unchanged.
     */
    private FormPanel generalPanel = new FormPanel((Data) UIText.DE("Allgemein"), true, this);
    private FormPanel notActivatedPanel = new FormPanel((Data) UIText.DE("Nicht aktiviert"), true);
    private ListSelectionField typeSelector;
    private final MultiLineLabel errorLabel = new MultiLineLabel();

    public ErrorCounterBookingDPSection() {
        buildLayout();
    }

    public Class getDPSectionModelClass() {
        return Model.class;
    }

    public void initDPSection() {
        // void
    }

    public Data getTitle() {
        return (Data) UIText.DE("Automatische Umbuchung");
    }

    public Data getTooltip() {
        return getTitle();
    }

    public void setUsableComponents(boolean isUsable) {
        generalPanel.setUsable(isUsable);
        notActivatedPanel.setUsable(isUsable);
    }

    public boolean shouldSetUsable(Usable component, boolean isUsable) {
        return isUsable;
    }

    public void activate() {
        // Runs on each activation, so the label follows the currently selected owner; a NIL
        // message leaves the label's earlier text in place.
        Data errorMessage = CounterBookingValidation.getErrorMessage(((Model) model).getCounterBookingOwner());
        if (!errorMessage.isNIL()) errorLabel.setText(errorMessage);
    }

    private void buildLayout() {
        // A single-entry model means the selector can never show an actual counter-booking type.
        typeSelector = new ListSelectionField(new DefaultLNComboBoxModel(Collections.singletonList(notActivatedText)));
        generalPanel.setFormPanelType(FormPanel.FormPanelType.GENERAL_PANEL);
        generalPanel.add(0, 0, LNLabel.createCaption((Data) UIText.DE("Typ: ")), FormPanel.LABEL_WEST);
        generalPanel.add(1, 0, typeSelector, FormPanel.WEST);
        generalPanel.setHorizontalGapBefore(typeSelector, FormGap.createCustomFormGap(5));
        errorLabel.setFont(LookAndFeel.FONT_STANDARD_BOLD);
        errorLabel.setForeground(Colors.get(20));
        notActivatedPanel.add(0, 0, errorLabel, FormPanel.BOTH_FILL);
        // Column 0 takes any free width, so the multi-line error text can wrap across the whole
        // panel.
        notActivatedPanel.addColToFillIfSpaceAvailable(0);

        VerticalFormFlowLayout thisLayout = VerticalFormFlowLayout.createEmbeddedDefault(this);
        thisLayout.addRow(generalPanel);
        // Only the error panel is a fillable row, so it takes the vertical space left over after
        // the general panel.
        thisLayout.addFillableRow(notActivatedPanel);
    }

    /**
     * Reuses the counter-booking section model for its owner handling, but reports READ_ACCESS as
     * its mode.
     */
    public static class Model extends CounterBookingRulesDPSectionModel {

        public DPSectionModel.DPSectionMode getDPSectionMode() {
            return DPSectionModel.DPSectionMode.READ_ACCESS;
        }

    }

}
