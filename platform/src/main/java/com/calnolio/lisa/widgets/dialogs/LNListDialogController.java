/*
 * Builds an application-modal dialog in the constructor that shows the list model in a scrolling
 * list above a right-aligned OK button. Callers fill the model through getListModel and then call
 * setVisible(true), which sizes and centres the dialog. OK and the close button both dispose it.
 */
package com.calnolio.lisa.widgets.dialogs;

import java.awt.BorderLayout;
import java.awt.Dialog;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.DefaultListModel;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JList;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.UIManager;
import javax.swing.WindowConstants;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.ui_x.XWindow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A modal dialog that shows a list of entries (read only) with an OK button. The entries are added
 * to {@link #getListModel()} before the dialog is shown.
 */
public class LNListDialogController {

	/**
	 * Backs the JList directly, so entries changed while the dialog is open show at once; the
	 * default renderer shows each entry's toString.
	 */
	private final DefaultListModel<Object> listModel = new DefaultListModel<>();
	@NotNull
	private final JDialog dialog;

	public LNListDialogController(@Nullable XWindow owner, @Nullable Data<?> title) {
		// A null owner gives a dialog without a parent window.
		Window parent = owner == null ? null : owner.getWindow();
		dialog = new JDialog(parent, DisplayDataFormatContextManager.toDisplayString(title), Dialog.ModalityType.APPLICATION_MODAL);
		dialog.setDefaultCloseOperation(WindowConstants.DISPOSE_ON_CLOSE);
		JList<Object> list = new JList<>(listModel);
		list.setVisibleRowCount(12);
		JScrollPane scrollPane = new JScrollPane(list);
		// Keeps the look-and-feel's own scroll border and adds an empty margin outside it.
		scrollPane.setBorder(BorderFactory.createCompoundBorder(BorderFactory.createEmptyBorder(8, 8, 4, 8), scrollPane.getBorder()));
		JButton ok = new JButton(UIManager.getString("OptionPane.okButtonText"));
		ok.addActionListener(e -> dialog.dispose());
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
		buttons.add(ok);
		dialog.getContentPane().add(scrollPane, BorderLayout.CENTER);
		dialog.getContentPane().add(buttons, BorderLayout.SOUTH);
		// Enter anywhere in the dialog presses OK.
		dialog.getRootPane().setDefaultButton(ok);
	}

	/** The entries shown. */
	@NotNull
	public DefaultListModel<Object> getListModel() {
		return listModel;
	}

	/** Shows (modally, until closed) or hides the dialog. */
	public void setVisible(boolean visible) {
		if (visible) {
			// Packing here rather than in the constructor sizes the dialog to the entries added
			// since then. The location is set after packing because centring depends on that size.
			dialog.pack();
			dialog.setLocationRelativeTo(dialog.getOwner());
		}
		// Because the dialog is modal, setVisible(true) returns only once the dialog is closed.
		dialog.setVisible(visible);
	}
}
