/*
 * Supplies the building blocks of a detail-panel section for a subtotal element of the
 * consolidation units dimension. It gives a help ID, a model class that adds nothing to its
 * parent, five general-panel rows, and a tab manager. The manager's leading tab is an auto-hiding
 * attribute editor for the same dimension, and a description tab follows it.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.accountingarea;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.sarah.client.sections.attribute.AttributeEditpanelDPSectionTab;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.accountingarea.rows.CalcToPreviousSubTotalRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.AbstractConsolidatableElementDPSection;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.ConsolidatableElementDPSectionModel;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.AbstractGeneralPanelRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.FormatRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.IconRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.NameRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.TypeRow;

import org.jetbrains.annotations.Nullable;

public class BusinessUnitSubTotalDPSection extends
		AbstractConsolidatableElementDPSection {
	
	@Override
	@Nullable
	public HelpID getHelpID() {
		return HelpID.create("BusinessUnitSubTotalDPSection");
	}

	/**
	 * Declares no members, so it behaves exactly like ConsolidatableElementDPSectionModel;
	 * getDPSectionModelClass hands this type out as the section's model.
	 */
	public static class BusinessUnitSubTotalDPSectionModel extends
			ConsolidatableElementDPSectionModel {

	}

	/**
	 * Returns a raw Class, which is why the unchecked warning is suppressed.
	 */
	@SuppressWarnings("unchecked")
	public Class getDPSectionModelClass() {
		return BusinessUnitSubTotalDPSectionModel.class;
	}

	@Override
	protected AbstractGeneralPanelRow[] createConsolidatableRows() {
		// New row instances are built on every call, in display order. NameRow and the attribute
		// tab below both use the consolidation units dimension. CalcToPreviousSubTotalRow is the
		// row that sets this section's rows apart from the accounting-area section's.
		return new AbstractGeneralPanelRow[] { new TypeRow(
				getDetailPanelContext()), new NameRow(
				AttributableDimensionType.CONSOLIDATIONUNITS), new IconRow(),
				new FormatRow(), new CalcToPreviousSubTotalRow() };
	}

	@Override
	protected DPSectionTabManager createDPSectionTabManager() {
		return new DPSectionTabManager(AttributeEditpanelDPSectionTab
				.createWithAutoHide(AttributableDimensionType.CONSOLIDATIONUNITS),
				new DPSectionTab[] { createDescriptionTab() });
	}
}
