package com.calnolio.summa.shared.container.businessevent.balanceleadover;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.dialogs.LNExceptionDialogCreator;
import com.calnolio.summa.shared.container.businessevent.BusinessEventDataContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.other.UITextBlockGlobalBuilder;

import org.jetbrains.annotations.NotNull;

/**
 * Business event data for a balance lead over. It holds three correction ways (delta, rule and
 * manual), each switched on by its own flag. The sub containers are always kept, even while their
 * flag is off, so switching a way on again brings its earlier input back.
 */
public final class BalanceLeadOverBEDataContainer extends BusinessEventDataContainer {
    /**
     * the base valuation level of this business transaction.
     */
    private IdentifiableView baseValuationLevel;
    /**
     * the valuation level of this business transaction.
     */
    private IdentifiableView targetValuationLevel;
    /**
     * the profit center of this business transaction.
     */
    private IdentifiableView profitCenter;
    /**
     * the currency, which should be used for this business transaction.
     */
    private TransactionCurrencyTreeDataNode transactionCurrency;
    /**
     * the {@link ReceivableAndLiabilitiesDataContainer} with which the receivable and liabilities are described, which
     * should be used for this business transaction.
     */
    private ReceivableAndLiabilitiesDataContainer receivableAndLiabilitiesDataContainer =
            new ReceivableAndLiabilitiesDataContainer();
    /**
     * the {@link DeltaCorrectionDataContainer} with which the booking rules for delta corrections are described, which
     * should be used for this business transaction.
     */
    private DeltaCorrectionDataContainer deltaCorrectionDataContainer = new DeltaCorrectionDataContainer();
    /**
     * the {@link RuleCorrectionDataContainer} with which the payment rule is described, which should be used for this
     * business transaction.
     */
    private RuleCorrectionDataContainer ruleCorrectionDataContainer = new RuleCorrectionDataContainer();
    /**
     * the {@link ManualCorrectionDataContainer} with which the values are described, which should be used for this
     * business transaction.
     */
    private ManualCorrectionDataContainer manualCorrectionDataContainer = new ManualCorrectionDataContainer();
    /**
     * if the delta ways should be used.
     */
    private boolean enableDelta;
    /**
     * if the rule ways should be used.
     */
    private boolean enableRule;
    /**
     * if the manual ways should be used.
     */
    private boolean enableManual;

    @Override
    public BusinessEventType getBusinessEventType() {
        return BusinessEventType.BALANCE_LEAD_OVER_BE;
    }

    /**
     * Collects every missing field into one message and shows it in a single error dialog instead
     * of stopping at the first error. Returns true only when no error text was collected.
     */
    @Override
    public boolean validate(final UIContext context) {
        final UITextBlockGlobalBuilder errorBuilder = UITextBlockGlobalBuilder.create();
        if (getName().isNIL()) {
            errorBuilder.append("\n- ").append((Data) UIText.DE("Name fehlt"));
        }

        if (targetValuationLevel == null) {
            errorBuilder.append("\n- ").append((Data) UIText.DE("Bewertungsebene fehlt"));
        }

        if (profitCenter == null) {
            errorBuilder.append("\n- ").append((Data) UIText.DE("Profitcenter fehlt"));
        }

        if (baseValuationLevel == null) {
            errorBuilder.append("\n- ").append((Data) UIText.DE("Basisbewertungsebene fehlt"));
        }

        if (transactionCurrency == null) {
            errorBuilder.append("\n- ").append((Data) UIText.DE("Transaktionswährung fehlt"));
        }

        if (getTimeLevel() == null) {
            errorBuilder.append("\n- ").append((Data) UIText.DE("Datenebene fehlt"));
        }

        // Receivables and liabilities are checked in every case. The three correction containers
        // are checked only while their way is enabled, so a disabled way with incomplete data does
        // not block saving.
        receivableAndLiabilitiesDataContainer.appendErrors(errorBuilder);
        if (enableDelta) {
            deltaCorrectionDataContainer.appendErrors(errorBuilder);
        }

        if (enableRule) {
            ruleCorrectionDataContainer.appendErrors(errorBuilder);
        }

        if (enableManual) {
            manualCorrectionDataContainer.appendErrors(errorBuilder);
        }

        // The error text is the only sign of failure. Each check above must append something, or
        // an invalid entry would pass.
        if (errorBuilder.toUITextBlock().isNIL()) {
            return true;
        } else {
            // The heading goes in its own builder so the "nothing collected" test above sees only
            // the actual errors.
            final UITextBlockGlobalBuilder messageBuilder = UITextBlockGlobalBuilder.create();
            messageBuilder.append((Data) UIText.DE("Folgende Felder sind nicht korrekt ausgefüllt:")).appendLine();
            messageBuilder.append(errorBuilder);
            LNExceptionDialogCreator.newDialog(context)
                                    .withTitle((Data) UIText.DE("Fehler"))
                                    .withMessage((Data) messageBuilder.toUITextBlock())
                                    .show();
            return false;
        }
    }

    /**
     * @return the {@link TransactionCurrencyTreeDataNode}, which should be used for this business transaction.
     */
    public TransactionCurrencyTreeDataNode getTransactionCurrency() {
        return transactionCurrency;
    }

    /**
     * sets the {@link TransactionCurrencyTreeDataNode}, which should be used for this business transaction.
     *
     * @param transactionCurrency the {@link TransactionCurrencyTreeDataNode}, which should be used for this business transaction.
     */
    public void setTransactionCurrency(final TransactionCurrencyTreeDataNode transactionCurrency) {
        this.transactionCurrency = transactionCurrency;
    }

    /**
     * @return the base valuation level of this business transaction.
     */
    public IdentifiableView getBaseValuationLevel() {
        return baseValuationLevel;
    }

    /**
     * sets the base valuation level of this business transaction.
     *
     * @param baseValuationLevel the base valuation level of this business transaction.
     */
    public void setBaseValuationLevel(final IdentifiableView baseValuationLevel) {
        this.baseValuationLevel = baseValuationLevel;
    }

    /**
     * @return the valuation level of this business transaction.
     */
    public IdentifiableView getTargetValuationLevel() {
        return targetValuationLevel;
    }

    /**
     * sets the valuation level of this business transaction.
     *
     * @param targetValuationLevel the valuation level of this business transaction.
     */
    public void setTargetValuationLevel(final IdentifiableView targetValuationLevel) {
        this.targetValuationLevel = targetValuationLevel;
    }

    /**
     * @return the profit center of this business transaction.
     */
    @NotNull
    public IdentifiableView getProfitCenter() {
        return profitCenter;
    }

    /**
     * sets the profit center of this business transaction.
     *
     * @param profitCenter the profit center of this business transaction.
     */
    public void setProfitCenter(@NotNull final IdentifiableView profitCenter) {
        this.profitCenter = profitCenter;
    }

    /**
     * @return the {@link ReceivableAndLiabilitiesDataContainer} with which the receivable and liabilities are
     *         described, which should be used for this business transaction.
     */
    public ReceivableAndLiabilitiesDataContainer getReceivableAndLiabilitiesDataContainer() {
        return receivableAndLiabilitiesDataContainer;
    }

    /**
     * sets the {@link ReceivableAndLiabilitiesDataContainer} with which the receivable and liabilities are described,
     * which should be used for this business transaction.
     *
     * @param receivableAndLiabilitiesDataContainer the {@link ReceivableAndLiabilitiesDataContainer} with which the
     *                                              receivable and liabilities are described, which should be used for
     *                                              this business transaction.
     */
    public void setReceivableAndLiabilitiesDataContainer(
            final ReceivableAndLiabilitiesDataContainer receivableAndLiabilitiesDataContainer) {
        this.receivableAndLiabilitiesDataContainer = receivableAndLiabilitiesDataContainer;
    }

    /**
     * @return the {@link DeltaCorrectionDataContainer} with which the booking rules for delta corrections are described,
     *         if delta is enabled. otherwise null.
     */
    public DeltaCorrectionDataContainer getDeltaCorrectionDataContainer() {
        // A disabled way reads as null here, but the field keeps its data. Code in this class uses
        // the field directly, never this getter.
        if (enableDelta) {
            return deltaCorrectionDataContainer;
        } else {
            return null;
        }
    }

    /**
     * sets the {@link DeltaCorrectionDataContainer} with which the booking rules for delta corrections are described,
     * which should be used for this business transaction.
     *
     * @param deltaCorrectionDataContainer the {@link DeltaCorrectionDataContainer} with which the booking rules for
     *                                     delta corrections are described, which should be used for this business
     *                                     transaction.
     */
    public void setDeltaCorrectionDataContainer(final DeltaCorrectionDataContainer deltaCorrectionDataContainer) {
        this.deltaCorrectionDataContainer = deltaCorrectionDataContainer;
    }

    /**
     * @return the {@link RuleCorrectionDataContainer} with which the payment rule is described, if rule is enabled.
     *         otherwise null.
     */
    public RuleCorrectionDataContainer getRuleCorrectionDataContainer() {
        if (enableRule) {
            return ruleCorrectionDataContainer;
        } else {
            return null;
        }
    }

    /**
     * sets the {@link RuleCorrectionDataContainer} with which the payment rule is described, which should be used for
     * this business transaction.
     *
     * @param ruleCorrectionDataContainer the {@link RuleCorrectionDataContainer} with which the payment rule is
     *                                    described, which should be used for this business transaction.
     */
    public void setRuleCorrectionDataContainer(final RuleCorrectionDataContainer ruleCorrectionDataContainer) {
        this.ruleCorrectionDataContainer = ruleCorrectionDataContainer;
    }

    /**
     * @return the {@link ManualCorrectionDataContainer} with which the values are described, if manual is enabled.
     *         otherwise null
     */
    public ManualCorrectionDataContainer getManualCorrectionDataContainer() {
        if (enableManual) {
            return manualCorrectionDataContainer;
        } else {
            return null;
        }
    }

    /**
     * sets the {@link ManualCorrectionDataContainer} with which the values are described, which should be used for this
     * business transaction.
     *
     * @param manualCorrectionDataContainer the {@link ManualCorrectionDataContainer} with which the values are
     *                                      described, which should be used for this business transaction.
     */
    public void setManualCorrectionDataContainer(final ManualCorrectionDataContainer manualCorrectionDataContainer) {
        this.manualCorrectionDataContainer = manualCorrectionDataContainer;
    }


    public boolean isEnableDelta() {
        return enableDelta;
    }

    public void setEnableDelta(final boolean enableDelta) {
        this.enableDelta = enableDelta;
    }

    public boolean isEnableRule() {
        return enableRule;
    }

    public void setEnableRule(final boolean enableRule) {
        this.enableRule = enableRule;
    }

    public boolean isEnableManual() {
        return enableManual;
    }

    public void setEnableManual(final boolean enableManual) {
        this.enableManual = enableManual;
    }

    /**
     * Gives every partner that appears only in the manual values a plan start value of 0 in the
     * receivables container. Afterwards those partners have an entry there, so looking up their
     * start value does not hit a missing key. Does nothing while the manual way is disabled.
     */
    public void checkAdditionalLegalEntityPartnerByManualCorrection() {
        if (isEnableManual()) {
            final ManualCorrectionDataContainer manualCorrectionDataContainer = getManualCorrectionDataContainer();
            // isEnableManual() was checked just above, so the getter cannot return null here.
            assert manualCorrectionDataContainer != null : "snh: manualCorrectionDataContainer is null.";

            final ValueDataContainer manualValueDataContainer = manualCorrectionDataContainer.getValueDataContainer();
            final Set<LegalEntityPartnerItemTreeDataNode> partnerSet =
                    manualValueDataContainer.getLegalEntityPartnerItemTreeDataNodeSet();


            final ReceivableAndLiabilitiesDataContainer receivableAndLiabilitiesDataContainer =
                    getReceivableAndLiabilitiesDataContainer();
            // This is a live view of the plan start value keys. Partners added in the loop below
            // show up in it at once.
            final Set<LegalEntityPartnerItemTreeDataNode> partnerSetReceivable =
                    receivableAndLiabilitiesDataContainer.getLegalEntityPartnerItemTreeDataNodes();

            for (final LegalEntityPartnerItemTreeDataNode partner : partnerSet) {
                // partners only known from the manual values get a start value of 0
                if (!partnerSetReceivable.contains(partner)) {
                    receivableAndLiabilitiesDataContainer.setPlanStartValue(partner, 0L);
                }
            }
        }
    }

    /**
     * adjusts the stored values of all sub containers to the specified month range.
     *
     * @param range the month range to adjust the values to.
     */
    public void fitToMonthRange(final MonthRange range) {
        // All four containers are adjusted whether or not their way is enabled, because disabled
        // ways keep their data.
        receivableAndLiabilitiesDataContainer.fitToMonthRange(range);
        deltaCorrectionDataContainer.fitToMonthRange(range);
        ruleCorrectionDataContainer.fitToMonthRange(range);
        manualCorrectionDataContainer.fitToMonthRange(range);
    }

    @Override
    protected void fillPanelDataMap(final Map<String, Object> panelDataMap) {
        // The keys written here must match those read in doUpdateBy and those the sub containers
        // use. The target valuation level is stored under "valuationLevel", not
        // "targetValuationLevel".
        panelDataMap.put("profitCenter", profitCenter);
        panelDataMap.put("valuationLevel", targetValuationLevel);
        panelDataMap.put("transactionCurrency", transactionCurrency);
        panelDataMap.put("baseValuationLevel", baseValuationLevel);
        panelDataMap.put("LeadOverDeltaEnabled", enableDelta);
        panelDataMap.put("LeadOverRuleEnabled", enableRule);
        panelDataMap.put("LeadOverManualEnabled", enableManual);

        // The sub containers are written in every case, so the panel also receives the data of
        // disabled ways.
        receivableAndLiabilitiesDataContainer.writeToMap(panelDataMap);
        deltaCorrectionDataContainer.writeToMap(panelDataMap);
        ruleCorrectionDataContainer.writeToMap(panelDataMap);
        manualCorrectionDataContainer.writeToMap(panelDataMap);
    }

    @Override
    protected void doUpdateBy(final Map<String, Object> panelDataMap) {
        targetValuationLevel = (IdentifiableView) panelDataMap.get("valuationLevel");
        baseValuationLevel = (IdentifiableView) panelDataMap.get("baseValuationLevel");
        transactionCurrency = (TransactionCurrencyTreeDataNode) panelDataMap.get("transactionCurrency");
        profitCenter = (IdentifiableView) panelDataMap.get("profitCenter");

        // The flags are unboxed from Boolean, so the map must hold all three keys. A missing key
        // throws a NullPointerException.
        enableDelta = (Boolean) panelDataMap.get("LeadOverDeltaEnabled");
        enableRule = (Boolean) panelDataMap.get("LeadOverRuleEnabled");
        enableManual = (Boolean) panelDataMap.get("LeadOverManualEnabled");

        // Every sub container reads its keys from the same flat map. Their key names must
        // therefore stay distinct from each other and from the keys above.
        receivableAndLiabilitiesDataContainer.readFromMap(panelDataMap);
        deltaCorrectionDataContainer.readFromMap(panelDataMap);
        ruleCorrectionDataContainer.readFromMap(panelDataMap);
        manualCorrectionDataContainer.readFromMap(panelDataMap);
    }
}
