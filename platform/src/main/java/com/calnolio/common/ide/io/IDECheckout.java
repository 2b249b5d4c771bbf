/*
 * Pairs a revision ID with the bytes checked out at that revision, with value equality over both.
 */
package com.calnolio.common.ide.io;

import java.io.Serializable;
import java.util.Arrays;

import com.calnolio.common.ide.RevisionID;

import org.jetbrains.annotations.NotNull;

/**
 * The content of an executable source as checked out at one revision.
 */
public final class IDECheckout implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final RevisionID revisionID;
	@NotNull
	private final byte[] content;

	public IDECheckout(@NotNull RevisionID revisionID, @NotNull byte[] content) {
		this.revisionID = revisionID;
		// The array is cloned here and in getContent, so no caller can change the held bytes.
		this.content = content.clone();
	}

	@NotNull
	public RevisionID getRevisionID() {
		return revisionID;
	}

	@NotNull
	public byte[] getContent() {
		return content.clone();
	}

	@Override
	public boolean equals(Object o) {
		// Arrays.equals compares contents rather than references, matching Arrays.hashCode below.
		return o instanceof IDECheckout other && revisionID.equals(other.revisionID) && Arrays.equals(content, other.content);
	}

	@Override
	public int hashCode() {
		return 31 * revisionID.hashCode() + Arrays.hashCode(content);
	}
}
