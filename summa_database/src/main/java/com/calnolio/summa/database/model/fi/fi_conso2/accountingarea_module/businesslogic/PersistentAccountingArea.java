/*
 * Keeps an accounting area as a persistent object whose nine own fields live in the transactional
 * store. The getters and setters of the stored settings go through readField and writeField, which
 * shift a local slot number past the superclass's fields and ask the current transaction's change
 * manager. The _ln_ methods expose the same slots by absolute index. The area walks its tree of
 * business units and answers for its default profit center through the financial unit support. It
 * hands booking counts, references and partner data to helper objects held in those slots. Panel
 * maps, tree data nodes and XML elements are built from these slots and written back into them,
 * and killing the area removes journals, references and children before the superclass's own kill
 * runs.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic;

import com.calnolio.changeevent.database.model.ChangeEventContextProvider;
import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.util.usage.ElementUser;
import com.calnolio.identifiable.database.model.util.usage.UsageOwner;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.financialunitsupport.FinancialUnitHolder;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.BookingEntry;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.AccountingAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.BusinessUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.rql.AccountingAreaRQLCapable;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.ConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.WorkspaceDelegate;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.childparentsupport.ChildParentSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.BookingEntryOptimizationDetailHandler;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialConsolidatable;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenterReference;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.booking_entry_counter.ConsolidatableBookingEntryCounter;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.legalentitypartnersupport.LegalEntityPartnerSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.AbstractConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.ChildParentSupportHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.DefaultChildParentSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.currencysupport.FinancialAreaCurrencySupport;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.referencesupport.ReferenceTargetSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.workspacereferencelogic.WorkspaceReferenceLogic;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.accountingarea.AccountingAreaElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.AccountingAreaTreeDataNode;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.DefaultProfitCenterContainer;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashSet;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Optional;
import java.util.Set;

import ln.imdb.veto.KillingVetoableSet;
import ln.base_data.i18n.UIName;
import ln.base_data.other.Symbol;
import ln.base_data.permission.Permission;
import ln.base_data.text.NameData;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An accounting area (company code): the root of a tree of business units and groups. It keeps its
 * general ledger, the first month of its financial year, its currencies, its default business unit,
 * its partners and the references (organisation elements) that point to it, and counts the
 * bookings made on its elements.
 */
public class PersistentAccountingArea extends AbstractConsolidatableElement<AccountingAreaElement>
		implements AccountingArea, AccountingAreaRQLCapable, UsageOwner, FinancialUnitHolder, ChangeEventContextProvider,
		DefaultObjectGraphMember {

	/** Whether the amounts of an area can be shown in a statement. */
	enum AccountingAreaAmountStatus {
		/**
		 * getAmountStatus in this class only ever returns this value.
		 */
		STATEMENT_CAPABLE,
		NO_STATEMENT_CAPABLE
	}

	/**
	 * Local slot numbers, counted from the end of the superclass's fields: readField and
	 * writeField add super._ln_getFieldCount(), so with 8 inherited fields slot 0 is absolute
	 * field 8. They must run from 0 to OWN_FIELD_COUNT - 1 and match every switch in the _ln_
	 * methods.
	 */
	private static final int REFERENCE_TARGET_SUPPORT_INDEX = 0;
	private static final int PARTNER_SUPPORT_INDEX = 1;
	private static final int BOOKING_ENTRY_COUNTER_INDEX = 2;
	private static final int CURRENCY_SUPPORT_INDEX = 3;
	private static final int FINANCIAL_UNIT_SUPPORT_INDEX = 4;
	private static final int GENERAL_LEDGER_INDEX = 5;
	private static final int FIRST_MONTH_INDEX = 6;
	private static final int CANCEL_CARRY_FORWARD_ACCOUNT_INDEX = 7;
	private static final int BOOK_BALANCE_PROFIT_CENTER_SPECIFIC_INDEX = 8;
	/**
	 * _ln_getFieldCount adds this to the superclass count, and _ln_isSwappedField rejects any
	 * local index at or above it.
	 */
	private static final int OWN_FIELD_COUNT = 9;

	/**
	 * Backing fields set by _ln_setFieldValue and returned by _ln_getFieldValue; other code reads
	 * the slots through readField, and only setName looks at referenceTargetSupport directly.
	 */
	private ReferenceTargetSupport<ProfitCenterReference> referenceTargetSupport;
	private LegalEntityPartnerSupport legalEntityPartnerSupport;
	private ConsolidatableBookingEntryCounter bookingEntryCounter;
	private FinancialAreaCurrencySupport currencySupport;
	private AccountingAreaFinancialUnitSupport financialUnitSupport;
	private GeneralLedger generalLedger;
	/**
	 * Month number; setFirstMonthOfFinancialYear only accepts 1 to 12.
	 */
	private int firstMonthOfFinancialYear;
	private Account cancelCarryForwardAccount;
	private boolean bookBalanceProfitCenterSpecific;

	/** Set while the area is being killed, so its elements skip the booking checks. */
	private transient boolean withinKillContext;

	/**
	 * @param firstMonthOfFinancialYear 1 (January) to 12
	 * @param generalLedger null for the general ledger every model has (1700)
	 */
	public PersistentAccountingArea(NameData name, int firstMonthOfFinancialYear, @NotNull TransactionCurrency currency,
			@Nullable GeneralLedger generalLedger, boolean sendCreateEvents) {
		super(name, sendCreateEvents);
		Transaction transaction = Transaction.current();
		// init writes the helper objects and the defaults first; the first month it writes as 1 is
		// overwritten below with the caller's value.
		init(transaction);
		writeField(new FinancialAreaCurrencySupport(this, currency), CURRENCY_SUPPORT_INDEX, transaction);
		writeField(new AccountingAreaFinancialUnitSupport(this), FINANCIAL_UNIT_SUPPORT_INDEX, transaction);
		// With no ledger given, the identifiable with the fixed object ID 1700 is looked up and
		// stored instead.
		writeField(generalLedger != null ? generalLedger : IdentifiableManager.current().getIdentifiableThrowRuntimeException(1700L),
				GENERAL_LEDGER_INDEX, transaction);
		writeField(firstMonthOfFinancialYear, FIRST_MONTH_INDEX, transaction);
		// handleDomainID and fireVetoerModified run only after all own slots are written.
		handleDomainID();
		fireVetoerModified();
	}

	/** Restores an area from the element written by getLNXMLElement. */
	public PersistentAccountingArea(LNElement element) {
		super(element);
		Transaction transaction = Transaction.current();
		init(transaction);
		// The currency support is rebuilt from the "currencySupport" child that getLNXMLElement
		// adds.
		writeField(new FinancialAreaCurrencySupport(this, element.getChild("currencySupport")), CURRENCY_SUPPORT_INDEX, transaction);
		LNElement unitSupport = element.getChild("financialUnitSupport");
		// XML without a "financialUnitSupport" child still restores, with a fresh unit support
		// built from the area alone.
		writeField(unitSupport == null ? new AccountingAreaFinancialUnitSupport(this) : new AccountingAreaFinancialUnitSupport(this, unitSupport),
				FINANCIAL_UNIT_SUPPORT_INDEX, transaction);
		writeField(XMLRestoreContext.getIdentifiableThrowRuntimeException(element, "generalLedgerOID"), GENERAL_LEDGER_INDEX, transaction);
		// A missing attribute gives month 1 and, on the next line, a false flag, the same values
		// init has already written.
		writeField(XMLUtil.getInteger(element, "firstMonthOfFinancialYear", 1), FIRST_MONTH_INDEX, transaction);
		writeField(XMLUtil.getBoolean(element, "bookBalanceProfitCenterSpecific", false), BOOK_BALANCE_PROFIT_CENTER_SPECIFIC_INDEX, transaction);
		// getLNXMLElement writes this attribute only for a non-null account, so without it the
		// slot stays unwritten.
		if (XMLUtil.containsAttribute(element, "cancelCarryForwardAccountOID")) {
			writeField(XMLRestoreContext.getIdentifiableThrowRuntimeException(element, "cancelCarryForwardAccountOID"),
					CANCEL_CARRY_FORWARD_ACCOUNT_INDEX, transaction);
		}
		handleDomainID();
		fireVetoerModified();
	}

	/**
	 * Only passes the element to the superclass; unlike the two content constructors, no own slot
	 * is written here.
	 */
	public PersistentAccountingArea(LogConstructorElement element) {
		super(element);
	}

	/**
	 * Same as the constructor above: no own slot is written and init is not called.
	 */
	public PersistentAccountingArea(InstanceConstructorElement element) {
		super(element);
	}

	/**
	 * Writes the three helper objects and the defaults used by both content constructors; currency
	 * support, unit support and ledger are written by the callers afterwards.
	 */
	private void init(Transaction transaction) {
		writeField(new ReferenceTargetSupport<ProfitCenterReference>(this), REFERENCE_TARGET_SUPPORT_INDEX, transaction);
		writeField(new LegalEntityPartnerSupport(), PARTNER_SUPPORT_INDEX, transaction);
		writeField(new ConsolidatableBookingEntryCounter(), BOOKING_ENTRY_COUNTER_INDEX, transaction);
		writeField(1, FIRST_MONTH_INDEX, transaction);
		writeField(false, BOOK_BALANCE_PROFIT_CENTER_SPECIFIC_INDEX, transaction);
	}

	@SuppressWarnings("unchecked")
	private ReferenceTargetSupport<ProfitCenterReference> getReferenceTargetSupport() {
		// The slot holds an Object, so the generic type cannot be checked at run time.
		return (ReferenceTargetSupport<ProfitCenterReference>) readField(REFERENCE_TARGET_SUPPORT_INDEX, Transaction.current());
	}

	private ConsolidatableBookingEntryCounter getBookingEntryCounter() {
		return (ConsolidatableBookingEntryCounter) readField(BOOKING_ENTRY_COUNTER_INDEX, Transaction.current());
	}

	/**
	 * The area vetoes the killing of its default unit, its default transaction currency and its rate tables: those configured
	 * and those it still converts with (a rate table taken out while the area has bookings stays active).
	 */
	@Override
	public void fillKillingVetos(KillingVetoableSet vetoables) {
		// The unit support adds its own veto subjects first; the currency lines below add the
		// default currency and both lists of conversions.
		getFinancialUnitSupport().fillKillingVetoerSubjects(vetoables);
		vetoables.add(getCurrencySupport().getDefaultTransactionCurrency());
		vetoables.addAll(getCurrencySupport().getConfiguredCurrencyConversions());
		vetoables.addAll(getCurrencySupport().getActiveCurrencyConversions());
	}

	public AccountingAreaFinancialUnitSupport getFinancialUnitSupport() {
		return (AccountingAreaFinancialUnitSupport) readField(FINANCIAL_UNIT_SUPPORT_INDEX, Transaction.current());
	}

	/**
	 * Package-private; in this class the answer is always STATEMENT_CAPABLE.
	 */
	AccountingAreaAmountStatus getAmountStatus() {
		return AccountingAreaAmountStatus.STATEMENT_CAPABLE;
	}

	// --- business units

	/** The business units in the tree below this area, depth first. */
	@NotNull
	@Override
	public Iterator<BusinessUnit> getBusinessUnitIterator() {
		// The matches are copied into a new list, so the returned iterator does not change if the
		// tree changes later.
		List<BusinessUnit> result = new ArrayList<>();
		// Depth-first walk starting at the area itself; any element that is not a BusinessUnit
		// instance is skipped.
		Iterator<AccountingAreaElement> all = ChildParentSupport.createDepthTreeIterator((AccountingAreaElement) this);
		while (all.hasNext()) {
			AccountingAreaElement element = all.next();
			if (element instanceof BusinessUnit) {
				result.add((BusinessUnit) element);
			}
		}
		return result.iterator();
	}

	/** The default business unit; an area without one is its own default profit center. */
	@NotNull
	@Override
	public ProfitCenter getDefaultProfitCenter() {
		// The support returns null when no default unit is set, and the area then stands in for
		// it.
		PersistentBusinessUnit defaultUnit = getFinancialUnitSupport().getDefaultFinancialUnit();
		return defaultUnit == null ? this : defaultUnit;
	}

	@Override
	public void setDefaultBusinessUnit(@Nullable BusinessUnit newDefault) {
		// The cast fails for BusinessUnit implementations other than PersistentBusinessUnit; null
		// passes the cast and goes to the support as is.
		getFinancialUnitSupport().setFinancialUnit((PersistentBusinessUnit) newDefault, true);
	}

	/** The business units of the tree and the default profit center (the area itself where it has no default unit), which need not be in the tree. */
	@NotNull
	@Override
	public Iterator<ProfitCenter> getAllProfitCenters() {
		// The LinkedHashSet keeps the default first and drops its second appearance. Example: with
		// default U and tree units U and V, the result is U, V. With no default unit it is the
		// area, U, V.
		Set<ProfitCenter> result = new LinkedHashSet<>();
		result.add(getDefaultProfitCenter());
		getBusinessUnitIterator().forEachRemaining(result::add);
		return result.iterator();
	}

	@NotNull
	@Override
	public Iterator<FinancialUnit> getAllFinancialUnits() {
		Set<FinancialUnit> result = new LinkedHashSet<>();
		// Unlike getAllProfitCenters, the area itself never appears here; with no default unit
		// only the tree's units are returned.
		PersistentBusinessUnit defaultUnit = getFinancialUnitSupport().getDefaultFinancialUnit();
		if (defaultUnit != null) {
			result.add(defaultUnit);
		}
		getBusinessUnitIterator().forEachRemaining(result::add);
		return result.iterator();
	}

	@Override
	public void referenceCreated(@NotNull ProfitCenterReference<AccountingAreaElement, ?> reference) {
		// Only references whose target is this area are recorded; others are ignored.
		if (reference.getTarget() == this) {
			addReference(reference);
		}
	}

	@Override
	public void referenceKilled(@NotNull ProfitCenterReference<AccountingAreaElement, ?> reference) {
		// Removal checks only membership, not the reference's target.
		if (getReferences().contains(reference)) {
			removeReference(reference);
		}
	}

	// --- settings

	@NotNull
	@Override
	public GeneralLedger getGeneralLedger() {
		return (GeneralLedger) readField(GENERAL_LEDGER_INDEX, Transaction.current());
	}

	@Override
	public int getFirstMonthOfFinancialYear() {
		return (Integer) readField(FIRST_MONTH_INDEX, Transaction.current());
	}

	/** @param month 1 (January) to 12 */
	public void setFirstMonthOfFinancialYear(int month) {
		// For example 0 or 13 is rejected before anything is written, so no edit event is
		// scheduled.
		if (month < 1 || month > 12) {
			throw new IllegalArgumentException("month out of range: " + month);
		}
		writeField(month, FIRST_MONTH_INDEX, Transaction.current());
		// Each setter writes the slot first and then schedules the model edit event.
		scheduleModelEditEvent();
	}

	@Override
	public boolean isBookBalanceProfitCenterSpecific() {
		return (Boolean) readField(BOOK_BALANCE_PROFIT_CENTER_SPECIFIC_INDEX, Transaction.current());
	}

	@Override
	public void setBookBalanceProfitCenterSpecific(boolean specific) {
		writeField(specific, BOOK_BALANCE_PROFIT_CENTER_SPECIFIC_INDEX, Transaction.current());
		scheduleModelEditEvent();
	}

	@Nullable
	@Override
	public Account getCancelCarryForwardAccount() {
		return (Account) readField(CANCEL_CARRY_FORWARD_ACCOUNT_INDEX, Transaction.current());
	}

	@Override
	public void setCancelCarryForwardAccount(Account account) {
		// null is accepted and clears the account; getLNXMLElement then leaves out its attribute.
		writeField(account, CANCEL_CARRY_FORWARD_ACCOUNT_INDEX, Transaction.current());
		scheduleModelEditEvent();
	}

	@NotNull
	@Override
	public FinancialAreaCurrencySupport getCurrencySupport() {
		return (FinancialAreaCurrencySupport) readField(CURRENCY_SUPPORT_INDEX, Transaction.current());
	}

	@NotNull
	@Override
	public AccountingArea getFinancialArea() {
		return this;
	}

	@NotNull
	@Override
	public Set<Permission> getWriteAccessPermissions() {
		// The superclass set is copied, so adding the area permission does not change the set
		// super returned.
		Set<Permission> permissions = new HashSet<>(super.getWriteAccessPermissions());
		// The permission is built from this area's object ID with the flag true.
		permissions.add(SummaPermissions.createAccountingAreaAccessPermission(getObjectID(), true));
		return permissions;
	}

	/** Whether the area is being killed right now. */
	public boolean isWithinKillContext() {
		return withinKillContext;
	}

	/** Tells the audit trails that this area is one of the areas they check. */
	public void updateRelevantAuditTrail() {
		// Only schedules a model edit event; no slot of the area changes.
		scheduleModelEditEvent();
	}

	/** The default profit center setup of this area; its booking state tells whether the area is booked already. */
	@NotNull
	public com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.accountingarea.DefaultProfitCenterContainer createDefaultProfitCenterContainer() {
		Iterator<ProfitCenter> profitCenters = getAllProfitCenters();
		// true only when at least two profit centers exist. Example: default U and tree units U
		// and V give U, V, so true; an area with no units gives just the area, so false.
		boolean moreThanOne = profitCenters.hasNext() && profitCenters.next() != null && profitCenters.hasNext();
		// The first argument is true as soon as any booking is present.
		return getFinancialUnitSupport().createDefaultProfitCenterContainer(!hasNoBookingEntry(), moreThanOne);
	}

	// --- bookings

	@Override
	public boolean hasNoBookingEntry() {
		return !getBookingEntryCounter().isBookingPresent();
	}

	/** The time levels on which elements of this area are booked. */
	public Set<TimeLevel> getBookedTimeLevels() {
		return getBookingEntryCounter().getBookedTimeLevels();
	}

	@Override
	public PersistentMap<TimeLevel, Integer> removeCounterFor(ConsolidatableElement element) {
		// The area's own counter answers; unlike PersistentBusinessUnit, nothing is forwarded to a
		// parent.
		return getBookingEntryCounter().removeCounterFor(element);
	}

	@Override
	public void addCounterFor(ConsolidatableElement element, PersistentMap<TimeLevel, Integer> counter) {
		getBookingEntryCounter().addCounterFor(element, counter);
	}

	@Override
	public void doHandleRequired(BookingEntryOptimizationDetailHandler.OptimizationReason reason, BookingEntry entry,
			AbstractConsolidatableElement child) {
		// The booking is counted here and handed to no other element.
		getBookingEntryCounter().handleRequired(reason, entry, child);
	}

	@Override
	public Iterator<FinancialValueHolder> getValueChildren() {
		// Only direct children are looked at, not the whole tree, and those that are not
		// FinancialValueHolder are left out.
		List<FinancialValueHolder> result = new ArrayList<>();
		getChildParentSupport().getChildIterator().forEachRemaining(child -> {
			if (child instanceof FinancialValueHolder) {
				result.add((FinancialValueHolder) child);
			}
		});
		return result.iterator();
	}

	// --- references and partners

	@Override
	public List<ProfitCenterReference> getReferences() {
		return getReferenceTargetSupport().getReferences();
	}

	public void addReference(ProfitCenterReference reference) {
		getReferenceTargetSupport().addReference(reference);
	}

	public void removeReference(ProfitCenterReference reference) {
		getReferenceTargetSupport().removeReference(reference);
	}

	public void handleSort(List<AccountingAreaElement> elementsSorted) {
		// The reference support receives the sorted element list as given.
		getReferenceTargetSupport().handleSort(elementsSorted);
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

	@Override
	public LegalEntityPartnerSupport getLegalEntityPartnerSupport() {
		return (LegalEntityPartnerSupport) readField(PARTNER_SUPPORT_INDEX, Transaction.current());
	}

	public Set<? extends UsageOwner> getUsedObjects() {
		// The objects this area uses come from its partner support, and the elements that may use
		// it are its references.
		return getLegalEntityPartnerSupport().getUsedObjects();
	}

	public Iterator<? extends ElementUser> getPossibleElementUsers() {
		return getReferences().iterator();
	}

	@Override
	public Optional<TransactionCurrency> getUnambiguousTransactionCurrency() {
		// Optional.of throws NullPointerException if the support has no default currency, so the
		// result is never empty.
		return Optional.of(getCurrencySupport().getDefaultTransactionCurrency());
	}

	@Override
	public Optional<LegalEntityPartnerItem> getUnambiguousPartner() {
		return getLegalEntityPartnerSupport().getUnambiguousPartner();
	}

	@Override
	public boolean setName(NameData nameData, boolean sendEvents) {
		boolean changed = super.setName(nameData, sendEvents);
		// The raw field is checked before reading through the change manager; while it is null, a
		// rename does not reach the references.
		if (referenceTargetSupport != null) {
			getReferenceTargetSupport().handleRename(nameData);
		}
		return changed;
	}

	// --- tree and panel

	@NotNull
	@Override
	public WorkspaceReferenceLogic getWorkspaceReferenceLogic() {
		return getAreaWorkspaceDelegate().getReferenceLogicFactory();
	}

	@NotNull
	@Override
	public DefaultChildParentSupport<AccountingAreaElement> createChildParentSupport(
			@NotNull ChildParentSupportHolder<AccountingAreaElement> holder) {
		// The holder must be a PersistentAccountingArea, or the cast throws ClassCastException.
		return new AccountingAreaChildParentSupport((PersistentAccountingArea) holder);
	}

	@Override
	protected WorkspaceDelegate<AccountingAreaElement> getAreaWorkspaceDelegate() {
		return AccountingAreaElementWorkspaceDelegate.ACCOUNTING_AREA_ELEMENT_WORKSPACE_DELEGATE;
	}

	@NotNull
	@Override
	public AccountingAreaTreeDataNode createTreeDataNode() {
		// Uses the area's current symbol and row format.
		return createTreeDataNode(getSymbol(), getRowFormatID());
	}

	@NotNull
	@Override
	public AccountingAreaTreeDataNode createTreeDataNode(@NotNull Symbol symbol, int rowFormatID) {
		// The node carries object IDs of the ledger and the default transaction currency, not the
		// objects themselves.
		AccountingAreaTreeDataNode node = new AccountingAreaTreeDataNode(getObjectID(), (NameData) getGlobalName(), getClass().getName(),
				getGeneralLedger().getObjectID(), getCurrencySupport().getDefaultTransactionCurrency().getObjectID(), IdentifiableUtil.getURIPath(this));
		node.setSymbol(symbol);
		node.setRowFormatID(rowFormatID);
		node.setFirstMonthOfFinancialYear(getFirstMonthOfFinancialYear());
		// The unit support and the child-parent support each add their own data to the node.
		getFinancialUnitSupport().fillTreeDataNode(node);
		getChildParentSupport().fillTreeDataNode(node);
		node.setShowChangeEventProtocolEnabled();
		return node;
	}

	@NotNull
	@Override
	public AccountingAreaTreeDataNode createIdentifiableView() {
		return createTreeDataNode();
	}

	@NotNull
	@Override
	public Map<String, Object> getPanelData() {
		// Adds to the superclass's map; the key names here must match those setPanelData and the
		// panel read.
		Map<String, Object> panelData = super.getPanelData();
		panelData.put("firstMonthOfFinancialYear", getFirstMonthOfFinancialYear());
		panelData.put("bookBalanceProfitCenterSpecific", isBookBalanceProfitCenterSpecific());
		panelData.put("legalEntityPartnersMediaDocument", getLegalEntityPartnerSupport().createLegalEntityPartnerMediaDocument());
		getCurrencySupport().fillPanelData(panelData);
		panelData.put("generalLedger", getGeneralLedger().createIdentifiableView());
		Account cancelCarryForward = getCancelCarryForwardAccount();
		// A missing account is put as a null value under the key, so the key is always present.
		panelData.put("cancelCarryForward", cancelCarryForward == null ? null : cancelCarryForward.createIdentifiableView());
		panelData.put("defaultProfitCenterContainer", createDefaultProfitCenterContainer());
		return panelData;
	}

	/** Takes back what {@link #getPanelData()} gives and the panel edits; the ledger and the first month stay as created. */
	@Override
	public void setPanelData(Map<String, Object> data) {
		// Order: superclass, currency support, cancel account, then the flag from the container.
		super.setPanelData(data);
		getCurrencySupport().setPanelData(data);
		// An absent key yields null and so clears the account.
		setCancelCarryForwardAccount((Account) data.get("cancelCarryForward"));
		DefaultProfitCenterContainer profitCenters = (DefaultProfitCenterContainer) data.get("defaultProfitCenterContainer");
		// The flag is taken from the container, not from the "bookBalanceProfitCenterSpecific"
		// key; without a container it stays unchanged.
		if (profitCenters != null) {
			setBookBalanceProfitCenterSpecific(profitCenters.isBookBalanceProfitCenterSpecific());
		}
	}

	@NotNull
	@Override
	public UIName getType() {
		return UIName.DE("Buchungskreis");
	}

	public short getChangeEventCategoryID() {
		// Fixed category ID for area change events; business units use 53.
		return 52;
	}

	/** The events of an accounting area have the area as their context. */
	@Override
	public long getChangeEventContextOID() {
		return getObjectID();
	}

	@Override
	public ConsolidatableElementMetaData getMetaData() {
		return AccountingAreaElementMetaData.ACCOUNTING_AREA;
	}

	@NotNull
	@Override
	public AccountingAreaElement createCopy(@NotNull AccountingAreaElement newParent, Set<OptionalStructureChangeHint> hints) {
		// Copying an area always throws.
		throw new UnsupportedOperationException("Not supported for " + getClass().getName());
	}

	@Override
	public AccountingArea getCastedInstance() {
		return this;
	}

	@Override
	protected void doKill(Set<OptionalStructureChangeHint> hints) {
		// Set before the first step and reset in finally, so an exception during the kill still
		// leaves it false.
		withinKillContext = true;
		try {
			// Journals go first, then references, then all children, and only then the
			// superclass's kill.
			SummaRoot.current().getTimeLevelModel().killJournals(this, hints);
			getReferenceTargetSupport().kill(hints);
			getChildParentSupport().killAllChildren(hints);
			super.doKill(hints);
		} finally {
			withinKillContext = false;
		}
	}

	@NotNull
	@Override
	public LNElement getLNXMLElement(@NotNull String elementName) {
		LNElement element = super.getLNXMLElement(elementName);
		// Each attribute written here is read back by the XML constructor; partners, references
		// and the booking counter are not written, so a restore gets fresh ones from init.
		element.setAttribute("generalLedgerOID", XMLUtil.toString(getGeneralLedger().getObjectID()));
		element.setAttribute("firstMonthOfFinancialYear", XMLUtil.toString(getFirstMonthOfFinancialYear()));
		element.setAttribute("bookBalanceProfitCenterSpecific", XMLUtil.toString(isBookBalanceProfitCenterSpecific()));
		Account account = getCancelCarryForwardAccount();
		if (account != null) {
			element.setAttribute("cancelCarryForwardAccountOID", XMLUtil.toString(account.getObjectID()));
		}
		element.addChild(getCurrencySupport().getXMLElement("currencySupport"));
		element.addChild(getFinancialUnitSupport().getXMLElement("financialUnitSupport"));
		return element;
	}

	@Override
	public Object _ln_getFieldValue(int i) {
		// Converts the absolute index to a local slot; negative values belong to the superclass.
		// Example: with 8 inherited fields, i = 13 gives slot 5, the general ledger.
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
			case CURRENCY_SUPPORT_INDEX:
				return currencySupport;
			case FINANCIAL_UNIT_SUPPORT_INDEX:
				return financialUnitSupport;
			case GENERAL_LEDGER_INDEX:
				return generalLedger;
			case FIRST_MONTH_INDEX:
				// The int field is returned boxed as an Integer.
				return firstMonthOfFinancialYear;
			case CANCEL_CARRY_FORWARD_ACCOUNT_INDEX:
				return cancelCarryForwardAccount;
			case BOOK_BALANCE_PROFIT_CENTER_SPECIFIC_INDEX:
				return bookBalanceProfitCenterSpecific;
			default:
				// Any index past the own slots ends here.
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
				// Each case casts the value to the field's type; a value of the wrong type throws
				// ClassCastException.
				referenceTargetSupport = (ReferenceTargetSupport<ProfitCenterReference>) o;
				return;
			case PARTNER_SUPPORT_INDEX:
				legalEntityPartnerSupport = (LegalEntityPartnerSupport) o;
				return;
			case BOOKING_ENTRY_COUNTER_INDEX:
				bookingEntryCounter = (ConsolidatableBookingEntryCounter) o;
				return;
			case CURRENCY_SUPPORT_INDEX:
				currencySupport = (FinancialAreaCurrencySupport) o;
				return;
			case FINANCIAL_UNIT_SUPPORT_INDEX:
				financialUnitSupport = (AccountingAreaFinancialUnitSupport) o;
				return;
			case GENERAL_LEDGER_INDEX:
				generalLedger = (GeneralLedger) o;
				return;
			case FIRST_MONTH_INDEX:
				// Unboxing a null here or for the flag below throws NullPointerException.
				firstMonthOfFinancialYear = (Integer) o;
				return;
			case CANCEL_CARRY_FORWARD_ACCOUNT_INDEX:
				cancelCarryForwardAccount = (Account) o;
				return;
			case BOOK_BALANCE_PROFIT_CENTER_SPECIFIC_INDEX:
				bookBalanceProfitCenterSpecific = (Boolean) o;
				return;
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	/** The 8 inherited fields and the 9 own ones; PersistentConsolidationAccountingArea counts on 17. */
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
			case CURRENCY_SUPPORT_INDEX:
				return "currencySupport";
			case FINANCIAL_UNIT_SUPPORT_INDEX:
				return "financialUnitSupport";
			case GENERAL_LEDGER_INDEX:
				return "generalLedger";
			case FIRST_MONTH_INDEX:
				return "firstMonthOfFinancialYear";
			case CANCEL_CARRY_FORWARD_ACCOUNT_INDEX:
				return "cancelCarryForwardAccount";
			case BOOK_BALANCE_PROFIT_CENTER_SPECIFIC_INDEX:
				return "bookBalanceProfitCenterSpecific";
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
		// Adds the superclass's field count to the local slot before asking the change manager,
		// the same shift the _ln_ methods undo.
		return _ln_getChangeManager(transaction).getFieldValue(this, field + super._ln_getFieldCount(), transaction);
	}

	private void writeField(Object value, int field, Transaction transaction) {
		// Writes go through the transaction's change manager.
		_ln_getChangeManager(transaction).setFieldValue(this, field + super._ln_getFieldCount(), value, transaction);
	}
}
