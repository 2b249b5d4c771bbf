/*
 * Keeps a hierarchy reference to a ConsolidationArea that books both the individual statement and
 * consolidation bookings. Its presentation type is derived from the hierarchy type, and it
 * registers and unregisters itself with the area as a ProfitCenterReference. Its tree node carries
 * the area's data, plus a set of financial area ids collected from the target and from sub
 * references found by RetrogradeServerUtil with the same consolidation dimension. Unlike the
 * business unit references, it adds no persistent fields of its own.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic;

import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenterReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.ChildParentSupportHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.DefaultChildParentSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationArea;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.ConsolidationAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.quotesupport.QuoteSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.childparentsupport.ConsolidationAreaReferenceChildParentSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.childsupport.RetrogradeServerUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.quotesupport.FinancialAreaReferenceOrGroupQuoteSupport;
import com.calnolio.summa.shared.container.consolidation.BookingValuationLevelType;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.ConsolidationAreaReferenceTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.HierarchyType;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.PresentationType;

import java.util.Set;
import java.util.stream.Collectors;

import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_util.IteratorUtil;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * Reference to a consolidation area in the organisation hierarchy; it shows the area's units
 * (as its presentation type says) and may stand in another one's scope (retrograde levels).
 */
public class PersistentConsolidationAreaReference extends AbstractStructuredOrganisationElementReference<ConsolidationAreaElement, ConsolidationArea>
		implements ConsolidationAreaReference {

	public PersistentConsolidationAreaReference(@NotNull ConsolidationArea target, @NotNull PresentationType presentationType) {
		// Books at the combined individual statement and consolidation booking level, not at the
		// individual level alone.
		super(target, BookingValuationLevelType.INDIVIDUAL_FINANCIAL_STATEMENT_AND_CONSOLIDATION_BOOKING, presentationType);
		handleDomainID();
	}

	public PersistentConsolidationAreaReference(LNElement element) {
		// When read from XML, the presentation type starts as the combined primary-hierarchy one.
		super(element, BookingValuationLevelType.INDIVIDUAL_FINANCIAL_STATEMENT_AND_CONSOLIDATION_BOOKING,
				PresentationType.CONSOLIDATION_AREA_VALUATION_LEVEL_COMBINED_PRIMARY_HIERARCHY);
		handleDomainID();
	}

	private PersistentConsolidationAreaReference(PersistentConsolidationAreaReference source) {
		// Used only by createCopy. The quote is not copied there, unlike the business unit
		// references.
		super(source);
		handleDomainID();
	}

	public PersistentConsolidationAreaReference(LogConstructorElement element) {
		// This constructor and the next skip handleDomainID and pass the element to the superclass
		// alone.
		super(element);
	}

	public PersistentConsolidationAreaReference(InstanceConstructorElement element) {
		super(element);
	}

	@NotNull
	@Override
	protected QuoteSupport createQuoteSupport(LNElement ownerElement) {
		// Unlike the unit references, it uses the area-reference quote support, built from the
		// owner element when one is given.
		return ownerElement == null ? new FinancialAreaReferenceOrGroupQuoteSupport(this) : new FinancialAreaReferenceOrGroupQuoteSupport(ownerElement, this);
	}

	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	protected void addToTarget(@NotNull ConsolidationArea target) {
		// The area is told of the reference through referenceCreated; removeFromTarget reverses
		// this with referenceKilled.
		target.referenceCreated((ProfitCenterReference) this);
	}

	@Override
	@SuppressWarnings({"unchecked", "rawtypes"})
	protected void removeFromTarget(@NotNull ConsolidationArea target) {
		target.referenceKilled((ProfitCenterReference) this);
	}

	@NotNull
	@Override
	protected PresentationType getPresentationType(@NotNull HierarchyType hierarchyType) {
		// PRIMARY and INDIVIDUAL map to the combined valuation-level types; any other hierarchy
		// type gives NONE.
		switch (hierarchyType) {
			case PRIMARY:
				return PresentationType.CONSOLIDATION_AREA_VALUATION_LEVEL_COMBINED_PRIMARY_HIERARCHY;
			case INDIVIDUAL:
				return PresentationType.CONSOLIDATION_AREA_VALUATION_LEVEL_COMBINED_INDIVIDUAL_HIERARCHY;
			default:
				return PresentationType.NONE;
		}
	}

	@Override
	public ConsolidatableElementMetaData getMetaData() {
		return OrganisationElementMetaData.CONSOLIDATION_AREA_REFERENCE;
	}

	@NotNull
	@Override
	public DefaultChildParentSupport<OrganisationElement> createChildParentSupport(@NotNull ChildParentSupportHolder<OrganisationElement> holder) {
		// The holder is cast to ConsolidationAreaReference, so any other holder type raises a
		// ClassCastException.
		return new ConsolidationAreaReferenceChildParentSupport((ConsolidationAreaReference) holder);
	}

	@NotNull
	@Override
	public OrganisationElement createCopy(@NotNull OrganisationElement copyParent, Set<OptionalStructureChangeHint> changeHints) {
		PersistentConsolidationAreaReference copy = new PersistentConsolidationAreaReference(this);
		// The parent is set first, then the children are cloned under the copy.
		copy.getChildParentSupport().setParent(copyParent, changeHints);
		cloneChildren(copy, changeHints);
		return copy;
	}

	@Override
	public TreeDataNode createTreeDataNode(@NotNull Symbol symbol, int rowFormatID) {
		ConsolidationArea area = getTarget();
		// The name is this reference's own global name when individual properties are used, and
		// the area's otherwise. hasNext() on the area's financial units tells whether the area has
		// any unit at all.
		ConsolidationAreaReferenceTreeDataNode node = new ConsolidationAreaReferenceTreeDataNode(getObjectID(),
				useIndividualProperties() ? (NameData) getGlobalName() : (NameData) area.getGlobalName(), getClass().getName(), area.getObjectID(),
				area.getCurrencySupport().getDefaultTransactionCurrency().getObjectID(), area.getAllFinancialUnits().hasNext(), getPresentationType(),
				useIndividualProperties(), IdentifiableUtil.getURIPath(this), getFinancialAreaTargetOIDs());
		node.setSymbol(symbol);
		getChildParentSupport().fillTreeDataNode(node);
		node.setRowFormatID(rowFormatID);
		node.setShowChangeEventProtocolEnabled();
		return node;
	}

	/** The target area and the areas of the sub references with the same consolidation dimension. */
	private Set<Long> getFinancialAreaTargetOIDs() {
		// Maps each matching sub reference to the object id of its target's financial area.
		// Because the result is a set, repeated ids collapse: sub areas 7 and 7 with target 3 give
		// {3, 7}.
		Set<Long> oids = IteratorUtil.buildStream(RetrogradeServerUtil.findSubFinancialAreaReferencesWithSameConsolidationDimension(this))
				.map(ref -> ref.getTarget().getFinancialArea().getObjectID()).collect(Collectors.toSet());
		// Adds the target's own id even when no sub reference matches, so the set is never empty.
		oids.add(getTarget().getObjectID());
		return oids;
	}
}
