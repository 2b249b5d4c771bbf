/*
 * Detail panel section for intercompany consolidation configurations. Its tab manager holds the
 * base and target account tab plus a description tab, which reads the "descriptionMediaDocument"
 * and "name" keys. It takes its help ID from the simple class name and shows a change event
 * component in the title. It adds no extra rows to the general form.
 */
package com.calnolio.summa.client.sections.legalconsolidation.intercompanyconsolidation;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.DetailPanelTitleComponent;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.lisa.widgets.FormPanel;
import com.calnolio.sarah.client.misc.ChangeEventDetailPanelTitleComponent;
import com.calnolio.sarah.client.misc.DescriptionDPSectionTab;
import com.calnolio.summa.client.sections.legalconsolidation.ConsolidationConfigDPSection;

import org.jetbrains.annotations.Nullable;

public final class InterCompanyConsolidationConfigDPSection extends ConsolidationConfigDPSection {

	@Override
	@Nullable
	public HelpID getHelpID() {
		return HelpID.create(InterCompanyConsolidationConfigDPSection.class.getSimpleName());
	}

	@Override
	public void initDPSection() {
		// The GUI is built before the inherited section initialisation runs.
		initGUI();
		super.initDPSection();
	}

	@Override
	protected DPSectionTabManager createDPSectionTabManager() {
		return new DPSectionTabManager(new InterCompanyBaseTargetAccountTab(this),
				new DPSectionTab[] { new DescriptionDPSectionTab("descriptionMediaDocument", "name") });
	}

	@Override
	protected String getToogleString() {
		return "InterCompanyConsolidationConfigDPSection_generalPanel";
	}

	@Override
	protected int addAdditionalUI(FormPanel formPanel, int row) {
		// Returns the row index unchanged, so the next free row stays where the inherited layout
		// left it.
		return row;
	}

	@Override
	public DetailPanelTitleComponent[] getTitleComponents() {
		return new DetailPanelTitleComponent[] { new ChangeEventDetailPanelTitleComponent(context) };
	}
}
