/*
 * Shows the unit and value type panel for an account as a tab. The panel is built with the
 * create-mode flag at construction and bound to the tab's model in initDPSection, while activate
 * and deactivate do nothing.
 */
package com.calnolio.summa.client.sections.position.properties;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.layout.FormAlignment;
import com.calnolio.lisa.widgets.layout.FormLayout;
import com.calnolio.summa.client.sections.position.UnitAndValueTypeAccountPanel;

import ln.base_data.i18n.UIText;

final class DataTypePropertyTab extends ValueHolderPropertyDPSectionTab implements Usable.Callback {

	private final UnitAndValueTypeAccountPanel unitPanel;

	DataTypePropertyTab() {
		super(UIText.DE("Datentyp"));
		// isCreateMode() is read once here, so the panel keeps the mode in effect when the tab is
		// constructed.
		unitPanel = new UnitAndValueTypeAccountPanel(isCreateMode());
	}

	@Override
	protected void initDPSection(DPSection dPSection) {
		super.initDPSection(dPSection);
		// The panel is bound to the tab's model only after the base class has initialised the
		// section.
		unitPanel.setModel(getModel());
	}

	@Override
	protected void activate() {

	}

	@Override
	protected void deactivate() {

	}

	@Override
	protected void initUI() {
		FormLayout layout = getContentPanelLayout();
		layout.add(0, 0, unitPanel, FormAlignment.HORIZONTAL_FILL);
		layout.addColumnToFillIfSpaceAvailable(0);
		layout.setColumnToCrunchIfNecessary(0, 20);
	}
}
