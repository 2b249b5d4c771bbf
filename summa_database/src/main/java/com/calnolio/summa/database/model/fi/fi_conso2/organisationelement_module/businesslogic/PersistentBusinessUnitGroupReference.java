/*
 * Keeps a hierarchy reference to a BusinessUnitGroup, booked at the individual financial statement
 * level, whose accounting area, partner support and booked partners come from the group's
 * accounting area. On top of the superclass's persistent fields it owns one more, a
 * SuSaImportReportStatusSupport, held by the transaction's change manager at the index just after
 * the superclass fields. The _ln_ accessors expose that slot by absolute index, and getSuSaSupport
 * reads it for the report-data, import-count and XML methods. Each creating constructor writes the
 * support before calling handleDomainID; the log and instance constructors do neither.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic;

import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.time.Month;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.BusinessUnitGroup;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.legalentitypartnersupport.LegalEntityPartnerSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.ChildParentSupportHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.DefaultChildParentSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.BusinessUnitGroupReference;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.quotesupport.QuoteSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.childparentsupport.OrganisationElementChildParentSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.quotesupport.FinancialUnitOrGroupQuoteSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.report.consolidation.SuSaImportReportStatusSupport;
import com.calnolio.summa.shared.container.consolidation.BookingValuationLevelType;
import com.calnolio.summa.shared.container.report.importStatus.ConsolidationUnitAdditionalReportDataContainer;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.BusinessUnitGroupReferenceTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.HierarchyType;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.PresentationType;

import java.util.HashSet;
import java.util.Set;

import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * Reference to a business unit group: shows the group's units (as its presentation type says),
 * booked on the individual statement of the group's accounting area.
 */
public class PersistentBusinessUnitGroupReference extends AbstractStructuredOrganisationElementReference<AccountingAreaElement, BusinessUnitGroup>
		implements BusinessUnitGroupReference {

	/**
	 * Position of the import-status support among this class's own fields. Its absolute index is
	 * this plus super._ln_getFieldCount(), so with 12 superclass fields it is 12.
	 */
	private static final int SUSA_SUPPORT_INDEX = 0;
	/**
	 * Number of own fields appended after the superclass's. _ln_getFieldCount and
	 * _ln_isSwappedField rely on it, so it has to grow with any new index constant.
	 */
	private static final int OWN_FIELD_COUNT = 1;

	/**
	 * Backing slot for the support, touched only by _ln_setFieldValue and _ln_getFieldValue. The
	 * rest of the class goes through readField so that the transaction's change manager handles
	 * each access.
	 */
	private SuSaImportReportStatusSupport susaImportReportStatusSupport;

	/**
	 * Direct reference with an explicit presentation type. It writes a new, empty import-status
	 * support into the current transaction before handleDomainID.
	 */
	public PersistentBusinessUnitGroupReference(@NotNull BusinessUnitGroup target, @NotNull PresentationType presentationType) {
		super(target, BookingValuationLevelType.INDIVIDUAL_FINANCIAL_STATEMENT, presentationType);
		writeField(new SuSaImportReportStatusSupport(), SUSA_SUPPORT_INDEX, Transaction.current());
		handleDomainID();
	}

	/** An indirect reference, inside the structure of a direct one. */
	public PersistentBusinessUnitGroupReference(@NotNull BusinessUnitGroup target) {
		// Unlike the constructor above, it passes no presentation type and leaves that choice to
		// the superclass.
		super(target, BookingValuationLevelType.INDIVIDUAL_FINANCIAL_STATEMENT);
		writeField(new SuSaImportReportStatusSupport(), SUSA_SUPPORT_INDEX, Transaction.current());
		handleDomainID();
	}

	public PersistentBusinessUnitGroupReference(LNElement element) {
		super(element, BookingValuationLevelType.INDIVIDUAL_FINANCIAL_STATEMENT, null);
		// The support is restored from the same element the superclass read, filled earlier by
		// getLNXMLElement through fillXMLElement. The two sides have to agree on the layout.
		SuSaImportReportStatusSupport support = new SuSaImportReportStatusSupport();
		support.initByXMLElement(element);
		writeField(support, SUSA_SUPPORT_INDEX, Transaction.current());
		handleDomainID();
	}

	/**
	 * Called only from createCopy. The copy starts with a new, empty import-status support, so the
	 * source's import counts are not carried over.
	 */
	private PersistentBusinessUnitGroupReference(PersistentBusinessUnitGroupReference source) {
		super(source);
		writeField(new SuSaImportReportStatusSupport(), SUSA_SUPPORT_INDEX, Transaction.current());
		handleDomainID();
	}

	/**
	 * This constructor and the next neither write an import-status support nor call
	 * handleDomainID; they pass the element to the superclass alone.
	 */
	public PersistentBusinessUnitGroupReference(LogConstructorElement element) {
		super(element);
	}

	public PersistentBusinessUnitGroupReference(InstanceConstructorElement element) {
		super(element);
	}

	@NotNull
	@Override
	protected QuoteSupport createQuoteSupport(LNElement ownerElement) {
		// Without an owner element the quote support is built for this reference alone; with one,
		// it is built from that element too.
		return ownerElement == null ? new FinancialUnitOrGroupQuoteSupport(this) : new FinancialUnitOrGroupQuoteSupport(ownerElement, this);
	}

	@Override
	protected void addToTarget(@NotNull BusinessUnitGroup target) {
		// Paired with removeFromTarget, which undoes this registration on the group.
		target.addReference(this);
	}

	@Override
	protected void removeFromTarget(@NotNull BusinessUnitGroup target) {
		target.removeReference(this);
	}

	@Override
	public AccountingArea getTargetFinancialArea() {
		// Asks the group on every call rather than caching, so it follows a change of the group's
		// area.
		return getTarget().getFinancialArea();
	}

	@NotNull
	@Override
	protected PresentationType getPresentationType(@NotNull HierarchyType hierarchyType) {
		// PRIMARY and INDIVIDUAL map to the accounting-area presentation types; any other
		// hierarchy type yields NONE.
		switch (hierarchyType) {
			case PRIMARY:
				return PresentationType.ACCOUNTING_AREA_PRIMARY_HIERARCHY;
			case INDIVIDUAL:
				return PresentationType.ACCOUNTING_AREA_INDIVIDUAL_HIERARCHY;
			default:
				return PresentationType.NONE;
		}
	}

	@Override
	public ConsolidatableElementMetaData getMetaData() {
		return OrganisationElementMetaData.BUSINESS_UNIT_GROUP_REFERENCE;
	}

	@NotNull
	@Override
	public DefaultChildParentSupport<OrganisationElement> createChildParentSupport(@NotNull ChildParentSupportHolder<OrganisationElement> holder) {
		return new OrganisationElementChildParentSupport(holder);
	}

	@NotNull
	@Override
	public OrganisationElement createCopy(@NotNull OrganisationElement copyParent, Set<OptionalStructureChangeHint> changeHints) {
		// The copy gets the source's quote, the given parent and cloned children. Unlike
		// PersistentBusinessUnitReference.createCopy, the sub structure is copied as well.
		PersistentBusinessUnitGroupReference copy = new PersistentBusinessUnitGroupReference(this);
		copy.getQuoteSupport().setQuote(getQuoteSupport().getQuote());
		copy.getChildParentSupport().setParent(copyParent, changeHints);
		cloneChildren(copy, changeHints);
		return copy;
	}

	@Override
	public TreeDataNode createTreeDataNode(@NotNull Symbol symbol, int rowFormatID) {
		// The node carries ids of this reference, the group, the group's accounting area and its
		// default transaction currency. The child-parent support fills in the children before the
		// row format is set.
		BusinessUnitGroupReferenceTreeDataNode node = new BusinessUnitGroupReferenceTreeDataNode(getObjectID(), (NameData) getGlobalName(),
				getClass().getName(), getTarget().getObjectID(), getTargetFinancialArea().getObjectID(),
				getCurrencySupport().getDefaultTransactionCurrency().getObjectID(), useIndividualProperties(), getPresentationType(),
				IdentifiableUtil.getURIPath(this));
		node.setSymbol(symbol);
		getChildParentSupport().fillTreeDataNode(node);
		node.setRowFormatID(rowFormatID);
		node.setShowChangeEventProtocolEnabled();
		return node;
	}

	// --- FinancialConsolidatable: the group's accounting area and its partners

	@NotNull
	@Override
	public AccountingArea getFinancialArea() {
		// Same area as getTargetFinancialArea. getBookedLegalEntityPartners and
		// getLegalEntityPartnerSupport go through here.
		return getTargetFinancialArea();
	}

	@Override
	public long getFinancialValueHolderOID() {
		// Returns this reference's own object id, not the group's.
		return getObjectID();
	}

	@NotNull
	@Override
	public Set<LegalEntityPartnerItem> getBookedLegalEntityPartners(Account account, TimeLevel timeLevel) {
		// The account's items are copied into a new HashSet, so duplicates collapse and the caller
		// can change the result without touching the returned collection.
		return new HashSet<>(account.getBookedLegalEntityPartnerItems(timeLevel, getFinancialArea()));
	}

	@Override
	public LegalEntityPartnerSupport getLegalEntityPartnerSupport() {
		// Partners come from the accounting area, not from the group;
		// PersistentBusinessUnitReference asks its unit instead.
		return getFinancialArea().getLegalEntityPartnerSupport();
	}

	@Override
	public void updateByConsolidationUnitAdditionalReportDataContainer(ConsolidationUnitAdditionalReportDataContainer container) {
		// This and the next two methods delegate to the support as read in the current
		// transaction.
		getSuSaSupport().updateByConsolidationUnitAdditionalReportDataContainer(container);
	}

	@Override
	public ConsolidationUnitAdditionalReportDataContainer createConsolidationUnitAdditionalReportDataContainer() {
		return getSuSaSupport().createConsolidationUnitAdditionalReportDataContainer(getObjectID(), getNameAsString());
	}

	@Override
	public int getSuSaImportCount(Month month) {
		return getSuSaSupport().getSuSaImportCount(month);
	}

	@NotNull
	@Override
	public LNElement getLNXMLElement(@NotNull String elementName) {
		LNElement element = super.getLNXMLElement(elementName);
		// The superclass writes its part first, then the support adds its data to the same
		// element. The LNElement constructor reads that data back with initByXMLElement.
		getSuSaSupport().fillXMLElement(element);
		return element;
	}

	private SuSaImportReportStatusSupport getSuSaSupport() {
		// Reads through the change manager rather than the plain field, so the value is the one
		// seen by the current transaction.
		return (SuSaImportReportStatusSupport) readField(SUSA_SUPPORT_INDEX, Transaction.current());
	}

	@Override
	public Object _ln_getFieldValue(int i) {
		// Indexes below the superclass count go to the superclass; own indexes start at zero after
		// them. With 12 superclass fields, i = 12 returns the support and i = 13 throws.
		int own = i - super._ln_getFieldCount();
		if (own < 0) {
			return super._ln_getFieldValue(i);
		}
		if (own == SUSA_SUPPORT_INDEX) {
			return susaImportReportStatusSupport;
		}
		throw new IllegalStateException("wrong index: " + i);
	}

	@Override
	public void _ln_setFieldValue(int i, Object o) {
		// Uses the same index split as _ln_getFieldValue; for the own index it sets only the plain
		// field.
		int own = i - super._ln_getFieldCount();
		if (own < 0) {
			super._ln_setFieldValue(i, o);
		} else if (own == SUSA_SUPPORT_INDEX) {
			susaImportReportStatusSupport = (SuSaImportReportStatusSupport) o;
		} else {
			throw new IllegalStateException("wrong index: " + i);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		return super._ln_getFieldCount() + OWN_FIELD_COUNT;
	}

	@Override
	public String _ln_getFieldName(int i) {
		int own = i - super._ln_getFieldCount();
		if (own < 0) {
			return super._ln_getFieldName(i);
		}
		if (own == SUSA_SUPPORT_INDEX) {
			return "susaImportReportStatusSupport";
		}
		throw new IllegalStateException("wrong index: " + i);
	}

	@Override
	public boolean _ln_isSwappedField(int i) {
		// The own field is never swapped. An index at or beyond the superclass count plus
		// OWN_FIELD_COUNT throws.
		int own = i - super._ln_getFieldCount();
		if (own < 0) {
			return super._ln_isSwappedField(i);
		}
		if (own < OWN_FIELD_COUNT) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + i);
	}

	private Object readField(int field, Transaction transaction) {
		// Turns the own index into the absolute index that the change manager and the _ln_
		// accessors share.
		return _ln_getChangeManager(transaction).getFieldValue(this, field + super._ln_getFieldCount(), transaction);
	}

	private void writeField(Object value, int field, Transaction transaction) {
		_ln_getChangeManager(transaction).setFieldValue(this, field + super._ln_getFieldCount(), value, transaction);
	}
}
