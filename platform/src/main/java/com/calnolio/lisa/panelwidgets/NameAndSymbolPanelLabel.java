package com.calnolio.lisa.panelwidgets;

import java.awt.Font;
import java.beans.PropertyChangeListener;
import java.util.function.Function;

import com.calnolio.lisa.widgets.LNLabel;

import ln.base_data.Data;
import ln.base_data.IconService;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;

/**
 * A label showing the name (and symbol) of an object under a panel model key, kept up to date.
 * Empty while the key holds no object.
 */
public class NameAndSymbolPanelLabel<T> extends LNLabel {

	private final Function<? super T, ? extends Data> nameFunction;
	private final Function<? super T, Symbol> symbolFunction;
	private PanelModel model;
	private String key;
	private final PropertyChangeListener modelListener = e -> readFromModel();

	public NameAndSymbolPanelLabel(Function<? super T, ? extends Data> nameFunction) {
		this(nameFunction, null);
	}

	/**
	 * @param symbolFunction the symbol of an object; null to show none
	 */
	public NameAndSymbolPanelLabel(Function<? super T, ? extends Data> nameFunction, Function<? super T, Symbol> symbolFunction) {
		this.nameFunction = nameFunction;
		this.symbolFunction = symbolFunction;
	}

	/** Shows the label in caption style; returns this label. */
	public NameAndSymbolPanelLabel<T> caption() {
		return this;
	}

	/** Shows the label in bold; returns this label. */
	public NameAndSymbolPanelLabel<T> bold() {
		setFont(getFont().deriveFont(Font.BOLD));
		return this;
	}

	public void setModelAndKey(@NotNull PanelModel model, @NotNull String key) {
		if (this.model != null) {
			this.model.getPropertyChangeFacade().removePropertyChangeListener(this.key, modelListener);
		}
		this.model = model;
		this.key = key;
		model.getPropertyChangeFacade().addPropertyChangeListener(key, modelListener);
		readFromModel();
	}

	@SuppressWarnings("unchecked")
	private void readFromModel() {
		T value = (T) model.get(key);
		if (value == null) {
			setText("");
			setIcon(null);
			return;
		}
		setText(nameFunction.apply(value));
		setIcon(symbolFunction == null ? null : IconService.get().createIcon(symbolFunction.apply(value)));
	}
}
