/*
 * Event under Account.NOTIFICATION_KEY holding the added account and an initially null tree node
 * that setTreeDataNode fills later; identity for equals and hashCode is the base event plus the
 * account.
 */
package com.calnolio.summa.database.notification;

import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.summa.database.model.account.Account;
import com.calnolio.summa.shared.positionelement.AccountTreeDataNode;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An account was added.
 * The tree node is built once by the first receiver and kept for the others.
 */
public class AccountModelPutEvent extends ModelEvent implements AccountTreeDataNodeModelEvent {

	@NotNull
	private final Account account;
	/**
	 * Null until setTreeDataNode runs; kept out of equals and hashCode so that setting it does not
	 * move the event within a hash collection.
	 */
	@Nullable
	private AccountTreeDataNode treeDataNode;

	public AccountModelPutEvent(@NotNull Account account) {
		super(Account.NOTIFICATION_KEY);
		this.account = account;
	}

	@Override
	@NotNull
	public Account getAccount() {
		return account;
	}

	@Override
	@Nullable
	public AccountTreeDataNode getTreeDataNode() {
		return treeDataNode;
	}

	@Override
	public void setTreeDataNode(AccountTreeDataNode node) {
		this.treeDataNode = node;
	}

	@Override
	public boolean equals(Object o) {
		return super.equals(o) && account.equals(((AccountModelPutEvent) o).account);
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + Objects.hashCode(account);
	}
}
