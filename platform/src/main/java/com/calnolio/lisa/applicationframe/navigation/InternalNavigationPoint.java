package com.calnolio.lisa.applicationframe.navigation;

import com.calnolio.permission.SecurityManager;

import ln.base_data.permission.Permission;
import ln.base_data.text.NameData;
import ln.imdb.string.ModelKey;

import org.jetbrains.annotations.NotNull;

/**
 * A navigation point inside the application, written as an {@link InternalURL}.
 */
public abstract class InternalNavigationPoint extends NavigationPoint {

	private static final long serialVersionUID = 1L;

	private final String persistentID;

	/**
	 * @param persistentID the key under which the point is kept, e.g. in the history
	 */
	protected InternalNavigationPoint(@NotNull String persistentID, @NotNull NameData name) {
		super(name);
		this.persistentID = persistentID;
	}

	@NotNull
	public String getPersistentID() {
		return persistentID;
	}

	@NotNull
	public abstract InternalURL getInternalURL();

	/** The reference to this point from outside the program: its internal URL naming the model. */
	@NotNull
	public String createExternalURL(@NotNull ModelKey modelKey) {
		return getInternalURL().withDatabase(modelKey).toString();
	}

	/**
	 * Checks that the current user has the permission to see the target.
	 *
	 * @return this point
	 * @throws NavigationException (denied) if the user lacks the permission
	 */
	@NotNull
	public InternalNavigationPoint checkPermission(@NotNull Permission permission) throws NavigationException {
		if (!SecurityManager.current().hasPermission(permission)) {
			throw NavigationException.denied(this);
		}
		return this;
	}

	@Override
	public boolean equals(Object o) {
		if (this == o) {
			return true;
		}
		return o != null && getClass() == o.getClass() && persistentID.equals(((InternalNavigationPoint) o).persistentID);
	}

	@Override
	public int hashCode() {
		return persistentID.hashCode();
	}
}
