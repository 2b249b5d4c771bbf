package com.calnolio.lisa.panelwidgets;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.LNPanel;
import com.calnolio.lisa.widgets.Usable;

import java.awt.BorderLayout;
import java.beans.PropertyChangeListener;
import java.util.Objects;

import javax.swing.JTextField;
import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A text field for a name that exists per language: it shows and edits the name in the language the model edits.
 * Typed text is taken over as it is typed (the buttons that save a panel take no focus).
 */
public class LocalizableNameField extends LNPanel implements Usable {

	private final LocalizableFieldModel<Object> model;
	private final UIContext context;
	private final JTextField textField = new JTextField();
	private boolean active;
	private boolean updating;
	private final PropertyChangeListener modelListener = e -> {
		if (!updating) {
			showValue();
		}
	};

	@SuppressWarnings("unchecked")
	public LocalizableNameField(@NotNull LocalizableFieldModel<?> model, @Nullable UIContext context) {
		super(new BorderLayout());
		setOpaque(false);
		this.model = (LocalizableFieldModel<Object>) model;
		this.context = context;
		add(textField, BorderLayout.CENTER);
		textField.getDocument().addDocumentListener(new DocumentListener() {
			@Override
			public void insertUpdate(DocumentEvent e) {
				takeOverText();
			}

			@Override
			public void removeUpdate(DocumentEvent e) {
				takeOverText();
			}

			@Override
			public void changedUpdate(DocumentEvent e) {
				takeOverText();
			}
		});
	}

	@NotNull
	public LocalizableFieldModel<?> getModel() {
		return model;
	}

	@Nullable
	public UIContext getUIContext() {
		return context;
	}

	/** Starts following the model and shows its value. */
	public void activate() {
		if (!active) {
			active = true;
			model.activate();
			model.getPropertyChangeFacade().addPropertyChangeListener(LocalizableFieldModel.VALUE, modelListener);
			showValue();
		}
	}

	public void deactivate() {
		if (active) {
			active = false;
			model.getPropertyChangeFacade().removePropertyChangeListener(LocalizableFieldModel.VALUE, modelListener);
			model.deactivate();
		}
	}

	private void showValue() {
		Object value = model.getValue();
		String text = value instanceof Data ? DisplayDataFormatContextManager.toDisplayString((Data<?>) value) : value == null ? "" : value.toString();
		if (!text.equals(textField.getText())) {
			updating = true;
			try {
				textField.setText(text);
			} finally {
				updating = false;
			}
		}
	}

	private void takeOverText() {
		if (updating || !textField.isEditable()) {
			return;
		}
		Object value = model.fromText(textField.getText().trim());
		if (!Objects.equals(value, model.getValue())) {
			// the field keeps the text as typed while the model takes the value
			updating = true;
			try {
				model.setValue(value);
			} finally {
				updating = false;
			}
		}
	}

	@Override
	public void setUsable(boolean usable) {
		textField.setEditable(usable);
	}

	@Override
	public boolean isUsable() {
		return textField.isEditable();
	}

	@Override
	public void requestFocus() {
		textField.requestFocus();
	}
}
