package com.calnolio.lisa.panelwidgets;

import com.calnolio.lisa.beans.PropertyChangeFacade;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The model of a field whose value exists per language (such as a name): it gives and takes the value in the
 * language currently edited and tells property listeners when it changes ({@link #VALUE}). While active it follows
 * the data it is bound to.
 */
public interface LocalizableFieldModel<T> {

	/** The property told when the value changes. */
	String VALUE = "value";

	/** The value in the language currently edited; null for none. */
	@Nullable
	T getValue();

	/** Sets the value in the language currently edited. */
	void setValue(@Nullable T value);

	/** The value the user's text stands for. */
	@Nullable
	T fromText(@NotNull String text);

	@NotNull
	PropertyChangeFacade getPropertyChangeFacade();

	void activate();

	void deactivate();
}
