/*
 * Supplies the detail-panel section for consolidation unit groups: a help ID, four general rows, a
 * tab manager with a usages tab plus attribute and description tabs, and a nested model that turns
 * the current user's consolidation area permissions into an access mode. The section names that
 * nested model class in getDPSectionModelClass, so the permission check lives in the model rather
 * than in the section.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.group;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionModel;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.sarah.client.misc.UsagesTab;
import com.calnolio.sarah.client.sections.attribute.AttributeEditpanelDPSectionTab;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.AbstractConsolidatableElementDPSection;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.ConsolidatableElementDPSectionModel;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.AbstractGeneralPanelRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.FormatRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.IconRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.NameRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.TypeRow;
import com.calnolio.summa.shared.SummaPermissions;

import org.jetbrains.annotations.Nullable;

/**
 * DPSection for consolidation unit groups.
 */
public class ConsolidationUnitGroupDPSection extends AbstractConsolidatableElementDPSection {

	@Nullable
	@Override
	public HelpID getHelpID() {
		// The help ID is the bare class name, here "ConsolidationUnitGroupDPSection", so renaming
		// the class changes the ID that is looked up.
		return HelpID.create(ConsolidationUnitGroupDPSection.class.getSimpleName());
	}

	public Class getDPSectionModelClass() {
		return ConsolidationUnitGroupDPSectionModel.class;
	}

	@Override
	protected AbstractGeneralPanelRow[] createConsolidatableRows() {
		// TypeRow is the only row built with the detail panel context, and the name row is tied to
		// the consolidation units dimension type.
		return new AbstractGeneralPanelRow[]{
				new TypeRow(getDetailPanelContext()),
				new NameRow(AttributableDimensionType.CONSOLIDATIONUNITS),
				new IconRow(),
				new FormatRow()
		};
	}

	@Override
	protected DPSectionTabManager createDPSectionTabManager() {
		// The usages tab is passed on its own, ahead of the array that holds the attribute and
		// description tabs.
		return new DPSectionTabManager(
			new UsagesTab(),
			new DPSectionTab[]{
				AttributeEditpanelDPSectionTab.createWithAutoHide(AttributableDimensionType.CONSOLIDATIONUNITS),
				createDescriptionTab()
			}
		);
	}

	public static class ConsolidationUnitGroupDPSectionModel extends ConsolidatableElementDPSectionModel {
		@Override
		public DPSectionModel.DPSectionMode getDPSectionMode() {
			// Modify is checked before show, so a user holding both gets WRITE_ACCESS, show alone
			// gives READ_ACCESS and neither gives NO_ACCESS. SecurityManager.current() is asked on
			// every call, so no result is cached here.
			if (com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.ConsolidatonAreaPermissions.MODIFY_CONSOLIDATION_AREA)) {
				return DPSectionModel.DPSectionMode.WRITE_ACCESS;
			} else if (com.calnolio.permission.SecurityManager.current().hasPermission(SummaPermissions.ConsolidatonAreaPermissions.SHOW_CONSOLIDATION_AREA)) {
				return DPSectionModel.DPSectionMode.READ_ACCESS;
			} else {
				return DPSectionModel.DPSectionMode.NO_ACCESS;
			}
		}
	}

}
