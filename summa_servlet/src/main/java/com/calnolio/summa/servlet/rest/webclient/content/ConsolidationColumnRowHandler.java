/*
 * Row handler whose elements are organisation elements: the children of the element that the
 * dimension configuration gives for the relevant value column config. In short form the children
 * start at the first subtotal; children are then filtered by OrganisationElementDataModelFilter.
 * The element itself is the only entry when it has no children or every child is filtered out. The
 * current element goes into the context's organisation element, and the drill-down hook uses it
 * together with an optional drill-down node to attach a dimension and the single_entity display
 * mode to headers.
 */
package com.calnolio.summa.servlet.rest.webclient.content;

import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.childparentsupport.ChildParentSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.FinancialUnitSubTotal;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationSubTotal;
import com.calnolio.summa.servlet.communication.imdb.datamodel.OrganisationElementDataModelFilter;
import com.calnolio.summa.servlet.rest.webclient.WebReportUtil;
import com.calnolio.summa.servlet.rest.webclient.container.ColumnHeader;
import com.calnolio.summa.servlet.rest.webclient.container.DimensionNode;
import com.calnolio.summa.servlet.rest.webclient.container.Dimensions;
import com.calnolio.summa.shared.container.financialviewconfig.FinancialViewConfig;
import com.calnolio.summa.shared.container.financialviewconfig.ValueFinancialViewColumnConfig;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

import ln.base_util.IteratorUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ConsolidationColumnRowHandler extends AbstractIdentifiableColumnRowHandler<ConsolidatableElement<?>> {
	
	/**
	 * Null counts as not plain; otherwise the four reference and subtotal metadata kinds are
	 * excluded, and every other kind counts as plain.
	 */
	static boolean isPlainConsolidatable(@Nullable ConsolidatableElement<?> consolidatable) {
		if(consolidatable == null)
			return false;
		OrganisationElementMetaData metaData = (OrganisationElementMetaData) consolidatable.getMetaData();
		return metaData != OrganisationElementMetaData.CONSOLIDATION_UNIT_STORNO_REFERENCE 
			&& metaData != OrganisationElementMetaData.CONSOLIDATION_UNIT_REFERENCE 
			&& metaData != OrganisationElementMetaData.ORGANISATION_SUB_TOTAL
			&& metaData != OrganisationElementMetaData.BUSINESS_UNIT_REFERENCE;
	}
	
	private final boolean shortForm;
	
	private ConsolidationColumnRowHandler(boolean shortForm) {
		this.shortForm = shortForm;
	}
	
	@NotNull
	public static ConsolidationColumnRowHandler createShortConsolidation() {
		return new ConsolidationColumnRowHandler(true);
	}
	
	@NotNull 
	public static ConsolidationColumnRowHandler createExtendedConsolidation() {
		return new ConsolidationColumnRowHandler(false);
	}

	@Override
	public void updateContext(@NotNull ColumnContext ctx, @Nullable ConsolidatableElement<?> value) {
		ctx.setOrganizationElement(value);
	}

	@Override
	@NotNull 
	ValueFinancialViewColumnConfig.DimensionConfig getDimensionConfig(@NotNull ValueFinancialViewColumnConfig viewConfig) {
		return viewConfig.getConsolidatableDimensionConfig();
	}

	@Override
	@NotNull 
	Iterator<@Nullable ConsolidatableElement<?>> getElementIterator(@NotNull DimensionConfiguration dimensionConfiguration, 
			@NotNull ValueFinancialViewColumnConfig relevantColumnConfig) {
		// The relevant value column config comes from the caller, and its organisation element is
		// the parent whose children become this level's headers.
		ConsolidatableElement<?> consolidatable = dimensionConfiguration.getOrganizationElement(relevantColumnConfig);
		return getChildIterator(consolidatable);
	}

	@Override
	public void configureColumnHeaderDrillDown(@NotNull ColumnHeader columnHeader, @NotNull ColumnContext ctx, 
			boolean rowExpanded) {
		// The rowExpanded flag is not read here; the decision depends only on the context's
		// element and the configured drill-down node.
		ConsolidatableElement<?> consolidatable = ctx.getOrganizationElement();
		OrganisationElementTreeDataNode drillDownNode = getDrillDownNode(ctx);
		// Without a drill-down node, any element gets a dimension pointing at itself; a non-plain
		// element or one without children is also marked single_entity.
		if(consolidatable != null && drillDownNode == null) {
			columnHeader.dimensions = new Dimensions(
					null, null, 
					new DimensionNode(consolidatable.getObjectID(), WebReportUtil.getName(consolidatable)), 
					null, null, null, null,
					null, null, 1);
			
			if(!isPlainConsolidatable(consolidatable) || consolidatable.getChildParentSupport().getChildCount() == 0) {
				columnHeader.displayMode = DisplayMode.single_entity;
			}
		}
		else if(drillDownNode != null && isPlainConsolidatable(consolidatable) && drillDownNode.getObjectID() == consolidatable.getObjectID()) {
			columnHeader.dimensions = new Dimensions(
					null, null, 
					new DimensionNode(consolidatable.getObjectID(), WebReportUtil.getName(consolidatable)), 
					null, null, null, null,
					null, null, 1);
			columnHeader.displayMode = DisplayMode.single_entity;
		}
	}
	
	@Nullable
	private OrganisationElementTreeDataNode getDrillDownNode(@NotNull ColumnContext ctx) {
		ValueFinancialViewColumnConfig.DimensionConfig dimConf = getColumnConfig(ctx).getConsolidatableDimensionConfig();
		// A drill-down node is taken only from a config without a grid that also has an
		// identifiable view set.
		if(dimConf.getDimensionGridType() == FinancialViewConfig.DimensionGridType.NO_GRID 
				&& dimConf.getDimensionIdentifiableView() != null) {
			return (OrganisationElementTreeDataNode) dimConf.getDimensionIdentifiableView();
		}
		return null;
	}

	@NotNull
	private Iterator<ConsolidatableElement<?>> getChildIterator(ConsolidatableElement<?> consolidatable) {
		ChildParentSupport parentSupport = consolidatable.getChildParentSupport();
		// A leaf element forms its own single column.
		if(parentSupport.getChildCount() == 0) {
			return IteratorUtil.getSingleIterator(consolidatable);
		}
		
		List<ConsolidatableElement<?>> relevantChildren = new ArrayList<>();
				
		// Example: children A, B, S1, C, where S1 is a subtotal, give S1 and C; without any
		// subtotal nothing is collected here.
		if(shortForm) {
			// In short form, only the children from the first subtotal onwards are taken
			
			for(int i = 0; i < parentSupport.getChildCount(); i++) {
				if(!isSubTotal(parentSupport.getChild(i)))
					continue;
				
				// subtotal found, add it and all following elements
				for(int j = i; j < parentSupport.getChildCount(); j++) {
					relevantChildren.add(parentSupport.getChild(j));
				}
				
				break;
			}
		}
		
		// Covers extended form and a short form that found no subtotal; the sortable children list
		// is used instead of the indexed children.
		if(relevantChildren.isEmpty()) {
			// Short form has not been possible, take all elements
			relevantChildren.addAll(parentSupport.getSortableChildren());
		}
		
		// Filter the children with OrganisationElementDataModelFilter
		OrganisationElementDataModelFilter filter = new OrganisationElementDataModelFilter();
		Iterator<ConsolidatableElement<?>> childIt = IteratorUtil.createFilterIterator(relevantChildren.iterator(), 
				filter::showTreeElement);
		// If the filter removes every child, the parent itself is returned so that this level
		// still produces a column.
		if(childIt.hasNext())
			return childIt;
		
		return IteratorUtil.getSingleIterator(consolidatable);
	}
	
	private boolean isSubTotal(ConsolidatableElement<?> el) {
		return el instanceof FinancialUnitSubTotal || el instanceof OrganisationSubTotal;
	}

}
