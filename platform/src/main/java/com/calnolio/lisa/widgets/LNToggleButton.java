package com.calnolio.lisa.widgets;

import java.awt.Color;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JToggleButton;

import ln.base_data.Data;
import ln.base_data.other.Symbol;

/**
 * Toggle button with a label value, a symbol and a tooltip. Toolbar toggle buttons are flat.
 */
public class LNToggleButton extends JToggleButton implements Usable {

	public LNToggleButton() {
	}

	public LNToggleButton(Data<?> text, Symbol symbol) {
		setText(text);
		setIcon(symbol);
	}

	public static LNToggleButton createToolbarToggleButton(Data<?> text, Symbol symbol, Data<?> toolTip) {
		LNToggleButton button = new LNToggleButton(text, symbol);
		button.setToolTipText(toolTip);
		LNButton.makeToolbarButton(button);
		button.setBorderPainted(true);
		button.setBorder(BorderFactory.createEmptyBorder(2, 2, 2, 2));
		button.addChangeListener(e -> button.setContentAreaFilled(button.isSelected()));
		return button;
	}

	public static LNToggleButton createToolbarToggleButton(Dimension size, Data<?> text, Symbol symbol, Data<?> toolTip) {
		LNToggleButton button = createToolbarToggleButton(text, symbol, toolTip);
		if (button.getIcon() != null) {
			// the size is that of the icon; a button that shows its text instead is as wide as the text
			button.setOriginalSize(size);
		}
		return button;
	}

	/**
	 * A toolbar toggle button that is framed in red while selected, to draw attention to it.
	 */
	public static LNToggleButton createAttentionToolbarToggleButton(Dimension size, Data<?> text, Symbol symbol, Data<?> toolTip) {
		LNToggleButton button = createToolbarToggleButton(size, text, symbol, toolTip);
		button.addChangeListener(e -> button.setBorder(button.isSelected()
				? BorderFactory.createLineBorder(Color.RED, 2) : BorderFactory.createEmptyBorder(2, 2, 2, 2)));
		return button;
	}

	private Data<?> text = ln.base_data.text.Text.NIL;

	/** The label value the button was given. */
	public Data<?> getTextAsData() {
		return text;
	}

	public void setText(Data<?> text) {
		this.text = text == null ? ln.base_data.text.Text.NIL : text;
		LabelText.apply(this, text);
	}

	public void setIcon(Symbol symbol) {
		setIcon(LabelText.icon(symbol));
	}

	public void setToolTipText(Data<?> toolTip) {
		LabelText.applyToolTip(this, toolTip);
	}

	/**
	 * Fixes the button to the given size.
	 */
	public void setOriginalSize(Dimension size) {
		setPreferredSize(size);
		setMinimumSize(size);
		setMaximumSize(size);
	}

	/**
	 * A small button has no margin around its icon.
	 */
	public void setSmallButton(boolean small) {
		setMargin(small ? new java.awt.Insets(0, 0, 0, 0) : new java.awt.Insets(2, 2, 2, 2));
		setBorderPainted(!small);
		setContentAreaFilled(!small);
	}

	@Override
	public void setUsable(boolean usable) {
		setEnabled(usable);
	}

	@Override
	public boolean isUsable() {
		return isEnabled();
	}
}
