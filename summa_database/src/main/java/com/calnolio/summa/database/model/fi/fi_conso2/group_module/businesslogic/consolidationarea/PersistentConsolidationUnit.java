/*
 * Models a consolidation unit as a transactional object whose four own fields sit in
 * change-manager slots placed after the superclass's fields. Every getter and setter goes through
 * readField and writeField with the current Transaction, while the plain Java fields are touched
 * only by the _ln_ accessors. A unit is bound to one dimension element when it is constructed,
 * registers itself as a reference on that element, and drops the registration when killed.
 * Bookings reaching the unit are counted in its booking entry counter and forwarded up the
 * child-parent chain. Name, symbol and row format changes of the element are copied onto the unit
 * unless the individual-properties flag is set, and that flag and the element's OID round-trip
 * through XML attributes.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea;

import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.util.usage.ElementUser;
import com.calnolio.identifiable.database.model.util.usage.UsageOwner;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.businessevent.BookingEntry;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.WorkspaceDelegate;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.BookingEntryOptimizationDetailHandler;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialConsolidatable;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenterReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.booking_entry_counter.ConsolidatableBookingEntryCounter;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.AbstractConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.ChildParentSupportHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.DefaultChildParentSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.currencysupport.FinancialAreaCurrencySupport;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.propertysupport.PropertySupportHelper;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.referencesupport.ReferenceTargetSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.ConsolidationAreaElementManager;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.ConsolidationAreaElementWorkspaceDelegate;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationdimension.PersistentConsolidationDimensionElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.workspacereferencelogic.WorkspaceReferenceLogic;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.group.ConsolidationAreaElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.group.ConsolidationUnitTreeDataNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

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
 * A consolidation unit: the leaf of a consolidation area that stands for one consolidation
 * dimension element. It follows the element's name, icon and row format, keeps the references
 * pointing to it and counts the bookings made on it.
 */
public class PersistentConsolidationUnit extends AbstractConsolidatableElement<ConsolidationAreaElement>
		implements ConsolidationUnit, UsageOwner, DefaultObjectGraphMember {

	/**
	 * Slot offsets relative to the superclass's field count, not absolute field numbers;
	 * readField, writeField and the _ln_ accessors all add super._ln_getFieldCount() to them. They
	 * must stay 0 to OWN_FIELD_COUNT-1 without gaps, because _ln_getFieldCount and
	 * _ln_isSwappedField assume exactly that range.
	 */
	private static final int REFERENCE_TARGET_SUPPORT_INDEX = 0;
	private static final int BOOKING_ENTRY_COUNTER_INDEX = 1;
	private static final int DIMENSION_ELEMENT_INDEX = 2;
	private static final int INDIVIDUAL_PROPERTIES_INDEX = 3;
	private static final int OWN_FIELD_COUNT = 4;

	/**
	 * Backing storage filled through _ln_setFieldValue; the methods below read these values
	 * through readField inside a transaction instead of using the fields directly.
	 */
	private ReferenceTargetSupport<ProfitCenterReference> referenceTargetSupport;
	private ConsolidatableBookingEntryCounter bookingEntryCounter;
	private PersistentConsolidationDimensionElement consolidationDimensionElement;
	private Boolean individualProperties;

	public PersistentConsolidationUnit(NameData name, boolean sendCreateEvents,
			@NotNull PersistentConsolidationDimensionElement consolidationDimensionElement) {
		super(name, sendCreateEvents);
		// All four own slots are written in the current transaction, and a new unit starts
		// following its dimension element, so its individual-properties flag is false.
		Transaction transaction = Transaction.current();
		writeField(new ConsolidatableBookingEntryCounter(), BOOKING_ENTRY_COUNTER_INDEX, transaction);
		writeField(new ReferenceTargetSupport<ProfitCenterReference>(this), REFERENCE_TARGET_SUPPORT_INDEX, transaction);
		writeField(consolidationDimensionElement, DIMENSION_ELEMENT_INDEX, transaction);
		writeField(false, INDIVIDUAL_PROPERTIES_INDEX, transaction);
		// Registers the unit as a reference on its dimension element; doKill undoes this unless
		// the element is itself being killed.
		consolidationDimensionElement.addReference(this);
		handleDomainID();
	}

	/** Restores a unit; the dimension element comes from the "consolidationDimensionElementOID" attribute. */
	public PersistentConsolidationUnit(LNElement element) {
		super(element);
		Transaction transaction = Transaction.current();
		writeField(new ConsolidatableBookingEntryCounter(), BOOKING_ENTRY_COUNTER_INDEX, transaction);
		writeField(new ReferenceTargetSupport<ProfitCenterReference>(this), REFERENCE_TARGET_SUPPORT_INDEX, transaction);
		// Resolves the dimension element from the OID attribute that getLNXMLElement writes and
		// casts it, so that attribute must name a dimension element.
		PersistentConsolidationDimensionElement dimensionElement = (PersistentConsolidationDimensionElement)
				XMLRestoreContext.getIdentifiableThrowRuntimeException(element, "consolidationDimensionElementOID");
		writeField(dimensionElement, DIMENSION_ELEMENT_INDEX, transaction);
		// An absent attribute restores the unit as following its dimension element (false).
		writeField(XMLUtil.getBoolean(element, "useIndividualProperties", false), INDIVIDUAL_PROPERTIES_INDEX, transaction);
		dimensionElement.addReference(this);
		handleDomainID();
	}

	/**
	 * Delegates only to the superclass: this constructor writes no own slot and registers nothing
	 * on the dimension element.
	 */
	public PersistentConsolidationUnit(LogConstructorElement element) {
		super(element);
	}

	public PersistentConsolidationUnit(InstanceConstructorElement element) {
		super(element);
	}

	@SuppressWarnings("unchecked")
	private ReferenceTargetSupport<ProfitCenterReference> getReferenceTargetSupport() {
		// Unchecked cast; the slot receives a ReferenceTargetSupport in both slot-writing
		// constructors and in _ln_setFieldValue.
		return (ReferenceTargetSupport<ProfitCenterReference>) readField(REFERENCE_TARGET_SUPPORT_INDEX, Transaction.current());
	}

	private ConsolidatableBookingEntryCounter getBookingEntryCounter() {
		return (ConsolidatableBookingEntryCounter) readField(BOOKING_ENTRY_COUNTER_INDEX, Transaction.current());
	}

	/** Whether name, symbol and format are the unit's own ("individuell festlegen") rather than its dimension element's. */
	public boolean useIndividualProperties() {
		// Unboxes the stored Boolean; both slot-writing constructors and setPanelData store a
		// Boolean here.
		return (Boolean) readField(INDIVIDUAL_PROPERTIES_INDEX, Transaction.current());
	}

	@Override
	public PersistentConsolidationDimensionElement getConsolidationDimensionElement() {
		return (PersistentConsolidationDimensionElement) readField(DIMENSION_ELEMENT_INDEX, Transaction.current());
	}

	@NotNull
	@Override
	public PersistentConsolidationArea getConsolidationArea() {
		// Looked up on every call rather than kept in a slot; getFinancialArea, getCurrencySupport
		// and createTreeDataNode all go through this lookup.
		return ConsolidationAreaElementManager.findConsolidationArea(this);
	}

	@NotNull
	@Override
	public PersistentConsolidationArea getFinancialArea() {
		return getConsolidationArea();
	}

	@NotNull
	@Override
	public FinancialAreaCurrencySupport getCurrencySupport() {
		return getConsolidationArea().getCurrencySupport();
	}

	@Override
	public boolean hasNoBookingEntry() {
		// Inverts the counter's presence flag, so an empty counter counts as having no booking.
		return !getBookingEntryCounter().isBookingPresent();
	}

	/** The time levels on which this unit is booked. */
	public Set<TimeLevel> getBookedTimeLevels() {
		return getBookingEntryCounter().getBookedTimeLevels();
	}

	@Override
	public PersistentMap<TimeLevel, Integer> removeCounterFor(ConsolidatableElement element) {
		// The parent's counter is adjusted before the unit's own; the returned map is the one
		// removed from this unit's counter, not the parent's.
		getChildParentSupport().getParent().removeCounterFor(element);
		return getBookingEntryCounter().removeCounterFor(element);
	}

	@Override
	public void addCounterFor(ConsolidatableElement element, PersistentMap<TimeLevel, Integer> counts) {
		// Same order as removeCounterFor: the parent receives the counts first, then this unit's
		// counter receives the same map instance.
		getChildParentSupport().getParent().addCounterFor(element, counts);
		getBookingEntryCounter().addCounterFor(element, counts);
	}

	/** Counts a booking made on or removed from this unit and passes it on to the parent. */
	@Override
	public void doHandleRequired(BookingEntryOptimizationDetailHandler.OptimizationReason reason, BookingEntry entry,
			AbstractConsolidatableElement child) {
		// The unit counts the booking with the reason it received, but the parent is always told
		// of a child update: BOOKING_ENTRY_CREATED and CHILD_UPDATED_BY_BOOKING_CREATION become
		// CHILD_UPDATED_BY_BOOKING_CREATION, and every other reason becomes
		// CHILD_UPDATED_BY_BOOKING_DELETION. Entry and child are passed on unchanged, so the
		// parent sees the original child argument, not this unit.
		getBookingEntryCounter().handleRequired(reason, entry, child);
		ConsolidationAreaElement parent = getChildParentSupport().getParent();
		// A unit without a parent only updates its own counter.
		if (parent != null) {
			parent.handleRequired(reason == BookingEntryOptimizationDetailHandler.OptimizationReason.BOOKING_ENTRY_CREATED
					|| reason == BookingEntryOptimizationDetailHandler.OptimizationReason.CHILD_UPDATED_BY_BOOKING_CREATION
							? BookingEntryOptimizationDetailHandler.OptimizationReason.CHILD_UPDATED_BY_BOOKING_CREATION
							: BookingEntryOptimizationDetailHandler.OptimizationReason.CHILD_UPDATED_BY_BOOKING_DELETION, entry, child);
		}
	}

	@Override
	public Iterator<FinancialValueHolder> getValueChildren() {
		// The unit is a leaf in the value tree: it has no value children, only a value parent.
		return Collections.emptyIterator();
	}

	@Override
	public FinancialValueHolder getValueParent() {
		// Casts the child-parent parent, so that parent must also be a FinancialValueHolder; with
		// no parent the result is null.
		return (FinancialValueHolder) getChildParentSupport().getParent();
	}

	@NotNull
	@Override
	public WorkspaceReferenceLogic getWorkspaceReferenceLogic() {
		return getAreaWorkspaceDelegate().getReferenceLogicFactory();
	}

	@NotNull
	@Override
	public DefaultChildParentSupport<ConsolidationAreaElement> createChildParentSupport(
			@NotNull ChildParentSupportHolder<ConsolidationAreaElement> holder) {
		// The holder passed in must be a PersistentConsolidationUnit, or the cast throws.
		return new PersistentConsolidationUnitChildParentSupport((PersistentConsolidationUnit) holder);
	}

	@Override
	protected WorkspaceDelegate<ConsolidationAreaElement> getAreaWorkspaceDelegate() {
		return ConsolidationAreaElementWorkspaceDelegate.CONSOLIDATION_AREA_ELEMENT_WORKSPACE_DELEGATE;
	}

	public short getChangeEventCategoryID() {
		return 146;
	}

	/** A copy stands for the same dimension element below the new parent. */
	@NotNull
	@Override
	public ConsolidationAreaElement createCopy(@NotNull ConsolidationAreaElement newParent, Set<OptionalStructureChangeHint> hints) {
		// The copy is created without create events and bound to the same dimension element, which
		// thereby gains the copy as an extra reference. References, booking counts and the
		// individual-properties flag are not carried over, so the copy starts following the
		// element.
		PersistentConsolidationUnit copy = new PersistentConsolidationUnit(getNameData(), false, getConsolidationDimensionElement());
		// The parent is set only after construction, using the caller's structure hints.
		copy.getChildParentSupport().setParent(newParent, hints);
		return copy;
	}

	@Override
	public ConsolidationUnitTreeDataNode createTreeDataNode() {
		// Uses the unit's current symbol and row format.
		return createTreeDataNode(getSymbol(), getRowFormatID());
	}

	@Override
	public ConsolidationUnitTreeDataNode createTreeDataNode(@NotNull Symbol symbol, int rowFormatID) {
		PersistentConsolidationArea area = getConsolidationArea();
		// The node carries the object IDs of the area's general ledger, its default transaction
		// currency, the area and the dimension element, plus the individual-properties flag and
		// the URI path.
		ConsolidationUnitTreeDataNode node = new ConsolidationUnitTreeDataNode(getObjectID(), (NameData) getGlobalName(),
				getClass().getName(), area.getGeneralLedger().getObjectID(),
				area.getCurrencySupport().getDefaultTransactionCurrency().getObjectID(), area.getObjectID(),
				getConsolidationDimensionElement().getObjectID(), useIndividualProperties(), IdentifiableUtil.getURIPath(this));
		node.setSymbol(symbol);
		node.setRowFormatID(rowFormatID);
		// Reference OIDs keep the order of getReferences; an unreferenced unit gets an empty list,
		// not null.
		List<Long> referenceOIDs = new ArrayList<>();
		for (ProfitCenterReference reference : getReferences()) {
			referenceOIDs.add(reference.getObjectID());
		}
		node.setReferenceOIDs(referenceOIDs);
		node.setShowChangeEventProtocolEnabled();
		return node;
	}

	/**
	 * Beside the base data, what the unit refers to ("Bezug auf", and the target of its properties): its dimension
	 * element, and whether its name, symbol and format are its own.
	 */
	@NotNull
	@Override
	public Map<String, Object> getPanelData() {
		Map<String, Object> panelData = super.getPanelData();
		// Runs before the unit's own keys are put, so if the helper sets any of the same keys, the
		// values below replace them.
		PropertySupportHelper.fillPanelDataForNonReferences(panelData);
		panelData.put("userDefinedProperties", useIndividualProperties());
		PersistentConsolidationDimensionElement element = getConsolidationDimensionElement();
		// With no dimension element, target is null and the reference rows are an empty array;
		// otherwise each gets its own freshly built node for the element.
		panelData.put("target", element == null ? null : element.createTreeDataNode());
		panelData.put("referenceTargetRows", element == null ? new TreeDataNode[0] : new TreeDataNode[] {element.createTreeDataNode()});
		return panelData;
	}

	/** Beside the base data, whether name, symbol and format are the unit's own. */
	@Override
	public void setPanelData(Map<String, Object> data) {
		super.setPanelData(data);
		// Only a Boolean TRUE value switches individual properties on; a missing key, null or any
		// other value, such as the string "true", stores false.
		writeField(Boolean.TRUE.equals(data.get("userDefinedProperties")), INDIVIDUAL_PROPERTIES_INDEX, Transaction.current());
	}

	@Override
	public ConsolidatableElementMetaData getMetaData() {
		return ConsolidationAreaElementMetaData.CONSOLIDATION_UNIT;
	}

	@Override
	public boolean setName(NameData nameData, boolean sendEvents) {
		// The base rename runs first, and its result is returned whether or not the references
		// were told.
		boolean changed = super.setName(nameData, sendEvents);
		// Tests the raw backing field rather than going through readField; the references get the
		// new name only when that field holds a support object.
		if (referenceTargetSupport != null) {
			getReferenceTargetSupport().handleRename(nameData);
		}
		return changed;
	}

	@Override
	public List<ProfitCenterReference> getReferences() {
		return getReferenceTargetSupport().getReferences();
	}

	public List<FinancialConsolidatable> getFinancialConsolidatables() {
		List<FinancialConsolidatable> result = new ArrayList<>();
		for (ProfitCenterReference reference : getReferences()) {
			// Each reference is cast, so every ProfitCenterReference registered here must also be
			// a FinancialConsolidatable; the caller receives a fresh list.
			result.add((FinancialConsolidatable) reference);
		}
		return result;
	}

	public Iterator<? extends ElementUser> getPossibleElementUsers() {
		// The possible element users are exactly the references, in getReferences order.
		return getReferences().iterator();
	}

	@Override
	public void addReference(ProfitCenterReference reference) {
		getReferenceTargetSupport().addReference(reference);
	}

	@Override
	public void removeReference(ProfitCenterReference reference) {
		getReferenceTargetSupport().removeReference(reference);
	}

	// --- the unit follows the dimension element it stands for, unless its properties are its own

	@Override
	public void handleTargetRename(NameData nameData) {
		// Calls setName with events on, and setName in turn passes the new name on to this unit's
		// own references.
		if (!useIndividualProperties()) {
			setName(nameData, true);
		}
	}

	@Override
	public void handleTargetIconChange(@NotNull Symbol symbol) {
		if (!useIndividualProperties()) {
			setSymbol(symbol);
		}
	}

	@Override
	public void handleTargetRowFormatChange(int rowFormatID) {
		if (!useIndividualProperties()) {
			setRowFormatID(rowFormatID);
		}
	}

	public Optional<TransactionCurrency> getUnambiguousTransactionCurrency() {
		// Empty when the dimension element has no transaction currency; the unit holds none of its
		// own.
		return Optional.ofNullable(getConsolidationDimensionElement().getTransactionCurrency());
	}

	public Optional<LegalEntityPartnerItem> getUnambiguousPartner() {
		return Optional.ofNullable(getConsolidationDimensionElement().getLegalEntityPartnerItem());
	}

	@Override
	public PersistentConsolidationUnit getCastedInstance() {
		return this;
	}

	/** Its children's reasons and, unless its area is being killed, its vetoers': the area vetoes its default unit. */
	@Override
	protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> reasons) {
		super.fillWithKillRejectingReasons(reasons);
		// While the area is within its own kill, only the inherited reasons count; outside it,
		// vetoer reasons are added as well.
		if (!getFinancialArea().isWithinKillContext()) {
			addVetoerReasons(this, reasons);
		}
	}

	@Override
	protected void doKill(Set<OptionalStructureChangeHint> hints) {
		// References are killed first, then the registration on the dimension element is removed,
		// and the superclass kill runs last.
		getReferenceTargetSupport().kill(hints);
		// the element's own kill goes through its references and leaves their list as it is
		if (!getConsolidationDimensionElement().isKillingInProgress()) {
			getConsolidationDimensionElement().removeReference(this);
		}
		super.doKill(hints);
	}

	@NotNull
	@Override
	public LNElement getLNXMLElement(@NotNull String elementName) {
		LNElement element = super.getLNXMLElement(elementName);
		// These two attributes are exactly what the LNElement constructor reads back, so renaming
		// one here requires the same change there.
		element.setAttribute("consolidationDimensionElementOID", XMLUtil.toString(getConsolidationDimensionElement().getObjectID()));
		element.setAttribute("useIndividualProperties", XMLUtil.toString(useIndividualProperties()));
		return element;
	}

	@Override
	public Object _ln_getFieldValue(int i) {
		// Maps a global field index to an own slot. If the superclass reports 10 fields, i = 12
		// gives own = 2, the dimension element; i = 9 goes to the superclass; and i = 14 throws.
		int own = i - super._ln_getFieldCount();
		if (own < 0) {
			return super._ln_getFieldValue(i);
		}
		switch (own) {
			case REFERENCE_TARGET_SUPPORT_INDEX:
				return referenceTargetSupport;
			case BOOKING_ENTRY_COUNTER_INDEX:
				return bookingEntryCounter;
			case DIMENSION_ELEMENT_INDEX:
				return consolidationDimensionElement;
			case INDIVIDUAL_PROPERTIES_INDEX:
				return individualProperties;
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void _ln_setFieldValue(int i, Object o) {
		// Same index mapping as _ln_getFieldValue; each cast matches the type the slot is written
		// with, and an unknown index throws.
		int own = i - super._ln_getFieldCount();
		if (own < 0) {
			super._ln_setFieldValue(i, o);
			return;
		}
		switch (own) {
			case REFERENCE_TARGET_SUPPORT_INDEX:
				referenceTargetSupport = (ReferenceTargetSupport<ProfitCenterReference>) o;
				return;
			case BOOKING_ENTRY_COUNTER_INDEX:
				bookingEntryCounter = (ConsolidatableBookingEntryCounter) o;
				return;
			case DIMENSION_ELEMENT_INDEX:
				consolidationDimensionElement = (PersistentConsolidationDimensionElement) o;
				return;
			case INDIVIDUAL_PROPERTIES_INDEX:
				individualProperties = (Boolean) o;
				return;
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		// Appends the four own slots after the superclass's; this is the index range the other
		// _ln_ methods accept.
		return super._ln_getFieldCount() + OWN_FIELD_COUNT;
	}

	@Override
	public String _ln_getFieldName(int i) {
		// Same index mapping; the names match the backing Java fields.
		int own = i - super._ln_getFieldCount();
		if (own < 0) {
			return super._ln_getFieldName(i);
		}
		switch (own) {
			case REFERENCE_TARGET_SUPPORT_INDEX:
				return "referenceTargetSupport";
			case BOOKING_ENTRY_COUNTER_INDEX:
				return "bookingEntryCounter";
			case DIMENSION_ELEMENT_INDEX:
				return "consolidationDimensionElement";
			case INDIVIDUAL_PROPERTIES_INDEX:
				return "individualProperties";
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
		// None of the own slots is swapped, and any index past the four own ones throws.
		if (own < OWN_FIELD_COUNT) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + i);
	}

	private Object readField(int field, Transaction transaction) {
		// The slot number is field plus the superclass count, matching the _ln_ accessors, and the
		// value comes from the transaction's change manager rather than from the Java field.
		return _ln_getChangeManager(transaction).getFieldValue(this, field + super._ln_getFieldCount(), transaction);
	}

	private void writeField(Object value, int field, Transaction transaction) {
		// Writes go to the transaction's change manager at the same offset readField uses.
		_ln_getChangeManager(transaction).setFieldValue(this, field + super._ln_getFieldCount(), value, transaction);
	}
}
