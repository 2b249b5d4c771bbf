/*
 * Edits one account consolidation configuration: a display threshold and one or two difference
 * accounts, each bound to a key of the shared panel model. The rows are laid out once, and
 * activate adapts them to the main type read from the model. Liabilities consolidation gets a
 * separate credit difference account and may use the own ledger, while other types get a single
 * difference account on the other surrounding ledgers. Deactivate releases what activate started.
 */
package com.calnolio.summa.client.sections.legalconsolidation.accountconsolidation;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.panelwidgets.PanelFormattedNumberField;
import com.calnolio.lisa.util.CollectionUtil;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.summa.client.sections.legalconsolidation.ConsolidationConfigDPSection;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.widgets.AccountSelectionField;
import com.calnolio.summa.client.widgets.AccountSelectionFieldConfig;
import com.calnolio.summa.client.widgets.accountselectionfieldvalidator.AccountSelectionFieldValidator;
import com.calnolio.summa.client.widgets.accountselectionfieldvalidator.AccountSelectionFieldValidatorFactory;
import com.calnolio.summa.shared.ConsolidationMainType;

import java.awt.Dimension;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.Nullable;

public final class AccountConsolidationConfigDPSection extends ConsolidationConfigDPSection {
    /**
     * The field's range starts at zero and is open upwards.
     */
    private final PanelFormattedNumberField thresholdField = new PanelFormattedNumberField(0.0, Double.POSITIVE_INFINITY);
    private final AccountSelectionField differenceOrDebitAccountField = new AccountSelectionField();
    private final AccountSelectionField differenceCreditAccountField = new AccountSelectionField();
    /**
     * The caption is left empty here and set in activate, because its text depends on the
     * consolidation type.
     */
    private LNLabel differenceOrDebitAccountLabel = LNLabel.createCaption();
    private LNLabel differenceCreditAccountLabel = LNLabel.createCaption((Data) UIText.DE("Differenzkonto (Buchung im Haben):"));

    public void initDPSection() {
        // The GUI is built before the threshold field is bound to its model key and before the
        // base initialisation runs.
        this.initGUI();
        this.thresholdField.setModelAndKey(this.model, "defaultCriticalValue");
        super.initDPSection();
    }

    public void activate() {
        super.activate();
        // Read on every activation, so a model with another type gets other labels, visibility and
        // offered ledgers the next time the section is activated.
        boolean isLiabilities = this.isLiabilitiesConsolidation();
        this.differenceOrDebitAccountLabel.setText(isLiabilities ? (Data) UIText.DE("Differenzkonto (Buchung im Soll):") : (Data) UIText.DE("Differenzkonto:"));
        this.differenceCreditAccountLabel.setVisible(isLiabilities);
        this.differenceCreditAccountField.setVisible(isLiabilities);
        Long COOID = (Long)this.model.get("financialPositionModelOID");
        // Surrounding ledgers of the financial position model, copied into a linked hash set so
        // the remove below can run and the order read is kept. Example: surrounding ledgers 10, 11
        // and 12 with own ledger 10 offer 10, 11 and 12 for liabilities and only 11 and 12
        // otherwise.
        Set<Long> possibleLedgerOIDs = CollectionUtil.buildLinkHashSet(StatisticsUtil.readSurroundingLedgerOIDs(COOID, this.context));
        // the own ledger is only offered for liabilities consolidation
        if (!isLiabilities) {
            possibleLedgerOIDs.remove(COOID);
        }

        AccountSelectionFieldConfig config = AccountSelectionFieldConfig.create(possibleLedgerOIDs.stream().mapToLong(Long::longValue).toArray(), true, false);
        // Liabilities consolidation checks both fields only for bookable accounts, while other
        // types use the currency bookable validator instead.
        AccountSelectionFieldValidator validator = !isLiabilities ? AccountSelectionFieldValidatorFactory.createCurrencyBookableAccountsVZValidator() : AccountSelectionFieldValidatorFactory.createBookableAccountsValidator();
        this.differenceOrDebitAccountField.initSelectionField((ClarkAppFrameViewConfig)this.context.getAppFrameViewConfig(), config, validator, this.model, "defaultDifferenceOrDebitAccount");
        // The credit field is bound to its model key and activated only for liabilities
        // consolidation; for other types it stays hidden and untouched.
        if (isLiabilities) {
            this.differenceCreditAccountField.initSelectionField((ClarkAppFrameViewConfig)this.context.getAppFrameViewConfig(), config, AccountSelectionFieldValidatorFactory.createBookableAccountsValidator(), this.model, "defaultDifferenceCreditAccount");
        }

        this.differenceOrDebitAccountField.activate();
        if (isLiabilities) {
            this.differenceCreditAccountField.activate();
        }

    }

    public void deactivate() {
        super.deactivate();
        this.differenceOrDebitAccountField.deactivate();
        // Mirrors activate: the credit field is deactivated only when the model is a liabilities
        // consolidation, the case in which activate started it.
        if (this.isLiabilitiesConsolidation()) {
            this.differenceCreditAccountField.deactivate();
        }

    }

    @Nullable
    public HelpID getHelpID() {
        return this.isLiabilitiesConsolidation() ? HelpID.create("AccountConsolidationConfigDPSection_Schuko") : HelpID.create("AccountConsolidationConfigDPSection_A_E");
    }

    protected DPSectionTabManager createDPSectionTabManager() {
        return new DPSectionTabManager(new AccountConsolidationAccountTab(this), new DPSectionTab[]{new DescriptionDPSectionTab("descriptionMediaDocument", "name")});
    }

    protected String getToogleString() {
        return "AccountConsolidationConfigDPSection_generalPanel";
    }

    /**
     * Adds three label and field rows starting at actRow and returns the next free row; with
     * actRow 2 it fills rows 2, 3 and 4 and returns 5. The credit row is added for every type, and
     * activate decides whether it is visible.
     */
    protected int addAdditionalUI(FormPanel generalPanel, int actRow) {
        generalPanel.add(0, actRow, LNLabel.createCaption((Data) UIText.DE("Schwellenwert f\u00fcr die Anzeige:")), FormLayout.LABEL_WEST);
        generalPanel.add(1, actRow, this.thresholdField, FormLayout.WEST);
        ++actRow;
        generalPanel.add(0, actRow, this.differenceOrDebitAccountLabel, FormLayout.LABEL_WEST);
        generalPanel.add(1, actRow, this.differenceOrDebitAccountField, FormLayout.WEST);
        ++actRow;
        generalPanel.add(0, actRow, this.differenceCreditAccountLabel, FormLayout.LABEL_WEST);
        generalPanel.add(1, actRow, this.differenceCreditAccountField, FormLayout.WEST);
        ++actRow;
        return actRow;
    }

    protected void initGUI() {
        this.thresholdField.setMinimumSize(new Dimension(80, 0));
        super.initGUI();
    }

    public DetailPanelTitleComponent[] getTitleComponents() {
        return new DetailPanelTitleComponent[]{new ChangeEventDetailPanelTitleComponent(this.context)};
    }

    private boolean isLiabilitiesConsolidation() {
        // True only when the model's main type is LIABILITIES_CONSOLIDATION; a missing type counts
        // as not liabilities.
        return this.model.get("consolidationMainType") == ConsolidationMainType.LIABILITIES_CONSOLIDATION;
    }
}
