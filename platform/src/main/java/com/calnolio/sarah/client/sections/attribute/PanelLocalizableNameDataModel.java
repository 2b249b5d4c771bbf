package com.calnolio.sarah.client.sections.attribute;

import com.calnolio.lisa.beans.PropertyChangeFacade;
import com.calnolio.lisa.panelwidgets.LocalizableFieldModel;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.sarah.shared.datamodel.attribute.AttributableDimensionType;

import java.beans.PropertyChangeListener;
import java.beans.PropertyChangeSupport;

import ln.base_data.text.Name;
import ln.base_data.text.NameData;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The name of an element as a panel model holds it under a key, as the model of a localizable
 * name field. While active, changes of the panel model are passed on.
 */
public class PanelLocalizableNameDataModel implements LocalizableFieldModel<NameData> {

	@NotNull
	private final PanelModel panelModel;
	@NotNull
	private final String key;
	@Nullable
	private final AttributableDimensionType dimensionType;
	private final PropertyChangeSupport support = new PropertyChangeSupport(this);
	private final PropertyChangeFacade facade = new PropertyChangeFacade(support);
	private final PropertyChangeListener forwarder = event -> support.firePropertyChange(VALUE, event.getOldValue(), event.getNewValue());

	public PanelLocalizableNameDataModel(@NotNull PanelModel panelModel, @NotNull String key, @Nullable AttributableDimensionType dimensionType) {
		this.panelModel = panelModel;
		this.key = key;
		this.dimensionType = dimensionType;
	}

	/** The panel model key of the element's attribute values (with the name's translations). */
	@NotNull
	public String getAttributeValueMapKey() {
		return "attributeValueMap";
	}

	/** The dimension whose elements carry the name. */
	@Nullable
	public AttributableDimensionType getDimensionType() {
		return dimensionType;
	}

	@Nullable
	@Override
	public NameData getValue() {
		Object value = panelModel.get(key);
		return value instanceof NameData ? (NameData) value : null;
	}

	@Override
	public void setValue(@Nullable NameData value) {
		panelModel.set(key, value);
	}

	@Nullable
	@Override
	public NameData fromText(@NotNull String text) {
		return Name.safeValueOf(text);
	}

	@NotNull
	@Override
	public PropertyChangeFacade getPropertyChangeFacade() {
		return facade;
	}

	@Override
	public void activate() {
		panelModel.getPropertyChangeFacade().addPropertyChangeListener(key, forwarder);
	}

	@Override
	public void deactivate() {
		panelModel.getPropertyChangeFacade().removePropertyChangeListener(key, forwarder);
	}
}
