package com.calnolio.lisa.panelwidgets;

import com.calnolio.lisa.widgets.Usable;

import javax.swing.JScrollPane;

import org.jetbrains.annotations.NotNull;

/**
 * A text area bound to a value of a panel model, inside a scroll pane.
 */
public class PanelScrollStringArea extends JScrollPane implements Usable {

	private final PanelStringArea stringArea = new PanelStringArea();

	public PanelScrollStringArea() {
		setViewportView(stringArea);
		stringArea.setLineWrap(true);
		stringArea.setWrapStyleWord(true);
		setPreferredSize(new java.awt.Dimension(300, 80));
	}

	/** Binds the text area to the value under the key; a former binding ends. */
	public void setModelAndKey(@NotNull PanelModel model, @NotNull String key) {
		stringArea.setModelAndKey(model, key);
	}

	/** The text area inside. */
	@NotNull
	public PanelStringArea getStringArea() {
		return stringArea;
	}

	@Override
	public void setUsable(boolean usable) {
		stringArea.setUsable(usable);
	}

	@Override
	public boolean isUsable() {
		return stringArea.isUsable();
	}
}
