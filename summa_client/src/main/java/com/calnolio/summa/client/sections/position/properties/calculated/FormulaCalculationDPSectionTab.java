/*
 * Shows the formula settings of a calculated position as detail-panel tabs: a formula editor tab
 * comes first, then a format tab, a value percentage tab and an auto-hiding attribute panel for
 * value holders. The two formula tabs are built in the constructor from the same container. The
 * tab manager exists only after initDPSection runs, so activate, deactivate, setEditable,
 * getComponent and requestFocus depend on that call having run first.
 */
package com.calnolio.summa.client.sections.position.properties.calculated;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.sarah.client.sections.attribute.AttributeEditpanelDPSectionTab;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.client.sections.position.properties.ValuePercentageDPSectionTab;
import com.calnolio.summa.shared.container.calculatedposition.FormulaCalculationDelegateContainer;

import java.awt.Component;

final class FormulaCalculationDPSectionTab
        extends CalculationDelegateCell<FormulaCalculationDelegateContainer> {

	private final FormulaEditorTab variablesTab;

	private final FormulaFormatTab variableDetailTab;

	private DPSectionTabManager tabManager;

	FormulaCalculationDPSectionTab(FormulaCalculationDelegateContainer ccdc) {
		super(ccdc);
		this.variablesTab = new FormulaEditorTab(ccdc);
		this.variableDetailTab = new FormulaFormatTab(ccdc);
	}

	@Override
	protected void initDPSection(final DPSection dpSection) {
		super.initDPSection(dpSection);
		// The editor tab is passed as the leading tab and the other three follow in this order;
		// the manager's UI is built before it is bound to the section.
		tabManager = new DPSectionTabManager(variablesTab,
				new DPSectionTab[] { variableDetailTab, new ValuePercentageDPSectionTab(),
						AttributeEditpanelDPSectionTab.createWithAutoHide(AttributableDimensionType.VALUEHOLDER) });
		tabManager.initUI();
		tabManager.initDPSection(dpSection);
		// Refresh updates only the two formula tabs; the value percentage and attribute tabs are
		// not touched here.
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

	/**
	 * Nothing is placed in the general panel; all formula controls live in the tabs.
	 */
	@Override
	void addComponentIntoGeneralPanel(FormPanel formPanel, int y) {
	}

	@Override
	void refresh() {
		variablesTab.refresh();
		variableDetailTab.refresh();
	}

	@Override
	void setEditable(boolean usable) {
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

}
