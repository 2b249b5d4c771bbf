/*
 * Reads and writes the selection straight through one key of a panel model, and keeps no copy of
 * its own. setSelection fires nothing itself: listeners hear of a change only while the model is
 * active, through modelListener, which passes on the old and new values of the model's event for
 * the key.
 */
package com.calnolio.lisa.selection;

import java.beans.PropertyChangeListener;

import com.calnolio.lisa.panelwidgets.PanelModel;

/**
 * A selection model whose selection is the value under a key of a panel model.
 */
public class PanelSelectionModel extends AbstractSelectionModel {

	private final PanelModel panelModel;
	private final String key;
	private final PropertyChangeListener modelListener = e -> fireSelectionModelEvent(this, e.getOldValue(), e.getNewValue());
	private boolean active;

	public PanelSelectionModel(PanelModel panelModel, String key) {
		this.panelModel = panelModel;
		this.key = key;
	}

	public PanelModel getPanelModel() {
		return panelModel;
	}

	public String getKey() {
		return key;
	}

	@Override
	public Object getSelection() {
		return panelModel.get(key);
	}

	@Override
	public void setSelection(Object selection) {
		panelModel.set(key, selection);
	}

	@Override
	public void activate() {
		// The flag keeps repeated activate calls from registering modelListener twice, and keeps
		// deactivate from removing a listener that was never added.
		if (!active) {
			panelModel.getPropertyChangeFacade().addPropertyChangeListener(key, modelListener);
			active = true;
		}
	}

	@Override
	public void deactivate() {
		if (active) {
			panelModel.getPropertyChangeFacade().removePropertyChangeListener(key, modelListener);
			active = false;
		}
	}
}
