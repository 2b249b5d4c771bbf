/*
 * Builds the partner columns of a web report. It chooses which legal entity partners become
 * columns, records the current partner in the shared ColumnContext, and marks partner group
 * headers as drill-down targets. getElementIterator takes the partner configured for the column
 * and expands it into its children through getPartnerIterator. updateContext then stores each
 * yielded partner, so that later steps such as configureColumnHeaderDrillDown can read it back
 * from the context.
 */
package com.calnolio.summa.servlet.rest.webclient.content;

import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerElement;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerGroup;
import com.calnolio.summa.servlet.rest.webclient.WebReportUtil;
import com.calnolio.summa.servlet.rest.webclient.container.ColumnHeader;
import com.calnolio.summa.servlet.rest.webclient.container.DimensionNode;
import com.calnolio.summa.servlet.rest.webclient.container.Dimensions;
import com.calnolio.summa.servlet.rest.webclient.structure.PartnerChildrenProvider;
import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfig;
import com.calnolio.summa.shared.container.financialviewconfig.ValueFinancialViewColumnConfig;

import java.util.Iterator;

import ln.base_util.IteratorUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PartnerColumnRowHandler extends AbstractIdentifiableColumnRowHandler<LegalEntityPartner> {

	@Override
	public void updateContext(@NotNull ColumnContext columnContext, @Nullable LegalEntityPartner partner) {
		columnContext.setPartner(partner);
	}

	@Override
	@NotNull
	ValueFinancialViewColumnConfig.DimensionConfig getDimensionConfig(@NotNull ValueFinancialViewColumnConfig valueFinancialViewColumnConfig) {
		return valueFinancialViewColumnConfig.getLegalEntityPartnerDimensionConfig();
	}

	@Override
	@NotNull
	Iterator<@Nullable LegalEntityPartner> getElementIterator(@NotNull DimensionConfiguration dimensionConfiguration, @NotNull ValueFinancialViewColumnConfig valueFinancialViewColumnConfig) {
		return getPartnerIterator(dimensionConfiguration.getPartner(valueFinancialViewColumnConfig));
	}

	@Override
	public void configureColumnHeaderDrillDown(@NotNull ColumnHeader columnHeader, @NotNull ColumnContext columnContext, boolean isSelected) {
		final LegalEntityPartner p = columnContext.getPartner();
		if (p instanceof LegalEntityPartnerGroup) {
			final LegalEntityPartnerGroup g = (LegalEntityPartnerGroup) p;
			// A group header gets drill-down dimensions only if the group has children and
			// isDrillDownAvailable returns false. Other partners and empty groups leave the header
			// unchanged.
			if (!g.getChildren().isEmpty() && !isDrillDownAvailable(columnContext)) {
				// Only the partner slot of the Dimensions is filled, with the group's ID and
				// display name; every other slot is null.
				columnHeader.dimensions = new Dimensions(null, null, null, new DimensionNode(g.getObjectID(),
					WebReportUtil.getName(g)),
					null, null, null, null, null, 1);
			}
		}
	}

	private boolean isDrillDownAvailable(@NotNull ColumnContext columnContext) {
		final ValueFinancialViewColumnConfig valueColumnConfig = getColumnConfig(columnContext);
		final ValueFinancialViewColumnConfig.DimensionConfig dimensionConfig = valueColumnConfig
				.getLegalEntityPartnerDimensionConfig();

		// Both conditions must hold: the partner dimension has no grid, and a view is configured.
		// When this returns true, configureColumnHeaderDrillDown leaves the header alone.
		return dimensionConfig.getDimensionGridType() == FinancialViewConfig.DimensionGridType.NO_GRID
				&& dimensionConfig.getDimensionIdentifiableView() != null;
	}


	@NotNull
	private static Iterator<LegalEntityPartner> getPartnerIterator(@NotNull LegalEntityPartner template) {
		// Object ID 4203 stands for the partner filter
		final boolean partnerFilter = template.getObjectID() == 4203L;
		// For the filter object, the children are taken from the facade's root element instead of
		// from the template itself. The cast assumes that this root is a
		// LegalEntityPartnerElement.
		final LegalEntityPartnerElement rootElement = partnerFilter
				? (LegalEntityPartnerElement) SummaRoot.current().getLegalEntityPartnerFacade().getRoot()
				: template;

		final Iterator<LegalEntityPartner> iterator = PartnerChildrenProvider.getChildrenStream(rootElement).iterator();
		// A childless element yields itself as the only row. The assert is checked only when
		// assertions are enabled; otherwise an element that is not a LegalEntityPartner fails at
		// the cast below.
		if (!iterator.hasNext()) {
			// No children -> we should have selected a single partner
			assert rootElement instanceof LegalEntityPartner: "Empty Folder selected";
			return IteratorUtil.getSingleIterator((LegalEntityPartner) rootElement);
		}

		if (partnerFilter) {
			// Append query partner to list of partners
			final LegalEntityPartner queryPartner = SummaRoot.current().getLegalEntityPartnerFacade()
					.getQueryLegalEntityPartner();

			// The query partner comes after all children, so children P1 and P2 give the rows P1,
			// P2 and then the query partner.
			return new IteratorUtil.MultipleIterator<>(iterator, IteratorUtil.getSingleIterator(queryPartner));
		}
		return iterator;
	}}
