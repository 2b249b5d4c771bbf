package com.calnolio.lisa.panelwidgets;

import com.calnolio.lisa.beans.PropertyChangeFacade;

import org.jetbrains.annotations.NotNull;

/**
 * The values behind a panel, by key; a change of a value is reported under its key.
 */
public interface PanelModel {

	/** The value under the key, typed as the caller expects it. */
	<T> T get(@NotNull String key);

	void set(@NotNull String key, Object value);

	@NotNull
	PropertyChangeFacade getPropertyChangeFacade();

	/** The value under the key, untyped. */
	default <T> T getValue(@NotNull String key) {
		return get(key);
	}

	/** Tells the listeners of the key its current value. */
	void firePropertyChange(@NotNull String key);
}
