/*
 * Describes a section that is always open to the user and never needs a tree permission, holding
 * the values given at construction unchanged. Only the symbol and the description get defaults: a
 * null symbol is stored as Symbol.NIL, and a null description is answered with a new
 * MediaDocument.
 */
package com.calnolio.lisa.applicationframe.section;

import com.calnolio.lisa.doc.html.MediaDocument;

import ln.base_data.Data;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A section class any user may open, without a permission on a tree.
 */
public class DefaultSectionClass implements SectionClass {

	private static final long serialVersionUID = 1L;

	private final String key;
	private final Data name;
	@Nullable
	private final String generatorClassName;
	private final Symbol symbol;
	@Nullable
	private final MediaDocument description;

	/**
	 * @param generatorClassName the class generating the section; null where the section is made otherwise
	 */
	public DefaultSectionClass(@NotNull String key, @NotNull Data name, @Nullable String generatorClassName, @Nullable Symbol symbol,
			@Nullable MediaDocument description) {
		this.key = key;
		this.name = name;
		this.generatorClassName = generatorClassName;
		// Storing Symbol.NIL here keeps getSymbol from ever returning null.
		this.symbol = symbol == null ? Symbol.NIL : symbol;
		this.description = description;
	}

	@NotNull
	@Override
	public String getKey() {
		return key;
	}

	@Override
	public boolean isAccessable() {
		return true;
	}

	@Override
	public boolean needsTreePermission() {
		return false;
	}

	@Override
	public Data getName() {
		return name;
	}

	@Override
	public Symbol getSymbol() {
		return symbol;
	}

	@Nullable
	public String getGeneratorClassName() {
		return generatorClassName;
	}

	@NotNull
	@Override
	public MediaDocument getDescription() {
		// The fallback is built anew on each call, so two calls without a description never return
		// the same instance.
		return description == null ? new MediaDocument() : description;
	}

	@Override
	public String toString() {
		// Only the key is printed, so two classes sharing a key print alike.
		return key;
	}
}
