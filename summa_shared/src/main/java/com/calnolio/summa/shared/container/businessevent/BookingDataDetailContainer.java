/*
 * Holds an account node and a legal-entity partner item node as one serializable pair, with a
 * no-argument constructor, plain accessors and createCopy, which builds a new container from what
 * the two getters return.
 */
package com.calnolio.summa.shared.container.businessevent;

import com.calnolio.summa.shared.fi.fi_conso2.treedatanodes.partner.LegalEntityPartnerItemTreeDataNode;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import java.io.Serializable;

public class BookingDataDetailContainer implements Serializable {

	private AccountTreeDataNode account;
	private LegalEntityPartnerItemTreeDataNode legalEntityPartnerItem;

	public BookingDataDetailContainer() {
		super();
	}

	/**
	 * Constructor
	 *
	 * @param account account node
	 * @param legalEntityPartnerItem partner item node
	 */
	public BookingDataDetailContainer(AccountTreeDataNode account, LegalEntityPartnerItemTreeDataNode legalEntityPartnerItem) {
		super();
		this.account = account;
		this.legalEntityPartnerItem = legalEntityPartnerItem;
	}

	public AccountTreeDataNode getAccount() {
		return account;
	}

	public void setAccount(AccountTreeDataNode account) {
		this.account = account;
	}

	public LegalEntityPartnerItemTreeDataNode getLegalEntityPartnerItem() {
		return legalEntityPartnerItem;
	}

	public void setLegalEntityPartnerItem(
			LegalEntityPartnerItemTreeDataNode legalEntityPartnerItem) {
		this.legalEntityPartnerItem = legalEntityPartnerItem;
	}

	/**
	 * The copy is shallow: both node objects are shared with this container, so changing a node
	 * through one container shows in the other. ExtendedBookingDataDetailContainer overrides this
	 * so its extra transaction type is kept in the copy.
	 */
	public BookingDataDetailContainer createCopy() {
		return new BookingDataDetailContainer(getAccount(), getLegalEntityPartnerItem());
	}
}
