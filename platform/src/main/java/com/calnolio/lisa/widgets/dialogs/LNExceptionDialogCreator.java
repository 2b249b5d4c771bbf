package com.calnolio.lisa.widgets.dialogs;

import com.calnolio.lisa.ui.UIContext;

import java.awt.Dimension;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;
import javax.swing.UIManager;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.ui_x.XWindow;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Builds and shows an error message, with the details of a throwable below it.
 */
public final class LNExceptionDialogCreator {

	private final UIContext context;
	private Data<?> title;
	private Data<?> message;
	private Throwable throwable;
	private Object owner;
	private int type;
	private Data<?> cancelButtonText;
	private boolean applicationModality = true;

	private LNExceptionDialogCreator(@Nullable UIContext context) {
		this.context = context;
	}

	@NotNull
	public static LNExceptionDialogCreator newDialog(@Nullable UIContext context) {
		return new LNExceptionDialogCreator(context);
	}

	@NotNull
	public LNExceptionDialogCreator withTitle(@Nullable Data<?> title) {
		this.title = title;
		return this;
	}

	@NotNull
	public LNExceptionDialogCreator withMessage(@Nullable Data<?> message) {
		this.message = message;
		return this;
	}

	/** The window (an XWindow, or a UIContainer's window) the dialog belongs to, instead of the context's. */
	@NotNull
	public LNExceptionDialogCreator withOwner(@Nullable Object owner) {
		this.owner = owner;
		return this;
	}

	@NotNull
	public LNExceptionDialogCreator withThrowable(@Nullable Throwable throwable) {
		this.throwable = throwable;
		return this;
	}

	/** Type 2 offers a cancel button besides OK; any other type shows OK only. */
	@NotNull
	public LNExceptionDialogCreator withType(int type) {
		this.type = type;
		return this;
	}

	/** The text of the cancel button of type 2. */
	@NotNull
	public LNExceptionDialogCreator withCancelButtonText(@Nullable Data<?> cancelButtonText) {
		this.cancelButtonText = cancelButtonText;
		return this;
	}

	/** Whether the dialog blocks all windows of the application, or only its owner's. */
	@NotNull
	public LNExceptionDialogCreator withApplicationModality(boolean applicationModality) {
		this.applicationModality = applicationModality;
		return this;
	}

	/**
	 * Shows the message in a modal dialog over the context's window.
	 *
	 * @return true when the user chose the cancel button (type 2 only)
	 */
	public boolean show() {
		String text = DisplayDataFormatContextManager.toDisplayString(message);
		if (text.isEmpty() && throwable != null) {
			text = String.valueOf(throwable.getLocalizedMessage());
		}
		Object content = text;
		if (throwable != null) {
			StringWriter trace = new StringWriter();
			throwable.printStackTrace(new PrintWriter(trace));
			JTextArea details = new JTextArea(trace.toString());
			details.setEditable(false);
			details.setCaretPosition(0);
			JScrollPane scroll = new JScrollPane(details);
			scroll.setPreferredSize(new Dimension(500, 200));
			content = new Object[] {text, scroll};
		}
		XWindow owner = this.owner instanceof XWindow ? (XWindow) this.owner
				: this.owner instanceof com.calnolio.lisa.applicationframe.UIContainer ? ((com.calnolio.lisa.applicationframe.UIContainer) this.owner).getXWindowOrNull()
				: context != null ? context.getXWindow() : null;
		java.awt.Component parent = owner == null ? null : owner.getWindow();
		String titleText = DisplayDataFormatContextManager.toDisplayString(title);
		JOptionPane pane;
		Object[] options = null;
		if (type != 2) {
			pane = new JOptionPane(content, JOptionPane.ERROR_MESSAGE);
		} else {
			String cancelText = cancelButtonText == null ? UIManager.getString("OptionPane.cancelButtonText")
					: DisplayDataFormatContextManager.toDisplayString(cancelButtonText);
			options = new Object[] {UIManager.getString("OptionPane.okButtonText"), cancelText};
			pane = new JOptionPane(content, JOptionPane.ERROR_MESSAGE, JOptionPane.OK_CANCEL_OPTION, null, options, options[0]);
		}
		javax.swing.JDialog dialog = pane.createDialog(parent, titleText);
		dialog.setModalityType(applicationModality ? java.awt.Dialog.ModalityType.APPLICATION_MODAL : java.awt.Dialog.ModalityType.DOCUMENT_MODAL);
		dialog.setVisible(true);
		dialog.dispose();
		return options != null && options[1].equals(pane.getValue());
	}
}
