/*
 * Keeps one account-or-position reference plus a map from legal-entity partner items to plan start
 * values, stored as a transactional persistent object. Data comes in from a
 * ReceivableAndLiabilitiesDataContainer or from XML, and goes back out through toContainer and
 * getXMLElement. The reference is read and written through readField and writeField with the
 * current Transaction, while the map is reached through its field directly. The owning business
 * event calls this class to fill veto sets, register listeners, check or swap accounts and
 * register entry updates.
 */
package com.calnolio.summa.database.model.businessevent.balanceleadover;

import com.calnolio.identifiable.database.model.listener.ListenerRegistrationHelper;
import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.AccountUtil;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.EntryUpdateHandler;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.ValueHolder;
import com.calnolio.summa.shared.container.businessevent.balanceleadover.ReceivableAndLiabilitiesDataContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;

import java.util.List;
import java.util.Map;
import java.util.Set;

import ln.base_data.Data;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.persistent.maps.PersistentHashMap;
import ln.imdb.persistent.maps.PersistentMap;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.imdb.veto.KillingVetoer;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

/**
 * Field index 0 is accountOrPosition and index 1 is planStartValues, both in the _ln_ accessors
 * and in readField/writeField.
 */
@SuppressWarnings({"rawtypes", "unchecked"})
@Persistent
public final class PersistentReceivableAndLiabilitiesData extends DefaultPersistentObject implements DefaultObjectGraphMember {
	// resolveAccount accepts only an Account or a FinancialPosition here; null and other types
	// throw.
	private ValueHolder accountOrPosition;
	private PersistentMap<LegalEntityPartnerItem, Long> planStartValues;

	// The map is created before loadFromContainer runs, because that method clears it and then
	// fills it.
	public PersistentReceivableAndLiabilitiesData(ReceivableAndLiabilitiesDataContainer receivableAndLiabilitiesData) {
		this.planStartValues = new PersistentHashMap();
		this.loadFromContainer(receivableAndLiabilitiesData);
	}

	
	// loadFromXML never clears the map, so it relies on the empty map made just above.
	PersistentReceivableAndLiabilitiesData(LNElement element) {
		this.planStartValues = new PersistentHashMap();
		this.loadFromXML(element);
	}

	// Hands the account-or-position and every partner item key to the set, so each object this
	// data refers to is included.
	@SuppressWarnings("unchecked")
	void addVetoableMembers(KillingVetoableSet vetoableSet) {
		Transaction txn = Transaction.current();
		vetoableSet.add((ValueHolder) readField(0, txn));
		vetoableSet.addAll(planStartValues.keySet());
	}

	// Only the account-or-position is registered; partner items are not.
	void registerListeners(ListenerRegistrationHelper helper) {
		Transaction txn = Transaction.current();
		helper.register((ValueHolder) readField(0, txn));
	}

	// A FinancialPosition is skipped, so only a direct Account reference goes through the general
	// ledger check.
	void checkUserMoveAccount(AccountUtil.UserMoveAccountHelper helper) {
		Transaction txn = Transaction.current();
		if ((ValueHolder) readField(0, txn) instanceof Account) {
			helper.checkGeneralLedgerAccount((Account) (ValueHolder) readField(0, txn));
		}
	}

	// Example: with picked {A, B}, current A and newAccount C, the field becomes C, the vetoer is
	// notified and true is returned. A current position, or an account not in the set, leaves
	// everything unchanged and returns false.
	@SuppressWarnings("unchecked")
	boolean replaceAccountInSet(Set<Account> pickedAccounts, Account newAccount, KillingVetoer vetoer) {
		Transaction txn = Transaction.current();
		if ((ValueHolder) readField(0, txn) instanceof Account && pickedAccounts.contains((ValueHolder) readField(0, txn))) {
			writeField(newAccount, 0, txn);
			vetoer.fireVetoerModified();
			return true;
		}
		return false;
	}

	// Resolves a position to its position account first; the cast throws if the resolved Account
	// is not bookable.
	BookableAccount getBookableAccount() {
		return (BookableAccount) resolveAccount();
	}
	// The map is cleared first so it matches the container exactly; if two nodes resolve to the
	// same item, the later value wins.
	void loadFromContainer(ReceivableAndLiabilitiesDataContainer receivableAndLiabilitiesData) {
		Transaction txn = Transaction.current();
		writeField((ValueHolder) SarahServerUtil.getIdentifiableOrNull(receivableAndLiabilitiesData.getAccountOrPosition()), 0, txn);
		planStartValues.clear();
		for (LegalEntityPartnerItemTreeDataNode leptdn : (Set<LegalEntityPartnerItemTreeDataNode>) (Set) receivableAndLiabilitiesData.getLegalEntityPartnerItemTreeDataNodes()) {
			long planStartValue = receivableAndLiabilitiesData.getPlanStartValue(leptdn);
			LegalEntityPartnerItem leptd = (LegalEntityPartnerItem) SarahServerUtil.getIdentifiableOrNull(leptdn);
			planStartValues.put(leptd, planStartValue);
		}
	}

	// Builds a new container each time, turning each partner item back into its tree data node
	// view.
	ReceivableAndLiabilitiesDataContainer toContainer() {
		Transaction txn = Transaction.current();
		ReceivableAndLiabilitiesDataContainer receivableAndLiabilitiesDataContainer = new ReceivableAndLiabilitiesDataContainer();
		receivableAndLiabilitiesDataContainer.setAccountOrPosition((TreeDataNode) SarahServerUtil.createIdentifiableViewOrNull((ValueHolder) readField(0, txn)));
		for (Map.Entry<LegalEntityPartnerItem, Long> planStartValueMapEntry : planStartValues.entrySet()) {
			LegalEntityPartnerItemTreeDataNode leptd = planStartValueMapEntry.getKey().createIdentifiableView();
			Long planStartValue = planStartValueMapEntry.getValue();
			receivableAndLiabilitiesDataContainer.setPlanStartValue(leptd, planStartValue);
		}
		return receivableAndLiabilitiesDataContainer;
	}

	// getBookableAccount goes through resolveAccount, so a FinancialPosition may get its position
	// account created here.
	void registerEntryUpdates(BalanceLeadOverBE be, EntryUpdateHandler entryHandler) {
		entryHandler.registerAccount(be, getBookableAccount());
		for (LegalEntityPartnerItem leptd : planStartValues.keySet()) {
			entryHandler.registerLegalEntityPartnerValueProvider(be, leptd);
		}
	}

	// Returns the map's key set as it is; no copy is made here.
	Set<LegalEntityPartnerItem> getLegalEntityPartnerItems() {
		return planStartValues.keySet();
	}

	// The stored Long is unboxed to long, so callers should pass an item taken from
	// getLegalEntityPartnerItems.
	long getPlanStartValue(LegalEntityPartnerItem legalEntityPartnerItem) {
		return planStartValues.get(legalEntityPartnerItem);
	}

	// Null throws IllegalStateException, an Account is returned as it is, a FinancialPosition
	// yields its position account, and any other type throws ClassCastException naming its class.
	private Account resolveAccount() {
		Transaction txn = Transaction.current();
		if ((ValueHolder) readField(0, txn) == null) throw new IllegalStateException("snh: account or position is null");
		if ((ValueHolder) readField(0, txn) instanceof Account) {
			return (Account) (ValueHolder) readField(0, txn);
		} else if ((ValueHolder) readField(0, txn) instanceof FinancialPosition) {
			return ((FinancialPosition) (ValueHolder) readField(0, txn)).getOrCreatePositionAccount();
		}
		throw new ClassCastException("Not a Bookable Object: " + (ValueHolder) readField(0, txn) + ", Class: " + ((ValueHolder) readField(0, txn)).getClass().getName());
	}

	// Needs accountOrPosition to be set, because its object ID is read without a null check.
	@Override
	@SuppressWarnings({ "unchecked" })
	public LNElement getXMLElement(String elementName) {
		Transaction txn = Transaction.current();
		LNElement element = new LNElement(elementName);

		element.setAttribute("accountOrPositionOID", XMLUtil.toString(((ValueHolder) readField(0, txn)).getObjectID()));

		for (Map.Entry<LegalEntityPartnerItem, Long> entry : planStartValues.entrySet()) {
			LNElement mappingElement = new LNElement("planStartValueEntry");
			mappingElement.setAttribute("legalEntityPartnerOID", XMLUtil.toString(entry.getKey().getObjectID()));
			mappingElement.setAttribute("value", XMLUtil.toString(entry.getValue().longValue()));
			element.addChild(mappingElement);
		}

		return element;
	}

	// The referenced objects are looked up by OID through XMLRestoreContext; a repeated
	// legalEntityPartnerOID overwrites the earlier entry.
	private void loadFromXML(LNElement element) {
		Transaction txn = Transaction.current();
		{
			writeField((ValueHolder) XMLRestoreContext.getIdentifiableThrowRuntimeException(element, "accountOrPositionOID"), 0, txn);
		}

		List<LNElement> planStartValueEntries = element.getChildren("planStartValueEntry");
		for (LNElement planStartValueMapping : planStartValueEntries) {
			LegalEntityPartnerItem legalEntityPartnerItem = (LegalEntityPartnerItem) XMLRestoreContext.getIdentifiableThrowRuntimeException(planStartValueMapping, "legalEntityPartnerOID");
			Long value = XMLUtil.getLong(planStartValueMapping, "value");
			this.planStartValues.put(legalEntityPartnerItem, value);
		}
	}


	// These indices match the switch cases below, and reservedIndex equals the field count of 2.
	private static int accountOrPositionIndex = 0;
	private static int planStartValuesIndex = 1;
	private static int reservedIndex = 2;


	// Maps an index to its field; any index other than 0 or 1 throws IllegalStateException.
	public Object _ln_getFieldValue(int fieldIndex) {
		try {
			switch(fieldIndex) {
				case 0: return this.accountOrPosition;
				case 1: return this.planStartValues;
				default: throw new IllegalStateException("wrong index: " + fieldIndex);
			}
		} catch (IllegalStateException ise) {
			throw unwrapIllegalState(ise);
		}
	}

	// Assigns the field for an index with a cast; an unknown index throws as in the getter.
	public void _ln_setFieldValue(int fieldIndex,Object value) {
		try {
			switch(fieldIndex) {
				case 0: this.accountOrPosition = (ValueHolder) value; break;
				case 1: this.planStartValues = (PersistentMap) value; break;
				default: throw new IllegalStateException("wrong index: " + fieldIndex);
			}
		} catch (IllegalStateException ise) {
			throw unwrapIllegalState(ise);
		}
	}

	@Override
	public int _ln_getFieldCount() {
		return 2;
	}

	public String _ln_getFieldName(int fieldIndex) {
		try {
			switch(fieldIndex) {
				case 0: return "accountOrPosition";
				case 1: return "planStartValues";
				default: throw new IllegalStateException("wrong index: " + fieldIndex);
			}
		} catch (IllegalStateException ise) {
			throw unwrapIllegalState(ise);
		}
	}

	// Neither field is swapped, so the swap accessors below are not used for them.
	public boolean _ln_isSwappedField(int fieldIndex) {
		try {
			switch(fieldIndex) {
				case 0: return false;
				case 1: return false;
				default: throw new IllegalStateException("wrong index: " + fieldIndex);
			}
		} catch (IllegalStateException ise) {
			throw unwrapIllegalState(ise);
		}
	}

	// Reads through the transaction's change manager, with field indices starting at 0.
	@SuppressWarnings("unused")
	private Object readField(int fieldIndex,Transaction txn) {
		return _ln_getChangeManager(txn).getFieldValue(this,0 + fieldIndex,txn);
	}

	@SuppressWarnings("unused")
	private void writeField(Object value,int fieldIndex,Transaction txn) {
		_ln_getChangeManager(txn).setFieldValue(this, 0 + fieldIndex, value, txn);
	}

	// Swap slots are numbered after the superclass's field count.
	@SuppressWarnings("unused")
	private Object readSwapField(int fieldIndex,Transaction txn) {
		return txn.readSwapData(this,super._ln_getFieldCount() + fieldIndex);
	}

	@SuppressWarnings("unused")
	private void writeSwapField(Object value,int fieldIndex,Transaction txn) {
		txn.writeSwapData(this,super._ln_getFieldCount() + fieldIndex,(Data) value);
	}

	// Both constructors leave setup to the superclass and skip the map creation done by the other
	// constructors.
	public PersistentReceivableAndLiabilitiesData(LogConstructorElement lcEle) { super(lcEle); }

	public PersistentReceivableAndLiabilitiesData(InstanceConstructorElement iceEle) { super(iceEle); }

	// Returns the exception unchanged.
	private static IllegalStateException unwrapIllegalState(IllegalStateException p_ln_ise) {
		return p_ln_ise;
	}
}
