/*
 * Models a user-built group inside the organisation structure that holds a display-currency
 * support and a partial-value caching flag in transactional fields. Its value children are its
 * structural children that hold values, minus subtotals, and it is never fully cached. Its
 * financial area is looked up from the nearest area reference in scope rather than stored. Panel
 * data, XML and tree nodes expose the currency support, and the _ln_ methods append the two own
 * fields after the superclass's fields, like the reference class.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic;

import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.util.usage.UsageOwner;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.summa.database.accountvalue.database.PersistentValue;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.WorkspaceDelegate;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialAreaReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ValueCachingActivatable;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.AbstractConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.ChildParentSupportHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.DefaultChildParentSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.childparentsupport.OrganisationElementChildParentSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.childsupport.RetrogradeServerUtil;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.currencysupport.OptionallyStoredDisplayCurrencySupport;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.DisplayCurrency;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationElementTreeDataNode;

import calnolio.api.rest.Resource;
import com.calnolio.summa.database.model.SummaRoot;

import java.util.Collection;
import java.util.Collections;
import java.util.Iterator;
import java.util.Optional;
import java.util.Map;
import java.util.Set;
import java.util.function.ToIntFunction;

import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_util.IteratorUtil;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

import org.eclipse.collections.impl.map.mutable.UnifiedMap;
import org.jetbrains.annotations.NotNull;

/**
 * A group the user (or the structure support) builds inside the structure below an area or group
 * reference. It sums its children's values in its own display currencies; its financial area is
 * the one of the area reference in whose scope it stands.
 */
public abstract class AbstractOrganisationGroupIndividual extends AbstractConsolidatableElement<OrganisationElement>
		implements OrganisationElement, ValueCachingActivatable, DefaultObjectGraphMember {

	/**
	 * Relative indexes offset by super._ln_getFieldCount(); OWN_FIELD_COUNT must match the two
	 * switch cases below.
	 */
	private static final int CURRENCY_SUPPORT_INDEX = 0;
	private static final int PARTIAL_CACHING_INDEX = 1;
	private static final int OWN_FIELD_COUNT = 2;

	/**
	 * Backing storage written only via _ln_setFieldValue; getters read through the change manager
	 * instead.
	 */
	private OptionallyStoredDisplayCurrencySupport currencySupport;
	private boolean partialValueCachingActivated;

	protected AbstractOrganisationGroupIndividual(@NotNull NameData name, boolean hasOwnNumber, @NotNull Collection<DisplayCurrency> currencies) {
		super(name, hasOwnNumber);
		Transaction txn = Transaction.current();
		// The default transaction currency comes from whichever display currency the collection's
		// iterator yields first; an empty collection leaves it null.
		TransactionCurrency defaultCurrency = currencies.isEmpty() ? null : currencies.iterator().next().getTransactionCurrency();
		writeField(new OptionallyStoredDisplayCurrencySupport(this, defaultCurrency, currencies), CURRENCY_SUPPORT_INDEX, txn);
		writeField(false, PARTIAL_CACHING_INDEX, txn);
	}

	protected AbstractOrganisationGroupIndividual(LNElement element) {
		super(element);
		Transaction txn = Transaction.current();
		LNElement currencyElement = element.getChild("CurrencySupport");
		// Without a "CurrencySupport" child the group restores with no default currency and no
		// display currencies.
		writeField(currencyElement != null ? new OptionallyStoredDisplayCurrencySupport(this, currencyElement)
				: new OptionallyStoredDisplayCurrencySupport(this, null, Collections.emptySet()), CURRENCY_SUPPORT_INDEX, txn);
		writeField(false, PARTIAL_CACHING_INDEX, txn);
	}

	protected AbstractOrganisationGroupIndividual(AbstractOrganisationGroupIndividual source) {
		super(source);
		Transaction txn = Transaction.current();
		// A new support is built for this object from the source's support rather than sharing the
		// source instance.
		writeField(new OptionallyStoredDisplayCurrencySupport(this, source.getCurrencySupport()), CURRENCY_SUPPORT_INDEX, txn);
		writeField(false, PARTIAL_CACHING_INDEX, txn);
	}

	protected AbstractOrganisationGroupIndividual(LogConstructorElement element) {
		super(element);
	}

	protected AbstractOrganisationGroupIndividual(InstanceConstructorElement element) {
		super(element);
	}

	/** The area of the area reference in whose scope this group stands, null outside any. */
	public FinancialArea getTargetFinancialArea() {
		// Not stored: each call searches the scope again, so moving the group under another area
		// reference changes the result.
		FinancialAreaReference reference = RetrogradeServerUtil.findFinancialAreaReferenceInScope(this);
		return reference == null ? null : reference.getTarget().getFinancialArea();
	}

	@NotNull
	public OptionallyStoredDisplayCurrencySupport getCurrencySupport() {
		return (OptionallyStoredDisplayCurrencySupport) readField(CURRENCY_SUPPORT_INDEX, Transaction.current());
	}

	/** A group is never fully cached; it caches partial values once activated. */
	public boolean isFullValueCachingActivated() {
		// Fixed at false; activateValueCaching only affects the partial flag.
		return false;
	}

	public boolean isPartialValueCachingActivated() {
		return (Boolean) readField(PARTIAL_CACHING_INDEX, Transaction.current());
	}

	public void activateValueCaching() {
		// One-way switch; nothing in this class resets the flag to false.
		writeField(Boolean.TRUE, PARTIAL_CACHING_INDEX, Transaction.current());
	}

	/** Sums its value-holding children; subtotals sum themselves. */
	public Iterator<? extends FinancialValueHolder> getValueChildren() {
		// Subtotals are value holders too, but they are filtered out so that their amounts are not
		// summed into the group a second time.
		IteratorUtil.FilterIterator<OrganisationElement> filtered = new IteratorUtil.FilterIterator<OrganisationElement>(getChildParentSupport().getChildIterator()) {
			public boolean accept(OrganisationElement element) {
				return element instanceof FinancialValueHolder && !(element instanceof PersistentOrganisationSubTotal);
			}
		};
		// The cast is valid because the filter has already passed only FinancialValueHolder
		// instances.
		return new IteratorUtil.UnwrapIterator<FinancialValueHolder, OrganisationElement>(filtered) {
			public FinancialValueHolder unwrap(OrganisationElement element) {
				return (FinancialValueHolder) element;
			}
		};
	}

	public FinancialValueHolder getValueParent() {
		// A parent that holds no values, such as a plain structural node, gives null instead of a
		// failed cast.
		return getChildParentSupport().getParent() instanceof FinancialValueHolder ? (FinancialValueHolder) getChildParentSupport().getParent() : null;
	}

	public boolean isPositionSaldoSwitchValueCachingActivated(ValueHolder valueHolder) {
		return false;
	}

	/** Like the organisation groups, these groups are reached through the groups manager. */
	public Resource getParentResource() {
		// Returns the groups manager from the current root, so it depends on SummaRoot.current()
		// being set.
		return SummaRoot.current().getOrganisationGroupsManager();
	}

	/** An individual group references nothing. */
	public boolean hasReference() {
		return false;
	}

	/** The fully cached holders below, whose values a change of its Anzeigewährungen moves, as an organisation group finds them. */
	@Override
	public Map<FinancialValueHolder, ToIntFunction<PersistentValue>> fetchAllRelatedValueCachingElementsWithFilterFunction() {
		// Filled by the static collector of PersistentOrganisationGroup, starting from the same
		// filtered value children, so subtotals are not walked.
		Map<FinancialValueHolder, ToIntFunction<PersistentValue>> flattenedTree = new UnifiedMap<>();
		PersistentOrganisationGroup.collectValueCachingElements(flattenedTree, getValueChildren());
		return flattenedTree;
	}

	/** The Anzeigewährungen of its Performance tab, as an organisation group keeps them. */
	@Override
	@NotNull
	public Map<String, Object> getPanelData() {
		Map<String, Object> panelData = super.getPanelData();
		panelData.put("optionallyStoredDisplayCurrencies", getCurrencySupport().getOptionallyStoredDisplayCurrencyTreeDataNodes());
		return panelData;
	}

	@Override
	@SuppressWarnings("unchecked")
	public void setPanelData(Map<String, Object> panelData) {
		super.setPanelData(panelData);
		// Unchecked cast of the panel value; whatever the key maps to, including null when it is
		// absent, is passed to the support.
		getCurrencySupport().setOptionallyStoredDisplayCurrencies((Collection<DisplayCurrency>) panelData.get("optionallyStoredDisplayCurrencies"));
	}

	public Set<? extends UsageOwner> getUsedObjects() {
		// A read-only view of the display currencies, which are the only objects the group reports
		// as used.
		return Collections.unmodifiableSet(getCurrencySupport().getOptionallyStoredDisplayCurrencies());
	}

	public Optional<TransactionCurrency> getUnambiguousTransactionCurrency() {
		// Optional.of requires a non-null default currency, so this assumes the group was created
		// with at least one display currency or restored with one.
		return Optional.of(getCurrencySupport().getDefaultTransactionCurrency());
	}

	public Optional<LegalEntityPartnerItem> getUnambiguousPartner() {
		// A group has no partner of its own, so it always reports none.
		return Optional.empty();
	}

	@NotNull
	public DefaultChildParentSupport<OrganisationElement> createChildParentSupport(@NotNull ChildParentSupportHolder<OrganisationElement> holder) {
		// Children are managed with the organisation-element specific support rather than the
		// plain default one.
		return new OrganisationElementChildParentSupport(holder);
	}

	@Override
	protected WorkspaceDelegate<OrganisationElement> getAreaWorkspaceDelegate() {
		return OrganisationElementWorkspaceDelegate.ORGANISATION_ELEMENT_WORKSPACE_DELEGATE;
	}

	public short getChangeEventCategoryID() {
		return 79;
	}

	@Override
	public TreeDataNode createTreeDataNode(@NotNull Symbol symbol, int rowFormatID) {
		// Like getUnambiguousTransactionCurrency, the node needs a default transaction currency,
		// here for its object ID.
		OrganisationElementTreeDataNode node = new OrganisationElementTreeDataNode(getObjectID(), (NameData) getGlobalName(), getClass().getName(),
				getCurrencySupport().getDefaultTransactionCurrency().getObjectID(), IdentifiableUtil.getURIPath(this));
		// Child information is filled in before the caller's symbol and row format are applied.
		getChildParentSupport().fillTreeDataNode(node);
		node.setSymbol(symbol);
		node.setRowFormatID(rowFormatID);
		node.setShowChangeEventProtocolEnabled();
		return node;
	}

	@NotNull
	@Override
	public LNElement getLNXMLElement(@NotNull String elementName) {
		LNElement element = super.getLNXMLElement(elementName);
		// Written under the tag name that the LNElement constructor looks for.
		element.addChild(getCurrencySupport().getXMLElement("CurrencySupport"));
		return element;
	}

	@Override
	public Object _ln_getFieldValue(int i) {
		// Indexes below the inherited count go to the superclass; e.g. with eight inherited
		// fields, index 9 gives own 1, the partial caching flag.
		int own = i - super._ln_getFieldCount();
		if (own < 0) {
			return super._ln_getFieldValue(i);
		}
		switch (own) {
			case CURRENCY_SUPPORT_INDEX:
				return currencySupport;
			case PARTIAL_CACHING_INDEX:
				return partialValueCachingActivated;
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	@Override
	public void _ln_setFieldValue(int i, Object o) {
		int own = i - super._ln_getFieldCount();
		if (own < 0) {
			super._ln_setFieldValue(i, o);
			return;
		}
		switch (own) {
			case CURRENCY_SUPPORT_INDEX:
				currencySupport = (OptionallyStoredDisplayCurrencySupport) o;
				return;
			case PARTIAL_CACHING_INDEX:
				// Unboxing cast; the constructors always store a non-null Boolean.
				partialValueCachingActivated = (Boolean) o;
				return;
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		// Two own fields are appended to whatever the superclass declares.
		return super._ln_getFieldCount() + OWN_FIELD_COUNT;
	}

	@Override
	public String _ln_getFieldName(int i) {
		int own = i - super._ln_getFieldCount();
		if (own < 0) {
			return super._ln_getFieldName(i);
		}
		switch (own) {
			case CURRENCY_SUPPORT_INDEX:
				return "currencySupport";
			case PARTIAL_CACHING_INDEX:
				return "partialValueCachingActivated";
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int i) {
		int own = i - super._ln_getFieldCount();
		if (own < 0) {
			return super._ln_isSwappedField(i);
		}
		// Neither own field is swapped; indexes past them throw.
		if (own < OWN_FIELD_COUNT) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + i);
	}

	private Object readField(int field, Transaction transaction) {
		// Reads the transaction's view of the field at its absolute index.
		return _ln_getChangeManager(transaction).getFieldValue(this, field + super._ln_getFieldCount(), transaction);
	}

	private void writeField(Object value, int field, Transaction transaction) {
		// Routes the write through the change manager, which stores it with _ln_setFieldValue
		// under the same absolute index.
		_ln_getChangeManager(transaction).setFieldValue(this, field + super._ln_getFieldCount(), value, transaction);
	}
}
