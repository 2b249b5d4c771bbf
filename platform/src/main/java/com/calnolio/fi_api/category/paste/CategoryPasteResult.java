/*
 * Immutable outcome of CategoryApi.paste. NO_ERROR means success, and any other PasteErrorCode is
 * a failure that may carry the name of the source element. Success is a single shared instance.
 */
package com.calnolio.fi_api.category.paste;

import java.io.Serializable;
import java.util.Objects;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The outcome of pasting a category element: success, or the error code and the element it
 * concerns.
 */
public final class CategoryPasteResult implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Because equals compares only code and source, any result with NO_ERROR and a null source is
	 * equal to this instance.
	 */
	private static final CategoryPasteResult SUCCESS = new CategoryPasteResult(PasteErrorCode.NO_ERROR, null);

	@NotNull
	private final PasteErrorCode errorCode;
	@Nullable
	private final String source;

	private CategoryPasteResult(@NotNull PasteErrorCode errorCode, @Nullable String source) {
		this.errorCode = errorCode;
		this.source = source;
	}

	@NotNull
	public static CategoryPasteResult ofSuccess() {
		return SUCCESS;
	}

	/**
	 * A failed paste: the error and (the name of) the element it concerns.
	 */
	@NotNull
	public static CategoryPasteResult ofError(@NotNull PasteErrorCode errorCode, @Nullable String source) {
		// NO_ERROR is not rejected here, so ofError(NO_ERROR, "x").isSuccess() returns true while
		// source stays "x".
		return new CategoryPasteResult(Objects.requireNonNull(errorCode), source);
	}

	public boolean isSuccess() {
		// Success depends on the code alone; source plays no part.
		return errorCode == PasteErrorCode.NO_ERROR;
	}

	@NotNull
	public PasteErrorCode errorCode() {
		return errorCode;
	}

	@Nullable
	public String source() {
		return source;
	}

	@Override
	public boolean equals(Object o) {
		return o instanceof CategoryPasteResult other && errorCode == other.errorCode && Objects.equals(source, other.source);
	}

	@Override
	public int hashCode() {
		// Mixes code and source in the same way equals compares them; a null source contributes 0.
		return errorCode.hashCode() * 31 + Objects.hashCode(source);
	}

	@Override
	public String toString() {
		return isSuccess() ? "CategoryPasteResult[success]" : "CategoryPasteResult[" + errorCode + ", " + source + "]";
	}
}
