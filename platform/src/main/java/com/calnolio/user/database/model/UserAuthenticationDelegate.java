package com.calnolio.user.database.model;

import com.calnolio.lisa.security.Password;
import com.calnolio.lisa.security.PasswordCredential;
import com.calnolio.lisa.web.shared.LNAuthenticateException;

import java.util.List;

import ln.base_data.time.point.UTC;
import ln.imdb.persistent.DefaultPersistentObject;
import ln.imdb.persistent.LogConstructorElement;
import ln.imdb.snapshot.api.DefaultObjectGraphMember;
import ln.imdb.snapshot.api.InstanceConstructorElement;
import ln.imdb.txn.Transaction;

import org.jetbrains.annotations.Nullable;

/**
 * How a user logs in: with a password kept in the database (and when it was set), or
 * authenticated outside of it (then no password is kept), the passwords used before it and whether it
 * has been expired. Changes are undone on rollback.
 */
public class UserAuthenticationDelegate extends DefaultPersistentObject implements DefaultObjectGraphMember {

	private boolean externalAuthentication;
	private PasswordCredential credential;
	private UTC passwordChanged;
	private List<PasswordCredential> previousCredentials = List.of();
	private boolean passwordExpired;

	public UserAuthenticationDelegate() {
	}

	public UserAuthenticationDelegate(LogConstructorElement element) {
		super(element);
	}

	public UserAuthenticationDelegate(InstanceConstructorElement element) {
		super(element);
	}

	private Transaction txn() {
		return Transaction.containsTransaction() ? Transaction.current() : null;
	}

	public boolean isExternalAuthenticationUser() {
		return (Boolean) _ln_getChangeManager(txn()).getFieldValue(this, 0, txn());
	}

	/**
	 * Switches to external authentication (the password is dropped) or to the database password.
	 *
	 * @throws IllegalArgumentException if database authentication is chosen without a password
	 */
	public void setUseExternalAuthentication(boolean external, PasswordCredential password) {
		if (!external && password == null) {
			throw new IllegalArgumentException("a password is needed for database authentication");
		}
		_ln_getChangeManager(txn()).setFieldValue(this, 0, external, txn());
		_ln_getChangeManager(txn()).setFieldValue(this, 1, external ? null : password, txn());
		setPasswordChanged(external ? null : UTC.now());
		setPasswordExpired(false);
	}

	/** The passwords used before the stored one, the last first. */
	@SuppressWarnings("unchecked")
	public List<PasswordCredential> getPreviousCredentials() {
		return (List<PasswordCredential>) _ln_getChangeManager(txn()).getFieldValue(this, 3, txn());
	}

	public void setPreviousCredentials(List<PasswordCredential> credentials) {
		_ln_getChangeManager(txn()).setFieldValue(this, 3, List.copyOf(credentials), txn());
	}

	/** Whether the stored password has been expired (e.g. by a change of the password policy) until a new one is set. */
	public boolean isPasswordExpired() {
		return (Boolean) _ln_getChangeManager(txn()).getFieldValue(this, 4, txn());
	}

	public void setPasswordExpired(boolean expired) {
		_ln_getChangeManager(txn()).setFieldValue(this, 4, expired, txn());
	}

	/** When the stored password was set; null for users authenticated outside of the database. */
	@Nullable
	public UTC getPasswordChanged() {
		return (UTC) _ln_getChangeManager(txn()).getFieldValue(this, 2, txn());
	}

	/** Sets when the password was set (e.g. as a backup keeps it). */
	public void setPasswordChanged(@Nullable UTC passwordChanged) {
		_ln_getChangeManager(txn()).setFieldValue(this, 2, passwordChanged, txn());
	}

	/** The stored password; null for users authenticated outside of the database. */
	@Nullable
	public PasswordCredential getPasswordCredential() {
		return (PasswordCredential) _ln_getChangeManager(txn()).getFieldValue(this, 1, txn());
	}

	/**
	 * @throws LNAuthenticateException if the user logs in externally or the password is wrong
	 */
	public void checkPassword(Password password) throws LNAuthenticateException {
		PasswordCredential stored = (PasswordCredential) _ln_getChangeManager(txn()).getFieldValue(this, 1, txn());
		if (isExternalAuthenticationUser() || stored == null || password == null || !stored.matches(password)) {
			throw LNAuthenticateException.createInvalidUserOrPassword();
		}
	}

	@Override
	public int _ln_getFieldCount() {
		return 5;
	}

	@Override
	public Object _ln_getFieldValue(int i) {
		switch (i) {
			case 0:
				return externalAuthentication;
			case 1:
				return credential;
			case 2:
				return passwordChanged;
			case 3:
				return previousCredentials;
			case 4:
				return passwordExpired;
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	@Override
	@SuppressWarnings("unchecked")
	public void _ln_setFieldValue(int i, Object o) {
		switch (i) {
			case 0:
				externalAuthentication = (Boolean) o;
				break;
			case 1:
				credential = (PasswordCredential) o;
				break;
			case 2:
				passwordChanged = (UTC) o;
				break;
			case 3:
				previousCredentials = (List<PasswordCredential>) o;
				break;
			case 4:
				passwordExpired = (Boolean) o;
				break;
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	@Override
	public String _ln_getFieldName(int i) {
		switch (i) {
			case 0:
				return "externalAuthentication";
			case 1:
				return "credential";
			case 2:
				return "passwordChanged";
			case 3:
				return "previousCredentials";
			case 4:
				return "passwordExpired";
			default:
				throw new IllegalStateException("wrong index: " + i);
		}
	}

	@Override
	public boolean _ln_isSwappedField(int i) {
		if (i < 0 || i > 4) {
			throw new IllegalStateException("wrong index: " + i);
		}
		return false;
	}
}
