/*
 * Configurable aspect for regrouping in the balance sheet. A checkbox switches regrouping on, an
 * optional percentage field holds the amount, and a debit and a credit account entry are shown
 * only while the box is ticked. createForConfig supplies the amount key, while createForBE passes
 * null, so the percentage row never appears. initDPSection stores the panel model that activate
 * and deactivate use, so it must run before them; activate then listens for model changes to the
 * checkbox key and, if a callback was given, forwards clicks to it.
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

public final class RegroupBalanceConfigurableModelDependentAspect extends AbstractConfigurableAspect {

    private final PanelCheckBox regroupCheckBox = new PanelCheckBox(UIText.DE("Umgliederung in der Bilanz"));
    
    private final LNLabel amountLabel = LNLabel.createCaption(UIText.DE("Umzugliedernder Betrag (in Prozent der aktivierten Vorräte):"));
    private final PanelPercentageNumberField amountField = new PanelPercentageNumberField(0d, 1d);
    
    private final String checkBoxModelKey;
    private final String amountModelKey;
    private final String balanceDebitModelKey;
    private final String balanceCreditModelKey;
    
    /**
     * Optional callback; when it is null, no action listener is ever attached to the checkbox.
     */
    private final CheckBoxActionListener checkBoxListener;

    /**
     * Set in initDPSection and read by activate and deactivate, which throw NullPointerException
     * if they are called before it.
     */
    private PanelModel panelModel;

    public static interface CheckBoxActionListener {
        public void actionPerformed(boolean isSelected);
    }

    public static RegroupBalanceConfigurableModelDependentAspect createForBE(String checkBoxModelKey, String balanceDebitModelKey, String balanceCreditModelKey,
            CheckBoxActionListener checkBoxListener) {
        return new RegroupBalanceConfigurableModelDependentAspect(checkBoxModelKey, null, balanceDebitModelKey, balanceCreditModelKey, checkBoxListener);
    }

    public static RegroupBalanceConfigurableModelDependentAspect createForConfig(String checkBoxModelKey, String amountModelKey, String balanceDebitModelKey, String balanceCreditModelKey,
            CheckBoxActionListener checkBoxListener) {
        return new RegroupBalanceConfigurableModelDependentAspect(checkBoxModelKey, amountModelKey, balanceDebitModelKey, balanceCreditModelKey, checkBoxListener);
    }

    private RegroupBalanceConfigurableModelDependentAspect(String checkBoxModelKey, String amountModelKey, String balanceDebitModelKey, String balanceCreditModelKey,
            CheckBoxActionListener checkBoxListener) {
        this.checkBoxModelKey = checkBoxModelKey;
        this.amountModelKey = amountModelKey;
        this.balanceDebitModelKey = balanceDebitModelKey;
        this.balanceCreditModelKey = balanceCreditModelKey;
        this.checkBoxListener = checkBoxListener;

        // The amount key is the only key allowed to be null, which happens in the BE variant.
        assert checkBoxModelKey != null; // checkbox always present
        assert balanceDebitModelKey != null; // accounts always present
        assert balanceCreditModelKey != null;
    }

    @Override
    protected String[] getAdditionalPanelModelKeys() {
        // Reports the checkbox key to the base class as an extra model key; the amount key is not
        // included.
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

        // Both account rows consult rowVisibility, so they show only while the checkbox is ticked;
        // the category title is set on the debit row alone and the delimiter on the credit row
        // alone.
        addAccountEditorEntry(new AccountEditorEntry.Builder()
                .setCategory(UIName.DE("Umgliederung in der Bilanz"))
                .setModelKey(balanceDebitModelKey)
                .setLedgerAccountType(AccountEditorModel.AccountType.GENERAL_OR_SUB_LEDGER_ACCOUNT_WITH_PERIODIC_UPDATE_BALANCE_DEBIT)
                .setRowVisibilityController(rowVisibility)
                .getAccountEditorEntry()
        );
        addAccountEditorEntry(new AccountEditorEntry.Builder()
                .setModelKey(balanceCreditModelKey)
                .setLedgerAccountType(AccountEditorModel.AccountType.GENERAL_OR_SUB_LEDGER_ACCOUNT_WITH_PERIODIC_UPDATE_BALANCE_CREDIT)
                .enablePaintDelimiter()
                .setRowVisibilityController(rowVisibility)
                .getAccountEditorEntry()
        );

        // Deferred to the event queue so it runs after the current setup; amountField serves as
        // the height reference even in the BE variant, where it is never added.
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

        // Syncs the amount row with the checkbox state once on activation, because the property
        // listener reports only later changes.
        updateAmountVisibility();
    }

    @Override
    protected void deactivate() {
        panelModel.getPropertyChangeFacade().removePropertyChangeListener(checkBoxModelKey, propertyListener);
        // Uses the same null test as activate, so every listener added there is removed here.
        if (checkBoxListener != null) {
            regroupCheckBox.removeActionListener(checkBoxAction);
        }
    }

    private void updateAmountVisibility() {
        // In the BE variant the label and field were never added, so there is nothing to toggle.
        if (amountModelKey == null) {
            return;
        }
        // For example, a ticked box shows both label and field, and an unticked box hides both.
        final boolean isRegrouping = regroupCheckBox.isSelected();
        amountLabel.setVisible(isRegrouping);
        amountField.setVisible(isRegrouping);
    }

    private final PropertyChangeListener propertyListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            // This listener is registered only for checkBoxModelKey, so any other property name is
            // treated as impossible and raises IllegalStateException.
            if (Util.equals(evt.getPropertyName(), checkBoxModelKey)) {
                updateAmountVisibility();
            } else {
                throw new IllegalStateException("snh");
            }
        }
    };

    private final RowVisibilityController rowVisibility = new RowVisibilityController() {
        @Override
        public boolean isRowVisible() {
            // The state is read on every call, so the account rows follow the current checkbox
            // state without a stored flag.
            return regroupCheckBox.isSelected();
        }
    };

    private final ActionListener checkBoxAction = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent e) {
            // Passes only the selection state to the callback, not the event.
            checkBoxListener.actionPerformed(regroupCheckBox.isSelected());
        }
    };
}
