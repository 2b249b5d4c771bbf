/*
 * Holds a credit event's booking settings: an optional profit center, a valuation level, a
 * transaction currency, and a map of booking details keyed by the persistent strings of container
 * keys. The three scalar fields are read and written through the current transaction's change
 * manager using fixed indexes 0 to 2. The detail map sits at index 3 and is used directly. The
 * object is filled from XML or from a container, turned back into either form, registered into an
 * entry update handler, and can have accounts, profit centers and valuation levels replaced in
 * place. The same eleven detail keys are read from XML, written to XML and validated.
 */
package com.calnolio.summa.database.model.businessevent.credit;

import com.calnolio.sarah.database.misc.SarahServerUtil;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.database.model.businessevent.BookingDataDetail;
import com.calnolio.summa.database.model.businessevent.EntryUpdateHandler;
import com.calnolio.summa.database.model.businessevent.ValidateBusinessEventAccountPlacementHelper;
import com.calnolio.summa.database.model.businessevent.WantedPlacementType;
import com.calnolio.summa.database.model.datalevel.ValuationLevelDelta;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.FinancialArea;
import com.calnolio.summa.database.model.fi.fi_conso2.base_module.api.financial.ProfitCenter;
import com.calnolio.summa.database.model.fi.fi_currency2.api.TransactionCurrency;
import com.calnolio.summa.shared.container.businessevent.BookingDataDetailContainer;
import com.calnolio.summa.shared.container.businessevent.credit.CreditBEBookingDataContainer;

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
import ln.xml.LNElement;
import ln.xml.XMLUtil;

@Persistent
public class BookingData extends DefaultPersistentObject implements
		DefaultObjectGraphMember {

    /**
     * Only the detail map is created here; the scalar fields are filled later by updateBy or the
     * setters.
     */
    BookingData() {
        bookingDataDetailMap = new PersistentHashMap();
    }

    /**
     * The map must exist before initFromXML runs, because each detail is stored into it through
     * putDetail.
     */
    BookingData(LNElement element, FinancialArea financialArea) {
        bookingDataDetailMap = new PersistentHashMap();
        initFromXML(element, financialArea);
    }

    /**
     * Reads slot 0 through the current transaction's change manager, not the plain field; null
     * means no profit center is set.
     */
    ProfitCenter getProfitCenter() {
        Transaction txn = Transaction.current();
        return (ProfitCenter) readField(profitCenterIndex, txn);
    }

    /**
     * Reads slot 1 the same way.
     */
    ValuationLevelDelta getValuationLevel() {
        Transaction txn = Transaction.current();
        return (ValuationLevelDelta) readField(valuationLevelIndex, txn);
    }

    /**
     * Reads slot 2 the same way.
     */
    TransactionCurrency getTransactionCurrency() {
        Transaction txn = Transaction.current();
        return (TransactionCurrency) readField(transactionCurrencyIndex, txn);
    }

	/**
	 * Rejects null before writing, so this setter can never clear the currency. createContainer2
	 * and toXMLElement dereference it without a check.
	 */
	void setTransactionCurrency(TransactionCurrency currency) {
		Transaction txn = Transaction.current();
		if (currency == null) {
			throw new IllegalArgumentException("snh: No TransactionCurrency set!");
		}
		writeField(currency, transactionCurrencyIndex, txn);
	}
    
    /**
     * Looks the key up by its persistent string, the same form putDetail stores under; gives null
     * when that key has no detail.
     */
    BookingDataDetail getDetail(CreditBEBookingDataContainer.Key key) {
        return (BookingDataDetail) bookingDataDetailMap.get(key.getPersistentKey());
    }

    /**
     * Registers every detail first, then the profit center if one is set, then the valuation level
     * and the currency unconditionally.
     */
    void registerBookingData(CreditBE ccb, EntryUpdateHandler entryHandler) {
        Transaction txn = Transaction.current();

        for (BookingDataDetail detail : bookingDataDetailMap.values()) {
            detail.register(ccb, entryHandler);
        }

        // The profit center may be absent, for example when the XML had no profitCenter attribute,
        // so it is registered only when set.
        if (((ProfitCenter) readField(profitCenterIndex, txn)) != null) {
            entryHandler.registerProfitCenter(ccb, ((ProfitCenter) readField(profitCenterIndex, txn)));
        }

        entryHandler.registerValuationLevel(ccb,
                (ValuationLevelDelta) readField(valuationLevelIndex, txn));
        entryHandler.registerTransactionCurrency(ccb,
                (TransactionCurrency) readField(transactionCurrencyIndex, txn));
    }

    /**
     * Passes the same account set and replacement to every detail; each detail decides which of
     * its accounts match.
     */
    void replaceAccounts(Set<Account> accounts, BookableAccount newAccount) {
        for (BookingDataDetail detail : bookingDataDetailMap.values()) {
            detail.replaceAccounts(accounts, newAccount);
        }
    }

    /**
     * Writes the new profit center only when the current one is in the set. For example, with the
     * set {A, B}, a current B becomes the new center and a current C is kept.
     */
    void replaceProfitCenter(Set<ProfitCenter> profitCenters,
            ProfitCenter newProfitCenter) {
        Transaction txn = Transaction.current();
        if (profitCenters.contains(((ProfitCenter) readField(profitCenterIndex, txn)))) {
            writeField(newProfitCenter, profitCenterIndex, txn);
        }
    }

    /**
     * Same rule for the valuation level, checked against a raw set.
     */
    void replaceValuationLevel(Set valuationLevels, ValuationLevelDelta newValuationLevel) {
        Transaction txn = Transaction.current();
        if (valuationLevels.contains((ValuationLevelDelta) readField(valuationLevelIndex, txn))) {
            writeField(newValuationLevel, valuationLevelIndex, txn);
        }
    }

	/**
	 * Profit center and valuation level become views that may be null. The currency view is
	 * created without a null check, so the currency must be set. Each map entry is added after
	 * turning its string key back into a Key with fromPersistent.
	 */
	CreditBEBookingDataContainer createContainer2() {
		Transaction txn = Transaction.current();
		CreditBEBookingDataContainer result = new CreditBEBookingDataContainer(
				SarahServerUtil.createIdentifiableViewOrNull(((ProfitCenter) readField(profitCenterIndex,
						txn))), 
				SarahServerUtil.createIdentifiableViewOrNull(((ValuationLevelDelta) readField(
						valuationLevelIndex, txn))), ((TransactionCurrency) readField(transactionCurrencyIndex,
						txn)).createIdentifiableView());
		for (Map.Entry<String, BookingDataDetail> entry : bookingDataDetailMap.entrySet()) {
			result.put(CreditBEBookingDataContainer.Key.fromPersistent(entry.getKey()), 
					entry.getValue().createContainer());
		}
		return result; 
	}
    
    /**
     * Overwrites all three scalar fields from the container; views that resolve to nothing give
     * null fields. Then a new detail is put for each container entry. Map entries whose keys the
     * container lacks stay in place, since nothing is removed.
     */
    protected void updateBy(CreditBEBookingDataContainer bedc) {
        Transaction txn = Transaction.current();
        writeField((ProfitCenter) SarahServerUtil.getIdentifiableOrNull(bedc.getProfitCenter()),
                profitCenterIndex, txn);
        writeField((ValuationLevelDelta) SarahServerUtil.getIdentifiableOrNull(bedc.getValuationLevel()),
                valuationLevelIndex, txn);
        writeField((TransactionCurrency) SarahServerUtil.getIdentifiableOrNull(bedc.getTransactionCurrency()),
                transactionCurrencyIndex, txn);
        
        for (Map.Entry<CreditBEBookingDataContainer.Key, BookingDataDetailContainer> mapEntry : bedc.getDetailContainerMapEntries()) {
        	putDetail(mapEntry.getKey(), new BookingDataDetail( mapEntry.getValue()));
        }
    }
    
    /**
     * The three keys ending in GUV must be placed only in the sub ledger; the other eight may be
     * in the general and sub ledger. getDetail returns null for a key without a detail, and that
     * null is passed to the helper.
     */
    void validateAccountPlacements(ValidateBusinessEventAccountPlacementHelper helper) {
    	helper.validateAccountPlacement(WantedPlacementType.GENERAL_AND_SUB_LEDGER,
                getDetail(CreditBEBookingDataContainer.Key.CREDIT_BALANCE));//creditAccount
    	helper.validateAccountPlacement(WantedPlacementType.GENERAL_AND_SUB_LEDGER,
                getDetail(CreditBEBookingDataContainer.Key.BORROWING_BANK));//borrowingBankAccount
    	helper.validateAccountPlacement(WantedPlacementType.GENERAL_AND_SUB_LEDGER,
                getDetail(CreditBEBookingDataContainer.Key.REPAYMENT_BANK));//RepaymentBankAccount
    	helper.validateAccountPlacement(WantedPlacementType.GENERAL_AND_SUB_LEDGER,
                getDetail(CreditBEBookingDataContainer.Key.RUNNING_INTEREST_BANK));//runningInterestBankAccount
    	helper.validateAccountPlacement(WantedPlacementType.ONLY_SUB_LEDGER,
                getDetail(CreditBEBookingDataContainer.Key.RUNNING_INTEREST_GUV));//runningInterestGuVAccount
    	helper.validateAccountPlacement(WantedPlacementType.GENERAL_AND_SUB_LEDGER,
                getDetail(CreditBEBookingDataContainer.Key.FEE_BANK));//FeeBankAccount
    	helper.validateAccountPlacement(WantedPlacementType.ONLY_SUB_LEDGER,
                getDetail(CreditBEBookingDataContainer.Key.FEE_GUV));//FeeGuVAccount
    	helper.validateAccountPlacement(WantedPlacementType.GENERAL_AND_SUB_LEDGER,
                getDetail(CreditBEBookingDataContainer.Key.ACCRUAL_BALANCE));//accrualAccount
    	helper.validateAccountPlacement(WantedPlacementType.GENERAL_AND_SUB_LEDGER,
                getDetail(CreditBEBookingDataContainer.Key.COMMITMENT_INTEREST_BANK));//CommitmentInterestBankAccount
    	helper.validateAccountPlacement(WantedPlacementType.ONLY_SUB_LEDGER,
                getDetail(CreditBEBookingDataContainer.Key.COMMITMENT_INTEREST_GUV));//CommitmentInterestGuVAccount
    	helper.validateAccountPlacement(WantedPlacementType.GENERAL_AND_SUB_LEDGER,
                getDetail(CreditBEBookingDataContainer.Key.UNSCHEDULED_REPAYMENT_BANK));//unscheduledRepaymentBankAccount
    	}

    /**
     * Stores under the key's persistent string and replaces any detail already held for that key.
     */
    private void putDetail(CreditBEBookingDataContainer.Key key,
            BookingDataDetail value) {
        bookingDataDetailMap.put(key.getPersistentKey(), value);
    }

	private void initFromXML(LNElement element, FinancialArea financialArea) {
		Transaction txn = Transaction.current();

		// The profitCenter attribute is optional; without it the profit center is not written.
		if (XMLUtil.containsAttribute(element, "profitCenter")) {
			writeField((ProfitCenter) XMLRestoreContext.getIdentifiableThrowRuntimeException(
					XMLUtil.getLong(element, "profitCenter")),
					profitCenterIndex, txn);
		}
		// valuationLevel is read without a presence check, and an id that cannot be resolved
		// throws a runtime exception.
		writeField((ValuationLevelDelta) XMLRestoreContext.getIdentifiableThrowRuntimeException(
				XMLUtil.getLong(element, "valuationLevel")),
				valuationLevelIndex, txn);
		if (XMLUtil.containsAttribute(element, "transactionCurrencyOID")) {
			writeField((TransactionCurrency) XMLRestoreContext.getIdentifiableThrowRuntimeException(element,
					"transactionCurrencyOID"), 
					transactionCurrencyIndex, txn);
		} else {
			// XML without a currency id falls back to the financial area's default transaction
			// currency, so the field is always filled here.
			writeField(financialArea.getCurrencySupport().getDefaultTransactionCurrency(),
					transactionCurrencyIndex, txn);
		}

		// Each of the eleven slots is filled from its nested element, or from the paired account
		// and partner attributes on the parent.
		putDetail(
				CreditBEBookingDataContainer.Key.CREDIT_BALANCE,
				readDetail(element, "CreditBalanceElement", "creditAccount",
						"creditLegalEntityPartner"));

		putDetail(
				CreditBEBookingDataContainer.Key.BORROWING_BANK,
				readDetail(element, "BorrowingBankElement", "borrowingBankAccount",
						"borrowingBankLegalEntityPartner"));
	
		putDetail(
				CreditBEBookingDataContainer.Key.REPAYMENT_BANK,
				readDetail(element, "RepaymentBankElement", "repaymentBankAccount",
						"repaymentBankLegalEntityPartner"));

		putDetail(
				CreditBEBookingDataContainer.Key.RUNNING_INTEREST_BANK,
				readDetail(element, "RunningInterestBankElement",
						"runningInterestBankAccount", "runningInterestBankLegalEntityPartner"));

		putDetail(
				CreditBEBookingDataContainer.Key.RUNNING_INTEREST_GUV,
				readDetail(element, "RunningInterestGuVElement",
						"runningInterestGuVAccount", "runningInterestGuVLegalEntityPartner"));

		putDetail(
				CreditBEBookingDataContainer.Key.FEE_BANK,
				readDetail(element, "FeeBankElement", "feeBankAccount",
						"feeBankLegalEntityPartner"));

		putDetail(
				CreditBEBookingDataContainer.Key.FEE_GUV,
				readDetail(element, "FeeGuVElement", "feeGuVAccount",
						"feeGuVLegalEntityPartner"));

		putDetail(
				CreditBEBookingDataContainer.Key.ACCRUAL_BALANCE,
				readDetail(element, "AccrualBalanceElement", "accrualAccount",
						"accrualLegalEntityPartner"));

		putDetail(
				CreditBEBookingDataContainer.Key.COMMITMENT_INTEREST_BANK,
				readDetail(element, "CommitmentInterestBankElement",
						"commitmentInterestBankAccount", "commitmentInterestBankLegalEntityPartner"));

		putDetail(
				CreditBEBookingDataContainer.Key.COMMITMENT_INTEREST_GUV,
				readDetail(element, "CommitmentInterestGuVElement",
						"commitmentInterestGuVAccount", "commitmentInterestGuVLegalEntityPartner"));

		putDetail(
				CreditBEBookingDataContainer.Key.UNSCHEDULED_REPAYMENT_BANK,
				readDetail(element, "UnscheduledRepaymentBankElement",
						"unscheduledRepaymentBankAccount", "unscheduledRepaymentBankLegalEntityPartner"));
	}

	/**
	 * Prefers the named child element and builds the detail with USE_POSITIVE_FOR_MASTER_ACCOUNT.
	 * Without the child it builds a legacy detail from two attributes of the parent. For example,
	 * with no FeeBankElement child, the feeBankAccount and feeBankLegalEntityPartner attributes
	 * are read.
	 */
	private BookingDataDetail readDetail(LNElement element, String entryElementName, 
			String accountAttributeName, String partnerAttributeName) {
		LNElement detail = element.getChild(entryElementName);
		if (detail != null) {
			return new BookingDataDetail(detail, BookingDataDetail.USE_POSITIVE_FOR_MASTER_ACCOUNT);
		} else {
			return BookingDataDetail.createLegacy(element, accountAttributeName, 
					partnerAttributeName);
		}
	}
    
    /**
     * Uses the same element names that readDetail looks for, so output read back takes the
     * nested-element path. The profit center is left out when null. The valuation level, the
     * currency and all eleven details must be present, since each is dereferenced.
     */
    LNElement toXMLElement(String tagName) {
        Transaction txn = Transaction.current();
        LNElement result = new LNElement(tagName);
        if (((ProfitCenter) readField(profitCenterIndex, txn)) != null) {
            result.setAttribute("profitCenter",
                    XMLUtil.toString(((ProfitCenter) readField(profitCenterIndex, txn)).getObjectID()));
        }

        result.setAttribute("valuationLevel", XMLUtil.toString(
                ((ValuationLevelDelta) readField(valuationLevelIndex, txn)).getObjectID()));

        result.setAttribute("transactionCurrencyOID", XMLUtil.toString(
                ((TransactionCurrency) readField(transactionCurrencyIndex, txn)).getObjectID()));

        result.addChild(getDetail(CreditBEBookingDataContainer.Key.CREDIT_BALANCE).
        		getXMLElement("CreditBalanceElement"));
        result.addChild(getDetail(CreditBEBookingDataContainer.Key.BORROWING_BANK).
        		getXMLElement("BorrowingBankElement"));
        result.addChild(getDetail(CreditBEBookingDataContainer.Key.REPAYMENT_BANK).
        		getXMLElement("RepaymentBankElement"));
        result.addChild(getDetail(CreditBEBookingDataContainer.Key.RUNNING_INTEREST_BANK).
        		getXMLElement("RunningInterestBankElement"));
        result.addChild(getDetail(CreditBEBookingDataContainer.Key.RUNNING_INTEREST_GUV).
        		getXMLElement("RunningInterestGuVElement"));
        result.addChild(getDetail(CreditBEBookingDataContainer.Key.FEE_BANK).
        		getXMLElement("FeeBankElement"));
        result.addChild(getDetail(CreditBEBookingDataContainer.Key.FEE_GUV).
        		getXMLElement("FeeGuVElement"));
        result.addChild(getDetail(CreditBEBookingDataContainer.Key.ACCRUAL_BALANCE).
        		getXMLElement("AccrualBalanceElement"));
        result.addChild(getDetail(CreditBEBookingDataContainer.Key.COMMITMENT_INTEREST_BANK).
        		getXMLElement("CommitmentInterestBankElement"));
        result.addChild(getDetail(CreditBEBookingDataContainer.Key.COMMITMENT_INTEREST_GUV).
        		getXMLElement("CommitmentInterestGuVElement"));
        result.addChild(getDetail(CreditBEBookingDataContainer.Key.UNSCHEDULED_REPAYMENT_BANK).
        		getXMLElement("UnscheduledRepaymentBankElement"));

        return result;
    }
    
    /**
     * Maps indexes 0 to 3 to the backing fields in the same order as the static index constants;
     * any other index throws IllegalStateException.
     */
    public Object _ln_getFieldValue(int index) {
        try {
            switch (index) {
                case 0:
                    return this.profitCenter;
                case 1:
                    return this.valuationLevel;
                case 2:
                    return this.transactionCurrency;
                case 3:
                    return this.bookingDataDetailMap;
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }

        throw new IllegalStateException(new StringBuilder().append("wrong index: ")
                .append(index).toString());
    }

    /**
     * Sets the backing field directly, bypassing the change manager, and casts to the field's
     * type; a value of the wrong type fails the cast.
     */
    public void _ln_setFieldValue(int index, Object value) {
        try {
            switch (index) {
                case 0:
                    this.profitCenter = (ProfitCenter) value;
                    return;
                case 1:
                    this.valuationLevel = (ValuationLevelDelta) value;
                    return;
                case 2:
                    this.transactionCurrency = (TransactionCurrency) value;
                    return;
                case 3:
                    this.bookingDataDetailMap = (PersistentMap) value;
                    return;
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }

        throw new IllegalStateException(new StringBuilder().append("wrong index: ")
                .append(index).toString());
    }

    @Override
    public int _ln_getFieldCount() {
        // Four fields, indexes 0 to 3; reservedIndex holds the next free index, 4.
        return 4;
    }

    /**
     * Names follow the same index order as the getter and setter above.
     */
    public String _ln_getFieldName(int index) {
        try {
            switch (index) {
                case 0:
                    return "profitCenter";
                case 1:
                    return "valuationLevel";
                case 2:
                    return "transactionCurrency";
                case 3:
                    return "bookingDataDetailMap";
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }

        throw new IllegalStateException(new StringBuilder().append("wrong index: ")
                .append(index).toString());
    }

    /**
     * None of the four fields is stored as swap data; an unknown index throws as in the other
     * accessors.
     */
    public boolean _ln_isSwappedField(int index) {
        try {
            switch (index) {
                case 0:
                    return false;
                case 1:
                    return false;
                case 2:
                    return false;
                case 3:
                    return false;
            }
        } catch (IllegalArgumentException e) {
            throw e;
        }

        throw new IllegalStateException(new StringBuilder().append("wrong index: ")
                .append(index).toString());
    }

    /**
     * The offset is 0, so field indexes map straight to change-manager slots. The swap variants
     * below instead offset by the superclass field count.
     */
    private Object readField(int index, Transaction txn) {
        return _ln_getChangeManager(txn).getFieldValue(this, index + 0, txn);
    }

    private void writeField(Object newValue, int index, Transaction txn) {
        _ln_getChangeManager(txn).setFieldValue(this, index + 0, newValue, txn);
    }

    private Object readSwapField(int index, Transaction txn) {
        return txn.readSwapData(this, index + super._ln_getFieldCount());
    }

    private void writeSwapField(Object newValue, int index, Transaction txn) {
        txn.writeSwapData(this, index + super._ln_getFieldCount(), (Data) newValue);
    }

    /**
     * Leaves field setup to the superclass and does not create the detail map, unlike the
     * package-private constructors.
     */
    public BookingData(LogConstructorElement logElement) {
        super(logElement);
    }

    public BookingData(InstanceConstructorElement snapElement) {
        super(snapElement);
    }

    /**
     * These values must match the switch cases in the _ln_ methods; changing one side alone would
     * mix up the fields read and written.
     */
    private static int bookingDataDetailMapIndex = 3;
    private static int reservedIndex = 4;
    private static int profitCenterIndex = 0;
    private static int valuationLevelIndex = 1;
    private static int transactionCurrencyIndex = 2;
    /**
     * Keyed by Key.getPersistentKey strings and used directly rather than through readField.
     */
    private PersistentMap<String, BookingDataDetail> bookingDataDetailMap;
    private ProfitCenter profitCenter;
    private ValuationLevelDelta valuationLevel;
    private TransactionCurrency transactionCurrency;
}
