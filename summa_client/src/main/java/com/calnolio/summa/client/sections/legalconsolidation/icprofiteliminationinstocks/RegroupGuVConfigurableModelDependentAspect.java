/*
 * Configurable aspect for regrouping in the profit and loss statement (GuV). A checkbox switches
 * regrouping on, an optional percentage field holds the amount, and two sub-ledger account entries
 * for the debit and the credit booking are visible only while the box is ticked. The config
 * variant passes an amount key, while the BE variant passes null and gets no percentage row.
 * initDPSection must come before activate, which needs the stored panel model to register a
 * property listener on the checkbox key and, when a callback exists, an action listener that
 * forwards clicks.
 */
package com.calnolio.summa.client.sections.legalconsolidation.icprofiteliminationinstocks;

import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.panelwidgets.PanelPercentageNumberField;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.summa.client.misc.configurablepanel.AbstractConfigurableAspect;
import com.calnolio.summa.client.widgets.accounteditor.AccountEditorEntry;
import com.calnolio.summa.client.widgets.accounteditor.AccountEditorModel;
import com.calnolio.summa.client.widgets.accounteditor.RowVisibilityController;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_util.Util;

public final class RegroupGuVConfigurableModelDependentAspect extends AbstractConfigurableAspect {

    private final PanelCheckBox regroupCheckBox = new PanelCheckBox(UIText.DE("Umgliederung in der GuV"));
    
    private final LNLabel amountLabel = LNLabel.createCaption(UIText.DE("Umzugliedernder Betrag (in Prozent der aktivierten Vorräte):"));
    /**
     * Bounded to 0..1, and shown only in the config variant while the checkbox is ticked.
     */
    private final PanelPercentageNumberField amountField = new PanelPercentageNumberField(0d, 1d);

    private final String checkBoxModelKey;
    private final String amountModelKey;
    private final String debitModelKey;
    private final String creditModelKey;

    /**
     * When this is null, the checkbox gets no action listener at all.
     */
    private final CheckBoxActionListener checkBoxListener;

    /**
     * Assigned in initDPSection; activate and deactivate dereference it, so calling them first
     * throws NullPointerException.
     */
    private PanelModel panelModel;

    public static interface CheckBoxActionListener {
        public void actionPerformed(boolean isSelected);
    }

    public static RegroupGuVConfigurableModelDependentAspect createForBE(String checkBoxModelKey, String debitModelKey, String creditModelKey,
            CheckBoxActionListener checkBoxListener) {
        return new RegroupGuVConfigurableModelDependentAspect(checkBoxModelKey, null, debitModelKey, creditModelKey, checkBoxListener);
    }

    public static RegroupGuVConfigurableModelDependentAspect createForConfig(String checkBoxModelKey, String amountModelKey, String debitModelKey, String creditModelKey,
            CheckBoxActionListener checkBoxListener) {
        return new RegroupGuVConfigurableModelDependentAspect(checkBoxModelKey, amountModelKey, debitModelKey, creditModelKey, checkBoxListener);
    }

    private RegroupGuVConfigurableModelDependentAspect(String checkBoxModelKey, String amountModelKey, String debitModelKey, String creditModelKey,
            CheckBoxActionListener checkBoxListener) {
        this.checkBoxModelKey = checkBoxModelKey;
        this.amountModelKey = amountModelKey;
        this.debitModelKey = debitModelKey;
        this.creditModelKey = creditModelKey;
        this.checkBoxListener = checkBoxListener;

        // The amount key is the only optional key, and createForBE leaves it null.
        assert checkBoxModelKey != null;
        assert debitModelKey != null;
        assert creditModelKey != null;
    }

    @Override
    protected String[] getAdditionalPanelModelKeys() {
        // Hands the checkbox key to the base class as an extra panel model key.
        return new String[]{checkBoxModelKey};
    }

    @Override
    protected void initGUI() {
        addGuiComponent(regroupCheckBox);

        if (amountModelKey != null) {
            amountField.setMinimumSize(new Dimension(80, 0));
            addGuiComponent(amountLabel);
            addGuiComponent(amountField);
        }

        // Both entries use the sub-ledger account type and rowVisibility; the category is set only
        // on the debit entry, and each entry carries its own appendix title for the debit or the
        // credit booking.
        AccountEditorEntry debitEntry = new AccountEditorEntry.Builder()
                .setCategory(UIName.DE("Umgliederung in der GuV"))
                .setOptionalAppendixTitle(UIName.DE("Buchung im Soll"))
                .setModelKey(debitModelKey)
                .setLedgerAccountType(AccountEditorModel.AccountType.SUB_LEDGER_VZ_ACCOUNT)
                .setRowVisibilityController(rowVisibility)
                .getAccountEditorEntry();
        AccountEditorEntry creditEntry = new AccountEditorEntry.Builder()
                .setOptionalAppendixTitle(UIName.DE("Buchung im Haben"))
                .setModelKey(creditModelKey)
                .setLedgerAccountType(AccountEditorModel.AccountType.SUB_LEDGER_VZ_ACCOUNT)
                .enablePaintDelimiter()
                .setRowVisibilityController(rowVisibility)
                .getAccountEditorEntry();

        addAccountEditorEntry(debitEntry);
        addAccountEditorEntry(creditEntry);

        // Runs later on the event queue; amountField serves as the height reference even when the
        // BE variant never adds it to the panel.
        LNSwingUtilities.invokeLater(() -> regroupCheckBox.setMinimumHeightLike(amountField));
    }

    @Override
    protected void initDPSection(PanelModel model) {
        this.panelModel = model;

        regroupCheckBox.setModelAndKey(model, checkBoxModelKey);

        if (amountModelKey != null) {
            amountField.setModelAndKey(model, amountModelKey);
        }
    }

    @Override
    protected void activate() {
        panelModel.getPropertyChangeFacade().addPropertyChangeListener(checkBoxModelKey, propertyListener);
        if (checkBoxListener != null) {
            regroupCheckBox.addActionListener(checkBoxAction);
        }

        // Applies the current checkbox state once, because the property listener fires only on
        // later changes.
        updateAmountVisibility();
    }

    @Override
    protected void deactivate() {
        // Mirrors activate, including the null test on the callback, so add and remove calls stay
        // paired.
        panelModel.getPropertyChangeFacade().removePropertyChangeListener(checkBoxModelKey, propertyListener);
        if (checkBoxListener != null) {
            regroupCheckBox.removeActionListener(checkBoxAction);
        }
    }

    private void updateAmountVisibility() {
        // There is nothing to show or hide when the amount row was never built.
        if (amountModelKey == null) {
            return;
        }
        // For example, unticking the box makes both label and field invisible, and ticking it
        // shows them again.
        final boolean isRegrouping = regroupCheckBox.isSelected();
        amountLabel.setVisible(isRegrouping);
        amountField.setVisible(isRegrouping);
    }

    private final PropertyChangeListener propertyListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // Only checkBoxModelKey is registered for this listener, so any other name is treated
            // as impossible and throws IllegalStateException.
            if (Util.equals(evt.getPropertyName(), checkBoxModelKey)) {
                updateAmountVisibility();
            } else {
                throw new IllegalStateException("snh");
            }
        }
    };

    private final ActionListener checkBoxAction = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Forwards the selection state read at the moment the action fires.
            checkBoxListener.actionPerformed(regroupCheckBox.isSelected());
        }
    };

    private final RowVisibilityController rowVisibility = new RowVisibilityController() {
        @Override
        public boolean isRowVisible() {
            // Queried live, so the account rows track the checkbox without any stored flag.
            return regroupCheckBox.isSelected();
        }
    };
}
