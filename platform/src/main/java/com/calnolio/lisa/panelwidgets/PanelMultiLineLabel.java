package com.calnolio.lisa.panelwidgets;

/**
 * A label bound to a value of a panel model whose text wraps: line breaks in the value start new lines and long
 * lines wrap at the label's width.
 */
public class PanelMultiLineLabel extends PanelLabel {

	public PanelMultiLineLabel() {
		setVerticalAlignment(TOP);
	}

	@Override
	public void setText(String text) {
		if (text == null || text.isEmpty() || text.startsWith("<html>")) {
			super.setText(text);
			return;
		}
		String escaped = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\r\n", "\n").replace("\n", "<br>");
		super.setText("<html>" + escaped + "</html>");
	}
}
