/*
 * Keeps a text area and a panel model key in step both ways through PanelValues. Model events show
 * PanelValues.toText of the value; each document edit turns the text back with
 * PanelValues.fromText, given the current model value, and sets the result when it differs. The
 * updating flag suppresses the echo of each side's own write.
 */
package com.calnolio.lisa.panelwidgets;

import java.beans.PropertyChangeListener;
import java.util.Objects;

import javax.swing.event.DocumentEvent;
import javax.swing.event.DocumentListener;

import com.calnolio.lisa.widgets.LNTextArea;

import org.jetbrains.annotations.NotNull;

/**
 * A multi-line text area bound to a value of a panel model: it shows the value and writes each
 * edit back.
 */
public class PanelStringArea extends LNTextArea {

	private PanelModel model;
	private String key;
	private boolean updating;
	private final PropertyChangeListener modelListener = e -> readFromModel();

	public PanelStringArea() {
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

	/** Binds the area to the value under the key; a former binding ends. */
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
		String text = PanelValues.toText(model.get(key));
		// Setting only on a difference leaves the caret and selection alone when the model reports
		// the value the area already shows.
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
		// The current value goes to fromText along with the text, and false where PanelStringField
		// passes its nullAllowed setting.
		Object value = PanelValues.fromText(getText(), current, false);
		// Skipping equal results keeps a keystroke that yields the same value from firing a model
		// change.
		if (!Objects.equals(value, current)) {
			updating = true;
			try {
				model.set(key, value);
			} finally {
				updating = false;
			}
		}
	}
}
