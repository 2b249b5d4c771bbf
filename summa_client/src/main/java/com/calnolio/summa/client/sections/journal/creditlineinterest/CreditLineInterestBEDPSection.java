/*
 * Drives the detail panel for a credit line interest business event. It picks the info table
 * configuration, keeps a CreditLineInterestDataSource bound to the section model, and recomputes
 * the interest result whenever its inputs change. initDPSection must run before activate, because
 * it creates the data source, the profit-center configuration and the listeners on the
 * configuration keys. activate and deactivate add and remove the value-manager and
 * transaction-currency listeners in pairs. Every recalculation goes through recalculate, which
 * writes the result to "creditLineCalculationResult", the property that the summary report
 * builder's init subscribes to.
 */
package com.calnolio.summa.client.sections.journal.creditlineinterest;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.summa.client.sections.AbstractBEDPSection;
import com.calnolio.summa.client.sections.BEInfoTableConfig;
import com.calnolio.summa.client.serveraccess.ValueManager;
import com.calnolio.summa.shared.container.businessevent.BusinessEventDataContainer;
import com.calnolio.summa.shared.container.businessevent.creditlineinterestcalc.calculation.CreditLineInterestBECalculationResult;
import com.calnolio.summa.shared.container.businessevent.creditlineinterestcalc.calculation.CreditLineInterestBECalculator;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.ConsolidatableElementTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TimeLevelTreeDataNode;

import java.beans.PropertyChangeEvent;
import java.beans.PropertyChangeListener;
import java.util.Collections;
import java.util.Set;

import javax.swing.SwingUtilities;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

public final class CreditLineInterestBEDPSection extends AbstractBEDPSection {

    /**
     * The {@link BEInfoTableConfig} that is used when the financial area has profit
     * centers.
     */
    private BEInfoTableConfig profitCenterConfig;

    /**
     * Used while the section initializes and whenever the financial area has no profit centers.
     * Unlike the profit-center configuration, it passes null instead of a consolidatable selection
     * type and has no profit-center handler.
     */
    static final BEInfoTableConfig defaultConfig = new BEInfoTableConfig(null,
            BEInfoTableConfig.ValuationLevelSelectionType.VALUATION_LEVEL_WRITE,
            BEInfoTableConfig.ValuationLevelSelectionType.VALUATION_LEVEL_AND_GROUPS);

    /**
     * Supplies the input for the interest calculation.
     */
    private CreditLineInterestDataSource calculationInput;
    /**
     * Registered in initDPSection once per configuration key of the data source. The work is
     * deferred to the Swing event thread, and the key set is read again there, so only a change to
     * a property that is a configuration key at run time triggers a recalculation.
     */
    private final PropertyChangeListener relevantPropertyListener = new PropertyChangeListener() {

        @Override
        public void propertyChange(final PropertyChangeEvent evt) {
            SwingUtilities.invokeLater(new Runnable() {

                @Override
                public void run() {
                    Set<String> configKeys = calculationInput.getConfigurationKeys();
                    if (configKeys.contains(evt.getPropertyName())) {
                        recalculate();
                    }
                }
            });
        }
    };

    /**
     * Any value change recalculates; the fromId to toId range is not looked at.
     */
    private ValueManager.Listener valueListener = new ValueManager.Listener() {

        @Override
        public void valuesChanged(final int fromId, final int toId) {
            recalculate();
        }
    };

    private PropertyChangeListener transactionCurrencyListener = new PropertyChangeListener() {

        @Override
        public void propertyChange(final PropertyChangeEvent event) {
            recalculate();
        }
    };

    public CreditLineInterestBEDPSection() {
        initUI();
    }

    @Override
    public void activate() {
        super.activate();
        // The model must hold a "financialArea" node here; its profit-center flag chooses between
        // the two table configurations.
        FinancialAreaTreeDataNode faNode = ((FinancialAreaTreeDataNode) model.get("financialArea"));
        boolean hasProfitCenters = faNode.hasProfitCenters();
        // profitCenterConfig is only assigned in initDPSection, so this choice depends on that
        // method having run before activation.
        this.getGeneralPanel().setConfig(hasProfitCenters ? profitCenterConfig : defaultConfig);

        // deactivate removes exactly these two listeners, so each activate must be matched by a
        // deactivate to keep value and currency recalculations limited to the active section.
        ValueManager.getInstance().addValueListener(valueListener);
        getModel().getPropertyChangeFacade().addPropertyChangeListener(
                "transactionCurrency", transactionCurrencyListener);
    }

    @Override
    public void deactivate() {
        super.deactivate();
        ValueManager.getInstance().removeValueListener(valueListener);
        getModel().getPropertyChangeFacade().removePropertyChangeListener(
                "transactionCurrency", transactionCurrencyListener);
    }

    @Override
    public Data getTitle() {
        return UIText.DE("Kontokorrentverzinsung");
    }

    @Override
    public void initDPSection() {
        super.initDPSection();
        // The data source must exist and hold the model before the key listeners are registered
        // and recalculate runs below.
        calculationInput = new CreditLineInterestDataSource(context);

        this.getGeneralPanel().initValues(model, defaultConfig);
        calculationInput.setModel(model);
        profitCenterConfig = new BEInfoTableConfig(
                BEInfoTableConfig.ConsolidatableSelectionType.AREA_AND_UNIT_AND_NULL,
                BEInfoTableConfig.ValuationLevelSelectionType.VALUATION_LEVEL_WRITE,
                BEInfoTableConfig.ValuationLevelSelectionType.VALUATION_LEVEL_AND_GROUPS,
                new BEInfoTableConfig.DefaultProfitCenterValueHandler() {

                    @Override
                    public ConsolidatableElementTreeDataNode getReplacementProfitCenterForNull() {
                        // A null profit center is replaced by the financial area node itself, read
                        // from the model at the time of the call rather than when the
                        // configuration is built.
                        return (FinancialAreaTreeDataNode) CreditLineInterestBEDPSection.this.model.get("financialArea");
                    }
                });

        // One listener registration per configuration key known at initialization time.
        for (String key : calculationInput.getConfigurationKeys()) {
            this.model.getPropertyChangeFacade().addPropertyChangeListener(key, relevantPropertyListener);
        }
        // Computes the first result right after initialization, before any property change has
        // arrived.
        recalculate();
    }

    @Override
    protected DPSectionTabManager createDPSectionTabManager() {
        // The master data tab comes first, followed by booking data, the credit line interest
        // summary and a description tab bound to the "descriptionMediaDocument" and "name" model
        // keys.
        return new DPSectionTabManager(new MasterDataTab(), new DPSectionTab[] {new BookingDataTab(),
                new CreditLineInterestSummaryTab(), new DescriptionDPSectionTab(
                        "descriptionMediaDocument",
                        "name")});
    }

    public Class getDPSectionModelClass() {
        return CreditLineInterestBEDPSectionModel.class;
    }

    private void recalculate() {
        BusinessEventDataContainer dataContainer = (BusinessEventDataContainer) this.model
                .get("container");

        // The container's range comes from its time level node; the calculator's range comes from
        // the data source.
        MonthRange containerRange = ((TimeLevelTreeDataNode) dataContainer.getTimeLevel()).getTimeLevelMonthRange();
        MonthRange calculatorRange = calculationInput.getTimeLevelMonthRange();

        // When the two ranges differ, nothing is computed, and the previous result and invalid
        // months stay in the model.
        if (containerRange.equals(calculatorRange)) {
            CreditLineInterestBECalculator calculator = new CreditLineInterestBECalculator(calculationInput);

            // Works in two steps: first the cleaned end values, then the interests and calculation
            // bases derived from them.
            CreditLineInterestBECalculationResult calculationResult = calculator.calculateInterestsAndCalculationBases(calculator.calculateCleanedEndValues());

            // Writes the invalid months back with null replaced by an empty set, so readers of
            // "invalidMonths" after a calculation never see null.
            Set<Month> invalidMonths = (Set<Month>) this.model.get("invalidMonths");
            this.model.set("invalidMonths", invalidMonths == null ? Collections.<Month> emptySet()
                    : invalidMonths);
            this.model.set("creditLineCalculationResult", calculationResult);
        }
    }
}
