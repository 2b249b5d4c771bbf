package com.calnolio.lisa.web.shared;

import com.calnolio.permission.SecurityManager;

import org.jetbrains.annotations.Nullable;

/**
 * The state of one HTTP request while the server handles it: the credentials it was
 * authenticated with and the security manager of the authenticated user.
 */
public class HTTPExecutionContext {

	@Nullable
	private Credentials credentials;
	@Nullable
	private SecurityManager securityManager;
	@Nullable
	private String anonymousUserId;

	@Nullable
	public Credentials getCredentials() {
		return credentials;
	}

	public void setCredentials(@Nullable Credentials credentials) {
		this.credentials = credentials;
	}

	@Nullable
	public SecurityManager getSecurityManager() {
		return securityManager;
	}

	public void setSecurityManager(@Nullable SecurityManager securityManager) {
		this.securityManager = securityManager;
	}

	/**
	 * The anonymised ID of the authenticated user, used to name database accesses.
	 */
	@Nullable
	public String getAnonymousUserId() {
		return anonymousUserId;
	}

	public void setAnonymousUserId(@Nullable String anonymousUserId) {
		this.anonymousUserId = anonymousUserId;
	}
}
