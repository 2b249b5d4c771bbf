package com.calnolio.summa.database.model.biintegration.caching.structure;

/**
 * Base class for objects that own an update token
 */
public abstract class UpdateTokenOwner {

	private final UpdateToken updateToken = new UpdateToken();

	protected UpdateTokenOwner() {
	}

	public UpdateToken getUpdateToken() {
		return this.updateToken;
	}

	/**
	 * Same as getUpdateToken().update().
	 */
	public void update() {
		this.updateToken.update();
	}


}
