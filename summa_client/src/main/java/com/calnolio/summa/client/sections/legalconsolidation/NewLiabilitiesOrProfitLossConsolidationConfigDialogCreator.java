package com.calnolio.summa.client.sections.legalconsolidation;

import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.help.HelpIDHolder;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.button.LNRadioButton;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.lisa.widgets.layout.VerticalFormFlowLayout;
import com.calnolio.sarah.client.dialogs.AbstractNewElementOKCancelDialogCreator;
import com.calnolio.summa.shared.ConsolidationSubType;

import javax.swing.ButtonGroup;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.ui_x.dialog.result.ResultMap;

import org.jetbrains.annotations.Nullable;

/**
 * Dialog-creator for a dialog to create a new liabilities or profit loss consolidation configuration.
 */
public class NewLiabilitiesOrProfitLossConsolidationConfigDialogCreator extends AbstractNewElementOKCancelDialogCreator {

    // GUI-components:
    private LNRadioButton partnerAccountButton;
    private LNRadioButton accountButton;
    private LNRadioButton interCompanyButton;

    /**
     * Displays the dialog to enter the wanted consolidation sub-type (partner-account-consolidation, account-consolidation
     * and for profit-loss consolidation additionally inter-company-consolidation).
     *
     * @param uiContext     the context in which the dialog is displayed
     * @param isLiabilities whether the displayed dialog is for the configuration of liabilities consolidation (true)
     *                      or for the configuration of profit-loss consolidation (false)
     *
     * @return the result of the dialog, which contains the currently selected consolidation sub-type and the return
     *         code if the entering was cancelled or confirmed
     */
    static ResultMap<String> createDialog(UIContext uiContext, boolean isLiabilities) {
        // isLiabilities selects the dialog text passed to the base class, the help topic, and
        // whether the third radio button is offered.
        return AbstractNewElementOKCancelDialogCreator.showDialog(uiContext,
                new NewLiabilitiesOrProfitLossConsolidationConfigDialogCreator(uiContext, isLiabilities));
    }

    /**
     * @param uiContext     the context in which the dialog is displayed
     * @param isLiabilities whether the displayed dialog is for the configuration of liabilities consolidation (true)
     *                      or for the configuration of profit-loss consolidation (false)
     */
    private NewLiabilitiesOrProfitLossConsolidationConfigDialogCreator(UIContext uiContext, boolean isLiabilities) {
        super(uiContext, isLiabilities ? UIText.DE("Schuldenkonsolidierung") : UIText.DE("Aufwands- und Ertragskonsolidierung"),
                Symbol.NIL, null, new LiabilitiesConfigHelpIDHolder(isLiabilities));
        initRadioButtons(isLiabilities);
    }

    /**
     * Maps the selected radio button to a sub-type. partnerAccountButton is preselected and the
     * ButtonGroup keeps one grouped button selected, so the exception is reached only if that
     * invariant is broken. For liabilities, interCompanyButton is never shown, so only the first
     * two branches can match.
     */
    private ConsolidationSubType getSelectedConsolidationSubType() {
        if (partnerAccountButton.isSelected()) {
            return ConsolidationSubType.PARTNER_ACCOUNT_CONSOLIDATION;
        }
        if (accountButton.isSelected()) {
            return ConsolidationSubType.ACCOUNT_CONSOLIDATION;
        }
        if (interCompanyButton.isSelected()) {
            return ConsolidationSubType.INTER_COMPANY_CONSOLIDATION;
        }
        throw new IllegalStateException("snh: unknown radio button selection");
    }

    @Override
    protected void updateResult(ResultMap<String> stringResultMap) {
        super.updateResult(stringResultMap);
        // This can throw IllegalStateException when no radio button is selected.
        stringResultMap.set("selectedConsolidationSubType", getSelectedConsolidationSubType());
    }

    // Method to init and set up the three button-group radio buttons.
    private void initRadioButtons(boolean isLiabilities) {

        // All three buttons are created whatever isLiabilities is, so interCompanyButton is never
        // null when getSelectedConsolidationSubType reads it.
        this.partnerAccountButton = new LNRadioButton(UIText.DE("paarweise Konsolidierung"));
        this.accountButton = new LNRadioButton(UIText.DE("pauschale Konsolidierung"));
        this.interCompanyButton = new LNRadioButton(UIText.DE("Konsolidierung auf der Basis der innerkonzernlichen Umsätze"));

        final ButtonGroup buttonGroup = new ButtonGroup();
        buttonGroup.add(partnerAccountButton);
        buttonGroup.add(accountButton);
        if (!isLiabilities) {
            // for profit loss consolidation, the third radio button is available for user input
            // -> add to button group, so the button groups ensures only one of the buttons is selected
            buttonGroup.add(interCompanyButton);
        }

        // Without this default no button would be selected, and updateResult would throw.
        partnerAccountButton.setSelected(true);

        // the inner form panel is needed so that the group of radio buttons has the correct layout.
        InnerFormPanel radioButtonFormPanel = new InnerFormPanel();
        VerticalFormFlowLayout radioLayout = VerticalFormFlowLayout.createForRadioButtons(radioButtonFormPanel);
        radioLayout.addRow(partnerAccountButton);
        radioLayout.addRow(accountButton);
        // This condition must match the ButtonGroup condition above. A button shown but outside
        // the group could be selected together with another one.
        if (!isLiabilities) {
            radioLayout.addRow(interCompanyButton);
        }

        // NORTHWEST aligns the "Typ:" label to the top of the stacked buttons.
        addLabelWithComponentRow(UIText.DE("Typ:"), radioButtonFormPanel, FormLayout.NORTHWEST, true);

    }

    /**
     * Configuration object for a HelpID in this dialog.
     */
    private static class LiabilitiesConfigHelpIDHolder implements HelpIDHolder {
        /**
         * Stored so that getHelpID can pick between the two fixed topics on each call.
         */
        private final boolean isLiabilities;

        /**
         * @param isLiabilities whether the displayed dialog is for the configuration of liabilities consolidation (true)
         *                      or for the configuration of profit-loss consolidation (false)
         */
        private LiabilitiesConfigHelpIDHolder(boolean isLiabilities) {
            this.isLiabilities = isLiabilities;
        }

        @Override
        @Nullable
        public HelpID getHelpID() {
            return isLiabilities ? HelpID.create("NewLiabilitiesConsolidationConfigDialog")
                    : HelpID.create("NewProfiLossConsolidationConfigDialog");
        }
    }
}
