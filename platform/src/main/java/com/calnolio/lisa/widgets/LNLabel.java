package com.calnolio.lisa.widgets;

import java.awt.Font;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.UIManager;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;

import org.jetbrains.annotations.Nullable;

/**
 * A label showing a data value; the factories give the looks used in forms.
 */
public class LNLabel extends JLabel {

	public LNLabel() {
	}

	public LNLabel(@Nullable Data<?> text) {
		setText(text);
	}

	/** A label showing the icon. */
	public LNLabel(@Nullable javax.swing.Icon icon) {
		super(icon);
	}

	private Data<?> textData;

	public void setText(@Nullable Data<?> text) {
		this.textData = text;
		setText(DisplayDataFormatContextManager.toDisplayString(text));
	}

	/** The text shown, as the data value it was given as; NIL for none. */
	@org.jetbrains.annotations.NotNull
	public Data<?> getTextAsData() {
		return textData == null ? ln.base_data.text.Text.NIL : textData;
	}

	/** The font of the label as an {@link com.calnolio.lisa.util.LNFont}. */
	@org.jetbrains.annotations.NotNull
	public com.calnolio.lisa.util.LNFont getLNFont() {
		java.awt.Font font = getFont();
		return font instanceof com.calnolio.lisa.util.LNFont ? (com.calnolio.lisa.util.LNFont) font : new com.calnolio.lisa.util.LNFont(font);
	}

	/** The caption in front of a field. */
	/** Shows the symbol in front of the text; NIL or null shows none. */
	public void setSymbol(@Nullable ln.base_data.other.Symbol symbol) {
		setIcon(LabelText.icon(symbol));
	}

	/** A label showing only the symbol, with the tool tip. */
	public static LNLabel createIcon(@Nullable ln.base_data.other.Symbol symbol, @Nullable Data<?> toolTip) {
		LNLabel label = new LNLabel();
		label.setSymbol(symbol);
		LabelText.applyToolTip(label, toolTip);
		return label;
	}

	public static LNLabel createCaption() {
		return createCaption(null);
	}

	public static LNLabel createCaption(@Nullable Data<?> text) {
		return new LNLabel(text);
	}

	/** Running text. */
	public static LNLabel createText(@Nullable Data<?> text) {
		return new LNLabel(text);
	}

	/** The headline above a whole form, in a larger bold font. */
	public static LNLabel createOuterHeadline(@Nullable Data<?> text) {
		LNLabel label = new LNLabel(text);
		Font font = UIManager.getFont("Label.font");
		if (font != null) {
			label.setFont(font.deriveFont(Font.BOLD, font.getSize2D() + 2f));
		}
		return label;
	}

	/**
	 * The title of a part of a form.
	 *
	 * @param underlined whether a line is drawn under the title
	 */
	/** A text label that starts empty. */
	public static LNLabel createEmptyText() {
		return new LNLabel();
	}

	/** A bold heading inside a panel. */
	public static LNLabel createInnerHeadline(@Nullable Data<?> text) {
		LNLabel label = new LNLabel(text);
		Font font = UIManager.getFont("Label.font");
		if (font != null) {
			label.setFont(font.deriveFont(Font.BOLD));
		}
		return label;
	}

	/** A label for a message to the user, in the colour of hints. */
	public static LNLabel createMessageLabel(@Nullable Data<?> text) {
		LNLabel label = new LNLabel(text);
		label.setForeground(UIManager.getColor("Label.disabledForeground"));
		return label;
	}

	public static LNLabel createMenuLabel(@Nullable Data<?> text, boolean underlined) {
		LNLabel label = new LNLabel(text);
		if (underlined) {
			label.setBorder(BorderFactory.createMatteBorder(0, 0, 1, 0, UIManager.getColor("Separator.foreground")));
		}
		return label;
	}
}
