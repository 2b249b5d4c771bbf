/*
 * Lets a FinalizerFunctionSetter do the setting for XMLImportIdentifiableSetter: the superclass
 * reads the object ID now, resolves it when the finalizer runs and calls set, which passes the
 * target and the object on.
 */
package com.calnolio.sarah.database.model.xml;

import com.calnolio.identifiable.database.model.Identifiable;

import ln.xml.LNElement;

import org.jetbrains.annotations.NotNull;

/**
 * An XMLImportIdentifiableSetter whose setting is done by a function.
 */
public class XMLImportIdentifiableFunctionSetter<T extends Identifiable> extends XMLImportIdentifiableSetter<T, Identifiable> {

	private final FinalizerFunctionSetter<T> function;

	public XMLImportIdentifiableFunctionSetter(@NotNull T target, @NotNull LNElement element, @NotNull String attributeName,
			@NotNull FinalizerFunctionSetter<T> function) {
		super(target, element, attributeName);
		this.function = function;
	}

	@Override
	protected void set(T target, Identifiable value) {
		// Value is null where the attribute was missing or -1, so the function must accept null.
		function.set(target, value);
	}
}
