/*
 * Holds a dialog's name value in its own field, not in a shared model. That makes setValue the
 * only source of change events, so activate and deactivate have nothing to attach. The dimension
 * type is only stored and handed back.
 */
package com.calnolio.sarah.client.sections.attribute;

import com.calnolio.lisa.beans.PropertyChangeFacade;
import com.calnolio.lisa.panelwidgets.LocalizableFieldModel;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;

import java.beans.PropertyChangeSupport;
import java.util.Objects;

import ln.base_data.text.Name;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The name entered in a dialog for a new element, as the model of a localizable name field.
 */
public class DialogLocalizableNameModel implements LocalizableFieldModel<NameData> {

	@Nullable
	private final AttributableDimensionType dimensionType;
	/**
	 * The model itself is the event source, and listeners register through the facade, not on this
	 * support directly.
	 */
	private final PropertyChangeSupport support = new PropertyChangeSupport(this);
	private final PropertyChangeFacade facade = new PropertyChangeFacade(support);
	/**
	 * Null until a name is set.
	 */
	@Nullable
	private NameData value;

	public DialogLocalizableNameModel(@Nullable AttributableDimensionType dimensionType) {
		this.dimensionType = dimensionType;
	}

	@Nullable
	public AttributableDimensionType getDimensionType() {
		return dimensionType;
	}

	@Nullable
	@Override
	public NameData getValue() {
		return value;
	}

	@Override
	public void setValue(@Nullable NameData value) {
		NameData old = this.value;
		this.value = value;
		// Events fire only on a real change by equals, so setting the same name again, or null
		// over null, notifies no one.
		if (!Objects.equals(old, value)) {
			support.firePropertyChange(VALUE, old, value);
		}
	}

	@Nullable
	@Override
	public NameData fromText(@NotNull String text) {
		// Parses only and stores nothing; the caller must pass the result to setValue for
		// listeners to see it.
		return Name.safeValueOf(text);
	}

	@NotNull
	@Override
	public PropertyChangeFacade getPropertyChangeFacade() {
		return facade;
	}

	@Override
	public void activate() {
	}

	@Override
	public void deactivate() {
	}
}
