/*
 * Dialog for a balance lead-over business event: it adds an account/position selector row to the
 * base business-event dialog, keeps its values in a DialogModel, checks the required entries on
 * commit, and copies them into the result map. It is created and shown only through
 * showBalanceLeadOverDialog. The constructor first adds the selector row, then builds the model,
 * which also creates the profit-center table config, and only then sizes the panel from whichever
 * config applies.
 */
package com.calnolio.summa.client.sections.journal.wizard;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.widgets.LNOptionPane;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.sarah.client.dialogs.AbstractNewElementOKCancelDialogCreator;
import com.calnolio.summa.client.sections.BEInfoTableConfig;
import com.calnolio.summa.client.sections.statistic.StatisticsUtil;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.client.widgets.AccountSelectionField;
import com.calnolio.summa.client.widgets.AccountSelectionFieldConfig;
import com.calnolio.summa.client.widgets.accountselectionfieldvalidator.AccountSelectionFieldValidatorFactory;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.ValuationLevelTreeDataNode;

import ln.base_data.i18n.UIText;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_util.Util;
import ln.ui_x.dialog.result.ResultMap;

public final class NewBalanceLeadOverBEDialogCreator extends AbstractBEDialogCreator {

    private final BEInfoTableConfig defaultInfoTableConfig;
    /**
     * Not final because it is created in initDialogModel, where a supplier over the creation
     * context can be captured.
     */
    private BEInfoTableConfig profitCenterInfoTableConfig;
    private final FinancialAreaTreeDataNode financialArea;

    /**
     * Bound in initDialogModel to the model key "ReceivableAccountOrPosition", which the getter
     * and commit check read back.
     */
    private final AccountSelectionField accountSelectionField = new AccountSelectionField();

    private NewBalanceLeadOverBEDialogCreator(final BusinessEventCreationContext newBecfContext) {
        super(newBecfContext, UIText.DE("Überleitung des Hauptbuchs"),
                Symbol.BUSINESSEVENT_BALANCELEADOVERBE, new BusinessEventHelpIDGenerator(newBecfContext, HelpID.create("GeneralLedgerTransitionAccountingArea"), null));
        this.defaultInfoTableConfig = new BEInfoTableConfig(false, true, true, true,
                null, BEInfoTableConfig.ValuationLevelSelectionType.VALUATION_LEVEL_WRITE, BEInfoTableConfig.ValuationLevelSelectionType.VALUATION_LEVEL_AND_GROUPS, null);
        this.financialArea = newBecfContext.getBusinessEntity();
        addAccountPositionRow();
        initDialogModel(newBecfContext);
        // getBEInfoTableConfig returns the profit-center config when the financial area has profit
        // centers. That case gets a 235-pixel-high panel instead of 225.
        if (Util.equals(this.getBEInfoTableConfig(), profitCenterInfoTableConfig)) {
            getMainPanel().setPreferredSize(new java.awt.Dimension(800, 235));
        } else {
            getMainPanel().setPreferredSize(new java.awt.Dimension(800, 225));
        }
    }

    /**
     * Builds the dialog and shows it through the base class. The returned map holds the values
     * written in updateResult.
     */
    static ResultMap<String> showBalanceLeadOverDialog(final BusinessEventCreationContext newCreditBecfContext) {
        final NewBalanceLeadOverBEDialogCreator dialogCreator = new NewBalanceLeadOverBEDialogCreator(newCreditBecfContext);
        return AbstractNewElementOKCancelDialogCreator.showDialog(newCreditBecfContext.getUIContext(), dialogCreator);
    }

    ValuationLevelTreeDataNode getBaseValuationLevel() {
        return (ValuationLevelTreeDataNode) getModel().get("baseValuationLevel");
    }

    public IdentifiableView getSelectedProfitCenter() {
        return (IdentifiableView) getModel().get("profitCenter");
    }

    TreeDataNode getReceivableAccountOrPosition() {
        return (TreeDataNode) getModel().get("ReceivableAccountOrPosition");
    }

    /**
     * Checks the name, account or position, valuation level and base valuation level, in that
     * order. The first missing entry shows an error and returns without calling super, so the
     * dialog stays open for correction.
     */
    @Override
    public void onCommit(Runnable dialogCloser) {
        NameData name = (NameData) getModel().get("name");
        // A name for which isNIL() is true counts as missing.
        if (name.isNIL()) {
            LNOptionPane.showErrorMessage(getMainPanel(), getTitleData(),
                    UIText.DE("Bitte geben Sie einen Namen ein!"));
            return;
        }
        if (getReceivableAccountOrPosition() == null) {
            LNOptionPane.showErrorMessage(getMainPanel(), getTitleData(),
                    UIText.DE("Bitte geben Sie ein Konto oder eine Position ein!"));
            return;
        }
        if (getSelectedValuationLevel() == null) {
            LNOptionPane.showErrorMessage(getMainPanel(), UIText.DE("Bewertungsebene wählen"),
                    UIText.DE("Bitte wählen Sie eine Bewertungsebene!"));
            return;
        }
        if (getBaseValuationLevel() == null) {
            LNOptionPane.showErrorMessage(getMainPanel(), UIText.DE("Bewertungsebene oder Bewertungsebenengruppe wählen"),
                    UIText.DE("Bitte wählen Sie eine Bewertungsebene oder eine Bewertungsebenengruppe!"));
            return;
        }

        super.onCommit(dialogCloser);
    }

    @Override
    protected void updateResult(ResultMap<String> result) {
        super.updateResult(result);
        result.set("bookingName", getBookingName());
        result.set("selectedValuationLevel", getSelectedValuationLevel());
        result.set("selectedBaseValuationLevel", getBaseValuationLevel());
        result.set("selectedProfitCenter", getSelectedProfitCenter());
        result.set("selectedTransactionCurrency", getTransactionCurrency());
        result.set("accountOrPosition", getReceivableAccountOrPosition());
    }

    @Override
    protected BEInfoTableConfig getBEInfoTableConfig() {
        // Chosen on each call from the financial area, so the config can't change between calls
        // for the same dialog.
        if (this.financialArea.hasProfitCenters()) {
            return profitCenterInfoTableConfig;
        }
        return defaultInfoTableConfig;
    }

    private void addAccountPositionRow() {
        addLabelWithComponentRow(UIText.DE("Konto/Position:"), accountSelectionField,
                FormAlignment.NORTHWEST, true);
    }

    private void initDialogModel(final BusinessEventCreationContext beContext) {
        final DialogModel model = new DialogModel(beContext);
        // The supplier reads the profit center from the creation context only when the table asks
        // for it.
        profitCenterInfoTableConfig = new BEInfoTableConfig(false, true, true, true,
                BEInfoTableConfig.ConsolidatableSelectionType.AREA_AND_UNIT_AND_NULL, BEInfoTableConfig.ValuationLevelSelectionType.VALUATION_LEVEL_WRITE, BEInfoTableConfig.ValuationLevelSelectionType.VALUATION_LEVEL_AND_GROUPS,
                () -> (ConsolidatableElementTreeDataNode) beContext.getProfitCenter());
        model.set("profitCenter", beContext.getProfitCenter());
        model.set("baseValuationLevel", beContext.getBaseValuationTimeLevel());

        // Starts with no account or position, so commit is refused until the user picks one.
        model.set("ReceivableAccountOrPosition", null);
        // Takes the financial area from the model's "financialArea" entry, not from the field, and
        // uses its general ledger to limit which ledgers the selector offers.
        FinancialAreaTreeDataNode financialArea = (FinancialAreaTreeDataNode) model.get("financialArea");
        long rootGeneralLedgerOID = financialArea.getGeneralLedgerOID();
        long[] surroundingLedgerOIDs = StatisticsUtil.readSurroundingLedgerOIDs(rootGeneralLedgerOID, null);
        // The validator admits accounts and calculated positions, and the field writes its
        // selection into the model under "ReceivableAccountOrPosition".
        accountSelectionField.initSelectionField((ClarkAppFrameViewConfig) beContext.getUIContext().getAppFrameViewConfig(), AccountSelectionFieldConfig.create(
                surroundingLedgerOIDs, true, false),
                        AccountSelectionFieldValidatorFactory.createAccountsAndCalculatedPositionsValidator(),
                        model, "ReceivableAccountOrPosition");
        accountSelectionField.activate();
        // The model is installed only after every entry is set and the field is bound and
        // activated.
        setModel(model);
    }
}
