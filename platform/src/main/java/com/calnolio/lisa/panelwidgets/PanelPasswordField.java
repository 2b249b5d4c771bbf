/*
 * Keeps a password field and a panel model key in step both ways. Each document edit writes the
 * whole password string to the model, and each model event for the key puts the value's toString
 * into the field. The updating flag is set around each side's own write, so the listener on the
 * other side ignores the echo.
 */
package com.calnolio.lisa.panelwidgets;

import com.calnolio.lisa.widgets.field.LNPasswordField;

import java.beans.PropertyChangeListener;
import java.util.Objects;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import org.jetbrains.annotations.NotNull;

/**
 * A password field bound to a string value of a panel model: it shows the value and writes each edit back.
 */
public class PanelPasswordField extends LNPasswordField {

	private PanelModel model;
	private String key;
	private boolean updating;
	private final PropertyChangeListener modelListener = e -> readFromModel();

	public PanelPasswordField() {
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

	private void readFromModel() {
		Object value = model.get(key);
		// A null value shows as an empty field; the text is replaced only when it differs, so an
		// event for an unchanged value fires no document events.
		String text = value == null ? "" : value.toString();
		if (!text.equals(getPasswordString())) {
			updating = true;
			try {
				// Replacing the text fires a removal and an insertion; both reach writeToModel
				// while updating is set and are dropped, so the model never gets the empty string
				// between them.
				setText(text);
			} finally {
				updating = false;
			}
		}
	}

	private void writeToModel() {
		// Document edits can happen before any binding, hence the null check.
		if (model == null || updating) {
			return;
		}
		String value = getPasswordString();
		// Equal strings are skipped, so the model is set, and fires, only on a real change.
		if (!Objects.equals(value, model.get(key))) {
			updating = true;
			try {
				model.set(key, value);
			} finally {
				updating = false;
			}
		}
	}
}
