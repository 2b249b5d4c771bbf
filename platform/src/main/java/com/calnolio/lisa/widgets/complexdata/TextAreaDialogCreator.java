package com.calnolio.lisa.widgets.complexdata;

import com.calnolio.lisa.ui.UIContext;

import java.awt.Dimension;

import javax.swing.JComponent;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A dialog showing a text in a text area; in write mode the text can be changed.
 */
public class TextAreaDialogCreator extends ComplexDataDialogCreator<String> {

	private final JTextArea textArea = new JTextArea(10, 50);
	private final JScrollPane scrollPane = new JScrollPane(textArea);

	/**
	 * @param lineWrap whether long lines are wrapped at word boundaries
	 */
	public TextAreaDialogCreator(@NotNull UIContext uiContext, @NotNull Mode mode, boolean lineWrap) {
		super(uiContext, mode);
		textArea.setEditable(mode == Mode.WRITE);
		textArea.setLineWrap(lineWrap);
		textArea.setWrapStyleWord(lineWrap);
		scrollPane.setPreferredSize(new Dimension(500, 200));
	}

	@NotNull
	@Override
	protected JComponent getContentComponent() {
		return scrollPane;
	}

	@Nullable
	@Override
	protected String getData() {
		String text = textArea.getText();
		return text.isEmpty() ? null : text;
	}

	@Override
	protected void setData(@Nullable String data) {
		textArea.setText(data == null ? "" : data);
	}
}
