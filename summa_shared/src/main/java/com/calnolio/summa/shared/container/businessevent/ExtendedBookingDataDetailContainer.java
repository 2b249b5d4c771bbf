/*
 * Booking detail container that adds a transaction type node to the inherited account and partner
 * item pair, and overrides createCopy so the copy keeps the transaction type.
 */
package com.calnolio.summa.shared.container.businessevent;

import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;
import com.calnolio.summa.shared.treedatanodes.TransactionTypeTreeDataNode;

public class ExtendedBookingDataDetailContainer extends BookingDataDetailContainer {

	private TransactionTypeTreeDataNode transactionType;

	/**
	 * Leaves the account, partner item and transaction type all null.
	 */
	public ExtendedBookingDataDetailContainer() {
		super();

	}

	/**
	 * The transaction type comes between account and partner item here, unlike the two-argument
	 * order of the base constructor.
	 */
	public ExtendedBookingDataDetailContainer(AccountTreeDataNode account, TransactionTypeTreeDataNode transactionType,
											  LegalEntityPartnerItemTreeDataNode legalEntityPartnerItem) {
		super(account, legalEntityPartnerItem);
		this.transactionType = transactionType;
	}

	public TransactionTypeTreeDataNode getTransactionType() {
		return transactionType;
	}

	public void setTransactionType(TransactionTypeTreeDataNode transactionType) {
		this.transactionType = transactionType;
	}

	@Override
	public ExtendedBookingDataDetailContainer createCopy() {
		return new ExtendedBookingDataDetailContainer(getAccount(), getTransactionType(), getLegalEntityPartnerItem());
	}
}
