/*
 * Shows the text of a process log in a dialog. showDialog copies the log's text once into a
 * read-only monospaced text area, so later changes to the log don't show. It wraps that area in a
 * scroll pane and hands it to a simple dialog builder.
 */
package com.calnolio.lisa.widgets.processlogger.ui;

import com.calnolio.lisa.ui.UIContext;
import com.calnolio.lisa.widgets.processlogger.ProcessLogElement;

import java.awt.Dimension;

import javax.swing.JScrollPane;
import javax.swing.JTextArea;

import ln.base_data.Data;
import ln.ui_x.XWindow;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.SimpleDialogBuilder;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows the log of a process that has ended.
 */
public final class ProcessLoggerViewDialogCreator {

	private ProcessLoggerViewDialogCreator() {
	}

	/** @param modal whether the call returns only when the dialog is closed */
	public static void showDialog(@Nullable XWindow owner, @NotNull UIContext context, @NotNull Data<?> title,
			@NotNull ProcessLogElement log, boolean modal) {
		JTextArea text = new JTextArea(log.toText());
		text.setEditable(false);
		text.setFont(new java.awt.Font(java.awt.Font.MONOSPACED, java.awt.Font.PLAIN, text.getFont().getSize()));
		JScrollPane scroll = new JScrollPane(text);
		scroll.setPreferredSize(new Dimension(600, 400));
		// Without an owner, the dialog is attached to the context's window.
		SimpleDialogBuilder builder = DialogBuilder.forSimple(context).owner(owner != null ? owner : context.getXWindow()).title(title)
				.content(scroll);
		// notModal is called only when modal is false; otherwise the builder is left as it is.
		if (!modal) {
			builder.notModal();
		}
		builder.create().show();
	}
}
