/*
 * A persistent reference from the organisation hierarchy to a `ConsolidationUnitGroup` target,
 * with a booking valuation level and, for direct references, a presentation type. `addToTarget`
 * and `removeFromTarget` keep the target's list of references in step with this object. Quote
 * support is either restored from an owner XML element or created fresh. Copies carry over the
 * quote, get the new parent and receive the cloned children. `createTreeDataNode` packs the
 * reference's own IDs, the target's IDs, currency and level into a display node and then lets the
 * child-parent support add the children.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic;

import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.ChildParentSupportHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.DefaultChildParentSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationUnitGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.BookingEntryValuationLevelTypeHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.ConsolidationUnitGroupReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.quotesupport.QuoteSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.childparentsupport.OrganisationElementChildParentSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.quotesupport.FinancialUnitOrGroupQuoteSupport;
import com.calnolio.summa.shared.container.consolidation.BookingValuationLevelType;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.ConsolidationUnitGroupReferenceTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.HierarchyType;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.PresentationType;

import java.util.Set;

import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * Reference to a consolidation unit group: shows the group's units (as its presentation type
 * says) on the given booking valuation level, and the group's values on that level.
 */
public class PersistentConsolidationUnitGroupReference extends AbstractStructuredOrganisationElementReference<ConsolidationAreaElement, ConsolidationUnitGroup>
		implements ConsolidationUnitGroupReference, BookingEntryValuationLevelTypeHolder {

	/**
	 * A direct reference; note that the base constructor takes the level before the presentation
	 * type, the reverse of this constructor's parameter order.
	 */
	public PersistentConsolidationUnitGroupReference(@NotNull ConsolidationUnitGroup target, @NotNull PresentationType presentationType,
			@NotNull BookingValuationLevelType bookingValuationLevelType) {
		super(target, bookingValuationLevelType, presentationType);
		handleDomainID();
	}

	/** An indirect reference, inside the structure of a direct one. */
	public PersistentConsolidationUnitGroupReference(@NotNull ConsolidationUnitGroup target, @NotNull BookingValuationLevelType bookingValuationLevelType) {
		// No presentation type is passed, so the base constructor gets only the target and the
		// level.
		super(target, bookingValuationLevelType);
		handleDomainID();
	}

	public PersistentConsolidationUnitGroupReference(LNElement element) {
		// The base constructor receives `INDIVIDUAL_FINANCIAL_STATEMENT_AND_CONSOLIDATION_BOOKING`
		// as the level and `null` as the presentation type, alongside the element.
		super(element, BookingValuationLevelType.INDIVIDUAL_FINANCIAL_STATEMENT_AND_CONSOLIDATION_BOOKING, null);
		handleDomainID();
	}

	/**
	 * Used only by `createCopy`; the quote, parent and children are set there, after construction.
	 */
	private PersistentConsolidationUnitGroupReference(PersistentConsolidationUnitGroupReference source) {
		super(source);
		handleDomainID();
	}

	public PersistentConsolidationUnitGroupReference(LogConstructorElement element) {
		super(element);
	}

	public PersistentConsolidationUnitGroupReference(InstanceConstructorElement element) {
		super(element);
	}

	@NotNull
	@Override
	protected QuoteSupport createQuoteSupport(LNElement ownerElement) {
		// A `null` owner element means a fresh quote support. Otherwise the quote support is built
		// from the owner element with this reference as its holder.
		return ownerElement == null ? new FinancialUnitOrGroupQuoteSupport(this) : new FinancialUnitOrGroupQuoteSupport(ownerElement, this);
	}

	@Override
	protected void addToTarget(@NotNull ConsolidationUnitGroup target) {
		// Registers this reference with the group, and `removeFromTarget` undoes it. The two must
		// stay paired, or the group keeps a reference that no longer points to it.
		target.addReference(this);
	}

	@Override
	protected void removeFromTarget(@NotNull ConsolidationUnitGroup target) {
		target.removeReference(this);
	}

	@Override
	public FinancialArea getTargetFinancialArea() {
		// The area comes from the target group, not from where the reference sits.
		// `createTreeDataNode` puts this area's object ID into the node.
		return getTarget().getFinancialArea();
	}

	@NotNull
	@Override
	protected PresentationType getPresentationType(@NotNull HierarchyType hierarchyType) {
		// `PRIMARY` and `INDIVIDUAL` map to the group-specific presentation types. Any other
		// hierarchy type yields `NONE`, so a new hierarchy type stays unpresented until a case is
		// added here.
		switch (hierarchyType) {
			case PRIMARY:
				return PresentationType.CONSOLIDATION_UNIT_GROUP_PRIMARY_HIERARCHY;
			case INDIVIDUAL:
				return PresentationType.CONSOLIDATION_UNIT_GROUP_INDIVIDUAL_HIERARCHY;
			default:
				return PresentationType.NONE;
		}
	}

	@Override
	public ConsolidatableElementMetaData getMetaData() {
		return OrganisationElementMetaData.CONSOLIDATION_UNIT_GROUP_REFERENCE;
	}

	@NotNull
	@Override
	public DefaultChildParentSupport<OrganisationElement> createChildParentSupport(@NotNull ChildParentSupportHolder<OrganisationElement> holder) {
		// Group references use the general `OrganisationElementChildParentSupport`, unlike unit
		// references, which cast their holder to `FinancialUnitReference`.
		return new OrganisationElementChildParentSupport(holder);
	}

	@NotNull
	@Override
	public OrganisationElement createCopy(@NotNull OrganisationElement copyParent, Set<OptionalStructureChangeHint> changeHints) {
		PersistentConsolidationUnitGroupReference copy = new PersistentConsolidationUnitGroupReference(this);
		// The quote is set explicitly from this reference's current quote. Then the copy is
		// parented, and only after that are the children cloned into it. Children are cloned
		// through this class's own `cloneChildren`, not through the child-parent support as in the
		// individual group.
		copy.getQuoteSupport().setQuote(getQuoteSupport().getQuote());
		copy.getChildParentSupport().setParent(copyParent, changeHints);
		cloneChildren(copy, changeHints);
		return copy;
	}

	@Override
	public TreeDataNode createTreeDataNode(@NotNull Symbol symbol, int rowFormatID) {
		// The node holds both this reference's object ID and the target's, the target's financial
		// area ID and the default transaction currency's ID. The global name is cast to
		// `NameData`, so it must be of that type.
		ConsolidationUnitGroupReferenceTreeDataNode node = new ConsolidationUnitGroupReferenceTreeDataNode(getObjectID(), getTarget().getObjectID(),
				(NameData) getGlobalName(), getClass().getName(), getTargetFinancialArea().getObjectID(),
				getCurrencySupport().getDefaultTransactionCurrency().getObjectID(), useIndividualProperties(), getPresentationType(),
				getBookingValuationLevelType(), IdentifiableUtil.getURIPath(this));
		node.setSymbol(symbol);
		// Children are filled in after construction, since the constructor takes only this
		// reference's own data.
		getChildParentSupport().fillTreeDataNode(node);
		node.setRowFormatID(rowFormatID);
		node.setShowChangeEventProtocolEnabled();
		return node;
	}
}
