package com.calnolio.lisa.widgets;

import com.calnolio.lisa.panelwidgets.PanelComboBoxModel;
import com.calnolio.lisa.panelwidgets.PanelModel;
import com.calnolio.lisa.widgets.combobox.DefaultLNComboBoxModel;
import com.calnolio.lisa.widgets.combobox.ListSelectionField;

import java.awt.Component;
import java.lang.reflect.Field;
import java.lang.reflect.Modifier;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Locale;

import javax.swing.DefaultListCellRenderer;
import javax.swing.JList;

import ln.base_data.IconService;
import ln.base_data.other.Symbol;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Lets the user choose a symbol, shown with its icon and name. The symbols offered are the named symbols of a size
 * class.
 */
public class SymbolChooser extends ListSelectionField<Symbol> {

	/** All named symbols. */
	public static final byte ALL_SYMBOLS = 1;
	/** The named symbols of 24 pixels. */
	public static final byte SYMBOLS_24 = 2;
	/** The named symbols of 16 pixels. */
	public static final byte SYMBOLS_16 = 3;

	private final List<Symbol> symbols;

	/** @param sizeClass one of {@link #ALL_SYMBOLS}, {@link #SYMBOLS_24}, {@link #SYMBOLS_16} */
	public SymbolChooser(byte sizeClass) {
		super(new DefaultLNComboBoxModel<Symbol>());
		symbols = namedSymbols(sizeClass);
		((DefaultLNComboBoxModel<Symbol>) getModel()).setItemList(symbols);
		setRenderer(new SymbolRenderer());
	}

	/** A chooser whose choice is the value under the key of the model. */
	public SymbolChooser(byte sizeClass, @NotNull PanelModel model, @NotNull String key) {
		this(sizeClass);
		initSelectionField(model, key);
	}

	/** Binds the choice to the value under the key of the model. */
	public void initSelectionField(@NotNull PanelModel model, @NotNull String key) {
		PanelComboBoxModel<Symbol> comboBoxModel = new PanelComboBoxModel<>(model, key);
		comboBoxModel.setItemList(symbols);
		setModel(comboBoxModel);
		if (isActivated()) {
			comboBoxModel.activate();
		}
	}

	public void setSelectedSymbol(@Nullable Symbol symbol) {
		setSelectedItem(symbol == null ? Symbol.NIL : symbol);
	}

	/** The symbol chosen; NIL for none. */
	@NotNull
	public Symbol getSelectedSymbol() {
		Object selected = getSelectedItem();
		return selected instanceof Symbol ? (Symbol) selected : Symbol.NIL;
	}

	/** The public symbol constants of the size class, by name. */
	private static List<Symbol> namedSymbols(byte sizeClass) {
		List<Symbol> result = new ArrayList<>();
		for (Field field : Symbol.class.getFields()) {
			if (field.getType() == Symbol.class && Modifier.isStatic(field.getModifiers())) {
				try {
					Symbol symbol = (Symbol) field.get(null);
					if (symbol != null && !symbol.isNIL() && fits(symbol, sizeClass)) {
						result.add(symbol);
					}
				} catch (IllegalAccessException e) {
					throw new IllegalStateException(e);
				}
			}
		}
		Collections.sort(result, (a, b) -> a.toString().toLowerCase(Locale.ROOT).compareTo(b.toString().toLowerCase(Locale.ROOT)));
		return result;
	}

	private static boolean fits(Symbol symbol, byte sizeClass) {
		switch (sizeClass) {
			case SYMBOLS_16:
				return symbol.getWidth() == 16;
			case SYMBOLS_24:
				return symbol.getWidth() == 24;
			default:
				return true;
		}
	}

	/** Shows a symbol with its icon. */
	private static final class SymbolRenderer extends DefaultListCellRenderer {

		@Override
		public Component getListCellRendererComponent(JList<?> list, Object value, int index, boolean isSelected, boolean cellHasFocus) {
			super.getListCellRendererComponent(list, value == null || value == Symbol.NIL ? " " : value.toString(), index, isSelected, cellHasFocus);
			setIcon(value instanceof Symbol && !((Symbol) value).isNIL() ? IconService.get().createIcon((Symbol) value) : null);
			return this;
		}
	}
}
