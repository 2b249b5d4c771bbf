package com.calnolio.lisa.widgets.dialogs;

import com.calnolio.lisa.ui.UIContext;

import java.awt.Dimension;
import java.io.PrintWriter;
import java.io.StringWriter;

import javax.swing.JOptionPane;
import javax.swing.JScrollPane;
import javax.swing.JTextArea;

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

	/** Shows the message in a modal dialog over the context's window. */
	public void show() {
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
		JOptionPane.showMessageDialog(owner == null ? null : owner.getWindow(), content,
				DisplayDataFormatContextManager.toDisplayString(title), JOptionPane.ERROR_MESSAGE);
	}
}
