/*
 * Shows the media document's text, taken from getText(true), in a read-only, wrapping text area
 * sized by the caller. The text area sits inside a dialog with an OK button that disposes it, and
 * the dialog is modal or modeless as requested. The shorter overload delegates with a null
 * hyperlink handler.
 */
package com.calnolio.lisa.widgets.dialogs;

import com.calnolio.lisa.doc.MediaDocumentSourceHyperlinkHandler;
import com.calnolio.lisa.doc.html.MediaDocument;
import com.calnolio.lisa.ui.UIContext;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.ui_x.XWindow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows a media document (a report or a note) read-only in a dialog with an OK button.
 */
public final class MediaDocumentDialogCreator {

	private MediaDocumentDialogCreator() {
	}

	public static void showDialog(@Nullable XWindow owner, @Nullable UIContext context, @Nullable Data<?> title,
			@NotNull MediaDocument document, int width, int height, boolean modal) {
		showDialog(owner, context, title, document, null, width, height, modal);
	}

	/**
	 * @param hyperlinkHandler follows the links of the document; the text view shows links as
	 *                         their text, so it may be null
	 * @param modal            whether the call waits until the dialog is closed
	 */
	public static void showDialog(@Nullable XWindow owner, @Nullable UIContext context, @Nullable Data<?> title,
			@NotNull MediaDocument document, @Nullable MediaDocumentSourceHyperlinkHandler hyperlinkHandler, int width,
			int height, boolean modal) {
		// Uses the owner's window if there is an owner; otherwise the context's window when the
		// context and its XWindow are both non-null; otherwise null, for a dialog without a
		// parent.
		Window parent = owner != null ? owner.getWindow() : context != null && context.getXWindow() != null ? context.getXWindow().getWindow() : null;
		JDialog dialog = new JDialog(parent, DisplayDataFormatContextManager.toDisplayString(title),
				modal ? Dialog.ModalityType.APPLICATION_MODAL : Dialog.ModalityType.MODELESS);
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);

		JTextArea text = new JTextArea(document.getText(true));
		text.setEditable(false);
		text.setLineWrap(true);
		text.setWrapStyleWord(true);
		text.setCaretPosition(0);
		JScrollPane scroll = new JScrollPane(text);
		// The width and height size only the text view; pack adds the button row below it.
		scroll.setPreferredSize(new Dimension(width, height));

		JButton ok = new JButton(UIManager.getString("OptionPane.okButtonText"));
		ok.addActionListener(e -> dialog.dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);

		dialog.getContentPane().add(scroll, BorderLayout.CENTER);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		// Enter presses OK.
		dialog.getRootPane().setDefaultButton(ok);
		// Packing before setLocationRelativeTo centres the dialog using its final size. With a
		// null parent it is centred on the screen.
		dialog.pack();
		dialog.setLocationRelativeTo(parent);
		// In the modal case this call blocks until OK or the close button disposes the dialog.
		dialog.setVisible(true);
	}
}
