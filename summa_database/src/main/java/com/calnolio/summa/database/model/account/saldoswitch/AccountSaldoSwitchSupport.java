/*
 * Keeps the account saldo switches in two persistent maps, both keyed by the activation account:
 * one holds its opposite account and one its booking information. Register, modify and disable
 * change both maps together, so they keep the same keys. Every query accepts either account of a
 * pair and first resolves it to the activation account through getSaldoSwitchActivationAccount,
 * which throws for an account outside every pair. Enabling and modifying end by running the
 * recalculation enhancer. Disabling removes the pair, refreshes the handler's vetoes, deletes the
 * switched values and then kills or renames the opposite account;
 * disableAccountSaldoSwitchFinished renames the activation account afterwards. All state is read
 * and written through the change manager of the current transaction.
 */
package com.calnolio.summa.database.model.account.saldoswitch;

import com.calnolio.identifiable.database.model.IdentifiableManager;
import com.calnolio.summa.database.accountvalue.database.DeleteEnhancerValuesHelper;
import com.calnolio.summa.database.accountvalue.database.ValueSourceGroup;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.account.TechnicalAccountNameConfig;
import com.calnolio.summa.database.model.businessevent.AccountValueStoringEngine;
import com.calnolio.summa.database.model.businessevent.accountvalueupdate.ledger.RecalculateAccountSaldoSwitchEnhancer;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.shared.DebitCreditType;
import com.calnolio.summa.shared.container.ParentPositionChangeProperties;

import java.util.LinkedHashSet;
import java.util.Map;
import java.util.Set;

import ln.base_data.text.Name;
import ln.base_util.StringUtil;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * The account saldo switches of the ledgers: each activation account has an opposite account below
 * another position, which takes over its saldo when that saldo has the other sign. The booking
 * information's activation value type says which of the two is the debit account.
 */
@Persistent
public class AccountSaldoSwitchSupport extends DefaultPersistentObject implements DefaultObjectGraphMember {

	/** The technical account name config of the opposite accounts ("Saldowechsel zwischen '%1' und '%2'"). */
	private static final long OPPOSITE_ACCOUNT_NAME_CONFIG_OID = 3904L;

	/**
	 * Positions of the two fields for the change manager and the _ln_ accessors; the switch cases
	 * below use the same numbers and FIELD_COUNT must equal their count.
	 */
	private static final int OPPOSITE_BY_ACTIVATION_INDEX = 0;
	private static final int BOOKING_INFORMATION_BY_ACTIVATION_INDEX = 1;
	private static final int FIELD_COUNT = 2;

	/**
	 * Filled by _ln_setFieldValue for the persistence layer; the methods of this class read the
	 * maps through oppositeByActivation() and bookingInformations(), which ask the change manager
	 * for the current transaction's value.
	 */
	private PersistentMap<BookableAccount, BookableAccount> oppositeByActivation;
	private PersistentMap<BookableAccount, SaldoSwitchBookingInformation> bookingInformationByActivation;

	/**
	 * Creates both empty maps inside the current transaction, so it can only run while a
	 * transaction is active.
	 */
	AccountSaldoSwitchSupport() {
		super();
		Transaction t = Transaction.current();
		setFieldValueAt(new PersistentHashMap<>(), OPPOSITE_BY_ACTIVATION_INDEX, t);
		setFieldValueAt(new PersistentHashMap<>(), BOOKING_INFORMATION_BY_ACTIVATION_INDEX, t);
	}

	/** Creates the opposite account below the credit position and registers the pair. */
	void enableAccountSaldoSwitch(BookableAccount activationAccount, FinancialPosition creditPosition, SaldoSwitchBookingInformation bookingInformation) {
		// An account already on either side of a pair counts, since isAccountSaldoSwitchAccount
		// checks keys and values. The check runs before anything is created, so a rejected call
		// leaves no new opposite account behind.
		if (isAccountSaldoSwitchAccount(activationAccount)) {
			throw new IllegalStateException("snh: account " + activationAccount + " already belongs to a saldo switch");
		}
		SaldoSwitchValueHolderValidator.validate(activationAccount);
		// The opposite account is created below the credit position, not below the activation
		// account's position.
		BookableAccount opposite = BookableAccount.createBookableAccountUsingPositionConfig(creditPosition, ParentPositionChangeProperties.getDefault());
		// Registering comes before naming: getNameForOppositeAccount looks the opposite up in the
		// map to fill %2 with its parent position. Called before registering, it would fall back
		// to the activation account's own position.
		register(activationAccount, opposite, bookingInformation);
		opposite.setName(getNameForOppositeAccount(activationAccount, bookingInformation), true);
		// the saldi booked before the switch are switched at once
		AccountValueStoringEngine.executeEnhancer(new RecalculateAccountSaldoSwitchEnhancer(activationAccount));
	}

	/**
	 * Only registers the pair. Unlike enableAccountSaldoSwitch, it does no validation, creates and
	 * names no account and runs no recalculation.
	 */
	void createAccountSaldoSwitchFromXML(BookableAccount activationAccount, BookableAccount oppositeAccount, SaldoSwitchBookingInformation bookingInformation) {
		register(activationAccount, oppositeAccount, bookingInformation);
	}

	void modifyAccountSaldoSwitch(BookableAccount account, SaldoSwitchBookingInformation newBookingInformation) {
		// The given account may be either side; it is resolved to the activation account, and the
		// call throws if it belongs to no pair.
		BookableAccount activation = getSaldoSwitchActivationAccount(account);
		bookingInformations().put(activation, newBookingInformation);
		// After the booking information is replaced, the opposite account's name is marked to be
		// computed again.
		oppositeByActivation().get(activation).nameChanged(true);
		// the saldi are switched again by the changed settings
		AccountValueStoringEngine.executeEnhancer(new RecalculateAccountSaldoSwitchEnhancer(activation));
	}

	/** Drops the pair and kills the opposite account where nothing keeps it alive. */
	void disableAccountSaldoSwitch(BookableAccount activationAccount, BookableAccount oppositeAccount) {
		// Both maps drop the pair before the vetoes are asked again, so fillKillingVetos no longer
		// lists these two accounts and the kill below can succeed.
		oppositeByActivation().remove(activationAccount);
		bookingInformations().remove(activationAccount);
		// The handler's vetoes still hold the opposite account until they are asked again.
		LedgerSaldoSwitchHandler.getInstance().fireVetoerModified();
		// the switched values are undone, so the plain saldi show
		DeleteEnhancerValuesHelper.deleteEnhancedValuesForAccounts(Map.of(activationAccount, 0L),
				ValueSourceGroup.SALDO_SWITCH_AND_SALDO_SWITCHED_PERIOD_END);
		// The opposite account is killed only when no killing is already running on it and nothing
		// rejects it. Otherwise it stays, now outside every pair, and only its name is recomputed.
		if (!oppositeAccount.isKillingInProgress() && oppositeAccount.getKillRejectingReasons().isEmpty()) {
			oppositeAccount.kill();
		} else {
			oppositeAccount.nameChanged(true);
		}
	}

	/** The activation account's name may have shown the switch; it is computed again. */
	void disableAccountSaldoSwitchFinished(BookableAccount activationAccount, BookableAccount oppositeAccount) {
		activationAccount.nameChanged(true);
	}

	Set<BookableAccount> getAllSaldoSwitchActivationAccounts() {
		// Returns a copy, so callers can iterate while pairs are removed. The LinkedHashSet keeps
		// the map's iteration order.
		return new LinkedHashSet<>(oppositeByActivation().keySet());
	}

	boolean isAccountSaldoSwitchAccount(Account account) {
		// True for both the activation and the opposite account. containsValue scans every pair,
		// and any account that is not a BookableAccount gives false.
		return account instanceof BookableAccount
				&& (oppositeByActivation().containsKey(account) || oppositeByActivation().containsValue(account));
	}

	void checkAccountSaldoSwitchAccount(Account account) {
		if (!isAccountSaldoSwitchAccount(account)) {
			throw new IllegalStateException("snh: account " + account + " doesn't belong to an account saldo switch");
		}
	}

	/**
	 * For a pair A to B, A returns A at once and B returns A through the scan of the values. An
	 * account in no pair throws.
	 */
	BookableAccount getSaldoSwitchActivationAccount(BookableAccount account) {
		if (oppositeByActivation().containsKey(account)) {
			return account;
		}
		for (Map.Entry<BookableAccount, BookableAccount> entry : oppositeByActivation().entrySet()) {
			if (entry.getValue().equals(account)) {
				return entry.getKey();
			}
		}
		throw new IllegalStateException("snh: account " + account + " doesn't belong to an account saldo switch");
	}

	/** The other account of the pair the given account belongs to. */
	BookableAccount getOppositeSaldoSwitchAccount(BookableAccount account) {
		BookableAccount activation = getSaldoSwitchActivationAccount(account);
		// For the pair A to B, A gives B and B gives A.
		return activation.equals(account) ? oppositeByActivation().get(activation) : activation;
	}

	SaldoSwitchBookingInformation getSaldoSwitchBookingInformation(BookableAccount account) {
		return bookingInformations().get(getSaldoSwitchActivationAccount(account));
	}

	BookableAccount getDebitSaldoSwitchAccount(BookableAccount account) {
		BookableAccount activation = getSaldoSwitchActivationAccount(account);
		// With the activation value type DEBIT, the activation account is the debit account and
		// the opposite is the credit account. Any other value type swaps them, as
		// isActivationDebit compares only against DEBIT.
		return isActivationDebit(activation) ? activation : oppositeByActivation().get(activation);
	}

	BookableAccount getCreditSaldoSwitchAccount(BookableAccount account) {
		BookableAccount activation = getSaldoSwitchActivationAccount(account);
		return isActivationDebit(activation) ? oppositeByActivation().get(activation) : activation;
	}

	/** A positive (or zero) amount is a debit booking on the given account, a negative one a credit booking. */
	TransactionType getTransactionTypeFor(BookableAccount account, long amount) {
		SaldoSwitchBookingInformation info = getSaldoSwitchBookingInformation(account);
		// The side is found by comparing the account with the resolved debit account. An amount of
		// 0 takes the debit-booking branch, just like a positive amount.
		boolean debitAccount = account.equals(getDebitSaldoSwitchAccount(account));
		if (debitAccount) {
			return amount >= 0 ? info.getDebitTransactionTypeForDebitAccount() : info.getCreditTransactionTypeForDebitAccount();
		}
		return amount >= 0 ? info.getDebitTransactionTypeForCreditAccount() : info.getCreditTransactionTypeForCreditAccount();
	}

	/**
	 * Fills the configured name: %1 is the activation account, %2 the position of its opposite
	 * account (the activation account's own position while no opposite is known).
	 */
	Name getNameForOppositeAccount(BookableAccount activationAccount, SaldoSwitchBookingInformation bookingInformation) {
		BookableAccount opposite = oppositeByActivation().get(activationAccount);
		// The fallback applies only while the activation account has no registered opposite.
		// enableAccountSaldoSwitch registers before naming, so there %2 is the credit position.
		FinancialPosition oppositePosition = opposite != null ? opposite.getParentPosition() : activationAccount.getParentPosition();
		TechnicalAccountNameConfig config = (TechnicalAccountNameConfig) IdentifiableManager.current()
				.getIdentifiableThrowRuntimeException(OPPOSITE_ACCOUNT_NAME_CONFIG_OID);
		String name = config.getNameData().getGlobalName().stringValue();
		name = StringUtil.replace(name, "%1", activationAccount.getNameAsString());
		// A missing position fills %2 with an empty string rather than failing.
		name = StringUtil.replace(name, "%2", oppositePosition == null ? "" : oppositePosition.getNameAsString());
		return Name.safeValueOf(name);
	}

	/** Both accounts of every pair may not be deleted while the switch is active. */
	void fillKillingVetos(KillingVetoableSet vetoables) {
		// Both accounts of each pair go into the veto set.
		for (Map.Entry<BookableAccount, BookableAccount> entry : oppositeByActivation().entrySet()) {
			vetoables.add(entry.getKey());
			vetoables.add(entry.getValue());
		}
	}

	/** The element the XML initializer of version 1.1 reads back. */
	LNElement createXMLElement(String elementName) {
		LNElement result = new LNElement(elementName);
		for (Map.Entry<BookableAccount, BookableAccount> entry : oppositeByActivation().entrySet()) {
			LNElement element = new LNElement("AccountSaldoSwitchElement");
			// Accounts are written by object ID; the booking information of the same key is nested
			// below as a child element.
			element.setAttribute("saldoSwitchActivationAccount", XMLUtil.toString(entry.getKey().getObjectID()));
			element.setAttribute("oppositeAccount", XMLUtil.toString(entry.getValue().getObjectID()));
			element.addChild(bookingInformations().get(entry.getKey()).getXMLElement("saldoSwitchBookingInformation"));
			result.addChild(element);
		}
		return result;
	}

	private boolean isActivationDebit(BookableAccount activation) {
		// Only DEBIT counts as a debit activation; every other value is handled as credit.
		return bookingInformations().get(activation).getActivationAccountValueType() == DebitCreditType.DEBIT;
	}

	private void register(BookableAccount activation, BookableAccount opposite, SaldoSwitchBookingInformation bookingInformation) {
		// Both maps are written with the same key, which the lookups by activation account depend
		// on.
		oppositeByActivation().put(activation, opposite);
		bookingInformations().put(activation, bookingInformation);
	}

	@SuppressWarnings("unchecked")
	private PersistentMap<BookableAccount, BookableAccount> oppositeByActivation() {
		// Read through the change manager so each transaction sees its own state of the map, not
		// the raw field.
		return (PersistentMap<BookableAccount, BookableAccount>) getFieldValueAt(OPPOSITE_BY_ACTIVATION_INDEX, Transaction.current());
	}

	@SuppressWarnings("unchecked")
	private PersistentMap<BookableAccount, SaldoSwitchBookingInformation> bookingInformations() {
		return (PersistentMap<BookableAccount, SaldoSwitchBookingInformation>) getFieldValueAt(BOOKING_INFORMATION_BY_ACTIVATION_INDEX, Transaction.current());
	}

	/**
	 * Raw field access for the persistence layer; indexes 0 and 1 must match
	 * OPPOSITE_BY_ACTIVATION_INDEX and BOOKING_INFORMATION_BY_ACTIVATION_INDEX.
	 */
	@Override
	public Object _ln_getFieldValue(int fieldIndex) {
		switch (fieldIndex) {
		case 0:
			return oppositeByActivation;
		case 1:
			return bookingInformationByActivation;
		default:
			throw new IllegalStateException("wrong index: " + fieldIndex);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void _ln_setFieldValue(int fieldIndex, Object value) {
		switch (fieldIndex) {
		case 0:
			oppositeByActivation = (PersistentMap<BookableAccount, BookableAccount>) value;
			break;
		case 1:
			bookingInformationByActivation = (PersistentMap<BookableAccount, SaldoSwitchBookingInformation>) value;
			break;
		default:
			throw new IllegalStateException("wrong index: " + fieldIndex);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		return FIELD_COUNT;
	}

	@Override
	public String _ln_getFieldName(int fieldIndex) {
		switch (fieldIndex) {
		case 0:
			return "oppositeByActivation";
		case 1:
			return "bookingInformationByActivation";
		default:
			throw new IllegalStateException("wrong index: " + fieldIndex);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int fieldIndex) {
		// Neither field is swapped; any index outside 0 to FIELD_COUNT-1 throws.
		if (fieldIndex < 0 || fieldIndex >= FIELD_COUNT) {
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
	 * Restore constructors: unlike the package-private constructor, they create no maps; the field
	 * values arrive through _ln_setFieldValue.
	 */
	public AccountSaldoSwitchSupport(LogConstructorElement logElement) {
		super(logElement);
	}

	public AccountSaldoSwitchSupport(InstanceConstructorElement instantiationElement) {
		super(instantiationElement);
	}
}
