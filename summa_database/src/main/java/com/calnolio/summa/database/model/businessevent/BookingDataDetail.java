/*
 * Holds a booking detail's account and legal entity partner as two persistent fields, and converts
 * the detail to and from client containers and XML. Both fields are read and written only through
 * the current Transaction's change manager, keyed by the index constants. The partner is stored as
 * its short ID and is looked up again through the root's partner facade on each read.
 * Constructors, container updates and account replacement all write through
 * setAccountAndPartnerItem, which reports whether anything changed. XML restore can map the
 * account through an old saldo switch mapping chosen by a MasterSaldoSwitchLegacy value.
 */
package com.calnolio.summa.database.model.businessevent;

import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.SummaRoot;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.balancedeltalegacy.saldoswitchlegacy.OldSaldoSwitchLegacyFactory;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartner;
import com.calnolio.summa.database.model.fi.fi_conso2.partner_module.api.LegalEntityPartnerItem;
import com.calnolio.summa.shared.container.businessevent.BookingDataDetailContainer;
import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import java.util.Set;

import ln.base_data.Data;
import ln.base_util.Util;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

@Persistent

public /*non-final*/ class BookingDataDetail extends DefaultPersistentObject implements DefaultObjectGraphMember {

	private Account account;

	/**
	 * A short ID of 0 stands for "no partner": clear and setAccountAndPartnerItem write 0 when no
	 * partner is given, and isEmpty tests for it.
	 */
	private short legalEntityPartnerID;

	/**
	 * Indexes passed to readField and writeField; 0 and 1 must match the cases in
	 * _ln_getFieldValue and _ln_setFieldValue.
	 */
	private static int ACCOUNT_INDEX=0;
	private static int LEGAL_ENTITY_PARTNER_INDEX=1;
	private static int RESERVED_INDEX=2;

	public BookingDataDetail(){

	}

	public BookingDataDetail(BookableAccount acc, LegalEntityPartnerItem item) {
		setAccountAndPartnerItem(acc, item);
	}

	/**
	 * A null container leaves both fields unset. The resolved account must be a BookableAccount,
	 * or the cast throws ClassCastException.
	 */
	public BookingDataDetail(BookingDataDetailContainer container) {
		if (container != null) {
			BookableAccount acc = (BookableAccount)SarahServerUtil.getIdentifiableOrNull(container.getAccount());
			LegalEntityPartnerItem legalEntityPartnerItem = (LegalEntityPartnerItem) SarahServerUtil.getIdentifiableOrNull(container.getLegalEntityPartnerItem());
			setAccountAndPartnerItem(acc, legalEntityPartnerItem);
		}

	}

	/**
	 * Flag pair passed to OldSaldoSwitchLegacyFactory when an account is restored from XML.
	 */
	public static class MasterSaldoSwitchLegacy{

		private final boolean useNegative;
		private final boolean usePositive;
		public MasterSaldoSwitchLegacy(boolean useNegative, boolean usePositive) {
			this.useNegative=useNegative;
			this.usePositive=usePositive;
		}
		boolean getUseNegative(){
			return useNegative;
		}
		boolean getUsePositive(){
			return usePositive;
		}
		
		
	}
	
	public static MasterSaldoSwitchLegacy USE_POSITIVE_FOR_MASTER_ACCOUNT = new MasterSaldoSwitchLegacy(false,true);
	public static MasterSaldoSwitchLegacy USE_NEGATIVE_FOR_MASTER_ACCOUNT = new MasterSaldoSwitchLegacy(true,true);
	/**
	 * Null here selects the plain restore path, because restoreFromXML compares the argument
	 * against this constant.
	 */
	public static MasterSaldoSwitchLegacy NO_LEGACY =null;
	
	
	
	
	
	/**
	 * Restores the detail from XML; with a switch legacy other than NO_LEGACY the account
	 * is resolved through the old saldo switch mapping.
	 */
	public BookingDataDetail(LNElement xmlElement, MasterSaldoSwitchLegacy switchLegacy){
		restoreFromXML(xmlElement, switchLegacy);
	}

	public BookableAccount getBookableAccount(){
		Transaction transaction = Transaction.current();
		return (BookableAccount) (Account)readField(ACCOUNT_INDEX, transaction);
	}

	public LegalEntityPartnerItem getLegalEntityPartner(){
		Transaction transaction = Transaction.current();
		// Resolves the stored short ID through the partner facade's indexed manager on every call;
		// the partner object itself is not held.
		LegalEntityPartner legalEntityPartner = ((LegalEntityPartner) SummaRoot.current().getLegalEntityPartnerFacade().
				  getIndexedIdentifiableManager().	getIdentifiable((Short)readField(LEGAL_ENTITY_PARTNER_INDEX, transaction)));

		assert (legalEntityPartner==null || legalEntityPartner instanceof LegalEntityPartnerItem):"snh: trying to book values on LegalEntityPartnerGroup! No Booking for LegalEntityPartnerGroup allowed!";
		return (LegalEntityPartnerItem)legalEntityPartner;
	}

	public void fillKillingVetoerSubjects(KillingVetoableSet set) {
		Transaction transaction = Transaction.current();
		set.add((Account)readField(ACCOUNT_INDEX, transaction));
		set.add(getLegalEntityPartner());
	}

	/**
	 * Registers the account and the partner with the handler, skipping whichever of them is null.
	 */
	public void register(BusinessEvent be, EntryUpdateHandler entryUpdateHandler) {
		BookableAccount bookableAccount = getBookableAccount();
		if (bookableAccount!=null){
			entryUpdateHandler.registerAccount(be, bookableAccount);
		}

		LegalEntityPartnerItem legalEntityPartner = getLegalEntityPartner();
		if (legalEntityPartner!=null){
			entryUpdateHandler.registerLegalEntityPartnerValueProvider(be, legalEntityPartner);
		}
	}

	/**
	 * Returns false when there is no account or when it is not in the set. Otherwise it keeps the
	 * current partner and swaps in the new account, which must be a BookableAccount. The result is
	 * also false when the new account equals the current one.
	 */
	public boolean replaceAccounts(Set<Account> accountsToReplace, Account replacingAccount) {
		Transaction transaction = Transaction.current();
		Account replacedAccount = (Account)readField(ACCOUNT_INDEX, transaction);

		if (replacedAccount==null){
			return false;
		}

		if (!accountsToReplace.contains((Account)readField(ACCOUNT_INDEX, transaction))){
			return false;
		}

		return setAccountAndPartnerItem((BookableAccount) replacingAccount, getLegalEntityPartner());
	}

	public BookingDataDetailContainer createContainer() {
		Transaction transaction = Transaction.current();
		AccountTreeDataNode account = (AccountTreeDataNode)SarahServerUtil.createIdentifiableViewOrNull((Account)(readField(ACCOUNT_INDEX, transaction)));
		LegalEntityPartnerItemTreeDataNode legalEntityPartnerItem = (LegalEntityPartnerItemTreeDataNode)SarahServerUtil.createIdentifiableViewOrNull(getLegalEntityPartner());

		return new BookingDataDetailContainer(account, legalEntityPartnerItem);
	}


	/**
	 * A null container clears both fields. The result is true only if the account or the partner
	 * actually changed.
	 */
	public boolean updateByContainer(BookingDataDetailContainer container) {
		if (container!=null){
			Account acc = (Account)SarahServerUtil.getIdentifiableOrNull(container.getAccount());
			LegalEntityPartnerItem partner = (LegalEntityPartnerItem)SarahServerUtil.getIdentifiableOrNull(container.getLegalEntityPartnerItem());

			return setAccountAndPartnerItem((BookableAccount)acc, partner);
		} else {
			return setAccountAndPartnerItem((BookableAccount) null, (LegalEntityPartnerItem) null);
		}
	}

	/**
	 * Empty means no account and partner ID 0, the state that clear and a null container produce.
	 */
	public boolean isEmpty() {
		Transaction transaction = Transaction.current();
		return  (Account)readField(ACCOUNT_INDEX, transaction)==null && ((Short)readField(LEGAL_ENTITY_PARTNER_INDEX, transaction))==0;
	}

	/**
	 * Builds a new detail holding the same account and partner; the two objects share no field
	 * storage.
	 */
	public BookingDataDetail copy() {
		return new BookingDataDetail(getBookableAccount(), getLegalEntityPartner());
	}
	
	public void clear(){
		Transaction transaction = Transaction.current();
		 writeField(null, ACCOUNT_INDEX, transaction);
		 writeField((short)0, LEGAL_ENTITY_PARTNER_INDEX, transaction);
	}

	@Override
	public boolean equals(Object obj) {
		Transaction transaction = Transaction.current();
		if (this == obj) {
			return true;
		}
		if (obj == null || getClass() != obj.getClass()) {
			return false;
		}

		BookingDataDetail that = (BookingDataDetail) obj;

		// Compares the raw short IDs first, which avoids a facade lookup, then compares the
		// accounts with a null-safe equals.
		if (((Short)readField(LEGAL_ENTITY_PARTNER_INDEX, transaction)).shortValue()!=((Short)that.readField(LEGAL_ENTITY_PARTNER_INDEX, transaction)).shortValue()) {
			return false;
		}
		if ((Account)readField(ACCOUNT_INDEX, transaction) != null ? !((Account)readField(ACCOUNT_INDEX, transaction)).equals((Account)that.readField(ACCOUNT_INDEX, transaction)) : (Account)that.readField(ACCOUNT_INDEX, transaction) != null) {
			return false;
		}

		return true;
	}

	@Override
	public int hashCode() {
		Transaction transaction = Transaction.current();
		// Example: with no account and partner ID 5, the result is 31 * 0 + 5 = 5.
		int result = ((Account)readField(ACCOUNT_INDEX, transaction)) != null ? ((Account)readField(ACCOUNT_INDEX, transaction)).hashCode() : 0;
		result = 31 * result + (int)(Short)readField(LEGAL_ENTITY_PARTNER_INDEX, transaction);

		return result;
	}

	//** Util

	/**
	 * @return false if account and partner item are already set to the given values
	 */
	private boolean setAccountAndPartnerItem(BookableAccount bookableAccount, LegalEntityPartnerItem partnerItem) {
		Transaction transaction = Transaction.current();
		// The current partner is resolved to an item before comparing, so a stored ID and a given
		// item count as equal when they refer to the same partner.
		if((Util.equals((Account)readField(ACCOUNT_INDEX, transaction),  bookableAccount)) &&
				(Util.equals(getLegalEntityPartner(), partnerItem))){
			return false;
		}

		// The account is written before the partner ID, and both writes use the same transaction.
		writeField(bookableAccount, ACCOUNT_INDEX, transaction);

		if (partnerItem==null){
			writeField((short)0, LEGAL_ENTITY_PARTNER_INDEX, transaction);
		} else{
			writeField(partnerItem.getShortID(), LEGAL_ENTITY_PARTNER_INDEX, transaction);

		}
		return true;
	}
	
	private void restoreFromXML(LNElement xmlElement, MasterSaldoSwitchLegacy switchLegacy) {
		Transaction transaction = Transaction.current();
        // A missing attribute leaves that field at its current value.
        if (XMLUtil.containsAttribute(xmlElement,"accountOID")){
        	long id = XMLUtil.getLong(xmlElement,"accountOID");

        	if (switchLegacy==NO_LEGACY){
        		writeField((Account) XMLRestoreContext.getIdentifiableThrowRuntimeException(xmlElement, "accountOID"), ACCOUNT_INDEX, transaction);
        	}else{
                // The factory takes usePositive before useNegative, the reverse of the
                // MasterSaldoSwitchLegacy constructor order.
                writeField(OldSaldoSwitchLegacyFactory.getAccountByValue(id, switchLegacy.getUsePositive(), switchLegacy.getUseNegative()), ACCOUNT_INDEX, transaction);
        	}
        }

        if(XMLUtil.containsAttribute(xmlElement,"legalEntityPartnerOID")){
	        // The identifiable found for this attribute must be a LegalEntityPartnerItem, or the
	        // cast throws.
	        LegalEntityPartnerItem legalEntityPartner = (LegalEntityPartnerItem) XMLRestoreContext.getIdentifiableThrowRuntimeException(xmlElement, "legalEntityPartnerOID");
	         writeField(legalEntityPartner.getShortID(), LEGAL_ENTITY_PARTNER_INDEX, transaction);
        }
    }
	
	//** Persistence / XML  

	 @Override
	 public LNElement getXMLElement(String elementName) {
		 Transaction transaction = Transaction.current();
		 LNElement xmlElement = new LNElement(elementName);
		 // The attribute names written here match the ones restoreFromXML reads, and an attribute
		 // is written only when its value is set.
		 if(((Account)(readField(ACCOUNT_INDEX, transaction)))!=null){
			 xmlElement.setAttribute("accountOID", XMLUtil.toString(((Account)(readField(ACCOUNT_INDEX, transaction))).getObjectID()));
		 }
		 LegalEntityPartnerItem legalEntityPartnerItem = getLegalEntityPartner();
		 if(legalEntityPartnerItem!=null){
			 xmlElement.setAttribute("legalEntityPartnerOID", XMLUtil.toString(legalEntityPartnerItem.getObjectID()));
		 }
		 return xmlElement;
	 }

	 /**
	  * Passes a null partner attribute name, so only the account is read.
	  */
	 public static BookingDataDetail createLegacy(LNElement xmlElement, String accountOIDAttributeName){
		return createLegacy(xmlElement, accountOIDAttributeName, null);
	 }

	 //** legacy
	 public static BookingDataDetail createLegacy(LNElement xmlElement, String accountOIDAttributeName, String partnerOIDAttributeName){
		BookableAccount account = null;
		LegalEntityPartnerItem legalEntityPartnerItem = null;
		if(xmlElement!=null){
			if(XMLUtil.containsAttribute(xmlElement, accountOIDAttributeName)){
				long accountID = XMLUtil.getLong(xmlElement, accountOIDAttributeName);
				// The account ID is resolved through the legacy import object mapping, not the
				// normal restore lookup used for the partner.
				account = (BookableAccount) (Account) XMLRestoreContext.getIdentifiableLegacyImportObjectMapping(accountID);
			}
			if(partnerOIDAttributeName!=null && XMLUtil.containsAttribute(xmlElement, partnerOIDAttributeName)){
				legalEntityPartnerItem = (LegalEntityPartnerItem) XMLRestoreContext.getIdentifiableThrowRuntimeException(XMLUtil.getLong(xmlElement, partnerOIDAttributeName));
			}
		}
		// A null element gives a detail with neither account nor partner; in that case the
		// constructor's setter finds nothing changed and writes nothing.
		return new BookingDataDetail(account, legalEntityPartnerItem);
	 }

	
	/**
	 * Both constructors only hand the log or snapshot element to the superclass, and do not call
	 * setAccountAndPartnerItem.
	 */
	public /*non-final*/ BookingDataDetail(LogConstructorElement __ln_param) {
		super(__ln_param);
	}

	public /*non-final*/ BookingDataDetail(InstanceConstructorElement __ln_param) {
		super(__ln_param);
	}

	/**
	 * Reads the current transaction's view of a field through its change manager, with the field
	 * index used as is.
	 */
	private Object readField(int index, Transaction __ln_txn) {
		return _ln_getChangeManager(__ln_txn).getFieldValue(this, index+0, __ln_txn);
	}

	private void writeField(Object value, int index, Transaction __ln_txn) {
		_ln_getChangeManager(__ln_txn).setFieldValue(this, index+0, value, __ln_txn);
	}

	/**
	 * Swap data is addressed after the superclass's field count, so index 0 here maps to
	 * super._ln_getFieldCount().
	 */
	private Object readSwapField(int index, Transaction __ln_txn) {
		return __ln_txn.readSwapData(this, index+super._ln_getFieldCount());
	}

	private void writeSwapField(Object value, int index, Transaction __ln_txn) {
		// The value must be a Data instance, or the cast throws ClassCastException.
		__ln_txn.writeSwapData(this, index+super._ln_getFieldCount(), (Data)value);
	}

	/**
	 * Raw access to the backing fields by index; any index other than 0 or 1 throws
	 * IllegalStateException.
	 */
	public /*non-final*/ Object _ln_getFieldValue(int index) {
		switch (index) {
			case 0: return account;
			case 1: return legalEntityPartnerID;
			default: throw new IllegalStateException("wrong index: "+index);
		}
	}

	public /*non-final*/ void _ln_setFieldValue(int index, Object value) {
		switch (index) {
			case 0: account = (Account)value; return;
			// Unboxing the value means a null here throws NullPointerException, so the partner ID
			// is cleared with 0, not null.
			case 1: legalEntityPartnerID = (Short)value; return;
			default: throw new IllegalStateException("wrong index: "+index);
		}
	}

	@Override
	public /*non-final*/ int _ln_getFieldCount() {
		// Must equal the number of cases handled by the index switches in this class.
		return 2;
	}

	public /*non-final*/ String _ln_getFieldName(int index) {
		switch (index) {
			case 0: return "account";
			case 1: return "legalEntityPartnerID";
			default: throw new IllegalStateException("wrong index: "+index);
		}
	}

	/**
	 * Neither field is swapped, so both go through the change manager and not through swap data.
	 */
	public /*non-final*/ boolean _ln_isSwappedField(int index) {
		switch (index) {
			case 0: return false;
			case 1: return false;
			default: throw new IllegalStateException("wrong index: "+index);
		}
	}
}
