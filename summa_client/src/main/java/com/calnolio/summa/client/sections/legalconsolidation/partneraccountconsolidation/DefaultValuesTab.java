/*
 * Edits the defaults shared by all partner combinations: the threshold, the standard difference
 * accounts and the deferred-tax settings, each bound to section model keys through a configurable
 * aspect. Switching the deferred-tax checkbox writes the tax rate (or 0.0) into every combination
 * that has different values, fires "combinationList" so other views follow, and when switched off
 * resets the tax rate and the three deferred-tax booking containers. activate and deactivate only
 * pass through to the panel provider, and the section model must be set by initDPSection before
 * the listener runs.
 */
package com.calnolio.summa.client.sections.legalconsolidation.partneraccountconsolidation;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.util.PercentageNumber;
import com.calnolio.summa.client.misc.configurablepanel.ConfigurablePanelProvider;
import com.calnolio.summa.client.sections.legalconsolidation.DeferredTaxesConfigurableModelDependentAspect;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.container.ConsolidationConfigCombinationContainer;
import com.calnolio.summa.shared.container.businessevent.ExtendedBookingDataDetailContainer;

import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

import org.jetbrains.annotations.NotNull;

/**
 * A DPSectionTab that displays the default values that should be used for all partner combinations.
 */
final class DefaultValuesTab extends DPSectionTab {

  private final ConfigurablePanelProvider panelProvider = new ConfigurablePanelProvider();
  private DPSectionModel sectionModel;

  /**
   * When selected is true, "taxRateValue" must hold a PercentageNumber, because its value is read
   * without a null check.
   */
  private final DeferredTaxesConfigurableModelDependentAspect.CheckBoxActionListener differenceCheckBoxListener =
    new DeferredTaxesConfigurableModelDependentAspect.CheckBoxActionListener() {

      public void actionPerformed(boolean selected) {
        List<ConsolidationConfigCombinationContainer> combinations = getCombinationList();

        double value = 0.0;

        if (selected) {
          PercentageNumber percentage =
            (PercentageNumber) sectionModel.get("taxRateValue");
          value = percentage.doubleValue();
        }

        // Combinations without different values are skipped; they keep a null tax rate and stay on
        // the defaults.
        for (ConsolidationConfigCombinationContainer config : combinations) {
          if (config.isDifferentValuesSet()) {
            // set tax percentage
            config.setTaxRateValue(value);
          }
        }

        // Fired before the reset below, so views such as the combination sheet pick up the new
        // rates right away.
        sectionModel.firePropertyChange("combinationList");

        // Turning deferred taxes off also clears the defaults, so turning them on again starts
        // from zero and empty containers.
        if (!selected) {
          // reset deferred taxes values
          sectionModel.set("taxRateValue", new PercentageNumber(0L, 4, true));
          sectionModel.set("deferredTaxesBalanceOrDebit",
              new ExtendedBookingDataDetailContainer());
          sectionModel.set("deferredTaxesBalanceCredit",
              new ExtendedBookingDataDetailContainer());
          sectionModel.set("deferredTaxesDelta",
              new ExtendedBookingDataDetailContainer());
        }

        // Lets the aspects show or hide fields for the new checkbox state.
        panelProvider.updateVisibility();
      }
    };

  DefaultValuesTab() {
    super(UIText.DE("Standardwerte für alle Paarkombinationen"));
  }

  /**
   * Returns the short label no matter which text was passed to the super constructor.
   */
  @Override
  @NotNull
  public Data getTitle() {
    return UIText.DE("Standardwerte");
  }

  /**
   * Stores the model used by the checkbox listener and by getCombinationList.
   */
  @Override
  protected void initDPSection(DPSection section) {
    sectionModel = section.getDPSectionModel();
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

  /**
   * The panel shows threshold, standard account and deferred-tax editors in the order they are
   * added.
   */
  @Override
  protected void initUI() {

    // user setting for threshold category
    panelProvider.addAspect(ThresholdFieldAspect.create("defaultCriticalValue"));

    // user setting for default difference account
    panelProvider.addAspect(StandardAccountEditorAspect.create("defaultDifferenceAccountOrDebit",
        "defaultDifferenceAccountCredit", "consolidationMainType"));

    // user settings for deferred taxes
    panelProvider.addAspect(DeferredTaxesConfigurableModelDependentAspect.createForConfig("useDeferredTaxes",
                                                                         "taxRateValue",
                                                                         "deferredTaxesBalanceOrDebit",
                                                                         "deferredTaxesBalanceCredit",
                                                                         "deferredTaxesDelta",
                                                                         "consolidationMainType",
                                                                         differenceCheckBoxListener));

    getFormLayout().add(0, 0, panelProvider.getPanel());
  }

  /**
   * Unchecked cast: the model holds the list as Object under "combinationList".
   */
  @SuppressWarnings("unchecked")
  private List<ConsolidationConfigCombinationContainer> getCombinationList() {
    return (List<ConsolidationConfigCombinationContainer>) sectionModel.get("combinationList");
  }
}
