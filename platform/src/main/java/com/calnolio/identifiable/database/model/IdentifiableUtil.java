package com.calnolio.identifiable.database.model;

import calnolio.api.rest.Resource;
import calnolio.api.rest.exceptions.ResourceException;
import calnolio.plaf.jre.service.res.ResourceUtil;

import ln.base_data.Data;
import ln.base_data.other.Symbol;
import ln.base_data.text.NameData;
import ln.base_data.uri.URIPath;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Helpers for identifiables: their resource path, lookups by path, and the checks of required
 * values before a change.
 */
public final class IdentifiableUtil {

	private IdentifiableUtil() {
	}

	/** The resource path of the identifiable, NIL where it is not a resource. */
	@NotNull
	public static URIPath getURIPath(@Nullable Object identifiable) {
		return identifiable instanceof Resource ? ((Resource) identifiable).getPath() : URIPath.NIL;
	}

	/**
	 * The object of the type at the path.
	 *
	 * @throws IllegalArgumentException if the path is NIL or names no object of the type
	 */
	@NotNull
	public static <T> T getIdentifiable(@NotNull Class<T> type, @Nullable URIPath path) {
		T result = getNullableIdentifiable(type, path);
		if (result == null) {
			throw new IllegalArgumentException("no " + type.getSimpleName() + " at '" + path + "'");
		}
		return result;
	}

	/** The object of the type at the path, null for a null or NIL path. */
	@Nullable
	public static <T> T getNullableIdentifiable(@NotNull Class<T> type, @Nullable URIPath path) {
		if (path == null || path.isNIL()) {
			return null;
		}
		try {
			return ResourceUtil.loadResource(type, path);
		} catch (ResourceException e) {
			throw new IllegalArgumentException("no " + type.getSimpleName() + " at '" + path.stringValue() + "'", e);
		}
	}

	/** @throws IllegalArgumentException if the name is null or NIL */
	public static void validateNamePresence(@Nullable NameData name) {
		if (name == null || ((Data<?>) name).isNIL()) {
			throw new IllegalArgumentException("the name must not be empty");
		}
	}

	/** @throws IllegalArgumentException if the parent is null */
	public static void validateParentPresence(@Nullable Object parent, @Nullable NameData childName) {
		if (parent == null) {
			throw new IllegalArgumentException("'" + childName + "' needs a parent");
		}
	}

	/** @throws IllegalArgumentException if the symbol is null or NIL */
	public static void validateSymbolPresence(@Nullable Symbol symbol, @Nullable NameData ownerName) {
		if (symbol == null || symbol.isNIL()) {
			throw new IllegalArgumentException("'" + ownerName + "' needs a symbol");
		}
	}
}
