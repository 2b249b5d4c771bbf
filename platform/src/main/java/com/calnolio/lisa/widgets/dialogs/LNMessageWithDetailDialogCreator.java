/*
 * Builds a panel with the message as an HTML label. When the detail text is not empty, the panel
 * also gets a toggle button and a hidden, read-only, wrapping text area. The panel is shown in a
 * simple dialog from the UI context, attached to the owner when one is given. The toggle flips the
 * area's visibility and repacks the window, so the dialog grows or shrinks to fit.
 */
package com.calnolio.lisa.widgets.dialogs;

import com.calnolio.lisa.ui.UIContext;

import java.awt.BorderLayout;
import java.awt.Dimension;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.Text;
import ln.ui_x.XWindow;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.SimpleDialogBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows a message and, on request, its details (e.g. a long list or a technical cause) in a scrollable text area.
 */
public final class LNMessageWithDetailDialogCreator {

	private LNMessageWithDetailDialogCreator() {
	}

	/**
	 * @param owner   the window the dialog belongs to; the context's window when null
	 * @param detail  the details; when empty, only the message is shown
	 */
	public static void showDialog(@Nullable XWindow owner, @NotNull UIContext context, @Nullable Data<?> title, @Nullable Data<?> message,
			@Nullable Data<?> detail) {
		JPanel content = new JPanel(new BorderLayout(6, 6));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		content.add(new JLabel(toHtml(message)), BorderLayout.NORTH);
		String detailText = detail == null ? "" : DisplayDataFormatContextManager.toDisplayString(detail);
		if (!detailText.isEmpty()) {
			JTextArea detailArea = new JTextArea(detailText);
			detailArea.setEditable(false);
			detailArea.setLineWrap(true);
			detailArea.setWrapStyleWord(true);
			// Puts the caret at the start, so the scroll pane shows the beginning of a long text.
			detailArea.setCaretPosition(0);
			JScrollPane scrollPane = new JScrollPane(detailArea);
			scrollPane.setPreferredSize(new Dimension(480, 200));
			// Hidden at first so that only the message and the toggle take space until the user
			// asks for the details.
			scrollPane.setVisible(false);
			JButton toggle = new JButton("Details anzeigen");
			toggle.addActionListener(e -> {
				boolean show = !scrollPane.isVisible();
				scrollPane.setVisible(show);
				toggle.setText(show ? "Details ausblenden" : "Details anzeigen");
				// The window is looked up when the button is clicked, because the panel belongs to
				// no window until the dialog is built. Calling pack resizes the dialog to the new
				// preferred size.
				java.awt.Window window = javax.swing.SwingUtilities.getWindowAncestor(content);
				if (window != null) {
					window.pack();
				}
			});
			JPanel togglePanel = new JPanel(new BorderLayout());
			togglePanel.add(toggle, BorderLayout.WEST);
			content.add(togglePanel, BorderLayout.CENTER);
			content.add(scrollPane, BorderLayout.SOUTH);
		}
		SimpleDialogBuilder builder = DialogBuilder.forSimple(context).title(title == null ? Text.NIL : title).content(content);
		if (owner != null) {
			builder.owner(owner);
		}
		builder.create().show();
	}

	private static String toHtml(@Nullable Data<?> message) {
		String text = message == null ? "" : DisplayDataFormatContextManager.toDisplayString(message);
		// Replaces & first so the entities inserted after it are not escaped again. Newlines
		// become <br> because HTML labels ignore line breaks. For example "a<b\nc" becomes
		// <html>a&lt;b<br>c</html>.
		return "<html>" + text.replace("&", "&amp;").replace("<", "&lt;").replace(">", "&gt;").replace("\n", "<br>") + "</html>";
	}
}
