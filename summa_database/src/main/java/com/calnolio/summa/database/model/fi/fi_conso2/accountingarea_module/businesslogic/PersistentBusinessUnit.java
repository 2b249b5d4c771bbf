/*
 * Keeps a business unit as a persistent leaf of an accounting area tree, with four own fields
 * stored through the transaction's change manager. These fields sit at slots after the
 * superclass's fields, using the same shifting scheme as the area class. Booking information flows
 * upward: counter changes and booking notifications update the unit's own counter and are also
 * passed to the parent, with the booking reason rewritten for the parent. Currency, general ledger
 * and the type name come from the owning area. The area's object ID is written to and read back
 * from the "legalEntityOID" XML attribute.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic;

import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.util.usage.ElementUser;
import com.calnolio.identifiable.database.model.util.usage.UsageOwner;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.businessevent.BookingEntry;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.BusinessUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql.BusinessUnitRQLCapable;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.WorkspaceDelegate;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.BookingEntryOptimizationDetailHandler;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialConsolidatable;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenterReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.booking_entry_counter.ConsolidatableBookingEntryCounter;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.legalentitypartnersupport.LegalEntityPartnerSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.AbstractConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.ChildParentSupportHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.DefaultChildParentSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.FinancialChildParentSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.currencysupport.FinancialAreaCurrencySupport;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.referencesupport.ReferenceTargetSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.workspacereferencelogic.WorkspaceReferenceLogic;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.accountingarea.AccountingAreaElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.BusinessUnitTreeDataNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * A business unit (cost center) of an accounting area: a leaf that bookings are made on. It keeps
 * the references pointing to it, its partners and a booking entry counter, and belongs to one
 * accounting area.
 */
public class PersistentBusinessUnit extends AbstractConsolidatableElement<AccountingAreaElement>
		implements BusinessUnit, BusinessUnitRQLCapable, UsageOwner, DefaultObjectGraphMember {

	/**
	 * Local slot numbers, shifted by super._ln_getFieldCount() in readField and writeField; they
	 * must match the switches in the _ln_ methods.
	 */
	private static final int REFERENCE_TARGET_SUPPORT_INDEX = 0;
	private static final int PARTNER_SUPPORT_INDEX = 1;
	private static final int BOOKING_ENTRY_COUNTER_INDEX = 2;
	private static final int ACCOUNTING_AREA_INDEX = 3;
	private static final int OWN_FIELD_COUNT = 4;

	/**
	 * Backing fields set and returned by the _ln_ methods; other code reads the slots through
	 * readField, except setName, which checks referenceTargetSupport directly.
	 */
	private ReferenceTargetSupport<ProfitCenterReference> referenceTargetSupport;
	private LegalEntityPartnerSupport legalEntityPartnerSupport;
	private ConsolidatableBookingEntryCounter bookingEntryCounter;
	private AccountingArea accountingArea;

	public PersistentBusinessUnit(NameData name, boolean isLongDescriptionRequired, AccountingArea area) {
		super(name, isLongDescriptionRequired);
		Transaction transaction = Transaction.current();
		writeField(new LegalEntityPartnerSupport(), PARTNER_SUPPORT_INDEX, transaction);
		writeField(new ConsolidatableBookingEntryCounter(), BOOKING_ENTRY_COUNTER_INDEX, transaction);
		// The owning area is stored before the reference support, which is written last.
		writeField(area, ACCOUNTING_AREA_INDEX, transaction);
		writeField(new ReferenceTargetSupport<ProfitCenterReference>(this), REFERENCE_TARGET_SUPPORT_INDEX, transaction);
		// Runs after all four own slots are written.
		handleDomainID();
	}

	/** Restores a unit; the area comes from the "legalEntityOID" attribute written by getLNXMLElement. */
	public PersistentBusinessUnit(LNElement lnElement) {
		super(lnElement);
		Transaction transaction = Transaction.current();
		// Partners and the booking counter always start fresh here, so no booking counts are
		// restored from XML.
		writeField(new LegalEntityPartnerSupport(), PARTNER_SUPPORT_INDEX, transaction);
		writeField(new ConsolidatableBookingEntryCounter(), BOOKING_ENTRY_COUNTER_INDEX, transaction);
		writeField(new ReferenceTargetSupport<ProfitCenterReference>(this), REFERENCE_TARGET_SUPPORT_INDEX, transaction);
		// Without this attribute the area slot is left unwritten.
		if (XMLUtil.containsAttribute(lnElement, "legalEntityOID")) {
			writeField(XMLRestoreContext.getIdentifiableThrowRuntimeException(lnElement, "legalEntityOID"),
					ACCOUNTING_AREA_INDEX, transaction);
		}
		handleDomainID();
	}

	public PersistentBusinessUnit(LogConstructorElement element) {
		// Only passes the element to the superclass; no own slot is written here.
		super(element);
	}

	public PersistentBusinessUnit(InstanceConstructorElement element) {
		// Same as above: the own slots are not written by this constructor.
		super(element);
	}

	@SuppressWarnings("unchecked")
	private ReferenceTargetSupport<ProfitCenterReference> getReferenceTargetSupport() {
		// The slot holds an Object, so the generic type is not checked at run time.
		return (ReferenceTargetSupport<ProfitCenterReference>) readField(REFERENCE_TARGET_SUPPORT_INDEX, Transaction.current());
	}

	private ConsolidatableBookingEntryCounter getBookingEntryCounter() {
		return (ConsolidatableBookingEntryCounter) readField(BOOKING_ENTRY_COUNTER_INDEX, Transaction.current());
	}

	@Override
	public boolean hasNoBookingEntry() {
		// True when the unit's own counter reports no booking.
		return !getBookingEntryCounter().isBookingPresent();
	}

	/** The time levels on which this unit is booked. */
	public Set<TimeLevel> getBookedTimeLevels() {
		return getBookingEntryCounter().getBookedTimeLevels();
	}

	@Override
	public PersistentMap<TimeLevel, Integer> removeCounterFor(ConsolidatableElement consolidatableElement) {
		// The parent's counter is updated first, then the unit's own; only the unit's own removed
		// map is returned.
		getChildParentSupport().getParent().removeCounterFor(consolidatableElement);
		return getBookingEntryCounter().removeCounterFor(consolidatableElement);
	}

	@Override
	public void addCounterFor(ConsolidatableElement consolidatableElement, PersistentMap<TimeLevel, Integer> counter) {
		// Both the parent's counter and the unit's own receive the same map object.
		getChildParentSupport().getParent().addCounterFor(consolidatableElement, counter);
		getBookingEntryCounter().addCounterFor(consolidatableElement, counter);
	}

	/** Counts a booking made on or removed from this unit and passes it on to the parent. */
	@Override
	public void doHandleRequired(BookingEntryOptimizationDetailHandler.OptimizationReason optimizationReason, BookingEntry bookingEntry,
			AbstractConsolidatableElement updatedChild) {
		// The unit's own counter always sees the original reason.
		getBookingEntryCounter().handleRequired(optimizationReason, bookingEntry, updatedChild);
		AccountingAreaElement parent = getChildParentSupport().getParent();
		// With no parent, only the unit's own counter is updated.
		if (parent != null) {
			// The parent is given one of two reasons. BOOKING_ENTRY_CREATED or
			// CHILD_UPDATED_BY_BOOKING_CREATION becomes CHILD_UPDATED_BY_BOOKING_CREATION, and any
			// other reason becomes CHILD_UPDATED_BY_BOOKING_DELETION. The entry and the updated
			// child pass through unchanged.
			parent.handleRequired(optimizationReason == BookingEntryOptimizationDetailHandler.OptimizationReason.BOOKING_ENTRY_CREATED
					|| optimizationReason == BookingEntryOptimizationDetailHandler.OptimizationReason.CHILD_UPDATED_BY_BOOKING_CREATION
							? BookingEntryOptimizationDetailHandler.OptimizationReason.CHILD_UPDATED_BY_BOOKING_CREATION
							: BookingEntryOptimizationDetailHandler.OptimizationReason.CHILD_UPDATED_BY_BOOKING_DELETION, bookingEntry, updatedChild);
		}
	}

	public Set<? extends UsageOwner> getUsedObjects() {
		// Used objects come from the partner support, and possible users are the unit's
		// references.
		return getLegalEntityPartnerSupport().getUsedObjects();
	}

	public Iterator<? extends ElementUser> getPossibleElementUsers() {
		return getReferences().iterator();
	}

	@Override
	public Iterator<FinancialValueHolder> getValueChildren() {
		// A unit never has value children.
		return Collections.emptyIterator();
	}

	@Override
	public FinancialValueHolder getValueParent() {
		// A null parent gives null; a parent that is not a FinancialValueHolder throws
		// ClassCastException.
		return (FinancialValueHolder) getChildParentSupport().getParent();
	}

	@Override
	public boolean isPositionSaldoSwitchValueCachingActivated(ValueHolder valueHolder) {
		// Always false for units.
		return false;
	}

	@NotNull
	@Override
	public WorkspaceReferenceLogic getWorkspaceReferenceLogic() {
		return getAreaWorkspaceDelegate().getReferenceLogicFactory();
	}

	@NotNull
	@Override
	public DefaultChildParentSupport<AccountingAreaElement> createChildParentSupport(
			@NotNull ChildParentSupportHolder<AccountingAreaElement> holder) {
		// Uses the generic financial child-parent support, where the area builds its own
		// AccountingAreaChildParentSupport.
		return new FinancialChildParentSupport<>(holder);
	}

	@NotNull
	@Override
	public FinancialAreaCurrencySupport getCurrencySupport() {
		// Each call reads the area slot and asks that area for its currency support.
		return getFinancialArea().getCurrencySupport();
	}

	@NotNull
	@Override
	public AccountingArea getFinancialArea() {
		return (AccountingArea) readField(ACCOUNTING_AREA_INDEX, Transaction.current());
	}

	@NotNull
	@Override
	public Map<String, Object> getPanelData() {
		Map<String, Object> panelData = super.getPanelData();
		// Adds only the partner document to the superclass's map.
		panelData.put("legalEntityPartnersMediaDocument", getLegalEntityPartnerSupport().createLegalEntityPartnerMediaDocument());
		return panelData;
	}

	@Override
	public void setPanelData(Map<String, Object> panelData) {
		// Apart from the superclass's handling, only a model edit event is scheduled through the
		// reference support; no own slot is read from the map.
		super.setPanelData(panelData);
		getReferenceTargetSupport().scheduleModelEditEvent();
	}

	public final short getChangeEventCategoryID() {
		// Fixed category ID for unit change events; the area uses 52.
		return 53;
	}

	@NotNull
	@Override
	public AccountingAreaElement createCopy(@NotNull AccountingAreaElement newParent, Set<OptionalStructureChangeHint> changeHints) {
		// The copy gets the same name data, false for the long-description argument, and the same
		// area. Its references, partners and booking counts start fresh from the constructor.
		PersistentBusinessUnit copy = new PersistentBusinessUnit(getNameData(), false, getFinancialArea());
		copy.setSymbol(getSymbol());
		copy.setRowFormatID(getRowFormatID());
		// The parent is set last, after the symbol and row format are copied.
		copy.getChildParentSupport().setParent(newParent, changeHints);
		return copy;
	}

	@Override
	public BusinessUnitTreeDataNode createTreeDataNode() {
		return createTreeDataNode(getSymbol(), getRowFormatID());
	}

	@Override
	public BusinessUnitTreeDataNode createTreeDataNode(@NotNull Symbol symbol, int rowFormatID) {
		// Ledger and area IDs are read through the owning area.
		BusinessUnitTreeDataNode treeDataNode = new BusinessUnitTreeDataNode(getObjectID(), (NameData) getGlobalName(),
				getClass().getName(), getFinancialArea().getGeneralLedger().getObjectID(), getFinancialArea().getObjectID(),
				getCurrencySupport().getDefaultTransactionCurrency().getObjectID(), IdentifiableUtil.getURIPath(this));
		treeDataNode.setSymbol(symbol);
		treeDataNode.setRowFormatID(rowFormatID);
		// Reference IDs are added in the order of getReferences.
		List<Long> referenceOIDs = new ArrayList<>();
		for (ProfitCenterReference reference : getReferences()) {
			referenceOIDs.add(reference.getObjectID());
		}
		treeDataNode.setReferenceOIDs(referenceOIDs);
		treeDataNode.setShowChangeEventProtocolEnabled();
		return treeDataNode;
	}

	@Override
	public ConsolidatableElementMetaData getMetaData() {
		return AccountingAreaElementMetaData.BUSINESS_UNIT;
	}

	/** Renaming also renames the references pointing to this unit. */
	@Override
	public boolean setName(NameData nameData, boolean createLongDescription) {
		boolean changed = super.setName(nameData, createLongDescription);
		// The raw field is checked first; while it is null, a rename does not reach the
		// references.
		ReferenceTargetSupport<ProfitCenterReference> support = referenceTargetSupport == null ? null : getReferenceTargetSupport();
		if (support != null) {
			support.handleRename(nameData);
		}
		return changed;
	}

	@Override
	public List<ProfitCenterReference> getReferences() {
		return getReferenceTargetSupport().getReferences();
	}

	@Override
	public List<FinancialConsolidatable> getFinancialConsolidatables() {
		List<FinancialConsolidatable> result = new ArrayList<>();
		for (ProfitCenterReference reference : getReferences()) {
			// Every reference must also be a FinancialConsolidatable, or the cast throws
			// ClassCastException.
			result.add((FinancialConsolidatable) reference);
		}
		return result;
	}

	@NotNull
	@Override
	public UIName getType() {
		// German type name, with the owning area's name put in for "%1".
		return UIName.nameDE("Kostenstelle des Buchungskreises '%1'").param("%1", getFinancialArea().getName()).build();
	}

	@Override
	public LegalEntityPartnerSupport getLegalEntityPartnerSupport() {
		return (LegalEntityPartnerSupport) readField(PARTNER_SUPPORT_INDEX, Transaction.current());
	}

	@Override
	public void addReference(ProfitCenterReference reference) {
		// Adding and removing references go to the reference support without any target check.
		getReferenceTargetSupport().addReference(reference);
	}

	@Override
	public void removeReference(ProfitCenterReference reference) {
		getReferenceTargetSupport().removeReference(reference);
	}

	@Override
	public Optional<TransactionCurrency> getUnambiguousTransactionCurrency() {
		// Optional.of throws NullPointerException if the area has no default currency.
		return Optional.of(getCurrencySupport().getDefaultTransactionCurrency());
	}

	@Override
	public Optional<LegalEntityPartnerItem> getUnambiguousPartner() {
		return getLegalEntityPartnerSupport().getUnambiguousPartner();
	}

	@Override
	protected void doKill(Set<OptionalStructureChangeHint> changeHints) {
		// References are killed before the superclass's kill runs.
		getReferenceTargetSupport().kill(changeHints);
		super.doKill(changeHints);
	}

	@Override
	protected WorkspaceDelegate<AccountingAreaElement> getAreaWorkspaceDelegate() {
		return AccountingAreaElementWorkspaceDelegate.ACCOUNTING_AREA_ELEMENT_WORKSPACE_DELEGATE;
	}

	@NotNull
	@Override
	public LNElement getLNXMLElement(@NotNull String xmlElementName) {
		LNElement lnElement = super.getLNXMLElement(xmlElementName);
		// The owning area's object ID, which the XML constructor reads back into the area slot.
		lnElement.setAttribute("legalEntityOID", XMLUtil.toString(getFinancialArea().getObjectID()));
		return lnElement;
	}

	@Override
	public PersistentBusinessUnit getCastedInstance() {
		return this;
	}

	@Override
	public Object _ln_getFieldValue(int i) {
		// Converts the absolute index to a local slot; negative values belong to the superclass.
		int own = i - super._ln_getFieldCount();
		if (own < 0) {
			return super._ln_getFieldValue(i);
		}
		switch (own) {
			case REFERENCE_TARGET_SUPPORT_INDEX:
				return referenceTargetSupport;
			case PARTNER_SUPPORT_INDEX:
				return legalEntityPartnerSupport;
			case BOOKING_ENTRY_COUNTER_INDEX:
				return bookingEntryCounter;
			case ACCOUNTING_AREA_INDEX:
				return accountingArea;
			default:
				// Any index past the four own slots ends here.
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
			// Each case casts to the field's type; a wrong type throws ClassCastException.
			case REFERENCE_TARGET_SUPPORT_INDEX:
				referenceTargetSupport = (ReferenceTargetSupport<ProfitCenterReference>) o;
				return;
			case PARTNER_SUPPORT_INDEX:
				legalEntityPartnerSupport = (LegalEntityPartnerSupport) o;
				return;
			case BOOKING_ENTRY_COUNTER_INDEX:
				bookingEntryCounter = (ConsolidatableBookingEntryCounter) o;
				return;
			case ACCOUNTING_AREA_INDEX:
				accountingArea = (AccountingArea) o;
				return;
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		// The count grows by OWN_FIELD_COUNT on top of whatever the superclass reports.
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
			case BOOKING_ENTRY_COUNTER_INDEX:
				return "bookingEntryCounter";
			case ACCOUNTING_AREA_INDEX:
				return "accountingArea";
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
		// None of the own slots is swapped; indexes past them throw.
		if (own < OWN_FIELD_COUNT) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + i);
	}

	private Object readField(int field, Transaction transaction) {
		// Adds the superclass's field count to the local slot before asking the change manager.
		return _ln_getChangeManager(transaction).getFieldValue(this, field + super._ln_getFieldCount(), transaction);
	}

	private void writeField(Object value, int field, Transaction transaction) {
		_ln_getChangeManager(transaction).setFieldValue(this, field + super._ln_getFieldCount(), value, transaction);
	}
}
