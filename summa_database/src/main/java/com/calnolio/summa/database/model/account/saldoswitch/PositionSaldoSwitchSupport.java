/*
 * Keeps the position saldo switches as one persistent list of entries. Each entry holds a debit
 * and a credit saldo switch account, whose parent positions are the two positions of the switch,
 * plus its consolidation area map and booking information. A position is resolved to its entry by
 * scanning the list and comparing both accounts' parent positions; enablePositionSaldoSwitch
 * rejects positions already in a switch. Enabling validates, creates both accounts, adds the
 * entry, prepares the values and recalculates. Disabling removes the entry before the vetoes are
 * refreshed, so its accounts can be killed, and then cleans up both positions. The remaining
 * methods resolve a position, or an account's parent, to its entry and side, and build the panel
 * container; the list is read through the current transaction's change manager.
 */
package com.calnolio.summa.database.model.account.saldoswitch;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.identifiable.server.modelaccess.IllegalUserActionException;
import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.summa.database.accountvalue.database.ValueDatabaseFacade;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.account.TechnicalAccountNameConfig;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.ledger.RecalculateSinglePositionSaldoSwitchEnhancer;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.ConsolidationAccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationElement;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationGroup;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.database.model.financial.ledger.LedgerPosition;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.container.ParentPositionChangeProperties;
import com.calnolio.summa.shared.container.PositionSaldoSwitchContainer;
import com.calnolio.summa.shared.container.saldoswitch.SaldoSwitchBookingInformationContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.base.FinancialAreaTreeDataNode;
import com.calnolio.summa.shared.positionelement.PositionTreeDataNode;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.base_data.i18n.UITextBlock;
import ln.base_data.text.Name;
import ln.base_util.StringUtil;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.collections.PersistentArrayList;
import ln.imdb.persistent.collections.PersistentList;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoable;
import ln.imdb.veto.KillingVetoableSet;
import ln.xml.LNElement;

/**
 * The position saldo switches of the ledgers. Each entry joins a debit and a credit position
 * through one saldo switch account below each of them; the saldo of both positions together is
 * shown on the side its sign belongs to. A switch may also work per consolidation group, in the
 * consolidation accounting area chosen for that group.
 */
@Persistent
public class PositionSaldoSwitchSupport extends DefaultPersistentObject implements DefaultObjectGraphMember {

	/** The technical account name config of the saldo switch accounts ("Positionskonto - %1"). */
	private static final long POSITION_ACCOUNT_NAME_CONFIG_OID = 3901L;

	/**
	 * Index of the only field for the change manager and the _ln_ accessors; FIELD_COUNT must stay
	 * 1 while only ENTRIES_INDEX is handled.
	 */
	private static final int ENTRIES_INDEX = 0;
	private static final int FIELD_COUNT = 1;

	/**
	 * Set by _ln_setFieldValue; the methods of this class use entries(), which reads the current
	 * transaction's value.
	 */
	private PersistentList<PositionSaldoSwitchEntry> entries;

	/**
	 * Creates the empty list inside the current transaction, so it needs an active transaction.
	 */
	PositionSaldoSwitchSupport() {
		super();
		setFieldValueAt(new PersistentArrayList<>(), ENTRIES_INDEX, Transaction.current());
	}

	// ---- creating, changing, removing ---------------------------------------------------------

	/** Creates the saldo switch accounts below both positions of the container and the entry joining them. */
	void enablePositionSaldoSwitch(PositionSaldoSwitchContainer container) {
		// The container carries views; both are resolved to the stored identifiables, and null
		// comes back when none is found.
		FinancialPosition debitPosition = (FinancialPosition) SarahServerUtil.getIdentifiableOrNull(container.getDebitPosition());
		FinancialPosition creditPosition = (FinancialPosition) SarahServerUtil.getIdentifiableOrNull(container.getCreditPosition());
		// Both positions must exist and differ; the same position on both sides is rejected.
		if (debitPosition == null || creditPosition == null || debitPosition.equals(creditPosition)) {
			throw new IllegalArgumentException("snh: a position saldo switch needs two different positions");
		}
		// A position already on either side of any switch is rejected.
		if (isSaldoSwitchPosition(debitPosition) || isSaldoSwitchPosition(creditPosition)) {
			throw new IllegalStateException("snh: position already belongs to a saldo switch");
		}
		SaldoSwitchValueHolderValidator.validate(debitPosition);
		SaldoSwitchValueHolderValidator.validate(creditPosition);
		// A NIL text block means no dependency cycle was found; any other block is raised as a
		// user error carrying that text.
		UITextBlock cycle = SaldoSwitchValueHolderValidator.checkForPositionSaldoSwitchDependencyCycle(container);
		if (!cycle.isNIL()) {
			throw new IllegalUserActionException((Data) cycle);
		}
		// The accounts are created only after every check has passed, so a rejected call creates
		// nothing.
		BookableAccount debitAccount = createSaldoSwitchAccount(debitPosition);
		BookableAccount creditAccount = createSaldoSwitchAccount(creditPosition);
		PositionSaldoSwitchEntry entry = new PositionSaldoSwitchEntry(debitAccount, creditAccount,
				toConsolidationAreaMap(container), new SaldoSwitchBookingInformation(container.getSaldoSwitchBookingInformationContainer()));
		entries().add(entry);
		// the saldi booked before the switch are its starting values, switched at once
		ValueDatabaseFacade.prepareDatabaseValuesForSaldoSwitch(debitPosition);
		ValueDatabaseFacade.prepareDatabaseValuesForSaldoSwitch(creditPosition);
		// The recalculation runs on the two new accounts, after their positions have been
		// prepared.
		RecalculateSinglePositionSaldoSwitchEnhancer.recalculateLedgerPositionSaldoSwitchEnhancer(debitAccount, creditAccount, false);
	}

	/**
	 * Only adds the entry; it runs no validation, no cycle check, no value preparation and no
	 * recalculation.
	 */
	void createPositionSaldoSwitchFromXML(BookableAccount debitAccount, BookableAccount creditAccount,
			Map<OrganisationGroup, ConsolidationAccountingArea> consolidationAreaMap, SaldoSwitchBookingInformation bookingInformation) {
		entries().add(new PositionSaldoSwitchEntry(debitAccount, creditAccount, consolidationAreaMap, bookingInformation));
	}

	/**
	 * Takes the container's booking information and consolidation areas. A change made from the
	 * activation position (reduced mode) takes the container's activation value type as it is;
	 * made from the opposite position it stands for the other side.
	 */
	void modifyPositionSaldoSwitch(PositionSaldoSwitchContainer container, boolean reducedModificationMode, FinancialPosition oldDebitPosition) {
		// Since entryOrNull matches either side, the old debit position finds the entry even when
		// it is now the credit side of the container.
		PositionSaldoSwitchEntry entry = entryOrThrow(oldDebitPosition);
		entry.matchesContainer(container, reducedModificationMode);
		// The accounts stay the same, so the switch is recalculated on the entry's existing debit
		// and credit accounts.
		RecalculateSinglePositionSaldoSwitchEnhancer.recalculateLedgerPositionSaldoSwitchEnhancer(entry.getDebitAccount(), entry.getCreditAccount(), false);
	}

	/** The transaction types chosen for the side of the given position no longer fit; they fall back to the defaults. */
	void transactionCategoryChanged(FinancialPosition position) {
		PositionSaldoSwitchEntry entry = entryOrThrow(position);
		// The side passed to the entry is true when the position is the parent of the entry's
		// debit account, and false otherwise.
		entry.resetTransactionType(isDebitSide(entry, position));
	}

	void disablePositionSaldoSwitch(FinancialPosition position) {
		PositionSaldoSwitchEntry entry = entryOrThrow(position);
		entries().remove(entry);
		// The handler's vetoes still hold the entry's accounts until they are asked again.
		LedgerSaldoSwitchHandler.getInstance().fireVetoerModified();
		// Both positions are read before killAccounts, so the cleanup below still has them.
		FinancialPosition debitPosition = entry.getDebitAccount().getParentPosition();
		FinancialPosition creditPosition = entry.getCreditAccount().getParentPosition();
		entry.killAccounts();
		// the positions show their plain saldi again; a later switch starts from them anew
		ValueDatabaseFacade.cleanUpDatabase(debitPosition);
		ValueDatabaseFacade.cleanUpDatabase(creditPosition);
	}

	// ---- queries ------------------------------------------------------------------------------

	boolean isSaldoSwitchPosition(FinancialPosition position) {
		// A null position gives false instead of reaching entryOrNull.
		return position != null && entryOrNull(position) != null;
	}

	void checkSaldoSwitchPosition(FinancialPosition position) {
		if (!isSaldoSwitchPosition(position)) {
			throw new IllegalStateException("snh: position " + position + " doesn't belong to a saldo switch");
		}
	}

	/**
	 * Compares the account with both accounts of every entry; other accounts below a switch
	 * position give false.
	 */
	boolean isPositionSaldoSwitchAccount(Account account) {
		for (PositionSaldoSwitchEntry entry : entries()) {
			if (account.equals(entry.getDebitAccount()) || account.equals(entry.getCreditAccount())) {
				return true;
			}
		}
		return false;
	}

	/** A positive (or zero) amount is a debit booking on the given account, a negative one a credit booking. */
	TransactionType getTransactionTypeFor(BookableAccount account, long amount) {
		// The account's parent position picks the entry and the side; an account whose parent is
		// in no switch throws.
		PositionSaldoSwitchEntry entry = entryOrThrow(account.getParentPosition());
		SaldoSwitchBookingInformation info = entry.getSaldoSwitchBookingInformation();
		if (isDebitSide(entry, account.getParentPosition())) {
			// An amount of 0 takes the debit-booking branch, just like a positive amount.
			return amount >= 0 ? info.getDebitTransactionTypeForDebitAccount() : info.getCreditTransactionTypeForDebitAccount();
		}
		return amount >= 0 ? info.getDebitTransactionTypeForCreditAccount() : info.getCreditTransactionTypeForCreditAccount();
	}

	BookableAccount getDebitAccount(FinancialPosition position) {
		return entryOrThrow(position).getDebitAccount();
	}

	BookableAccount getCreditAccount(FinancialPosition position) {
		return entryOrThrow(position).getCreditAccount();
	}

	/** The saldo switch account below the given position; null for a position without saldo switch. */
	BookableAccount getSaldoSwitchPositionChildAccount(FinancialPosition position) {
		// A null or unknown position yields null instead of throwing, unlike getDebitAccount and
		// getCreditAccount.
		PositionSaldoSwitchEntry entry = position == null ? null : entryOrNull(position);
		if (entry == null) {
			return null;
		}
		return isDebitSide(entry, position) ? entry.getDebitAccount() : entry.getCreditAccount();
	}

	FinancialPosition getActivationPosition(FinancialPosition position) {
		return entryOrThrow(position).getActivationPosition();
	}

	FinancialPosition getOppositePositionOrNull(FinancialPosition position) {
		PositionSaldoSwitchEntry entry = position == null ? null : entryOrNull(position);
		if (entry == null) {
			return null;
		}
		// For a switch between D and C, D gives C, C gives D, and any other position gives null.
		return isDebitSide(entry, position) ? entry.getCreditAccount().getParentPosition() : entry.getDebitAccount().getParentPosition();
	}

	SaldoSwitchBookingInformation getSaldoSwitchBookingInformation(FinancialPosition position) {
		return entryOrThrow(position).getSaldoSwitchBookingInformation();
	}

	boolean isPerLegalEntityPartner(FinancialPosition position) {
		return entryOrThrow(position).isPerLegalEntityPartner();
	}

	/** Fills the configured name with the position's name. */
	String getPositionAccountName(FinancialPosition position) {
		TechnicalAccountNameConfig config = (TechnicalAccountNameConfig) IdentifiableManager.current()
				.getIdentifiableThrowRuntimeException(POSITION_ACCOUNT_NAME_CONFIG_OID);
		// Only %1 is replaced, with the position's name.
		return StringUtil.replace(config.getNameData().getGlobalName().stringValue(), "%1", position.getNameAsString());
	}

	Set<FinancialPosition> getAllDebitSaldoSwitchPositions() {
		Set<FinancialPosition> result = new LinkedHashSet<>();
		for (PositionSaldoSwitchEntry entry : entries()) {
			// One position per entry, in list order; credit positions are left out.
			result.add(entry.getDebitAccount().getParentPosition());
		}
		return result;
	}

	/**
	 * The saldo switch positions from the given value holder upwards, the nearest first. An account
	 * starts at its parent position.
	 */
	LinkedHashSet<FinancialPosition> getAllSaldoSwitchParentPositionsIncludingItself(ValueHolder valueHolder) {
		LinkedHashSet<FinancialPosition> result = new LinkedHashSet<>();
		// An account starts at its parent and a position at itself; any other value holder gives
		// an empty set.
		FinancialPosition position = valueHolder instanceof Account ? ((Account) valueHolder).getParentPosition()
				: valueHolder instanceof FinancialPosition ? (FinancialPosition) valueHolder : null;
		// Climbs until getParent returns null. Each step scans the whole list, so the cost is tree
		// depth times the number of entries.
		while (position != null) {
			if (isSaldoSwitchPosition(position)) {
				result.add(position);
			}
			position = position.getParent();
		}
		return result;
	}

	// ---- consolidation ------------------------------------------------------------------------

	boolean isConsolidationPositionSaldoSwitch(FinancialPosition position) {
		PositionSaldoSwitchEntry entry = position == null ? null : entryOrNull(position);
		// A switch counts as a consolidation switch only when at least one group is chosen.
		return entry != null && !entry.getConsolidationGroups().isEmpty();
	}

	boolean isConsolidationSaldoSwitchActivatedFor(OrganisationGroup group) {
		// True as soon as any entry works in the group.
		for (PositionSaldoSwitchEntry entry : entries()) {
			if (entry.getConsolidationGroups().contains(group)) {
				return true;
			}
		}
		return false;
	}

	boolean isConsolidationSaldoSwitchActivatedFor(ConsolidationAccountingArea area) {
		// True as soon as any entry uses the area.
		for (PositionSaldoSwitchEntry entry : entries()) {
			if (entry.getConsolidationAreas().contains(area)) {
				return true;
			}
		}
		return false;
	}

	boolean isConsolidationSaldoSwitchActivatedFor(OrganisationGroup group, FinancialPosition position) {
		// Unlike the neighbouring lookups, there is no null check here, so position must be
		// non-null; entryOrNull calls equals on it.
		PositionSaldoSwitchEntry entry = entryOrNull(position);
		return entry != null && entry.getConsolidationGroups().contains(group);
	}

	Collection<ConsolidationAccountingArea> getConsolidationAccountingAreas(FinancialPosition position) {
		PositionSaldoSwitchEntry entry = position == null ? null : entryOrNull(position);
		// Returns an empty collection rather than null for a position without a switch.
		return entry == null ? Collections.emptyList() : entry.getConsolidationAreas();
	}

	Set<OrganisationGroup> getConsolidationGroups(FinancialPosition position) {
		PositionSaldoSwitchEntry entry = position == null ? null : entryOrNull(position);
		return entry == null ? Collections.emptySet() : entry.getConsolidationGroups();
	}

	/** The area chosen for the given group; null where the position has no saldo switch or the group none. */
	ConsolidationAccountingArea getConsolidationAccountingAreaOrNullFor(FinancialPosition position, FinancialValueHolder group) {
		PositionSaldoSwitchEntry entry = position == null ? null : entryOrNull(position);
		// Returns null both for a position without a switch and for a group the entry has no area
		// for.
		return entry == null ? null : entry.getConsolidationAccountingArea(group);
	}

	/** The debit positions of the switches that use the given area. */
	Set<FinancialPosition> retrievePositionsForConsolidationSaldoSwitch(ConsolidationAccountingArea area) {
		Set<FinancialPosition> result = new LinkedHashSet<>();
		for (PositionSaldoSwitchEntry entry : entries()) {
			if (entry.getConsolidationAreas().contains(area)) {
				// Only the debit position of each matching entry is collected.
				result.add(entry.getDebitAccount().getParentPosition());
			}
		}
		return result;
	}

	/** For each switch, its debit position with those of the given groups the switch works in; switches with none are left out. */
	Map<FinancialPosition, Set<OrganisationGroup>> retrieveDebitPositionsToConsolidationGroupsSubset(Set<OrganisationGroup> groups) {
		Map<FinancialPosition, Set<OrganisationGroup>> result = new LinkedHashMap<>();
		for (PositionSaldoSwitchEntry entry : entries()) {
			// The result holds only the intersection; for entry groups {G1, G2} and given groups
			// {G2, G3}, the debit position maps to {G2}.
			Set<OrganisationGroup> subset = entry.getConsolidationGroups().stream().filter(groups::contains).collect(Collectors.toSet());
			if (!subset.isEmpty()) {
				result.put(entry.getDebitAccount().getParentPosition(), subset);
			}
		}
		return result;
	}

	// ---- containers ---------------------------------------------------------------------------

	/** Every saldo switch position (debit and credit side); the map is filled with the entry of each. */
	List<FinancialPosition> retrieveSaldoSwitchPositions(Map<FinancialPosition, PositionSaldoSwitchEntry> entryByPosition) {
		List<FinancialPosition> result = new ArrayList<>();
		for (PositionSaldoSwitchEntry entry : entries()) {
			// Both positions of each entry are added, and the caller's map gets each of them
			// mapped to that entry as a side effect.
			for (FinancialPosition position : new FinancialPosition[]{entry.getDebitAccount().getParentPosition(), entry.getCreditAccount().getParentPosition()}) {
				result.add(position);
				entryByPosition.put(position, entry);
			}
		}
		return result;
	}

	/**
	 * The state of the selected position for its panel: its switch with both positions, booking
	 * information and chosen areas, or, without a switch, the position on its own side and one
	 * consolidation entry per group of its position model.
	 */
	PositionSaldoSwitchContainer createPositionSaldoSwitchContainer(LedgerPosition selectedPosition, List<FinancialPosition> saldoSwitchPositions) {
		FinancialPosition selected = selectedPosition;
		// The entry is looked up only when the selected position is in the given list. A position
		// missing from that list is shown as one without a switch, even if it has one.
		PositionSaldoSwitchEntry entry = saldoSwitchPositions.contains(selected) ? entryOrNull(selected) : null;
		Map<OrganisationGroup, ConsolidationAccountingArea> chosenAreas = entry == null ? Collections.emptyMap() : entry.getConsolidationAreaMap();
		List<PositionSaldoSwitchContainer.ConsolidationEntry> consolidationEntries = new ArrayList<>();
		// One consolidation entry per group whose position model is the selected position's, found
		// by walking the whole organisation tree.
		for (OrganisationGroup group : collectGroups(selected)) {
			List<FinancialAreaTreeDataNode> areas = new ArrayList<>();
			FinancialAreaTreeDataNode chosen = null;
			// Only consolidation accounting areas are offered. chosen stays null when the entry
			// chose no area for this group or there is no entry.
			for (Iterator<FinancialArea> it = group.getAllRelatedFinancialAreas(); it.hasNext(); ) {
				FinancialArea area = it.next();
				if (area instanceof ConsolidationAccountingArea) {
					FinancialAreaTreeDataNode node = area.createTreeDataNode();
					areas.add(node);
					if (area.equals(chosenAreas.get(group))) {
						chosen = node;
					}
				}
			}
			PositionSaldoSwitchContainer.ConsolidationEntry consolidationEntry =
					new PositionSaldoSwitchContainer.ConsolidationEntry(group.createIdentifiableView(), areas);
			consolidationEntry.setSelectedConsolidatable(chosen);
			consolidationEntries.add(consolidationEntry);
		}
		PositionSaldoSwitchContainer container;
		// With a switch, both positions are shown and it is marked active.
		if (entry != null) {
			container = new PositionSaldoSwitchContainer(view(entry.getDebitAccount().getParentPosition()),
					view(entry.getCreditAccount().getParentPosition()), consolidationEntries);
			container.setSaldoSwitchActivated(true);
			container.setSaldoSwitchBookingInformationContainer(entry.getSaldoSwitchBookingInformation().createContainer());
		} else {
			// Without a switch, a CREDIT position fills only the credit slot; any other type fills
			// only the debit slot.
			boolean credit = selectedPosition.getDebitCreditType() == DebitCreditType.CREDIT;
			container = new PositionSaldoSwitchContainer(credit ? null : view(selected), credit ? view(selected) : null, consolidationEntries);
			// The defaults of a new booking information (see SaldoSwitchBookingInformation()).
			IdentifiableView defaultType = SummaRoot.current().getTransactionTypeModel().getDefaultTransactionType().createIdentifiableView();
			// All four transaction types get the default type, with DEBIT as the activation value
			// type.
			container.setSaldoSwitchBookingInformationContainer(new SaldoSwitchBookingInformationContainer(
					defaultType, defaultType, defaultType, defaultType, DebitCreditType.DEBIT, true));
		}
		return container;
	}

	// ---- vetoes and XML -----------------------------------------------------------------------

	/** The accounts, positions, groups and areas of every switch may not be deleted while it is active. */
	void fillKillingVetos(KillingVetoableSet vetoables) {
		for (PositionSaldoSwitchEntry entry : entries()) {
			// The entry adds its own vetoables; the positions are added only when they implement
			// KillingVetoable.
			entry.addToVetoSet(vetoables);
			for (FinancialPosition position : new FinancialPosition[]{entry.getDebitAccount().getParentPosition(), entry.getCreditAccount().getParentPosition()}) {
				if (position instanceof KillingVetoable) {
					vetoables.add((KillingVetoable) position);
				}
			}
		}
	}

	/** The element the XML initializer of version 1.1 reads back. */
	LNElement createXMLElement(String elementName) {
		LNElement result = new LNElement(elementName);
		for (PositionSaldoSwitchEntry entry : entries()) {
			result.addChild(entry.toXMLElement("PositionSaldoSwitchEntryElement"));
		}
		return result;
	}

	// ---- helpers ------------------------------------------------------------------------------

	private BookableAccount createSaldoSwitchAccount(FinancialPosition position) {
		BookableAccount account = BookableAccount.createBookableAccountUsingPositionConfig(position, ParentPositionChangeProperties.getDefault());
		// Named from the configured pattern with the position's name.
		account.setName(Name.safeValueOf(getPositionAccountName(position)), true);
		return account;
	}

	private static PositionTreeDataNode view(FinancialPosition position) {
		// The cast relies on a position's identifiable view being a PositionTreeDataNode.
		return (PositionTreeDataNode) position.createIdentifiableView();
	}

	/** The groups of the position's model, in the order of the organisation tree. */
	private static List<OrganisationGroup> collectGroups(FinancialPosition position) {
		List<OrganisationGroup> result = new ArrayList<>();
		// Starts at the top level of the organisation tree and walks it depth first, so a group
		// comes before its descendants.
		collectGroups(SummaRoot.current().getOrganisationElementFacade().getSortableChildren(), position, result);
		return result;
	}

	private static void collectGroups(List<OrganisationElement> elements, FinancialPosition position, List<OrganisationGroup> result) {
		for (OrganisationElement element : elements) {
			// The contains check keeps a group found more than once in the tree only at its first
			// place. Position models are compared by identity.
			if (element instanceof OrganisationGroup && !result.contains(element)
					&& ((OrganisationGroup) element).getFinancialPositionModel() == position.getPositionModel()) {
				result.add((OrganisationGroup) element);
			}
			// Recurses into the children of every element, whether or not it is a group.
			collectGroups(element.getChildParentSupport().getSortableChildren(), position, result);
		}
	}

	private static Map<OrganisationGroup, ConsolidationAccountingArea> toConsolidationAreaMap(PositionSaldoSwitchContainer container) {
		Map<OrganisationGroup, ConsolidationAccountingArea> result = new HashMap<>();
		// Only container entries with a selected area are taken. Both views are resolved to stored
		// identifiables, which throws when one is missing; a repeated group keeps its last area.
		container.getConsolidationEntriesWithSelectedConsolidatablesStream().forEach(e -> result.put(
				(OrganisationGroup) IdentifiableManager.current().getIdentifiableThrowRuntimeException(e.getGroup().getObjectID()),
				(ConsolidationAccountingArea) IdentifiableManager.current().getIdentifiableThrowRuntimeException(e.getSelectedFinancialArea().getObjectID())));
		return result;
	}

	private static boolean isDebitSide(PositionSaldoSwitchEntry entry, FinancialPosition position) {
		// Any position that is not the debit parent counts as credit, so callers resolve the entry
		// from the same position first.
		return entry.getDebitAccount().getParentPosition().equals(position);
	}

	private PositionSaldoSwitchEntry entryOrNull(FinancialPosition position) {
		for (PositionSaldoSwitchEntry entry : entries()) {
			// Returns the first matching entry; since enabling rejects positions already in a
			// switch, only one should match.
			if (position.equals(entry.getDebitAccount().getParentPosition()) || position.equals(entry.getCreditAccount().getParentPosition())) {
				return entry;
			}
		}
		return null;
	}

	private PositionSaldoSwitchEntry entryOrThrow(FinancialPosition position) {
		// A null position throws the same error as an unknown one.
		PositionSaldoSwitchEntry entry = position == null ? null : entryOrNull(position);
		if (entry == null) {
			throw new IllegalStateException("snh: position " + position + " doesn't belong to a saldo switch");
		}
		return entry;
	}

	@SuppressWarnings("unchecked")
	private PersistentList<PositionSaldoSwitchEntry> entries() {
		// Read through the change manager so each transaction sees its own state of the list.
		return (PersistentList<PositionSaldoSwitchEntry>) getFieldValueAt(ENTRIES_INDEX, Transaction.current());
	}

	@Override
	public Object _ln_getFieldValue(int fieldIndex) {
		// Raw access for the persistence layer; every index other than ENTRIES_INDEX throws.
		if (fieldIndex == ENTRIES_INDEX) {
			return entries;
		}
		throw new IllegalStateException("wrong index: " + fieldIndex);
	}

	@Override
	@SuppressWarnings("unchecked")
	public void _ln_setFieldValue(int fieldIndex, Object value) {
		if (fieldIndex != ENTRIES_INDEX) {
			throw new IllegalStateException("wrong index: " + fieldIndex);
		}
		entries = (PersistentList<PositionSaldoSwitchEntry>) value;
	}

	@Override
	public int _ln_getFieldCount() {
		return FIELD_COUNT;
	}

	@Override
	public String _ln_getFieldName(int fieldIndex) {
		if (fieldIndex == ENTRIES_INDEX) {
			return "entries";
		}
		throw new IllegalStateException("wrong index: " + fieldIndex);
	}

	@Override
	public boolean _ln_isSwappedField(int fieldIndex) {
		if (fieldIndex != ENTRIES_INDEX) {
			throw new IllegalStateException("wrong index: " + fieldIndex);
		}
		return false;
	}

	private Object getFieldValueAt(int fieldIndex, Transaction transaction) {
		return _ln_getChangeManager(transaction).getFieldValue(this, fieldIndex, transaction);
	}

	private void setFieldValueAt(Object value, int fieldIndex, Transaction transaction) {
		_ln_getChangeManager(transaction).setFieldValue(this, fieldIndex, value, transaction);
	}

	/**
	 * Restore constructors: unlike the package-private constructor, they create no list; it
	 * arrives through _ln_setFieldValue.
	 */
	public PositionSaldoSwitchSupport(LogConstructorElement logElement) {
		super(logElement);
	}

	public PositionSaldoSwitchSupport(InstanceConstructorElement instantiationElement) {
		super(instantiationElement);
	}
}
