/*
 * Models an account as a node in a position model's tree. It carries the account's transaction
 * category, debit side flag, parent position and model OID, financial area OIDs, optional ledger
 * saldo switches and currency difference links. updateBy takes these values from another account
 * node after the superclass update, and strip builds a new detached copy with the same values. The
 * financial area OIDs are transient and are written after the default fields by the writeObject
 * and readObject hooks. ParentPosition, PositionLedgerSaldoSwitch and AccountLedgerSaldoSwitch are
 * small immutable serializable value holders that hang off the node.
 */
package com.calnolio.summa.shared.positionelement;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.identifiable.shared.datamodel.Updatable;
import com.calnolio.summa.shared.SummaKeys;
import com.calnolio.summa.shared.container.CreatableWorkspaceElement;
import com.calnolio.summa.shared.container.accounttype.AccountType;
import com.calnolio.summa.shared.datamodel.IdentifiableViewDimNode;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.util.Arrays;

import ln.base_data.Data;
import ln.base_data.text.NameData;
import ln.base_data.text.Text;
import ln.base_data.uri.URIPath;
import ln.base_log.Logger;
import ln.base_util.HessianCompression;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class AccountTreeDataNode
		extends TypeOwnerTreeDataNode
		implements IdentifiableViewDimNode, TransactionCategoryOwner {

	private boolean defaultRetainedEarningsAccount;
	private boolean retainedEarningsAccount = false;
	private IdentifiableView transactionCategory;
	/**
	 * Transient, so default serialization skips it and writeObject and readObject carry it
	 * separately. The setter stores a private copy, but the getter hands out the stored array
	 * itself, so callers share it.
	 */
	private transient long[] financialAreaOIDs;
	/**
	 * The model the account belongs to. setParentPosition(PositionTreeDataNode, int) takes it from
	 * the parent position, so the parent and this value agree.
	 */
	private long positionModelOID;
	private ParentPosition parentPosition;
	private PositionLedgerSaldoSwitch positionLedgerSaldoSwitch;
	private AccountLedgerSaldoSwitch accountLedgerSaldoSwitch;
	private boolean debitValueHolder;
	private PositionModelType positionModelType;

	/**
	 * Set only on accounts linked to a master account; isCurrencyDifferenceAccount is true exactly
	 * when this is non-null.
	 */
	private IdentifiableView currencyDifferenceMasterAccount;
	/**
	 * Stored on its own; nothing in this class derives it from currencyDifferenceMasterAccount or
	 * the other way round.
	 */
	private boolean hasACurrencyDifferenceAccount;

	
	public AccountTreeDataNode(long objectID, @NotNull NameData nameData, String delegateClass, AccountType type,
							   IdentifiableView transactionCategory, boolean debitValueHolder, URIPath uriPath) {
		super(objectID, nameData, delegateClass, type, uriPath);
		this.transactionCategory = transactionCategory;
		this.debitValueHolder = debitValueHolder;
	}


	public boolean isCurrencyDifferenceAccount() {
		return currencyDifferenceMasterAccount != null;
	}
	
	public IdentifiableView getCurrencyDifferenceMasterAccount() {
		return currencyDifferenceMasterAccount;
	}
	
	public void setCurrencyDifferenceMasterAccount (IdentifiableView currencyDifferenceMasterAccount) {
		this.currencyDifferenceMasterAccount = currencyDifferenceMasterAccount;
	}
	
	
	public boolean hasACurrencyDifferenceAccount() {
		return hasACurrencyDifferenceAccount;
	}
	
	public void setHasACurrencyDifferenceAccount(boolean hasACurrencyDifferenceAccount) {
		this.hasACurrencyDifferenceAccount = hasACurrencyDifferenceAccount;
	}

	public PositionModelType getPositionModelType() {
		return positionModelType;
	}

	public void setPositionModelType(PositionModelType positionModelType) {
		this.positionModelType = positionModelType;
	}

	@Override
	public CreatableWorkspaceElement getCreatableWorkspaceElement() {
		return CreatableWorkspaceElement.ACCOUNT;
	}

	@Override
	public SummaKeys.Constants.Dimension getDimension() {
		return SummaKeys.Constants.Dimension.ValueHolders;
	}

	@Override
	public IdentifiableView getIdentifiableView() {
		return this;
	}

	public boolean isRetainedEarningsAccount() {
		return retainedEarningsAccount;
	}

	public void setRetainedEarningsAccount(boolean retainedEarningsAccount) {
		this.retainedEarningsAccount = retainedEarningsAccount;
	}
	
	@Override
	public void updateBy(Updatable item) {
		super.updateBy(item);
		// The superclass update has already run at this point, and only account sources supply the
		// account-specific fields. The saldo switches, financial areas and default flag go through
		// their setters, so the OID array is copied rather than shared with the source.
		if (item instanceof AccountTreeDataNode) {
			AccountTreeDataNode source = (AccountTreeDataNode) item;
			setPositionLedgerSaldoSwitch(source.getPositionLedgerSaldoSwitch());
			setAccountLedgerSaldoSwitch(source.getAccountLedgerSaldoSwitch());
			parentPosition = source.getParentPosition();
			positionModelOID = source.positionModelOID;
			setFinancialAreaOIDs(source.getFinancialAreaOIDs());
			setDefaultRetainedEarningsAccount(source.isDefaultRetainedEarningsAccount());
			transactionCategory = source.getTransactionCategory();
			debitValueHolder = source.debitValueHolder;
			currencyDifferenceMasterAccount = source.currencyDifferenceMasterAccount;
			hasACurrencyDifferenceAccount = source.hasACurrencyDifferenceAccount;
		} else {
			// Any other source type is logged as fatal, no exception is thrown, and the
			// account-specific fields keep their old values.
			Logger.fatal((Data) Text.safeValueOf("I was updated by " + item + ", of Class " + item.getClass().getName()));
		}
	}

	@Override
	public AccountTreeDataNode strip() {
		AccountTreeDataNode node = new AccountTreeDataNode(getObjectID(), getNameData(), getDelegateClass(), getType(),
				getTransactionCategory(), isDebitValueHolder(), getUriPath());
		node.setSymbol(getSymbol());
		node.setRowFormatID(getRowFormatID());
		node.setPositionLedgerSaldoSwitch(getPositionLedgerSaldoSwitch());
		node.setAccountLedgerSaldoSwitch(getAccountLedgerSaldoSwitch());
		node.parentPosition = getParentPosition();
		node.positionModelOID = positionModelOID;
		node.setFinancialAreaOIDs(getFinancialAreaOIDs());
		node.setDefaultRetainedEarningsAccount(isDefaultRetainedEarningsAccount());
		if (isShowChangeEventProtocolEnabled()) node.setShowChangeEventProtocolEnabled();
		node.debitValueHolder = debitValueHolder;
		// The master account is stripped too, so the copy holds no reference to the original
		// master view; when no master is set, the copy gets null.
		node.setCurrencyDifferenceMasterAccount(isCurrencyDifferenceAccount() ? getCurrencyDifferenceMasterAccount().strip() : null);
		node.setHasACurrencyDifferenceAccount(hasACurrencyDifferenceAccount());
		return node;
	}

	@Override
	public AccountTreeDataNode stripToTreeDataNode() {
		return strip();
	}

	@Override
	public long getPositionModelOID() {
		return positionModelOID;
	}

	public PositionLedgerSaldoSwitch getPositionLedgerSaldoSwitch() {
		return positionLedgerSaldoSwitch;
	}

	public void setPositionLedgerSaldoSwitch(PositionLedgerSaldoSwitch positionLedgerSaldoSwitch) {
		this.positionLedgerSaldoSwitch = positionLedgerSaldoSwitch;
	}

	/**
	 * An account counts as a position ledger saldo switch account only because a switch object is
	 * attached to it.
	 */
	public boolean isPositionLedgerSaldoSwitchAccount() {
		return positionLedgerSaldoSwitch != null;
	}

	public AccountLedgerSaldoSwitch getAccountLedgerSaldoSwitch() {
		return accountLedgerSaldoSwitch;
	}

	public void setAccountLedgerSaldoSwitch(AccountLedgerSaldoSwitch accountLedgerSaldoSwitch) {
		this.accountLedgerSaldoSwitch = accountLedgerSaldoSwitch;
	}

	public boolean isAccountLedgerSaldoSwitchAccount() {
		return accountLedgerSaldoSwitch != null;
	}

	/**
	 * Records the parent's object ID with the given index and takes on the parent's model OID. The
	 * parent must not be null, because its model OID is read.
	 */
	public void setParentPosition(PositionTreeDataNode parentPosition, int positionIndex) {
		this.parentPosition = new ParentPosition(parentPosition, positionIndex);
		this.positionModelOID = parentPosition.getPositionModelOID();
	}

	public final @Nullable long[] getFinancialAreaOIDs() {
		return financialAreaOIDs;
	}

	public final void setFinancialAreaOIDs(long[] financialAreaOIDs) {
		// Copies the array, so later changes to the caller's array do not reach this node; null is
		// kept as null.
		this.financialAreaOIDs = financialAreaOIDs == null ? null : Arrays.copyOf(financialAreaOIDs, financialAreaOIDs.length);
	}

	public boolean isDefaultRetainedEarningsAccount() {
		return defaultRetainedEarningsAccount;
	}

	public void setDefaultRetainedEarningsAccount(boolean defaultRetainedEarningsAccount) {
		this.defaultRetainedEarningsAccount = defaultRetainedEarningsAccount;
	}

	public ParentPosition getParentPosition() {
		return parentPosition;
	}

	@NotNull
	@Override
	public IdentifiableView getTransactionCategory() {
		return transactionCategory;
	}

	public boolean isDebitValueHolder() {
		return debitValueHolder;
	}

	/**
	 * Used by subclasses such as PositionAccountTreeDataNode while they build stripped copies.
	 */
	protected void setParentPosition(ParentPosition parentPosition) {
		this.parentPosition = parentPosition;
	}

	protected void setPositionModelOID(long positionModelOID) {
		this.positionModelOID = positionModelOID;
	}

	/**
	 * Writes the default fields first and the area OIDs after them, with null written as a
	 * zero-length array. readObject must read them back in this same order.
	 */
	private void writeObject(ObjectOutputStream out) throws IOException {
		try {
			out.defaultWriteObject();
			long[] financialOIDs = this.financialAreaOIDs == null ? new long[0] : this.financialAreaOIDs;
			HessianCompression.writeLongArray(out, financialOIDs);
		} catch (IOException err) {
			throw passThroughIOException(err);
		}
	}

	private void readObject(ObjectInputStream in) throws ClassNotFoundException, IOException {
		in.defaultReadObject();
		// Reads the array that writeObject wrote after the default fields, in the same order.
		this.financialAreaOIDs = HessianCompression.readLongArray(in);
	}

	/**
	 * Returns the exception unchanged, so writeObject rethrows the original IOException.
	 */
	private static IOException passThroughIOException(IOException err) {
		return err;
	}


	/**
	 * Immutable; it holds only the display flag for the value holder's value type.
	 */
	public static class PositionLedgerSaldoSwitch implements Serializable {

		private final boolean displayValueHolderValueTypeDebit;

		public PositionLedgerSaldoSwitch(boolean displayValueHolderValueTypeDebit) {
			this.displayValueHolderValueTypeDebit = displayValueHolderValueTypeDebit;
		}

		public boolean isDisplayValueHolderValueTypeDebit() {
			return displayValueHolderValueTypeDebit;
		}
	}

	/**
	 * Immutable; besides the display flag, it names one debit account and one credit account by
	 * OID.
	 */
	public static class AccountLedgerSaldoSwitch implements Serializable {

		private final boolean displayValueHolderValueTypeDebit;
		private final long debitAccountOID;
		private final long creditAccountOID;

		public AccountLedgerSaldoSwitch(boolean displayValueHolderValueTypeDebit, long debitAccountOID, long creditAccountOID) {
			this.displayValueHolderValueTypeDebit = displayValueHolderValueTypeDebit;
			this.debitAccountOID = debitAccountOID;
			this.creditAccountOID = creditAccountOID;
		}

		public boolean isDisplayValueHolderValueTypeDebit() {
			return displayValueHolderValueTypeDebit;
		}

		public long getDebitAccountOID() {
			return debitAccountOID;
		}

		public long getCreditAccountOID() {
			return creditAccountOID;
		}
	}

	/**
	 * Immutable link from an account to its parent position: the position's object ID plus the
	 * index given at creation.
	 */
	public static final class ParentPosition implements Serializable {

		private final int index;
		private final long positionOID;

		/**
		 * Private, so outside code creates instances only through setParentPosition or the copy
		 * constructor.
		 */
		private ParentPosition(PositionTreeDataNode position, int index) {
			this.index = index;
			this.positionOID = position.getObjectID();
		}

		/**
		 * Copy constructor used when stripping; the argument must not be null.
		 */
		public ParentPosition(ParentPosition parentPosition) {
			this.index = parentPosition.index;
			this.positionOID = parentPosition.positionOID;
		}

		public long getPositionOID() {
			return positionOID;
		}

		public int getIndex() {
			return index;
		}

		@Override
		public boolean equals(Object o) {
			if (this == o) return true;
			if (o == null || getClass() != o.getClass()) return false;
			ParentPosition that = (ParentPosition) o;
			if (index != that.index) return false;
			if (positionOID != that.positionOID) return false;
			return true;
		}

		@Override
		public int hashCode() {
			int result = index;
			// Combines the index with the 64-bit OID folded the same way Long.hashCode folds it.
			// For index 2 and OID 5, the result is 31*2 + 5 = 67. Equal objects have equal fields,
			// so they also have equal hashes.
			result = 31 * result + (int) (positionOID ^ (positionOID >>> 32));
			return result;
		}
	}
}
