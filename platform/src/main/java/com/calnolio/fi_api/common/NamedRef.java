package com.calnolio.fi_api.common;

import java.io.Serializable;
import java.util.Objects;

import com.calnolio.document.attribute.Image;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A {@link Ref} together with how to show it: the name, the icon and the row format. Named refs
 * are equal if their refs are equal, so a node of a tree of named refs is found by its ref even
 * after a rename.
 */
public final class NamedRef implements com.calnolio.base.scotty.Beamable {

	private static final long serialVersionUID = 1L;

	/** The row format id used when none is given. */
	public static final int NO_ROW_FORMAT = -1;

	@NotNull
	private final Ref ref;
	@Nullable
	private String name;
	@Nullable
	private Image icon;
	private int rowFormatID;

	private NamedRef(@NotNull Ref ref, @Nullable String name, @Nullable Image icon, int rowFormatID) {
		this.ref = Objects.requireNonNull(ref, "ref");
		this.name = name;
		this.icon = icon;
		this.rowFormatID = rowFormatID;
	}

	/**
	 * A named ref without name, icon and row format.
	 */
	@NotNull
	public static NamedRef of(@NotNull Ref ref) {
		return new NamedRef(ref, null, null, NO_ROW_FORMAT);
	}

	@NotNull
	public static NamedRef of(@NotNull Ref ref, @Nullable String name) {
		return new NamedRef(ref, name, null, NO_ROW_FORMAT);
	}

	@NotNull
	public static NamedRef of(@NotNull Ref ref, @Nullable String name, @Nullable Image icon, int rowFormatID) {
		return new NamedRef(ref, name, icon, rowFormatID);
	}

	@NotNull
	public Ref getRef() {
		return ref;
	}

	public long oid() {
		return ref.oid;
	}

	public boolean hasName() {
		return name != null;
	}

	/**
	 * The name; the empty string if there is none.
	 */
	@NotNull
	public String name() {
		return name == null ? "" : name;
	}

	@Nullable
	public Image icon() {
		return icon;
	}

	public int rowFormatID() {
		return rowFormatID;
	}

	/** The icon (as {@link #icon()}). */
	@Nullable
	public Image iconSource() {
		return icon;
	}

	/** Renames the ref (e.g. to the current name of what it refers to); equality stays with the ref. */
	public void setName(@Nullable String name) {
		this.name = name;
	}

	public void setIconSource(@Nullable Image icon) {
		this.icon = icon;
	}

	public void setRowFormatID(int rowFormatID) {
		this.rowFormatID = rowFormatID;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof NamedRef other && ref.equals(other.ref);
	}

	@Override
	public int hashCode() {
		return ref.hashCode();
	}

	@Override
	public String toString() {
		return name == null ? ref.toString() : ref + " " + name;
	}
}
