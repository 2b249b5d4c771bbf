package com.calnolio.lisa.widgets;

import java.awt.Color;
import java.awt.Cursor;
import java.awt.Insets;

import javax.swing.JButton;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.NotNull;

/**
 * A link: underlined blue text that fires its action listeners when clicked.
 */
public class LNHyperlink extends JButton implements Usable {

	private final String linkName;

	/**
	 * @param name the name of the link target
	 * @param text the text the link is shown as
	 */
	public LNHyperlink(@NotNull Data<?> name, @NotNull Data<?> text) {
		this.linkName = DisplayDataFormatContextManager.toDisplayString(name);
		String shown = DisplayDataFormatContextManager.toDisplayString(text)
				.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		setText("<html><u>" + shown + "</u></html>");
		setForeground(Color.BLUE);
		setBorderPainted(false);
		setContentAreaFilled(false);
		setFocusPainted(false);
		setOpaque(false);
		setMargin(new Insets(0, 0, 0, 0));
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		setToolTipText(linkName.isEmpty() ? null : linkName);
	}

	@NotNull
	public String getLinkName() {
		return linkName;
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
