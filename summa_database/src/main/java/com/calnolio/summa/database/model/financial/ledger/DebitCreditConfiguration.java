package com.calnolio.summa.database.model.financial.ledger;

import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.database.model.account.BookableAccount;
import com.calnolio.summa.shared.container.ParentPositionChangeProperties;
import com.calnolio.summa.shared.container.accounttype.DefaultAccountType;

import ln.base_data.Data;
import ln.base_data.i18n.NameAndAttributes;
import ln.base_data.i18n.UIName;
import ln.base_data.text.NameData;
import ln.imdb.Persistent;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/* Debit credit configuration of a general ledger, holding its optional rounding error accounts.*/
@Persistent
public final class DebitCreditConfiguration extends DefaultPersistentObject implements DefaultObjectGraphMember
{
	/**
	 * Optional account that may be used to display rounding errors occurred with currency translations
	 */
	private Account currencyRoundingErrorAccount;

	/**
	 * Optional account that may be used to display rounding errors occurred with quota consolidation
	 */
	private Account consolidationReferenceRoundingErrorAccount;

	/**
	 * The general ledger this debit credit configuration is used in
	 */
	private GeneralLedger generalLedger;

	/**
	 * Indices start at 0 with no superclass offset. _ln_getFieldCount must stay equal to the
	 * number of fields, currently 3.
	 */
	private static int currencyRoundingErrorAccountIndex = 0;
	private static int consolidationReferenceRoundingErrorAccountIndex = 1;
	private static int generalLedgerIndex = 2;
	private static int nextFieldIndex = 3;
	@SuppressWarnings({"CloneDeclaresCloneNotSupported"})
	public DebitCreditConfiguration(LogConstructorElement element) {
		// Instances for new data are created only through the static factories below, via the
		// private constructor.
		super(element);
	}
	public DebitCreditConfiguration(InstanceConstructorElement element) {
		super(element);
	}

	/**
	 * Creates a new {@link DebitCreditConfiguration} which may be used to configure general ledger
	 * behaviour including optional rounding error accounts
	 */
	private DebitCreditConfiguration(@NotNull GeneralLedger generalLedger, @Nullable Account currencyRoundingErrorAccount, @Nullable Account consolidationReferenceRoundingErrorAccount) {
		this.generalLedger = generalLedger;
		this.currencyRoundingErrorAccount = currencyRoundingErrorAccount;
		this.consolidationReferenceRoundingErrorAccount = consolidationReferenceRoundingErrorAccount;
	}

	/**
	 * Indicates if debit equals credit
	 */
	public boolean isDebitEqualsCredit() {
		// True only when both rounding-error accounts are set. createFromAccounts with one null
		// account therefore yields false.
		return currencyRoundingErrorAccount != null && consolidationReferenceRoundingErrorAccount != null;
	}

	/**
	 * Returns the account used to display rounding errors if available
	 */
	@Nullable
	public Account getCurrencyRoundingErrorAccount() {
		return currencyRoundingErrorAccount;
	}

	/**
	 * Returns the account used to display rounding errors if available
	 */
	@Nullable
	public Account getConsolidationReferenceRoundingErrorAccount() {
		return consolidationReferenceRoundingErrorAccount;
	}

	@NotNull
	public GeneralLedger getGeneralLedger() {
		return generalLedger;
	}

	/**
	 * Factory method to create general ledger debit credit configurations from existing accounts
	 */
	public static DebitCreditConfiguration createFromAccounts(GeneralLedger generalLedger, Account currencyRoundingErrorAccount, Account consolidationRoundingErrorAccount) {
		// The accounts are taken as given, including null, and are not attached to the ledger
		// here.
		return new DebitCreditConfiguration(generalLedger, currencyRoundingErrorAccount, consolidationRoundingErrorAccount);
	}

	/**
	 * Factory method to create a general ledger debit credit configuration with fresh rounding error accounts
	 *
	 * @param isDebitEqualsCredit indicates if per default the general ledger should be initialized with a debit credit configuration
	 */
	public static DebitCreditConfiguration createFromNewLedger(GeneralLedger generalLedger, boolean isDebitEqualsCredit) {
		// Either both rounding-error accounts are created or neither is, so the result is
		// debit-equals-credit exactly when the flag is true.
		if (isDebitEqualsCredit) {
			// The names are given as German UI texts and converted with translateToName.
			Account currencyRoundingErrorAccount = createRoundingErrorAccount((NameData) NameAndAttributes.valueOf(UIName.DE("Rundungsfehler aus Währungsumrechnung").translateToName()), generalLedger);
			Account consolidationReferenceRoundingErrorAccount = createRoundingErrorAccount((NameData) NameAndAttributes.valueOf(UIName.DE("Rundungsfehler aus Quotenkonsolidierung").translateToName()), generalLedger);
			return new DebitCreditConfiguration(generalLedger, currencyRoundingErrorAccount, consolidationReferenceRoundingErrorAccount);
		} else {
			return new DebitCreditConfiguration(generalLedger, null, null);
		}
	}

	/**
	 * Sets attributes into the target xml element
	 */
	void setXMLAttributes(LNElement xmlElement) {
		// Writes either both OIDs or none, matching isDebitEqualsCredit.
		if (currencyRoundingErrorAccount == null || consolidationReferenceRoundingErrorAccount == null)
			return;
		xmlElement.setAttribute("currencyRoundingErrorAccountOID", XMLUtil.toString(currencyRoundingErrorAccount.getObjectID()));
		xmlElement.setAttribute("consolidationReferenceRoundingErrorAccountOID", XMLUtil.toString(consolidationReferenceRoundingErrorAccount.getObjectID()));
	}

	/**
	 * Help method to create rounding error accounts
	 */
	private static Account createRoundingErrorAccount(@NotNull NameData name, AbstractLedger generalLedger) {
		// Each call creates a new bookable account.
		Account erroAccount = new BookableAccount(DefaultAccountType.createCurrencyAccountType((byte) 2));
		// The ledger's root must already exist, since the account is placed directly under it.
		erroAccount.setParentPosition(generalLedger.getRoot(), ParentPositionChangeProperties.getDefault());
		erroAccount.setName(name);
		return erroAccount;
	}

	/**
	 * Index order: 0 currency account, 1 consolidation account, 2 ledger. It must match
	 * _ln_setFieldValue, _ln_getFieldName and _ln_isSwappedField.
	 */
	public Object _ln_getFieldValue(int fieldIndex) {
		switch (fieldIndex) {
			case 0: return currencyRoundingErrorAccount;
			case 1: return consolidationReferenceRoundingErrorAccount;
			case 2: return generalLedger;
			default: throw new IllegalStateException("wrong index: "+fieldIndex);
		}
	}
	public void _ln_setFieldValue(int fieldIndex,  Object value) {
		switch (fieldIndex) {
			case 0: currencyRoundingErrorAccount = (Account)value; return;
			case 1: consolidationReferenceRoundingErrorAccount = (Account)value; return;
			case 2: generalLedger = (GeneralLedger)value; return;
			default: throw new IllegalStateException("wrong index: "+fieldIndex);
		}
	}
	@Override
	public int _ln_getFieldCount() {
		// One per persistent field; must stay in step with the index constants and switches.
		return 3;
	}
	public String _ln_getFieldName(int fieldIndex) {
		switch (fieldIndex) {
			case 0: return "currencyRoundingErrorAccount";
			case 1: return "consolidationReferenceRoundingErrorAccount";
			case 2: return "generalLedger";
			default: throw new IllegalStateException("wrong index: "+fieldIndex);
		}
	}
	public boolean _ln_isSwappedField(int fieldIndex) {
		switch (fieldIndex) {
			case 0: return false;
			case 1: return false;
			case 2: return false;
			default: throw new IllegalStateException("wrong index: "+fieldIndex);
		}
	}
	private Object readField(int index, Transaction transaction) {return _ln_getChangeManager(transaction).getFieldValue(this, index + 0, transaction);}
	private void writeField(Object value, int index, Transaction transaction) {_ln_getChangeManager(transaction).setFieldValue(this, index + 0, value, transaction);}
	private Object readSwapField(int index, Transaction transaction) {return transaction.readSwapData(this, index + super._ln_getFieldCount());}
										private void writeSwapField(Object value, int index, Transaction transaction) {transaction.writeSwapData(this, index + super._ln_getFieldCount(), (Data) value);}
}
