package com.calnolio.summa.database.model.financial.ledger;

import com.calnolio.identifiable.shared.datamodel.OptionalStructureChangeHint;
import com.calnolio.sarah.database.model.xml.XMLRestoreContext;
import com.calnolio.summa.database.model.TransactionCategoryPositionHandler;
import com.calnolio.summa.database.model.account.saldoswitch.LedgerSaldoSwitchHandler;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategory;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionCategoryCapable;
import com.calnolio.summa.database.model.businessevent.transactiontype.TransactionType;
import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.database.model.financial.FinancialPositionModel;
import com.calnolio.summa.database.model.financial.reference.ReferencePositionManager;
import com.calnolio.summa.database.model.financial.rql.position.LedgerPositionRQLCapable;
import com.calnolio.summa.database.model.position.Position;
import com.calnolio.summa.shared.container.ParentPositionChangeProperties;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.positionelement.LedgerPositionTreeDataNode;

import java.util.Collection;
import java.util.Collections;
import java.util.Set;

import ln.base_data.other.Symbol;
import ln.base_util.Util;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;
import ln.imdb.veto.KillingVetoableSet;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * A position of a ledger (general ledger or sub-ledger). Positions that hold accounts carry a
 * transaction category, which their accounts and child positions follow.
 */
public class LedgerPosition extends FinancialPosition implements TransactionCategoryCapable, LedgerPositionRQLCapable,
                                                                com.calnolio.summa.database.model.automaticbooking.CounterBookingOwner,
                                                                DefaultObjectGraphMember {

	/**
	 * Counter booking rules of a ledger position apply to all accounts and positions below it that
	 * have no rules of their own; the parent owner is the parent position if it is an owner.
	 */
	@Override
	public com.calnolio.summa.database.model.automaticbooking.CounterBookingOwner getParentOwner() {
		return getParentPosition() instanceof com.calnolio.summa.database.model.automaticbooking.CounterBookingOwner
				? (com.calnolio.summa.database.model.automaticbooking.CounterBookingOwner) getParentPosition() : null;
	}

	/** The child positions and accounts that are counter booking owners, in child order. */
	@Override
	public java.util.List<com.calnolio.summa.database.model.automaticbooking.CounterBookingOwner> getOwnerChildren() {
		java.util.List<com.calnolio.summa.database.model.automaticbooking.CounterBookingOwner> result = new java.util.ArrayList<>();
		for (com.calnolio.summa.database.model.position.Position child : getChildren()) {
			if (child instanceof com.calnolio.summa.database.model.automaticbooking.CounterBookingOwner) {
				result.add((com.calnolio.summa.database.model.automaticbooking.CounterBookingOwner) child);
			}
		}
		for (com.calnolio.summa.database.model.account.Account account : getAccounts()) {
			if (account instanceof com.calnolio.summa.database.model.automaticbooking.CounterBookingOwner
					&& !result.contains(account)) {
				result.add((com.calnolio.summa.database.model.automaticbooking.CounterBookingOwner) account);
			}
		}
		return result;
	}

	private TransactionCategoryPositionHandler transactionCategoryHandler;

	private static final int HANDLER_FIELD = 0;
	private static final int OWN_FIELD_COUNT = 1;

	/** A new folder (true) or a new position without an account type (false). */
	public LedgerPosition(boolean folder) {
		super(folder, null);
		initHandler();
	}

	/** A new position whose accounts have the given type. */
	public LedgerPosition(@NotNull AccountType accountType) {
		super(false, accountType);
		initHandler();
	}

	/** The root folder of the ledger. */
	public LedgerPosition(@NotNull FinancialPositionModel ledger) {
		super(ledger);
		initHandler();
	}

	/** The root folder of the ledger, read from XML. */
	public LedgerPosition(@NotNull FinancialPositionModel ledger, @NotNull LNElement element) {
		super(ledger, element);
		initHandler();
	}

	/** A child position read from XML, with the transaction category it was written with. */
	public LedgerPosition(@NotNull LNElement element) {
		super(element);
		initHandler();
		if (XMLUtil.containsAttribute(element, "transactionCategoryOID")) {
			setTransactionCategory(XMLRestoreContext.getIdentifiableThrowRuntimeException(element, "transactionCategoryOID"), false, false);
		}
	}

	public LedgerPosition(LogConstructorElement element) {
		super(element);
	}

	public LedgerPosition(InstanceConstructorElement element) {
		super(element);
	}

	@Override
	public LedgerPosition getCastedInstance() {
		return this;
	}

	private void initHandler() {
		writeField(new TransactionCategoryPositionHandler(), HANDLER_FIELD, Transaction.current());
	}

	private TransactionCategoryPositionHandler handler() {
		return (TransactionCategoryPositionHandler) readField(HANDLER_FIELD, Transaction.current());
	}

	/** The ledger's node carries the position's transaction category, debit/credit type and whether it is a saldo switch position. */
	@Override
	public LedgerPositionTreeDataNode createTreeDataNode(@NotNull Symbol symbol, int rowFormat) {
		LedgerPositionTreeDataNode node = new LedgerPositionTreeDataNode(super.createTreeDataNode(symbol, rowFormat),
				getTransactionCategory().createTreeDataNode(), getDebitCreditType(),
				LedgerSaldoSwitchHandler.getInstance().isSaldoSwitchPosition(this));
		node.setIsFolder(isFolder());
		return node;
	}

	/** The position with its transaction category (a folder has none). */
	@Override
	public LNElement getXMLElement(String elementName) {
		LNElement element = super.getXMLElement(elementName);
		if (!isFolder()) {
			element.setAttribute("transactionCategoryOID", XMLUtil.toString(getTransactionCategory().getObjectID()));
		}
		return element;
	}

	@Override
	@NotNull
	public TransactionCategory getTransactionCategory() {
		return handler().getTransactionCategory(this);
	}

	@Override
	public void setTransactionCategory(TransactionCategory category, boolean cascade, boolean isMigration) {
		handler().setTransactionCategory(category, this, cascade, isMigration);
	}

	/**
	 * Sets the category after checking it against the parent's; a position below another ledger
	 * position takes it through the position handler's rules.
	 */
	public void validateAndSetTransactionCategory(TransactionCategory category, boolean cascade, boolean isMigration) {
		if (Util.equals(getTransactionCategory(), category)) {
			return;
		}
		if (getParent() instanceof LedgerPosition) {
			TransactionCategoryPositionHandler.checkAndDoSetTransactionCategory(category, this, cascade, isMigration);
		} else {
			setTransactionCategory(category, cascade, isMigration);
		}
	}

	@Override
	public Collection<TransactionType> fetchValueAffectingTransactionTypes() {
		return Collections.unmodifiableCollection(getTransactionCategory().getTransactionTypes());
	}

	@Override
	public void fillKillingVetos(KillingVetoableSet vetos) {
		handler().fillKillingVetoerSubjects(vetos);
	}

	/** A copy below the target parent with the same settings, and with copies of the child positions. */
	@Override
	public Position createCopy(boolean copyChildren, Position targetParent) {
		LedgerPosition copy = isFolder() ? new LedgerPosition(true) : new LedgerPosition(getAccountType());
		copy.setParentPosition(targetParent, ParentPositionChangeProperties.getDefault()
				.forceNamespaceChange());
		copy.setName(getNameData(), false);
		copy.setSymbol(getSymbol());
		copy.setRowFormatID(getRowFormatID());
		if (hasIndividualDebitCreditType()) {
			copy.setDebitCreditType(getDebitCreditType());
		}
		if (!isFolder()) {
			copy.setTransactionCategory(getTransactionCategory(), false, false);
		}
		if (copyChildren) {
			for (Position child : getChildren()) {
				child.createCopy(true, copy);
			}
		}
		return copy;
	}

	@Override
	protected void doKill(Set<OptionalStructureChangeHint> hints) {
		ReferencePositionManager.removeReferencesTo(this);
		super.doKill(hints);
		fireVetoerKilled();
	}

	@Override
	public Object _ln_getFieldValue(int index) {
		int own = index - super._ln_getFieldCount();
		if (own < 0) {
			return super._ln_getFieldValue(index);
		}
		if (own == HANDLER_FIELD) {
			return transactionCategoryHandler;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public void _ln_setFieldValue(int index, Object value) {
		int own = index - super._ln_getFieldCount();
		if (own < 0) {
			super._ln_setFieldValue(index, value);
			return;
		}
		if (own == HANDLER_FIELD) {
			transactionCategoryHandler = (TransactionCategoryPositionHandler) value;
			return;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public int _ln_getFieldCount() {
		return super._ln_getFieldCount() + OWN_FIELD_COUNT;
	}

	@Override
	public String _ln_getFieldName(int index) {
		int own = index - super._ln_getFieldCount();
		if (own < 0) {
			return super._ln_getFieldName(index);
		}
		if (own == HANDLER_FIELD) {
			return "transactionCategoryHandler";
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	@Override
	public boolean _ln_isSwappedField(int index) {
		int own = index - super._ln_getFieldCount();
		if (own < 0) {
			return super._ln_isSwappedField(index);
		}
		if (own < OWN_FIELD_COUNT) {
			return false;
		}
		throw new IllegalStateException("wrong index: " + index);
	}

	private Object readField(int field, Transaction transaction) {
		return _ln_getChangeManager(transaction).getFieldValue(this, field + super._ln_getFieldCount(), transaction);
	}

	private void writeField(Object value, int field, Transaction transaction) {
		_ln_getChangeManager(transaction).setFieldValue(this, field + super._ln_getFieldCount(), value, transaction);
	}
}
