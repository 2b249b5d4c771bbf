/*
 * Row for the model value "DefaultTransactionCurrency". It shows either a hyperlink to the
 * currency's section or a selection field for choosing one, and both sit in the same cell. Which
 * of the two is shown depends on whether the panel is editable and whether a currency is set.
 * activate and deactivate also start and stop the selection field. shouldSetUsable recomputes the
 * choice whenever the panel asks about either widget.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNHyperlink;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.summa.client.fi.fi_currency2.gui.selectionfields.TransactionCurrencySelectionField;

import java.awt.event.ActionListener;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_util.Util;

public class DefaultTransactionCurrencyRow extends AbstractGeneralPanelRow {
    private final LNLabel label = LNLabel.createCaption((Data) UIText.DE("Standardwährung:"));
    private final LNHyperlink hyperlink = new LNHyperlink();
    private final TransactionCurrencySelectionField currencySelectionField = TransactionCurrencySelectionField.create();

    @Override
    public void activate() {
        super.activate();
        this.currencySelectionField.activate();
    }

    @Override
    public void deactivate() {
        super.deactivate();
        this.currencySelectionField.deactivate();
    }

    @Override
    public void addRow(FormLayout layout, int rowIndex) {
        layout.add(0, rowIndex, label, FormPanel.LABEL_WEST);
        layout.add(1, rowIndex, hyperlink, FormPanel.WEST);
        // Shares the hyperlink's cell, and updateFieldVisibility never shows both at once.
        layout.add(1, rowIndex, currencySelectionField, FormPanel.WEST);
    }

    @Override
    public boolean shouldSetUsable(Usable usable, boolean usable1) {
        // The hyperlink's usability is the inverse of the panel's: when the panel becomes
        // editable, the link is made unusable.
        if (Util.equals(usable, hyperlink)) {
            // The label's visibility stands for the row's visibility, because setVisible always
            // sets the label first.
            updateFieldVisibility(label.isVisible());
            return !usable1;
        }
        if (Util.equals(usable, currencySelectionField)) {
            updateFieldVisibility(label.isVisible());
            return usable1;
        }
        // invoke super implementation
        return super.shouldSetUsable(usable, usable1);
    }

    @Override
    protected void init() {
        this.hyperlink.setModelAndKey(getModel(), "DefaultTransactionCurrency");
        this.hyperlink.addActionListener(this.navigationListener);

        this.currencySelectionField.initSelectionField(getModel(), "DefaultTransactionCurrency");
        // Assumes the row is visible until activate applies the controller's result.
        this.updateFieldVisibility(true);
    }

    @Override
    protected void setVisible(boolean visible) {
        this.label.setVisible(visible);
        this.updateFieldVisibility(visible);
    }

    /**
     * @return standard currency label.
     */
    protected final LNLabel getLabel() {
        return label;
    }

    /**
     * @return standard currency field.
     */
    protected final TransactionCurrencySelectionField getTransactionCurrencySelectionField() {
        return currencySelectionField;
    }

    private void updateFieldVisibility(boolean rowVisible) {
        // The two conditions are exact complements, so exactly one widget shows when the row is
        // visible. If the panel is not editable and a currency is set, only the hyperlink shows;
        // if the panel is editable or no currency is set, only the field shows.
        if (rowVisible) {
            hyperlink.setVisible(!isEditable() && getModel().get("DefaultTransactionCurrency") != null);
            this.currencySelectionField.setVisible(isEditable() || getModel().get("DefaultTransactionCurrency") == null);
        } else {
            hyperlink.setVisible(false);
            currencySelectionField.setVisible(false);
        }
    }

    private final ActionListener navigationListener = event -> {
        if (event.getSource() == hyperlink) {
            // The value is read at click time, so the link follows the model's current currency.
            navigateTo((IdentifiableView) getModel().get("DefaultTransactionCurrency"), "currency2Section_");
        }
    };
}
