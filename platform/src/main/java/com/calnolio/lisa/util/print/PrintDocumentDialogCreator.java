/*
 * Shows a print document's content, converted to HTML, in a read-only editor pane inside a modal
 * dialog, and prints that pane through the system print dialog. The creator owns the panels and
 * the current document. The Builder creates the inner Dialog and stores it in the creator, and
 * show calls onShow, which fills the preview before packing and opening the window. Subclasses
 * that swap the document call setPrintDocument and then refresh, since setting the document alone
 * leaves the preview and the title unchanged.
 */
package com.calnolio.lisa.util.print;

import java.awt.BorderLayout;
import java.awt.Dialog.ModalityType;
import java.awt.Dimension;
import java.awt.FlowLayout;
import java.awt.Window;
import java.awt.print.PrinterException;
import java.awt.print.PrinterJob;

import javax.swing.BorderFactory;
import javax.swing.JButton;
import javax.swing.JComponent;
import javax.swing.JDialog;
import javax.swing.JEditorPane;
import javax.swing.JOptionPane;
import javax.swing.JPanel;
import javax.swing.JScrollPane;
import javax.swing.text.html.HTMLEditorKit;

import com.calnolio.lisa.doc.editor.MediaDocumentHTML;
import com.calnolio.lisa.ui.UIContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A dialog previewing a print document and printing it on the page format. Subclasses may put a
 * chooser above the preview (see {@link #setContentChooserLabelAndField}) that changes the
 * document ({@link #setPrintDocument}, then {@link #refresh()}).
 */
public class PrintDocumentDialogCreator {

	private final UIContext uiContext;
	private final LNPageFormat pageFormat;
	private final JPanel mainPanel = new JPanel(new BorderLayout(0, 6));
	private final JPanel chooserPanel = new JPanel(new FlowLayout(FlowLayout.LEFT, 6, 0));
	private final JEditorPane preview = new JEditorPane();
	/**
	 * May be null; the preview then stays empty and print does nothing.
	 */
	private PrintDocument printDocument;
	/**
	 * Set only by Builder.create and null until then, so refresh skips the title before that and
	 * onShow must not run earlier.
	 */
	private Dialog dialog;

	public PrintDocumentDialogCreator(@NotNull UIContext uiContext, @NotNull LNPageFormat pageFormat,
			@Nullable PrintDocument printDocument) {
		this.uiContext = uiContext;
		this.pageFormat = pageFormat;
		this.printDocument = printDocument;
		preview.setEditorKit(new HTMLEditorKit());
		preview.setEditable(false);
		// Hidden until a subclass adds a chooser, so the unused top slot takes no space.
		chooserPanel.setVisible(false);
		JScrollPane scroll = new JScrollPane(preview);
		// Landscape pages get a wider preview, 900 instead of 650 pixels, with 600 in height
		// either way.
		scroll.setPreferredSize(new Dimension(pageFormat.isLandscape() ? 900 : 650, 600));
		mainPanel.setBorder(BorderFactory.createEmptyBorder(8, 8, 8, 8));
		mainPanel.add(chooserPanel, BorderLayout.NORTH);
		mainPanel.add(scroll, BorderLayout.CENTER);
	}

	/** Shows the document in a print dialog. */
	public static void showDialog(@NotNull UIContext uiContext, @NotNull LNPageFormat pageFormat,
			@NotNull PrintDocument printDocument) {
		createBuilder(uiContext, new PrintDocumentDialogCreator(uiContext, pageFormat, printDocument)).create().show();
	}

	@NotNull
	protected static Builder createBuilder(@NotNull UIContext uiContext, @NotNull PrintDocumentDialogCreator creator) {
		return new Builder(uiContext, creator);
	}

	/** Builds the dialog of a creator. */
	public static final class Builder {
		private final UIContext uiContext;
		private final PrintDocumentDialogCreator creator;

		private Builder(UIContext uiContext, PrintDocumentDialogCreator creator) {
			this.uiContext = uiContext;
			this.creator = creator;
		}

		@NotNull
		public Dialog create() {
			// Dialog is an inner class, so it is created on this creator and reads this creator's
			// document and main panel.
			creator.dialog = creator.new Dialog(uiContext.getXWindow().getWindow());
			return creator.dialog;
		}
	}

	/** The print dialog: a modal window with the preview, a print and a close button. */
	public final class Dialog {
		private final JDialog window;

		private Dialog(Window owner) {
			// Without a document the window gets the fixed fallback title; refresh replaces it
			// once a document is set.
			String title = printDocument == null ? "Drucken" : printDocument.getTitle();
			window = new JDialog(owner, title, ModalityType.DOCUMENT_MODAL);
			window.setDefaultCloseOperation(JDialog.DISPOSE_ON_CLOSE);
			JButton print = new JButton("Drucken...");
			print.addActionListener(e -> print());
			JButton close = new JButton("Schließen");
			close.addActionListener(e -> close());
			JPanel buttons = new JPanel(new FlowLayout(FlowLayout.RIGHT));
			buttons.add(print);
			buttons.add(close);
			JPanel content = new JPanel(new BorderLayout());
			content.add(mainPanel, BorderLayout.CENTER);
			content.add(buttons, BorderLayout.SOUTH);
			window.setContentPane(content);
		}

		/** Opens the dialog; returns when it is closed. */
		public void show() {
			// Hands refresh over as the refresher, so a subclass overriding onShow decides when
			// the preview is filled.
			onShow(PrintDocumentDialogCreator.this::refresh);
		}

		public void close() {
			window.dispose();
		}
	}

	/** Called when the dialog opens: shows the current document and the dialog. */
	protected void onShow(@NotNull Runnable refresher) {
		refresher.run();
		// Packing uses the scroll pane's fixed preferred size, so the window size does not follow
		// the length of the document.
		dialog.window.pack();
		dialog.window.setLocationRelativeTo(dialog.window.getOwner());
		// The window is document-modal, so this call blocks until it is closed, which is why show
		// returns only then.
		dialog.window.setVisible(true);
	}

	/** Shows the current print document in the preview. */
	public void refresh() {
		preview.setText(printDocument == null ? "" : MediaDocumentHTML.toHTML(printDocument.getContent()));
		// Puts the caret at the start so the preview is scrolled to the top of the new text.
		preview.setCaretPosition(0);
		if (dialog != null && printDocument != null) {
			dialog.window.setTitle(printDocument.getTitle());
		}
	}

	public void setPrintDocument(@Nullable PrintDocument printDocument) {
		this.printDocument = printDocument;
	}

	/** Puts a labelled chooser above the preview. */
	protected void setContentChooserLabelAndField(@NotNull JComponent label, @NotNull JComponent field) {
		chooserPanel.removeAll();
		chooserPanel.add(label);
		chooserPanel.add(field);
		chooserPanel.setVisible(true);
	}

	@NotNull
	public JPanel getMainPanel() {
		return mainPanel;
	}

	/** The dialog, once created. */
	@Nullable
	public Dialog getDialog() {
		return dialog;
	}

	@NotNull
	public UIContext getUIContext() {
		return uiContext;
	}

	private void print() {
		if (printDocument == null) {
			return;
		}
		PrinterJob job = PrinterJob.getPrinterJob();
		job.setJobName(printDocument.getTitle());
		// Prints the preview pane itself, with no header or footer text, on the page format
		// converted from the creator's own format.
		job.setPrintable(preview.getPrintable(null, null), pageFormat.toPageFormat());
		// Printing starts only if the user confirms the system print dialog; cancelling returns
		// without a message.
		if (job.printDialog()) {
			try {
				job.print();
			} catch (PrinterException e) {
				// A failed job is reported in a message box over the main panel instead of being
				// thrown to the button's listener.
				JOptionPane.showMessageDialog(mainPanel, e.getMessage(), "Drucken", JOptionPane.ERROR_MESSAGE);
			}
		}
	}
}
