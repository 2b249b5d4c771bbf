package com.calnolio.lisa.applicationframe.navigation;

import ln.base_data.Data;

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
		INVALID,
		/** the target is archived and can't be opened */
		ARCHIVED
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

	/** The target does not exist (any more); the message names it or tells why. */
	@NotNull
	public static NavigationException invalid(@NotNull Data message) {
		return new NavigationException(Kind.INVALID, null, String.valueOf(message));
	}

	/** The point leads to no existing target; the message tells why. */
	@NotNull
	public static NavigationException invalid(@Nullable NavigationPoint point, @NotNull Data message) {
		return new NavigationException(Kind.INVALID, point, String.valueOf(message));
	}

	/** The target of the point is archived; the message tells which. */
	@NotNull
	public static NavigationException archived(@Nullable NavigationPoint point, @NotNull Data message) {
		return new NavigationException(Kind.ARCHIVED, point, String.valueOf(message));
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
