package com.calnolio.summa.database.model.account.saldoswitch;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.fi.fi_conso2.accountingarea_module.api.ConsolidationAccountingArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialValueHolder;
import com.calnolio.summa.database.model.fi.fi_conso2.organisationelement_module.api.OrganisationGroup;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.container.PositionSaldoSwitchContainer;
import com.calnolio.summa.shared.container.saldoswitch.SaldoSwitchBookingInformationContainer;

import java.util.Collection;
import java.util.Collections;
import java.util.Map;
import java.util.Set;
import java.util.stream.Collectors;

import ln.base_data.Data;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoable;
import ln.imdb.veto.KillingVetoableSet;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Describes a single position saldo switch between a debit and a credit account, together with
 * its booking information and the consolidation accounting area assigned to each consolidation
 * group.
 */
@Persistent
public class PositionSaldoSwitchEntry extends DefaultPersistentObject implements DefaultObjectGraphMember {

	/**
	 * The debit account of this saldo switch entry. This field might be swapped with the
	 * {@link #creditAccount} when the activation value type is switched.
	 */
	private BookableAccount debitAccount;

	/**
	 * The credit account of this saldo switch entry. This field might be swapped with the
	 * {@link #debitAccount} when the activation value type is switched.
	 */
	private BookableAccount creditAccount;

	/**
	 * The booking information of this saldo switch entry.
	 */
	private SaldoSwitchBookingInformation saldoSwitchBookingInformation;

	/**
	 * Maps each consolidation group to the consolidation accounting area assigned to it.
	 */
	private PersistentMap<OrganisationGroup, ConsolidationAccountingArea> consolidationAreaMap;

	/**
	 * The parent position of the account on the activation side, determined on creation.
	 */
	private FinancialPosition activationPosition;

	/**
	 * The index of the field which refers to the {@link #debitAccount} field.
	 */
	private static int debitAccountIndex = 0;

	/**
	 * The index of the field which refers to the {@link #creditAccount} field.
	 */
	private static int creditAccountIndex = 1;

	/**
	 * The index of the field which refers to the {@link #saldoSwitchBookingInformation} field.
	 */
	private static int saldoSwitchBookingInformationIndex = 2;

	/**
	 * The index of the field which refers to the {@link #consolidationAreaMap} field.
	 */
	private static int consolidationAreaMapIndex = 3;

	/**
	 * The index of the field which refers to the {@link #activationPosition} field.
	 */
	private static int activationPositionIndex = 4;

	/**
	 * The index of the field which does not refer to another field.
	 */
	private static int extraIndex = 5;

	/**
	 * Order matters. The map must exist before replaceConsolidationAreaMap fills it. The accounts
	 * must be stored before activationPosition reads them back through the getters.
	 */
	PositionSaldoSwitchEntry(BookableAccount debitAccount, BookableAccount creditAccount,
			Map<OrganisationGroup, ConsolidationAccountingArea> consolidationGroupToConsolidationAccountingAreaMap,
			SaldoSwitchBookingInformation saldoSwitchBookingInformation) {
		super();
		Transaction t = Transaction.current();
		this.consolidationAreaMap = new PersistentHashMap<>();
		setFieldValueAt(debitAccount, debitAccountIndex, t);
		setFieldValueAt(creditAccount, creditAccountIndex, t);
		this.saldoSwitchBookingInformation = saldoSwitchBookingInformation;
		// Any activation value type other than DEBIT, including null, takes the credit account's
		// parent position. It is fixed here and is not recomputed when updateFromContainer swaps
		// the accounts.
		this.activationPosition = saldoSwitchBookingInformation
				.getActivationAccountValueType() == DebitCreditType.DEBIT
						? getDebitAccount().getParentPosition()
						: getCreditAccount().getParentPosition();
		replaceConsolidationAreaMap(consolidationGroupToConsolidationAccountingAreaMap);
	}

	/**
	 * The accounts may be null after killAccounts has cleared them, so both are checked before
	 * use.
	 */
	@Override
	public String toString() {
		Transaction t = Transaction.current();
		String debitAccount =
				getDebitAccount() == null ? null : getDebitAccount().toString();
		String creditAccount =
				getCreditAccount() == null ? null : getCreditAccount().toString();
		return "PositionSaldoSwitch: " + debitAccount + "<->" + creditAccount;
	}

	/**
	 * Generates a new XML element representing this instance.
	 *
	 * @param elementName     the name to be used for the XML element
	 * @return                a XML element representing this instance
	 */
	LNElement toXMLElement(String elementName) {
		Transaction t = Transaction.current();
		LNElement result = new LNElement(elementName);
		// These attribute and child names are the ones the XML initializer reads back; renaming
		// either side breaks restore.
		result.setAttribute("debitAccount",
				XMLUtil.toString(getDebitAccount().getObjectID()));
		result.setAttribute("creditAccount",
				XMLUtil.toString(getCreditAccount().getObjectID()));
		result.addChild(saldoSwitchBookingInformation
				.getXMLElement("BookingInformationElement"));
		for (Map.Entry<OrganisationGroup, ConsolidationAccountingArea> e : consolidationAreaMap
				.entrySet()) {
			LNElement consolidationGroupEl = new LNElement(
					"consolidationGroupToConsolidationAccountingAreaEntry");
			consolidationGroupEl.setAttribute(
					"consolidationGroupOID",
					XMLUtil.toString(e.getKey().getObjectID()));
			consolidationGroupEl.setAttribute(
					"consolidationAccountingAreaOID",
					XMLUtil.toString(e.getValue().getObjectID()));
			result.addChild(consolidationGroupEl);
		}
		return result;
	}

	/**
	 * Returns the live persistent map, not a copy. Changes made by callers change this entry.
	 */
	PersistentMap<OrganisationGroup, ConsolidationAccountingArea> getConsolidationAreaMap() {
		return consolidationAreaMap;
	}

	/**
	 * Updates this instance from the given container. If the activation value type of this
	 * instance differs from the one expected by the container, the debit and credit accounts are
	 * swapped.
	 *
	 * @param container the container to update this instance from
	 * @param includesConsolidationItemChangesForConsolidationFlows whether the activation value
	 *                                                              type of the container is taken
	 *                                                              as is rather than its opposite
	 * @return          true if the debit and credit accounts were swapped
	 */
	boolean matchesContainer(PositionSaldoSwitchContainer container,
			boolean includesConsolidationItemChangesForConsolidationFlows) {
		// The swap happens exactly when the stored type differs from the target type. The target
		// is the container type when the flag is set, otherwise its opposite. Example: stored
		// DEBIT, container DEBIT, flag false: target CREDIT, so the accounts swap and CREDIT is
		// stored.
		SaldoSwitchBookingInformationContainer sbiContainer =
				container.getSaldoSwitchBookingInformationContainer();
		boolean matchesContainer = false;

		if (includesConsolidationItemChangesForConsolidationFlows
				&& saldoSwitchBookingInformation
						.getActivationAccountValueType() != sbiContainer
								.getActivationAccountValueType()) {
			matchesContainer = true;
		} else if (!includesConsolidationItemChangesForConsolidationFlows
				&& (saldoSwitchBookingInformation
						.getActivationAccountValueType() == sbiContainer
								.getActivationAccountValueType())) {
			matchesContainer = true;
		}
		// Runs on every call; only the account swap depends on the result.
		updateFromContainer(container, includesConsolidationItemChangesForConsolidationFlows,
				matchesContainer);
		return matchesContainer;
	}

	void resetTransactionType(boolean resetInheritValue) {
		saldoSwitchBookingInformation.resetTransactionType(resetInheritValue);
	}

	void addToVetoSet(KillingVetoableSet vetoSet) {
		Transaction t = Transaction.current();
		Set<Map.Entry<OrganisationGroup, ConsolidationAccountingArea>> entrySet =
				consolidationAreaMap.entrySet();

		for (Map.Entry<OrganisationGroup, ConsolidationAccountingArea> entry : entrySet) {
			// Groups and areas are cast to KillingVetoable; a key or value that does not implement
			// it throws ClassCastException.
			vetoSet.add((KillingVetoable) entry.getKey());
			vetoSet.add((KillingVetoable) entry.getValue());
		}

		vetoSet.add(getCreditAccount());
		vetoSet.add(getDebitAccount());
	}

	/**
	 * Kills the accounts which are assigned with this position saldo switch entry. Accounts which
	 * cannot be killed are notified of a name change instead.
	 */
	void killAccounts() {
		Transaction t = Transaction.current();

		// A field is cleared only after its account was actually killed. An account that is
		// already being killed or has reject reasons stays referenced and only gets
		// nameChanged(true).
		if (getDebitAccount() != null && !getDebitAccount().isKillingInProgress()
				&& getDebitAccount().getKillRejectingReasons().isEmpty()) {
			getDebitAccount().kill();
			setFieldValueAt(null, debitAccountIndex, t);
		} else if (getDebitAccount() != null) {
			getDebitAccount().nameChanged(true);
		}

		if (getCreditAccount() != null && !getCreditAccount().isKillingInProgress()
				&& getCreditAccount().getKillRejectingReasons().isEmpty()) {
			getCreditAccount().kill();
			setFieldValueAt(null, creditAccountIndex, t);
		} else if (getCreditAccount() != null) {
			getCreditAccount().nameChanged(true);
		}
	}

	BookableAccount getDebitAccount() {
		Transaction t = Transaction.current();
		return (BookableAccount) getFieldValueAt(debitAccountIndex, t);
	}

	BookableAccount getCreditAccount() {
		Transaction t = Transaction.current();
		return (BookableAccount) getFieldValueAt(creditAccountIndex, t);
	}

	boolean isPerLegalEntityPartner() {
		return saldoSwitchBookingInformation.isSaldoSwitchPerLegalEntityPartner();
	}

	SaldoSwitchBookingInformation getSaldoSwitchBookingInformation() {
		return saldoSwitchBookingInformation;
	}

	Set<OrganisationGroup> getConsolidationGroups() {
		// Unmodifiable views over the persistent map, so they reflect later replacements of its
		// contents.
		return Collections.unmodifiableSet(consolidationAreaMap.keySet());
	}

	Collection<ConsolidationAccountingArea> getConsolidationAreas() {
		return Collections.unmodifiableCollection(consolidationAreaMap.values());
	}

	ConsolidationAccountingArea
			getConsolidationAccountingArea(FinancialValueHolder consolidationGroup) {
		return consolidationAreaMap.get(consolidationGroup);
	}

	FinancialPosition getActivationPosition() {
		return activationPosition;
	}

	private void updateFromContainer(PositionSaldoSwitchContainer container,
			boolean includesConsolidationItemChangesForConsolidationFlows, boolean isSwitch) {
		Transaction t = Transaction.current();
		SaldoSwitchBookingInformationContainer sbiContainer =
				container.getSaldoSwitchBookingInformationContainer();

		// The old debit account is held in a local because the first write overwrites the debit
		// slot.
		if (isSwitch) {
			BookableAccount oldDebitAccount = getDebitAccount();
			setFieldValueAt(getCreditAccount(), debitAccountIndex, t);
			setFieldValueAt(oldDebitAccount, creditAccountIndex, t);
			saldoSwitchBookingInformation.updateActivationValueType(
					includesConsolidationItemChangesForConsolidationFlows
							? sbiContainer.getActivationAccountValueType()
							: sbiContainer.getActivationAccountValueType().getOpposite());
		}

		saldoSwitchBookingInformation.setSaldoSwitchPerLegalEntityPartner(
				sbiContainer.isSaldoSwitchPerPartnerActivated());
		saldoSwitchBookingInformation.updateTransactionTypes(sbiContainer);

		// Only entries with selected consolidatables are kept; duplicate groups make toMap throw,
		// before the old map is touched.
		Map<OrganisationGroup, ConsolidationAccountingArea> newConsolidationMap =
				container.getConsolidationEntriesWithSelectedConsolidatablesStream()
						.collect(Collectors.toMap(
								consolidationEntry -> (OrganisationGroup) IdentifiableManager
										.current().getIdentifiableThrowRuntimeException(
												consolidationEntry.getGroup().getObjectID()),
								consolidationEntry -> (ConsolidationAccountingArea) IdentifiableManager
										.current()
										.getIdentifiableThrowRuntimeException(
												consolidationEntry.getSelectedFinancialArea()
														.getObjectID())));
		replaceConsolidationAreaMap(newConsolidationMap);
	}

	/**
	 * The existing persistent map is cleared and refilled rather than replaced, so the field keeps
	 * the same map instance. An empty argument leaves it empty.
	 */
	private void replaceConsolidationAreaMap(
			Map<OrganisationGroup, ConsolidationAccountingArea> newMap) {
		consolidationAreaMap.clear();
		for (Map.Entry<OrganisationGroup, ConsolidationAccountingArea> e : newMap.entrySet()) {
			consolidationAreaMap.put(e.getKey(), e.getValue());
		}
	}

	/**
	 * Case numbers must match the static index constants and the count from _ln_getFieldCount. Any
	 * unknown index throws.
	 */
	public Object _ln_getFieldValue(int fieldIndex) {
		switch (fieldIndex) {
		case 0:
			return debitAccount;
		case 1:
			return creditAccount;
		case 2:
			return saldoSwitchBookingInformation;
		case 3:
			return consolidationAreaMap;
		case 4:
			return activationPosition;
		default:
			throw new IllegalStateException("wrong index: " + fieldIndex);
		}
	}

	public void _ln_setFieldValue(int fieldIndex, Object value) {
		switch (fieldIndex) {
		case 0:
			debitAccount = (BookableAccount) value;
			break;
		case 1:
			creditAccount = (BookableAccount) value;
			break;
		case 2:
			saldoSwitchBookingInformation = (SaldoSwitchBookingInformation) value;
			break;
		case 3:
			consolidationAreaMap = (PersistentMap<OrganisationGroup, ConsolidationAccountingArea>) value;
			break;
		case 4:
			activationPosition = (FinancialPosition) value;
			break;
		default:
			throw new IllegalStateException("wrong index: " + fieldIndex);
		}
	}

	/**
	 * extraIndex is 5, one past the last field index, so it equals the number of persisted fields.
	 */
	@Override
	public int _ln_getFieldCount() {
		return extraIndex;
	}

	public String _ln_getFieldName(int fieldIndex) {
		switch (fieldIndex) {
		case 0:
			return "debitAccount";
		case 1:
			return "creditAccount";
		case 2:
			return "saldoSwitchBookingInformation";
		case 3:
			// Index 3 reports the name consolidationGroupToConsolidationAccountingAreaMap, not the
			// Java field name consolidationAreaMap.
			return "consolidationGroupToConsolidationAccountingAreaMap";
		case 4:
			return "activationPosition";
		default:
			throw new IllegalStateException("wrong index: " + fieldIndex);
		}
	}

	public boolean _ln_isSwappedField(int fieldIndex) {
		switch (fieldIndex) {
		case 0:
			return false;
		case 1:
			return false;
		case 2:
			return false;
		case 3:
			return false;
		case 4:
			return false;
		default:
			throw new IllegalStateException("wrong index: " + fieldIndex);
		}
	}

	// Field access through the change manager and the swap data of the transaction

	private Object getFieldValueAt(int fieldIndex, Transaction transaction) {
		// Change manager indices are the plain field indices with no offset for superclass fields.
		return _ln_getChangeManager(transaction).getFieldValue(this, fieldIndex + 0, transaction);
	}

	private void setFieldValueAt(Object value, int fieldIndex, Transaction transaction) {
		_ln_getChangeManager(transaction).setFieldValue(this, fieldIndex + 0, value, transaction);
	}

	private Object readSwapValue(int fieldIndex, Transaction transaction) {
		return transaction.readSwapData(this, fieldIndex + super._ln_getFieldCount());
	}

	private void writeSwapValue(Object value, int fieldIndex, Transaction transaction) {
		transaction.writeSwapData(this, fieldIndex + super._ln_getFieldCount(), (Data) value);
	}

	/**
	 * Both constructors only pass through to DefaultPersistentObject; no field is set here.
	 */
	public PositionSaldoSwitchEntry(LogConstructorElement logElement) {
		super(logElement);
	}

	public PositionSaldoSwitchEntry(InstanceConstructorElement instantiationElement) {
		super(instantiationElement);
	}

}
