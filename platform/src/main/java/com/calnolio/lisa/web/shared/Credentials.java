package com.calnolio.lisa.web.shared;

import ln.base_data.text.Name;

import org.jetbrains.annotations.Nullable;

/**
 * What a request presents to prove who sends it.
 */
public abstract class Credentials {

	@Nullable
	private Name userName;

	protected Credentials(@Nullable Name userName) {
		this.userName = userName;
	}

	@Nullable
	public Name getUserName() {
		return userName;
	}

	public void setUserName(@Nullable Name userName) {
		this.userName = userName;
	}
}
