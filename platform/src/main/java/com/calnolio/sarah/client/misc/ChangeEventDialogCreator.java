/*
 * Shows a change editor in a modal dialog sized 900 by 500, with a close button at the bottom
 * right, owned by the context's window when there is one.
 */
package com.calnolio.sarah.client.misc;

import com.calnolio.identifiable.shared.datamodel.TreeDataNode;
import com.calnolio.lisa.ui.UIContext;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows the changes of an object in a modal dialog.
 */
public final class ChangeEventDialogCreator {

	private ChangeEventDialogCreator() {
	}

	public static void showDialog(@NotNull ChangeEventEditor editor, @NotNull TreeDataNode node, @Nullable UIContext context) {
		// Without a context or a window in it, the dialog has no owner and is centred on the
		// screen.
		Window owner = context == null || context.getXWindow() == null ? null : context.getXWindow().getWindow();
		JDialog dialog = new JDialog(owner, "Änderungshistorie: " + node.getName(), JDialog.DEFAULT_MODALITY_TYPE);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		JButton close = new JButton("Schließen");
		close.addActionListener(e -> dialog.dispose());
		buttons.add(close);
		dialog.getContentPane().add(editor, BorderLayout.CENTER);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		dialog.setSize(new Dimension(900, 500));
		dialog.setLocationRelativeTo(owner);
		// Setting the context reads the changes from the server, so the table is filled before the
		// dialog appears.
		editor.setContext(context);
		editor.activate();
		// The modal dialog blocks here until closed, so deactivate follows the close, and the
		// finally block still runs it if showing throws.
		try {
			dialog.setVisible(true);
		} finally {
			editor.deactivate();
		}
	}
}
