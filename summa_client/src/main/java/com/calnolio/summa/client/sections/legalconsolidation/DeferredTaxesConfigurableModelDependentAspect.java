/*
 * Adds a deferred-tax block to a configurable panel: a check box bound to a panel model key, an
 * optional tax-rate label and field, and three account editor entries. initGUI builds the
 * components, initDPSection binds them to the panel model, and activate and deactivate attach and
 * detach the listeners. The account rows and the tax-rate components follow the check box value,
 * and everything is hidden when the model's main type is profit/loss consolidation. initDPSection
 * must run before activate, because the listeners, the row controller and the visibility logic all
 * read the stored panelModel.
 */
package com.calnolio.summa.client.sections.legalconsolidation;

import com.calnolio.lisa.panelwidgets.PanelCheckBox;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.panelwidgets.PanelPercentageNumberField;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.util.LNSwingUtilities;
import com.calnolio.summa.client.misc.configurablepanel.AbstractConfigurableAspect;
import com.calnolio.summa.client.widgets.accounteditor.AccountEditorEntry;
import com.calnolio.summa.client.widgets.accounteditor.AccountEditorModel;
import com.calnolio.summa.client.widgets.accounteditor.RowVisibilityController;
import com.calnolio.summa.shared.ConsolidationMainType;

import java.awt.Dimension;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;

import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
import ln.base_util.Util;

/**
 * Configurable that can be inserted into a configurable panel.
 * Contains a checkbox "Deferred Taxes" and a number field for the tax rate.
 * The latter is only inserted if the parameter specifies one.
 * <p>
 * In addition, this configurable contains the account editor entries required
 * for deferred tax specification. The account editor entries are only
 * visible if the check box "Deferred Taxes" is checked and the consolidation
 * type is not "Profit/Loss Consolidation".
 * <p>
 * This configurable hides all its components when the consolidation type is profit/loss consolidation.
 */
public final class DeferredTaxesConfigurableModelDependentAspect extends AbstractConfigurableAspect {
    private final PanelCheckBox considerDeferredTaxesCheckBox = new PanelCheckBox(UIText.DE("Latente Steuern berücksichtigen"));
    private final LNLabel taxRateLabel = LNLabel.createCaption(UIText.DE("Steuersatz (in Prozent des Gewinns/Verlusts):"));
    /**
     * Created with the bounds 0.0 and 1.0 even when no tax-rate key is given, because initGUI
     * still reads its height for the check box.
     */
    private final PanelPercentageNumberField taxRateField = new PanelPercentageNumberField(0.0, 1.0);

    private final String checkBoxModelKey;
    private final String taxRateModelKey;
    private final String deferredTaxDebitModelKey;
    private final String deferredTaxCreditModelKey;
    private final String deferredTaxVzModelKey;
    private final String mainTypeModelKey;

    private final CheckBoxActionListener checkBoxActionListener;

    /**
     * Null until initDPSection stores the model; activate, deactivate, updateVisibility and the
     * row controller dereference it, so they must not run before that.
     */
    private PanelModel panelModel;

    /**
     * Registered in activate only for checkBoxModelKey, so any other property name is unexpected
     * and raises IllegalStateException.
     */
    private final PropertyChangeListener propertyChangeListener = new PropertyChangeListener() {
        @Override
        public void propertyChange(PropertyChangeEvent evt) {
            if (Util.equals(evt.getPropertyName(), checkBoxModelKey)) {
                updateVisibility();
            } else {
                throw new IllegalStateException("snh");
            }
        }
    };

    /**
     * Shared by all three account entries, so they show or hide together. The cast unboxes the
     * model value, so a null under checkBoxModelKey throws NullPointerException, and a null main
     * type throws IllegalStateException through isProfitLossConsolidation.
     */
    private final RowVisibilityController rowVisibilityController = new RowVisibilityController() {
        @Override
        public boolean isRowVisible() {
            return !isProfitLossConsolidation() && (boolean) panelModel.get(checkBoxModelKey);
        }
    };

    /**
     * Forwards a click to the optional callback with the current selection state; it is attached
     * only when a callback was given.
     */
    private final ActionListener checkBoxListener = new ActionListener() {
        @Override
        public void actionPerformed(ActionEvent event) {
            checkBoxActionListener.actionPerformed(considerDeferredTaxesCheckBox.isSelected());
        }
    };

    /**
     * Passes a null tax-rate key, so initGUI adds no tax-rate label or field, initDPSection binds
     * none, and updateVisibility skips them.
     */
    public static DeferredTaxesConfigurableModelDependentAspect createForBE(String checkBoxModelKey, String deferredTaxDebitModelKey, String deferredTaxCreditModelKey, String deferredTaxVzModelKey, String mainTypeModelKey, CheckBoxActionListener listener) {
        return new DeferredTaxesConfigurableModelDependentAspect(checkBoxModelKey, null, deferredTaxDebitModelKey, deferredTaxCreditModelKey, deferredTaxVzModelKey, mainTypeModelKey, listener);
    }

    /**
     * The same as createForBE, but with a tax-rate key that adds the label and field when it is
     * non-null.
     */
    public static DeferredTaxesConfigurableModelDependentAspect createForConfig(String checkBoxModelKey, String taxRateModelKey, String deferredTaxDebitModelKey, String deferredTaxCreditModelKey, String deferredTaxVzModelKey, String mainTypeModelKey, CheckBoxActionListener listener) {
        return new DeferredTaxesConfigurableModelDependentAspect(checkBoxModelKey, taxRateModelKey, deferredTaxDebitModelKey, deferredTaxCreditModelKey, deferredTaxVzModelKey, mainTypeModelKey, listener);
    }

    private DeferredTaxesConfigurableModelDependentAspect(String checkBoxModelKey, String taxRateModelKey, String deferredTaxDebitModelKey, String deferredTaxCreditModelKey, String deferredTaxVzModelKey, String mainTypeModelKey, CheckBoxActionListener checkBoxActionListener) {
        this.checkBoxModelKey = checkBoxModelKey;
        this.taxRateModelKey = taxRateModelKey;
        this.deferredTaxDebitModelKey = deferredTaxDebitModelKey;
        this.deferredTaxCreditModelKey = deferredTaxCreditModelKey;
        this.deferredTaxVzModelKey = deferredTaxVzModelKey;
        this.mainTypeModelKey = mainTypeModelKey;
        this.checkBoxActionListener = checkBoxActionListener;

        // These checks run only with assertions enabled, and they cover the required keys only;
        // taxRateModelKey and the callback may be null.
        assert checkBoxModelKey != null;
        assert deferredTaxDebitModelKey != null;
        assert deferredTaxCreditModelKey != null;
        assert deferredTaxVzModelKey != null;
        assert mainTypeModelKey != null;
    }

    @Override
    protected String[] getAdditionalPanelModelKeys() {
        return new String[]{checkBoxModelKey};
    }

    @Override
    protected void initGUI() {
        addGuiComponent(considerDeferredTaxesCheckBox);
        if (taxRateModelKey != null) {
            // Gives the field a minimum width of 80 pixels; the height of 0 puts no limit on it.
            taxRateField.setMinimumSize(new Dimension(80, 0));
            addGuiComponent(taxRateLabel);
            addGuiComponent(taxRateField);
        }

        // Only the first entry carries the category caption. The VZ entry adds a delimiter line
        // below the group.
        addAccountEditorEntry(new AccountEditorEntry.Builder()
            .setCategory(UIName.DE("Latente Steuern"))
                .setModelKey(deferredTaxDebitModelKey)
                .setLedgerAccountType(AccountEditorModel.AccountType.GENERAL_OR_SUB_LEDGER_ACCOUNT_WITH_PERIODIC_UPDATE_BALANCE_DEBIT)
                .setRowVisibilityController(rowVisibilityController)
            .getAccountEditorEntry());

        addAccountEditorEntry(new AccountEditorEntry.Builder()
                .setModelKey(deferredTaxCreditModelKey)
                .setLedgerAccountType(AccountEditorModel.AccountType.GENERAL_OR_SUB_LEDGER_ACCOUNT_WITH_PERIODIC_UPDATE_BALANCE_CREDIT)
                .setRowVisibilityController(rowVisibilityController)
            .getAccountEditorEntry());

        addAccountEditorEntry(new AccountEditorEntry.Builder()
                .setModelKey(deferredTaxVzModelKey)
                .setLedgerAccountType(AccountEditorModel.AccountType.SUB_LEDGER_VZ_ACCOUNT)
                .enablePaintDelimiter()
                .setRowVisibilityController(rowVisibilityController)
            .getAccountEditorEntry());

        // Deferred to the event queue, so the check box copies the tax-rate field's minimum height
        // after the current setup has finished.
        LNSwingUtilities.invokeLater(() -> considerDeferredTaxesCheckBox.setMinimumHeightLike(taxRateField));
    }

    @Override
    protected void initDPSection(PanelModel model) {
        this.panelModel = model;
        considerDeferredTaxesCheckBox.setModelAndKey(model, checkBoxModelKey);
        if (taxRateModelKey != null) {
            taxRateField.setModelAndKey(model, taxRateModelKey);
        }
    }

    @Override
    protected void activate() {
        // Calls updateVisibility once after registering, so the initial state matches the model
        // without waiting for a change event.
        panelModel.getPropertyChangeFacade().addPropertyChangeListener(checkBoxModelKey, propertyChangeListener);
        if (checkBoxActionListener != null) {
            considerDeferredTaxesCheckBox.addActionListener(checkBoxListener);
        }
        updateVisibility();
    }

    @Override
    protected void deactivate() {
        // Removes the same listener instances that activate added, so repeated activate and
        // deactivate cycles do not stack listeners.
        panelModel.getPropertyChangeFacade().removePropertyChangeListener(checkBoxModelKey, propertyChangeListener);
        if (checkBoxActionListener != null) {
            considerDeferredTaxesCheckBox.removeActionListener(checkBoxListener);
        }
    }

    private boolean isProfitLossConsolidation() {
        // The main type must already be in the model; a missing value is treated as an illegal
        // state rather than as "not profit/loss".
        ConsolidationMainType mainType = (ConsolidationMainType) panelModel.get(mainTypeModelKey);
        if (mainType == null) {
            throw new IllegalStateException("snh");
        }
        return mainType == ConsolidationMainType.PROFIT_LOSS_CONSOLIDATION;
    }

    /**
     * Handles only the check box and the tax-rate components; the account rows are governed by
     * rowVisibilityController. For example, with the type not profit/loss and the box unchecked,
     * the check box shows while the label and field are hidden.
     */
    private void updateVisibility() {
        if (isProfitLossConsolidation()) {
            // Hides every added component, including the check box itself.
            setGuiComponentsVisibility(false);
        } else {
            considerDeferredTaxesCheckBox.setVisible(true);
            if (taxRateModelKey != null) {
                boolean value = considerDeferredTaxesCheckBox.isSelected();
                taxRateLabel.setVisible(value);
                taxRateField.setVisible(value);
            }
        }
    }

    /**
     * Receives the selection state after the user clicks the check box; it is used only when a
     * non-null instance is passed to a factory method.
     */
    public interface CheckBoxActionListener {
        void actionPerformed(boolean checkboxSelected);
    }


}
