/*
 * Edits a subtotal calculation through two parts: a checkbox in the general panel toggles the
 * container's partial-sum flag, and a tab manager shows a value percentage tab followed by an
 * auto-hiding attribute panel for value holders. The checkbox writes directly into the container
 * and then fires KEY_calculationDelegate on the model, while refresh copies the container's flag
 * back into the checkbox. The tab manager is created in initDPSection, which must run before
 * activate, deactivate, setEditable, getComponent or requestFocus.
 */
package com.calnolio.summa.client.sections.position.properties.calculated;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.lisa.widgets.button.LNCheckBox;
import com.calnolio.sarah.client.sections.attribute.AttributeEditpanelDPSectionTab;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.client.sections.position.properties.ValuePercentageDPSectionTab;
import com.calnolio.summa.shared.container.calculatedposition.SubTotalCalculationDelegateContainer;

import java.awt.Component;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;

final class SubTotalCalculationDPSectionTab
        extends CalculationDelegateCell<SubTotalCalculationDelegateContainer> {

	private final LNCheckBox partialSumCheckBox;

	private DPSectionTabManager tabManager;

	/**
	 * Ignores events where the container already holds the checkbox state, so an event that leaves
	 * the two in agreement fires no change; otherwise it stores the new flag and notifies
	 * listeners of KEY_calculationDelegate.
	 */
	private final ActionListener partialSumListener = new ActionListener() {
		@Override
		public void actionPerformed(ActionEvent e) {
			if (getContainer().isPartialSum() == partialSumCheckBox.isSelected()) {
				return;
			}
			getContainer().setPartialSum(partialSumCheckBox.isSelected());
			SubTotalCalculationDPSectionTab.this.getModel().firePropertyChange("KEY_calculationDelegate");
		}
	};

	SubTotalCalculationDPSectionTab(SubTotalCalculationDelegateContainer ccdc) {
		super(ccdc);
		partialSumCheckBox = new LNCheckBox((Data) UIText.DE("Summe nur bis zur vorherigen Summenzeile berechnen"));
		partialSumCheckBox.addActionListener(partialSumListener);

	}

	@Override
	protected void initDPSection(DPSection dpSection) {
		super.initDPSection(dpSection);
		tabManager = new DPSectionTabManager(new ValuePercentageDPSectionTab(),
				new DPSectionTab[] {
						AttributeEditpanelDPSectionTab.createWithAutoHide(AttributableDimensionType.VALUEHOLDER)
				});
		tabManager.initUI();
		tabManager.initDPSection(dpSection);
		refresh();
	}

	@Override
	void activate() {
		tabManager.activate();
	}

	@Override
	void deactivate() {
		tabManager.deactivate();
	}

	@Override
	void refresh() {
		partialSumCheckBox.setSelected(getContainer().isPartialSum());
	}

	@Override
	void setEditable(boolean usable) {
		// The checkbox and the tab manager receive the same flag, so the whole subtotal editor
		// switches together.
		partialSumCheckBox.setUsable(usable);
		tabManager.setUsable(usable);
	}

	@Override
	Component getComponent() {
		return tabManager.getUIComponent();
	}

	@Override
	void requestFocus() {
		tabManager.getUIComponent().requestFocus();
	}

	@Override
	protected void addComponentIntoGeneralPanel(FormPanel formPanel, int y) {
		// The checkbox goes in column 0 of row y; the 3 and 1 set the span it takes in the form
		// layout.
		formPanel.add(0, y, 3, 1, partialSumCheckBox);
	}

}
