package com.calnolio.lisa.panelwidgets;

import com.calnolio.lisa.widgets.button.LNCheckBox;

import java.beans.PropertyChangeListener;

import ln.base_data.Data;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A check box bound to a Boolean value of a panel model: it shows the value and writes changes
 * back.
 */
public class PanelCheckBox extends LNCheckBox {

	private PanelModel model;
	private String key;
	private final PropertyChangeListener modelListener = e -> readFromModel();

	/** A check box without text. */
	public PanelCheckBox() {
		this((Data<?>) null);
	}

	/** A check box without text, bound to the value under the key. */
	public PanelCheckBox(@NotNull PanelModel model, @NotNull String key) {
		this((Data<?>) null);
		setModelAndKey(model, key);
	}

	/** A check box with the text, bound to the value under the key. */
	public PanelCheckBox(@Nullable Data<?> text, @NotNull PanelModel model, @NotNull String key) {
		this(text);
		setModelAndKey(model, key);
	}

	public PanelCheckBox(@Nullable Data<?> text) {
		super(text);
		// each change of the tick is written, by a click or by setSelected: a modal dialog opened on the change keeps the click from its action
		addItemListener(e -> {
			if (model != null && isSelected() != Boolean.TRUE.equals(model.get(key))) {
				model.set(key, isSelected());
			}
		});
	}

	/** Binds the check box to the value under the key; a former binding ends. */
	public void setModelAndKey(@NotNull PanelModel model, @NotNull String key) {
		if (this.model != null) {
			this.model.getPropertyChangeFacade().removePropertyChangeListener(this.key, modelListener);
		}
		this.model = model;
		this.key = key;
		model.getPropertyChangeFacade().addPropertyChangeListener(key, modelListener);
		readFromModel();
	}

	private void readFromModel() {
		Object value = model.get(key);
		setSelected(Boolean.TRUE.equals(value));
	}

	/**
	 * The font of the text while the box is not ticked and while it is (e.g. plain and bold, so a ticked box stands out).
	 */
	public void setFonts(@NotNull java.awt.Font unselectedFont, @NotNull java.awt.Font selectedFont) {
		java.awt.event.ItemListener fontSwitcher = e -> setFont(isSelected() ? selectedFont : unselectedFont);
		addItemListener(fontSwitcher);
		setFont(isSelected() ? selectedFont : unselectedFont);
	}
}
