/*
 * Placeholder tab that only shows a centred "no access" caption. It keeps no model, context or
 * panels, so its section-initialisation, activate and deactivate hooks are empty, and initUI
 * places the caption.
 */
package com.calnolio.adam.client.sections.employee.employeeform;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSection;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.widgets.LNLabel;
import com.calnolio.lisa.widgets.layout.FormAlignment;

import ln.base_data.Data;
import ln.base_data.i18n.UIText;
import ln.base_data.text.Text;

/**
 * Content shown in the employee dp section when the connected user has no access.
 * 
 */
public class NoAccessDPSectionTab extends DPSectionTab {

	public NoAccessDPSectionTab() {
		super(false, (Data) Text.NIL);
	}

	@Override
	protected void initDPSection(DPSection dpSection) {}

	@Override
	protected void activate() {}

	@Override
	protected void deactivate() {}

	@Override
	protected void initUI() {
		// Column 0 and row 0 both take the spare space, so the CENTER-aligned caption sits in the
		// middle of the content panel.
		getContentPanelLayout().add(0, 0, LNLabel.createCaption((Data) UIText.DE("Kein Zugriff!")), FormAlignment.CENTER);
		getContentPanelLayout().addColumnToFillIfSpaceAvailable(0);
		getContentPanelLayout().addRowToFillIfSpaceAvailable(0);
	}


}
