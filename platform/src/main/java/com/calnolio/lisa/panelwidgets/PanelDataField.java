package com.calnolio.lisa.panelwidgets;

import java.awt.Color;
import java.beans.PropertyChangeListener;
import java.util.Objects;

import javax.swing.UIManager;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.Usable;
import com.calnolio.lisa.widgets.field.StringField;

import ln.base_data.Data;
import ln.base_data.DataType;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Text;
import ln.base_data.time.point.DateTime;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A text field for a value of a data type, bound to a panel model key. Text that is not a valid
 * value of the type is shown in red and not written to the model. Without a given type the type of
 * the model's value is used (text when there is none).
 */
public class PanelDataField extends StringField implements Usable {

	private final UIContext uiContext;
	private DataType<?> dataType;
	private PanelModel model;
	private String key;
	private boolean active;
	private boolean updating;
	private Data<?> data;
	private final Color validForeground = getForeground();
	private final PropertyChangeListener modelListener = e -> readFromModel();
	// decides which of the values the type accepts the field accepts; null for all
	private java.util.function.Predicate<Data<?>> dataValidator;

	public PanelDataField(UIContext uiContext) {
		this(uiContext, (DataType<?>) null);
	}

	public PanelDataField(UIContext uiContext, @Nullable DataType<?> dataType) {
		this.uiContext = uiContext;
		this.dataType = dataType;
		getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				textEdited();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				textEdited();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				textEdited();
			}
		});
	}

	/** A field for values of the user defined type: of its base type and within its constraint. */
	public PanelDataField(UIContext uiContext, @NotNull ln.base_data.other.UserDefinedDataType<?> dataType) {
		this(uiContext, dataType.getBaseDataType());
		setDataValidator(data -> {
			try {
				dataType.accept(data);
				return true;
			} catch (IllegalArgumentException e) {
				return false;
			}
		});
	}

	/**
	 * Given no width (preferred size or columns), a field of a point in time is, also while empty, as wide as the last
	 * point in time shows, any other at least as wide as 15 characters, as a panel's text field, so that an empty field
	 * placed without fill can be typed into.
	 */
	@Override
	public java.awt.Dimension getPreferredSize() {
		java.awt.Dimension size = super.getPreferredSize();
		if (getColumns() == 0 && !isPreferredSizeSet()) {
			java.awt.Insets insets = getInsets();
			size.width = Math.max(size.width, dataType == DateTime.TYPE ? getFontMetrics(getFont()).stringWidth(
				DisplayDataFormatContextManager.toDisplayString(DateTime.LAST)) + insets.left + insets.right + 2 : 15 * getColumnWidth());
		}
		return size;
	}

	public UIContext getUIContext() {
		return uiContext;
	}

	/** Binds the field to the value under the key; the field follows the model from then on, until deactivated. */
	public void setModelAndKey(@NotNull PanelModel model, @NotNull String key) {
		deactivate();
		this.model = model;
		this.key = key;
		activate();
	}

	public void activate() {
		if (!active && model != null) {
			model.getPropertyChangeFacade().addPropertyChangeListener(key, modelListener);
			active = true;
			readFromModel();
		}
	}

	public void deactivate() {
		if (active) {
			model.getPropertyChangeFacade().removePropertyChangeListener(key, modelListener);
			active = false;
		}
	}

	/** Accepts only the values the validator approves (others are shown in red and not taken over); null for all. */
	public void setDataValidator(@Nullable java.util.function.Predicate<Data<?>> dataValidator) {
		this.dataValidator = dataValidator;
	}

	/** The value shown; NIL of the type when the text is empty. */
	public Data<?> getData() {
		return data == null ? type().NIL() : data;
	}

	/** Shows the value (and writes it to the model when bound). */
	public void setData(Data<?> data) {
		this.data = data;
		showData();
		writeToModel();
	}

	private DataType<?> type() {
		if (dataType == null) {
			Object value = model == null ? null : model.get(key);
			dataType = value instanceof Data ? ((Data<?>) value).getDataType() : Text.TYPE;
		}
		return dataType;
	}

	private void readFromModel() {
		Object value = model.get(key);
		if (value instanceof Data) {
			data = (Data<?>) value;
		} else if (value == null) {
			data = type().NIL();
		} else {
			try {
				data = type().decode(String.valueOf(value));
			} catch (ln.base_encode.DecodingException e) {
				throw new IllegalStateException("the model value is no " + type() + ": " + value, e);
			}
		}
		showData();
	}

	private void showData() {
		String text = DisplayDataFormatContextManager.toDisplayString(data);
		if (!text.equals(getText())) {
			updating = true;
			try {
				setText(text);
			} finally {
				updating = false;
			}
		}
		setForeground(validForeground);
	}

	private void textEdited() {
		if (updating) {
			return;
		}
		String text = getText().trim();
		try {
			// a date, or a date and time, is read as the user writes it (the display context's form), other values by their encoding
			Data<?> entered = text.isEmpty() ? type().NIL() : type() == ln.base_data.time.point.Date.TYPE
					? ln.base_data.time.point.Date.TYPE.parse(Text.valueOf(text), DisplayDataFormatContextManager.getDisplayDataFormatContext())
					: type() == DateTime.TYPE ? DateTime.parse(text, DisplayDataFormatContextManager.getDisplayDataFormatContext())
					: (Data<?>) type().decode(text);
			if (dataValidator != null && !dataValidator.test(entered)) {
				setForeground(Color.RED);
				return;
			}
			data = entered;
			setForeground(validForeground);
			writeToModel();
		} catch (RuntimeException | ln.base_encode.DecodingException | ln.base_data.InvalidDataException e) {
			// not a valid value of the type: shown as such, the model keeps its value
			setForeground(Color.RED);
		}
	}

	private void writeToModel() {
		if (model != null && !Objects.equals(model.get(key), data)) {
			updating = true;
			try {
				model.set(key, data);
			} finally {
				updating = false;
			}
		}
	}

	@Override
	public void setUsable(boolean usable) {
		setEditable(usable);
		setBackground(usable ? UIManager.getColor("TextField.background") : UIManager.getColor("TextField.inactiveBackground"));
	}

	@Override
	public boolean isUsable() {
		return isEditable();
	}

	/** Changes how the field shows its value. */
	public void addRenderingHint(@NotNull com.calnolio.lisa.widgets.field.datafield.renderinghints.RenderingHint hint) {
		hint.applyTo(this);
	}
}
