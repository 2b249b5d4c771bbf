/*
 * Builds the summary table for a credit calculation result. The enabled blocks are stored as a
 * bitmask in the view config, which isEnabled and setEnabled read and write. updateReport reads
 * the currency's decimal digits and the time-level month range from the model, adds one block per
 * enabled bit, fills them from the result and renders them into a new SimpleTableReport. init must
 * run first, because it sets the model and view config the other methods use and registers the
 * caller's listener on four model properties.
 */
package com.calnolio.summa.client.sections.journal.credit;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.summa.client.serveraccess.DimensionAccess;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.container.businessevent.credit.CreditBECalculationResult;
import com.calnolio.summa.shared.fi.fi_currency2.gui.TransactionCurrencyTreeDataNode;

import java.beans.PropertyChangeListener;

import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

public class SummaryReportBuilder {
    /**
     * Each constant is a single distinct bit, so all five fit into one byte mask.
     */
    public static final byte CREDIT = 1 << 0;
    public static final byte PAYMENT = 1 << 1;
    public static final byte RunningRate = 1 << 2;
    public static final byte GuV = 1 << 3;
    public static final byte DebitRates = 1 << 4;

    private PanelModel model;
    private ClarkAppFrameViewConfig viewConfig;
    /**
     * The report built by the last updateReport call; null until then.
     */
    private MonthlySummaryReport blocks;

    public SimpleTableReport updateReport(CreditBECalculationResult calculationResult) {
        // aktuelle Währung abholen
        int transactionCurrencyDecimals =
                ((TransactionCurrencyTreeDataNode) model.get("transactionCurrency")).getDecimalDigits();
        SimpleTableReport newReport = new SimpleTableReport();

        MonthRange range = DimensionAccess.getInstance()
                .getTimeLevelMonthRange((IdentifiableView) model.get("timeLevel"));
        // Recreated on every call, spanning the first to the last month of the current time level.
        blocks = new MonthlySummaryReport(range.getFirstMonth(), range.getLastMonth());

        // Blocks are added in this fixed order: credit, payments, running rate, profit/loss,
        // interest rates.
        if (isEnabled(CREDIT)) {
            blocks.addBlock(new CreditSummaryBlock(isCreditType(), transactionCurrencyDecimals));
        }

        if (isEnabled(PAYMENT)) {
            blocks.addBlock(new PaymentsBlock(isCreditType(), transactionCurrencyDecimals));
        }

        if (isEnabled(RunningRate)) {
            blocks.addBlock(new InstallmentBlock(isCreditType(), transactionCurrencyDecimals));
        }

        if (isEnabled(GuV)) {
            blocks.addBlock(new ProfitLossBlock(isCreditType(), transactionCurrencyDecimals));
        }

        if (isEnabled(DebitRates)) {
            blocks.addBlock(new InterestRateBlock(isCreditType(), isCommitmentInterestEnabled(), transactionCurrencyDecimals, model));
        }

        blocks.fillWithData(calculationResult);
        blocks.fillReport(newReport, true);
        return newReport;
    }

    public boolean isDataPresent() {
        return blocks == null ? false : blocks.isDataPresent();
    }

    private boolean isCreditType() {
        Byte type = (Byte) model.get("creditType");
        // "creditType" must hold a Byte; only the value 1 counts as credit type, and a missing
        // value makes byteValue throw.
        return 1 == type.byteValue();
    }

    private boolean isCommitmentInterestEnabled() {
        // Unboxing throws if the property is missing.
        return (Boolean) model.get("commitmentInterestEnabled");
    }

    /**
     * Über das Model wird sichergestellt, dass Datenprovider sich auf die entsprechenden Properties registrieren.
     *
     * @param model Model
     * @param reportListener Reportlistener
     * @param viewConfig viewConfig
     */
    public void init(PanelModel model, PropertyChangeListener reportListener, ClarkAppFrameViewConfig viewConfig) {
        this.model = model;
        this.viewConfig = viewConfig;
        // From here on, changes to creditType, ciInterestPaymentElements, calculationResult and
        // name reach reportListener.
        model.getPropertyChangeFacade().addPropertyChangeListener("creditType", reportListener);
        model.getPropertyChangeFacade().addPropertyChangeListener("ciInterestPaymentElements", reportListener);
        model.getPropertyChangeFacade().addPropertyChangeListener("calculationResult", reportListener);
        model.getPropertyChangeFacade().addPropertyChangeListener("name", reportListener);
    }

    public boolean isEnabled(byte type) {
        // For example, a mask of 11 (CREDIT|PAYMENT|GuV) and RunningRate 4 give 11 & 4 = 0, so
        // false.
        return (viewConfig.getEnabledCreditBESummaryBlocks() & type) != 0;
    }

    public void setEnabled(byte type, boolean enabled) {
        byte types = viewConfig.getEnabledCreditBESummaryBlocks();
        // For example, with types = 3, disabling PAYMENT gives 3 & ~2 = 1, and then enabling GuV
        // gives 1 | 8 = 9.
        byte newTypes = enabled ? (byte) (types | type) : (byte) (types & ~type);
        viewConfig.setEnabledCreditBESummaryBlocks(newTypes);
    }

    @NotNull
    public UIText getName(byte blockType) {
        // The credit type is read for every block, so the model must already hold it even when the
        // name does not depend on it.
        boolean credit = isCreditType();
        switch (blockType) {
            case CREDIT:
                return UIText.DE("Kredit");
            case PAYMENT:
                return UIText.DE("Zahlungen");
            case RunningRate:
                return UIText.DE("laufende Rate");
            case DebitRates:
                return UIText.DE("Zinss\u00e4tze");
            case GuV:
                return credit ? UIText.DE("Ertrag in der GuV") : UIText.DE("Aufwand in der GuV");
            default:
                // Any value that is not exactly one of the five bits, including combined masks,
                // throws.
                throw new RuntimeException("Illegal type");
        }
    }
}
