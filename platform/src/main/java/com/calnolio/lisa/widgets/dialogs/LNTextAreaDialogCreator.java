package com.calnolio.lisa.widgets.dialogs;

import com.calnolio.lisa.ui.UIContext;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Text;
import ln.ui_x.dialog.DialogBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows a message and a longer text (e.g. a list of errors) in a read-only, scrollable text area whose content can be
 * selected and copied.
 */
public final class LNTextAreaDialogCreator {

	private LNTextAreaDialogCreator() {
	}

	/**
	 * @param text      the text shown in the text area
	 * @param textLabel the caption above the text area, or null for none
	 * @param message   the message above everything, or null for none
	 */
	public static void showDialog(@NotNull UIContext context, @Nullable Data<?> title, @Nullable String text, @Nullable Data<?> textLabel,
			@Nullable Data<?> message) {
		JPanel content = new JPanel(new BorderLayout(6, 6));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		JPanel top = new JPanel(new BorderLayout(4, 4));
		if (message != null && !message.isNIL()) {
			top.add(new JLabel(DisplayDataFormatContextManager.toDisplayString(message)), BorderLayout.NORTH);
		}
		if (textLabel != null && !textLabel.isNIL()) {
			top.add(new JLabel(DisplayDataFormatContextManager.toDisplayString(textLabel)), BorderLayout.SOUTH);
		}
		content.add(top, BorderLayout.NORTH);
		JTextArea area = new JTextArea(text == null ? "" : text);
		area.setEditable(false);
		area.setLineWrap(true);
		area.setWrapStyleWord(true);
		area.setCaretPosition(0);
		JScrollPane scrollPane = new JScrollPane(area);
		scrollPane.setPreferredSize(new Dimension(500, 250));
		content.add(scrollPane, BorderLayout.CENTER);
		DialogBuilder.forSimple(context).title(title == null ? Text.NIL : title).content(content).create().show();
	}
}
