/*
 * Holds a balance lead-over's manual correction as two persistent fields, a cash account and value
 * data, stored by index through the current transaction's change manager. It is built either from
 * a client container or from XML, and it is turned back into those forms by toContainer and
 * getXMLElement. The owning lead-over passes on account housekeeping (vetos, listeners, moves,
 * replacement) and booking, and this class applies each to its cash account or hands it on to the
 * value data. Every accessor calls Transaction.current(), so all calls need a running transaction.
 */
package com.calnolio.summa.database.model.businessevent.balanceleadover;

import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.lisa.time.LisaTimeUtil;
import com.calnolio.lisa.time.Month;
import com.calnolio.lisa.time.MonthRange;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.BookingTextData;
import com.calnolio.summa.database.model.businessevent.EntryUpdateHandler;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.shared.container.businessevent.balanceleadover.ManualCorrectionDataContainer;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import java.util.Iterator;
import java.util.Set;

import ln.base_data.i18n.UIText;
import ln.base_data.text.TextData;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.imdb.veto.KillingVetoer;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Manual correction of a balance lead-over: values entered per month and partner, booked against a
 * cash account.
 */
@Persistent
public final class PersistentManualCorrectionData extends DefaultPersistentObject implements DefaultObjectGraphMember {

	/**
	 * Field indexes shared by readField, writeField and the _ln_ switches; they must stay 0 and 1
	 * to match _ln_getFieldCount returning 2 and the range check in _ln_isSwappedField.
	 */
	private static final int cashAccountIndex = 0;
	private static final int valueDataIndex = 1;

	/**
	 * Raw slots touched only by the _ln_ methods; the rest of the class goes through readField and
	 * writeField.
	 */
	private Account cashAccount;
	private PersistentValueData valueData;

	PersistentManualCorrectionData(ManualCorrectionDataContainer container) {
		// The container holds a view of the account, which is resolved here to the model account.
		writeField(SarahServerUtil.getIdentifiableOrNull(container.getCashAccount()), cashAccountIndex);
		// The value data is created from the container and referenced only by this object.
		writeField(new PersistentValueData(container.getValueDataContainer()), valueDataIndex);
	}

	/** The names must match those getXMLElement writes. */
	PersistentManualCorrectionData(LNElement element) {
		writeField(XMLRestoreContext.getIdentifiableThrowRuntimeException(element, "cashAccount"), cashAccountIndex);
		writeField(new PersistentValueData(element.getChild("valueData")), valueDataIndex);
	}

	public PersistentManualCorrectionData(LogConstructorElement element) {
		super(element);
	}

	public PersistentManualCorrectionData(InstanceConstructorElement element) {
		super(element);
	}

	private Account getCashAccount() {
		return (Account) readField(cashAccountIndex);
	}

	private PersistentValueData getValueData() {
		return (PersistentValueData) readField(valueDataIndex);
	}

	/**
	 * Puts the cash account and the value data's own keys into the set of objects this correction
	 * vetoes the killing of.
	 */
	void fillKillingVetos(KillingVetoableSet vetoableSet) {
		vetoableSet.add(getCashAccount());
		getValueData().addVetoableKeys(vetoableSet);
	}

	/**
	 * Only the cash account is registered; the value data registers nothing here.
	 */
	void registerListeners(ListenerRegistrationHelper helper) {
		helper.register(getCashAccount());
	}

	void moveAccounts(AccountUtil.UserMoveAccountHelper helper) {
		helper.checkGeneralLedgerAccount(getCashAccount());
	}

	/** Replaces the cash account when it is one of the accounts to replace; true if it was. */
	boolean replaceAccounts(Set<Account> accountsToReplace, Account newAccount, KillingVetoer vetoer) {
		if (!accountsToReplace.contains(getCashAccount())) {
			return false;
		}
		// After the account is swapped, the vetoer is told that its vetoes changed, so the new
		// account is covered in place of the old one.
		writeField(newAccount, cashAccountIndex);
		vetoer.fireVetoerModified();
		return true;
	}

	ManualCorrectionDataContainer toContainer() {
		ManualCorrectionDataContainer container = new ManualCorrectionDataContainer();
		container.setCashAccount((AccountTreeDataNode) SarahServerUtil.createIdentifiableViewOrNull(getCashAccount()));
		container.setValueDataContainer(getValueData().toContainer());
		return container;
	}

	void registerBookingDependencies(BalanceLeadOverBE be, EntryUpdateHandler handler) {
		getValueData().registerEntryUpdates(be, handler);
		handler.registerAccount(be, getCashAccount());
	}

	/**
	 * Each entered value is booked on the first day of its month: on the cash account and negated
	 * on the lead-over's account with the partner item (the sheet's rest subtracts it), so each pair sums to zero.
	 */
	void applyBookingRules(BalanceLeadOverBE be, EntryUpdateHandler.BEHandler beHandler) {
		BookableAccount mainAccount = be.getReceivableAndLiabilitiesData().getBookableAccount();
		ProfitCenter profitCenter = be.getProfitCenter();
		// Used only to reject entered months that lie outside the time level's usable months.
		MonthRange monthRange = be.getTimeLevel().getUsableMonthRange();
		BookingTextData text = new BookingTextData((TextData) UIText.DE("Überleitung - manuelle Korrektur"));
		Account cashAccount = getCashAccount();
		for (Iterator<PersistentValueData.BookKey> keys = getValueData().bookKeyIterator(); keys.hasNext(); ) {
			PersistentValueData.BookKey key = keys.next();
			Month month = key.getMonth();
			// A key outside the range throws at once, but entries for keys already handled have
			// already been added to the handler.
			if (!monthRange.contains(month)) {
				throw new IllegalStateException("snh: outer month range " + month.getName());
			}
			// Cash entry without a partner item. For example, a value of 500 for March gives +500
			// on the cash account and -500 on the main account with the key's partner item, both
			// dated March 1.
			beHandler.addEntry(cashAccount, profitCenter, LisaTimeUtil.toDate(month.getFirstDay()), null, null, key.getValue(), null,
					text, be.getTransactionCurrency());
			beHandler.addEntry(mainAccount, profitCenter, LisaTimeUtil.toDate(month.getFirstDay()), null, key.getLegalEntityPartnerItem(),
					-key.getValue(), null, text, be.getTransactionCurrency());
		}
	}

	/**
	 * Counterpart of the LNElement constructor: the cash account is written as its object ID and
	 * the value data as a child named valueData.
	 */
	@Override
	public LNElement getXMLElement(String elementName) {
		LNElement element = new LNElement(elementName);
		element.setAttribute("cashAccount", XMLUtil.toString(getCashAccount().getObjectID()));
		element.addChild(getValueData().toXMLElement("valueData"));
		return element;
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		// The index here is the raw field index the change manager uses, with no offset.
		switch (index) {
			case cashAccountIndex:
				return cashAccount;
			case valueDataIndex:
				return valueData;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public void _ln_setFieldValue(int index, Object value) {
		switch (index) {
			case cashAccountIndex:
				cashAccount = (Account) value;
				return;
			case valueDataIndex:
				valueData = (PersistentValueData) value;
				return;
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		return 2;
	}

	@Override
	public String _ln_getFieldName(int index) {
		switch (index) {
			case cashAccountIndex:
				return "cashAccount";
			case valueDataIndex:
				return "valueData";
			default:
				throw new IllegalStateException("wrong index: " + index);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		// Only indexes 0 and 1 exist, and neither field is swapped.
		if (index < 0 || index > 1) {
			throw new IllegalStateException("wrong index: " + index);
		}
		return false;
	}

	/**
	 * Reads the field's value through the change manager of the current transaction rather than
	 * from the raw slot.
	 */
	private Object readField(int index) {
		Transaction txn = Transaction.current();
		return _ln_getChangeManager(txn).getFieldValue(this, index, txn);
	}

	private void writeField(Object value, int index) {
		Transaction txn = Transaction.current();
		_ln_getChangeManager(txn).setFieldValue(this, index, value, txn);
	}
}
