/*
 * Describes a residual-value element by supplying the rows and tabs that
 * AbstractConsolidatableElementDPSection puts together. The general panel gets type, name, icon,
 * format and user-defined-properties rows. The tab manager gets an attribute tab that hides itself
 * automatically and the base class's description tab. The help ID is fixed.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.organisationelement;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.sarah.client.sections.attribute.AttributeEditpanelDPSectionTab;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.AbstractConsolidatableElementDPSection;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.ConsolidatableElementDPSectionModel;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.AbstractGeneralPanelRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.FormatRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.IconRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.NameRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.TypeRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.UserDefinedPropertiesRow;

import org.jetbrains.annotations.Nullable;

/**
 * Detail panel section for residual values, based on {@link AbstractConsolidatableElementDPSection}.
 */
public class ResidualValueDPSection extends AbstractConsolidatableElementDPSection {

	@Override
	public Class getDPSectionModelClass() {
		return ResidualValueDPSectionModel.class;
	}

	@Override
	@Nullable
	public HelpID getHelpID() {
		return HelpID.create("ResidualValueDPSection");
	}
	
	/**
	 * Adds nothing to its parent class. It gives this section a model class of its own, which
	 * getDPSectionModelClass returns.
	 */
	public static class ResidualValueDPSectionModel extends ConsolidatableElementDPSectionModel {
		
	}

	@Override
	protected AbstractGeneralPanelRow[] createConsolidatableRows() {
		// Each call builds new row objects. The type row needs the detail panel context, and the
		// name row uses the consolidation-unit attribute dimension.
		return new AbstractGeneralPanelRow[] {
				new TypeRow(this.getDetailPanelContext()),
				new NameRow(AttributableDimensionType.CONSOLIDATIONUNITS),
				new IconRow(),
				new FormatRow(),
				new UserDefinedPropertiesRow()
		};
	}

	@Override
	protected DPSectionTabManager createDPSectionTabManager() {
		// Each call creates new tab instances, so the returned manager shares no tabs with a
		// manager created before.
		return new DPSectionTabManager(
				AttributeEditpanelDPSectionTab.createWithAutoHide(AttributableDimensionType.CONSOLIDATIONUNITS),
				new DPSectionTab[] {
					this.createDescriptionTab()
				}
		);
	}
	
}
