package com.calnolio.fi_api.common;

import java.io.Serializable;
import java.util.Objects;

import com.calnolio.lisa.doc.html.MediaDocument;

import org.jetbrains.annotations.NotNull;

/**
 * Failure reason of a refused deletion: carries the document describing why the element cannot
 * be deleted (e.g. which elements still use it).
 */
public final class DeletionFailureReason implements Serializable {

	private static final long serialVersionUID = 1L;

	@NotNull
	private final MediaDocument reasons;

	private DeletionFailureReason(@NotNull MediaDocument reasons) {
		this.reasons = reasons;
	}

	@NotNull
	public static DeletionFailureReason of(@NotNull MediaDocument reasons) {
		return new DeletionFailureReason(Objects.requireNonNull(reasons));
	}

	@NotNull
	public MediaDocument getReasons() {
		return reasons;
	}

	@Override
	public String toString() {
		return "DeletionFailureReason";
	}
}
