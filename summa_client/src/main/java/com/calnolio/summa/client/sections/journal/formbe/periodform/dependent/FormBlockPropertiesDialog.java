/*
 * Shows a modal OK/Cancel dialog that edits whether a dependent period form block's factor is a
 * quantity or a percentage, and how many decimal digits it has. showDialog seeds the controls from
 * the block data, shows the dialog and returns a ResultMap holding the canceled state and both
 * chosen values. Only the decimal field of the selected unit is visible. A listener keeps it that
 * way; it is attached when the dialog is shown and detached when the dialog is closed. Percentages
 * are stored with two more decimal digits than the user enters.
 */
package com.calnolio.summa.client.sections.journal.formbe.periodform.dependent;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.util.FormattedNumber;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.field.FormattedNumberField;
import com.calnolio.lisa.widgets.layout.FormGap;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.summa.shared.container.businessevent.formbe.periodformbe.DependentPeriodFormBlockData;
import com.calnolio.ui_scaling.dto.UIScaleContext;

import java.awt.Dimension;
import java.beans.PropertyChangeListener;

import javax.swing.ButtonGroup;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;
import ln.ui_x.XComponent;
import ln.ui_x.XWindow;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.OKCancelDialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.ResultMap;

/**
 * Dialog for choosing the unit (quantity or percentage) and decimal digits of a dependent period form block.
 */
final class FormBlockPropertiesDialog {

    private final LNRadioButton quantityButton = new LNRadioButton(UIText.DE("Menge"));
    private final LNRadioButton percentButton = new LNRadioButton(UIText.DE("Prozentwerte"));
    /**
     * Both decimal fields take whole numbers from 0 to 10.
     */
    private final FormattedNumberField quantityDecimalsField = new FormattedNumberField(
            FormattedNumberField.WIDTH_SMALL_NUMBER_FIELD, new FormattedNumber(0L, 0, /* allowNegatives = */ true),
            0d, 10d);
    private final FormattedNumberField percentDecimalsField = new FormattedNumberField(
            FormattedNumberField.WIDTH_SMALL_NUMBER_FIELD, new FormattedNumber(0L, 0, /* allowNegatives = */ true),
            0d, 10d);
    private final LNLabel quantityDecimalsLabel = LNLabel.createText(UIText.DE("Nachkommastellen"));
    private final LNLabel percentDecimalsLabel = LNLabel.createText(UIText.DE("Nachkommastellen"));
    /**
     * Recomputes the minimum size of 304 by 104 at each UI scale change, so the panel keeps its
     * layout when scaled.
     */
    private final FormPanel panel = new FormPanel() {
        @Override
        public void uiScaleContextChanged(UIScaleContext context) {
            super.uiScaleContextChanged(context);
            int width = 304;
            int height = 104;
            setMinimumSize(new Dimension(context.scaleValue(width), context.scaleValue(height)));
        }
    };

    static ResultMap<ResultKey> showDialog(XComponent parent, UIContext uiContext, DependentPeriodFormBlockData be) {
        UIText title = UIText.textDE("Eigenschaften des Formularblocks '%1'")
                .param("%1", Text.safeValueOf(be.getTitle())).build();

        boolean isPercentage = be.isFactorPercentage();
        int decimalDigits = be.getFactorDecimalDigits();
        // The constructor fills in the controls before the dialog exists, so the initial state is
        // already set when it is shown.
        final FormBlockPropertiesDialog propertiesDialog = new FormBlockPropertiesDialog(isPercentage, decimalDigits);
        XOKCancelDialog dialog = DialogBuilder.forOKCancel(uiContext)
                .owner(parent.getXWindowOrNull())
                .content(propertiesDialog.panel)
                .onShow(propertiesDialog::onShow)
                .onClose(propertiesDialog::onClose)
                .title(title)
                .create();
        // Returns once the dialog has been closed.
        dialog.show();

        // The values are read whether or not the dialog was canceled, and callers tell the two
        // cases apart by the canceled state the map was built with.
        ResultMap<ResultKey> results = new ResultMap<>(dialog.isCanceled());
        results.set(ResultKey.IS_FACTOR_PERCENTAGE, propertiesDialog.isFactorPercentage());
        results.set(ResultKey.FACTOR_DECIMAL_DIGITS, propertiesDialog.getFactorDecimalDigits());
        return results;
    }

    /**
     * The same listener instance is needed so that removeSelectionListeners can detach exactly
     * what addSelectionListeners attached.
     */
    private final PropertyChangeListener selectionListener = (event) ->
            setDecimalsVisible(percentButton.isSelected());

    private FormBlockPropertiesDialog(boolean isFactorPercentage, int factorDecimalDigits) {
        populate(isFactorPercentage, factorDecimalDigits);
    }

    private boolean isFactorPercentage() {
        // The button group allows at most one selection, so this is true only when percent is
        // chosen.
        return percentButton.isSelected() && !quantityButton.isSelected();
    }

    private int getFactorDecimalDigits() {
        if (percentButton.isSelected()) {
            // Adds 2 for percentages, for example 1 entered digit is stored as 3, since a percent
            // value needs two more digits as a plain fraction.
            return percentDecimalsField.getFormattedNumber().intValue() + 2;
        } else {
            return quantityDecimalsField.getFormattedNumber().intValue();
        }
    }

    private void onShow(Runnable continuation) {
        // Listeners are attached before continuing the show, so selection changes made in the open
        // dialog update the visible fields.
        addSelectionListeners();
        continuation.run();
    }

    private void onClose() {
        removeSelectionListeners();
    }

    private void addSelectionListeners() {
        percentButton.getPropertyChangeFacade().addPropertyChangeListener(
                "property/selection", selectionListener);
        quantityButton.getPropertyChangeFacade().addPropertyChangeListener(
                "property/selection", selectionListener);
    }

    private void removeSelectionListeners() {
        percentButton.getPropertyChangeFacade().removePropertyChangeListener(
                "property/selection", selectionListener);
        quantityButton.getPropertyChangeFacade().removePropertyChangeListener(
                "property/selection", selectionListener);
    }

    private void populate(boolean isPercentage, int decimalDigits) {
        percentButton.setSelected(isPercentage);
        quantityButton.setSelected(!isPercentage);
        // Inverse of getFactorDecimalDigits: stored digits minus 2, but not below 0, the field's minimum.
        percentDecimalsField.setFormattedNumber(new FormattedNumber(Math.max(decimalDigits - 2L, 0L), 0, /* allowNegatives = */ true));
        // Caps the stored digits at 10, the field's maximum, for example 12 is shown as 10.
        quantityDecimalsField.setFormattedNumber(new FormattedNumber(Math.min(decimalDigits, 10L), 0, /* allowNegatives = */ true));
        // Called directly because the listeners are not attached yet while the initial selection
        // is set.
        setDecimalsVisible(isPercentage);
        // Grouping makes the two radio buttons exclusive.
        ButtonGroup radioButtons = new ButtonGroup();
        radioButtons.add(quantityButton);
        radioButtons.add(percentButton);

        // Gives the radio buttons the decimal field's height, so each row lines up with its field.
        Dimension minimumSize = new Dimension(10, percentDecimalsField.getPreferredSize().height);
        percentButton.setMinimumSize(minimumSize);
        quantityButton.setMinimumSize(minimumSize);

        panel.setTitle(UIName.DE("Einheit"));
        panel.add(0, 0, quantityButton);
        panel.add(1, 0, quantityDecimalsField);
        panel.add(2, 0, quantityDecimalsLabel, FormPanel.LABEL_EAST);
        panel.add(0, 1, percentButton);
        panel.add(1, 1, percentDecimalsField);
        panel.add(2, 1, percentDecimalsLabel, FormPanel.LABEL_EAST);
        panel.setVerticalGapBefore(percentButton, FormGap.MINOR_GAP);
    }

    private void setDecimalsVisible(boolean percent) {
        percentDecimalsField.setVisible(percent);
        percentDecimalsLabel.setVisible(percent);
        quantityDecimalsField.setVisible(!percent);
        quantityDecimalsLabel.setVisible(!percent);
    }

    public XWindow getOwner() {
        // Only works while the panel sits inside a dialog, since the owner is found through the
        // panel's dialog ancestor.
        return LNSwingUtilities.getXDialogAncestor(panel).getOwner();
    }

    enum ResultKey {
        IS_FACTOR_PERCENTAGE,
        FACTOR_DECIMAL_DIGITS
    }
}
