/*
 * A persistent subtotal row in the organisation hierarchy. It is either direct, with its own state
 * and setting, or bound to a `FinancialUnitSubTotal` target whose name, symbol, row format and
 * previous-subtotal setting it follows. Its three own fields live in slots placed after the
 * superclass's persistent fields. All reads and writes go through the transaction's change manager
 * via `readField` and `writeField`, while the `_ln_` methods expose the raw Java fields to the
 * persistence layer. The summed values come from `getValueChildren`, which walks the preceding
 * siblings under the current parent. The target registration is made in the constructors and
 * removed in `doKill`. XML round-trips through the `state`, `calcToPrevSubtotal` and `targetOID`
 * attributes.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic;

import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.util.usage.UsageOwner;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.accountvalue.database.LNValueStorage;
import com.calnolio.summa.database.accountvalue.changeactions.SumChangeAction;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.WorkspaceDelegate;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.currencysupport.CurrencySupport;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.AbstractConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.ChildParentSupportHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.DefaultChildParentSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.propertysupport.PropertySupportHelper;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.FinancialUnitSubTotal;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationSubTotal;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.businesslogic.childparentsupport.OrganisationSubTotalChildParentSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.shared.container.consolidation.BookingValuationLevelType;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.organisationelement.OrganisationSubTotalState;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.organisationelement.OrganisationSubTotalTreeDataNode;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import ln.base_data.i18n.NameAndAttributes;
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
 * A subtotal row of the organisation hierarchy. It sums the values of the siblings before it
 * (back to the previous subtotal where so set); its sum is built by a {@link SumChangeAction}.
 * Its own value takes no part in the sums of its parent. A subtotal that references the subtotal of
 * an accounting area follows that one's name and setting.
 */
public class PersistentOrganisationSubTotal extends AbstractConsolidatableElement<OrganisationElement>
		implements OrganisationSubTotal, DefaultObjectGraphMember {

	/**
	 * Indices are relative to the superclass's field count. If the superclass had 20 fields,
	 * `target` would be slot 20, `state` 21 and `calcToPrevSubtotal` 22, and `_ln_getFieldCount`
	 * would return 23.
	 */
	private static final int TARGET_INDEX = 0;
	private static final int STATE_INDEX = 1;
	private static final int CALC_TO_PREV_INDEX = 2;
	private static final int OWN_FIELD_COUNT = 3;

	/**
	 * These fields are touched only by the `_ln_` accessors. Every other member reads and writes
	 * through the change manager, so a value written in a transaction is seen through `readField`
	 * in that transaction.
	 */
	private FinancialUnitSubTotal target;
	private OrganisationSubTotalState state;
	private boolean calcToPrevSubtotal;

	/**
	 * A direct subtotal: no target is written, so `getTarget()` returns `null`. The
	 * previous-subtotal setting starts `false`, and the name is cast to `NameData` for the base
	 * constructor.
	 */
	public PersistentOrganisationSubTotal(@NotNull NameAndAttributes name, boolean hasOwnNumber, @NotNull OrganisationSubTotalState state) {
		super((NameData) name, hasOwnNumber);
		Transaction transaction = Transaction.current();
		writeField(state, STATE_INDEX, transaction);
		writeField(false, CALC_TO_PREV_INDEX, transaction);
		handleDomainID();
	}

	/** A subtotal referencing the subtotal of an accounting area. */
	public PersistentOrganisationSubTotal(@NotNull FinancialUnitSubTotal target) {
		// Name, state `REFERENCE` and the current previous-subtotal setting are taken from the
		// target. `addReference` then links this subtotal to the target, and `doKill` undoes that
		// link.
		super((NameData) target.getNameData(), false);
		Transaction transaction = Transaction.current();
		writeField(target, TARGET_INDEX, transaction);
		writeField(OrganisationSubTotalState.REFERENCE, STATE_INDEX, transaction);
		writeField(target.getCalcToPrevSubtotal(), CALC_TO_PREV_INDEX, transaction);
		target.addReference(this);
		handleDomainID();
	}

	public PersistentOrganisationSubTotal(LNElement element) {
		super(element);
		Transaction transaction = Transaction.current();
		// A missing `state` attribute means `DIRECT`. An attribute whose text names no constant
		// makes `valueOf` throw `IllegalArgumentException`.
		writeField(XMLUtil.containsAttribute(element, "state") ? OrganisationSubTotalState.valueOf(XMLUtil.getString(element, "state"))
				: OrganisationSubTotalState.DIRECT, STATE_INDEX, transaction);
		// A missing `calcToPrevSubtotal` attribute reads as `false`.
		writeField(XMLUtil.getBoolean(element, "calcToPrevSubtotal", false), CALC_TO_PREV_INDEX, transaction);
		if (XMLUtil.containsAttribute(element, "targetOID")) {
			// The target is resolved from `targetOID` through the restore context and cast to
			// `FinancialUnitSubTotal`. The state written just above is kept as read, not forced to
			// `REFERENCE`.
			FinancialUnitSubTotal subTotal = (FinancialUnitSubTotal) XMLRestoreContext.getIdentifiableThrowRuntimeException(element, "targetOID");
			writeField(subTotal, TARGET_INDEX, transaction);
			subTotal.addReference(this);
		}
		handleDomainID();
	}

	/**
	 * No own fields are written and no reference is registered here, unlike the XML constructor.
	 */
	public PersistentOrganisationSubTotal(LogConstructorElement element) {
		super(element);
	}

	public PersistentOrganisationSubTotal(InstanceConstructorElement element) {
		super(element);
	}

	@Nullable
	@Override
	public FinancialUnitSubTotal getTarget() {
		// Returns `null` for a direct subtotal; `hasReference`, `isCalcToPrevSubtotal`,
		// `createCopy`, `createTreeDataNode`, `doKill` and `getLNXMLElement` all branch on that.
		return (FinancialUnitSubTotal) readField(TARGET_INDEX, Transaction.current());
	}

	@NotNull
	@Override
	public OrganisationSubTotalState getState() {
		return (OrganisationSubTotalState) readField(STATE_INDEX, Transaction.current());
	}

	@Override
	public boolean hasReference() {
		return getTarget() != null;
	}

	/** A referencing subtotal takes the setting of its target. */
	@Override
	public boolean isCalcToPrevSubtotal() {
		FinancialUnitSubTotal subTotal = getTarget();
		// The target's setting wins over the stored slot. For example, a target set to `true` with
		// a stored `false` returns `true`, and the result follows later changes on the target.
		return subTotal != null ? subTotal.getCalcToPrevSubtotal() : (Boolean) readField(CALC_TO_PREV_INDEX, Transaction.current());
	}

	/** Changing the setting rebuilds the sum. */
	@Override
	public void setCalcToPrevSubtotal(boolean calcToPrev) {
		// The slot is written first, so the queued `SumChangeAction` already sees the new setting.
		// The edit event is scheduled last.
		writeField(calcToPrev, CALC_TO_PREV_INDEX, Transaction.current());
		LNValueStorage.current().accountValueChange(new SumChangeAction(this));
		scheduleModelEditEvent();
	}

	@Override
	public void forceName(NameData nameData) {
		// An event is scheduled only when `setNameWithoutFiring` reports that the name changed, so
		// an unchanged name fires nothing.
		if (setNameWithoutFiring(asNameAndAttributes(nameData))) {
			scheduleModelEditEvent();
		}
	}

	/** A name typed in the panel (a plain name) is kept as the name and attributes a subtotal holds. */
	@Override
	public boolean setName(NameData name, boolean sendEvents) {
		return super.setName(asNameAndAttributes(name), sendEvents);
	}

	private NameData asNameAndAttributes(NameData name) {
		// `null` and `NameAndAttributes` pass through unchanged; any other name goes through
		// `legacyConvertName`.
		return name == null || name instanceof NameAndAttributes ? name : legacyConvertName(NameAndAttributes.TYPE, name);
	}

	@Override
	protected NameData legacyConvertName(NameData.NameDataType type, NameData name) {
		// The type argument is ignored. The result is always a `NameAndAttributes` built from the
		// name's translated text, which is why `getNameData` can cast safely.
		return (NameData) NameAndAttributes.valueOf(name.translateToName());
	}

	@NotNull
	@Override
	public NameAndAttributes getNameData() {
		return (NameAndAttributes) super.getNameData();
	}

	// --- the target's changes

	@Override
	public void handleTargetRename(NameData nameData) {
		// A target rename is applied with events, through the same conversion as a name typed in
		// the panel.
		setName(nameData, true);
	}

	@Override
	public void handleTargetIconChange(@NotNull Symbol symbol) {
		setSymbol(symbol);
	}

	@Override
	public void handleTargetRowFormatChange(int rowFormatID) {
		setRowFormatID(rowFormatID);
	}

	// --- values: the sum is kept by the value storage, not in the parent's value tree

	@NotNull
	@Override
	public CurrencySupport getCurrencySupport() {
		// The currency support is the parent's. The parent must be a `FinancialValueHolder`; a
		// subtotal without a parent throws here.
		return ((FinancialValueHolder) getChildParentSupport().getParent()).getCurrencySupport();
	}

	@Override
	public boolean isFullValueCachingActivated() {
		return false;
	}

	@Nullable
	@Override
	public FinancialValueHolder getValueParent() {
		return null;
	}

	/** The value-holding siblings before it, back to the previous subtotal where so set; subtotals are not summed. */
	@Override
	public Iterator<? extends FinancialValueHolder> getValueChildren() {
		OrganisationElement parent = getChildParentSupport().getParent();
		// With no parent, the sibling list is empty and `indexOf` gives -1. The loop then starts
		// at -2 and does not run, so the iterator is empty; the same holds if this subtotal is not
		// among its parent's children.
		List<? extends OrganisationElement> siblings = parent != null ? parent.getChildParentSupport().getSortableChildren() : List.of();
		List<FinancialValueHolder> summed = new ArrayList<>();
		// The walk goes backwards from the nearest sibling. It stops at an earlier subtotal only
		// when the previous-subtotal setting is on; otherwise it runs to index 0. For siblings
		// `[A, S1, B, this]`, the setting on yields `B`, and off yields `B`, `A`.
		for (int i = siblings.indexOf(this) - 1; i >= 0 && !(siblings.get(i) instanceof OrganisationSubTotal && isCalcToPrevSubtotal()); i--) {
			// Only value holders that are not subtotals are collected, so `S1` is never summed,
			// whatever the setting.
			if (siblings.get(i) instanceof FinancialValueHolder && !(siblings.get(i) instanceof OrganisationSubTotal)) {
				summed.add((FinancialValueHolder) siblings.get(i));
			}
		}
		return summed.iterator();
	}

	@Override
	public boolean isPositionSaldoSwitchValueCachingActivated(ValueHolder valueHolder) {
		return false;
	}

	/** The type of the parent; a subtotal has no children of its own. */
	@NotNull
	@Override
	public BookingValuationLevelType getBookingValuationLevelType() {
		OrganisationElement parent = getChildParentSupport().getParent();
		return parent != null ? parent.getBookingValuationLevelType() : BookingValuationLevelType.INDIVIDUAL_FINANCIAL_STATEMENT_AND_CONSOLIDATION_BOOKING;
	}

	@Override
	public Set<? extends UsageOwner> getUsedObjects() {
		return Collections.emptySet();
	}

	@Override
	public Optional<TransactionCurrency> getUnambiguousTransactionCurrency() {
		return Optional.empty();
	}

	@Override
	public Optional<LegalEntityPartnerItem> getUnambiguousPartner() {
		return Optional.empty();
	}

	@Override
	public OrganisationSubTotal getCastedInstance() {
		return this;
	}

	// --- tree

	@NotNull
	@Override
	public OrganisationElement createCopy(@NotNull OrganisationElement parent, Set<OptionalStructureChangeHint> hints) {
		FinancialUnitSubTotal subTotal = getTarget();
		// A referencing source yields a copy built from the same target, which therefore registers
		// itself with that target too. A direct source yields a direct copy with the same name and
		// state, and with its own-number flag set to `false`.
		PersistentOrganisationSubTotal copy = subTotal != null ? new PersistentOrganisationSubTotal(subTotal)
				: new PersistentOrganisationSubTotal(getNameData(), false, getState());
		// The raw stored slot is copied, not `isCalcToPrevSubtotal()`. A referencing copy
		// therefore keeps the source's stored value rather than the target's current setting.
		copy.writeField(readField(CALC_TO_PREV_INDEX, Transaction.current()), CALC_TO_PREV_INDEX, Transaction.current());
		// Parenting happens after the field copy, so the copy's value children are the siblings
		// under the new parent.
		copy.getChildParentSupport().setParent(parent, hints);
		return copy;
	}

	@NotNull
	@Override
	public DefaultChildParentSupport<OrganisationElement> createChildParentSupport(@NotNull ChildParentSupportHolder<OrganisationElement> holder) {
		return new OrganisationSubTotalChildParentSupport((OrganisationSubTotal) holder);
	}

	@Override
	protected WorkspaceDelegate<OrganisationElement> getAreaWorkspaceDelegate() {
		return OrganisationElementWorkspaceDelegate.ORGANISATION_ELEMENT_WORKSPACE_DELEGATE;
	}

	@Override
	public ConsolidatableElementMetaData getMetaData() {
		return OrganisationElementMetaData.ORGANISATION_SUB_TOTAL;
	}

	@Override
	public TreeDataNode createTreeDataNode(@NotNull Symbol symbol, int rowFormatID) {
		FinancialUnitSubTotal subTotal = getTarget();
		// A direct subtotal passes -1 as the target ID. The flag `false` and an empty set are
		// always passed, whatever the subtotal's state.
		OrganisationSubTotalTreeDataNode node = new OrganisationSubTotalTreeDataNode(getObjectID(), getNameData(), getClass().getName(),
				getCurrencySupport().getDefaultTransactionCurrency().getObjectID(), subTotal == null ? -1 : subTotal.getObjectID(), false,
				Collections.emptySet(), getState(), IdentifiableUtil.getURIPath(this));
		node.setSymbol(symbol);
		node.setRowFormatID(rowFormatID);
		node.setShowChangeEventProtocolEnabled();
		return node;
	}

	@NotNull
	@Override
	public Map<String, Object> getPanelData() {
		Map<String, Object> panelData = super.getPanelData();
		// The panel shows the effective setting, including a target's, and whether the subtotal
		// references a target.
		PropertySupportHelper.fillPanelDataForNonReferences(panelData);
		panelData.put("calcToPrevSubtotal", isCalcToPrevSubtotal());
		panelData.put("isReference", hasReference());
		return panelData;
	}

	@Override
	public void setPanelData(Map<String, Object> values) {
		super.setPanelData(values);
		// The value is unboxed, so `values` must hold a `Boolean` under `calcToPrevSubtotal`; a
		// missing key throws a `NullPointerException`. Setting it always queues a sum rebuild.
		setCalcToPrevSubtotal((Boolean) values.get("calcToPrevSubtotal"));
	}

	public short getChangeEventCategoryID() {
		return 80;
	}

	@Override
	protected void doKill(Set<OptionalStructureChangeHint> hints) {
		// The target registration made in the constructors is removed before the base kill runs.
		FinancialUnitSubTotal subTotal = getTarget();
		if (subTotal != null) {
			subTotal.removeReference(this);
		}
		super.doKill(hints);
	}

	@NotNull
	@Override
	public LNElement getLNXMLElement(@NotNull String elementName) {
		LNElement element = super.getLNXMLElement(elementName);
		// These attributes are the ones the XML constructor reads back. `calcToPrevSubtotal` is
		// the raw slot, and `targetOID` is written only when a target exists.
		element.setAttribute("state", getState().name());
		element.setAttribute("calcToPrevSubtotal", XMLUtil.toString((Boolean) readField(CALC_TO_PREV_INDEX, Transaction.current())));
		FinancialUnitSubTotal subTotal = getTarget();
		if (subTotal != null) {
			element.setAttribute("targetOID", XMLUtil.toString(subTotal.getObjectID()));
		}
		return element;
	}

	@Override
	public Object _ln_getFieldValue(int i) {
		// A negative own index belongs to the superclass and is delegated; indices at or past
		// `OWN_FIELD_COUNT` throw `IllegalStateException`.
		int own = i - super._ln_getFieldCount();
		if (own < 0) {
			return super._ln_getFieldValue(i);
		}
		switch (own) {
			case TARGET_INDEX:
				return target;
			case STATE_INDEX:
				return state;
			case CALC_TO_PREV_INDEX:
				return calcToPrevSubtotal;
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	@Override
	public void _ln_setFieldValue(int i, Object o) {
		// The same index split as in `_ln_getFieldValue`; values are cast to the slot's type, so a
		// mismatched object throws `ClassCastException`.
		int own = i - super._ln_getFieldCount();
		if (own < 0) {
			super._ln_setFieldValue(i, o);
			return;
		}
		switch (own) {
			case TARGET_INDEX:
				target = (FinancialUnitSubTotal) o;
				return;
			case STATE_INDEX:
				state = (OrganisationSubTotalState) o;
				return;
			case CALC_TO_PREV_INDEX:
				calcToPrevSubtotal = (Boolean) o;
				return;
			default:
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
		switch (own) {
			case TARGET_INDEX:
				return "target";
			case STATE_INDEX:
				return "state";
			case CALC_TO_PREV_INDEX:
				return "calcToPrevSubtotal";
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
		// None of the three own fields is swapped; any index past them throws.
		if (own < OWN_FIELD_COUNT) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + i);
	}

	private Object readField(int field, Transaction transaction) {
		// Each own index is offset by the superclass's field count, the same offset the `_ln_`
		// methods subtract, so both views address the same slot.
		return _ln_getChangeManager(transaction).getFieldValue(this, field + super._ln_getFieldCount(), transaction);
	}

	private void writeField(Object value, int field, Transaction transaction) {
		_ln_getChangeManager(transaction).setFieldValue(this, field + super._ln_getFieldCount(), value, transaction);
	}
}
