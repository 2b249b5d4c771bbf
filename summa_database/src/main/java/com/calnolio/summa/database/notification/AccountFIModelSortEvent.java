/*
 * Carries only the account, under Account.NOTIFICATION_KEY, and adds it to the base event's
 * equality and hash code.
 */
package com.calnolio.summa.database.notification;

import com.calnolio.identifiable.database.notification.ModelEvent;
import com.calnolio.summa.database.model.account.Account;

import java.util.Objects;

import org.jetbrains.annotations.NotNull;

/**
 * The accounts below the parent position of an account were put into a new order.
 */
public class AccountFIModelSortEvent extends ModelEvent implements AccountModelEvent {

	@NotNull
	private final Account account;

	public AccountFIModelSortEvent(@NotNull Account account) {
		super(Account.NOTIFICATION_KEY);
		this.account = account;
	}

	@NotNull
	public Account getAccount() {
		return account;
	}

	@Override
	public boolean equals(Object o) {
		// super.equals runs first; the cast relies on it rejecting objects of any other class,
		// else it throws ClassCastException.
		return super.equals(o) && account.equals(((AccountFIModelSortEvent) o).account);
	}

	@Override
	public int hashCode() {
		return 31 * super.hashCode() + Objects.hashCode(account);
	}
}
