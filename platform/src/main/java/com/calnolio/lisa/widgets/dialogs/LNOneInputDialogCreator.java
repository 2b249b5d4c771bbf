package com.calnolio.lisa.widgets.dialogs;

import com.calnolio.lisa.ui.UIContext;

import java.awt.BorderLayout;
import java.awt.Color;
import java.awt.Dimension;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;

import ln.base_data.Data;
import ln.base_data.locale.DisplayDataFormatContextManager;
import ln.base_data.text.TextBlock;
import ln.ui_x.dialog.DialogBuilder;
import ln.ui_x.dialog.XOKCancelDialog;
import ln.ui_x.dialog.result.DialogResult;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * A dialog that asks for one line of text. A validator may refuse the text; its message is shown and the dialog
 * stays open.
 */
public final class LNOneInputDialogCreator {

	/** Checks the text entered. */
	public interface InputValidator {

		/** @return NIL when the text is accepted, else the message saying why not */
		@NotNull
		TextBlock validate(String text);

		/** What the rejection message is about, shown before it; null for nothing. */
		@Nullable
		default Data<?> getTitle() {
			return null;
		}
	}

	/** The outcome: cancelled, or the text entered. */
	public static final class Result extends DialogResult {

		private final String string;

		Result(boolean canceled, @Nullable String string) {
			super(canceled);
			this.string = string;
		}

		/** The text entered (trimmed); null when the dialog was cancelled. */
		@Nullable
		public String getString() {
			return string;
		}
	}

	private LNOneInputDialogCreator() {
	}

	/**
	 * @param width  the width of the content, or -1 for its natural width
	 * @param height the height of the content, or -1 for its natural height
	 */
	@NotNull
	public static Result showDialog(@NotNull UIContext context, @Nullable Data<?> title, @Nullable Data<?> message, @Nullable Data<?> initialValue,
			int width, int height) {
		return showDialog(context, null, title, message, initialValue, width, height);
	}

	@NotNull
	public static Result showDialog(@NotNull UIContext context, @Nullable InputValidator validator, @Nullable Data<?> title,
			@Nullable Data<?> message, @Nullable Data<?> initialValue, int width, int height) {
		JTextField field = new JTextField(DisplayDataFormatContextManager.toDisplayString(initialValue), 24);
		JLabel errorLabel = new JLabel(" ");
		errorLabel.setForeground(new Color(0xB0, 0x20, 0x20));
		JPanel content = new JPanel(new BorderLayout(4, 4));
		content.setBorder(javax.swing.BorderFactory.createEmptyBorder(8, 8, 8, 8));
		content.add(new JLabel(DisplayDataFormatContextManager.toDisplayString(message)), BorderLayout.NORTH);
		content.add(field, BorderLayout.CENTER);
		content.add(errorLabel, BorderLayout.SOUTH);
		if (width > 0 || height > 0) {
			Dimension preferred = content.getPreferredSize();
			content.setPreferredSize(new Dimension(width > 0 ? Math.max(width, preferred.width) : preferred.width,
					height > 0 ? Math.max(height, preferred.height) : preferred.height));
		}
		XOKCancelDialog dialog = DialogBuilder.forOKCancel(context).title(title == null ? ln.base_data.text.Text.NIL : title).content(content)
				.focusedComponentOnShow(field).onCommit(close -> {
					if (validator != null) {
						TextBlock problem = validator.validate(field.getText().trim());
						if (problem != null && !problem.isNIL()) {
							String about = DisplayDataFormatContextManager.toDisplayString(validator.getTitle());
							String text = DisplayDataFormatContextManager.toDisplayString(problem);
							errorLabel.setText(about.isEmpty() ? text : about + ": " + text);
							// the dialog grows to show the whole message (the width it was given stays the least)
							Dimension given = content.getPreferredSize();
							content.setPreferredSize(null);
							Dimension natural = content.getPreferredSize();
							content.setPreferredSize(new Dimension(Math.max(given.width, natural.width), Math.max(given.height, natural.height)));
							javax.swing.SwingUtilities.getWindowAncestor(content).pack();
							return;
						}
					}
					close.run();
				}).create();
		field.selectAll();
		dialog.show();
		return new Result(dialog.isCanceled(), dialog.isCanceled() ? null : field.getText().trim());
	}
}
