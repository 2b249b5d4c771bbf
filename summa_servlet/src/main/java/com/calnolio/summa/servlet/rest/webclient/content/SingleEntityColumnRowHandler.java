/*
 * Provides a single organisation element column for a web report and lets its header drill down
 * into an extended consolidation. getElementIterator yields exactly the one element configured for
 * the column, and updateContext puts it into the ColumnContext. configureColumnHeaderDrillDown
 * reads it back from there to decide whether the header becomes a drill-down target.
 */
package com.calnolio.summa.servlet.rest.webclient.content;

import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.servlet.rest.webclient.WebReportUtil;
import com.calnolio.summa.servlet.rest.webclient.container.ColumnHeader;
import com.calnolio.summa.servlet.rest.webclient.container.DimensionNode;
import com.calnolio.summa.servlet.rest.webclient.container.Dimensions;
import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfig;
import com.calnolio.summa.shared.container.financialviewconfig.ValueFinancialViewColumnConfig;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;

import java.util.Iterator;

import ln.base_util.IteratorUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SingleEntityColumnRowHandler extends AbstractIdentifiableColumnRowHandler<ConsolidatableElement<?>> {

	@Override
	public void updateContext(@NotNull ColumnContext columnContext, @Nullable ConsolidatableElement<?> element) {
		columnContext.setOrganizationElement(element);
	}

	@Override
	@NotNull
	ValueFinancialViewColumnConfig.DimensionConfig getDimensionConfig(@NotNull ValueFinancialViewColumnConfig valueFinancialViewColumnConfig) {
		return valueFinancialViewColumnConfig.getConsolidatableDimensionConfig();
	}

	@Override
	@NotNull
	Iterator<@Nullable ConsolidatableElement<?>> getElementIterator(@NotNull DimensionConfiguration dimensionConfiguration, @NotNull ValueFinancialViewColumnConfig valueFinancialViewColumnConfig) {
		return IteratorUtil.getSingleIterator(dimensionConfiguration.getOrganizationElement(valueFinancialViewColumnConfig));
	}

	@Override
	public void configureColumnHeaderDrillDown(@NotNull ColumnHeader columnHeader, @NotNull ColumnContext columnContext, boolean isSelected) {
		final ConsolidatableElement<?> element = columnContext.getOrganizationElement();
		final OrganisationElementTreeDataNode drillDownElement = getDrillDownElement(columnContext);
		// Drill-down is offered only for a plain consolidatable. It also requires that no view is
		// configured, or that the configured view has the same object ID as the element.
		if (ConsolidationColumnRowHandler.isPlainConsolidatable(element)
				&& (drillDownElement == null || drillDownElement.getObjectID() == element.getObjectID())) {
			// Only the organisation element slot of the Dimensions is filled. The header also
			// switches to the extended_consolidation display mode for the drill-down.
			columnHeader.dimensions = new Dimensions(null, null, new DimensionNode(element.getObjectID(),
					WebReportUtil.getName(element)),
					null, null, null, null, null, null, 1);
			columnHeader.displayMode = DisplayMode.extended_consolidation;
		}
	}

	@Nullable
	private OrganisationElementTreeDataNode getDrillDownElement(@NotNull ColumnContext columnContext) {
		final ValueFinancialViewColumnConfig valueColumnConfig = getColumnConfig(columnContext);
		final ValueFinancialViewColumnConfig.DimensionConfig dimensionConfig = valueColumnConfig
				.getConsolidatableDimensionConfig();

		// A view counts only when the consolidatable dimension has no grid. The cast assumes such
		// a view is an OrganisationElementTreeDataNode.
		if (dimensionConfig.getDimensionGridType() == FinancialViewConfig.DimensionGridType.NO_GRID
				&& dimensionConfig.getDimensionIdentifiableView() != null) {
			return (OrganisationElementTreeDataNode) dimensionConfig.getDimensionIdentifiableView();
		}

		return null;
	}
}
