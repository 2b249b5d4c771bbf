/*
 * Stores a consolidation area's settings in numbered fields that are read and written only through
 * the current transaction's change manager. A new area runs init for defaults and then writes its
 * currency support, unit support, general ledger and first month. The XML restore constructor
 * reads the same values from the attributes and children written by getLNXMLElement. Units are
 * found by walking the child tree depth first. References live in a reference target support, and
 * booking counts live in a booking entry counter. Killing removes journals, references and
 * children before the area itself, with withinKillContext set throughout.
 */
package com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationarea;

import com.calnolio.identifiable.database.model.IdentifiableUtil;
import com.calnolio.identifiable.database.model.util.usage.ElementUser;
import com.calnolio.identifiable.database.model.util.usage.UsageOwner;
import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.lisa.doc.html.MediaBlock;
import com.calnolio.lisa.report.SimpleTableReport;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.businesslogic.AccountingAreaServletReportHelper;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.financialunitsupport.FinancialUnitHolder;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.businessevent.BookingEntry;
import com.calnolio.summa.database.model.datalevel.TimeLevel;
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
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.AbstractConsolidatableElement;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.ChildParentSupportHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.childparentsupport.DefaultChildParentSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.currencysupport.FinancialAreaCurrencySupport;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.inner_support.referencesupport.ReferenceTargetSupport;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.ConsolidationAreaElement;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationArea;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationarea.ConsolidationUnit;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.api.consolidationdimension.ConsolidationDimension;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.ConsolidationAreaElementWorkspaceDelegate;
import com.calnolio.summa.database.model.fi.fi_conso2.group_module.businesslogic.consolidationdimension.PersistentConsolidationDimensionElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.workspacereferencelogic.WorkspaceReferenceLogic;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.database.model.financial.ledger.GeneralLedger;
import com.calnolio.summa.shared.SummaPermissions;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.base.ConsolidatableElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.datamodel.group.ConsolidationAreaElementMetaData;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.group.ConsolidationAreaTreeDataNode;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.imdb.veto.KillingVetoableSet;
import ln.base_data.i18n.UIName;
import ln.base_data.i18n.UIText;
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
 * A consolidation area of a group: the root of a tree of consolidation units and unit groups. It
 * keeps its type (group or participations), general ledger, first month of the financial year,
 * currencies, default consolidation unit and the references (organisation elements) pointing to it,
 * and counts the bookings made on its elements.
 */
public class PersistentConsolidationArea extends AbstractConsolidatableElement<ConsolidationAreaElement>
		implements ConsolidationArea, UsageOwner, FinancialUnitHolder, DefaultObjectGraphMember {

	/**
	 * Each index counts from 0 within this class. readField and writeField add the superclass
	 * field count before reaching the change manager.
	 */
	private static final int REFERENCE_TARGET_SUPPORT_INDEX = 0;
	private static final int BOOKING_ENTRY_COUNTER_INDEX = 1;
	private static final int CURRENCY_SUPPORT_INDEX = 2;
	private static final int FINANCIAL_UNIT_SUPPORT_INDEX = 3;
	private static final int GENERAL_LEDGER_INDEX = 4;
	private static final int FIRST_MONTH_INDEX = 5;
	private static final int CANCEL_CARRY_FORWARD_ACCOUNT_INDEX = 6;
	private static final int BOOK_BALANCE_PROFIT_CENTER_SPECIFIC_INDEX = 7;
	private static final int AREA_TYPE_INDEX = 8;
	/**
	 * This must equal the number of index constants above. _ln_getFieldCount and
	 * _ln_isSwappedField use it to bound this class's fields.
	 */
	private static final int OWN_FIELD_COUNT = 9;

	/**
	 * Each raw field below is read and set only by the _ln_ accessors. Other code reads the values
	 * through readField.
	 */
	private ReferenceTargetSupport<ProfitCenterReference> referenceTargetSupport;
	private ConsolidatableBookingEntryCounter bookingEntryCounter;
	private FinancialAreaCurrencySupport currencySupport;
	private ConsolidationAreaFinancialUnitSupport financialUnitSupport;
	private GeneralLedger generalLedger;
	private int firstMonthOfFinancialYear;
	private Account cancelCarryForwardAccount;
	private boolean bookBalanceProfitCenterSpecific;
	private int consolidationAreaType;

	/** Set while the area is being killed, so its elements skip the booking checks. */
	private transient boolean withinKillContext;

	/**
	 * The default consolidation unit is added afterwards by
	 * {@link #initDefaultConsolidationUnit(NameData, PersistentConsolidationDimensionElement)}.
	 *
	 * @param firstMonthOfFinancialYear 1 (January) to 12, the month its creation passes from the year chosen in its dialog
	 */
	public PersistentConsolidationArea(NameData name, boolean sendCreateEvents, int firstMonthOfFinancialYear,
			@NotNull TransactionCurrency currency, @NotNull GeneralLedger generalLedger) {
		// Superclass fields come first, so the own field offsets used by writeField are known.
		super(name, sendCreateEvents);
		Transaction transaction = Transaction.current();
		// init writes its defaults first. The constructor's month written below then replaces
		// init's 1.
		init(transaction);
		writeField(new FinancialAreaCurrencySupport(this, currency), CURRENCY_SUPPORT_INDEX, transaction);
		writeField(new ConsolidationAreaFinancialUnitSupport(this), FINANCIAL_UNIT_SUPPORT_INDEX, transaction);
		writeField(generalLedger, GENERAL_LEDGER_INDEX, transaction);
		writeField(firstMonthOfFinancialYear, FIRST_MONTH_INDEX, transaction);
		// Runs after every field is written.
		handleDomainID();
	}

	/** Restores an area from the element written by getLNXMLElement. */
	public PersistentConsolidationArea(LNElement element) {
		super(element);
		Transaction transaction = Transaction.current();
		init(transaction);
		// Each support is rebuilt from the child element of the same name that getLNXMLElement
		// adds.
		writeField(new FinancialAreaCurrencySupport(this, element.getChild("currencySupport")), CURRENCY_SUPPORT_INDEX, transaction);
		writeField(new ConsolidationAreaFinancialUnitSupport(this, element.getChild("financialUnitSupport")),
				FINANCIAL_UNIT_SUPPORT_INDEX, transaction);
		writeField(XMLRestoreContext.getIdentifiableThrowRuntimeException(element, "generalLedgerOID"), GENERAL_LEDGER_INDEX, transaction);
		// Missing attributes fall back to the same defaults that init writes: month 1, flag false,
		// type 0.
		writeField(XMLUtil.getInteger(element, "firstMonthOfFinancialYear", 1), FIRST_MONTH_INDEX, transaction);
		writeField(XMLUtil.getBoolean(element, "bookBalanceProfitCenterSpecific", false), BOOK_BALANCE_PROFIT_CENTER_SPECIFIC_INDEX, transaction);
		writeField(XMLUtil.getInteger(element, "consolidationAreaType", 0), AREA_TYPE_INDEX, transaction);
		// Without the attribute, the cancel carry forward account field is not written by this
		// constructor.
		if (XMLUtil.containsAttribute(element, "cancelCarryForwardAccountOID")) {
			writeField(XMLRestoreContext.getIdentifiableThrowRuntimeException(element, "cancelCarryForwardAccountOID"),
					CANCEL_CARRY_FORWARD_ACCOUNT_INDEX, transaction);
		}
		handleDomainID();
	}

	public PersistentConsolidationArea(LogConstructorElement element) {
		// Does not call init or write any own field.
		super(element);
	}

	public PersistentConsolidationArea(InstanceConstructorElement element) {
		super(element);
	}

	/**
	 * Writes the fields both creating constructors share. The currency support, unit support and
	 * ledger are left to the callers.
	 */
	private void init(Transaction transaction) {
		writeField(new ReferenceTargetSupport<ProfitCenterReference>(this), REFERENCE_TARGET_SUPPORT_INDEX, transaction);
		writeField(new ConsolidatableBookingEntryCounter(), BOOKING_ENTRY_COUNTER_INDEX, transaction);
		writeField(1, FIRST_MONTH_INDEX, transaction);
		writeField(false, BOOK_BALANCE_PROFIT_CENTER_SPECIFIC_INDEX, transaction);
		writeField(0, AREA_TYPE_INDEX, transaction);
	}

	@SuppressWarnings("unchecked")
	private ReferenceTargetSupport<ProfitCenterReference> getReferenceTargetSupport() {
		// Unchecked because the change manager returns an Object. The field holds only the support
		// written by init.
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
		// The unit support adds its own veto subjects before the currency entries are added.
		getFinancialUnitSupport().fillKillingVetoerSubjects(vetoables);
		vetoables.add(getCurrencySupport().getDefaultTransactionCurrency());
		vetoables.addAll(getCurrencySupport().getConfiguredCurrencyConversions());
		vetoables.addAll(getCurrencySupport().getActiveCurrencyConversions());
	}

	@NotNull
	@Override
	public ConsolidationAreaFinancialUnitSupport getFinancialUnitSupport() {
		return (ConsolidationAreaFinancialUnitSupport) readField(FINANCIAL_UNIT_SUPPORT_INDEX, Transaction.current());
	}

	/** Creates the default consolidation unit standing for the dimension element. */
	public void initDefaultConsolidationUnit(@NotNull NameData nameData, @NotNull PersistentConsolidationDimensionElement dimensionElement) {
		getFinancialUnitSupport().initDefaultConsolidationUnit(nameData, dimensionElement);
	}

	/** The type of the area (group or participations); its creation passes none, so it stays 0 unless read back. */
	public int getConsolidationAreaType() {
		// The stored Integer is unboxed, so an unwritten field would fail here with a
		// NullPointerException.
		return (Integer) readField(AREA_TYPE_INDEX, Transaction.current());
	}

	// --- units

	@NotNull
	@Override
	public ConsolidationUnit getDefaultProfitCenter() {
		return getFinancialUnitSupport().getDefaultFinancialUnit();
	}

	/** The consolidation units in the tree below this area, depth first. */
	private List<ConsolidationUnit> getConsolidationUnits() {
		// Builds a new list on each call by filtering the depth-first walk of the whole subtree to
		// consolidation units.
		List<ConsolidationUnit> result = new ArrayList<>();
		Iterator<ConsolidationAreaElement> all = ChildParentSupport.createDepthTreeIterator((ConsolidationAreaElement) this);
		while (all.hasNext()) {
			ConsolidationAreaElement element = all.next();
			if (element instanceof ConsolidationUnit) {
				result.add((ConsolidationUnit) element);
			}
		}
		return result;
	}

	/** Whether a unit of this area stands for the dimension element. */
	public boolean containsReference(@NotNull PersistentConsolidationDimensionElement element) {
		// Scans every unit on each call, so the cost grows with the size of the tree.
		for (ConsolidationUnit unit : getConsolidationUnits()) {
			if (element.equals(unit.getConsolidationDimensionElement())) {
				return true;
			}
		}
		return false;
	}

	@NotNull
	@Override
	public Iterator<ProfitCenter> getAllProfitCenters() {
		// The units are copied into a new list only to widen the element type; changing it does
		// not touch the area.
		return new ArrayList<ProfitCenter>(getConsolidationUnits()).iterator();
	}

	@NotNull
	@Override
	public Iterator<FinancialUnit> getAllFinancialUnits() {
		return new ArrayList<FinancialUnit>(getConsolidationUnits()).iterator();
	}

	/** The dimension whose elements the units of this area stand for. */
	@NotNull
	@Override
	public ConsolidationDimension findConsolidationDimension() {
		// The dimension is reached through the default unit's dimension element, so it needs a
		// default unit.
		return getDefaultProfitCenter().getConsolidationDimensionElement().findConsolidationDimension();
	}

	@Override
	public void referenceCreated(@NotNull ProfitCenterReference<ConsolidationAreaElement, ?> reference) {
		// Only references whose target is this area are added. The list itself does not check for
		// duplicates.
		if (reference.getTarget() == this) {
			addReference(reference);
		}
	}

	@Override
	public void referenceKilled(@NotNull ProfitCenterReference<ConsolidationAreaElement, ?> reference) {
		// Removes the reference only if it is present, so a second notice for the same reference
		// does nothing.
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
		// Accepts 1 to 12 only. For example, 0 or 13 throws before anything is written.
		if (month < 1 || month > 12) {
			throw new IllegalArgumentException("month out of range: " + month);
		}
		writeField(month, FIRST_MONTH_INDEX, Transaction.current());
		// Each setter schedules a model edit event right after writing its field.
		scheduleModelEditEvent();
	}

	@Override
	public boolean isBookBalanceProfitCenterSpecific() {
		return (Boolean) readField(BOOK_BALANCE_PROFIT_CENTER_SPECIFIC_INDEX, Transaction.current());
	}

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
	public ConsolidationArea getFinancialArea() {
		return this;
	}

	@NotNull
	@Override
	public Set<Permission> getWriteAccessPermissions() {
		// Copies the superclass permissions into a new set before adding the group modification
		// permission, so the superclass set is not changed.
		Set<Permission> permissions = new HashSet<>(super.getWriteAccessPermissions());
		permissions.add(SummaPermissions.LegalEntityPermissions.MODIFY_GROUPS_AND_BENS);
		return permissions;
	}

	/** Whether the area is being killed right now. */
	public boolean isWithinKillContext() {
		return withinKillContext;
	}

	/** Its children's reasons as its kill sees them: the default unit it vetoes goes with it. */
	@Override
	protected void fillWithKillRejectingReasons(@NotNull List<MediaBlock> details) {
		// Saves the old flag and puts it back in finally, so a call made during doKill leaves the
		// flag true.
		boolean within = withinKillContext;
		withinKillContext = true;
		try {
			super.fillWithKillRejectingReasons(details);
		} finally {
			withinKillContext = within;
		}
	}

	/** Tells the audit trails that this area is one of the areas they check. */
	public void updateRelevantAuditTrail() {
		scheduleModelEditEvent();
	}

	// --- bookings

	@Override
	public boolean hasNoBookingEntry() {
		// Asks the counter whether any booking is present and negates the answer.
		return !getBookingEntryCounter().isBookingPresent();
	}

	/** The time levels on which elements of this area are booked. */
	public Set<TimeLevel> getBookedTimeLevels() {
		return getBookingEntryCounter().getBookedTimeLevels();
	}

	@Override
	public PersistentMap<TimeLevel, Integer> removeCounterFor(ConsolidatableElement element) {
		return getBookingEntryCounter().removeCounterFor(element);
	}

	@Override
	public void addCounterFor(ConsolidatableElement element, PersistentMap<TimeLevel, Integer> counter) {
		getBookingEntryCounter().addCounterFor(element, counter);
	}

	@Override
	public void doHandleRequired(BookingEntryOptimizationDetailHandler.OptimizationReason reason, BookingEntry entry,
			AbstractConsolidatableElement child) {
		getBookingEntryCounter().handleRequired(reason, entry, child);
	}

	@Override
	public Iterator<FinancialValueHolder> getValueChildren() {
		List<FinancialValueHolder> result = new ArrayList<>();
		// Covers only direct children, not the whole subtree, keeping those that hold financial
		// values.
		getChildParentSupport().getChildIterator().forEachRemaining(child -> {
			if (child instanceof FinancialValueHolder) {
				result.add((FinancialValueHolder) child);
			}
		});
		return result.iterator();
	}

	// --- references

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

	/**
	 * The sorted order is passed on to the reference target support.
	 */
	public void handleSort(List<ConsolidationAreaElement> elementsSorted) {
		getReferenceTargetSupport().handleSort(elementsSorted);
	}

	public List<FinancialConsolidatable> getFinancialConsolidatables() {
		List<FinancialConsolidatable> result = new ArrayList<>();
		// Casts each reference, so any reference that is not FinancialConsolidatable throws a
		// ClassCastException.
		for (ProfitCenterReference reference : getReferences()) {
			result.add((FinancialConsolidatable) reference);
		}
		return result;
	}

	public Set<? extends UsageOwner> getUsedObjects() {
		// Returns a fresh empty set on each call.
		return new HashSet<UsageOwner>();
	}

	public Iterator<? extends ElementUser> getPossibleElementUsers() {
		// The references to this area are its possible users.
		return getReferences().iterator();
	}

	@Override
	public boolean setName(NameData nameData, boolean sendEvents) {
		boolean changed = super.setName(nameData, sendEvents);
		// The guard reads the raw field, which is null until a reference support has been
		// assigned. A rename before then is not passed on to the references.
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
	public DefaultChildParentSupport<ConsolidationAreaElement> createChildParentSupport(
			@NotNull ChildParentSupportHolder<ConsolidationAreaElement> holder) {
		// The holder is cast to this class, so only a PersistentConsolidationArea may be passed.
		return new PersistentConsolidationAreaChildParentSupport((PersistentConsolidationArea) holder);
	}

	@Override
	protected WorkspaceDelegate<ConsolidationAreaElement> getAreaWorkspaceDelegate() {
		return ConsolidationAreaElementWorkspaceDelegate.CONSOLIDATION_AREA_ELEMENT_WORKSPACE_DELEGATE;
	}

	@NotNull
	@Override
	public ConsolidationAreaTreeDataNode createTreeDataNode() {
		// Uses the area's own symbol and row format.
		return createTreeDataNode(getSymbol(), getRowFormatID());
	}

	@NotNull
	@Override
	public ConsolidationAreaTreeDataNode createTreeDataNode(@NotNull Symbol symbol, int rowFormatID) {
		// With no default unit yet, both the unit ID and the dimension element ID are sent as -1.
		ConsolidationUnit defaultUnit = getFinancialUnitSupport().getDefaultFinancialUnit();
		// the node takes (as its financial area super class) the delegate class, ledger, currency and default unit
		ConsolidationAreaTreeDataNode node = new ConsolidationAreaTreeDataNode(getObjectID(), (NameData) getGlobalName(), getClass().getName(),
				getGeneralLedger().getObjectID(), getCurrencySupport().getDefaultTransactionCurrency().getObjectID(),
				defaultUnit == null ? -1 : defaultUnit.getObjectID(),
				defaultUnit == null ? -1 : defaultUnit.getConsolidationDimensionElement().getObjectID(), IdentifiableUtil.getURIPath(this));
		node.setFirstMonthOfFinancialYear(getFirstMonthOfFinancialYear());
		node.setSymbol(symbol);
		node.setRowFormatID(rowFormatID);
		// The child parent support adds the children once the node's own values are set.
		getChildParentSupport().fillTreeDataNode(node);
		node.setShowChangeEventProtocolEnabled();
		return node;
	}

	@NotNull
	@Override
	public Map<String, Object> getPanelData() {
		Map<String, Object> panelData = super.getPanelData();
		panelData.put("firstMonthOfFinancialYear", getFirstMonthOfFinancialYear());
		panelData.put("consolidationAreaType", getConsolidationAreaType());
		getFinancialUnitSupport().fillPanelData(panelData);
		getCurrencySupport().fillPanelData(panelData);
		panelData.put("generalLedger", getGeneralLedger().createIdentifiableView());
		panelData.put("consolidationDimension", findConsolidationDimension().createIdentifiableView());
		List<ConsolidationUnit> units = getConsolidationUnits();
		// The first flag is true once bookings exist, and the second is true when there is more
		// than one unit. Three units with bookings give true, true; a single unit without bookings
		// gives false, false.
		panelData.put("defaultProfitCenterContainer", getFinancialUnitSupport().createDefaultProfitCenterContainer(!hasNoBookingEntry(), units.size() > 1));
		// One name cell per unit, in the depth-first order of getConsolidationUnits.
		SimpleTableReport unitReport = new SimpleTableReport();
		unitReport.addLeftColumn(UIText.DE("Konsolidierungseinheit"));
		for (ConsolidationUnit unit : units) {
			AccountingAreaServletReportHelper.addNameCell(unitReport.addRow(), unit);
		}
		panelData.put("consolidationUnitReport", unitReport);
		return panelData;
	}

	/** Takes back the name, symbol, format, description, attributes, currency and rate tables the panel edits. */
	@Override
	public void setPanelData(Map<String, Object> data) {
		super.setPanelData(data);
		// Only the currency support takes extra values. Month, type and ledger are shown in the
		// panel but not read back here.
		getCurrencySupport().setPanelData(data);
	}

	@NotNull
	@Override
	public UIName getType() {
		return UIName.DE("Konsolidierungskreis");
	}

	public short getChangeEventCategoryID() {
		return 145;
	}

	@Override
	public ConsolidatableElementMetaData getMetaData() {
		return ConsolidationAreaElementMetaData.CONSOLIDATION_AREA;
	}

	@NotNull
	@Override
	public ConsolidationAreaElement createCopy(@NotNull ConsolidationAreaElement newParent, Set<OptionalStructureChangeHint> hints) {
		// Areas cannot be copied; every call throws.
		throw new UnsupportedOperationException("Not supported for " + getClass().getName());
	}

	@Override
	public ConsolidationArea getCastedInstance() {
		return this;
	}

	@Override
	protected void doKill(Set<OptionalStructureChangeHint> hints) {
		// The flag is set before anything is killed and cleared in finally, even when a step
		// throws.
		withinKillContext = true;
		try {
			// Journals go first, then references, then all children. The area's own kill in super
			// comes last.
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
		// Attribute and child names must match the ones the LNElement constructor reads, or a
		// restore falls back to defaults.
		element.setAttribute("generalLedgerOID", XMLUtil.toString(getGeneralLedger().getObjectID()));
		element.setAttribute("firstMonthOfFinancialYear", XMLUtil.toString(getFirstMonthOfFinancialYear()));
		element.setAttribute("bookBalanceProfitCenterSpecific", XMLUtil.toString(isBookBalanceProfitCenterSpecific()));
		element.setAttribute("consolidationAreaType", XMLUtil.toString(getConsolidationAreaType()));
		Account account = getCancelCarryForwardAccount();
		// The account attribute is written only when an account is set, which matches the restore
		// constructor's containsAttribute check.
		if (account != null) {
			element.setAttribute("cancelCarryForwardAccountOID", XMLUtil.toString(account.getObjectID()));
		}
		element.addChild(getCurrencySupport().getXMLElement("currencySupport"));
		element.addChild(getFinancialUnitSupport().getXMLElement("financialUnitSupport"));
		return element;
	}

	@Override
	public Object _ln_getFieldValue(int i) {
		// Turns the global index into an own index. With 20 superclass fields, index 24 gives own
		// index 4, which is the general ledger; a negative result belongs to the superclass.
		int own = i - super._ln_getFieldCount();
		if (own < 0) {
			return super._ln_getFieldValue(i);
		}
		switch (own) {
			case REFERENCE_TARGET_SUPPORT_INDEX:
				return referenceTargetSupport;
			case BOOKING_ENTRY_COUNTER_INDEX:
				return bookingEntryCounter;
			case CURRENCY_SUPPORT_INDEX:
				return currencySupport;
			case FINANCIAL_UNIT_SUPPORT_INDEX:
				return financialUnitSupport;
			case GENERAL_LEDGER_INDEX:
				return generalLedger;
			case FIRST_MONTH_INDEX:
				return firstMonthOfFinancialYear;
			case CANCEL_CARRY_FORWARD_ACCOUNT_INDEX:
				return cancelCarryForwardAccount;
			case BOOK_BALANCE_PROFIT_CENTER_SPECIFIC_INDEX:
				return bookBalanceProfitCenterSpecific;
			case AREA_TYPE_INDEX:
				return consolidationAreaType;
			default:
				// Reached for an index past this class's own fields.
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void _ln_setFieldValue(int i, Object o) {
		// Uses the same offset as _ln_getFieldValue, so both map an index to the same field.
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
			case CURRENCY_SUPPORT_INDEX:
				currencySupport = (FinancialAreaCurrencySupport) o;
				return;
			case FINANCIAL_UNIT_SUPPORT_INDEX:
				financialUnitSupport = (ConsolidationAreaFinancialUnitSupport) o;
				return;
			case GENERAL_LEDGER_INDEX:
				generalLedger = (GeneralLedger) o;
				return;
			case FIRST_MONTH_INDEX:
				firstMonthOfFinancialYear = (Integer) o;
				return;
			case CANCEL_CARRY_FORWARD_ACCOUNT_INDEX:
				cancelCarryForwardAccount = (Account) o;
				return;
			case BOOK_BALANCE_PROFIT_CENTER_SPECIFIC_INDEX:
				bookBalanceProfitCenterSpecific = (Boolean) o;
				return;
			case AREA_TYPE_INDEX:
				consolidationAreaType = (Integer) o;
				return;
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		// The own fields follow all superclass fields.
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
			case AREA_TYPE_INDEX:
				return "consolidationAreaType";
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
		// None of this class's own fields is swapped.
		if (own < OWN_FIELD_COUNT) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + i);
	}

	private Object readField(int field, Transaction transaction) {
		// Adds the superclass field count, so own index 0 maps to the first index after the
		// superclass fields.
		return _ln_getChangeManager(transaction).getFieldValue(this, field + super._ln_getFieldCount(), transaction);
	}

	private void writeField(Object value, int field, Transaction transaction) {
		// Writes through the change manager of the given transaction, using the same offset as
		// readField.
		_ln_getChangeManager(transaction).setFieldValue(this, field + super._ln_getFieldCount(), value, transaction);
	}
}
