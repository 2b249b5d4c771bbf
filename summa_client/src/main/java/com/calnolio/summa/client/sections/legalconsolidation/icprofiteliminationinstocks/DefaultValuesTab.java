/*
 * Builds the tab of default values for all relations in the section by putting four configurable
 * aspects into one panel, each keyed by section model property names. Three of the aspects get a
 * checkbox listener. When a checkbox toggles, its listener copies the current default percentage,
 * or zero when switched off, into each relation in "relationsList" whose different-values flag is
 * set, and fires a change on "relationsList". It then resets the default and its booking fields
 * when switched off and refreshes panel visibility. initDPSection must run before any listener
 * fires, because it sets the shared section model that the listeners read.
 */
package com.calnolio.summa.client.sections.legalconsolidation.icprofiteliminationinstocks;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.util.PercentageNumber;
import com.calnolio.summa.client.misc.configurablepanel.ConfigurablePanelProvider;
import com.calnolio.summa.client.sections.legalconsolidation.DeferredTaxesConfigurableModelDependentAspect;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.container.ConsolidationConfigRelationContainer;
import com.calnolio.summa.shared.container.businessevent.ExtendedBookingDataDetailContainer;

import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

final class DefaultValuesTab extends DPSectionTab {

    /**
     * Collects the aspects added in initUI and supplies the single panel placed in the form; the
     * tab's activate and deactivate are forwarded to it.
     */
    private final ConfigurablePanelProvider panelProvider = new ConfigurablePanelProvider();
    /**
     * Null until initDPSection assigns it, so the listeners and getRelations depend on that call
     * having happened first.
     */
    private DPSectionModel sectionModel;

    /**
     * Listener for the deferred taxes checkbox; the other two listeners follow the same steps for
     * their own properties.
     */
    private final DeferredTaxesConfigurableModelDependentAspect.CheckBoxActionListener deferredTaxesListener =
        new DeferredTaxesConfigurableModelDependentAspect.CheckBoxActionListener() {
            @SuppressWarnings("unchecked")
            @Override
            public void actionPerformed(boolean enabled) {

                List<ConsolidationConfigRelationContainer> relations = getRelations();
                
                // When enabled, reads the default from "taxRateValue" and assumes it holds a
                // PercentageNumber; when disabled, writes zero into the relations instead.
                double val = enabled ?
                        ((PercentageNumber) sectionModel.get("taxRateValue")).doubleValue() : 0;

                for (ConsolidationConfigRelationContainer relationContainer : relations) {
                    // Only relations whose different-values flag is set receive the new value; all
                    // other relations are left untouched.
                    if (relationContainer.isDifferentValuesSet()) {
                        relationContainer.setTaxRateValue(val);
                    }
                }
                
                // Fires explicitly because only elements of the list were changed and the list
                // property itself was not reassigned.
                sectionModel.firePropertyChange("relationsList");

                // Switching off also clears the default itself: the rate becomes a zero
                // PercentageNumber built with the same constructor arguments as the other resets,
                // and each booking detail field gets a fresh empty container.
                if (!enabled) {
                    sectionModel.set("taxRateValue", new PercentageNumber(0L, 4, true));
                    sectionModel.set("deferredTaxesBalanceOrDebit", new ExtendedBookingDataDetailContainer());
                    sectionModel.set("deferredTaxesBalanceCredit", new ExtendedBookingDataDetailContainer());
                    sectionModel.set("deferredTaxesDelta", new ExtendedBookingDataDetailContainer());
                }

                // Runs last so that visibility reflects the values just written.
                panelProvider.updateVisibility();
            }
        };
        
    /**
     * Same steps as the deferred taxes listener, applied to "regroupGuVValue" and its debit and
     * credit fields; there is no delta field to reset here.
     */
    private final RegroupGuVConfigurableModelDependentAspect.CheckBoxActionListener regroupGuVListener =
            new RegroupGuVConfigurableModelDependentAspect.CheckBoxActionListener() {
                @SuppressWarnings("unchecked")
                @Override
                public void actionPerformed(boolean enabled) {

                    List<ConsolidationConfigRelationContainer> relations = getRelations();

                    double val = enabled ?
                            ((PercentageNumber) sectionModel.get("regroupGuVValue")).doubleValue() : 0;

                    for (ConsolidationConfigRelationContainer relationContainer : relations) {
                        if (relationContainer.isDifferentValuesSet()) {
                            relationContainer.setRegroupGuVValue(val);
                        }
                    }

                    sectionModel.firePropertyChange("relationsList");

                    if (!enabled) {
                        sectionModel.set("regroupGuVValue", new PercentageNumber(0L, 4, true));
                        sectionModel.set("regroupGuVDebit", new ExtendedBookingDataDetailContainer());
                        sectionModel.set("regroupGuVCredit", new ExtendedBookingDataDetailContainer());
                    }

                    panelProvider.updateVisibility();
                }
        };

    /**
     * Same steps again for "regroupBalanceValue" and its debit and credit fields.
     */
    private final RegroupBalanceConfigurableModelDependentAspect.CheckBoxActionListener regroupBalanceListener =
            new RegroupBalanceConfigurableModelDependentAspect.CheckBoxActionListener() {
                @SuppressWarnings("unchecked")
                @Override
                public void actionPerformed(boolean enabled) {

                    List<ConsolidationConfigRelationContainer> relations = getRelations();

                    double val = enabled ?
                            ((PercentageNumber) sectionModel.get("regroupBalanceValue")).doubleValue() : 0;

                    for (ConsolidationConfigRelationContainer relationContainer : relations) {
                        if (relationContainer.isDifferentValuesSet()) {
                            relationContainer.setRegroupBalanceValue(val);
                        }
                    }

                    sectionModel.firePropertyChange("relationsList");

                    if (!enabled) {
                        sectionModel.set("regroupBalanceValue", new PercentageNumber(0L, 4, true));
                        sectionModel.set("regroupBalanceDebit", new ExtendedBookingDataDetailContainer());
                        sectionModel.set("regroupBalanceCredit", new ExtendedBookingDataDetailContainer());
                    }

                    panelProvider.updateVisibility();
                }
            };

    /**
     * The base tab receives a longer caption, while getTitle returns a shorter text.
     */
    DefaultValuesTab() {
        super(UIText.DE("Standardwerte für alle Leistungsbeziehungen"));
    }

    @Override
    public @NotNull Data getTitle() {        
        return UIText.DE("Standardwerte");
    }

    @Override
    protected void initDPSection(DPSection section) {
    	this.sectionModel = section.getDPSectionModel();
        // The provider works on the same model; the view config is cast to
        // ClarkAppFrameViewConfig, so any other type throws ClassCastException.
        panelProvider.initDPSection(section.getDPSectionModel(),
                (ClarkAppFrameViewConfig) section.getDetailPanelContext().getAppFrameViewConfig(),
                UIText.DE("Buchen:"));
    }

    @Override
    protected void activate() {
    	panelProvider.activate();
    }

    @Override
    protected void deactivate() {
    	panelProvider.deactivate();
    }

    @Override
    protected void initUI() {
    	
        // The property names given here must match those the listeners read and reset, for example
        // "taxRateValue" is passed to the deferred taxes aspect and also read by
        // deferredTaxesListener.
        panelProvider.addAspect(ProfitAdditionConfigurableModelDependentAspect.
                createForConfig("profitAdditionsValue", "profitAdditionsMaterialCosts"));
        panelProvider.addAspect(DeferredTaxesConfigurableModelDependentAspect.createForConfig(
                "useDeferredTaxes", "taxRateValue", "deferredTaxesBalanceOrDebit", "deferredTaxesBalanceCredit",
                "deferredTaxesDelta", "consolidationMainType", deferredTaxesListener));
        panelProvider.addAspect(RegroupGuVConfigurableModelDependentAspect.createForConfig("useRegroupGuV",
                "regroupGuVValue", "regroupGuVDebit", "regroupGuVCredit", regroupGuVListener));
        panelProvider.addAspect(RegroupBalanceConfigurableModelDependentAspect.createForConfig("useRegroupBalance",
                "regroupBalanceValue", "regroupBalanceDebit", "regroupBalanceCredit", regroupBalanceListener));

        // The provider's panel is the only component, placed at cell (0, 0) of the tab's form.
        getFormLayout().add(0, 0, panelProvider.getPanel());
    }

    @SuppressWarnings("unchecked")
    private List<ConsolidationConfigRelationContainer> getRelations() {
    	return (List<ConsolidationConfigRelationContainer>) sectionModel.get("relationsList");
    }
}
