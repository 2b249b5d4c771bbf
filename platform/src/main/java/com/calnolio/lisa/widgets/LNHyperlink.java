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
public class LNHyperlink extends JButton implements Usable, ln.ui_x.XComponent {

	private final String linkName;
	private Data<?> textData;
	private Color armedForeground;
	private com.calnolio.lisa.panelwidgets.PanelModel model;
	private String key;
	private final java.beans.PropertyChangeListener modelListener = e -> showModelValue();

	/** A link without text yet. */
	public LNHyperlink() {
		this(ln.base_data.text.Text.NIL);
	}

	/** A link showing the text. */
	public LNHyperlink(@NotNull Data<?> text) {
		this(text, ln.base_data.text.Text.NIL);
	}

	/**
	 * @param text the text the link is shown as
	 * @param toolTip what the link does, shown as its tooltip
	 */
	public LNHyperlink(@NotNull Data<?> text, @NotNull Data<?> toolTip) {
		this.linkName = DisplayDataFormatContextManager.toDisplayString(toolTip);
		setText(text);
		setForeground(Color.BLUE);
		getModel().addChangeListener(e -> {
			if (armedForeground != null) {
				super.setForeground(getModel().isArmed() || getModel().isRollover() ? armedForeground : unarmedForeground());
			}
		});
		setRolloverEnabled(true);
		setBorderPainted(false);
		setContentAreaFilled(false);
		setFocusPainted(false);
		setOpaque(false);
		setMargin(new Insets(0, 0, 0, 0));
		setCursor(Cursor.getPredefinedCursor(Cursor.HAND_CURSOR));
		setToolTipText(linkName.isEmpty() ? null : linkName);
	}

	private Color unarmedForeground = Color.BLUE;

	private Color unarmedForeground() {
		return unarmedForeground;
	}

	/** Shows the text, underlined. */
	public void setText(@NotNull Data<?> text) {
		this.textData = text;
		localizeLabelTextInSwing();
	}

	/** Turns the text data into the shown text (in the display language); subclasses may localise otherwise. */
	protected void localizeLabelTextInSwing() {
		setTextOfJLabel(DisplayDataFormatContextManager.toDisplayString(getTextAsData()));
	}

	/** Shows the already localised text, underlined. */
	protected void setTextOfJLabel(@NotNull String text) {
		String shown = text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;");
		setText(shown.isEmpty() ? "" : "<html><u>" + shown + "</u></html>");
	}

	/** The text shown, as the data value it was given as. */
	@NotNull
	public Data<?> getTextAsData() {
		return textData == null ? ln.base_data.text.Text.NIL : textData;
	}

	/** The colour of the link while the mouse is not on it. */
	public void setUnarmedForeground(@NotNull Color color) {
		this.unarmedForeground = color;
		super.setForeground(color);
	}

	/** The colour of the link while the mouse is on it or it is pressed. */
	public void setArmedForeground(@NotNull Color color) {
		this.armedForeground = color;
	}

	/** Shows the symbol in front of the text. */
	/** The tool tip; NIL or null shows none. */
	public void setToolTipText(@org.jetbrains.annotations.Nullable Data<?> toolTip) {
		LabelText.applyToolTip(this, toolTip);
	}

	public void setSymbol(@NotNull ln.base_data.other.Symbol symbol) {
		setIcon(ln.base_data.IconService.get().createIcon(symbol));
	}

	/** Shows the value under the key of the model as text, following its changes. */
	public void setModelAndKey(@NotNull com.calnolio.lisa.panelwidgets.PanelModel model, @NotNull String key) {
		if (this.model != null) {
			this.model.getPropertyChangeFacade().removePropertyChangeListener(this.key, modelListener);
		}
		this.model = model;
		this.key = key;
		model.getPropertyChangeFacade().addPropertyChangeListener(key, modelListener);
		showModelValue();
	}

	private void showModelValue() {
		Object value = model.get(key);
		setText(value instanceof Data ? (Data<?>) value : value == null ? ln.base_data.text.Text.NIL : ln.base_data.text.Text.valueOf(value.toString()));
	}

	@Override
	public ln.ui_x.XWindow getXWindowOrNull() {
		return ln.ui_x.XWindow.ancestorOf(this);
	}

	/** The window the link is shown in. */
	@NotNull
	@Override
	public ln.ui_x.XWindow getXWindow() {
		ln.ui_x.XWindow window = ln.ui_x.XWindow.ancestorOf(this);
		if (window == null) {
			throw new IllegalStateException("the link is shown in no window");
		}
		return window;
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
