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
	private final Function<? super T, ?> symbolFunction;
	// the text shown when the model holds no value; null shows none
	private final java.util.function.Supplier<? extends Data> nilTextSupplier;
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
		this(nameFunction, symbolFunction, null);
	}

	/**
	 * @param symbolFunction  gives the symbol of an object (a result that is no symbol shows none); null to show none
	 * @param nilTextSupplier the text shown while there is no object; null shows none
	 */
	public NameAndSymbolPanelLabel(Function<? super T, ? extends Data> nameFunction, Function<? super T, ?> symbolFunction,
			java.util.function.Supplier<? extends Data> nilTextSupplier) {
		this.nameFunction = nameFunction;
		this.symbolFunction = symbolFunction;
		this.nilTextSupplier = nilTextSupplier;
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
			if (nilTextSupplier != null) {
				setText(nilTextSupplier.get());
			} else {
				setText("");
			}
			setIcon(null);
			return;
		}
		setText(nameFunction.apply(value));
		Object symbol = symbolFunction == null ? null : symbolFunction.apply(value);
		setIcon(symbol instanceof Symbol ? IconService.get().createIcon((Symbol) symbol) : null);
	}
}
