package com.calnolio.lisa.applicationframe.navigation;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Tells why a navigation target could not be shown.
 */
public class NavigationException extends Exception {

	private static final long serialVersionUID = 1L;

	public enum Kind {
		/** the user may not see the target */
		DENIED,
		/** the target does not exist (any more) */
		INVALID
	}

	private final Kind kind;
	private final transient NavigationPoint navigationPoint;

	protected NavigationException(@NotNull Kind kind, @Nullable NavigationPoint navigationPoint, @NotNull String message) {
		super(message);
		this.kind = kind;
		this.navigationPoint = navigationPoint;
	}

	@NotNull
	public static NavigationException denied(@NotNull NavigationPoint point) {
		return new NavigationException(Kind.DENIED, point, "navigation denied: " + point);
	}

	/** The target named by the given reference was not found. */
	@NotNull
	public static NavigationException invalidNotFound(@NotNull String reference) {
		return new NavigationException(Kind.INVALID, null, "navigation target not found: " + reference);
	}

	@NotNull
	public Kind getKind() {
		return kind;
	}

	@Nullable
	public NavigationPoint getNavigationPoint() {
		return navigationPoint;
	}
}
