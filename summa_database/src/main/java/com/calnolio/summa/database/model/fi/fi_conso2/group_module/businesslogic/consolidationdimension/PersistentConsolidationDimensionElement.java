/*
 * Keeps a consolidation-dimension element in a transactional store: its own three fields (a
 * support listing the consolidation units that reference it, a partner support and a transaction
 * currency) sit after the superclass fields. They are read and written through the current
 * transaction's change manager at their own index plus the inherited field count. Name, symbol and
 * row-format changes are forwarded to the referencing units. The panel, the tree node and the XML
 * export expose the currency and the partner, and the element counts as configured only when both
 * are set. The _ln_ methods map the same relative indexes onto the plain Java fields.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationdimension;

import com.calnolio.changeevent.database.model.ChangeEventContextProvider;
import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.util.usage.ElementUser;
import com.calnolio.identifiable.database.model.util.usage.UsageOwner;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialConsolidatable;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.legalentitypartnersupport.LegalEntityPartnerSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.AbstractConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.ChildParentSupportHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.DefaultChildParentSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.referencesupport.ReferenceTargetSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationdimension.ConsolidationDimension;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationdimension.ConsolidationDimensionElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.ConsolidationAreaElementWorkspaceDelegate;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationdimension.legalentitypartnersupport.ConsolidationDimensionElementLegalEntityPartnerSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableWorkspaceType;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.group.ConsolidationAreaElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.group.ConsolidationDimensionElementTreeDataNode;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An element of a consolidation dimension, e.g. one company of the group. Consolidation units
 * stand for it and are told about its renames; it names its transaction currency and its partner.
 * The configuration is complete once both are set.
 */
public class PersistentConsolidationDimensionElement extends AbstractConsolidatableElement<ConsolidationAreaElement>
		implements ConsolidationDimensionElement, ChangeEventContextProvider, DefaultObjectGraphMember {

	/**
	 * Indexes are relative to the inherited fields: readField and writeField add
	 * super._ln_getFieldCount(), so with 10 inherited fields the currency sits at absolute index
	 * 12. OWN_FIELD_COUNT must equal the number of cases handled in each _ln_ switch.
	 */
	private static final int REFERENCE_TARGET_SUPPORT_INDEX = 0;
	private static final int PARTNER_SUPPORT_INDEX = 1;
	private static final int TRANSACTION_CURRENCY_INDEX = 2;
	private static final int OWN_FIELD_COUNT = 3;

	/**
	 * Only the _ln_ methods touch these plain fields; every getter and setter goes through
	 * readField or writeField instead.
	 */
	private ReferenceTargetSupport<ConsolidationUnit> referenceTargetSupport;
	private LegalEntityPartnerSupport legalEntityPartnerSupport;
	private TransactionCurrency transactionCurrency;

	public PersistentConsolidationDimensionElement(NameData name, boolean sendCreateEvents) {
		super(name, sendCreateEvents);
		// init writes both supports before handleDomainID runs, so any later call on this object
		// finds them set.
		init();
		handleDomainID();
	}

	/**
	 * Restores an element with the currency written by getLNXMLElement; its partner, restored after the
	 * consolidation area elements, assigns itself again.
	 */
	public PersistentConsolidationDimensionElement(LNElement element) {
		super(element);
		init();
		// The attribute is optional because getLNXMLElement writes it only when a currency is set;
		// when it is absent, the restored element has no currency.
		if (XMLUtil.containsAttribute(element, "transactionCurrencyOID")) {
			// The attribute holds the currency's object ID, which the restore context turns back
			// into the currency instance.
			setTransactionCurrency((TransactionCurrency) XMLRestoreContext.getIdentifiableThrowRuntimeException(element, "transactionCurrencyOID"));
		}
		handleDomainID();
	}

	/**
	 * Unlike the name and XML constructors, this one and the next create no supports and set no
	 * currency.
	 */
	public PersistentConsolidationDimensionElement(LogConstructorElement element) {
		super(element);
	}

	public PersistentConsolidationDimensionElement(InstanceConstructorElement element) {
		super(element);
	}

	private void init() {
		// Both supports are written in the same current transaction.
		Transaction transaction = Transaction.current();
		writeField(new ReferenceTargetSupport<ConsolidationUnit>(this), REFERENCE_TARGET_SUPPORT_INDEX, transaction);
		writeField(new ConsolidationDimensionElementLegalEntityPartnerSupport(), PARTNER_SUPPORT_INDEX, transaction);
	}

	@SuppressWarnings("unchecked")
	private ReferenceTargetSupport<ConsolidationUnit> getReferenceTargetSupport() {
		// The change manager stores values as Object, hence the unchecked cast back to the generic
		// support type.
		return (ReferenceTargetSupport<ConsolidationUnit>) readField(REFERENCE_TARGET_SUPPORT_INDEX, Transaction.current());
	}

	@Override
	public ConsolidationDimension findConsolidationDimension() {
		// Walks up the parent chain until it reaches a ConsolidationDimension. If no ancestor is
		// one, parent ends as null and null is returned, since casting null does not fail.
		ConsolidationAreaElement parent = getChildParentSupport().getParent();
		while (parent != null && !(parent instanceof ConsolidationDimension)) {
			parent = parent.getChildParentSupport().getParent();
		}
		return (ConsolidationDimension) parent;
	}

	@Nullable
	@Override
	public TransactionCurrency getTransactionCurrency() {
		return (TransactionCurrency) readField(TRANSACTION_CURRENCY_INDEX, Transaction.current());
	}

	@Override
	public void setTransactionCurrency(@Nullable TransactionCurrency transactionCurrency) {
		// Passing null clears the currency, which makes isConfigurationComplete false. An edit
		// event is scheduled after every write, even if the value did not change.
		writeField(transactionCurrency, TRANSACTION_CURRENCY_INDEX, Transaction.current());
		scheduleModelEditEvent();
	}

	@Nullable
	@Override
	public LegalEntityPartnerItem getLegalEntityPartnerItem() {
		// Null whenever the support yields no unambiguous partner.
		return getLegalEntityPartnerSupport().getUnambiguousPartner().orElse(null);
	}

	/** The element has at most one partner: setting one replaces the former, null removes it. */
	@Override
	public void setLegalEntityPartnerItem(@Nullable LegalEntityPartnerItem partnerItem) {
		LegalEntityPartnerSupport support = getLegalEntityPartnerSupport();
		// Iterates over a copy because each removal changes the set being walked. After the loop
		// the support holds no partner, so the optional add leaves at most one.
		for (LegalEntityPartnerItem former : new ArrayList<>(support.getLegalEntityPartnerItemSet())) {
			support.removeLegalEntityPartner(former);
		}
		if (partnerItem != null) {
			support.addLegalEntityPartner(partnerItem);
		}
		scheduleModelEditEvent();
	}

	@Override
	public boolean isConfigurationComplete() {
		// With a currency but no partner this gives false; both must be non-null.
		return getTransactionCurrency() != null && getLegalEntityPartnerItem() != null;
	}

	@Override
	public LegalEntityPartnerSupport getLegalEntityPartnerSupport() {
		return (LegalEntityPartnerSupport) readField(PARTNER_SUPPORT_INDEX, Transaction.current());
	}

	@Override
	public List<FinancialConsolidatable> getFinancialConsolidatables() {
		List<FinancialConsolidatable> result = new ArrayList<>();
		// Keeps only the referencing units that are FinancialConsolidatable, in the order the
		// reference support returns them.
		for (ConsolidationUnit unit : getReferences()) {
			if (unit instanceof FinancialConsolidatable) {
				result.add((FinancialConsolidatable) unit);
			}
		}
		return result;
	}

	@Override
	public List<ConsolidationUnit> getReferences() {
		return getReferenceTargetSupport().getReferences();
	}

	public void addReference(ConsolidationUnit unit) {
		getReferenceTargetSupport().addReference(unit);
	}

	public void removeReference(ConsolidationUnit unit) {
		getReferenceTargetSupport().removeReference(unit);
	}

	public Set<? extends UsageOwner> getUsedObjects() {
		return getLegalEntityPartnerSupport().getUsedObjects();
	}

	public Iterator<? extends ElementUser> getPossibleElementUsers() {
		// The same filter as above, for ElementUser, collected into a fresh list whose iterator is
		// returned.
		List<ElementUser> users = new ArrayList<>();
		for (ConsolidationUnit unit : getReferences()) {
			if (unit instanceof ElementUser) {
				users.add((ElementUser) unit);
			}
		}
		return users.iterator();
	}

	public Optional<TransactionCurrency> getUnambiguousTransactionCurrency() {
		return Optional.ofNullable(getTransactionCurrency());
	}

	public Optional<LegalEntityPartnerItem> getUnambiguousPartner() {
		return getLegalEntityPartnerSupport().getUnambiguousPartner();
	}

	/** Renames, new icons and row formats are passed on to the units standing for this element. */
	@Override
	public boolean setName(NameData name, boolean sendEvents) {
		boolean changed = super.setName(name, sendEvents);
		// Forwards a rename only when the superclass reports a change. The guard reads the plain
		// field, which is null until _ln_setFieldValue fills it, so a rename before then is not
		// forwarded.
		if (changed && referenceTargetSupport != null) {
			getReferenceTargetSupport().handleRename(name);
		}
		return changed;
	}

	@Override
	public void setSymbol(Symbol symbol) {
		super.setSymbol(symbol);
		// Unlike renames, symbol and row-format changes are forwarded unconditionally.
		getReferenceTargetSupport().handleSymbolChange(symbol);
	}

	@Override
	public void setRowFormatID(int rowFormatID) {
		super.setRowFormatID(rowFormatID);
		getReferenceTargetSupport().handleRowFormatIDChange(rowFormatID);
	}

	@NotNull
	@Override
	public Map<String, Object> getPanelData() {
		Map<String, Object> panelData = super.getPanelData();
		// The InitialNull flags record whether the partner or currency was absent when the panel
		// data was built.
		panelData.put("legalEntityPartnersMediaDocument", getLegalEntityPartnerSupport().createLegalEntityPartnerMediaDocument());
		LegalEntityPartnerItem partner = getLegalEntityPartnerItem();
		panelData.put("singleLegalEntityPartner", partner == null ? null : partner.createIdentifiableView());
		panelData.put("singleLegalEntityPartnerInitialNull", partner == null);
		panelData.put("DefaultTransactionCurrency", SarahServerUtil.createIdentifiableViewOrNull(getTransactionCurrency()));
		panelData.put("DefaultTransactionCurrencyInitialNull", getTransactionCurrency() == null);
		return panelData;
	}

	/**
	 * Takes the currency and the partner chosen in the panel, where it holds them. A new partner takes the element into
	 * its holders, and the former one lets it go after that, as the partners write and restore their holders.
	 */
	@Override
	public void setPanelData(Map<String, Object> values) {
		super.setPanelData(values);
		TransactionCurrency currency = (TransactionCurrency) values.get("DefaultTransactionCurrency");
		// A null currency from the panel leaves the current one in place, so the panel cannot
		// clear it. The identity check skips the write and the edit event when nothing changed.
		if (currency != null && currency != getTransactionCurrency()) {
			setTransactionCurrency(currency);
		}
		LegalEntityPartnerItem partner = (LegalEntityPartnerItem) values.get("singleLegalEntityPartner");
		LegalEntityPartnerItem former = getLegalEntityPartnerItem();
		// A null partner from the panel leaves the current partner untouched. The support is
		// emptied before the new partner adds this element as a holder, and the former partner
		// drops the element only if it still lists it.
		if (partner != null && partner != former) {
			setLegalEntityPartnerItem(null);
			partner.addLegalEntityPartnerHolder(this);
			if (former != null && former.containsLegalEntityPartnerHolder(this)) {
				former.removeLegalEntityPartnerHolder(this);
			}
		}
	}

	@NotNull
	@Override
	public ConsolidationAreaElement createCopy(@NotNull ConsolidationAreaElement newParent, Set<OptionalStructureChangeHint> hints) {
		// The copy is created without create events and gets its parent before its currency. The
		// partner is shared by adding the copy as its holder. Referencing units are not carried
		// over.
		PersistentConsolidationDimensionElement copy = new PersistentConsolidationDimensionElement(getNameData(), false);
		copy.getChildParentSupport().setParent(newParent, hints);
		copy.setTransactionCurrency(getTransactionCurrency());
		LegalEntityPartnerItem partner = getLegalEntityPartnerItem();
		if (partner != null) {
			partner.addLegalEntityPartnerHolder(copy);
		}
		return copy;
	}

	@NotNull
	@Override
	public DefaultChildParentSupport<ConsolidationAreaElement> createChildParentSupport(
			@NotNull ChildParentSupportHolder<ConsolidationAreaElement> holder) {
		return new DefaultChildParentSupport<>(holder);
	}

	@Override
	protected ConsolidationAreaElementWorkspaceDelegate getAreaWorkspaceDelegate() {
		return ConsolidationAreaElementWorkspaceDelegate.CONSOLIDATION_AREA_ELEMENT_WORKSPACE_DELEGATE;
	}

	@Override
	public ConsolidationDimensionElementTreeDataNode createTreeDataNode(@NotNull Symbol symbol, int rowFormatID) {
		TransactionCurrency currency = getTransactionCurrency();
		LegalEntityPartnerItem partner = getLegalEntityPartnerItem();
		// The node carries the object ID, the global name, the class name, the workspace type, the
		// URI path, views of the partner and currency (or null) and the completeness flag.
		ConsolidationDimensionElementTreeDataNode node = new ConsolidationDimensionElementTreeDataNode(getObjectID(),
				(NameData) getGlobalName(), getClass().getName(), ConsolidatableWorkspaceType.CONSOLIDATION_AREA_WORKSPACE,
				IdentifiableUtil.getURIPath(this), partner == null ? null : partner.createIdentifiableView(),
				currency == null ? null : currency.createIdentifiableView(), isConfigurationComplete());
		node.setSymbol(symbol);
		node.setRowFormatID(rowFormatID);
		getChildParentSupport().fillTreeDataNode(node);
		return node;
	}

	public final short getChangeEventCategoryID() {
		return 140;
	}

	/** The events of a dimension element have the element as their context. */
	@Override
	public long getChangeEventContextOID() {
		return getObjectID();
	}

	@Override
	public ConsolidationAreaElementMetaData getMetaData() {
		return ConsolidationAreaElementMetaData.CONSOLIDATION_DIMENSION_ELEMENT;
	}

	@Override
	public ConsolidationDimensionElement getCastedInstance() {
		return this;
	}

	@Override
	protected void doKill(Set<OptionalStructureChangeHint> hints) {
		// The references are killed before the superclass kill runs.
		getReferenceTargetSupport().kill(hints);
		super.doKill(hints);
	}

	@NotNull
	@Override
	public LNElement getLNXMLElement(@NotNull String elementName) {
		LNElement element = super.getLNXMLElement(elementName);
		TransactionCurrency currency = getTransactionCurrency();
		if (currency != null) {
			// The ID is written as a string and read back by the XML constructor under the same
			// attribute name.
			element.setAttribute("transactionCurrencyOID", XMLUtil.toString(currency.getObjectID()));
		}
		return element;
	}

	@Override
	public Object _ln_getFieldValue(int i) {
		// With 10 inherited fields, i = 11 gives own = 1, the partner support. A negative value
		// belongs to the superclass.
		int own = i - super._ln_getFieldCount();
		if (own < 0) {
			return super._ln_getFieldValue(i);
		}
		switch (own) {
			case REFERENCE_TARGET_SUPPORT_INDEX:
				return referenceTargetSupport;
			case PARTNER_SUPPORT_INDEX:
				return legalEntityPartnerSupport;
			case TRANSACTION_CURRENCY_INDEX:
				return transactionCurrency;
			default:
				// Any index past the three own fields is rejected.
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void _ln_setFieldValue(int i, Object o) {
		int own = i - super._ln_getFieldCount();
		if (own < 0) {
			super._ln_setFieldValue(i, o);
			return;
		}
		switch (own) {
			case REFERENCE_TARGET_SUPPORT_INDEX:
				referenceTargetSupport = (ReferenceTargetSupport<ConsolidationUnit>) o;
				return;
			case PARTNER_SUPPORT_INDEX:
				legalEntityPartnerSupport = (LegalEntityPartnerSupport) o;
				return;
			case TRANSACTION_CURRENCY_INDEX:
				transactionCurrency = (TransactionCurrency) o;
				return;
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		// The count is inherited fields plus the three declared here, which is what the offset
		// arithmetic in the _ln_ methods relies on.
		return super._ln_getFieldCount() + OWN_FIELD_COUNT;
	}

	@Override
	public String _ln_getFieldName(int i) {
		int own = i - super._ln_getFieldCount();
		if (own < 0) {
			return super._ln_getFieldName(i);
		}
		switch (own) {
			case REFERENCE_TARGET_SUPPORT_INDEX:
				return "referenceTargetSupport";
			case PARTNER_SUPPORT_INDEX:
				return "legalEntityPartnerSupport";
			case TRANSACTION_CURRENCY_INDEX:
				return "transactionCurrency";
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
		// None of the own fields is swapped; any index beyond them throws.
		if (own < OWN_FIELD_COUNT) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + i);
	}

	private Object readField(int field, Transaction transaction) {
		// Both helpers translate the relative index into the absolute one the change manager
		// expects.
		return _ln_getChangeManager(transaction).getFieldValue(this, field + super._ln_getFieldCount(), transaction);
	}

	private void writeField(Object value, int field, Transaction transaction) {
		_ln_getChangeManager(transaction).setFieldValue(this, field + super._ln_getFieldCount(), value, transaction);
	}
}
