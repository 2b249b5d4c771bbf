/*
 * Builds and opens a Swing dialog that shows a SimpleTableReport in a viewer, with an optional
 * message above it and OK and cancel buttons below it. A static create fixes the owner, context,
 * title, message, report, selection and modality. Chained setters then change the modality, link
 * handler, cancel button and maximum height. Each call to show builds a new dialog from these
 * settings. The selection mode is applied by walking the viewer's component tree down to each
 * JTable it contains.
 */
package com.calnolio.lisa.report;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dialog;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JDialog;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTable;
import javax.swing.ListSelectionModel;

import com.calnolio.lisa.ui.UIContext;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.ui_x.XWindow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A dialog showing a table report under a title and a message. Built with {@link #create}, set up
 * with the with... methods, opened with {@link #show()}.
 */
@SuppressWarnings("rawtypes")
public final class SimpleTableReportDialogCreator {

	/** How rows of the report can be selected. */
	public enum SelectionConfig {
		/**
		 * The -1 is a marker that applySelectionConfig reads as no selection at all; the other two
		 * carry ListSelectionModel modes that are passed on to JTable.setSelectionMode.
		 */
		NO_SELECTION(-1),
		SINGLE_SELECTION_WITH_NO_SELECTION_REQUIRED(ListSelectionModel.SINGLE_SELECTION),
		MULTI_SELECTION_WITH_NO_SELECTION_REQUIRED(ListSelectionModel.MULTIPLE_INTERVAL_SELECTION);

		private final int listSelectionMode;

		SelectionConfig(int listSelectionMode) {
			this.listSelectionMode = listSelectionMode;
		}
	}

	private final XWindow owner;
	private final UIContext context;
	private final Data title;
	private final Data message;
	private final SimpleTableReport report;
	private final SelectionConfig selectionConfig;
	private boolean modal;
	private boolean cancelButtonHidden;
	/**
	 * Any value of zero or less means no limit, since show shrinks the dialog only when this is
	 * positive.
	 */
	private int maximumHeight = -1;
	private HyperlinkHandler hyperlinkHandler;

	private SimpleTableReportDialogCreator(XWindow owner, UIContext context, Data title, Data message,
			SimpleTableReport report, SelectionConfig selectionConfig, boolean modal) {
		this.owner = owner;
		this.context = context;
		this.title = title;
		this.message = message;
		this.report = report;
		this.selectionConfig = selectionConfig;
		this.modal = modal;
	}

	/** A modal dialog without row selection. */
	@NotNull
	public static SimpleTableReportDialogCreator create(@Nullable XWindow owner, @NotNull UIContext context,
			@NotNull Data title, @NotNull Data message, @NotNull SimpleTableReport report) {
		return new SimpleTableReportDialogCreator(owner, context, title, message, report, SelectionConfig.NO_SELECTION, true);
	}

	@NotNull
	public static SimpleTableReportDialogCreator create(@Nullable XWindow owner, @NotNull UIContext context,
			@NotNull Data title, @NotNull Data message, @NotNull SimpleTableReport report,
			@NotNull SelectionConfig selectionConfig) {
		return new SimpleTableReportDialogCreator(owner, context, title, message, report, selectionConfig, true);
	}

	/** @param modal whether the dialog blocks the window it belongs to */
	@NotNull
	public static SimpleTableReportDialogCreator create(@Nullable XWindow owner, @NotNull UIContext context,
			@NotNull Data title, @NotNull Data message, @NotNull SimpleTableReport report, boolean modal) {
		return new SimpleTableReportDialogCreator(owner, context, title, message, report, SelectionConfig.NO_SELECTION, modal);
	}

	/** The dialog does not block its window, so e.g. links can be followed while it is open. */
	@NotNull
	public SimpleTableReportDialogCreator notModal() {
		modal = false;
		return this;
	}

	@NotNull
	public SimpleTableReportDialogCreator withHyperlinkHandler(@Nullable HyperlinkHandler hyperlinkHandler) {
		this.hyperlinkHandler = hyperlinkHandler;
		return this;
	}

	@NotNull
	public SimpleTableReportDialogCreator withHiddenCancelButton() {
		cancelButtonHidden = true;
		return this;
	}

	/** The dialog is at most this high (pixels); the table scrolls. */
	@NotNull
	public SimpleTableReportDialogCreator withMaximumHeight(int maximumHeight) {
		this.maximumHeight = maximumHeight;
		return this;
	}

	/**
	 * Opens the dialog. A modal one returns when it is closed: true if closed with OK. A dialog
	 * that is not modal returns true at once.
	 */
	public boolean show() {
		// The owner's window comes first, then the context's window; with neither, the dialog has
		// no parent, and setLocationRelativeTo centres it on the screen.
		Window parent = owner != null ? owner.getWindow()
				: context.getXWindow() != null ? context.getXWindow().getWindow() : null;
		JDialog dialog = new JDialog(parent, DisplayDataFormatContextManager.toDisplayString(title),
				modal ? Dialog.ModalityType.DOCUMENT_MODAL : Dialog.ModalityType.MODELESS);
		dialog.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
		JPanel content = new JPanel(new BorderLayout(0, 8));
		content.setBorder(BorderFactory.createEmptyBorder(10, 10, 10, 10));
		// A NIL message leaves the area above the table empty.
		if (!message.isNIL()) {
			content.add(new JLabel(DisplayDataFormatContextManager.toDisplayString(message)), BorderLayout.NORTH);
		}
		SimpleTableReportViewer viewer = new SimpleTableReportViewer();
		viewer.setSimpleTable(report);
		viewer.setHyperlinkHandler(hyperlinkHandler);
		applySelectionConfig(viewer);
		content.add(viewer, BorderLayout.CENTER);
		// A one-element array, because the OK listener must set the flag and lambdas can only
		// capture effectively final locals.
		boolean[] ok = { false };
		JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT, 6, 0));
		JButton okButton = new JButton("OK");
		// Only OK sets the flag; cancel and the window's close box both dispose the dialog without
		// it, so a modal show returns false for them.
		okButton.addActionListener(e -> {
			ok[0] = true;
			dialog.dispose();
		});
		buttons.add(okButton);
		if (!cancelButtonHidden) {
			JButton cancelButton = new JButton("Abbrechen");
			cancelButton.addActionListener(e -> dialog.dispose());
			buttons.add(cancelButton);
		}
		content.add(buttons, BorderLayout.SOUTH);
		dialog.setContentPane(content);
		// Pressing Enter in the dialog triggers OK.
		dialog.getRootPane().setDefaultButton(okButton);
		// pack gives the preferred size; when that is taller than the limit, only the height is
		// cut, e.g. 700 down to 500, and the width is kept.
		dialog.pack();
		Dimension size = dialog.getSize();
		if (maximumHeight > 0 && size.height > maximumHeight) {
			dialog.setSize(size.width, maximumHeight);
		}
		dialog.setLocationRelativeTo(parent);
		// For a modal dialog this blocks until it is disposed. A modeless one returns at once with
		// ok still false, which is why show returns true whenever the dialog is not modal.
		dialog.setVisible(true);
		return !modal || ok[0];
	}

	/**
	 * JTable is tested before Container because a JTable is itself a Container; the else branch
	 * therefore never descends into a table's own children.
	 */
	private void applySelectionConfig(Container container) {
		for (Component child : container.getComponents()) {
			if (child instanceof JTable) {
				JTable table = (JTable) child;
				// Negative means the NO_SELECTION marker, so row and column selection are both
				// turned off.
				if (selectionConfig.listSelectionMode < 0) {
					table.setRowSelectionAllowed(false);
					table.setColumnSelectionAllowed(false);
				} else {
					// setCellSelectionEnabled(false) also clears row selection, so row selection
					// has to be switched back on after it.
					table.setCellSelectionEnabled(false);
					table.setRowSelectionAllowed(true);
					table.setSelectionMode(selectionConfig.listSelectionMode);
				}
			} else if (child instanceof Container) {
				applySelectionConfig((Container) child);
			}
		}
	}
}
