package com.calnolio.lisa.panelwidgets;

import java.beans.PropertyChangeListener;
import java.util.Objects;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.field.StringField;

import org.jetbrains.annotations.NotNull;

/**
 * A text field bound to a value of a panel model: it shows the value and writes each edit back.
 */
public class PanelStringField extends StringField implements Usable {

	private PanelModel model;
	private String key;
	private boolean nullAllowed;
	private boolean updating;
	private final PropertyChangeListener modelListener = e -> readFromModel();

	/** Turns the model value into text and back. */
	public interface ValueFormatter {
		String format(Object value);

		Object parse(String text);
	}

	/** Shows and writes a Name. */
	public static class NameValueFormatter implements ValueFormatter {
		@Override
		public String format(Object value) {
			return PanelValues.toText(value);
		}

		@Override
		public Object parse(String text) {
			return ln.base_data.text.Name.safeValueOf(text);
		}
	}

	private final ValueFormatter formatter;

	public PanelStringField() {
		this(null);
	}

	/**
	 * @param formatter how values are shown and written; null for plain text
	 */
	public PanelStringField(ValueFormatter formatter) {
		this.formatter = formatter;
		getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				writeToModel();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				writeToModel();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				writeToModel();
			}
		});
	}

	/** Binds the field to the value under the key; a former binding ends. */
	public void setModelAndKey(@NotNull PanelModel model, @NotNull String key) {
		if (this.model != null) {
			this.model.getPropertyChangeFacade().removePropertyChangeListener(this.key, modelListener);
		}
		this.model = model;
		this.key = key;
		model.getPropertyChangeFacade().addPropertyChangeListener(key, modelListener);
		readFromModel();
	}

	/** Whether empty text is written as null (for plain string values). */
	public void setNullAllowed(boolean nullAllowed) {
		this.nullAllowed = nullAllowed;
	}

	private void readFromModel() {
		String text = formatter == null ? PanelValues.toText(model.get(key)) : formatter.format(model.get(key));
		if (!text.equals(getText())) {
			updating = true;
			try {
				setText(text);
			} finally {
				updating = false;
			}
		}
	}

	private void writeToModel() {
		if (model == null || updating) {
			return;
		}
		Object current = model.get(key);
		Object value = formatter == null ? PanelValues.fromText(getText(), current, nullAllowed) : formatter.parse(getText());
		if (!Objects.equals(value, current)) {
			updating = true;
			try {
				model.set(key, value);
			} finally {
				updating = false;
			}
		}
	}

	/** Fixes the preferred width, in pixels. */
	public void setPreferredWidth(int width) {
		setPreferredSize(new java.awt.Dimension(width, getPreferredSize().height));
	}

	/** Given no width (preferred size or columns), at least as wide as 15 characters, so that an empty field placed without fill can be typed into. */
	@Override
	public java.awt.Dimension getPreferredSize() {
		java.awt.Dimension size = super.getPreferredSize();
		return isPreferredSizeSet() || getColumns() > 0 ? size : new java.awt.Dimension(Math.max(size.width, 15 * getColumnWidth()), size.height);
	}

	@Override
	public void setUsable(boolean usable) {
		setEditable(usable);
	}

	@Override
	public boolean isUsable() {
		return isEditable();
	}
}
