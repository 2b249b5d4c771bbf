package com.calnolio.fi_api.common;

import org.jetbrains.annotations.NotNull;

/**
 * A reference to a folder (a structuring element without business meaning).
 */
public final class FolderRef extends Ref {

	private static final long serialVersionUID = 1L;

	private FolderRef(long oid) {
		super(oid);
	}

	@NotNull
	public static FolderRef of(long oid) {
		return new FolderRef(oid);
	}
}
