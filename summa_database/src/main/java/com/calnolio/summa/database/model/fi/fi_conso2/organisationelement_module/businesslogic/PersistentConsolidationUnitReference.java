/*
 * A persistent reference from the organisation hierarchy to a single `ConsolidationUnit`, booked
 * on a given valuation level. It registers itself with the unit through `addToTarget` and removes
 * itself with `removeFromTarget`. Its child-parent support is built around this object as a
 * `FinancialUnitReference`. A copy gets the quote and the new parent but no children. The display
 * node embeds the unit's own tree data node instead of filling in children.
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
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.ConsolidationUnitReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.quotesupport.QuoteSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.childparentsupport.FinancialUnitReferenceChildParentSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.quotesupport.FinancialUnitOrGroupQuoteSupport;
import com.calnolio.summa.shared.container.consolidation.BookingValuationLevelType;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.group.ConsolidationUnitTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.ConsolidationUnitReferenceTreeDataNode;

import java.util.Set;

import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * Reference to a consolidation unit in the organisation hierarchy, booked on the given valuation level. It takes its values and currency from the unit.
 */
public class PersistentConsolidationUnitReference extends AbstractOrganisationElementReference<ConsolidationUnit> implements ConsolidationUnitReference,
		BookingEntryValuationLevelTypeHolder {

	/**
	 * Creates the reference for a unit on the given level; the base constructor receives both.
	 */
	public PersistentConsolidationUnitReference(@NotNull ConsolidationUnit target, @NotNull BookingValuationLevelType bookingValuationLevelType) {
		super(target, bookingValuationLevelType);
		handleDomainID();
	}

	public PersistentConsolidationUnitReference(LNElement element) {
		// When restoring from XML, `INDIVIDUAL_FINANCIAL_STATEMENT_AND_CONSOLIDATION_BOOKING` is
		// handed to the base constructor as the level.
		super(element, BookingValuationLevelType.INDIVIDUAL_FINANCIAL_STATEMENT_AND_CONSOLIDATION_BOOKING);
		handleDomainID();
	}

	/**
	 * Used only by `createCopy`, which then sets the quote and parent itself.
	 */
	private PersistentConsolidationUnitReference(PersistentConsolidationUnitReference source) {
		super(source);
		handleDomainID();
	}

	/**
	 * Rebuilds the instance from a persistence log element without calling `handleDomainID()`.
	 */
	public PersistentConsolidationUnitReference(LogConstructorElement element) {
		super(element);
	}

	public PersistentConsolidationUnitReference(InstanceConstructorElement element) {
		super(element);
	}

	@NotNull
	@Override
	protected QuoteSupport createQuoteSupport(LNElement ownerElement) {
		// Without an owner element the quote support starts fresh; with one it is built from that
		// element.
		return ownerElement == null ? new FinancialUnitOrGroupQuoteSupport(this) : new FinancialUnitOrGroupQuoteSupport(ownerElement, this);
	}

	@Override
	protected void addToTarget(@NotNull ConsolidationUnit target) {
		// Adds this reference to the unit's references; `removeFromTarget` must remove the same
		// object.
		target.addReference(this);
	}

	@Override
	protected void removeFromTarget(@NotNull ConsolidationUnit target) {
		target.removeReference(this);
	}

	@Override
	public ConsolidatableElementMetaData getMetaData() {
		return OrganisationElementMetaData.CONSOLIDATION_UNIT_REFERENCE;
	}

	@NotNull
	@Override
	public DefaultChildParentSupport<OrganisationElement> createChildParentSupport(@NotNull ChildParentSupportHolder<OrganisationElement> holder) {
		// The holder is cast to `FinancialUnitReference`. Any holder that is not one throws a
		// `ClassCastException` here.
		return new FinancialUnitReferenceChildParentSupport((FinancialUnitReference) holder);
	}

	@NotNull
	@Override
	public OrganisationElement createCopy(@NotNull OrganisationElement copyParent, Set<OptionalStructureChangeHint> changeHints) {
		// Unlike the group reference, no children are cloned. The copy receives only the source's
		// current quote and then its new parent.
		PersistentConsolidationUnitReference copy = new PersistentConsolidationUnitReference(this);
		copy.getQuoteSupport().setQuote(getQuoteSupport().getQuote());
		copy.getChildParentSupport().setParent(copyParent, changeHints);
		return copy;
	}

	@Override
	public TreeDataNode createTreeDataNode(@NotNull Symbol symbol, int rowFormatID) {
		// The target is read once and used for both the embedded unit node and the financial area.
		ConsolidationUnit unit = getTarget();
		// The unit's own tree data node is embedded and cast to `ConsolidationUnitTreeDataNode`.
		// The unit's node type must match, or the cast fails.
		ConsolidationUnitReferenceTreeDataNode node = new ConsolidationUnitReferenceTreeDataNode(getObjectID(), (ConsolidationUnitTreeDataNode) unit.createTreeDataNode(),
				(NameData) getGlobalName(), getClass().getName(), unit.getFinancialArea().getObjectID(),
				getCurrencySupport().getDefaultTransactionCurrency().getObjectID(), useIndividualProperties(), getBookingValuationLevelType(),
				IdentifiableUtil.getURIPath(this));
		// No `fillTreeDataNode` call follows: only the symbol, row format and change-event flag
		// are set after construction.
		node.setSymbol(symbol);
		node.setRowFormatID(rowFormatID);
		node.setShowChangeEventProtocolEnabled();
		return node;
	}
}
