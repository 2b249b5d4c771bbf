package com.calnolio.lisa.widgets.combobox;

import com.calnolio.lisa.widgets.util.DefaultSearchMatcher;

import java.util.Arrays;
import java.util.List;

import javax.swing.ComboBoxModel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A field that lets the user pick one value of a list. Typing selects the next item the search matcher finds for the
 * text typed so far.
 */
public class ListSelectionField<T> extends SelectionField<T> {

	/** Typed characters further apart than this start a new search text. */
	private static final long TYPE_AHEAD_PAUSE_MILLIS = 1000;

	private DefaultSearchMatcher searchMatcher = new DefaultSearchMatcher();

	/** A field without items; see {@link #setLNComboBoxModel(LNComboBoxModel)}. */
	public ListSelectionField() {
		this(new DefaultLNComboBoxModel<T>());
	}

	public ListSelectionField(@NotNull ComboBoxModel<T> model) {
		super(model);
		setKeySelectionManager(new MatcherKeySelection());
	}

	/** A field offering the list itself. */
	public ListSelectionField(@NotNull List<? extends T> items) {
		this(new DefaultLNComboBoxModel<T>(items));
	}

	/** A field offering the items. */
	public ListSelectionField(@NotNull T[] items) {
		this(new DefaultLNComboBoxModel<T>(Arrays.asList(items)));
	}

	/** The model the field was given, with its property change facade. */
	@NotNull
	public LNComboBoxModel<T> getOriginalModel() {
		return getLNComboBoxModel();
	}

	/** Decides which item typing selects; null restores the default (display text starts with the typed text). */
	public void setSearchMatcher(@Nullable DefaultSearchMatcher searchMatcher) {
		this.searchMatcher = searchMatcher == null ? new DefaultSearchMatcher() : searchMatcher;
	}

	@NotNull
	public DefaultSearchMatcher getSearchMatcher() {
		return searchMatcher;
	}

	private final List<java.util.function.Function<Object, Object>> displayValueExtractors = new java.util.ArrayList<>();

	/**
	 * Shows each item as what the extractor makes of it (e.g. a name for a key); extractors added later work on what
	 * the former ones made. Data values are shown in the display language.
	 */
	public void addDisplayValueExtractor(@NotNull java.util.function.Function<Object, Object> extractor) {
		if (displayValueExtractors.isEmpty()) {
			setRenderer(new javax.swing.DefaultListCellRenderer() {
				@Override
				public java.awt.Component getListCellRendererComponent(javax.swing.JList<?> list, Object value, int index, boolean isSelected,
						boolean cellHasFocus) {
					return super.getListCellRendererComponent(list, displayValueOf(value), index, isSelected, cellHasFocus);
				}
			});
		}
		displayValueExtractors.add(extractor);
		repaint();
	}

	/** The text the item is shown as. */
	@NotNull
	public String displayValueOf(@Nullable Object item) {
		Object value = item;
		for (java.util.function.Function<Object, Object> extractor : displayValueExtractors) {
			value = extractor.apply(value);
		}
		if (value instanceof ln.base_data.Data) {
			return ln.base_data.locale.DisplayDataFormatContextManager.toDisplayString((ln.base_data.Data<?>) value);
		}
		if (value instanceof ln.base_data.Translatable) {
			return ln.base_data.locale.DisplayDataFormatContextManager.toDisplayString((ln.base_data.Translatable) value);
		}
		return value == null ? "" : value.toString();
	}

	/** Follows the model's data while the field is shown. */
	@Override
	public void activate() {
		super.activate();
		if (getModel() instanceof LNComboBoxModel) {
			((LNComboBoxModel<T>) getModel()).activate();
		}
	}

	@Override
	public void deactivate() {
		super.deactivate();
		if (getModel() instanceof LNComboBoxModel) {
			((LNComboBoxModel<T>) getModel()).deactivate();
		}
	}

	/** Collects typed characters into a search text and selects the first item after the current one it matches. */
	private final class MatcherKeySelection implements KeySelectionManager {

		private final StringBuilder typed = new StringBuilder();
		private long lastTyped;

		@Override
		public int selectionForKey(char key, ComboBoxModel<?> model) {
			long now = System.currentTimeMillis();
			if (now - lastTyped > TYPE_AHEAD_PAUSE_MILLIS) {
				typed.setLength(0);
			}
			lastTyped = now;
			typed.append(key);
			String text = typed.toString();
			int size = model.getSize();
			int selected = -1;
			Object current = model.getSelectedItem();
			for (int i = 0; i < size; i++) {
				if (model.getElementAt(i) == current || model.getElementAt(i) != null && model.getElementAt(i).equals(current)) {
					selected = i;
					break;
				}
			}
			int start = typed.length() == 1 ? selected + 1 : Math.max(selected, 0);
			for (int n = 0; n < size; n++) {
				int i = (start + n) % size;
				Object item = model.getElementAt(i);
				if (item != null && searchMatcher.matches(displayValueExtractors.isEmpty() ? item : displayValueOf(item), text, true)) {
					return i;
				}
			}
			return -1;
		}
	}
}
