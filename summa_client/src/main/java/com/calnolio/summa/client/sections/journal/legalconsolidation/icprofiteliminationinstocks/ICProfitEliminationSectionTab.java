/*
 * A detail-panel tab that hosts one configurable panel with four aspects, each bound by property
 * name to the section model: profit additions, deferred taxes, regroup GuV and regroup balance. On
 * any toggle, each of the three checkbox listeners resets its value to zero on every relation of
 * the business event container. When the box is unchecked, it also puts new empty booking
 * containers into the model, then fires "relationsList" and updates visibility. initDPSection must
 * run before any listener, refreshVisibility or apply method, because they all read sectionModel.
 * Each activation recomputes whether the panel is shown.
 */
package com.calnolio.summa.client.sections.journal.legalconsolidation.icprofiteliminationinstocks;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.widgets.InnerFormPanel;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.summa.client.misc.configurablepanel.ConfigurablePanelProvider;
import com.calnolio.summa.client.sections.legalconsolidation.DeferredTaxesConfigurableModelDependentAspect;
import com.calnolio.summa.client.sections.legalconsolidation.icprofiteliminationinstocks.ProfitAdditionConfigurableModelDependentAspect;
import com.calnolio.summa.client.sections.legalconsolidation.icprofiteliminationinstocks.RegroupBalanceConfigurableModelDependentAspect;
import com.calnolio.summa.client.sections.legalconsolidation.icprofiteliminationinstocks.RegroupGuVConfigurableModelDependentAspect;
import com.calnolio.summa.client.viewconfig.ClarkAppFrameViewConfig;
import com.calnolio.summa.shared.container.businessevent.BookingDataDetailContainer;
import com.calnolio.summa.shared.container.businessevent.ExtendedBookingDataDetailContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.icprofiteliminationinstocks.ConsolidationBERelationContainer;
import com.calnolio.summa.shared.container.businessevent.legalconsolidation.icprofiteliminationinstocks.ICProfitEliminationInStocksBEDataContainer;

import java.util.Iterator;
import java.util.List;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

final class ICProfitEliminationSectionTab extends DPSectionTab {
	private final ConfigurablePanelProvider panelProvider = new ConfigurablePanelProvider();
	/**
	 * Null until initDPSection assigns it.
	 */
	private DPSectionModel sectionModel;

	private final DeferredTaxesConfigurableModelDependentAspect.CheckBoxActionListener deferredTaxesListener = new DeferredTaxesConfigurableModelDependentAspect.CheckBoxActionListener() {

		@Override
		public void actionPerformed(boolean checked) {

			// Runs for both states, so turning deferred taxes on or off starts every relation at a
			// tax rate of zero.
			applyTaxRate(0d);

			if (!checked) {
				// set a new deferred taxes empty node!

				sectionModel.set("deferredTaxesBalanceOrDebit", new ExtendedBookingDataDetailContainer());
				sectionModel.set("deferredTaxesBalanceCredit", new ExtendedBookingDataDetailContainer());
				sectionModel.set("deferredTaxesDelta", new BookingDataDetailContainer());
			}

			// notify listeners of the relations list
			sectionModel.firePropertyChange("relationsList");
			panelProvider.updateVisibility();
		}
	};
	
	private final RegroupGuVConfigurableModelDependentAspect.CheckBoxActionListener regroupGuVListener = new RegroupGuVConfigurableModelDependentAspect.CheckBoxActionListener() {
		
		@Override
		public void actionPerformed(boolean checked) {
			applyRegroupGuV(0d);
			
			if (!checked) {
				sectionModel.set("regroupGuVDebit", new BookingDataDetailContainer());
				sectionModel.set("regroupGuVCredit", new BookingDataDetailContainer());
			}
			
			sectionModel.firePropertyChange("relationsList");
			panelProvider.updateVisibility();
		}
	};
	
	private final RegroupBalanceConfigurableModelDependentAspect.CheckBoxActionListener regroupBalanceListener = new RegroupBalanceConfigurableModelDependentAspect.CheckBoxActionListener() {
		
		@Override
		public void actionPerformed(boolean checked) {
			applyRegroupBalance(0d);
			
			if (!checked) {
				sectionModel.set("regroupBalanceDebit", new ExtendedBookingDataDetailContainer());
				sectionModel.set("regroupBalanceCredit", new ExtendedBookingDataDetailContainer());
			}
			
			sectionModel.firePropertyChange("relationsList");
			panelProvider.updateVisibility();
		}
	};

	// constructor
	ICProfitEliminationSectionTab() {
		// The tab title.
		super((Data) UIText.DE("Weitere Einstellungen"));
	}

	void refreshVisibility() {
		// show the panel only if the business event is up to date and has relations
		boolean userMustUpdateBE = (Boolean) sectionModel.get("userMustUpdateBE");

		@SuppressWarnings("unchecked")
		List<ConsolidationBERelationContainer> relationsList = (List<ConsolidationBERelationContainer>) sectionModel.get("relationsList");
		boolean relationsListEmpty = relationsList.isEmpty();

		// For example, if userMustUpdateBE is false and there are two relations, the panel is
		// shown; if it is true, or the list is empty, it is hidden.
		panelProvider.setShow(!userMustUpdateBE && !relationsListEmpty);
	}

	@Override
	protected void initDPSection(DPSection section) {
		sectionModel = section.getDPSectionModel();
		// The provider receives the model here, before initUI adds aspects or activate runs.
		panelProvider.initDPSection(sectionModel, (ClarkAppFrameViewConfig) section.getDetailPanelContext().getAppFrameViewConfig(), UIText.DE("Buchen:"));
	}

	@Override
	protected void activate() {
		panelProvider.activate();

		// Visibility is recomputed on each activation, so model changes made while the tab was
		// inactive take effect.
		refreshVisibility();
	}

	@Override
	protected void deactivate() {
		panelProvider.deactivate();
	}

	@Override
	protected void initUI() {
		// create and register configurable model dependent aspects
		panelProvider.addAspect(ProfitAdditionConfigurableModelDependentAspect.createForBE("profitAdditionsMaterialCosts"));
		panelProvider.addAspect(DeferredTaxesConfigurableModelDependentAspect.createForBE(
				"useDeferredTaxes", 
				"deferredTaxesBalanceOrDebit",
				"deferredTaxesBalanceCredit",
				"deferredTaxesDelta",
				"consolidationMainType",
				deferredTaxesListener));
		panelProvider.addAspect(RegroupGuVConfigurableModelDependentAspect.createForBE(
				"useRegroupGuV",
				"regroupGuVDebit",
				"regroupGuVCredit",
				regroupGuVListener));
		panelProvider.addAspect(RegroupBalanceConfigurableModelDependentAspect.createForBE(
				"useRegroupBalance",
				"regroupBalanceDebit",
				"regroupBalanceCredit",
				regroupBalanceListener));

		// The panel is fetched only after all four aspects are registered.
		InnerFormPanel panel = panelProvider.getPanel();

		// Add panel to content area of section tab using a fill policy.
		FormLayout formLayout = getContentPanelLayout();
		formLayout.add(0, 0, panel, FormLayout.BOTH_FILL);

		// let the panel fill the remaining space
		formLayout.addRowToFillIfSpaceAvailable(panel);
		formLayout.addColumnToFillIfSpaceAvailable(panel);
	}
	
	/**
	 * apply a new tax rate to all the relations found in the ICProfitEliminationInStocks container
	 * 
	 * @param newTaxRate
	 */
	private void applyTaxRate(Double newTaxRate) {
		// Goes through every relation of the container and overwrites its tax rate. Within this
		// tab it is only called with zero.
		ICProfitEliminationInStocksBEDataContainer container = (ICProfitEliminationInStocksBEDataContainer) sectionModel.get("container");

		Iterator<ConsolidationBERelationContainer> relationsIterator = container.getRelationsIterator();
		while (relationsIterator.hasNext()) {
			ConsolidationBERelationContainer relation = relationsIterator.next();
			
			relation.setTaxRateValue(newTaxRate);
		}
	}
	
	/**
	 * Like applyTaxRate, but sets the regroup GuV value on every relation.
	 */
	private void applyRegroupGuV(Double newRegroupGuV) {
		ICProfitEliminationInStocksBEDataContainer container = (ICProfitEliminationInStocksBEDataContainer) sectionModel.get("container");
		
		Iterator<ConsolidationBERelationContainer> relationsIterator = container.getRelationsIterator();
		while (relationsIterator.hasNext()) {
			ConsolidationBERelationContainer relation = relationsIterator.next();
			
			relation.setRegroupGuVValue(newRegroupGuV);
		}
	}
	
	/**
	 * Like applyTaxRate, but sets the regroup balance value on every relation.
	 */
	private void applyRegroupBalance(Double newRegroupBalance) {
		ICProfitEliminationInStocksBEDataContainer container = (ICProfitEliminationInStocksBEDataContainer) sectionModel.get("container");
		
		Iterator<ConsolidationBERelationContainer> relationsIterator = container.getRelationsIterator();
		while (relationsIterator.hasNext()) {
			ConsolidationBERelationContainer relation = relationsIterator.next();
			
			relation.setRegroupBalanceValue(newRegroupBalance);
		}
	}
}
