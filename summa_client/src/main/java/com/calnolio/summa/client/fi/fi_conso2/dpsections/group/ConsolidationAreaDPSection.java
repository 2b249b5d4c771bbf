/*
 * Builds the detail panel section for a consolidation area. It has a general panel of rows, a set
 * of tabs and a nested model. The model decides access from the current user's permissions and,
 * after the inherited load, stores an empty set under the key newCurrencyConversionTables. The row
 * and tab factory methods override protected hooks of the consolidatable base section, and
 * getDPSectionModelClass names the model that supplies the access mode and the loaded data.
 */
package com.calnolio.summa.client.fi.fi_conso2.dpsections.group;

import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTab;
import com.calnolio.lisa.applicationframe.section.detailpanel.DPSectionTabManager;
import com.calnolio.lisa.applicationframe.section.detailpanel.LoadDataException;
import com.calnolio.lisa.help.HelpID;
import com.calnolio.permission.SecurityManager;
import com.calnolio.sarah.client.misc.UsagesTab;
import com.calnolio.sarah.client.sections.attribute.AttributeEditpanelDPSectionTab;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.AbstractConsolidatableElementDPSection;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.ConsolidatableElementDPSectionModel;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.CurrencyConversionDPSectionTab;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.AbstractGeneralPanelRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.DefaultTransactionCurrencyRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.FinancialYearStartMonthRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.FormatRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.GeneralLedgerRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.IconRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.NameRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.base.rows.TypeRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.group.rows.ConsolidationDimensionRow;
import com.calnolio.summa.client.fi.fi_conso2.dpsections.group.rows.DefaultConsolidationUnitRow;
import com.calnolio.summa.shared.SummaPermissions;

import java.util.HashSet;

import org.jetbrains.annotations.Nullable;

public class ConsolidationAreaDPSection extends AbstractConsolidatableElementDPSection
{
	@Override
	@Nullable
	public HelpID getHelpID()
	{
		return HelpID.create("ConsolidationAreaDPSection");
	}

	/**
	 * Returns the nested model class, not an instance; that model decides the access mode and
	 * loads the data for this section.
	 */
	public Class getDPSectionModelClass()
	{
		return ConsolidationAreaDPSectionModel.class;
	}

	@Override
	protected AbstractGeneralPanelRow[] createConsolidatableRows() {
		return new AbstractGeneralPanelRow[] {
			new TypeRow(getDetailPanelContext()),
			new NameRow(AttributableDimensionType.CONSOLIDATIONUNITS),
			new IconRow(),
			new FormatRow(),
			new ConsolidationDimensionRow(),
			new DefaultConsolidationUnitRow(),
			new FinancialYearStartMonthRow(),
			new DefaultTransactionCurrencyRow(),
			new GeneralLedgerRow() };
	}

	@Override
	protected DPSectionTabManager createDPSectionTabManager()
	{
		// The unit report tab is passed on its own, apart from the array. The currency conversion,
		// usages, auto-hiding attribute and description tabs follow in that array order.
		return new DPSectionTabManager(new ConsolidationUnitReportTab(), new DPSectionTab[] {
				new CurrencyConversionDPSectionTab(), new UsagesTab(),
				AttributeEditpanelDPSectionTab.createWithAutoHide(AttributableDimensionType.CONSOLIDATIONUNITS),
				createDescriptionTab() });
	}

	public static class ConsolidationAreaDPSectionModel extends ConsolidatableElementDPSectionModel
	{
		@Override
		public DPSectionMode getDPSectionMode()
		{
			// Modify permission is checked first, so a user holding both permissions gets
			// WRITE_ACCESS. With only the show permission the result is READ_ACCESS, and with
			// neither it is NO_ACCESS.
			if (SecurityManager.current().hasPermission(SummaPermissions.ConsolidatonAreaPermissions.MODIFY_CONSOLIDATION_AREA))
				return DPSectionMode.WRITE_ACCESS;
			if (SecurityManager.current().hasPermission(SummaPermissions.ConsolidatonAreaPermissions.SHOW_CONSOLIDATION_AREA))
				return DPSectionMode.READ_ACCESS;
			return DPSectionMode.NO_ACCESS;
		}

		@Override
		public void loadData() throws LoadDataException
		{
			// The base load runs first, and then a new empty HashSet is stored under
			// newCurrencyConversionTables. Each load therefore starts with an empty set, not one
			// left over from an earlier load.
			super.loadData();
			set("newCurrencyConversionTables", new HashSet<>());
		}
	}
}
