/*
 * Models a reference from the organisation hierarchy to a target element, storing five values in
 * the transactional change manager: the target, the property support, the full-value caching flag,
 * the quote support and the booking valuation level. Every constructor that builds a fresh
 * reference writes these fields and then calls addToTarget, so the target knows the reference only
 * once its state is complete. Symbol and row format come from the property support when one is
 * present, otherwise from the target. Target renames, icon changes and row format changes are
 * passed on only while no CustomPropertySupport is set. Subclasses provide the target registration
 * and the quote support. The _ln_ methods map the relative indexes onto slots after the
 * superclass's fields.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic;

import com.calnolio.identifiable.database.model.util.usage.UsageOwner;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.WorkspaceDelegate;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.currencysupport.CurrencySupport;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.OrganisationElementReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.QuoteDependentReferenceTarget;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.AbstractConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.propertysupport.CustomPropertySupport;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.propertysupport.PropertySupportHelper;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.propertysupport.ReferencePropertySupport;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.quotesupport.QuoteSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.quotesupport.FinancialUnitOrGroupQuoteSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.shared.container.consolidation.BookingValuationLevelType;
import com.calnolio.summa.database.model.fi.fi_conso2.api.ConsolidationDimensionElementCreationInfoProvider;

import java.util.Collections;
import java.util.Iterator;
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

/**
 * Common part of the organisation-hierarchy references: the persisted target, the property support
 * (the target's symbol and row format unless individual properties are set), the value caching
 * flag, the quote support and the booking valuation level. The name follows the target's name
 * until individual properties are set.
 */
public abstract class AbstractOrganisationElementReference<T_TARGET extends QuoteDependentReferenceTarget> extends AbstractConsolidatableElement<OrganisationElement>
		implements DefaultObjectGraphMember {

	/**
	 * Own field indexes are relative; readField and writeField add super._ln_getFieldCount(), so
	 * with ten inherited fields the target sits at slot 10 and the valuation level at slot 14.
	 * OWN_FIELD_COUNT must equal the number of switch cases in the _ln_ methods.
	 */
	private static final int TARGET_INDEX = 0;
	private static final int PROPERTY_SUPPORT_INDEX = 1;
	private static final int CACHING_INDEX = 2;
	private static final int QUOTE_SUPPORT_INDEX = 3;
	private static final int VALUATION_LEVEL_INDEX = 4;
	private static final int OWN_FIELD_COUNT = 5;

	/**
	 * Backing storage set only through _ln_setFieldValue; the accessors below never read these
	 * Java fields directly but go through the transaction's change manager.
	 */
	private QuoteDependentReferenceTarget target;
	private ReferencePropertySupport propertySupport;
	private boolean fullValueCachingActivated;
	private QuoteSupport quoteSupport;
	private BookingValuationLevelType bookingValuationLevelType;

	protected AbstractOrganisationElementReference(@NotNull T_TARGET target, @NotNull BookingValuationLevelType valuationLevelType) {
		super(target.getNameData(), false);
		Transaction txn = Transaction.current();
		// Target and valuation level are written before createQuoteSupport runs, so an
		// implementation of it can already read both through the getters.
		writeField(target, TARGET_INDEX, txn);
		// A null property support means the symbol and row format follow the target.
		writeField(null, PROPERTY_SUPPORT_INDEX, txn);
		writeField(false, CACHING_INDEX, txn);
		writeField(valuationLevelType, VALUATION_LEVEL_INDEX, txn);
		writeField(createQuoteSupport(null), QUOTE_SUPPORT_INDEX, txn);
		// Registration with the target comes last, once every own field holds its value.
		addToTarget(target);
	}

	/** With a given object ID, as when restoring an element under its known ID. */
	protected AbstractOrganisationElementReference(long objectID, @NotNull T_TARGET target, @NotNull BookingValuationLevelType valuationLevelType) {
		super(objectID, target.getNameData());
		Transaction txn = Transaction.current();
		writeField(target, TARGET_INDEX, txn);
		writeField(null, PROPERTY_SUPPORT_INDEX, txn);
		writeField(false, CACHING_INDEX, txn);
		writeField(valuationLevelType, VALUATION_LEVEL_INDEX, txn);
		writeField(createQuoteSupport(null), QUOTE_SUPPORT_INDEX, txn);
		addToTarget(target);
	}

	/** Restores from XML: the target by "targetOID", the property support from its child tag, the level by "bookingValuationLevelType". */
	@SuppressWarnings("unchecked")
	protected AbstractOrganisationElementReference(LNElement element, @NotNull BookingValuationLevelType defaultValuationLevelType) {
		super(element);
		Transaction txn = Transaction.current();
		// The cast fixes the target to QuoteDependentReferenceTarget, whatever object the restore
		// context returns for the "targetOID" attribute written by getLNXMLElement.
		QuoteDependentReferenceTarget restored = (QuoteDependentReferenceTarget) XMLRestoreContext.getIdentifiableThrowRuntimeException(element, "targetOID");
		writeField(restored, TARGET_INDEX, txn);
		LNElement supportElement = element.getChild("ReferencePropertySupport");
		// The child tag is present only when getLNXMLElement found a non-null support, so its
		// absence restores the follow-the-target state.
		writeField(supportElement == null ? null : ReferencePropertySupport.Factory.createFromXMLElement(supportElement), PROPERTY_SUPPORT_INDEX, txn);
		writeField(false, CACHING_INDEX, txn);
		// Without the attribute the caller's default level is used; with it, the enum's valueOf
		// requires the stored text to be one of the constant names that getLNXMLElement writes.
		writeField(XMLUtil.containsAttribute(element, "bookingValuationLevelType")
				? BookingValuationLevelType.valueOf(XMLUtil.getString(element, "bookingValuationLevelType")) : defaultValuationLevelType, VALUATION_LEVEL_INDEX, txn);
		// Unlike the other constructors, this one passes the XML element, so the quote support can
		// read the "quote" attribute stored with the reference.
		writeField(createQuoteSupport(element), QUOTE_SUPPORT_INDEX, txn);
		addToTarget((T_TARGET) restored);
	}

	/** The copy points at the same target and takes over property support and level; caching starts off. */
	protected AbstractOrganisationElementReference(AbstractOrganisationElementReference<T_TARGET> source) {
		super(source);
		Transaction txn = Transaction.current();
		T_TARGET sourceTarget = source.getTarget();
		writeField(sourceTarget, TARGET_INDEX, txn);
		ReferencePropertySupport support = source.getPropertySupport();
		// The copy gets support.createCopy() rather than the source's own support instance, and
		// null stays null so the copy also follows the target.
		writeField(support == null ? null : support.createCopy(), PROPERTY_SUPPORT_INDEX, txn);
		writeField(false, CACHING_INDEX, txn);
		writeField(source.getBookingValuationLevelType(), VALUATION_LEVEL_INDEX, txn);
		// The quote support is built anew with no XML element, not taken from the source.
		writeField(createQuoteSupport(null), QUOTE_SUPPORT_INDEX, txn);
		addToTarget(sourceTarget);
	}

	protected AbstractOrganisationElementReference(LogConstructorElement element) {
		super(element);
	}

	protected AbstractOrganisationElementReference(InstanceConstructorElement element) {
		super(element);
	}

	/** Registers this reference in the target's reference list. */
	protected abstract void addToTarget(@NotNull T_TARGET target);

	protected abstract void removeFromTarget(@NotNull T_TARGET target);

	/** The quote support of this kind of reference, read from the owner's XML element where given. */
	@NotNull
	protected abstract QuoteSupport createQuoteSupport(LNElement ownerElement);

	@NotNull
	@SuppressWarnings("unchecked")
	public T_TARGET getTarget() {
		// Unchecked cast; the constructors store only T_TARGET instances, and the restore path
		// stores whatever QuoteDependentReferenceTarget the XML resolves to.
		return (T_TARGET) readField(TARGET_INDEX, Transaction.current());
	}

	@NotNull
	public QuoteSupport getQuoteSupport() {
		return (QuoteSupport) readField(QUOTE_SUPPORT_INDEX, Transaction.current());
	}

	@NotNull
	public BookingValuationLevelType getBookingValuationLevelType() {
		return (BookingValuationLevelType) readField(VALUATION_LEVEL_INDEX, Transaction.current());
	}

	private ReferencePropertySupport getPropertySupport() {
		return (ReferencePropertySupport) readField(PROPERTY_SUPPORT_INDEX, Transaction.current());
	}

	// --- properties

	public boolean useIndividualProperties() {
		// A plain ReferencePropertySupport or null both count as not individual; only the
		// CustomPropertySupport subtype switches off the target-following behaviour.
		return getPropertySupport() instanceof CustomPropertySupport;
	}

	public void setUseIndividualProperties() {
		if (!useIndividualProperties()) {
			// getSymbol and getRowFormatID are evaluated before the write, so the new custom
			// support starts from the values currently shown, whether they come from the previous
			// support or from the target.
			writeField(new CustomPropertySupport(getSymbol(), getRowFormatID()), PROPERTY_SUPPORT_INDEX, Transaction.current());
			// Nothing is written and no event is scheduled when individual properties are already
			// in use, so repeated calls are cheap.
			scheduleModelEditEvent();
		}
	}

	public void setReferencePropertySupport(@NotNull ReferencePropertySupport referencePropertySupport) {
		// Replaces any support, including a CustomPropertySupport, so this can also return the
		// reference to non-individual mode.
		writeField(referencePropertySupport, PROPERTY_SUPPORT_INDEX, Transaction.current());
		scheduleModelEditEvent();
	}

	@Override
	public Symbol getSymbol() {
		ReferencePropertySupport support = getPropertySupport();
		// Falls back to the target's symbol only while no support is stored; a stored non-custom
		// support still answers itself.
		return support != null ? support.getSymbol() : getTarget().getSymbol();
	}

	@Override
	public int getRowFormatID() {
		ReferencePropertySupport support = getPropertySupport();
		return support != null ? support.getRowFormatID() : getTarget().getRowFormatID();
	}

	@Override
	public void setSymbol(Symbol symbol) {
		// Guarantees getPropertySupport is non-null before the next line dereferences it, and
		// copies the current row format into the new support so it does not change.
		setUseIndividualProperties();
		getPropertySupport().setSymbol(symbol);
		scheduleModelEditEvent();
	}

	@Override
	public void setRowFormatID(int rowFormatID) {
		// Same switch as in setSymbol; the symbol in effect is kept when only the row format is
		// set.
		setUseIndividualProperties();
		getPropertySupport().setRowFormatID(rowFormatID);
		scheduleModelEditEvent();
	}

	public void setName(NameData name) {
		setName(name, true);
	}

	// --- the target's changes: followed unless individual properties are set

	public void handleTargetRename(NameData nameData) {
		if (!useIndividualProperties()) {
			// Once individual properties are set, the reference keeps its own name and ignores the
			// target's renames.
			setName(nameData, true);
		}
	}

	/**
	 * The symbol argument is not stored; getSymbol reads it from the target on demand, so an edit
	 * event is all that is needed for views to refresh.
	 */
	public void handleTargetIconChange(@NotNull Symbol symbol) {
		if (!useIndividualProperties()) {
			scheduleModelEditEvent();
		}
	}

	/**
	 * As with the icon, the row format is read live from the target, so only the event is
	 * scheduled.
	 */
	public void handleTargetRowFormatChange(int rowFormatID) {
		if (!useIndividualProperties()) {
			scheduleModelEditEvent();
		}
	}

	// --- values

	@NotNull
	public CurrencySupport getCurrencySupport() {
		return getTarget().getCurrencySupport();
	}

	public boolean isFullValueCachingActivated() {
		// Unboxes the stored Boolean; every constructor that builds a fresh reference stores
		// false, so the value is not null for those.
		return (Boolean) readField(CACHING_INDEX, Transaction.current());
	}

	public void activateValueCaching() {
		// No way back to false is offered here; caching stays on once activated.
		writeField(true, CACHING_INDEX, Transaction.current());
	}

	public FinancialValueHolder getValueParent() {
		// The cast assumes the structural parent is a FinancialValueHolder.
		return (FinancialValueHolder) getChildParentSupport().getParent();
	}

	/** A unit reference is a leaf of the value tree; area and group references override this. */
	public Iterator<? extends FinancialValueHolder> getValueChildren() {
		return Collections.emptyIterator();
	}

	public boolean isPositionSaldoSwitchValueCachingActivated(ValueHolder valueHolder) {
		return false;
	}

	// --- usage and creation info: taken from the target

	public Set<? extends UsageOwner> getUsedObjects() {
		// The target is the only object this reference reports as used.
		return Collections.singleton(getTarget());
	}

	public Optional<TransactionCurrency> getUnambiguousTransactionCurrency() {
		T_TARGET t = getTarget();
		// Targets that do not implement the creation-info provider give no currency, and the
		// result is Optional.empty().
		return t instanceof ConsolidationDimensionElementCreationInfoProvider
				? ((ConsolidationDimensionElementCreationInfoProvider) t).getUnambiguousTransactionCurrency() : Optional.empty();
	}

	public Optional<LegalEntityPartnerItem> getUnambiguousPartner() {
		T_TARGET t = getTarget();
		return t instanceof ConsolidationDimensionElementCreationInfoProvider
				? ((ConsolidationDimensionElementCreationInfoProvider) t).getUnambiguousPartner() : Optional.empty();
	}

	// --- panel

	/**
	 * The property, target and quote keys of the references' panels, the target as the row of its "Bezug auf", the
	 * valuation level type it books on (which nothing changes after its creation), and the partners where the reference
	 * holds them.
	 */
	@NotNull
	@Override
	public Map<String, Object> getPanelData() {
		Map<String, Object> panelData = super.getPanelData();
		PropertySupportHelper.fillPanelData(panelData, (OrganisationElementReference) this);
		T_TARGET target = getTarget();
		// A single-row array describing the target by its ID, name, class name and path.
		panelData.put("referenceTargetRows", new TreeDataNode[] {new TreeDataNode(target.getObjectID(), target.getNameData(), target.getClass().getName(), target.getPath())});
		panelData.put("bookingValuationLevelType", getBookingValuationLevelType());
		// Written as false, and setPanelData never reads the level back, so the panel cannot
		// change it.
		panelData.put("isBookingValuationLevelTypeEditable", false);
		((FinancialUnitOrGroupQuoteSupport) getQuoteSupport()).fillPanelData(panelData);
		// Only subclasses that also implement LegalEntityPartnerHolder add the partners document.
		if (this instanceof LegalEntityPartnerHolder) {
			panelData.put("legalEntityPartnersMediaDocument", ((LegalEntityPartnerHolder) this).getLegalEntityPartnerSupport().createLegalEntityPartnerMediaDocument());
		}
		return panelData;
	}

	@Override
	public void setPanelData(Map<String, Object> panelData) {
		super.setPanelData(panelData);
		// Applies the property keys filled by fillPanelData, using the helper's default function
		// where non-individual support has to be created.
		PropertySupportHelper.applyPanelData(panelData, (OrganisationElementReference) this, PropertySupportHelper.defaultCreateNotIndividualPropertySupportFunction);
		((FinancialUnitOrGroupQuoteSupport) getQuoteSupport()).setPanelData(panelData);
	}

	@Override
	protected WorkspaceDelegate<OrganisationElement> getAreaWorkspaceDelegate() {
		return OrganisationElementWorkspaceDelegate.ORGANISATION_ELEMENT_WORKSPACE_DELEGATE;
	}

	public short getChangeEventCategoryID() {
		return 78;
	}

	@Override
	protected void doKill(Set<OptionalStructureChangeHint> hints) {
		// the target's own kill goes through its references and leaves their list as it is
		if (!getTarget().isKillingInProgress()) {
			// Reached when the reference itself is killed, so it must leave the target's list.
			// During the target's own kill, removal is skipped.
			removeFromTarget(getTarget());
		}
		super.doKill(hints);
	}

	@NotNull
	@Override
	public LNElement getLNXMLElement(@NotNull String elementName) {
		LNElement element = super.getLNXMLElement(elementName);
		// These attributes and the optional child tag are exactly what the LNElement constructor
		// reads back.
		element.setAttribute("targetOID", XMLUtil.toString(getTarget().getObjectID()));
		element.setAttribute("bookingValuationLevelType", getBookingValuationLevelType().name());
		// the quote support reads its quote back from the owner's element
		element.setAttribute("quote", XMLUtil.toString(getQuoteSupport().getQuote()));
		ReferencePropertySupport support = getPropertySupport();
		// A null support writes no child, which the restore constructor turns back into null.
		if (support != null) {
			element.addChild(support.getXMLElement("ReferencePropertySupport"));
		}
		return element;
	}

	// --- persistence

	@Override
	public Object _ln_getFieldValue(int i) {
		// A negative offset means an inherited field, which is handed to the superclass; e.g. with
		// ten inherited fields, index 12 gives own 2, the caching flag.
		int own = i - super._ln_getFieldCount();
		if (own < 0) {
			return super._ln_getFieldValue(i);
		}
		switch (own) {
			case TARGET_INDEX:
				return target;
			case PROPERTY_SUPPORT_INDEX:
				return propertySupport;
			case CACHING_INDEX:
				// Autoboxed to Boolean on the way out, matching the (Boolean) casts in readField
				// callers.
				return fullValueCachingActivated;
			case QUOTE_SUPPORT_INDEX:
				return quoteSupport;
			case VALUATION_LEVEL_INDEX:
				return bookingValuationLevelType;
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
			case TARGET_INDEX:
				target = (QuoteDependentReferenceTarget) o;
				return;
			case PROPERTY_SUPPORT_INDEX:
				propertySupport = (ReferencePropertySupport) o;
				return;
			case CACHING_INDEX:
				// Unboxing cast; a null value here would throw.
				fullValueCachingActivated = (Boolean) o;
				return;
			case QUOTE_SUPPORT_INDEX:
				quoteSupport = (QuoteSupport) o;
				return;
			case VALUATION_LEVEL_INDEX:
				bookingValuationLevelType = (BookingValuationLevelType) o;
				return;
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		// Each subclass layer appends its own fields after the superclass's, so the total grows by
		// five here.
		return super._ln_getFieldCount() + OWN_FIELD_COUNT;
	}

	@Override
	public String _ln_getFieldName(int i) {
		int own = i - super._ln_getFieldCount();
		if (own < 0) {
			return super._ln_getFieldName(i);
		}
		switch (own) {
			case TARGET_INDEX:
				return "target";
			case PROPERTY_SUPPORT_INDEX:
				return "propertySupport";
			case CACHING_INDEX:
				return "fullValueCachingActivated";
			case QUOTE_SUPPORT_INDEX:
				return "quoteSupport";
			case VALUATION_LEVEL_INDEX:
				return "bookingValuationLevelType";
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
		// None of the five own fields is swapped; indexes beyond them are an error, as in the
		// other _ln_ methods.
		if (own < OWN_FIELD_COUNT) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + i);
	}

	private Object readField(int field, Transaction transaction) {
		// Reads through the transaction's change manager at the absolute index, so values reflect
		// the given transaction's view.
		return _ln_getChangeManager(transaction).getFieldValue(this, field + super._ln_getFieldCount(), transaction);
	}

	private void writeField(Object value, int field, Transaction transaction) {
		// Writes go through the change manager too, which routes them to _ln_setFieldValue with
		// the same absolute index.
		_ln_getChangeManager(transaction).setFieldValue(this, field + super._ln_getFieldCount(), value, transaction);
	}
}
