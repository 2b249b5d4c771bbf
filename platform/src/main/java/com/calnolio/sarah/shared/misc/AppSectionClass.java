/*
 * Describes the workspace section of one program element as an immutable value: the key, display
 * name, symbol and access flag come from the caller, and the program element's view is kept so the
 * section can show that element. toString gives just the key.
 */
package com.calnolio.sarah.shared.misc;

import com.calnolio.identifiable.shared.datamodel.IdentifiableView;
import com.calnolio.lisa.applicationframe.section.SectionClass;

import ln.base_data.Data;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

/**
 * The section of a program element (an app) of the workspace.
 */
public class AppSectionClass implements SectionClass {

	private static final long serialVersionUID = 1L;

	private final String key;
	private final ln.base_data.text.NameData name;
	private final Symbol symbol;
	private final boolean accessable;
	private final boolean needsTreePermission;
	private final IdentifiableView programElementIdentifiableView;


	public AppSectionClass(@NotNull String key, @NotNull ln.base_data.text.NameData name, Symbol symbol, boolean accessable, @NotNull IdentifiableView programElementIdentifiableView) {
		this.key = key;
		this.name = name;
		// A null symbol is stored as Symbol.NIL, so getSymbol never returns null.
		this.symbol = symbol == null ? Symbol.NIL : symbol;
		this.accessable = accessable;
		// Not a constructor argument: every instance reports needsTreePermission as false.
		this.needsTreePermission = false;
		this.programElementIdentifiableView = programElementIdentifiableView;
	}

	@NotNull
	@Override
	public String getKey() {
		return key;
	}

	@Override
	public ln.base_data.text.NameData getName() {
		return name;
	}

	@Override
	public Symbol getSymbol() {
		return symbol;
	}

	@Override
	public boolean isAccessable() {
		return accessable;
	}

	@Override
	public boolean needsTreePermission() {
		return needsTreePermission;
	}

	/** The program element the section shows. */
	@NotNull
	public IdentifiableView getProgramElementIdentifiableView() {
		return programElementIdentifiableView;
	}

	@Override
	public String toString() {
		return key;
	}
}
