package com.calnolio.lisa.widgets;

import javax.swing.AbstractAction;
import javax.swing.Action;

import ln.base_data.Data;

/**
 * Swing action named by a label value. Subclasses implement actionPerformed.
 */
public abstract class LNAction extends AbstractAction {

	protected LNAction() {
	}

	protected LNAction(Data<?> name) {
		setName(name);
	}

	public void setName(Data<?> name) {
		putValue(Action.NAME, LabelText.plain(name));
	}

	public String getName() {
		return (String) getValue(Action.NAME);
	}
}
