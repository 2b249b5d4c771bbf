package com.calnolio.summa.database.model.account;

import com.calnolio.summa.database.model.financial.FinancialPosition;
import com.calnolio.summa.shared.container.ParentPositionChangeProperties;
import com.calnolio.summa.shared.container.accounttype.AccountType;

import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.xml.LNElement;
import ln.xml.XMLUtil;

import org.jetbrains.annotations.NotNull;

/**
 * The account through which values are booked directly on a position that has no accounts of its
 * own. It carries the name of its position.
 */
public class PositionAccount extends BookableAccount {

	public PositionAccount(AccountType accountType) {
		super(accountType);
	}

	public PositionAccount(LNElement element) {
		super(element);
	}

	public PositionAccount(LogConstructorElement element) {
		super(element);
	}

	public PositionAccount(InstanceConstructorElement element) {
		super(element);
	}

	/** A new position account of the given type below the position, named like it. */
	@NotNull
	public static PositionAccount createPositionAccountUsingPositionConfig(@NotNull FinancialPosition position, AccountType accountType) {
		PositionAccount account = new PositionAccount(accountType);
		account.setName(position.getNameData(), false);
		account.setParentPosition(position, ParentPositionChangeProperties.getDefault());
		return account;
	}

	/** Marked so that a restore builds a position account again. */
	@Override
	public LNElement getXMLElement(String elementKey) {
		LNElement element = super.getXMLElement(elementKey);
		element.setAttribute("isPositionAccount", XMLUtil.toString(true));
		return element;
	}
}
