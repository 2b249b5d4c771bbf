package com.calnolio.summa.client.sections.journal.legalconsolidation.partnerAccountConsolidation;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.summa.client.misc.configurablepanel.ConfigurablePanelProvider;
import com.calnolio.summa.client.sections.legalconsolidation.DeferredTaxesConfigurableModelDependentAspect;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.container.businessevent.ExtendedBookingDataDetailContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.partneraccountconsolidation.ConsolidationBECombinationContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.partneraccountconsolidation.PartnerAccountConsolidationBEDataContainer;

import java.util.Iterator;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

/**
 * Settings tab for deferred taxes. The configurable panel is shown only while the BE is up to date
 * and at least one combination exists.
 */
final class DeferredTaxesSettingsTab extends DPSectionTab
{
	/** Provides the panel containing the {@link DeferredTaxesConfigurableModelDependentAspect}. */
	private final ConfigurablePanelProvider configurablePanelProvider = new ConfigurablePanelProvider();
	
	/** The DP section model. Is set during {@link #initDPSection(DPSection)}. */
	private DPSectionModel sectionModel;
	
	// - Reaction to action on aspect
	
	private final DeferredTaxesConfigurableModelDependentAspect.CheckBoxActionListener deferredTaxesListener = new DeferredTaxesConfigurableModelDependentAspect.CheckBoxActionListener()
	{
		@Override
		public void actionPerformed(boolean isDeferredTaxes)
		{
			// Every toggle, on or off, resets the tax rate on all combinations to 0.
			setTaxRateOnCombinations(0.00);
			if (!isDeferredTaxes)
			{
				// When deferred taxes are switched off, the three booking details are replaced
				// with empty containers.
				sectionModel.set(
					"deferredTaxesBalanceOrDebit",
					new ExtendedBookingDataDetailContainer());
				sectionModel.set(
					"deferredTaxesBalanceCredit",
					new ExtendedBookingDataDetailContainer());
				sectionModel.set(
					"deferredTaxesDelta",
					new ExtendedBookingDataDetailContainer());
			}
			// The rates were changed on the existing combination objects and the list itself was
			// not replaced, so the change event is fired by hand.
			sectionModel.firePropertyChange("combinationList");
			configurablePanelProvider.updateVisibility();
		}
	};
	
	DeferredTaxesSettingsTab()
	{
		super(//
			(Data) UIText.DE("Weitere Einstellungen") //
		);
	}
	
	/**
	 * Decides based on a number of criteria if the underlying panels should be visible or hidden
	 * and updates its visibility respectively. Should be called whenever any of these criteria
	 * change, i.e. the user must update the BE or the combination list changes.
	 */
	void updatePanelVisibility()
	{
		// Requires "userMustUpdateBE" to hold a Boolean; the unboxing cast fails on null.
		boolean mustUpdate = (boolean) sectionModel.get("userMustUpdateBE");
		boolean combinationsEmpty = ((List) sectionModel.get("combinationList")).isEmpty();
		configurablePanelProvider.setShow(!mustUpdate && !combinationsEmpty);
	}

	@Override
	protected void initDPSection(DPSection section)
	{
		// The deferred taxes listener reads this field, so it must be set before any checkbox
		// action.
		sectionModel = section.getDPSectionModel();
		configurablePanelProvider.initDPSection(//
			sectionModel, //
			(ClarkAppFrameViewConfig)section.getDetailPanelContext().getAppFrameViewConfig(),
			UIText.DE("Buchen:") //
		);
	}
	
	@Override
	protected void activate()
	{
		configurablePanelProvider.activate();
		updatePanelVisibility();
	}
	
	@Override
	protected void deactivate()
	{
		configurablePanelProvider.deactivate();
	}

	@Override
	protected void initUI()
	{
		// -- Add panel to main tab -- //
		configurablePanelProvider.addAspect(
			DeferredTaxesConfigurableModelDependentAspect.createForBE(//
				"useDeferredTaxes",
				"deferredTaxesBalanceOrDebit",
				"deferredTaxesBalanceCredit",
				"deferredTaxesDelta",
				"consolidationMainType",
				deferredTaxesListener));

		InnerFormPanel panel = configurablePanelProvider.getPanel();

		FormLayout layout = getContentPanelLayout();

		layout.add(0, 0, panel, FormLayout.BOTH_FILL);
		layout.addRowToFillIfSpaceAvailable(panel);
		layout.addColumnToFillIfSpaceAvailable(panel);
	}
	
	// - General helper methods
	
	/**
	 * Sets the given taxRate on all combinations in the section model's container.
	 * @param taxRate The tax rate
	 */
	private void setTaxRateOnCombinations(Double taxRate)
	{
		// Walks the combinations of the "container" model entry, not the "combinationList" model
		// entry.
		Iterator combinationIter = ((PartnerAccountConsolidationBEDataContainer)
			sectionModel.get("container")).getCombinationIterator();

		while (combinationIter.hasNext())
		{
			ConsolidationBECombinationContainer combination =
				(ConsolidationBECombinationContainer)combinationIter.next();

			combination.setTaxRateValue(taxRate);
		}
	}
}
