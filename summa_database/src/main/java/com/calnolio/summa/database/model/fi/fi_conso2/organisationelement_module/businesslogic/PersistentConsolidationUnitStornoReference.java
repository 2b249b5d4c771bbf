/*
 * A persistent storno reference from the organisation hierarchy to a `ConsolidationUnit` on a
 * given booking valuation level. Its members match those of the plain consolidation unit reference
 * step for step. It differs only in its metadata constant and in the tree data node type it
 * builds. It registers with the unit's references on `addToTarget` and unregisters on
 * `removeFromTarget`. Copies receive the quote and the new parent but no children.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic;

import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnitReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.ChildParentSupportHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.DefaultChildParentSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.BookingEntryValuationLevelTypeHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.ConsolidationUnitStornoReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.quotesupport.QuoteSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.childparentsupport.FinancialUnitReferenceChildParentSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.quotesupport.FinancialUnitOrGroupQuoteSupport;
import com.calnolio.summa.shared.container.consolidation.BookingValuationLevelType;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.group.ConsolidationUnitTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.ConsolidationUnitStornoReferenceTreeDataNode;

import java.util.Set;

import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * Storno reference to a consolidation unit: built like a consolidation unit reference, but a type of its own so the values can be told apart and reversed.
 */
public class PersistentConsolidationUnitStornoReference extends AbstractOrganisationElementReference<ConsolidationUnit> implements ConsolidationUnitStornoReference,
		BookingEntryValuationLevelTypeHolder {

	/**
	 * Creates a storno reference for the unit on the given level, then calls `handleDomainID()`.
	 */
	public PersistentConsolidationUnitStornoReference(@NotNull ConsolidationUnit target, @NotNull BookingValuationLevelType bookingValuationLevelType) {
		super(target, bookingValuationLevelType);
		handleDomainID();
	}

	public PersistentConsolidationUnitStornoReference(LNElement element) {
		// An XML restore hands `INDIVIDUAL_FINANCIAL_STATEMENT_AND_CONSOLIDATION_BOOKING` to the
		// base constructor as the level.
		super(element, BookingValuationLevelType.INDIVIDUAL_FINANCIAL_STATEMENT_AND_CONSOLIDATION_BOOKING);
		handleDomainID();
	}

	/**
	 * Used only by `createCopy`; the quote and parent are applied there.
	 */
	private PersistentConsolidationUnitStornoReference(PersistentConsolidationUnitStornoReference source) {
		super(source);
		handleDomainID();
	}

	/**
	 * Rebuilds from a persistence log element; no `handleDomainID()` call is made here.
	 */
	public PersistentConsolidationUnitStornoReference(LogConstructorElement element) {
		super(element);
	}

	public PersistentConsolidationUnitStornoReference(InstanceConstructorElement element) {
		super(element);
	}

	@NotNull
	@Override
	protected QuoteSupport createQuoteSupport(LNElement ownerElement) {
		// A `null` owner element gives a fresh quote support; otherwise the support is built from
		// that element.
		return ownerElement == null ? new FinancialUnitOrGroupQuoteSupport(this) : new FinancialUnitOrGroupQuoteSupport(ownerElement, this);
	}

	@Override
	protected void addToTarget(@NotNull ConsolidationUnit target) {
		// Adds this storno reference to the unit's references, paired with `removeFromTarget`,
		// which takes the same object out again.
		target.addReference(this);
	}

	@Override
	protected void removeFromTarget(@NotNull ConsolidationUnit target) {
		target.removeReference(this);
	}

	@Override
	public ConsolidatableElementMetaData getMetaData() {
		// `CONSOLIDATION_UNIT_STORNO_REFERENCE` is what tells this type apart from a plain unit
		// reference wherever metadata is compared.
		return OrganisationElementMetaData.CONSOLIDATION_UNIT_STORNO_REFERENCE;
	}

	@NotNull
	@Override
	public DefaultChildParentSupport<OrganisationElement> createChildParentSupport(@NotNull ChildParentSupportHolder<OrganisationElement> holder) {
		// The holder is cast to `FinancialUnitReference`, so a holder of any other type throws a
		// `ClassCastException`.
		return new FinancialUnitReferenceChildParentSupport((FinancialUnitReference) holder);
	}

	@NotNull
	@Override
	public OrganisationElement createCopy(@NotNull OrganisationElement copyParent, Set<OptionalStructureChangeHint> changeHints) {
		// No children are cloned. The copy gets the source's quote first, then its new parent.
		PersistentConsolidationUnitStornoReference copy = new PersistentConsolidationUnitStornoReference(this);
		copy.getQuoteSupport().setQuote(getQuoteSupport().getQuote());
		copy.getChildParentSupport().setParent(copyParent, changeHints);
		return copy;
	}

	@Override
	public TreeDataNode createTreeDataNode(@NotNull Symbol symbol, int rowFormatID) {
		ConsolidationUnit unit = getTarget();
		// The node embeds the unit's own tree data node cast to `ConsolidationUnitTreeDataNode`.
		// It also carries the unit's financial area ID and the default transaction currency's ID.
		ConsolidationUnitStornoReferenceTreeDataNode node = new ConsolidationUnitStornoReferenceTreeDataNode(getObjectID(), (ConsolidationUnitTreeDataNode) unit.createTreeDataNode(),
				(NameData) getGlobalName(), getClass().getName(), unit.getFinancialArea().getObjectID(),
				getCurrencySupport().getDefaultTransactionCurrency().getObjectID(), useIndividualProperties(), getBookingValuationLevelType(),
				IdentifiableUtil.getURIPath(this));
		// As with the plain unit reference, no children are filled into the node.
		node.setSymbol(symbol);
		node.setRowFormatID(rowFormatID);
		node.setShowChangeEventProtocolEnabled();
		return node;
	}
}
